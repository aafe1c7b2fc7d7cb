/*
 * Stand-in for JSR-135's RecordControl, which MicroEmulator's media subset lacks:
 * only the members the MIDlet calls.
 */
package javax.microedition.media.control;

import java.io.OutputStream;

import javax.microedition.media.Control;

public interface RecordControl extends Control {

    String getContentType();

    void setRecordStream(OutputStream stream);

    void startRecord();

    void stopRecord();
}
