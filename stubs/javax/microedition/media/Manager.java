/*
 * Stand-in for JSR-135's javax.microedition.media.Manager as far as the phone's MIDI device goes:
 * MicroEmulator's own Manager returns null from createPlayer(String), having no MIDI device.
 * "device://midi" gives a Player whose MIDIControl hands every short MIDI event to the JDK's
 * javax.sound.midi receiver (its synthesizer, so the notes are heard) or, on a machine without
 * one, writes the event as one line on standard output. Only the member the canvas calls is
 * declared; nothing in MicroEmulator calls the others. It lives on the class path that starts
 * MicroEmulator (and the tests), ahead of MicroEmulator's jar, never in the MIDlet JAR.
 */
package javax.microedition.media;

import java.lang.reflect.Proxy;
import javax.microedition.media.control.MIDIControl;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;

public final class Manager {

  /** Where the MIDI device's events go. */
  static Receiver receiver = open();

  private static Receiver open() {
    try {
      return MidiSystem.getReceiver();
    } catch (Exception none) { // no synthesizer, or no audio line for it
      return new Receiver() {
        public void send(MidiMessage message, long time) {
          ShortMessage event = (ShortMessage) message;
          System.out.println("MIDI " + Integer.toHexString(event.getStatus()) + " "
              + event.getData1() + " " + event.getData2());
        }

        public void close() {
        }
      };
    }
  }

  /** The MIDI device for "device://midi"; no player for anything else, as MicroEmulator's. */
  public static Player createPlayer(String locator) {
    // Any other locator, null included, gives null here, where JSR-135's Manager throws
    // MediaException, or IllegalArgumentException for null.
    if (!"device://midi".equals(locator)) return null;
    MIDIControl control = (type, data1, data2) -> {
      try {
        receiver.send(new ShortMessage(type, data1, data2), -1);
      } catch (InvalidMidiDataException e) {
        throw new IllegalArgumentException(e.getMessage());
      }
    };
    // prefetch and the rest do nothing; getControl gives the MIDIControl
    return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
        new Class[] {Player.class}, (player, method, args) -> method.getName().equals("getControl")
            && MIDIControl.class.getName().equals(args[0]) ? control : null);
  }
}
