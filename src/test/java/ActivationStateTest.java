/*
 * Restarts the MIDlet on a record 1 of the "features" store that the test writes itself, then
 * checks what the next start reads from it: the form's ticker and items, the level FeatureManager
 * reports, and the bytes that Exit stores back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

/* Job 3: the activation state is read back at the next start, and saved by Start or Exit. */
public class ActivationStateTest {

    @Test
    public void allFeaturesActiveShowsNoGauge() throws Exception {
        Host.restartWith(Host.LEVEL_2);

        Form form = (Form)Host.current();
        assertEquals("All features active!", form.getTicker().getString());
        for(int i = 0; i < form.size(); i++) {
            assertFalse(form.get(i) instanceof Gauge);
        }
    }

    @Test
    public void aRecordFailingItsChecksumResetsToLevelZero() throws Exception {
        // LEVEL_2 with only its last byte changed, 0x30 to 0x31, so the level and version bytes
        // are sound and just the checksum fails.
        Host.restartWith((byte)2, (byte)2, (byte)0, (byte)0, (byte)0, (byte)0x31);

        assertFalse(FeatureManager.isLevelReached((byte)1));
        Host.press("Exit");
        // After the reset, Exit stores level 0 with the version byte 2 kept and checksum 0x10.
        assertArrayEquals(new byte[] {0, 2, 0, 0, 0, 0x10}, Host.readRecord());
    }

    @Test
    public void aRecordOfAnOlderVersionShowsWhatIsActivatedOnce() throws Exception {
        Host.hear(400);
        // Version byte 1, against the 2 in LEVEL_1 and LEVEL_2, marks an older record; the sound
        // is set beforehand because the test later presses Start, which captures.
        Host.restartWith((byte)1, (byte)1, (byte)0, (byte)0, (byte)0, (byte)0x18);

        assertEquals("Activated:", ((InfoAlert)Host.current()).getTitle());
        Host.press("OK");
        assertTrue(Host.current() instanceof FeatureManager);

        // Start then Exit saves the state, so the third start must open straight on the form,
        // without the alert, and still at level 1.
        Host.press("Start");
        Host.press("Exit");
        Host.start();
        assertTrue(Host.current() instanceof FeatureManager);
        assertTrue(FeatureManager.isLevelReached((byte)1));
    }
}
