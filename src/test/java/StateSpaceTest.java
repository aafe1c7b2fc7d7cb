/*
 * Plots a 400 Hz sine in the state space view reached from the correlator, then counts green
 * pixels in each quarter of the canvas: the sine must reach all four, and silence must leave none
 * green.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/* Job 7: from level 2 the state space plots the sound against its derivative. */
public class StateSpaceTest {

    /* green pixels in each quarter of the canvas */
    private static int[] quarters(int[] screen) {
        int[] quarters = new int[4];
        int height = screen.length / 176;
        for(int i = 0; i < screen.length; i++) {
            if(Host.green(screen[i])) {
                // Adds 1 for x of 88 or more and 2 for the lower half, so x 100 in the bottom half
                // falls in quarter 3.
                quarters[(i % 176 < 88 ? 0 : 1) + (i / 176 < height / 2 ? 0 : 2)]++;
            }
        }
        return quarters;
    }

    @Test
    public void aSineDrawsAClosedCurveAndSilenceNone() throws Exception {
        Host.hear(400);
        Host.restartWith(Host.LEVEL_2);
        Host.press("Start");
        Host.press("Correlator");
        Host.press("Space");

        for(int green : quarters(Host.screen())) {
            assertTrue(green > 0);
        }

        Host.hearAfterPause(0);
        int[] quarters = quarters(Host.screen());
        assertEquals(0, quarters[0] + quarters[1] + quarters[2] + quarters[3]);
    }
}
