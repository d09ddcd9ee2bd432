/*
 * Stand-in for JSR-135's javax.microedition.media.control.MIDIControl, which MicroEmulator does
 * not have. Only the member the canvas calls is declared. It lives on the class path that starts
 * MicroEmulator (and the tests), never in the MIDlet JAR.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface MIDIControl extends Control {

  /** Sends one short MIDI event: a status byte and up to two data bytes. */
  void shortMidiEvent(int type, int data1, int data2);
}
