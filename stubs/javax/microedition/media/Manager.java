/*
 * Stand-in for the phone's microphone: MicroEmulator's Manager.createPlayer(String) returns null
 * for every locator. This one gives, for "capture://audio...", a capture player that plays the WAV
 * file named by the system property capture.file into its RecordControl's stream, looped and paced
 * to the file's sample rate, as a microphone would.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.control.RecordControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.microemu.midp.media.BasicPlayer;

public final class Manager {

    private static final int HEADER_SIZE = 44;

    /**
     * A null locator throws NullPointerException here, where JSR-135 specifies
     * IllegalArgumentException.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if(!locator.startsWith("capture://audio")) {
            throw new MediaException("unsupported locator: " + locator);
        }

        String file = System.getProperty("capture.file");
        if(file == null) {
            throw new IOException("no capture.file set");
        }

        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new File(file));
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            AudioSystem.write(in, AudioFileFormat.Type.WAVE, wav);
            return new CapturePlayer(wav.toByteArray(), in.getFormat());
        } catch (UnsupportedAudioFileException e) {
            throw new IOException(file + ": " + e.getMessage());
        }
    }


    private static final class CapturePlayer extends BasicPlayer implements RecordControl, Runnable {

        private final byte[] wav;
        private final int bytesPerSecond;

        private OutputStream stream;
        private Thread thread;
        private volatile boolean recording;

        CapturePlayer(byte[] wav, AudioFormat format) {
            this.wav = wav;
            bytesPerSecond = (int)format.getFrameRate() * format.getFrameSize();
        }

        public String getContentType() {
            return "audio/x-wav";
        }

        /**
         * Only the short name gives the control; JSR-135 also accepts the fully qualified name,
         * which gives null here.
         */
        public Control getControl(String type) {
            return "RecordControl".equals(type) ? this : null;
        }

        public Control[] getControls() {
            return new Control[] { this };
        }

        public void setRecordStream(OutputStream stream) {
            this.stream = stream;
        }

        /**
         * Starts writing at once, unlike JSR-135, which records only while the player is started
         * and needs a record stream set first.
         */
        public void startRecord() {
            recording = true;
            thread = new Thread(this);
            thread.start();
        }

        public void stopRecord() {
            recording = false;
            if(thread != null && thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {}
            }
        }

        public void close() {
            stopRecord();
            setState(CLOSED);
        }

        /* the header once, then the samples looped, paced in steps of 10 ms */
        public void run() {
            long start = System.currentTimeMillis();
            long sent = 0;
            int step = Math.max(1, bytesPerSecond / 100);
            try {
                for(int i = 0; recording; i = (i + 1 < wav.length) ? i + 1 : HEADER_SIZE) {
                    stream.write(wav[i] & 0xff);
                    if(++sent % step == 0) {
                        long wait = start + (sent * 1000) / bytesPerSecond - System.currentTimeMillis();
                        if(wait > 0) {
                            Thread.sleep(wait);
                        }
                    }
                }
            } catch (Exception e) {}
        }
    }
}
