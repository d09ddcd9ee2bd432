import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.Test;

/** The picture: the sprite-0 line, each renderer's sprite priority and the orientations. */
public class PpuTest {

  /**
   * The three colours the screen should show: background colour 1, sprite colour 1 and universal
   * background $0F.
   */
  static final int RED = 0xF83800, BLUE = 0x3CBCFC, BLACK = 0;

  /**
   * Universal background $0F, background colour 1 $16, sprite colour 1 $21; tile 1 is colour 1,
   * tile 2 only in its row 3; tile rows 4-7, columns 0-15 of the name table hold tile 1. Sprite
   * 0 (tile 2) is at Y 99, X 200; sprites 1 to 3 (tile 1) at Y 43: behind the background at X 40
   * and X 180, in front at X 80. The NMI counts frames in $20; the program waits for the hit.
   */
  static byte[] scene() {
    byte[] rom = Harness.program(1, 0, 0);
    Asm a = new Asm(rom, 0xC000).op(0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20,
        0xA9, 0x0F, 0x8D, 0x07, 0x20, 0xA9, 0x16, 0x8D, 0x07, 0x20,
        0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x11, 0x8D, 0x06, 0x20, 0xA9, 0x21, 0x8D, 0x07, 0x20,
        0xA9, 0x00, 0x8D, 0x06, 0x20, 0xA9, 0x10, 0x8D, 0x06, 0x20, 0xA2, 0x00); // $0010 on
    int tiles = a.pc;
    // Copies the 32 bytes at $C800 to pattern address $0010, which holds tiles 1 and 2.
    a.op(0xBD, 0x00, 0xC8, 0x8D, 0x07, 0x20, 0xE8, 0xE0, 0x20).branch(0x90, tiles);
    a.op(0xA9, 0x20, 0x8D, 0x06, 0x20, 0xA9, 0x80, 0x8D, 0x06, 0x20, 0xA0, 0x04); // $2080 on
    int rows = a.pc;
    // Each pass writes 16 of tile 1 and then 16 of tile 0, which makes one 32-tile row. Four
    // passes from $2080 fill rows 4 to 7.
    a.op(0xA9, 0x01, 0xA2, 0x10, 0x8D, 0x07, 0x20, 0xCA, 0xD0, 0xFA,
        0xA9, 0x00, 0xA2, 0x10, 0x8D, 0x07, 0x20, 0xCA, 0xD0, 0xFA, 0x88).branch(0xD0, rows);
    a.op(0xA9, 0x00, 0x8D, 0x03, 0x20, 0xA2, 0x00);
    int sprites = a.pc;
    a.op(0xBD, 0x20, 0xC8, 0x8D, 0x04, 0x20, 0xE8, 0xE0, 0x10).branch(0x90, sprites);
    a.op(0xA9, 0x00, 0x8D, 0x05, 0x20, 0x8D, 0x05, 0x20, 0xA9, 0x1E, 0x8D, 0x01, 0x20,
        0xA9, 0x80, 0x8D, 0x00, 0x20);
    int hit = a.pc;
    // Bit 6 of $2002, the sprite 0 hit, goes to V, so this spins until the hit.
    a.op(0x2C, 0x02, 0x20).branch(0x50, hit).done(); // BIT $2002, BVC
    Harness.put(rom, 0xC800, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0xFF, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, // tiles 1 and 2
        99, 2, 0, 200, 43, 1, 0x20, 40, 43, 1, 0x20, 180, 43, 1, 0, 80);
    Harness.put(rom, 0xD000, 0xE6, 0x20, 0x40);
    return rom;
  }

  /**
   * Rows of {Y, attributes, X of sprite 0, exactSpriteZeroHit (background under it), first line}.
   */
  @Test
  public void theSpriteZeroLine() throws Exception {
    Asm.run("spritezero", scene(), 0, 0);
    Method first = EmulatorCanvas.class.getDeclaredMethod("findFirstPixel");
    first.setAccessible(true);
    byte[] oam = (byte[]) Harness.get("oam");
    int[][] rows = {{99, 0, 200, 0, 103}, {99, 0x80, 200, 0, 104}, {236, 0, 200, 0, -1},
        {40, 0, 40, 1, 44}, {40, 0, 200, 1, -1}};
    for (int[] row : rows) {
      oam[0] = (byte) row[0];
      oam[2] = (byte) row[1];
      oam[3] = (byte) row[2];
      EmulatorCanvas.exactSpriteZeroHit = row[3] != 0;
      assertEquals(java.util.Arrays.toString(row), row[4], first.invoke(null));
    }
    // This field is static, so it is put back for the other tests.
    EmulatorCanvas.exactSpriteZeroHit = false;
  }

  /**
   * Rows of {scale mode, drawWholeFrames, orientation, then x, y and colour of
   * screen pixels}. Unturned, the pixels show sprites 1 (behind, over the background), 2 (behind,
   * over none) and 3 (in front) on line 48, then columns 64 and 192 of that line.
   */
  @Test
  public void everyRendererAndOrientation() throws Exception {
    EmulatorCanvas canvas = Harness.choose("renderers", scene());
    int[] unturned = {30, 38, RED, 126, 38, BLUE, 57, 38, BLUE, 44, 38, RED, 132, 38, BLACK};
    int[][] rows = {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}, {1, 1, 0},
        {0, 0, 1, 136, 44, RED, 136, 132, BLACK}, {1, 1, 1, 136, 44, RED, 136, 132, BLACK},
        {0, 0, 2, 38, 131, RED, 38, 43, BLACK}, {1, 0, 2, 38, 131, RED, 38, 43, BLACK}};
    for (int[] row : rows) {
      canvas.hideNotify(); // the emulation thread stops while the settings change
      EmulatorCanvas.scaleMode = row[0];
      canvas.drawWholeFrames = row[1] != 0;
      EmulatorCanvas.orientation = row[2];
      canvas.resume();
      canvas.showNotify();
      int start = Harness.ram(0x20);
      // $20 is one byte, so the difference is masked: start 250 and now 7 give 13.
      Harness.waitFor(() -> (Harness.ram(0x20) - start & 0xFF) > 12);
      // Rows of three entries use the unturned pixels; longer rows carry their own from index 3.
      int[] checks = row.length > 3 ? row : unturned;
      StringBuilder expected = new StringBuilder(), actual = new StringBuilder();
      for (int i = row.length > 3 ? 3 : 0; i < checks.length; i += 3) {
        expected.append(String.format(" %06X", checks[i + 2]));
        actual.append(String.format(" %06X", GameTest.pixel(checks[i], checks[i + 1])));
      }
      assertEquals(java.util.Arrays.toString(row), expected.toString(), actual.toString());
    }
  }
}
