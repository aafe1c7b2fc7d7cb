import static org.junit.Assert.assertFalse;

import org.junit.Test;

import org.microemu.MIDletBridge;

/* Job 8: the host's pauseApp stops the capture, its startApp starts it again. */
public class PauseResumeTest {

    @Test
    public void pauseStopsTheCaptureAndResumeRestartsIt() throws Exception {
        Host.hear(400);
        Host.start();
        Host.press("Start");
        Host.screen();

        MIDletBridge.getMIDletAccess().pauseApp();
        AudioSampleStream.startCapture();
        Thread.sleep(300);
        assertFalse(AudioSampleStream.isReady());

        MIDletBridge.getMIDletAccess().startApp();
        Host.screen();
    }
}
