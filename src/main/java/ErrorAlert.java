/*
 * Shows a modal error alert that stays until dismissed and quits the whole application when any
 * command on it is chosen.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ErrorAlert extends Alert implements CommandListener {

    public ErrorAlert(String title, String message) {
        super(title, message, null, AlertType.ERROR);

        setTimeout(Alert.FOREVER);
        setCommandListener(this);

        scope.showDisplayable(this);
    }


    public final void commandAction(Command command, Displayable displayable) {
        scope.quit();
    }
}
