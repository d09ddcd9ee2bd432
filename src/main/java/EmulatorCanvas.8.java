import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;

public final class EmulatorCanvas extends GameCanvas implements Runnable {

    // Strings

    public static final String[] scaleModes = { "Scale LQ", "Scale HQ", "Dynamic", "Static", "Disabled" };

    private static byte[] dataBytes;

    // User interface

    private Graphics graphics;

    public boolean midiReady = false;
    public int messageDuration = 2000;
    public static boolean fastForward2 = false;
    public boolean drawSprites = false;
    public static boolean muted = false;
    public boolean compact = false;
    public boolean clipOverscan = false;
    public boolean soundEnabled = false;
    public boolean square1Enabled, square2Enabled, triangleEnabled = false;
    public int squareInstrument = 0, triangleInstrument = 0;
    public static boolean forceFullScreen = false;
    public int fpsLimitIndex = 0;
    public static int cameraMode = 0;
    public static int orientation = 0;
    public boolean showMessages = false;
    public boolean showFps = false;
    public int messageColorIndex = 0;
    public boolean turboA = false;
    public boolean turboB = false;
    /**
     * Indexed by messageColorIndex, 0 to 3.
     */
    private static final int[] messageColors = {
            0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x0000FF
    };

    // Game configuration

    public byte[][] keyBindings = new byte[3][22];
    /**
     * Indexed by fpsLimitIndex, 0 to 2.
     */
    private static final int[] frameRates = { 30, 60, 90 };

    // Canvas properties

    private boolean paused = false, halted = false;
    private boolean initialized = keyUp;
    private int frameCounter = 0;
    public int frameDivider = 0;

    private int bankDelta = 0, bufferedData;

    // PPU state

    private static int ppuCtrl = 0;
    private static int ppuMask = 0;
    private static int ppuStatus = 0;
    private static byte[] oam = new byte[256];
    private static int vramAddrTemp = 0;
    private static int fineX = 0;

    // Display

    private static int[] palette2;
    private static byte[][] lineBuffers;
    private static int canvasHeight;
    private static int canvasWidth;
    private static int gameHeight;
    private static int gameWidth;

    private static int[][] rowMap;
    private static int[][] columnMap;
    private static int[] frameBuffer;
    private static int displayWidth;

    private static int screenX, screenY, screenWidth, screenHeight;
    private static int viewTop, viewBottom, targetTop;
    private static int viewLeft, viewRight, targetLeft;
    private static int[] prevSpriteY, prevSpriteX;
    private static int lastBitsX, lastBitsY;
    private long lastFrameTime = System.currentTimeMillis();
    private long messageTime = 0;
    private long fps = 0;
    private String message = "";

    // Input

    private static boolean turboAHeld;
    private static boolean turboBHeld;

    private static int padState;

    // Drawing

