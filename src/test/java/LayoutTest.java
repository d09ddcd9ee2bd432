import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Canvas;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Hotkeys and settings that rebuild the picture's layout while a game runs. */
public class LayoutTest {

  /** Waits until the game's NMI has counted more frames. */
  static void keepsRunning() throws Exception {
    // Any change of the NMI's frame count shows the game thread still runs.
    int frames = Harness.ram(0x20);
    Harness.waitFor(() -> Harness.ram(0x20) != frames);
  }

  /** A key pressed on the phone: MicroEmulator hands it to the canvas on its event thread. */
  static void press(int key) throws Exception {
    DisplayAccess display = MIDletBridge.getMIDletAccess(Harness.midlet).getDisplayAccess();
    // Pressed and released, so a hotkey acts once.
    display.keyPressed(key);
    display.keyReleased(key);
  }

  @Test
  public void theRotationKeyTurnsThePictureAndTheGameGoesOn() throws Exception {
    Harness.choose("rotate", GameTest.game());
    Harness.waitFor(() -> GameTest.pixel(88, 40) == 0xF83800);
    press(Canvas.KEY_NUM3);
    // turned clockwise: the red lines at the top of the picture now stand at the right
    Harness.waitFor(() -> GameTest.pixel(150, 88) == 0xF83800 && GameTest.pixel(40, 88) == 0x3CBCFC);
    keepsRunning();
    press(Canvas.KEY_NUM3);
    press(Canvas.KEY_NUM3);
    Harness.waitFor(() -> GameTest.pixel(88, 40) == 0xF83800 && GameTest.pixel(88, 120) == 0x3CBCFC);
    keepsRunning();
  }

  @Test
  public void everyScaleModeAndTheFullScreenKeyShowThePicture() throws Exception {
    EmulatorCanvas canvas = Harness.choose("modes", GameTest.game());
    for (int mode = 0; mode < EmulatorCanvas.scaleModes.length; mode++) {
      // Modes 0 to 3 are reached one by one by the camera key pressed at the end of the previous
      // round.
      if (mode < 4) {
        int camera = mode;
        Harness.waitFor(() -> EmulatorCanvas.scaleMode == camera);
      } else {
        // Disabled is reached through the settings, as the settings form sets it
        EmulatorCanvas.scaleMode = 4;
        // resume rebuilds the layout for the mode just set.
        canvas.resume();
      }
      // Two presses per mode, so every mode starts and ends with full screen off.
      for (int full = 0; full < 2; full++) {
        keepsRunning();
        // In mode 4 only the running frames are checked, not the picture.
        if (mode < 4) Harness.waitFor(() -> GameTest.pixel(88, 40) == 0xF83800);
        press(Canvas.KEY_NUM1); // full screen on, then off
      }
      press(-8); // the camera key: Scale LQ, Scale HQ, Dynamic, Static
    }
  }

  @Test
  public void theFpsCounterSurvivesTwoFramesDrawnInOneMillisecond() throws Exception {
    EmulatorCanvas canvas = Harness.choose("overlay", GameTest.game());
    canvas.hideNotify(); // the test draws the overlay itself
    Method drawOverlay = EmulatorCanvas.class.getDeclaredMethod("drawOverlay");
    drawOverlay.setAccessible(true);
    Harness.set("messageTime", 0L);
    canvas.frameDivider = 1000; // both frames fall within the same millisecond of a frame
    drawOverlay.invoke(canvas);
    drawOverlay.invoke(canvas);
    assertEquals(1020L, Harness.get("fps"));
  }
}
