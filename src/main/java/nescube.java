import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: lists the games named in the application property Games (comma separated, each one
 * a /games/<name>.nes in the JAR) and runs the chosen one on the EmulatorCanvas.
 */
public final class nescube extends MIDlet implements CommandListener {

  private EmulatorCanvas canvas;
  private List games;

  public void startApp() {
    if (canvas != null) return;
    canvas = new EmulatorCanvas(this);
    games = new List("Games", List.IMPLICIT);
    String names = getAppProperty("Games");
    for (int start = 0, end; names != null && start < names.length(); start = end + 1) {
      if ((end = names.indexOf(',', start)) < 0) end = names.length();
      games.append(names.substring(start, end).trim(), null);
    }
    games.setCommandListener(this);
    Display.getDisplay(this).setCurrent(games);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    if (canvas != null) canvas.unloadGame();
  }

  public void commandAction(Command c, Displayable d) {
    if (d == games) {
      canvas.loadGame(games.getString(games.getSelectedIndex()));
      // loadGame leaves fastForward clear when it failed and show_error is showing why.
      if (EmulatorCanvas.fastForward) Display.getDisplay(this).setCurrent(canvas);
    }
  }

  public void show_error(String message) {
    Display.getDisplay(this).setCurrent(new Alert("Error", message, null, AlertType.ERROR), games);
  }
}
