/*
 * Builds for each mapper an iNES image whose program at $E000 performs a table of writes kept at
 * $F800. After each row flagged to look, it stores a 16-byte snapshot at $0200: the marker of the
 * 8K PRG unit in each window, the first byte of each 1K CHR bank, and the bytes at $2000, $2400,
 * $2800 and $2C00. check marks every unit and bank, runs the image until the done marker and
 * compares one text line per snapshot, the first taken before any write.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * Mapper registers: a program writes each row's value to its address and, where the row says
 * so, reads which 8K PRG units ($8000-$E000), 1K CHR banks and name table banks are mapped.
 */
public class MapperTest {

  static final String CHR = "0 1 2 3 4 5 6 7";

  static int[] row(int address, int value) {
    return new int[] {address, value, 1};
  }

  /** The five writes of an MMC1 serial register (bit 0 first), seen after the last. */
  static int[][] serial(int address, int value) {
    int[][] rows = new int[5][];
    // Row i carries bit i of value and looks only at i = 4: serial(0xE000, 5) writes 1, 0, 1, 0,
    // 0.
    for (int i = 0; i < 5; i++) rows[i] = new int[] {address, value >> i & 1, i / 4};
    return rows;
  }

  static void check(String name, int flags6, int prgBanks, int chrBanks, Object[] rows,
      String... expected) throws Exception {
    // Bit 0 starts every mapper on vertical mirroring, hence the first snapshots end 0 1 0 1.
    byte[] rom = Harness.rom(prgBanks, chrBanks, flags6 | 1); // vertical mirroring
    Asm a = new Asm(rom, 0xE000).op(0xA9, 0, 0x85, 2, 0xA2, 0); // 1K CHR bank k: k, if RAM
    int fill = a.pc;
    a.op(0x8A, 0x0A, 0x0A, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0x8E, 0x07, 0x20, 0xE8,
        0xE0, 0x08).branch(0x90, fill);
    a.op(0xA9, 0x20, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0x8D, 0x07, 0x20, // $2000: 0
        0xA9, 0x2C, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0xA9, 0x01, 0x8D, 0x07, 0x20,
        0xA0, 0x00); // $2C00: 1; Y: output index
    int look = a.pc;
    // Reads $9FF0, $BFF0, $DFF0 and $FFF0, the marker at offset $1FF0 of whichever unit each
    // window maps.
    for (int unit = 0; unit < 4; unit++) a.abs(0xAD, 0x9FF0 + unit * 0x2000).op(0x99, 0, 2, 0xC8);
    a.op(0xA2, 0x00); // PPU $0000, $0400 ... $2C00: a dummy read, then the byte
    int read = a.pc;
    // Two $2007 reads per address because the first returns the PPU's buffered byte.
    a.op(0x8A, 0x0A, 0x0A, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, 0xAD, 0x07, 0x20, 0xAD,
        0x07, 0x20, 0x99, 0x00, 0x02, 0xC8, 0xE8, 0xE0, 0x0C).branch(0x90, read);
    int next = a.pc; // a row at $F800 + $02: address, value, look
    // A zero high address byte branches $1F bytes ahead to done(); otherwise the value goes
    // through the pointer at $00, X steps 4, and $F7FF+X re-reads the finished row's look byte.
    a.op(0xA6, 0x02, 0xBD, 0x01, 0xF8).op(0xF0, 0x1F).op(0x85, 0x01, 0xBD, 0x00, 0xF8, 0x85,
        0x00, 0xBD, 0x02, 0xF8, 0x84, 0x03, 0xA0, 0x00, 0x91, 0x00, 0xA4, 0x03, 0xE8, 0xE8, 0xE8,
        0xE8, 0x86, 0x02, 0xBD, 0xFF, 0xF7).branch(0xD0, look).branch(0xF0, next).done();
    List<Integer> table = new ArrayList<>();
    for (Object item : rows) {
      for (int[] r : item instanceof int[][] ? (int[][]) item : new int[][] {(int[]) item}) {
        table.add(r[0] & 0xFF);
        table.add(r[0] >> 8);
        table.add(r[1]);
        table.add(r[2]);
      }
    }
    // Two zero bytes end the table, as the program stops at a high address byte of 0.
    table.add(0);
    table.add(0);
    for (int i = 0; i < table.size(); i++) Harness.put(rom, 0xF800 + i, table.get(i));
    Harness.put(rom, 0xFFFA, 0x00, 0xE0, 0x00, 0xE0, 0x00, 0xE0);
    int last = rom.length - chrBanks * 8192 - 8192;
    for (int unit = 0; unit < prgBanks * 2; unit++) {
      // Odd units, the upper halves of 16K banks, get a copy of the program and table so execution
      // continues whichever 16K or 32K bank a mapper puts over $E000; each marker is written after
      // its copy.
      if (unit % 2 == 1) System.arraycopy(rom, last, rom, 16 + unit * 8192, 8192);
      rom[16 + unit * 8192 + 0x1FF0] = (byte) unit;
    }
    for (int bank = 0; bank < chrBanks * 8; bank++) rom[last + 8192 + bank * 1024] = (byte) bank;
    int[] ram = Asm.run(name, rom, 0x200, 16 * expected.length);
    StringBuilder actual = new StringBuilder();
    for (int i = 0; i < ram.length; i++) {
      actual.append(i % 16 == 0 ? "\n" : i % 16 == 4 || i % 16 == 12 ? "|" : " ").append(ram[i]);
    }
    assertEquals("\n" + String.join("\n", expected), actual.toString());
  }

