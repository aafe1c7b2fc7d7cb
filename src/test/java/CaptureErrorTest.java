import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/* Job 9: a capture that cannot start shows why; dismissing the alert ends the MIDlet. */
public class CaptureErrorTest {

    @Test
    public void noCaptureInputShowsTheIoErrorAndDismissalEnds() throws Exception {
        System.clearProperty("capture.file");
        Host.start();
        Host.press("Start");

        assertTrue(((Alert)Host.current()).getString().startsWith("io exception while starting sound capture"));
        Host.press("OK");
        assertFalse(Host.running());
    }
}
