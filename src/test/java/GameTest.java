import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** A small NROM game runs on the canvas: its picture is drawn and the keys reach its pad. */
public class GameTest {

  /**
   * Sets the universal background to $21 and colour 1 to $16, fills the first 8 tile rows of the
   * name table with tile 1, shows the background, turns the NMI on (it counts frames in $20),
   * then reads the pad at $4016 into $10 forever.
   */
  static byte[] game() {
    byte[] rom = Harness.program(1, 1, 0,
        0xA9, 0x3F, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, // $2006 = $3F00
        0xA9, 0x21, 0x8D, 0x07, 0x20, 0xA9, 0x16, 0x8D, 0x07, 0x20, // palette 0, 1
        0xA9, 0x20, 0x8D, 0x06, 0x20, 0xA9, 0x00, 0x8D, 0x06, 0x20, // $2006 = $2000
        0xA9, 0x01, 0xA2, 0x00, 0x8D, 0x07, 0x20, 0xCA, 0xD0, 0xFA, // 256 x tile 1
        0xA9, 0x00, 0x8D, 0x05, 0x20, 0x8D, 0x05, 0x20, // scroll 0, 0
        0xA9, 0x0A, 0x8D, 0x01, 0x20, 0xA9, 0x80, 0x8D, 0x00, 0x20, // background, NMI on
        0xA9, 0x01, 0x8D, 0x16, 0x40, 0xA9, 0x00, 0x8D, 0x16, 0x40, // $C03A: strobe
        0xA2, 0x08, 0xAD, 0x16, 0x40, 0x4A, 0x26, 0x10, 0xCA, 0xD0, 0xF7, // 8 bits into $10
        0x4C, 0x3A, 0xC0);
    // Takes the place of the RTI that program puts at $D000.
    Harness.put(rom, 0xD000, 0xE6, 0x20, 0x40); // NMI: INC $20, RTI
    // CHR data starts after the 16-byte header and the one PRG bank; tile 1 is its second 16
    // bytes, and plane 0 set with plane 1 zero gives colour 1 in every pixel.
    java.util.Arrays.fill(rom, 16 + 16384 + 16, 16 + 16384 + 24, (byte) 0xFF); // tile 1: colour 1
    return rom;
  }

  /** A pixel of the canvas as the phone's screen shows it. */
  static int pixel(int x, int y) throws Exception {
    DeviceDisplay display = DeviceFactory.getDevice().getDeviceDisplay();
    // The canvas is centred vertically on the device's display, so its rows are shifted by the gap
    // above it.
    int top = (display.getFullHeight() - Harness.canvas().getHeight()) / 2;
    // The mask drops the alpha byte so colours compare as plain RGB.
    return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getRGB(x, top + y) & 0xFFFFFF;
  }

  @Test
  public void drawsTheGamesPicture() throws Exception {
    Harness.choose("picture", game());
    // Scale LQ, 176x165 at y 5 of the 176x176 canvas: y 40 shows line 50, y 120 line 166
    Harness.waitFor(() -> pixel(88, 40) == 0xF83800 && pixel(88, 120) == 0x3CBCFC);
  }

  @Test
  public void theKeysSteerThePad() throws Exception {
    EmulatorCanvas canvas = Harness.choose("pad", game());
    Harness.waitFor(() -> pixel(88, 40) == 0xF83800);
    // No key is pressed yet, so all 8 bits read as zero.
    assertEquals(0, Harness.ram(0x10));
    // default bindings: 6 is Right (read last), 4 is Left
    canvas.keyPressed(Canvas.KEY_NUM6);
    Harness.waitFor(() -> Harness.ram(0x10) == 0x01);
    canvas.keyPressed(Canvas.KEY_NUM4);
    Harness.waitFor(() -> Harness.ram(0x10) == 0x03);
    canvas.keyReleased(Canvas.KEY_NUM6);
    canvas.keyReleased(Canvas.KEY_NUM4);
    Harness.waitFor(() -> Harness.ram(0x10) == 0);
  }
}