  @Test
  public void mmc1() throws Exception {
    // The two single-bit $E000 writes are discarded by the bit-7 reset, so serial(0xE000, 2)
    // arrives whole as 4 5, and the reset restores $C000 fixed to the last bank.
    check("mmc1", 0x10, 8, 4, new Object[] {
        serial(0x8000, 0x0F), // horizontal, 16K at $8000, 8K CHR
        serial(0xE000, 5),
        serial(0x8000, 0x0A), // vertical, 16K at $C000
        serial(0x8000, 0x10), // one screen, 32K, 4K CHR
        serial(0xA000, 3),
        serial(0xC000, 6),
        new int[] {0xE000, 1, 0}, new int[] {0xE000, 1, 0}, row(0x8000, 0x80), // reset
        serial(0xE000, 2),
        serial(0x8000, 0x01)}, // upper one screen, 32K, 8K CHR from register 1 = 3: 8K bank 1
        "0 1 14 15|" + CHR + "|0 1 0 1",
        "0 1 14 15|" + CHR + "|0 0 1 1",
        "10 11 14 15|" + CHR + "|0 0 1 1",
        "0 1 10 11|" + CHR + "|0 1 0 1",
        "8 9 10 11|0 1 2 3 0 1 2 3|0 0 0 0",
        "8 9 10 11|12 13 14 15 0 1 2 3|0 0 0 0",
        "8 9 10 11|12 13 14 15 24 25 26 27|0 0 0 0",
        "10 11 14 15|12 13 14 15 24 25 26 27|0 0 0 0",
        "4 5 14 15|12 13 14 15 24 25 26 27|0 0 0 0",
        "4 5 6 7|8 9 10 11 12 13 14 15|1 1 1 1");
  }

  @Test
  public void uxrom() throws Exception {
    // With 8 banks, $C000 9 wraps to bank 1, units 2 3.
    check("uxrom", 0x20, 8, 0, new Object[] {row(0x8000, 5), row(0xC000, 9)},
        "0 1 14 15|" + CHR + "|0 1 0 1",
        "10 11 14 15|" + CHR + "|0 1 0 1",
        "2 3 14 15|" + CHR + "|0 1 0 1");
  }

  @Test
  public void cnrom() throws Exception {
    check("cnrom", 0x30, 2, 4, new Object[] {row(0x8000, 2), row(0xFFFF, 5)},
        "0 1 2 3|" + CHR + "|0 1 0 1",
        "0 1 2 3|16 17 18 19 20 21 22 23|0 1 0 1",
        "0 1 2 3|8 9 10 11 12 13 14 15|0 1 0 1");
  }

  @Test
  public void mmc3() throws Exception {
    // Value 0x11 for a 2K bank shows as 16 17, and bit 6 of $46 swaps the switchable bank to $C000
    // with unit 14 fixed at $8000.
    check("mmc3", 0x40, 8, 8, new Object[] {
        new int[] {0x8000, 6, 0}, row(0x8001, 3), new int[] {0x8000, 7, 0}, row(0x8001, 9),
        row(0x8000, 0x46), // $C000 switchable, $8000 fixed
        new int[] {0x8000, 0, 0}, row(0x8001, 0x11), new int[] {0x8000, 1, 0}, row(0x8001, 0x20),
        new int[] {0x8000, 2, 0}, new int[] {0x8001, 40, 0}, new int[] {0x8000, 3, 0},
        new int[] {0x8001, 41, 0}, new int[] {0x8000, 4, 0}, new int[] {0x8001, 42, 0},
        new int[] {0x8000, 5, 0}, row(0x8001, 43),
        row(0x8000, 0x80), // 2K CHR banks at $1000
        row(0xA000, 1), row(0xA000, 0)},
        "0 1 14 15|" + CHR + "|0 1 0 1",
        "3 1 14 15|" + CHR + "|0 1 0 1",
        "3 9 14 15|" + CHR + "|0 1 0 1",
        "14 9 3 15|" + CHR + "|0 1 0 1",
        "3 9 14 15|16 17 2 3 4 5 6 7|0 1 0 1",
        "3 9 14 15|16 17 32 33 4 5 6 7|0 1 0 1",
        "3 9 14 15|16 17 32 33 40 41 42 43|0 1 0 1",
        "3 9 14 15|40 41 42 43 16 17 32 33|0 1 0 1",
        "3 9 14 15|40 41 42 43 16 17 32 33|0 0 1 1",
        "3 9 14 15|40 41 42 43 16 17 32 33|0 1 0 1");
  }

  @Test
  public void ffe() throws Exception {
    check("ffe", 0x60, 8, 0, new Object[] {row(0x8000, 0x0E), row(0x42FE, 0x10), row(0x42FE, 0),
        row(0x42FF, 0x10), row(0x42FF, 0)},
        "0 1 14 15|" + CHR + "|0 1 0 1",
        "6 7 14 15|" + CHR + "|0 1 0 1",
        "6 7 14 15|" + CHR + "|1 1 1 1",
        "6 7 14 15|" + CHR + "|0 0 0 0",
        "6 7 14 15|" + CHR + "|0 0 1 1",
        "6 7 14 15|" + CHR + "|0 1 0 1");
  }

  @Test
  public void axrom() throws Exception {
    // 0x12 maps 32K bank 2, units 8-11, with bit 4 choosing one screen 1 1 1 1.
    check("axrom", 0x70, 8, 0, new Object[] {row(0x8000, 0x12), row(0x8000, 0x03)},
        "0 1 2 3|" + CHR + "|0 1 0 1",
        "8 9 10 11|" + CHR + "|1 1 1 1",
        "12 13 14 15|" + CHR + "|0 0 0 0");
  }
}
