import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import org.junit.Test;

/** Choosing a game from the MIDlet's list: loadGame reads the iNES header or reports why not. */
public class LoadGameTest {

  @Test
  public void loadsTheHeaderOfTheChosenGame() throws Exception {
    // mapper 2 (UxROM), 4 PRG banks, CHR RAM, vertical mirroring
    EmulatorCanvas canvas = Harness.choose("good", Harness.program(4, 0, 0x21, 0x4C, 0x00, 0xC0));
    Harness.waitFor(() -> Harness.display().getCurrent() == canvas);
    assertEquals(2, EmulatorCanvas.mapNumber);
    assertEquals(4, Harness.get("prgBanks"));
    assertEquals(0, Harness.get("chrRomBanks"));
    assertTrue(EmulatorCanvas.verticalMirroring);
    int[] chrBanks = (int[]) Harness.get("chrBanks");
    // Entries 8 to 11 are the four name tables; vertical mirroring alternates two 1K pages.
    assertArrayEquals(new int[] {0, 0x400, 0, 0x400},
        new int[] {chrBanks[8], chrBanks[9], chrBanks[10], chrBanks[11]});
    // the last 16K bank sits at $C000 and the reset vector is taken from it
    assertEquals(0xC000, Harness.get("programCounter"));
  }

  @Test
  public void reportsAFileThatIsNotINes() throws Exception {
    // 28K of zeros, with no iNES signature.
    Harness.choose("notnes", new byte[0x7000]);
    assertError("Wrong file format");
  }

  @Test
  public void reportsAnUnsupportedMapper() throws Exception {
    // flags6 $50 puts 5 in the mapper nibble.
    Harness.choose("mapper5", Harness.rom(1, 1, 0x50));
    assertError("Mapper #5");
  }

  private static void assertError(String text) throws Exception {
    Harness.waitFor(() -> Harness.display().getCurrent() instanceof Alert);
    String message = ((Alert) Harness.display().getCurrent()).getString();
    assertTrue(message, message.indexOf(text) >= 0);
    // A failed load leaves gameReady clear.
    assertTrue(!EmulatorCanvas.gameReady);
  }
}
