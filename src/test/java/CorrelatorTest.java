import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/* Job 6: from level 1 the correlator marks the first period of the sound. */
public class CorrelatorTest {

    /* the columns drawn red, between the title and the frequency, above the centre line */
    private static Object[] marker(int[] screen) {
        List<Integer> columns = new ArrayList<Integer>();
        int row = screen.length / 176 / 2 - 10;
        for(int x = 0; x < 176; x++) {
            if((screen[row * 176 + x] & 0xffffff) == 0xff0000) {
                columns.add(x);
            }
        }
        return columns.toArray();
    }

    @Test
    public void marksTheFirstPeriodOfTheSound() throws Exception {
        Host.hear(400);
        Host.restartWith(Host.LEVEL_1);
        Host.press("Start");
        Host.press("Correlator");

        /* 20 samples at 8000 Hz, on a slide of 160 samples over 176 columns */
        assertArrayEquals(new Object[] {22}, marker(Host.screen()));

        /* 26.7 samples: the first peak, at 27, and not a later one that lies closer to a whole sample */
        Host.hearAfterPause(300);
        assertArrayEquals(new Object[] {29}, marker(Host.screen()));

        /* silence: no period, and the correlator goes on capturing */
        Host.hearAfterPause(0);
        assertArrayEquals(new Object[0], marker(Host.screen()));

        Host.press("Scope");
        assertTrue(Host.current() instanceof OscilloscopeCanvas);
    }
}
