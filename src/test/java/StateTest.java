/*
 * Checks the records the canvas writes to RMS. roundTrip gives every listed field its own value,
 * saves state slot 3, overwrites the fields with other values, loads slot 3 and compares string
 * forms of the fields field by field. The settings test sets each setting, has resume write both
 * settings records, checks their bytes, then builds a fresh canvas and reads every setting back.
 * state is called three times in a set order: seed 0x21 before the save, 0x52 before the load, and
 * 0 to only read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.util.Arrays;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The records the canvas keeps in RMS: save states and the two settings records. */
public class StateTest {

  static final String[] STATE = {"memory", "bankTable", "accumulator", "indexX", "indexY",
      "stackPointer", "statusFlags", "programCounter", "ppuCtrl", "ppuMask", "ppuStatus",
      "oamAddr", "bgPatternTable", "spritePatternTable", "dataBus", "readBuffer", "addressStep",
      "latchToggle", "fineX", "vramAddr", "vramAddrTemp", "oam", "paletteRam", "chrBanks",
      "tileRowOffsets", "irqEnabled", "irqCounter", "irqReload", "noiseLength", "prgRamEnabled"};
  static final String[] MMC1 = {"mmc1Registers", "mmc1ShiftCount", "mmc1ShiftRegister"};
  static final String[] MMC3 = {"chrInvert", "prgSwap", "bankRegister", "chrBankA", "chrBankB",
      "chrBankC", "chrBankD", "chrBankE", "chrBankF", "prgBankA", "prgBankB"};

  /**
   * Gives every field a value of its own for a seed other than 0, then lists what a state record
   * keeps of them: all of each field but the RAM, cartridge RAM and name tables of memory and the
   * four mapper 1 registers of mmc1Registers.
   */
  static String[] state(String[] fields, int seed) throws Exception {
    String[] kept = new String[fields.length];
    // chr is an offset into memory; the compared copy keeps the first 0x2800 bytes plus the 0x1000
    // bytes starting there.
    int chr = (Integer) Harness.get("ppuOffset");
    for (int i = 0; i < fields.length; i++) {
      Object v = Harness.get(fields[i]);
      if (seed != 0 && !v.getClass().isArray()) {
        // Each scalar gets seed plus its index, so with seed 0x21 the field at index 2,
        // accumulator, becomes 0x23; booleans take the low bit of that sum.
        Harness.set(fields[i], v instanceof Boolean ? (Object) ((seed + i & 1) != 0) : seed + i);
      }
      for (int k = 0; seed != 0 && v.getClass().isArray() && k < Array.getLength(v); k++) {
        // Byte arrays repeat with period 13 (seed + i + k % 13), while int arrays grow with k, so
        // neighbouring elements differ in both.
        Array.set(v, k, v instanceof byte[] ? (Object) (byte) (seed + i + k % 13) : seed + i + k);
      }
      v = Harness.get(fields[i]);
      if (fields[i].equals("memory")) {
        byte[] ram = (byte[]) v;
        v = Arrays.toString(Arrays.copyOf(ram, 0x2800))
            + Arrays.toString(Arrays.copyOfRange(ram, chr, chr + 0x1000));
      }
      // Only the first four entries of mmc1Registers are compared.
      if (fields[i].equals("mmc1Registers")) v = Arrays.copyOf((int[]) v, 4);
      kept[i] = v instanceof int[] ? Arrays.toString((int[]) v)
          : v instanceof byte[] ? Arrays.toString((byte[]) v) : String.valueOf(v);
    }
    return kept;
  }

  static void roundTrip(String game, int flags6, String[] mapper) throws Exception {
    // Each program is a single JMP $C000 loop; flags6 selects the mapper under the iNES layout,
    // 0x10 for mapper 1 and 0x40 for mapper 4.
    EmulatorCanvas canvas = Harness.choose(game, Harness.program(8, 8, flags6, 0x4C, 0x00, 0xC0));
    // The emulation thread is stopped so the CPU loop cannot change fields between seeding, saving
    // and loading.
    canvas.hideNotify();
    String[] fields = Arrays.copyOf(STATE, STATE.length + mapper.length);
    System.arraycopy(mapper, 0, fields, STATE.length, mapper.length);
    String[] saved = state(fields, 0x21);
    canvas.saveState(3);
    // The second seed changes every field, so a field that loadState does not restore shows up as
    // a mismatch.
    state(fields, 0x52);
    canvas.loadState(3);
    String[] loaded = state(fields, 0);
    for (int i = 0; i < fields.length; i++) {
      // Both sides are strings, so arrays are compared by content.
      assertTrue(game + " " + fields[i], saved[i].equals(loaded[i]));
    }
  }

  @Test
  public void aStateBringsBackTheCpuPpuAndMapperBlocks() throws Exception {
    roundTrip("mmc1state", 0x10, MMC1);
    roundTrip("mmc3state", 0x40, MMC3);
  }

  static byte[] record(String name) throws Exception {
    // false means the store must already exist; reading record 1 fails if resume has not written
    // it.
    RecordStore store = RecordStore.openRecordStore(name, false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  @Test
  public void theSettingsRecordsKeepEachSettingInItsSlot() throws Exception {
    EmulatorCanvas c = Harness.choose("records", Harness.program(1, 1, 0, 0x4C, 0x00, 0xC0));
    c.showMessages = false;
    c.messageColorIndex = 2;
    c.fontIndex = 1;
    c.saturation = 77;
    c.brightness = 88;
    c.fpsLimitIndex = 2;
    c.paletteName = "Nescube";
    c.frameDivider = 3;
    c.idleLoopLevel = 1;
    c.frameDelayMs = 4;
    c.drawWholeFrames = true;
    c.clipOverscan = false;
    EmulatorCanvas.clearLines = true;
    c.squareInstrument = 81;
    c.triangleInstrument = 74;
    c.square1Enabled = false;
    c.turboA = true;
    c.keyBindings[1][4] = 6;
    c.resume(); // stores the settings
    assertArrayEquals(new byte[] {0, 1, 2, 1, 0, 0, 77, 88, 0, 2, 0, 0, 7,
        'N', 'e', 's', 'c', 'u', 'b', 'e'}, record("nescube_nes_emul_set_a"));
    byte[] b = record("nescube_nes_emul_set_b");
    assertArrayEquals(new byte[] {3, 1, 4, 1, 0, 0, 1, 81, 74, 0, 0, 1, 1, 1, 0},
        Arrays.copyOf(b, 15));
    // After a 15-byte header come three 22-byte blocks, so keyBindings[1][4] lands at byte 15 + 22
    // + 4 = 41.
    assertEquals(15 + 3 * 22, b.length);
    assertEquals(6, b[15 + 22 + 4]);
    // a new start reads them back
    EmulatorCanvas d = new EmulatorCanvas(Harness.midlet);
    assertEquals(2, d.messageColorIndex);
    assertEquals(1, d.fontIndex);
    assertEquals(77, d.saturation);
    assertEquals(88, d.brightness);
    assertEquals(2, d.fpsLimitIndex);
    assertEquals(3, d.frameDivider);
    assertEquals(1, d.idleLoopLevel);
    assertEquals(4, d.frameDelayMs);
    assertEquals(81, d.squareInstrument);
    assertEquals(74, d.triangleInstrument);
    assertEquals(true, d.drawWholeFrames && d.turboA && EmulatorCanvas.clearLines);
    assertEquals(false, d.showMessages || d.clipOverscan || d.square1Enabled);
    assertEquals(6, d.keyBindings[1][4]);
  }
}
