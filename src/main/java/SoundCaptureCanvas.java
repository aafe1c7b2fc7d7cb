/*
 * Base of the three capture views. Constructing one makes it the current displayable. Every view
 * shares one static player and record control, so switching views keeps a single capture running,
 * and startRecording does nothing while a player exists. Capture records PCM audio into a new
 * AudioSampleStream; on failure, an error alert is shown instead, and dismissing it quits the
 * application.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public abstract class SoundCaptureCanvas extends Canvas {

    private static Player player;
    private static RecordControl recordControl;

    public SoundCaptureCanvas() {
        scope.showDisplayable(this);
    }

    public abstract void resetSamples();

    public static void startRecording() {
        if(player == null) {
            try {
                player = Manager.createPlayer("capture://audio?encoding=pcm");
                player.realize();
                recordControl = (RecordControl)player.getControl("RecordControl");

                String contentType = recordControl.getContentType();
                // Only WAV content is accepted, since AudioSampleStream expects a 44-byte WAV
                // header before the samples.
                if(contentType.compareTo("audio/x-wav") == 0 ||
                   contentType.compareTo("audio/wav")   == 0 ||
                   contentType.compareTo("audio/wave")  == 0) {

                    recordControl.setRecordStream(new AudioSampleStream());
                    recordControl.startRecord();

                    player.start();
                } else {
                    player.close();
                    new ErrorAlert("error", "incompatible media format,\n" +
                            "expected:'audio/x-wav',\n" +
                            "got:'" + contentType + "'");
                    return;
                }
            } catch (IOException e) {
                if(player != null) player.close();
                player = null;
                new ErrorAlert("error", "io exception while starting sound capture:\n" +
                                            e.getMessage());
            } catch (MediaException e) {
                if(player != null) player.close();
                player = null;
                new ErrorAlert("error", "media exception while starting sound capture\n" +
                                        e.getMessage());
            }
        }
    }


    /**
     * Assumes capture is running. Clearing both fields lets the next startRecording create a new
     * player and stream, whose header is parsed again.
     */
    public static void stopRecording() {
        recordControl.stopRecord();
        player.close();

        recordControl = null;
        player = null;
    }
}
