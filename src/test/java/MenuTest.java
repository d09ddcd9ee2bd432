import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** The MIDlet's in-game menu on a running game: states, reset and settings. */
public class MenuTest {

  /**
   * Indexes into the MIDlet's menu list: Save state, Load state, Reset, Settings.
   */
  static final int SAVE = 1, LOAD = 2, RESET = 3, SETTINGS = 4;

  /**
   * Counts resets in $13 and frames in $10-$11 (NMI), and copies the low count into X. RAM starts
   * with the first bytes of the iNES file, so the counts are read relative to what they were.
   */
  static byte[] counter() {
    byte[] rom = Harness.program(1, 1, 0,
        0xE6, 0x13, 0xA9, 0x80, 0x8D, 0x00, 0x20, // INC $13, NMI on
        0xA6, 0x10, 0x4C, 0x07, 0xC0); // $C007: LDX $10, JMP $C007
    // NMI: INC $10, BNE over INC $11, RTI, a 16-bit frame count.
    Harness.put(rom, 0xD000, 0xE6, 0x10, 0xD0, 0x02, 0xE6, 0x11, 0x40);
    return rom;
  }

  static int frames() throws Exception {
    return Harness.ram(0x10) | Harness.ram(0x11) << 8;
  }

  /** The canvas's Menu command: the menu hides the canvas, which stops the game. */
  static void openMenu() throws Exception {
    Harness.onEventThread(() -> Harness.midlet.commandAction(
        (Command) Harness.get(Harness.midlet, "open"), Harness.canvas()));
    // Waiting for the game thread to end keeps RAM still while it is read.
    Harness.waitFor(() -> !((Thread) Harness.get("gameThread")).isAlive());
  }

  /** Chooses an entry of one of the MIDlet's lists, as the phone's select key does. */
  static void select(String list, int index) throws Exception {
    List choices = (List) Harness.get(Harness.midlet, list);
    choices.setSelectedIndex(index, true);
    Harness.midlet.commandAction(List.SELECT_COMMAND, choices);
  }

  @Test
  public void loadStateBringsBackTheSavedRamAndCpu() throws Exception {
    Harness.choose("state", counter());
    openMenu();
    int saved = frames();
    Object x = Harness.get("indexX"), pc = Harness.get("programCounter");
    // Both selections run on the event thread like phone keys: the menu shows the slot list, the
    // slot saves.
    Harness.onEventThread(() -> {
      select("menu", SAVE);
      select("slots", 0);
    });
    assertEquals("State is saved", Harness.get("message"));
    // Enough frames that a load visibly turns the count back.
    Harness.waitFor(() -> frames() > saved + 500);
    openMenu();
    Harness.onEventThread(() -> {
      select("menu", LOAD);
      select("slots", 0);
      // checked before the canvas is shown again and the game goes on
      assertEquals(saved, frames());
      assertEquals(x, Harness.get("indexX"));
      assertEquals(pc, Harness.get("programCounter"));
      assertEquals("State is loaded", Harness.get("message"));
    });
    // with the phone's storage full neither the state nor the settings are saved, and the canvas
    // says so
    Common phone = (Common) MIDletBridge.getMicroEmulator();
    RecordStoreManager records = phone.getRecordStoreManager();
    // No space available makes every record store write fail.
    phone.setRecordStoreManager(new MemoryRecordStoreManager() {
      public int getSizeAvailable(RecordStoreImpl store) {
        return 0;
      }
    });
    try {
      openMenu();
      Harness.onEventThread(() -> {
        select("menu", SAVE);
        select("slots", 1);
      });
      assertNotEquals("State is saved", Harness.get("message"));
      Harness.canvas().resume(); // stores the settings
      assertEquals("Settings are not saved", Harness.get("message"));
    } finally {
      // The earlier manager comes back so later tests have storage.
      phone.setRecordStoreManager(records);
    }
  }

  @Test
  public void loadingAnEmptySlotLeavesTheState() throws Exception {
    Harness.choose("empty", counter());
    openMenu();
    int now = frames();
    Harness.onEventThread(() -> {
      select("menu", LOAD);
      select("slots", 2);
      // The empty slot leaves the frame count unchanged.
      assertEquals(now, frames());
      assertNotEquals("State is loaded", Harness.get("message"));
    });
  }

  @Test
  public void resetRunsTheGameFromItsResetVector() throws Exception {
    Harness.choose("reset", counter());
    int start = frames();
    Harness.waitFor(() -> frames() > start + 10);
    openMenu();
    int resets = Harness.ram(0x13);
    Harness.onEventThread(() -> select("menu", RESET));
    // $13 is a byte, so the count wraps at 256.
    Harness.waitFor(() -> Harness.ram(0x13) == (resets + 1 & 0xFF));
  }

  /** Opens the settings form, changes it and confirms it with OK. */
  static void settings(Harness.Action change) throws Exception {
    openMenu();
    Harness.onEventThread(() -> {
      select("menu", SETTINGS);
      change.run();
      Harness.midlet.commandAction((Command) Harness.get(Harness.midlet, "ok"),
          (Form) Harness.get(Harness.midlet, "settings"));
    });
  }

  static void text(String field, int value) throws Exception {
    ((TextField) Harness.get(Harness.midlet, field)).setString(String.valueOf(value));
  }

  @Test
  public void aChangedSettingTakesEffectAndIsStored() throws Exception {
    EmulatorCanvas canvas = Harness.choose("settings", counter());
    settings(() -> text("brightness", 50));
    // palette entry 0 ($7C7C7C) at half brightness
    assertEquals(0x3E3E3E, ((int[]) Harness.get("colorLut"))[1]);
    assertEquals(50, canvas.brightness);
    // A new canvas reads the settings from the record store.
    assertEquals(50, new EmulatorCanvas(Harness.midlet).brightness); // a new start reads it back
  }

  @Test
  public void withSettingsPerGameEachGameKeepsItsOwn() throws Exception {
    Harness.choose("other", counter());
    EmulatorCanvas canvas = Harness.choose("settings", counter());
    settings(() -> {
      ((ChoiceGroup) Harness.get(Harness.midlet, "flags")).setSelectedIndex(3, true);
      text("delay", 9);
    });
    settings(() -> { }); // the first save with per-game settings only reloads
    Harness.pick("other");
    assertEquals(9, canvas.frameDelayMs); // no record of its own yet: the global one
    settings(() -> text("delay", 3));
    Harness.pick("settings");
    assertEquals(9, canvas.frameDelayMs);
    Harness.pick("other");
    assertEquals(3, canvas.frameDelayMs);
  }
}
