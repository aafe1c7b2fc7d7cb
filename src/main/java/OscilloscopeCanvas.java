/*
 * Draws the captured waveform against time on a pre-rendered grid, triggered so that a rising zero
 * crossing sits at the screen center. The buffer covers the selected time base plus 10 ms, leaving
 * room to shift the trace by up to 5 ms for triggering. Left and right change the time base and
 * resize the buffer. Up and down change the vertical scale, which needs only the grid and its
 * label redrawn. Its second command opens the correlator once level 1 is active.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OscilloscopeCanvas extends SoundCaptureCanvas
        implements CommandListener {

    /**
     * Scales are in tenths: a sample is multiplied by the scale and divided by 10, so 10 is unity
     * and 50 is five times.
     */
    private final int    [] amplitudeScales = new int[]     { 1,   2,   5,  10,   12,   15,  20,   25,  50 };
    private final String [] amplitudeLabels = new String[]  { "/10","/5","/2","1","1.2","1.5","2","2.5", "5"};
    private final int    [] timeBases       = new int[]     { 2,   5,   10, 20,   50,   100, 200,  500      };

    private Image buffer;

    private int amplitudeIndex;

    /**
     * Starts at 20 ms per screen width.
     */
    private int   timeIndex = 3;

    private byte[] samples;

    /**
     * The number of samples shown per screen width; the buffer is 10 ms longer.
     */
    private int sampleCount;
    private Command exitCommand;

    public OscilloscopeCanvas() {
        super();

        amplitudeIndex = 3;

        buffer = Image.createImage(getWidth(), getHeight());
        drawGrid();

        resetSamples();
        startRecording();

        addCommand(exitCommand = new Command("Exit", Command.EXIT, 1));

        if(FeatureManager.isLevelReached((byte)1)) {
            addCommand(new Command("Correlator", Command.ITEM, 1));
        }
        setCommandListener(this);
    }


    /* (non-Javadoc)
     * @see javax.microedition.lcdui.CommandListener#commandAction(javax.microedition.lcdui.Command, javax.microedition.lcdui.Displayable)
     */
    public final void commandAction(Command command, Displayable displayable) {
        if(command == exitCommand) {
            scope.quit();
            return;
        }

        new CorrelatorCanvas();
    }


    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    protected final void paint(Graphics g) {
        if(!AudioSampleStream.isReady()) return;

        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        /* trigger on the steepest rising zero crossing within the first 5 ms */
        int max = 0;
        int bestDt = sampleCount / 2;
        int dt;
        int t;

        byte currentSample;
        byte lastSample;

        lastSample = samples[t = dt = bestDt];

        // delta sums the current run of rising steps and resets on any non-rise. dt remembers the
        // latest crossing from at or below zero to at or above zero, and bestDt takes it whenever
        // the run's rise beats every earlier one. With no crossing, bestDt keeps its start value
        // and the trace starts at sample 0.
        int delta = 0;

        // The search covers 5 ms starting at the half-screen point; for example, samples 80 to 119
        // for 20 ms at 8000 Hz.
        int top = t + (5 * AudioSampleStream.getSampleRate()) / 1000;
        for(; t < top; t++) {
            currentSample = samples[t];
            if(lastSample < currentSample) {
                delta += (currentSample - lastSample);
                if(lastSample <= 0 && currentSample >= 0) {
                    dt = t;
                }

                if(max < delta) {
                    max = delta;
                    bestDt = dt;
                }
            } else {
                delta = 0;
            }

            lastSample = currentSample;
        }

        // Starting half a screen before the trigger centers it. The last index drawn, dt +
        // sampleCount, stays inside the buffer; for example, it is at most 39 + 160 = 199 of 240.
        dt = bestDt - sampleCount / 2;
        g.setColor(0x00ff00);
        int scale = amplitudeScales[amplitudeIndex];

        int x;
        int y;
        int lastX;
        int centerY;
        int lastY = (centerY = getHeight() / 2) - samples[dt];
        // -1 makes the first segment begin just left of the canvas.
        lastX = -1;

        for(t = 0; t <= sampleCount; t++) {
            x = (t * getWidth()) / sampleCount;
            y = centerY - (scale * samples[dt]) / 10;
            g.drawLine(lastX, lastY, x, y);
            lastX = x;
            lastY = y;
            dt++;
        }

        AudioSampleStream.startCapture();
    }


    /**
     * Redrawn on every setting change, because the time base and amplitude labels are part of the
     * background image.
     */
    private void drawGrid() {
        Graphics g = buffer.getGraphics();
        int lineY;
        int lineX;
        int i;

        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x808080);
        g.setStrokeStyle(Graphics.DOTTED);

        for(i = 1; i < 6; i++) {
            lineX = (i * getWidth()) / 6;
            g.drawLine(lineX, 0, lineX, getHeight());
        }

        for(i = 1; i < 6; i++) {
            lineY = (i * getHeight()) / 6;
            g.drawLine(0, lineY, getWidth(), lineY);
        }

        g.setStrokeStyle(Graphics.SOLID);

        g.setColor(0xffffff);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

        g.setColor(0xff0000);
        g.drawString("OSCILLOSCOPE", 5, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("wap.vendor.example", 5, g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawString("time:" + timeBases[timeIndex] +
                "ms amp:" + amplitudeLabels[amplitudeIndex],
                5, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    }


    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#keyPressed(int)
     */
    protected final void keyPressed(int keyCode) {
        switch(getGameAction(keyCode)) {
        case Canvas.LEFT:
            if(timeIndex > 0) {
                timeIndex--;
            }

            drawGrid();
            // A new time base needs a buffer of a new length.
            resetSamples();
            return;

        case Canvas.RIGHT:
            if(timeIndex < (timeBases.length - 1)) {
                timeIndex++;
            }

            drawGrid();
            resetSamples();
            return;

        case Canvas.UP:
            if(amplitudeIndex < (amplitudeScales.length - 1)) {
                amplitudeIndex++;
            }

            drawGrid();
            return;

        case Canvas.DOWN:
            if(amplitudeIndex > 0) {
                amplitudeIndex--;
            }

            drawGrid();
            return;
        }
    }


    /**
     * Both lengths come from the sample rate; for example, 20 ms at 8000 Hz gives 160 shown
     * samples in a 240-byte buffer.
     */
    public final void resetSamples() {
        sampleCount = (AudioSampleStream.getSampleRate() * timeBases[timeIndex]) / 1000;

        samples = new byte[(AudioSampleStream.getSampleRate() * (timeBases[timeIndex] + 10)) / 1000];

        AudioSampleStream.setBuffer(samples);
        AudioSampleStream.startCapture();
    }
}