    private final void renderFrame(int frame) {
        int[] pixels = frameBuffer;
        switch (cameraMode) {
            case 1:
                byte[][] lines = lineBuffers;
                int[][] indexes = rowMap;
                int[][] columns = columnMap;
                int[] palette = palette2;
                switch (orientation) {
                    case 0:
                        for (int y = 0; y < gameHeight; y++)
                            for (int x = 0; x < gameWidth; x++) {
                                int c0 = palette[lines[indexes[0][y]][columns[0][x]]];
                                int c1 = palette[lines[indexes[1][y]][columns[1][x]]];
                                // The two samples are summed with plain integer addition, so
                                // palette2 entries must be small enough per channel that the sum
                                // never carries from one color byte into the next.
                                pixels[y * gameWidth + x] = c0 + c1;
                            }
                        break;
                    case 1:
                        for (int y = 0; y < gameHeight; y++)
                            for (int x = 0; x < gameWidth; x++) {
                                int c0 = palette[lines[indexes[0][y]][columns[0][x]]];
                                int c1 = palette[lines[indexes[1][y]][columns[1][x]]];
                                // Rotated clockwise: output rows are gameHeight wide, so source
                                // pixel (0,0) lands at index gameHeight-1, the top-right corner.
                                pixels[x * gameHeight + (gameHeight - 1 - y)] = c0 + c1;
                            }
                        break;
                    case 2:
                        for (int y = 0; y < gameHeight; y++)
                            for (int x = 0; x < gameWidth; x++) {
                                int c0 = palette[lines[indexes[0][y]][columns[0][x]]];
                                int c1 = palette[lines[indexes[1][y]][columns[1][x]]];
                                // Rotated counter-clockwise: source pixel (0,0) lands at row
                                // gameWidth-1, column 0, the bottom-left corner.
                                pixels[(gameWidth - 1 - x) * gameHeight + y] = c0 + c1;
                            }
                        break;
                    // Any other orientation leaves frameBuffer as it was, so the previous picture
                    // is drawn again.
                    default:
                        break;
                }
                // displayWidth is the scan length of pixels and has to equal the row width written
                // above: gameWidth unrotated, gameHeight when rotated.
                graphics.drawRGB(pixels, 0, displayWidth, screenX, screenY, screenWidth, screenHeight, false);
                drawOverlay();
                flushGraphics();
                return;
            case 2:
                // Follow the average position of the sprites that moved
                byte[] oamData = oam;
                // The target is recomputed once every frameRates[fpsLimitIndex]/frameDivider
                // calls, e.g. 60/2 means every 30 calls. frameDivider must be between 1 and the
                // chosen rate, otherwise the divisor is zero.
                if (frame % (frameRates[fpsLimitIndex] / frameDivider) == 0) // Update regularly
                {
                    // With clipOverscan the view stays inside lines 8 to 223.
                    int maxY = clipOverscan ? 223 : 239;
                    int minY = clipOverscan ? 8 : 0;
                    int sumX = 0, sumY = 0, sumYc = 0, sumXc = 0, count = 0;
                    for (int s = 0; s < 64; s++) {
                        // OAM stores sprite Y one less than the line it appears on. A value of 240
                        // or more means the sprite is off screen.
                        int sy = (0xff & oamData[s * 4]) + 1;
                        int sx = 0xff & oamData[s * 4 + 3];
                        // Hidden sprites are skipped without updating their previous position, so
                        // one that reappears at its old place does not count as moved.
                        if (sy < 240) {
                            // Only sprites that moved since the last sample are averaged, so still
                            // sprites such as a status bar do not pull the view.
                            if (sy != prevSpriteY[s] || sx != prevSpriteX[s]) {
                                sumYc += sy;
                                sumXc += sx;
                                count++;
                            }
                            prevSpriteY[s] = sy;
                            prevSpriteX[s] = sx;
                        }
                    }
                    int avgY, avgX;
                    if (count > 0) {
                        avgY = sumYc / count;
                        avgX = sumXc / count;
                    } else {
                        // With nothing moving, the target is the middle of the 256x240 picture.
                        avgY = 120;
                        avgX = 128;
                    }
                    targetLeft = avgX - gameWidth / 2;
                    targetTop = avgY - gameHeight / 2;
                    // Upper bounds are applied before lower ones, so a view larger than the
                    // picture is pinned at 0 and minY.
                    if (targetLeft > 255 - gameWidth)
                        targetLeft = 255 - gameWidth;
                    if (targetTop > maxY - gameHeight)
                        targetTop = maxY - gameHeight;
                    if (targetLeft < 0)
                        targetLeft = 0;
                    if (targetTop < minY)
                        targetTop = minY;
                }
                // Both directions are tested in turn, so an overshoot from the first test is
                // undone by the second. The view settles within frameDivider-1 pixels of the
                // target instead of jittering, e.g. viewLeft 10, target 11, step 2 goes to 12 and
                // back to 10.
                if (viewLeft < targetLeft)
                    viewLeft += frameDivider; // Less than target
                if (viewLeft > targetLeft)
                    viewLeft -= frameDivider; // Greater than target
                if (viewTop < targetTop)
                    viewTop += frameDivider; // Less than target
                if (viewTop > targetTop)
                    viewTop -= frameDivider; // Greater than target
                viewRight = viewLeft + gameWidth - 1;
                viewBottom = viewTop + gameHeight - 1;
                break;
            case 3:
                // Shift the view towards the direction the background scrolls
                if (frame % (frameRates[fpsLimitIndex] / frameDivider) == 0) // Update regularly
                {
                    int maxY = clipOverscan ? 223 : 239;
                    int minY = clipOverscan ? 8 : 0;
                    // Pixel scroll from the PPU temporary address: coarse X (bits 0-4) times 8
                    // plus fineX, and coarse Y (bits 5-9) times 8 plus fine Y (bits 12-14).
                    // Nametable bits are dropped, so wrapping past 255 reads as a jump backwards.
                    int baseX = 0, baseY = 0, targetY = 120, targetX = 128, tileX = (vramAddrTemp & 31) << 3 | fineX,
                            tileY = (vramAddrTemp & 0x3E0) >> 2 | (vramAddrTemp & 0x7000) >> 12;
                    int dx = tileX - lastBitsX, dy = tileY - lastBitsY;
                    // Only the sign of the change matters. Forward scrolling aims at 191/179,
                    // backward at 64/60 (half the 128/120 defaults), and no change keeps the
                    // centre.
                    if (dx > 0)
                        targetX = 130 + 61;
                    if (dy > 0)
                        targetY = 120 + 59;
                    if (dx < 0)
                        targetX = (0 + targetX) / 2;
                    if (dy < 0)
                        targetY = (0 + targetY) / 2;
                    lastBitsX = tileX;
                    lastBitsY = tileY;
                    targetLeft = targetX - gameWidth / 2;
                    targetTop = targetY - gameHeight / 2;
                    if (targetLeft > 255 - gameWidth)
                        targetLeft = 255 - gameWidth;
                    if (targetTop > maxY - gameHeight)
                        targetTop = maxY - gameHeight;
                    if (targetLeft < 0)
                        targetLeft = 0;
                    if (targetTop < minY)
                        targetTop = minY;
                }
                if (viewLeft < targetLeft)
                    viewLeft += frameDivider; // Less than target
                if (viewLeft > targetLeft)
                    viewLeft -= frameDivider; // Greater than target
                if (viewTop < targetTop)
                    viewTop += frameDivider; // Less than target
                if (viewTop > targetTop)
                    viewTop -= frameDivider; // Greater than target
                viewRight = viewLeft + gameWidth - 1;
                viewBottom = viewTop + gameHeight - 1;
                break;
            case 4:
                // Mode 4 only fills the canvas grey and draws the overlay; no picture is drawn.
                graphics.setColor(64, 64, 64);
                graphics.fillRect(0, 0, canvasWidth, canvasHeight);
                drawOverlay();
                flushGraphics(0, 0, canvasWidth, canvasHeight);
                return;

            default:
                break;
        }
        graphics.drawRGB(pixels, 0, displayWidth, screenX, screenY, screenWidth, screenHeight, false);
        drawOverlay();
        flushGraphics();
    }

