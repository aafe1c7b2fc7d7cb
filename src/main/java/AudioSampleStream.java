/*
 * Parses a WAV byte stream written one byte at a time: the first 44 bytes fill a header that
 * yields the sample rate, the frame size and which byte of each sample to keep, and after that one
 * byte per frame is copied into a buffer supplied by a canvas. All state is static. setBuffer
 * hands over a buffer and startCapture starts filling it. Once the buffer is full, isReady turns
 * true and the current capture canvas is repainted.
 */
import java.io.OutputStream;

import javax.microedition.lcdui.Displayable;

public final class AudioSampleStream extends OutputStream {


    /**
     * Byte offset within each frame that is kept: bits per sample divided by 8, minus 1. For
     * example, 16-bit samples give 1, the high byte of a little-endian sample.
     */
    private static byte sampleSlot;

    private static boolean capturing;
    private static boolean readingHeader;

    private static short[] headerBuffer;
    private static byte[] sampleBuffer;

    private static    int writeIndex;
    private static   byte   frameSize;
    private static   byte    slotCounter;
    private static    int sampleRate;

    public AudioSampleStream() {
        headerBuffer = new short[44];
        readingHeader = true;
        writeIndex = 0;
        capturing = false;
        slotCounter = 0;
    }


    /* (non-Javadoc)
     * @see java.io.OutputStream#write(int)
     */
    public final void write(int i) {
        if(readingHeader) {
            headerBuffer[writeIndex] = (short)i;
            writeIndex++;

            if(writeIndex >= headerBuffer.length) {
                readingHeader = false;
                writeIndex = 0;

                /* WAV header: sample rate, block align and bits per sample;
                 * only the most significant byte of each sample is kept
                 */
                sampleRate = headerBuffer[24] | (headerBuffer[25] << 8);
                sampleSlot = (byte)(headerBuffer[34] / 8);
                frameSize = (byte)headerBuffer[32];
                sampleSlot--;

                headerBuffer = null;

                Displayable currentDisplayable;
                // The sample rate is known only from this point, so the current capture canvas
                // resizes its buffer here.
                if((currentDisplayable = scope.getCurrentDisplayable()) instanceof SoundCaptureCanvas) {
                    ((SoundCaptureCanvas)currentDisplayable).resetSamples();
                }
            }

        } else {
            if(capturing) {
                if(slotCounter == sampleSlot) {
                    sampleBuffer[writeIndex] = (byte)i;
                    writeIndex++;

                    if(writeIndex >= sampleBuffer.length) {
                        capturing = false;

                        Displayable currentDisplayable;

                        if((currentDisplayable = scope.getCurrentDisplayable()) instanceof SoundCaptureCanvas) {
                            ((SoundCaptureCanvas)currentDisplayable).repaint();
                        }
                    }
                }
            }

            // Advances on every data byte, captured or not, so frame alignment survives between
            // captures.
            slotCounter++;

            if(slotCounter == frameSize) {
                slotCounter = 0;
            }
        }
    }

    public static boolean isReady() {
        return !readingHeader && !capturing;
    }


    public static void startCapture() {
        writeIndex = 0;
        capturing = true;
    }


    public static void setBuffer(byte[] buffer) {
        // Capture stops first, so bytes arriving before the next startCapture are not written into
        // the new buffer.
        capturing = false;
        sampleBuffer = buffer;
    }


    public static int getSampleRate() {
        return sampleRate;
    }
}
