/*
 * Shows the autocorrelation of a 70 ms window over lags up to 20 ms and estimates the period and
 * frequency from its first strong peak. The constructor renders the static background, sizes the
 * buffer and starts capture. Each paint that finds a full buffer draws the curve and the estimate,
 * then requests the next buffer. Its second command opens the state-space view at level 2 and the
 * oscilloscope otherwise.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CorrelatorCanvas extends SoundCaptureCanvas
        implements CommandListener {

    private Image buffer;

    private byte[] samples;

    private    Command exitCommand;

    public CorrelatorCanvas() {
        super();

        Graphics g;
        int t;
        final int columns = 4;

        buffer = Image.createImage(getWidth(), getHeight());
        g = buffer.getGraphics();
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x808080);
        g.setStrokeStyle(Graphics.DOTTED);

        for(t = 1; t < columns; t++) {
            g.drawLine((t * getWidth()) / columns, 0, (t * getWidth()) / columns, getHeight());
        }

        t = getHeight() / 2;

        g.drawLine(0, t, getWidth(), t);

        g.setStrokeStyle(Graphics.SOLID);

        g.setColor(0xffffff);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

        g.setColor(0xff0000);
        g.drawString("CORRELATOR&FQ METER", 5, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("wap.vendor.example", 5, g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);

        resetSamples();
        startRecording();

        addCommand(exitCommand = new Command("Exit", Command.EXIT, 1));

        if(FeatureManager.isLevelReached((byte)2)) {
            addCommand(new Command("Space", Command.ITEM, 1));
        } else {
            addCommand(new Command("Scope", Command.ITEM, 1));
        }
        setCommandListener(this);
    }

    final public void commandAction(Command command, Displayable displayable) {
        if(command == exitCommand) {
            scope.quit();
            return;
        }

        if(FeatureManager.isLevelReached((byte)2)) {
            new StateSpaceCanvas();
        } else {
            new OscilloscopeCanvas();
        }
    }


    /* Correlate a signal with itself after time offset. */
    private int correlate(int time, int length) {
        // Sums the products of the window and a copy shifted by time samples; callers must keep
        // time + length within the buffer.
        int t;
        int acc = 0;

        for(t = 0; t < length; t++) {
            acc += (samples[t] * samples[time + t]);
        }

        return acc;
    }

    protected final void paint(Graphics g) {
        if(!AudioSampleStream.isReady()) return;

        // At 8000 Hz the span below is 400 samples and the slide is 160, so correlate reads up to
        // index 159 + 399 = 558 of the 560-byte buffer.
        int sampleRate = AudioSampleStream.getSampleRate();

        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        int centerY = getHeight() / 2;

        /* auto correlation interval */
        int span  = (sampleRate * 50) / 1000;

        /* correlation slide duration, corresponds to lowest resolvable freq */
        int slide =  (sampleRate * 20) / 1000;

        /* height and time (freq) of max correlation coeff. */
        int max;
        int dt;

        /* span correlation value, used to normalize the resulting correlation
         * to the height of the draw region
         */
        int maxCorr = Math.max(1, correlate(0, span));

        int x;
        int lastX;
        int y;
        int lastY;

        int corr;
        lastX = lastY = 0;
        // dt starts at 1 and is only ever set to a lag of at least 1, so the frequency division by
        // dt below never sees zero.
        dt = 1;
        max = centerY;
        boolean maxFound = false;
        boolean peakFound = false;
        int maxLimit = (centerY << 1) / 3;

        g.setColor(0x00ff00);

        /* auto-correlate samples to find out their frequency */
        int t;
        // The peak search has two phases. First, max follows the curve down while it falls. Once
        // the curve stops falling, max and dt follow it up, and the first drop after max passes
        // maxLimit, two thirds of centerY, locks dt as the period in samples. If no peak
        // qualifies, dt holds the highest later point or stays 1.
        for(t = 1; t < slide; t++) {
            
            /* normalize correlation coefficient to match the height of the canvas */
            corr = (correlate(t, span) * centerY) / maxCorr;

            if(!peakFound) {
                if(maxFound) {
                    if(corr > max) {
                        max = corr;
                        dt = t;
                    } else if(max > maxLimit) {
                        /* correlation has passed local max and we reached max height (which
                         * corresponds to the frequency) so we look no longer for new peaks
                         */
                        peakFound = true;
                    }
                } else {
                    if(corr < max) {
                        max = corr;
                    } else {
                        maxFound = true;
                    }
                }
            }

            g.drawLine(lastX, lastY, x = (t * getWidth()) / slide, y = centerY - corr);

            lastX = x;
            lastY = y;
        }

        /* find out the frequency of the signal */
        g.setColor(0xff0000);
        int maxY = centerY - max;
        x = (dt * getWidth()) / slide;
        g.drawLine(x, centerY, x, maxY);

        // The period dt is in samples. For example, dt 18 at 8000 Hz gives 1000000 * 18 / 8000 =
        // 2250 us and 8000 / 18 = 444 Hz.
        g.drawString("T:~" + (1000000 * dt) / sampleRate +
               "uSec FQ:~" + (sampleRate / dt) +
               "Hz", 5, getHeight(),
               Graphics.BOTTOM | Graphics.LEFT);

        AudioSampleStream.startCapture();
    }


    /* (non-Javadoc)
     * @see SoundCaptureCanvas#resetSamples()
     */
    public final void resetSamples() {
        // The 70 ms buffer matches the 50 ms span plus the 20 ms slide used by paint; that is 560
        // bytes at 8000 Hz.
        samples = new byte[(AudioSampleStream.getSampleRate() * 70) / 1000];
        AudioSampleStream.setBuffer(samples);

        AudioSampleStream.startCapture();
    }
}
