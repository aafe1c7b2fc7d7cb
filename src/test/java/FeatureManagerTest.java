/*
 * Starts the MIDlet on an empty record store and checks the feature manager form, whose code field
 * is the last item and whose gauge is the one before it, and that a 6-byte record is created. It
 * then enters codes by calling itemStateChanged, as an edit of the field would, and expects the
 * error alert with level 1 still not reached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/* Jobs 1 and 2: the start on an empty store, and the feature code check. */
public class FeatureManagerTest {

    /**
     * Relies on the code field staying the form's last item.
     */
    private static TextField codeField(Form form) {
        return (TextField)form.get(form.size() - 1);
    }

    @Test
    public void startShowsTheFeatureManagerAndCreatesTheRecord() throws Exception {
        Host.start();

        Form form = (Form)Host.current();
        assertEquals("Feature manager", form.getTitle());
        assertEquals("Enter feature code:", codeField(form).getLabel());
        assertTrue(form.get(form.size() - 2) instanceof Gauge);
        assertEquals(6, Host.readRecord().length);
    }

    @Test
    public void wrongAndExpiredCodesAreRefused() throws Exception {
        Host.start();
        FeatureManager form = (FeatureManager)Host.current();

        /* 131073: bytes 1, 0, 2 have a right checksum, but day 256 is long past */
        for(String code : new String[] {"1", "131073"}) {
            codeField(form).setString(code);
            // The listener is called directly, so the code check runs without typing keys.
            form.itemStateChanged(codeField(form));

            assertEquals("The entered code is wrong or has expired.", ((Alert)Host.current()).getString());
            assertFalse(FeatureManager.isLevelReached((byte)1));
        }
    }
}
