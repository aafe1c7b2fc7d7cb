import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Job 4: Exit ends the MIDlet from the form and from a capture screen, whose capture stops. */
public class ExitTest {

    @Test
    public void exitEndsTheMidletFromTheForm() throws Exception {
        Host.start();
        assertTrue(Host.running());

        Host.press("Exit");
        assertFalse(Host.running());
    }

    @Test
    public void exitEndsTheMidletAndTheCaptureFromTheScope() throws Exception {
        Host.hear(400);
        Host.start();
        Host.press("Start");
        Host.screen();

        Host.press("Exit");
        assertFalse(Host.running());
        AudioSampleStream.startCapture();
        Thread.sleep(300);
        assertFalse(AudioSampleStream.isReady());
    }
}
