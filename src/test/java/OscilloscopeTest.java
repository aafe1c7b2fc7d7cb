/*
 * Plays a 400 Hz sine into the scope and measures the green trace on captured frames. measure
 * counts the traced columns, the rising edges of green along the centre row, and the vertical span
 * of green. RIGHT should raise the edge count and two LEFT presses lower it below the start; UP
 * and DOWN do the same for the span.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/* Job 5: the scope traces the sound; LEFT/RIGHT change the time base, UP/DOWN the amplitude. */
public class OscilloscopeTest {

    private static final int WIDTH = 176;

    /* columns with green, green runs across the centre row (two a period), rows from top to bottom green */
    private static int[] measure(int[] screen) {
        int[] measure = {0, 0, 0};
        int centre = screen.length / WIDTH / 2;
        int top = -1;
        for(int x = 0; x < WIDTH; x++) {
            boolean traced = false;
            for(int y = 0; y < screen.length / WIDTH; y++) {
                if(Host.green(screen[y * WIDTH + x])) {
                    traced = true;
                    // top is the highest green row met so far in any column, and measure[2] is the
                    // largest distance of a green pixel below it.
                    top = (top < 0 || y < top) ? y : top;
                    measure[2] = Math.max(measure[2], y - top);
                }
            }
            measure[0] += traced ? 1 : 0;
            // A green centre pixel with a non-green left neighbour, so each crossing counts once
            // however thick the line is.
            if(x > 0 && Host.green(screen[centre * WIDTH + x]) && !Host.green(screen[centre * WIDTH + x - 1])) {
                measure[1]++;
            }
        }
        return measure;
    }

    @Test
    public void tracesTheSoundAndKeysChangeTimeBaseAndAmplitude() throws Exception {
        Host.hear(400);
        Host.start();
        Host.press("Start");

        int[] measure = measure(Host.screen());
        // All 176 columns traced, allowing one column more or less.
        assertEquals(WIDTH, measure[0], 1);

        Host.key(Canvas.RIGHT);
        assertTrue(measure(Host.screen())[1] > measure[1]);
        Host.key(Canvas.LEFT);
        Host.key(Canvas.LEFT);
        assertTrue(measure(Host.screen())[1] < measure[1]);

        Host.key(Canvas.UP);
        assertTrue(measure(Host.screen())[2] > measure[2]);
        Host.key(Canvas.DOWN);
        Host.key(Canvas.DOWN);
        assertTrue(measure(Host.screen())[2] < measure[2]);
    }
}
