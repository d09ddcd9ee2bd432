/*
 * Fills the game list from the comma-separated Games property and dispatches every command in
 * commandAction by the screen that sent it: the list, the canvas, the in-game menu, the slot list
 * or the settings form. The menu's last selected index outlives the menu, so the slot list reads
 * it to tell saving from loading. The settings form is rebuilt from the canvas's fields each time
 * it opens and written back by store on OK.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: lists the games named in the application property Games (comma separated, each one
 * a /games/<name>.nes in the JAR) and runs the chosen one on the EmulatorCanvas. The canvas's Menu
 * command opens the in-game menu, which reaches the canvas's states, reset and settings.
 */
public final class nescube extends MIDlet implements CommandListener {

  /**
   * Position i here matches element i of the array in settingsForm and f[i] in store, so a name
   * added anywhere but the end moves later flags onto the wrong canvas fields.
   */
  private static final String[] flagNames = {"Messages", "FPS counter", "Save state on exit",
      "Settings per game", "Full screen", "Draw whole frames", "Clip overscan", "Exact sprite 0 hit",
      "Clear lines", "Sound", "Square 1", "Square 2", "Triangle", "Turbo A", "Turbo B",
      "Invert colours"};

  private EmulatorCanvas canvas;
  private List games;
  /**
   * commandAction tests these indices, not the strings: 1 saves, 2 loads, 5 returns to the games
   * list and any index past 5 exits.
   */
  private final List menu = new List("Menu", List.IMPLICIT, new String[] {"Resume", "Save state",
      "Load state", "Reset", "Settings", "Games", "Exit"}, null);
  private final List slots = new List("Slot", List.IMPLICIT, new String[] {"1", "2", "3", "4"}, null);
  private final Command open = new Command("Menu", Command.SCREEN, 1);
  private final Command ok = new Command("OK", Command.OK, 1);
  /**
   * A new Form replaces this on every settingsForm call, and the ChoiceGroup and TextField fields
   * always refer to the latest form's items.
   */
  private Form settings;
  private ChoiceGroup flags, scale, rotation, fps, color, font;
  private TextField divider, idle, delay, saturation, brightness, square, triangle, palette;

  public void startApp() {
    // startApp runs again when the MIDlet resumes from a pause, and this check keeps the list and
    // listeners from being rebuilt.
    if (canvas != null) return;
    canvas = new EmulatorCanvas(this);
    games = new List("Games", List.IMPLICIT);
    String names = getAppProperty("Games");
    // Each pass takes start up to the next comma or the end, trimmed: "a, b" gives a and b, a
    // leading or doubled comma gives an empty name, a trailing one adds none, and a missing
    // property leaves the list empty.
    for (int start = 0, end; names != null && start < names.length(); start = end + 1) {
      if ((end = names.indexOf(',', start)) < 0) end = names.length();
      games.append(names.substring(start, end).trim(), null);
    }
    games.setCommandListener(this);
    canvas.addCommand(open);
    canvas.setCommandListener(this);
    menu.setCommandListener(this);
    slots.setCommandListener(this);
    Display.getDisplay(this).setCurrent(games);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    if (canvas != null) canvas.unloadGame();
  }

  public void commandAction(Command c, Displayable d) {
    Display display = Display.getDisplay(this);
    if (d == games) {
      canvas.loadGame(games.getString(games.getSelectedIndex()));
      // loadGame leaves gameReady clear when it failed and show_error is showing why.
      if (EmulatorCanvas.gameReady) display.setCurrent(canvas);
    } else if (d == canvas) {
      // The canvas carries only the Menu command, so any command from it opens the menu.
      display.setCurrent(menu);
    } else if (d == slots) {
      // Index 1 saves and any other, index 2 here, loads; slot index 0-3 becomes state 1-4.
      if (menu.getSelectedIndex() == 1) {
        canvas.saveState(slots.getSelectedIndex() + 1);
      } else {
        canvas.loadState(slots.getSelectedIndex() + 1);
      }
      display.setCurrent(canvas);
    } else if (d == settings) {
      store();
      resume();
    } else {
      switch (menu.getSelectedIndex()) {
        case 0:
          resume();
          break;
        case 1:
        case 2:
          display.setCurrent(slots);
          break;
        case 3:
          canvas.reset();
          display.setCurrent(canvas);
          break;
        case 4:
          display.setCurrent(settingsForm());
          break;
        case 5:
          canvas.unloadGame();
          display.setCurrent(games);
          break;
        default:
          // notifyDestroyed does not call destroyApp, so the game is unloaded here first.
          canvas.unloadGame();
          notifyDestroyed();
      }
    }
  }

