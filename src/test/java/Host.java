import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/* Starts the MIDlet in MicroEmulator's headless host and reaches its screens as a user would. */
final class Host {

    private static boolean started;
    private static volatile int[] frame;
    private static volatile int frames;

    /* starts scope as the host does, and watches what the host paints; a second call starts it
     * again on the same record stores */
    static void start() throws Exception {
        if(started) {
            ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "scope"});
            started = true;

            Field context = Common.class.getDeclaredField("emulatorContext");
            context.setAccessible(true);
            ((EmulatorContext)context.get(MIDletBridge.getMicroEmulator())).getDisplayComponent()
                    .addDisplayRepaintListener(new DisplayRepaintListener() {
                public void repaintInvoked(MutableImage image) {
                    int[] pixels = new int[image.getWidth() * image.getHeight()];
                    image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
                    frame = pixels;
                    frames++;
                }
            });
        }
    }

    /* starts scope on a record 1 of "features" that the test writes itself */
    static void restartWith(byte... record) throws Exception {
        start();
        writeRecord(record);
        press("Exit");
        start();
    }

    static boolean running() {
        return MIDletBridge.getCurrentMIDlet() instanceof scope;
    }

    /* the MIDlet's current screen, once the host shows it */
    static Displayable current() throws Exception {
        for(int tries = 0; display().getCurrent() != scope.getCurrentDisplayable() && tries < 100; tries++) {
            Thread.sleep(20);
        }
        return scope.getCurrentDisplayable();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /* presses the key of this game action (Canvas.LEFT...) on the current screen */
    static void key(int gameAction) throws Exception {
        display().keyPressed(((Canvas)current()).getKeyCode(gameAction));
    }

    private static void writeRecord(byte... record) throws Exception {
        RecordStore store = RecordStore.openRecordStore("features", false);
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();
    }

    /* record 1 of "features": level, features of the version, progress, day (2 bytes), checksum */
    static final byte[] LEVEL_1 = {1, 2, 0, 0, 0, 0x00};
    static final byte[] LEVEL_2 = {2, 2, 0, 0, 0, 0x30};

    static byte[] readRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("features", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    /* presses the command labelled so on the current screen */
    static void press(String label) throws Exception {
        Displayable screen = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for(Object command : (Vector<?>)commands.invoke(screen)) {
            if(((Command)command).getLabel().equals(label)) {
                display().commandAction((Command)command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen);
    }

    static boolean green(int pixel) {
        return (pixel & 0xffffff) == 0x00ff00;
    }

    /* the microphone hears a sine of this frequency (0: silence), 8000 Hz, 16-bit mono */
    static void hear(int frequency) throws Exception {
        byte[] data = new byte[2 * 8000];
        for(int n = 0; n < data.length / 2; n++) {
            int v = (int)Math.round(16000 * Math.sin(2 * Math.PI * frequency * n / 8000));
            data[2 * n] = (byte)v;
            data[2 * n + 1] = (byte)(v >> 8);
        }
        File file = File.createTempFile("capture", ".wav");
        file.deleteOnExit();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data),
                new AudioFormat(8000, 16, 1, true, false), data.length / 2), AudioFileFormat.Type.WAVE, file);
        System.setProperty("capture.file", file.getPath());
    }

    /* the capture starts again, as after a pause, and hears this frequency */
    static void hearAfterPause(int frequency) throws Exception {
        hear(frequency);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
    }

    /* the canvas as the host paints it next, with what it draws */
    static int[] screen() throws Exception {
        Canvas canvas = (Canvas)current();
        int width = canvas.getWidth();
        /* a frame painted after a few captures, when the screen shows what the test has just done */
        Thread.sleep(300);
        int after = frames;
        for(int tries = 0; tries < 200; tries++) {
            int[] pixels = frames > after ? frame : null;
            /* the canvas stands below the status bar: its white border, then its black inside */
            for(int top = 0; pixels != null && top < pixels.length / width - canvas.getHeight(); top++) {
                if((pixels[(top + 1) * width + 1] & 0xffffff) == 0) {
                    return Arrays.copyOfRange(pixels, top * width, (top + canvas.getHeight()) * width);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no samples captured");
    }
}
