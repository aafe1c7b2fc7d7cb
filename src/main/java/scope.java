/*
 * MIDlet entry point and display helper. The constructor stores the single instance for the static
 * methods, showDisplayable records each screen it sets, and getCurrentDisplayable reports that
 * record. The first start opens the feature form; later starts and pauses restart or stop capture
 * when a capture view is current.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class scope extends MIDlet {

    private static scope instance;

    private Displayable current;

    public scope() {
        instance = this;
    }


    public void startApp() {
        if(getCurrentDisplayable() != null) {
            if(getCurrentDisplayable() instanceof SoundCaptureCanvas) {
                SoundCaptureCanvas.startRecording();
            }
        }
        else {
            new FeatureManager();
        }
    }


    public void pauseApp() {
        if(getCurrentDisplayable() != null) {
            if (getCurrentDisplayable() instanceof SoundCaptureCanvas) {
                SoundCaptureCanvas.stopRecording();
            }
        }
    }


    public void destroyApp(boolean forced) {
        // Stops capture first when a capture view is current.
        pauseApp();
        notifyDestroyed();
    }


    public static void quit() {
        instance.destroyApp(true);
    }


    public static void showDisplayable(Displayable displayable) {
        Display.getDisplay(instance).setCurrent(instance.current = displayable);
    }


    public static Displayable getCurrentDisplayable() {
        return instance.current;
    }
}