  public void show_error(String message) {
    // With games as the next screen, dismissing the alert returns to the list.
    Display.getDisplay(this).setCurrent(new Alert("Error", message, null, AlertType.ERROR), games);
  }

  private void resume() {
    canvas.resume();
    if (EmulatorCanvas.gameReady) Display.getDisplay(this).setCurrent(canvas);
  }

  /** One item per setting that the canvas keeps, filled from its fields. */
  private Form settingsForm() {
    EmulatorCanvas c = canvas;
    // Assigned before any choice or number call, since both append to it.
    settings = new Form("Settings");
    settings.append(flags = new ChoiceGroup("Options", ChoiceGroup.MULTIPLE, flagNames, null));
    flags.setSelectedFlags(new boolean[] {c.showMessages, c.showFps, c.autoLoad,
        c.settingsPerGame, EmulatorCanvas.forceFullScreen, c.drawWholeFrames, c.clipOverscan,
        EmulatorCanvas.exactSpriteZeroHit, EmulatorCanvas.clearLines, c.soundEnabled,
        c.square1Enabled, c.square2Enabled, c.triangleEnabled, c.turboA, c.turboB,
        c.invertColors});
    scale = choice("Scale", EmulatorCanvas.scaleModes, EmulatorCanvas.scaleMode);
    // orientation keeps the index, not the degrees: 2 stands for 270.
    rotation = choice("Rotation", new String[] {"0", "90", "270"}, EmulatorCanvas.orientation);
    fps = choice("FPS limit", new String[] {"30", "60", "90"}, c.fpsLimitIndex);
    color = choice("Message colour", new String[] {"White", "Yellow", "Cyan", "Blue"},
        c.messageColorIndex);
    font = choice("Font size", new String[] {"Small", "Medium", "Large"}, c.fontIndex);
    divider = number("Frame divider", c.frameDivider);
    idle = number("Idle loop level", c.idleLoopLevel);
    delay = number("Frame delay (ms)", c.frameDelayMs);
    saturation = number("Saturation (%)", c.saturation);
    brightness = number("Brightness (%)", c.brightness);
    square = number("Square instrument", c.squareInstrument);
    triangle = number("Triangle instrument", c.triangleInstrument);
    settings.append(palette = new TextField("Palette", c.paletteName, 32, TextField.ANY));
    settings.addCommand(ok);
    settings.setCommandListener(this);
    return settings;
  }

  private ChoiceGroup choice(String label, String[] names, int selected) {
    ChoiceGroup group = new ChoiceGroup(label, ChoiceGroup.EXCLUSIVE, names, null);
    // setSelectedIndex throws IndexOutOfBoundsException for an index outside names, so a stored
    // index must stay within its list.
    group.setSelectedIndex(selected, true);
    settings.append(group);
    return group;
  }

  private TextField number(String label, int value) {
    // NUMERIC with a maximum size of 3 admits values such as 999 or -99.
    TextField field = new TextField(label, String.valueOf(value), 3, TextField.NUMERIC);
    settings.append(field);
    return field;
  }

  /** Writes the form back into the canvas's settings fields. */
  private void store() {
    EmulatorCanvas c = canvas;
    // Sized from flagNames, which built the group, so getSelectedFlags gets an array of exactly
    // the group's size.
    boolean[] f = new boolean[flagNames.length];
    flags.getSelectedFlags(f);
    c.showMessages = f[0];
    c.showFps = f[1];
    c.autoLoad = f[2];
    c.settingsPerGame = f[3];
    EmulatorCanvas.forceFullScreen = f[4];
    c.drawWholeFrames = f[5];
    c.clipOverscan = f[6];
    EmulatorCanvas.exactSpriteZeroHit = f[7];
    EmulatorCanvas.clearLines = f[8];
    c.soundEnabled = f[9];
    c.square1Enabled = f[10];
    c.square2Enabled = f[11];
    c.triangleEnabled = f[12];
    c.turboA = f[13];
    c.turboB = f[14];
    c.invertColors = f[15];
    EmulatorCanvas.scaleMode = scale.getSelectedIndex();
    EmulatorCanvas.orientation = rotation.getSelectedIndex();
    c.fpsLimitIndex = fps.getSelectedIndex();
    c.messageColorIndex = color.getSelectedIndex();
    c.fontIndex = font.getSelectedIndex();
    c.frameDivider = Integer.parseInt(divider.getString());
    c.idleLoopLevel = Integer.parseInt(idle.getString());
    c.frameDelayMs = Integer.parseInt(delay.getString());
    c.saturation = Integer.parseInt(saturation.getString());
    c.brightness = Integer.parseInt(brightness.getString());
    c.squareInstrument = Integer.parseInt(square.getString());
    c.triangleInstrument = Integer.parseInt(triangle.getString());
    c.paletteName = palette.getString();
  }
}
