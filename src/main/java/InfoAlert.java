/*
 * Shows an information alert until it is dismissed, then returns to whatever displayable was
 * current when the alert was created.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class InfoAlert extends Alert implements CommandListener {

    private Displayable previous;
    public InfoAlert(String title, String message) {
        super(title, message, null, AlertType.INFO);

        setTimeout(Alert.FOREVER);
        setCommandListener(this);

        // Read before showing this alert; otherwise the alert would record itself.
        previous = scope.getCurrentDisplayable();

        scope.showDisplayable(this);
    }


    public final void commandAction(Command command, Displayable displayable) {
        scope.showDisplayable(previous);
    }
}
