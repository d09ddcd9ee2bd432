import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet nescube in MicroEmulator (no display, RMS in memory, the MIDlet's classes
 * loaded by the test's own class loader), builds small iNES images and chooses them from the
 * MIDlet's game list (the names in src/test/resources/nescube.jad).
 */
final class Harness {

  interface Condition {
    boolean holds() throws Exception;
  }

  static nescube midlet;

  static nescube boot() throws Exception {
    // MicroEmulator starts once per JVM; later tests share the same MIDlet and its canvas.
    if (midlet == null) {
      Headless.main(new String[] {"--appclassloader", "system", "nescube",
          "--propertiesjad", "src/test/resources/nescube.jad"});
      midlet = (nescube) MIDletBridge.getCurrentMIDlet();
      waitFor(() -> display().getCurrent() != null);
    }
    return midlet;
  }

  static Display display() {
    return Display.getDisplay(midlet);
  }

  static EmulatorCanvas canvas() throws Exception {
    return (EmulatorCanvas) get(midlet, "canvas");
  }

  static void waitFor(Condition condition) throws Exception {
    // Polls every 5 ms and gives up after 10 seconds.
    for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(5)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
    }
  }

  interface Action {
    void run() throws Exception;
  }

  /** Runs an action on MicroEmulator's event thread, where keys and commands are handled. */
  static void onEventThread(Action action) throws Exception {
    // Arrays carry the outcome out of the lambda, which can't assign local variables.
    Throwable[] failure = new Throwable[1];
    boolean[] done = new boolean[1];
    display().callSerially(() -> {
      try {
        action.run();
      } catch (Throwable e) {
        failure[0] = e;
      }
      done[0] = true;
    });
    waitFor(() -> done[0]);
    // Rethrown on the test thread so a failure inside the action fails the test.
    if (failure[0] instanceof Exception) throw (Exception) failure[0];
    if (failure[0] != null) throw (Error) failure[0];
  }

  /** Waits until MicroEmulator's event thread has handled what was posted to it before. */
  static void settle() throws Exception {
    onEventThread(() -> { });
  }

  /** An iNES image: header, PRG banks of 16K filled with NOP, then CHR banks of 8K. */
  static byte[] rom(int prgBanks, int chrBanks, int flags6) {
    byte[] rom = new byte[16 + prgBanks * 16384 + chrBanks * 8192];
    // Only the first 7 header bytes are set; the rest stay zero.
    System.arraycopy(new byte[] {'N', 'E', 'S', 0x1A, (byte) prgBanks, (byte) chrBanks,
        (byte) flags6}, 0, rom, 0, 7);
    java.util.Arrays.fill(rom, 16, 16 + prgBanks * 16384, (byte) 0xEA);
    return rom;
  }

  /** Writes bytes at a CPU address of the last PRG bank ($C000-$FFFF). */
  static void put(byte[] rom, int address, int... bytes) {
    // The last bank starts after the header and the earlier banks, and $C000 is its first byte:
    // with 1 bank, $D000 lands at 16 + $1000 = 4112.
    int last = 16 + (rom[4] - 1) * 16384 + address - 0xC000;
    for (int i = 0; i < bytes.length; i++) rom[last + i] = (byte) bytes[i];
  }

  /** A program at $C000 (reset) with its NMI handler at $D000 and IRQ/BRK handler at $E000. */
  static byte[] program(int prgBanks, int chrBanks, int flags6, int... code) {
    byte[] rom = rom(prgBanks, chrBanks, flags6);
    put(rom, 0xC000, code);
    put(rom, 0xD000, 0x40); // RTI
    put(rom, 0xE000, 0x40);
    // Little-endian vectors: NMI $D000, reset $C000, IRQ/BRK $E000.
    put(rom, 0xFFFA, 0x00, 0xD0, 0x00, 0xC0, 0x00, 0xE0);
    return rom;
  }

  /** Puts the image under /games/ and chooses it from the MIDlet's list, on default settings. */
  static EmulatorCanvas choose(String name, byte[] rom) throws Exception {
    boot();
    // target/test-classes is on the class path, so the file is found as the resource
    // /games/<name>.nes.
    File games = new File("target/test-classes/games");
    games.mkdirs();
    FileOutputStream out = new FileOutputStream(new File(games, name + ".nes"));
    out.write(rom);
    out.close();
    try {
      // Removing the stored settings makes every chosen game start on defaults; a missing store
      // throws, which is ignored.
      RecordStore.deleteRecordStore("nescube_nes_emul_set_a");
    } catch (RecordStoreException none) {
    }
    return pick(name);
  }

  /** Chooses a game from the MIDlet's list. */
  static EmulatorCanvas pick(String name) throws Exception {
    List list = (List) get(midlet, "games");
    display().setCurrent(list);
    settle();
    settle(); // the canvas's hideNotify comes in an event of its own
    for (int i = 0; i < list.size(); i++) {
      // The list must already hold the name, from the JAD's Games property; otherwise the check
      // below fails.
      if (list.getString(i).equals(name)) list.setSelectedIndex(i, true);
    }
    if (!list.getString(list.getSelectedIndex()).equals(name)) throw new AssertionError(name);
    // Called directly, as the select key would, then settled so the canvas is current.
    midlet.commandAction(List.SELECT_COMMAND, list);
    settle(); // the canvas is shown and its game started
    return canvas();
  }

  static Object get(Object owner, String name) throws Exception {
    // A Class as owner reads a static field.
    Class type = owner instanceof Class ? (Class) owner : owner.getClass();
    Field field = type.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner instanceof Class ? null : owner);
  }

  static Object get(String name) throws Exception {
    return get(canvas(), name);
  }

  static void set(String name, Object value) throws Exception {
    Field field = EmulatorCanvas.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(canvas(), value);
  }

  /** A byte of the CPU's internal RAM. */
  static int ram(int address) throws Exception {
    // Masked to 0 to 255.
    return ((byte[]) get("memory"))[address] & 0xFF;
  }
}
