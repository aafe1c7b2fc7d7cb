import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;

public abstract class SoundCaptureCanvas extends Canvas {

    private static Player player;
    private static RecordControl rc;

    public SoundCaptureCanvas() {
        scope.showDisplayable(this);
    }

    public abstract void resetSamples();

    public static void startRecording() {
        if(player == null) {
            try {
                player = Manager.createPlayer("capture://audio?encoding=pcm");
                player.realize();
                rc = (RecordControl)player.getControl("RecordControl");

                String s = rc.getContentType();
                if(s.compareTo("audio/x-wav") == 0 ||
                   s.compareTo("audio/wav")   == 0 ||
                   s.compareTo("audio/wave")  == 0) {

                    rc.setRecordStream(new AudioSampleStream());
                    rc.startRecord();

                    player.start();
                } else {
                    player.close();
                    new ErrorAlert("error", "incompatible media format,\n" +
                            "expected:'audio/x-wav',\n" +
                            "got:'" + s + "'");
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


    public static void stopRecording() {
        rc.stopRecord();
        player.close();

        rc = null;
        player = null;
    }
}
