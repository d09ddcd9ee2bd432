import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.media.Manager;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import org.junit.Test;

/** With sound on in the settings, the APU's square channel reaches the MIDI device as notes. */
public class SoundTest {

  /**
   * Turns the NMI on (it counts frames in $20) and square 1 on, plays period $1AB at constant
   * volume 9 with the length counter halted, clears $4015 once $10 is 1, and once $10 is 2 plays
   * the note again with the length counter running (10 frames).
   */
  static byte[] game() {
    byte[] rom = Harness.program(1, 1, 0,
        0xA9, 0x80, 0x8D, 0x00, 0x20, // NMI on
        0xA9, 0x01, 0x8D, 0x15, 0x40, // $4015: square 1 on
        0xA9, 0x39, 0x8D, 0x00, 0x40, // length halted, constant volume 9
        0xA9, 0x00, 0x8D, 0x01, 0x40, 0x85, 0x10, // no sweep, $10 = 0
        0xA9, 0xAB, 0x8D, 0x02, 0x40, 0xA9, 0x09, 0x8D, 0x03, 0x40, // period $1AB
        0xA5, 0x10, 0xF0, 0xFC, // $C020: until $10 is set
        0xA9, 0x00, 0x8D, 0x15, 0x40, // $4015: all off
        0xA5, 0x10, 0xC9, 0x02, 0xD0, 0xFA, // $C029: until $10 is 2
        0xA9, 0x01, 0x8D, 0x15, 0x40,
        0xA9, 0x19, 0x8D, 0x00, 0x40, // length counting, constant volume 9
        0xA9, 0x11, 0x8D, 0x03, 0x40, // length 10 frames, period $1AB
        0x4C, 0x3E, 0xC0);
    Harness.put(rom, 0xD000, 0xE6, 0x20, 0x40); // NMI: INC $20, RTI
    return rom;
  }

  /** Switches Sound on in the settings form. */
  static void soundOn() throws Exception {
    MenuTest.settings(() ->
        ((ChoiceGroup) Harness.get(Harness.midlet, "flags")).setSelectedIndex(9, true));
  }

  @Test
  public void aSquareNoteIsPlayedUntilItsChannelOrLengthEnds() throws Exception {
    // A Vector, since the emulation thread adds events while this thread reads them.
    List<String> events = new Vector<>();
    Field receiver = Manager.class.getDeclaredField("receiver");
    receiver.setAccessible(true);
    // Replaces the MIDI device's receiver, so every event lands in events as "status data1 data2"
    // with the status in hex.
    receiver.set(null, new Receiver() {
      public void send(MidiMessage message, long time) {
        byte[] b = message.getMessage();
        // Program changes carry one data byte; 0 is written for the missing second.
        events.add(Integer.toHexString(b[0] & 0xFF) + " " + b[1] + " " + (b.length > 2 ? b[2] : 0));
      }

      public void close() {
      }
    });
    EmulatorCanvas canvas = Harness.choose("sound", game());
    LayoutTest.keepsRunning();
    LayoutTest.keepsRunning();
    assertTrue(events.isEmpty()); // sound is off by default: nothing is sent
    soundOn();
    // Three program changes and the note on make four.
    Harness.waitFor(() -> events.size() >= 4);
    MenuTest.openMenu(); // hideNotify stops the note
    Harness.onEventThread(() -> MenuTest.select("menu", 0)); // Resume
    // The note goes off on hideNotify, then three program changes and the note on come again:
    // nine.
    Harness.waitFor(() -> events.size() >= 9);
    byte[] ram = (byte[]) Harness.get("memory");
    // The program polls $10 at $C020 and $C029; setting it from here moves it on.
    ram[0x10] = 1; // $4015 cleared
    Harness.waitFor(() -> events.size() >= 10);
    ram[0x10] = 2; // the note again, until its length counter runs out
    Harness.waitFor(() -> events.size() >= 12);

    String note = " " + ((byte[]) Harness.get(EmulatorCanvas.class, "expandedNotes"))[0x1AB];
    String on = "90" + note + " " + ((int[]) Harness.get(EmulatorCanvas.class, "velocityTable"))[9];
    String off = "80" + note + " 0";
    List<String> programs = Arrays.asList("c0 " + canvas.squareInstrument + " 0",
        "c1 " + canvas.squareInstrument + " 0", "c2 " + canvas.triangleInstrument + " 0");
    List<String> expected = new ArrayList<>(programs);
    expected.addAll(Arrays.asList(on, off));
    expected.addAll(programs);
    expected.addAll(Arrays.asList(on, off, on, off));
    assertEquals(expected, new ArrayList<>(events));
  }

  @Test
  public void bothSquaresSweepTheirPeriodUpWhenTheNegateBitIsClear() throws Exception {
    // $4001 and $4005 = $81 turn the sweep on with shift 1 and negate clear, so each step adds
    // period >> 1: $100 becomes $180. The program ends in a jump to itself at $C02D.
    Harness.choose("sweep", Harness.program(1, 1, 0,
        0xA9, 0x03, 0x8D, 0x15, 0x40, 0xA9, 0x3F, 0x8D, 0x00, 0x40, 0xA9, 0x3F, 0x8D, 0x04, 0x40,
        0xA9, 0x81, 0x8D, 0x01, 0x40, 0xA9, 0x81, 0x8D, 0x05, 0x40, // sweep on, shift 1, add
        0xA9, 0x00, 0x8D, 0x02, 0x40, 0xA9, 0x00, 0x8D, 0x06, 0x40,
        0xA9, 0x01, 0x8D, 0x03, 0x40, 0xA9, 0x01, 0x8D, 0x07, 0x40, // period $100
        0x4C, 0x2D, 0xC0));
    soundOn();
    // Waits until both have moved off $100, so neither check reads the start value.
    Harness.waitFor(() -> (Integer) Harness.get("period1") != 0x100
        && (Integer) Harness.get("period2") != 0x100);
    assertTrue((Integer) Harness.get("period1") > 0x100);
    assertTrue((Integer) Harness.get("period2") > 0x100);
  }
}
