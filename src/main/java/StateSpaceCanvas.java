/*
 * Plots each captured sample against its change over two samples, tracing the signal's state-space
 * curve on a centered grid. The buffer holds exactly one time base of samples. Paint first finds
 * the largest magnitude of the sample and of its two-step difference, then scales both to half the
 * canvas. Left and right change the time base, redrawing the grid label and resizing the buffer.
 * Its second command returns to the oscilloscope.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StateSpaceCanvas extends SoundCaptureCanvas
        implements CommandListener {

    private final int []  timeBases = new int[] { 2,   5,   10, 20,   50,   100, 200,  500      };

    private Image buffer;

    /**
     * Starts at 20 ms per capture.
     */
    private int timeIndex = 3;

    private byte[] samples;

    private int sampleCount;

    private Command exitCommand;


    public StateSpaceCanvas() {
        super();

        buffer = Image.createImage(getWidth(), getHeight());
        drawGrid();

        resetSamples();
        startRecording();

        addCommand(exitCommand = new Command("Exit", Command.EXIT, 1));
        addCommand(new Command("Scope", Command.ITEM, 1));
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

        new OscilloscopeCanvas();
    }


    /* (non-Javadoc)
     * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
     */
    protected final void paint(Graphics g) {
        if(!AudioSampleStream.isReady()) return;

        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);

        /* determine max amplitude and derivative */
        int maxAmp = 0;
        int maxD = 0;
        int t;
        int d;
        // s2 and s1 hold the samples two and one steps back, so d is the difference across two
        // sample steps.
        byte s2 = samples[0];
        byte s1 = samples[1];
        byte s;
        for(t = 2; t < sampleCount; t++) {
            s = samples[t];
            if(maxAmp < s) {
                maxAmp = s;
            } else if(maxAmp < -s) {
                maxAmp = -s;
            }

            d = s - s2;
            if(maxD < d) {
                maxD = d;
            } else if(maxD < -d) {
                maxD = -d;
            }

            s2 = s1;
            s1 = s;
        }

        // Buffers whose peak sample and peak difference are both 10 or less are not plotted, so
        // quiet input leaves only the grid.
        if(maxAmp > 10 || maxD > 10) {

            g.setColor(0x00ff00);

            int halfX = getWidth() / 2;
            int halfY = getHeight() / 2;

            /* scope voltage is x-axis, and its derivative y-axis */
            byte a = samples[0];
            byte b = samples[1];
            byte c;

            int lastX;
            int lastY;

            // Maps a sample linearly onto the width, with -maxAmp at the left edge, 0 at the
            // center and maxAmp at the right; for example, halfX 60, maxAmp 40 and sample 20 give
            // x = 90.
            int x = halfX * b / maxAmp + halfX;
            int y = (halfY * (b - a) << 1) / maxD + halfY;

            /* plot samples */
            for(t = 2; t < sampleCount; t++) {
                lastX = x;
                lastY = y;
                c = samples[t];
                x = halfX * c / maxAmp + halfX;
                // The y axis is the difference from the sample two steps back, scaled so that maxD
                // reaches the bottom edge; a, b and c slide along as the sample two back, the
                // sample one back and the current sample.
                y = halfY * (c - a) / maxD + halfY;
                g.drawLine(x, y, lastX, lastY);
                a = b;
                b = c;
            }
        }

        // Requests the next buffer; the stream repaints this canvas once that buffer is full.
        AudioSampleStream.startCapture();
    }


    /**
     * Renders the 6 by 6 dotted grid, the solid center axes and the time label into the background
     * image; it is called again whenever the time base changes.
     */
    private void drawGrid() {
        Graphics g = buffer.getGraphics();
        int dashX;
        int dashY;
        int dashCount = 5;

        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0x808080);
        g.setStrokeStyle(Graphics.DOTTED);

        for(dashX = 1; dashX < (dashCount + 1); dashX++) {
            g.drawLine((dashX * getWidth()) / (dashCount + 1), 0, (dashX * getWidth()) / (dashCount + 1), getHeight());
        }

        for(dashY = 1; dashY < (dashCount + 1); dashY++) {
            g.drawLine(0, (dashY * getHeight()) / (dashCount + 1), getWidth(), (dashY * getHeight()) / (dashCount + 1));
        }

        g.setStrokeStyle(Graphics.SOLID);
        g.drawLine(0, getHeight() / 2, getWidth(), getHeight() / 2);
        g.drawLine(getWidth() / 2, 0, getWidth() / 2, getHeight());
            
        g.setColor(0xffffff);
        g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);

        g.setColor(0xff0000);
        g.drawString("STATE SPACE", 5, 0, Graphics.TOP | Graphics.LEFT);
        g.drawString("wap.vendor.example", 5, g.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        g.drawString("time:" + timeBases[timeIndex] +
        "ms",
        5, getHeight(), Graphics.BOTTOM | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode) {
        switch(getGameAction(keyCode)) {
        case Canvas.LEFT:
            if(timeIndex > 0) {
                timeIndex--;
            }

            drawGrid();
            resetSamples();
            return;

        case Canvas.RIGHT:
            if(timeIndex < (timeBases.length - 1)) {
                timeIndex++;
            }

            drawGrid();
            resetSamples();
            return;
        }
    }

    public final void resetSamples() {
        // At 8000 Hz the default 20 ms gives 160 samples, and the buffer is exactly that long.
        sampleCount = (AudioSampleStream.getSampleRate() * timeBases[timeIndex]) / 1000;

        samples = new byte[sampleCount];

        AudioSampleStream.setBuffer(samples);
        AudioSampleStream.startCapture();
    }
}