    private final void setMessage(String message) {
        messageTime = System.currentTimeMillis();
        this.message = message;
    }

    private final void drawOverlay() {
        // A message shown within the last messageDuration ms replaces the FPS counter.
        if (showMessages && System.currentTimeMillis() - messageTime < messageDuration) {
            graphics.setColor(messageColors[messageColorIndex]);
            graphics.drawString(message, screenX + 1, screenY + 1, 0);
        } else if (showFps) {
            // Milliseconds per emulated frame, e.g. 34 ms between draws with frameDivider 2 gives
            // 17, and 1020/17 = 60 fps. lastFrameTime advances only in this branch, so the first
            // reading after a message covers the whole time the message was shown.
            long now, elapsed = ((now = System.currentTimeMillis()) - lastFrameTime) / frameDivider;
            lastFrameTime = now;
            fps = 1020 / elapsed;
            graphics.setColor(fps < 25 ? 0xff0000 :
                    (fps < 50 ? 0xffff00 : 0x00ff00));
            graphics.drawString("FPS: " + fps, screenX + 1, screenY + 1, 0);
        }
    }

    // Keys pressed & released

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                // A press ORs in the binding's joypad bit and the release clears it. Both look up
                // the row for the current orientation, so rotating while a key is held makes the
                // release clear whatever bit the new row gives.
                padState |= handleKey(8, true);
                break;
            case KEY_NUM0:
                padState |= handleKey(7, true);
                break;
            case KEY_NUM2:
                padState |= handleKey(9, true);
                break;
            case KEY_NUM4:
                padState |= handleKey(11, true);
                break;
            case KEY_NUM5:
                padState |= handleKey(12, true);
                break;
            case KEY_NUM6:
                padState |= handleKey(13, true);
                break;
            case KEY_NUM8:
                padState |= handleKey(15, true);
                break;
            case KEY_NUM3:
                padState |= handleKey(10, true);
                break;
            case KEY_NUM7:
                padState |= handleKey(14, true);
                break;
            case KEY_NUM9:
                padState |= handleKey(16, true);
                break;
            case KEY_STAR:
                padState |= handleKey(5, true);
                break;
            case KEY_POUND:
                padState |= handleKey(6, true);
                break;
            case -37:
                padState |= handleKey(22, true);
                break;
            case -36:
                padState |= handleKey(21, true);
                break;

            case -5:
                padState |= handleKey(4, true);
                break;
            case -4:
                padState |= handleKey(3, true);
                break;
            case -3:
                padState |= handleKey(2, true);
                break;
            case -2:
                padState |= handleKey(1, true);
                break;
            case -1:
                padState |= handleKey(0, true);
                break;

            case -14:
                padState |= handleKey(20, true);
                break;
            case -13:
                padState |= handleKey(19, true);
                break;
            case -8:
                padState |= handleKey(17, true);
                break;
        }
    }

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
                padState &= ~handleKey(8, false);
                break;
            case KEY_NUM0:
                padState &= ~handleKey(7, false);
                break;
            case KEY_NUM2:
                padState &= ~handleKey(9, false);
                break;
            case KEY_NUM4:
                padState &= ~handleKey(11, false);
                break;
            case KEY_NUM5:
                padState &= ~handleKey(12, false);
                break;
            case KEY_NUM6:
                padState &= ~handleKey(13, false);
                break;
            case KEY_NUM8:
                padState &= ~handleKey(15, false);
                break;
            case KEY_NUM3:
                padState &= ~handleKey(10, false);
                break;
            case KEY_NUM7:
                padState &= ~handleKey(14, false);
                break;
            case KEY_NUM9:
                padState &= ~handleKey(16, false);
                break;
            case KEY_STAR:
                padState &= ~handleKey(5, false);
                break;
            case KEY_POUND:
                padState &= ~handleKey(6, false);
                break;
            case -37:
                padState &= ~handleKey(22, false);
                break;
            case -36:
                padState &= ~handleKey(21, false);
                break;

            case -5:
                padState &= ~handleKey(4, false);
                break;
            case -4:
                padState &= ~handleKey(3, false);
                break;
            case -3:
                padState &= ~handleKey(2, false);
                break;
            case -2:
                padState &= ~handleKey(1, false);
                break;
            case -1:
                padState &= ~handleKey(0, false);
                break;

            case -14:
                padState &= ~handleKey(20, false);
                break;
            case -13:
                padState &= ~handleKey(19, false);
                break;
            case -8:
                padState &= ~handleKey(17, false);
                break;
        }
    }

    // Returns the joypad bit bound to the key; the other bindings change display options on press
    private final int handleKey(int index, boolean pressed) {
        // Bindings 1-8 are joypad bits and 0 is unbound. Values 9 to 11 act once on press. On
        // release any value returns 0, and clearing ~0 leaves padState untouched.
        switch (keyBindings[orientation][index]) {
            case 0:
                return 0;
            case 1:
                return 0x80;
            case 2:
                return 0x40;
            case 3:
                return 0x20;
            case 4:
                return 0x10;
            case 5:
                return 0x04;
            case 6:
                return 0x08;
            case 7:
                // turboAHeld follows the key only when turboA is on, and is cleared on release.
                turboAHeld = pressed && turboA;
                return 0x01;
            case 8:
                turboBHeld = pressed && turboB;
                return 0x02;
            default:
                break;
        }

        if (pressed) {
            if (keyBindings[orientation][index] == 9) {
                // The key cycles cameraMode through 0..3 only; mode 4, "Disabled", is never
                // reached from here.
                if (++cameraMode > 3)
                    cameraMode = 0;
                rebuildDisplayLayout();
                setMessage("Camera: " + scaleModes[cameraMode]);
            } else if (keyBindings[orientation][index] == 10) {
                forceFullScreen = !forceFullScreen; // Fullscreen
                // In mode 4 the fullscreen toggle also sets fastForward2 to the new fullscreen
                // state.
                if (cameraMode == 4)
                    fastForward2 = forceFullScreen;
                rebuildDisplayLayout();
                setMessage("Scale: " + (forceFullScreen ? "Fullscreen" : "Windowed"));
            } else if (keyBindings[orientation][index] == 11) {
                // Cycles through 0..2, one value per keyBindings row and renderFrame rotation.
                if (++orientation > 2)
                    orientation = 0;
                // In mode 4, wrapping back to orientation 0 also flips drawSprites.
                if (cameraMode == 4 && orientation == 0)
                    drawSprites = !drawSprites;
                rebuildDisplayLayout();
                setMessage("Rotation");
            }
            // Runs after any non-joypad binding is pressed, even one that matched none of 9 to 11.
            saveSettings();
        }
        return 0;
    }

    // MIDI

    private static MIDIControl midiControl;
    private static Player midiPlayer;

    // Rows of {repeat count, MIDI note}, expanded into expandedNotes
    private static final byte[][] noteTable;

    private static byte[] expandedNotes;
    private static int[] lastVelocities, lastNotes;

    private static final int[] velocityTable;

    private final void updateSoundChip() {
        if (!midiReady) {
            // Retried on every call until a MIDIControl is obtained. The note table is rebuilt on
            // each try with the same values.
            midiReady = initMidi();
            int index = 0;
            // Expands 100 rows of {count, note} so that expandedNotes[period] gives the MIDI note
            // for a channel period. expandedNotes must hold the sum of all counts.
            for (int row = 0; row < 100; row++)
                for (int k = 0; k < noteTable[row][0]; k++)
                    expandedNotes[index++] = noteTable[row][1];
        }
        if (midiReady && soundEnabled) {
            // Both square channels share squareInstrument; channel 2 gets triangleInstrument.
            sendProgramChange(0, squareInstrument);
            sendProgramChange(1, squareInstrument);
            sendProgramChange(2, triangleInstrument);
        }
    }

    private final void stopAllChannels() {
        if (midiReady && soundEnabled) {
            stopNote(0);
            stopNote(1);
            stopNote(2);
        }
    }

    // Clears the sound registers $4000-$400F and $4015
    private final void resetSoundRegisters() {
        for (int i = 0; i < 0x10; i++)
            writeMemory(0x4000 + i, 0);
        writeMemory(0x4015, 0);
    }

    private static int[] channelRegisters;
    private static int activeVoices;
    private static int frameStep;
    private static int stepParity;
    private static int envelope1;
    private static int envelopeDivider1;
    private static int length1;
    private static int period1;
    private static int sweepDivider1;
    private static int sweepShift1;
    private static int envelope2;
    private static int envelopeDivider2;
    private static int length2;
    private static int period2;
    private static int sweepDivider2;
    private static int sweepShift2;
    private static int triangleLength;
    private static int linearCounter;
    private static int trianglePeriod;

    // Playing

    private final void playTick() {
        // Four steps per call: envelopes tick on every step, sweeps on even steps (twice per
        // call), and length counters only at step 0 (once per call).
        if (midiReady && soundEnabled)
            for (frameStep = 0; frameStep < 4; frameStep++) {
                stepParity = frameStep & 1;
                if (square1Enabled)
                    playVoice0(); // Square 1
                if (square2Enabled)
                    playVoice1(); // Square 2
                if (triangleEnabled)
                    playVoice2(); // Triangle
            }
    }

    private final void playVoice0() {
        if ((activeVoices & 0x01) != 0) {
            if (length1 > 0) {
                // Here period is the low nibble of register 0. It is the envelope divider reload,
                // or the fixed volume when bit 0x10 is set.
                int volume, period = channelRegisters[0] & 0x0F;
                if (--envelopeDivider1 < 0) {
                    envelopeDivider1 = period;
                    // Bit 0x20 makes the envelope restart at 15. Without it the envelope stays at
                    // 0.
                    if (--envelope1 < 0)
                        envelope1 = ((channelRegisters[0] & 0x20) != 0) ? 15 : 0;
                }
                volume = ((channelRegisters[0] & 0x10) != 0) ? period : envelope1;
                // Periods below 8, or above the sweep limit for the current shift, are silenced
                // instead of played.
                if (period1 < 8 || period1 > maxPeriods[sweepShift1])
                    stopNote(0x00);
                else {
                    // The sweep acts only when enabled (bit 0x80) and with a nonzero shift.
                    if ((channelRegisters[0x1] & 0x80) != 0 && sweepShift1 != 0) {
                        if (stepParity == 0)
                            sweepDivider1--;
                        if (sweepDivider1 < 0) {
                            sweepDivider1 = (channelRegisters[0x1] & 0x70) >> 4;
                            if ((channelRegisters[0x1] & 0x08) == 0) {
                                period1 -= (period1 >> sweepShift1);
                            } else {
                                period1 += (period1 >> sweepShift1);
                            }
                        }
                    }

                    // Bit 0x20 halts the length counter as well as looping the envelope.
                    if ((channelRegisters[0] & 0x20) == 0 && frameStep == 0)
                        length1--;

                    playNote(0x00, expandedNotes[period1], volume);
                }
            } else
                stopNote(0x00);
        } else
            stopNote(0x00);
    }

    private final void playVoice1() {
        if ((activeVoices & 0x02) != 0) {
            if (length2 > 0) {
                int volume, period = channelRegisters[0x4] & 0x0F;
                if (--envelopeDivider2 < 0) {
                    envelopeDivider2 = period;
                    if (--envelope2 < 0)
                        envelope2 = ((channelRegisters[0x4] & 0x20) != 0) ? 15 : 0;
                }
                volume = ((channelRegisters[0x4] & 0x10) != 0) ? period : envelope2;
                if (period2 < 8 || period2 > maxPeriods[sweepShift2])
                    stopNote(0x01);
                else {
                    if ((channelRegisters[0x5] & 0x80) != 0 && sweepShift2 != 0) {
                        if (stepParity == 0)
                            sweepDivider2--;
                        if (sweepDivider2 < 0) {
                            sweepDivider2 = (channelRegisters[0x5] & 0x70) >> 4;
                            if ((channelRegisters[0x5] & 0x08) != 0) {
                                period2 -= (period2 >> sweepShift2);
                            } else {
                                period2 += (period2 >> sweepShift2);
                            }
                        }
                    }

                    if ((channelRegisters[0x4] & 0x20) == 0 && frameStep == 0)
                        length2--;

                    playNote(0x01, expandedNotes[period2], volume);
                }
            } else
                stopNote(0x01);
        } else
            stopNote(0x01);
    }

    private final void playVoice2() {
        // The triangle is silent unless its channel bit is set and both the length and linear
        // counters are nonzero.
        if ((activeVoices & 0x04) != 0 && triangleLength > 0 && linearCounter > 0) {
            // With bit 0x80 set, only the length counter runs, once per call. Otherwise the linear
            // counter drops on every step.
            if ((channelRegisters[0x8] & 0x80) != 0) {
                if (frameStep == 0)
                    triangleLength--;
            } else
                linearCounter--;

            // The note is played 24 semitones below the table note, at fixed velocity index 15.
            // Periods below 8 send nothing, so the previous note keeps sounding.
            if (trianglePeriod >= 8)
                playNote(0x02, expandedNotes[trianglePeriod] - 24, 15);
        } else
            stopNote(0x02);
    }

    private static void playNote(int voice, int note, int velocity) {
        // Note 0 marks an idle voice, so MIDI note 0 is never tracked or stopped.
        if (note != lastNotes[voice] && lastNotes[voice] != 0)
            noteOff(voice, lastNotes[voice]);
        // Events are sent only when the note or velocity changes. A velocity change on the same
        // note sends a new note-on without a note-off.
        if (note != lastNotes[voice] || velocity != lastVelocities[voice]) {
            noteOn(voice, note, velocityTable[velocity]);
            lastVelocities[voice] = velocity;
            lastNotes[voice] = note;
        }
    }

    private static void stopNote(int voice) {
        if (lastNotes[voice] != 0) {
            noteOff(voice, lastNotes[voice]);
            lastVelocities[voice] = 0;
            lastNotes[voice] = 0;
        }
    }

    // Highest period the sweep unit keeps playing, per shift amount

    private static final int[] maxPeriods;

    // MIDI

    private static final boolean initMidi() {
        try {
            midiPlayer = Manager.createPlayer("device://midi");
            midiPlayer.prefetch();
            midiControl = (MIDIControl) ((Controllable) midiPlayer).getControl(
                    "javax.microedition.media.control.MIDIControl");
        } catch (Exception ex) {
        }
        // Any failure above is swallowed, so the result depends only on whether midiControl ended
        // up set.
        if (midiControl != null) {
            return true;
        } else {
            return false;
        }
    }

    private static final void sendProgramChange(int channel, int inst) {
        // The channel goes in the low nibble of the status byte (0xC0 program change, 0x90 note
        // on, 0x80 note off). Program change has one data byte, so the last argument is ignored.
        midiControl.shortMidiEvent(0xC0 | channel, inst, 0);
    }

    private static final void noteOn(int channel, int num, int velo) {
        midiControl.shortMidiEvent(0x90 | channel, num, velo);
    }

    private static final void noteOff(int channel, int num) {
        midiControl.shortMidiEvent(0x80 | channel, num, 0);
    }
}
