/*
 * Emulates a NES on a MIDP GameCanvas. An iNES image is read from the JAR into one shared byte
 * array, and a 6502 interpreter runs it scanline by scanline on its own thread. PPU state is drawn
 * into an int frame buffer under one of five scaling modes, and the square and triangle channels
 * are played as MIDI notes. loadGame calls unloadGame, loadSettings, loadPalette,
 * rebuildDisplayLayout, loadRom and reset in that order, and showNotify then starts run.
 * Instructions read internal RAM directly and reach registers through readMemory and writeMemory,
 * which share static arrays such as memory, bankTable, chrBanks, tileRowOffsets and tileCache with
 * the renderers. threadControl(1) must stop the thread before state is saved, loaded or rebuilt,
 * because run copies the status and program counter back to fields only when it exits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class EmulatorCanvas extends GameCanvas implements Runnable {

  /**
   * Number of visible scanlines. It sizes lineScroll, dirtyLines, rowOffsets and lineBuffers, so
   * every per-line array accepts scanlines 0 to 239 only; scanlines 240 to 261 exist only inside
   * run's loop.
   */
  private static final int SCREEN_HEIGHT = 240;
  /**
   * Twelve entries cover PPU address >> 10 for 0x0000-0x2FFF, after readMemory and writeMemory
   * fold 0x3000-0x3EFF down onto 0x2000. The eight pattern slots come first, so one lookup serves
   * both pattern and nametable accesses.
   */
  private static final int MAX_CHR_BANKS = 12;

  // Rows of {repeat count, MIDI note}, expanded into expandedNotes
  private final static byte[][] noteTable = new byte[][] {
    {1,127},{1,127},{1,127},{1,127},{1,127},{1,127},{1,127},{1,127},{1,127},
    {1,125},{1,123},{1,122},{1,120},{1,119},{1,118},{1,117},{1,116},{1,115},{1,114},{1,113},{1,112},
    {2,111},{1,110},{1,109},{2,108},{2,107},{1,106},{2,105},{2,104},{2,103},{2,102},{3,101},{2,100},{3,99},{3,98},
    {2,97},{4,96},{3,95},{3,94},{4,93},{4,92},{4,91},{4,90},{5,89},{5,88},{5,87},{6,86},
    {5,85},{7,84},{6,83},{7,82},{7,81},{8,80},{8,79},{9,78},{9,77},{10,76},{11,75},{11,74},{11,73},
    {13,72},{13,71},{13,70},{15,69},{16,68},{16,67},{18,66},{18,65},{20,64},{21,63},{22,62},{23,61},
    {25,60},{26,59},{27,58},{30,57},{31,56},{33,55},{35,54},{37,53},{39,52},{42,51},{44,50},{46,49},
    {50,48},{52,47},{55,46},{59,45},{62,44},{66,43},{70,42},{74,41},{79,40},{83,39},{88,38},{93,37},
    {99,36},{104,35},{111,34},{73,33}
  };
  /**
   * Maps a channel volume of 0 to 15 to a MIDI velocity. playNote indexes it with the volume it is
   * given, so callers must keep volumes in that range: the squares pass the constant volume or the
   * envelope, and the triangle always passes 15.
   */
  private final static int[] velocityTable = new int[] {0,32,46,56,65,73,80,86,92,98,103,108,113,118,122,127};

  /** Names of the scaling modes. */
  public static final String[] scaleModes = {
    "Scale LQ", "Scale HQ", "Dynamic", "Static", "Disabled"
  };
  /**
   * Indexed by fontIndex when rebuildDisplayLayout sets the font, so fontIndex must stay between 0
   * and 2; loadSettings takes it straight from a stored byte.
   */
  private static final int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
  /**
   * Indexed by messageColorIndex in drawOverlay, so valid values are 0 to 3; the default settings
   * use 1.
   */
  private static final int[] messageColors = new int[] {0x00ffffff, 0x00ffff00, 0x0000ffff, 0x000000ff};
  /**
   * Indexed by fpsLimitIndex. finishFrame uses frameRates[i] / frameDivider as the modulus on the
   * frame number that decides when the camera target is recomputed. With index 1 and divider 5 the
   * modulus is 12, and since only multiples of 5 reach finishFrame, the target changes every 60
   * frames.
   */
  private static final int[] frameRates = new int[] {30, 60, 90};
  /**
   * Each row holds exactly 22 entries, one per slot of a keyBindings row.
   */
  public static final byte[][] defaultSettings = {
    {7, 3, 2, 1, 8, 8, 8, 5, 10, 4, 11, 2, 6, 1, 7, 3, 7, 9, 7, 8, 7, 8},
    {2, 1, 3, 7, 8, 0, 0, 0, 10, 0, 11, 0, 0, 0, 0, 0, 0, 9, 7, 8, 7, 8},
    {1, 2, 7, 3, 8, 0, 0, 0, 10, 0, 11, 0, 0, 0, 0, 0, 0, 9, 7, 8, 7, 8}
  };

  /**
   * Set by loadGame and resume before their work and cleared by reportError; showNotify starts the
   * thread only while it is true. The field is static, so all canvases share it.
   */
  public static boolean gameReady = false;
  /** Emulated memory, holding the loaded ROM image */
  /**
   * Shared memory: internal RAM at 0-0x7FF, cartridge RAM at 0x800, PPU memory at ppuOffset.
   */
  private static byte[] memory;
  /**
   * Off-screen graphics of this GameCanvas. rebuildDisplayLayout fetches it again after changing
   * full-screen mode, and finishFrame and drawOverlay draw through it.
   */
  private Graphics graphics;
  /**
   * Receives error text from reportError through show_error. The constructor sets it, so it holds
   * the host of the most recently created canvas.
   */
  private static nescube host;
  public boolean debugMode = false;
  /** Base name of program files */
  public String gameName = null;
  public int autoSaveMillis = 2000;
  /**
   * In modes 0 and 1, rebuildDisplayLayout uses full-screen mode when this or forceFullScreen is
   * set; modes 2 to 4 ignore it.
   */
  public static boolean disabledModeFullScreen = false;
  /** A flag for displaying the FPS. */
  public boolean showFps = false;
  /** A flag for clearing each line before it is drawn. */
  public static boolean clearLines = false;
  /** A flag for requiring an opaque background pixel under sprite 0 for its hit. */
  public static boolean exactSpriteZeroHit = false;
  /**
   * Selects the whole-frame path in run. Lines that need no drawing are batched, sprite zero hit
   * is timed from OAM Y alone, and one render call after the visible lines draws the picture.
   * Because irqCheck is computed from it when run starts, it also disables mapper IRQs for that
   * whole run.
   */
  public boolean drawWholeFrames = false;
  /** A flag for leaving out the top and bottom eight lines. */
  public boolean clipOverscan = false;
  /**
   * Only frames whose number is a multiple of this are drawn. It is also a divisor in finishFrame
   * and drawOverlay and the camera step in modes 2 and 3, so it must not be zero; the default
   * settings use 5.
   */
  public int frameDivider = 0;
  /**
   * Controls idle-loop detection. 0 turns it off; 1 profiles once, after the first frame; above 1,
   * profiling also restarts whenever the measured fps is below 25.
   */
  public int idleLoopLevel = 0;
  /**
   * Minimum length of one emulated frame in milliseconds. run sleeps for whatever remains after
   * the frame's work, so 0 runs frames back to back.
   */
  public int frameDelayMs = 0;
  /**
   * Master switch for MIDI output. playTick checks the three channel flags below only when this is
   * set and initMidi found a MIDI control.
   */
  public boolean soundEnabled = false;
  public boolean square1Enabled = false;
  public boolean square2Enabled = false;
  public boolean triangleEnabled = false;
  /**
   * MIDI program number that updateSoundChip sends to channels 0 and 1 for the squares;
   * triangleInstrument goes to channel 2.
   */
  public int squareInstrument = 0;
  public int triangleInstrument = 0;
  public static boolean forceFullScreen = false;
  /** Color saturation for the palette, in percent */
  public int saturation = 0;
  /** Brightness for palette, in percent */
  public int brightness = 0;
  /**
   * Index into frameRates; the defaults use 1.
   */
  public int fpsLimitIndex = 0;
  /**
   * Picks the renderer and the display path. Mode 0 draws scaled pixels through rowOffsets and
   * columnOffsets. Mode 1 keeps palette values in lineBuffers and blends two samples per pixel.
   * Modes 2 and 3 draw an unscaled window that follows moving sprites or the scroll direction.
   * Mode 4 draws only the overlay.
   */
  public static int scaleMode = 0;
  /** The display orientation (0, 1 or 2) used to map pixels into the frame buffer. */
  public static int orientation = 0;
  /** Base name of the palette file */
  public String paletteName = null;
  /**
   * When set, a message from setMessage replaces the FPS text for messageDuration milliseconds.
   */
  public boolean showMessages = false;
  /** Save automatically when the game is unloaded */
  public boolean autoLoad = false;
  /**
   * Makes loadSettings prefer the per-game copy of the second record and saveSettings write one.
   * It is stored as byte 5 of the first record.
   */
  public boolean settingsPerGame = false;
  public int messageColorIndex = 0;
  public int fontIndex = 0;
  /**
   * When set, holding a key bound to value 7 makes run toggle padState bit 0 every frame. turboB
   * does the same for value 8 and bit 1.
   */
  public boolean turboA = false;
  public boolean turboB = false;
  /**
   * One row per orientation. handleKey reads row orientation at the slot fixed for each key code.
   * Values 1 to 8 are joypad bits, 9 to 11 cycle camera, fullscreen and rotation, and 0 does
   * nothing.
   */
  public byte[][] keyBindings = new byte[3][22];

  /**
   * Records whether the last threadControl(1) found the thread running, so threadControl(2)
   * restarts only a thread that call stopped.
   */
  private boolean paused = false;
  // status of chip
  private boolean halted = false;
  /**
   * A Java thread cannot be started twice, so threadControl creates a new Thread on every start.
   * run reads halted to know when to return.
   */
  private Thread gameThread = new Thread(this);
  /**
   * This reads settingsPerGame while fields are still being initialised, so it is always false
   * here. The first saveSettings that sees settingsPerGame set therefore reloads instead of
   * writing the per-game record.
   */
  private boolean initialized = settingsPerGame;

  /** Size of the CHR-ROM data in bytes */
  public static int chrSize = 0;
  /** Size of the PRG-ROM data in bytes */
  public static int prgSize = 0;
  /** Copy of the 512-byte trainer, null if the ROM has none */
  private static byte[] trainer;

  /** Number of 8K CHR-ROM banks */
  private static int chrRomBanks = 0;
  /** Number of 16K PRG-ROM banks */
  private static int prgBanks = 0;
  /** CPU registers */
  /**
   * `statusFlags` and `programCounter` hold the packed status and CPU address between runs.
   */
  private int accumulator = 0, indexX = 0;
  /**
   * The registers hold 0 to 255, so stores cast them to byte and AND results need no extra mask.
   * stackPointer indexes page 1 as memory[256 + stackPointer].
   */
  private int indexY = 0, stackPointer = 0;
  /**
   * Packed P register. It is meaningful only while the thread is stopped, because run keeps the
   * flags in locals and packs them back here when it exits.
   */
  private int statusFlags = 0;
  /**
   * cycleBudget counts tenths of a cycle. run adds one scanline's worth per line and each
   * instruction subtracts its cost. writeMemory subtracts sprite DMA time from the same field,
   * which is why it is not a local.
   */
  private int programCounter = 0, cycleBudget = 0;
  private int pendingCycles;
  private int pendingLines;

  /**
   * Picks a group of four tileRowOffsets entries for the background. spritePatternTable does this
   * for 8-high sprites; 16-high sprites use group 0 or 4 by tile bit 0.
   */
  private static int bgPatternTable = 0;
  /**
   * Either 0 or 4, set from PPUCTRL bit 3 by writeMemory. It selects the four tileRowOffsets
   * entries used for 8-high sprite tiles.
   */
  private static int spritePatternTable = 0;
  // bits 14-12: fine Y, 11-10: nametable select, 9-5: coarse Y, 4-0: coarse X
  private static int vramAddrTemp = 0;
  /**
   * Current VRAM address, in the same bit layout as vramAddrTemp. 0x2007 accesses use and advance
   * it, and run steps its fine and coarse Y after each drawn line.
   */
  private static int vramAddr = 0;
  /** Object Attribute Memory (OAM) for sprites. */
  private static byte[] oam = new byte[256];
  /** Palette RAM for sprites and background colors. */
  private static byte[] paletteRam = new byte[32];
  /**
   * Fine X scroll, 0 to 7, from the first 0x2005 write. The renderers start each line at column
   * -fineX so the first tile is partly off the left edge.
   */
  private static int fineX = 0;
  /**
   * Bit 7 is set at scanline 241 and cleared by a 0x2002 read; bit 6 is the sprite zero hit.
   * Scanline 261 clears both with & 0x3F.
   */
  private static int ppuStatus = 0;
  /** The PPU registers and associated variables. */
  private static int ppuCtrl = 0;
  /**
   * Bit 3 enables the background, bit 4 sprites, and bits 1 and 2 show the leftmost eight columns
   * of each. run and the renderers test 0x18 to decide whether rendering is on.
   */
  private static int ppuMask = 0;
  /**
   * OAM index for 0x2004. Writes advance it and wrap at 256; reads do not advance it.
   */
  private static int oamAddr = 0;
  /**
   * Shared by 0x2005 and 0x2006 writes to tell the first write of a pair from the second. A 0x2002
   * read resets it, so the next write counts as the first.
   */
  private static boolean latchToggle = false;
  /**
   * Last value written to any PPU register, or the value of the last buffered 0x2007 read. Reads
   * of write-only registers return it, and 0x2002 keeps its low five bits.
   */
  private static int dataBus = 0;
  /**
   * Byte fetched by the last 0x2007 read below 0x3F00; the next such read returns it.
   */
  private static int readBuffer = 0;

  /**
   * Either 1 or 32, from PPUCTRL bit 2. It is added to vramAddr after each 0x2007 access, moving
   * across or down the nametable.
   */
  private static int addressStep = 1;
  /**
   * Spreads one pattern byte into alternating bits, so a low-plane byte and a high-plane byte
   * combine into one char with two bits per pixel.
   */
  private static char[][] interleaveTable = new char[2][256];
  /** Pre-decoded pattern rows, two bits per pixel. */
  private static char[] tileCache;
  /**
   * Scroll address of each drawn line, written by run just before the line is drawn.
   * findFirstPixel reads it at the start of the next frame, so there it holds the previous frame's
   * values.
   */
  private static int[] lineScroll = new int[SCREEN_HEIGHT];

  static {
    // row 0 spreads the bits of each byte to the even bit positions, row 1 to the odd ones
    for (int i = 0; i < 256; i++) {
      // For i = 3, row 0 gives 5 (bits 0 and 2) and row 1 gives 10. OR-ing interleaveTable[0][low]
      // with interleaveTable[1][high] puts pixel k's two plane bits at bits 2k and 2k+1. Pattern
      // bit 0 is the rightmost pixel, which is why every renderer draws a tile from its right edge
      // leftwards.
      interleaveTable[0][i] = (char) (i & 1 | (i & 2) << 1 | (i & 4) << 2 | (i & 8) << 3 | (i & 0x10) << 4 | (i & 0x20) << 5
          | (i & 0x40) << 6 | (i & 0x80) << 7);
      interleaveTable[1][i] = (char) (interleaveTable[0][i] << 1);
    }
  }

  /** Read offset into the loaded file */
  // Offset of the PPU memory inside the shared memory array
  /** Base offset of the name tables within memory. */
  private static int ppuOffset = 0;
  /** Offset past the CHR data */
  // End of the pattern memory cached in tileCache
  private static int chrEnd = 0;

  /** Current PRG-ROM 8k pages address table (for fast access) */
  private static int[] bankTable = new int[8];

  /** Bank offsets; entries 8 to 11 hold the name table bases. */
  private static int[] chrBanks = new int[MAX_CHR_BANKS];
  /** An optimized table for tile address offsets. */
  /**
   * Start of each 1K pattern bank within tileCache, counted in chars.
   */
  private static int[] tileRowOffsets = new int[8];

  /** Header flag: battery-backed RAM */
  /** Header flag: four-screen VRAM layout */
  /** Header flag: vertical mirroring */
  public static boolean fourScreen, verticalMirroring, batteryBacked;
  /** Header flag: the cartridge contains a 512-byte trainer */
  public static boolean hasTrainer;
  /** Mapper number */
  public static int mapNumber;

  /**
   * Only entries 0 to 3 are used. writeMapperRegister picks one with address bits 13-14:
   * 0x8000-0x9FFF sets entry 0 and 0xE000-0xFFFF sets entry 3.
   */
  private static int[] mmc1Registers = new int[8];

  /**
   * Number of bits the mapper 1 serial port has collected, 0 to 5. Reaching 5 commits
   * mmc1ShiftRegister to a register and resets both fields.
   */
  private static int mmc1ShiftCount;
  private static int mmc1ShiftRegister;
  /**
   * Mapper 4 bank select bit 7. When set, updateChrBanks puts the four 1K banks in the lower
   * pattern half and the two 2K pairs in the upper half.
   */
  private static boolean chrInvert;
  private static boolean prgSwap;
  /**
   * Low three bits of the last mapper 4 bank select write. The next odd-address write stores its
   * value into the bank this names.
   */
  private static int bankRegister;
  /**
   * Mapper 4 CHR selections in 1K units. chrBankA and chrBankB start 2K pairs and are kept even; C
   * to F are single units.
   */
  private static int chrBankA;
  private static int chrBankB;
  private static int chrBankC;
  private static int chrBankD;
  private static int chrBankE;
  private static int chrBankF;
  /**
   * Mapper 4 switchable PRG selections in 8K units, applied by updatePrgBanks.
   */
  private static int prgBankA;
  private static int prgBankB;
  /**
   * Mapper IRQ gate. Mappers 4 and 6 set and clear it through register writes, and setupMapper
   * clears it.
   */
  private static boolean irqEnabled;
  /**
   * Mapper 4 counts it down once per rendered visible line and reloads it from irqReload when it
   * drops below 0. Mapper 6 adds 133 per line and fires at 65535.
   */
  private static int irqCounter;
  private static int irqReload;
  private static int noiseLength;
  /**
   * Gates reads and writes of 0x6000-0x7FFF. setupMapper sets it from the battery header flag, and
   * mapper 4 changes it through 0xA001.
   */
  private static boolean prgRamEnabled;
  /**
   * Set by setupMapper for mappers 4 and 6. run reads it once when it starts to decide whether
   * tickIrqCounter is called each line.
   */
  private static boolean hasMapperIrq;
  /**
   * CHR size in 1K units and PRG size in 8K units, derived from chrSize and prgSize by
   * setupMapper; the mapper code uses them for fixed banks and masks.
   */
  private static int chrBankCount;
  private static int prgBankCount;
  /** Which columns are drawn, and which scanlines need redrawing. */
  private static boolean[] columnMask = new boolean[256];
  /**
   * Marks which source scanlines reach the screen. Modes 0 and 1 draw only marked lines, and
   * clipOverscan unmarks the top and bottom eight.
   */
  private static boolean[] dirtyLines = new boolean[SCREEN_HEIGHT];
  /** NES colors */
  private static int[] nesColors = new int[4 * 32];
  /**
   * Each color halved per channel. After masking with 0x7F7F7F each channel is at most 127, so two
   * entries summed in finishFrame stay at or below 254 per channel.
   */
  private static int[] halfColors = new int[4 * 32];
  /** The color lookup table for converting palette colors to ARGB. */
  private static int[] colorLut = new int[32];
  /** Palette indices for each scanline. */
  private static byte[][] lineBuffers;
  /**
   * Canvas size, read by rebuildDisplayLayout after the full-screen mode is applied.
   */
  private static int canvasHeight = 0;
  private static int canvasWidth = 0;
  /** The width and height of the game display. */
  private static int gameHeight = 0;
  private static int gameWidth = 0;
  /**
   * For modes 0 and 1. Row 0 gives the truncated source scanline of each display row and row 1 the
   * rounded one; columnMap does the same for columns.
   */
  private static int[][] rowMap;
  private static int[][] columnMap;
  /** An array to hold the cropped frame buffer. */
  private static int[] frameBuffer;
  /** Frame buffer offsets per scanline and per column. */
  private static int[] rowOffsets;
  private static int[] columnOffsets;
  /**
   * Scan length passed to drawRGB. It is gameWidth in orientation 0 and gameHeight when rotated,
   * matching the row length the renderers use in frameBuffer.
   */
  private static int displayWidth;
  /**
   * Top-left corner and size of the picture on the canvas; width and height are swapped when the
   * display is rotated.
   */
  private static int screenX;
  private static int screenY;
  private static int screenWidth;
  private static int screenHeight;
  /**
   * First scanline of the window shown in modes 2 and 3. finishFrame moves it toward targetTop by
   * frameDivider per drawn frame.
   */
  private static int viewTop = 0;
  /** Visible area: scanlines viewTop to viewBottom, columns viewLeft to viewRight. */
  private static int viewBottom = 0;
  /**
   * Position finishFrame wants the window at; targetLeft is the same for columns. Both are clamped
   * so the window stays inside the picture.
   */
  private static int targetTop = viewTop;
  private static int viewLeft = 0;
  private static int viewRight = 0;
  private static int targetLeft = viewLeft;

  /**
   * Sprite positions seen at the last camera update. Mode 2 compares against them so only sprites
   * that moved are averaged.
   */
  private static int[] prevSpriteY = new int[64];
  private static int[] prevSpriteX = new int[64];
  /**
   * Scroll position at the last mode 3 camera update. The difference from the current scroll gives
   * the direction the view leans toward.
   */
  private static int lastScrollX = 0;
  private static int lastScrollY = 0;

  /**
   * Time of the last FPS sample in drawOverlay.
   */
  private long lastFrameTime = System.currentTimeMillis();
  /**
   * When the current message was set. drawOverlay shows it for messageDuration milliseconds after
   * this.
   */
  private long messageTime = 0;
  /**
   * Frames per second measured in drawOverlay. run's profiler restarts when it is below 25 and
   * idleLoopLevel is above 1.
   */
  private long fps = 0;
  private String message = "";

  /**
   * True while a turbo-bound key is held with its turbo option on. run toggles the matching
   * padState bit every frame while it holds.
   */
  private static boolean turboAHeld = false, turboBHeld = false;
  // Controller bits copied into padShift on strobe; reads of 0x4016 shift them out
  private static int padState = 0;
  private static int padShift = 0;

  /**
   * Indexed directly by an 11-bit channel period, 0 to 2047, to get a MIDI note. updateSoundChip
   * fills it from noteTable's repeat counts whenever it tries to set up MIDI.
   */
  private static byte[] expandedNotes = new byte[256 * 8];
  /**
   * Last velocity and note sent on each MIDI channel. A note of 0 means nothing is sounding, and
   * playNote sends nothing when both values are unchanged.
   */
  private static int[] lastVelocities = new int[16];
  private static int[] lastNotes = new int[16];

  /**
   * Set by initMidi. sendProgramChange, noteOn and noteOff use it without a null check, so they
   * run only behind midiReady.
   */
  private static MIDIControl midiControl = null;
  private static Player midiPlayer = null;

  // Last values written to the APU registers
  private static int[] channelRegisters = new int[16];
  /**
   * Last value written to 0x4015. Bits 0, 1 and 2 gate square 1, square 2 and the triangle in the
   * playVoice methods.
   */
  private static int activeVoices = 0;
  private static int padReadCount = 0;
  private static int pulse1Period = 0;
  private static int pulse1Length = 0;
  private static int pulse2Period = 0;
  private static int pulse2Length = 0;
  private static int trianglePeriod = 0;
  private static int triangleLength = 0;
  private static int noisePeriod = 0;
  private static int noiseVolume = 0;
  private static int dmcAddress = 0;
  private static int dmcLength = 0;
  private static int frameStep = 0;
  private static int frameCycles = 0;
  private static int sweepCounter = 0;
  private static int envelopeCounter = 0;
  private static int ppuBusLatch = 0;
  /**
   * Decay level of square 1, 0 to 15. A 0x4003 write resets it to 15, and playVoice0 counts it
   * down each time its divider expires.
   */
  private static int envelope1 = 0;

  /**
   * Indexed by the top five bits of a 0x4003, 0x4007 or 0x400B write (value >> 3), so its 32
   * entries cover every possible index.
   */
  private final static byte[] lengthTable = new byte[] {
    5, 127, 10, 1, 19, 2, 40, 3, 80, 4, 30, 5, 7, 6, 13, 7,
    6, 8, 12, 9, 24, 10, 48, 11, 96, 12, 36, 13, 8, 14, 16, 15
  };

  // Highest period the sweep unit keeps playing, per shift amount
  private final static int[] maxPeriods = new int[] {
    1023, 1365, 1638, 1820, 1927, 1985, 2016, 2032
  };

  /**
   * Builds the canvas with key events enabled, so keyPressed and keyReleased receive the game
   * keys. Settings load before the MIDI setup because updateSoundChip reads soundEnabled and the
   * stored instruments.
   */
  public EmulatorCanvas(nescube host) {
    super(false);
    graphics = getGraphics();
    EmulatorCanvas.host = host;

    loadSettings();
    updateSoundChip();
  }

//---------------------------------------------------------------------------------------
// pauses the emulation thread while not in view
//---------------------------------------------------------------------------------------

  public final void showNotify() {
    // gameReady is set by loadGame and resume and cleared by reportError, so the thread restarts
    // only after a successful load or resume.
    if (gameReady) {
      // Sends the program changes again before the thread restarts, so instrument settings changed
      // while hidden take effect. threadControl(0) then starts a fresh thread if none is alive.
      updateSoundChip();
      threadControl(0);
    }
    System.gc();
  }

  public final void hideNotify() {
    // Stops emulation before silencing the notes. A running frame's playTick therefore cannot
    // start a new note after stopNote has cleared the channel.
    threadControl(1);
    stopAllChannels();
    System.gc();
  }

  /**
   * Action 1 stops the thread and waits for it to end. Action 2 restarts it only if action 1 found
   * it running. Action 0 starts it whenever no thread is alive. Callers bracket state changes with
   * 1 and 2.
   */
  private final void threadControl(int action) {
    switch(action) {
      case 1: {
        paused = gameThread.isAlive();
        if (paused) {
          // halted is the flag run's frame loop tests. The thread therefore returns after its
          // current frame and first writes the packed flags and program counter back to the
          // fields.
          halted = true;
          try {
            // A wait in flushGraphics for the event thread, which may be the caller, ends when the
            // thread is interrupted; drawing text may swallow an interrupt, so it is repeated.
            while (gameThread.isAlive()) {
              gameThread.interrupt();
              gameThread.join(10);
            }
          } catch (InterruptedException _ex) {
          }
        }
        break;
      }
      case 2: {
        if (!gameThread.isAlive() && paused) {
          // halted must be cleared before the start, or the new thread would leave its loop at
          // once.
          halted = false;
          gameThread = null;
          gameThread = new Thread(this);
          gameThread.start();
        }
        break;
      }
      case 0: {
        if (!gameThread.isAlive()) {
          // Unlike action 2, this ignores paused and resets it, so it is the path that begins
          // emulation after a load.
          paused = false;
          halted = false;
          gameThread = null;
          gameThread = new Thread(this);
          gameThread.start();
        }
        break;
      }
    }
  }

  /**
   * Reads record a (display options) and record b (emulation, sound and key bindings). A missing
   * record a gives defaults for both records. A missing record b gives defaults for b. In both of
   * those cases the defaults are saved before returning.
   */
  private final void loadSettings(){
    byte[] rec = null, data = null;
    // Byte 12 of record a is the byte count of the palette name, and the name bytes start at 13;
    // this matches what saveSettings writes.
    if ((data = readRecord("nescube_nes_emul_set_a")) != null) {
/* 0 */showMessages = data[0] != 0;
/* 1 */showFps = data[1] != 0;
/* 2 */messageColorIndex = data[2] & 0xFF;
/* 3 */fontIndex = data[3] & 0xFF;
/* 4 */autoLoad = data[4] != 0;
/* 5 */settingsPerGame = data[5] != 0;
/* 6 */saturation = data[6] & 0xFF;
/* 7 */brightness   = data[7] & 0xFF;
/* 8 */forceFullScreen = data[8] !=0;
/* 9 */fpsLimitIndex = data[9] & 0xFF;
/*10 */scaleMode = data[10] & 0xFF;
/*11 */orientation= data[11] & 0xFF;
/*12....*/        paletteName= new String(data, 13, data[12]);
      // Record b is 15 single bytes followed by three 22-byte channel blocks at offsets 15, 37 and
      // 59 (15 + 2*22), 81 bytes in all. The global copy is read first. The per-game record
      // replaces it only when settingsPerGame, byte 5 of record a, is set.
      data = readRecord("nescube_nes_emul_set_b");
      // game specific settings, no max size for game name
      rec = readRecord(gameName + "_set_b");
      if (settingsPerGame && rec != null) data = rec;
    } else {
      // default settings
/* 0 */showMessages = true;
/* 1 */showFps = true;
/* 2 */messageColorIndex = 1;
/* 3 */fontIndex = 0;
/* 4 */autoLoad = false;
/* 5 */settingsPerGame = false;
/* 6 */saturation = 100;
/* 7 */brightness   = 100;
/* 8 */forceFullScreen = false;
/* 9 */fpsLimitIndex = 1;
/*10 */scaleMode = 0;
/*11 */orientation= 0;
/*12....*/        paletteName= "Nescube";
    }

    // If record b, or the per-game copy, was found, its values replace the defaults and the method
    // returns without saving.
    if (data != null) {
/* 0 */frameDivider = data[0] & 0xFF;
/* 1 */idleLoopLevel = data[1] & 0xFF;
/* 2 */frameDelayMs = data[2] & 0xFF;
/* 3 */drawWholeFrames = data[3] != 0;
/* 4 */clipOverscan = data[4] != 0;
/* 5 */exactSpriteZeroHit = data[5] != 0;
/* 6 */clearLines = data[6] != 0;
/* 7 */squareInstrument = data[7] & 0xFF;
/* 8 */triangleInstrument = data[8] & 0xFF;
/* 9 */soundEnabled =  data[9] != 0;
/*10 */square1Enabled =  data[10] != 0;
/*11 */square2Enabled =  data[11] != 0;
/*12 */triangleEnabled =  data[12] != 0;
/*13 */turboA =  data[13] != 0;
/*14 */turboB =  data[14] != 0;

/*15....*/
  /*15 */System.arraycopy(data, 15 + 0*keyBindings[0].length, keyBindings[0], 0, keyBindings[0].length);
  /*37 */System.arraycopy(data, 15 + 1*keyBindings[1].length, keyBindings[1], 0, keyBindings[1].length);
  /*59 */System.arraycopy(data, 15 + 2*keyBindings[2].length, keyBindings[2], 0, keyBindings[2].length);
      return;
    }

    // restore default settings
/*  0 */frameDivider = 5;
/*  1 */idleLoopLevel = 2;
/*  2 */frameDelayMs = 0;
/*  3 */drawWholeFrames = false;
/*  4 */clipOverscan = true;
/*  5 */exactSpriteZeroHit = false;
/*  6 */clearLines = false;
/*  7 */squareInstrument = 80;
/*  8 */triangleInstrument = 73;
/*  9 */soundEnabled = false;
/* 10 */square1Enabled = true;
/* 11 */square2Enabled = true;
/* 12 */triangleEnabled = true;
/* 13 */turboA = false;
/* 14 */turboB = false;

/* 15 */System.arraycopy(defaultSettings[0], 0, keyBindings[0], 0, keyBindings[0].length);
/* 37 */System.arraycopy(defaultSettings[1], 0, keyBindings[1], 0, keyBindings[1].length);
/* 59 */System.arraycopy(defaultSettings[2], 0, keyBindings[2], 0, keyBindings[2].length);

    saveSettings();// store settings, for quick recovery
  }

  /**
   * Writes record a, then record b, then possibly the per-game copy of b. The byte order must
   * match the indices loadSettings reads. Any exception only shows a message, so a failure after
   * record a leaves the two records out of step.
   */
  private final void saveSettings() {
    ByteArrayOutputStream os1 = null, os2 = null;
    try {
      (os1 = new ByteArrayOutputStream()).write(showMessages?1:0);
                               os1.write(showFps?1:0);
                               os1.write(messageColorIndex & 0xFF);
                               os1.write(fontIndex & 0xFF);
                               os1.write(autoLoad?1:0);
                               os1.write(settingsPerGame?1:0);
                               os1.write(saturation & 0xFF);
                               os1.write(brightness & 0xFF);
                               os1.write(forceFullScreen?1:0);
                               os1.write(fpsLimitIndex & 0xFF);
                               os1.write(scaleMode & 0xFF);
                               os1.write(orientation & 0xFF);
                               // One byte holds the length, and loadSettings uses it as the count
                               // of name bytes. The name's encoded byte count must therefore equal
                               // its char count and stay below 128.
                               os1.write(paletteName.length());
                               os1.write(paletteName.getBytes());
                               os1.close();
      writeRecord("nescube_nes_emul_set_a", os1.toByteArray());

      (os2 = new ByteArrayOutputStream()).write(frameDivider & 0xFF);
                              os2.write(idleLoopLevel & 0xFF);
                              os2.write(frameDelayMs & 0xFF);
                              os2.write(drawWholeFrames?1:0);
                              os2.write(clipOverscan?1:0);
                              os2.write(exactSpriteZeroHit?1:0);
                              os2.write(clearLines?1:0);
                              os2.write(squareInstrument & 0xFF);
                              os2.write(triangleInstrument & 0xFF);
                              os2.write(soundEnabled?1:0);
                              os2.write(square1Enabled?1:0);
                              os2.write(square2Enabled?1:0);
                              os2.write(triangleEnabled?1:0);
                              os2.write(turboA?1:0);
                              os2.write(turboB?1:0);

                              // Rows are written in orientation order, so row 0 lands at offset 15
                              // where loadSettings copies it back.
                              os2.write(keyBindings[0]);
                              os2.write(keyBindings[1]);
                              os2.write(keyBindings[2]);
      os2.close();
      writeRecord("nescube_nes_emul_set_b", os2.toByteArray());

      // With settingsPerGame set, the per-game record is written only if settingsPerGame was
      // already set at the previous save. Otherwise loadSettings runs, which then prefers an
      // existing per-game record over the global one just written.
      if(gameName != null && settingsPerGame) //gameName may be null
        if(initialized) {
          //create settings record for the game
          writeRecord(gameName + "_set_b", os2.toByteArray());
        } else loadSettings();
      // Updated after the per-game branch, so that branch sees the value left by the previous save
      // rather than the one just written.
      initialized = settingsPerGame;// mark that we init settings

    } catch(Exception e) {
      setMessage("Settings are not saved");
    }
  }

//-------------------------------------------------------
//loading/saving game state
//-------------------------------------------------------

  public final void saveState(int slot){
    // Stops the thread first. run keeps the flags and program counter in locals and writes them
    // back only when it exits, so saving while it runs would store stale registers.
    threadControl(1);
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // The layout is 0x2800 bytes of memory, then 8 bank entries of 4 bytes each, low byte first
      // (32 bytes), then CPU, PPU and mapper state. loadState must read in exactly this order.
      os.write(memory, 0, 0x2800);
      // Each bank offset goes out as four bytes, low byte first, because bankTable entries can be
      // negative and need all 32 bits.
      for(int i = 0; i < 8; i++) {
        os.write(bankTable[i] >> 0 & 0xFF);
        os.write(bankTable[i] >> 8 & 0xFF);
        os.write(bankTable[i] >> 16 & 0xFF);
        os.write(bankTable[i] >> 24 & 0xFF);
      }
      // The CPU, PPU and mapper blocks follow. saveMapperState writes a mapper-specific tail, so a
      // state can only be loaded back into a game with the same mapper.
      saveCpuState(os);
      savePpuState(os);
      saveMapperState(os);
      os.close();
      // The record name is the game name, "_sv" and the slot number. writeRecord replaces any
      // earlier state in that slot.
      writeRecord(gameName + "_sv" + slot ,os.toByteArray());
      setMessage("State is saved");
    } catch (Exception e){
      setMessage("State is not saved");
    }
    // Resumes only if the thread was running before the save.
    threadControl(2);
  }

  public final void loadState(int slot){
    threadControl(1);
    try {
      // A missing record gives null here. Any exception while reading is caught without a message,
      // and the thread is resumed either way, keeping whatever was restored before the failure.
      byte[] data = readRecord(gameName + "_sv" + slot);
      ByteArrayInputStream is = new ByteArrayInputStream(data);

      // Block sizes must match saveState: 0x2800 bytes of RAM, then 32 bytes of bank offsets.
      is.read(memory, 0, 0x2800);
      for(int i = 0; i < 8; i++) {
        bankTable[i] = (is.read() & 0xFF) << 0;
        bankTable[i] |= (is.read() & 0xFF) << 8;
        bankTable[i] |= (is.read() & 0xFF) << 16;
        bankTable[i] |= (is.read() & 0xFF) << 24;
      }
      // Colors are not recomputed here. When threadControl(2) starts run again, it rebuilds
      // colorLut from the restored paletteRam.
      loadCpuState(is);
      loadPpuState(is);
      loadMapperState(is);
      is.close();
      setMessage("State is loaded");
    } catch (Exception e){
    }
    threadControl(2); 
  }

  /**
   * Deletes the store first, so the new store holds exactly one record. readRecord relies on that
   * by reading the record just before getNextRecordID. The exception the delete raises when no
   * store exists is ignored.
   */
  private static void writeRecord(String filename, byte[] data) throws RecordStoreException {
      RecordStore rs = null;
      try {try{
        RecordStore.deleteRecordStore(filename);}catch(Exception e){}
        rs = RecordStore.openRecordStore(filename, true);
        rs.addRecord(data, 0, data.length);
    } finally {
        if (rs != null) rs.closeRecordStore();
    }
  }

  /**
   * Returns null when the store is missing or any RMS call fails. Callers treat null as "use
   * defaults" or "nothing to load".
   */
  private static byte[] readRecord(String filename){
      byte[] data = null;
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore(filename, false);
        data = rs.getRecord(rs.getNextRecordID() - 1);
      } catch (Exception e) {
      } finally {
        try { if (rs != null) rs.closeRecordStore(); } catch (Exception e) {}
      }
    return data;
  }

  /**
   * Order matters. The bank offsets need the loaded ROM, and setupMapper overrides the default
   * pattern slots that resetPpu sets. resetCpu reads the reset vector through bankTable[7], which
   * setupMapper fills.
   */
  public final void reset(){
    setMessage("Reset [map: " + mapNumber + "]");

    for (int i = 0; i < bankTable.length; i++) {
      // Slot 3 maps 0x6000-0x7FFF onto memory 0x800 (0x6000 + 0x800 - 0x6000). The other slots
      // start at -(i * 8K), so an address resolves to its offset within its own window until
      // setupMapper fills slots 4 to 7.
      bankTable[i] = i == 3 ? 0x800 - (i << 13) : - (i << 13);
    }
      resetPpu();
      setupMapper();
      // Writes zero to 0x4000-0x400F and 0x4015 through writeMemory. activeVoices becomes 0, which
      // keeps every voice silent until the game enables it.
      resetSoundRegisters();
    resetCpu();
  }

  public final void loadGame(String filename){
    // Set before the work so that a later failure can clear it through reportError.
    gameReady = true;
    try {
      // Saves the previous game's state when autoLoad is set, then stops the thread and drops
      // memory, so the old ROM array is released before the new one is allocated.
      unloadGame();
      this.gameName = filename;
      // Settings load after gameName is set so the per-game record can be found. The palette and
      // layout then use the loaded values.
      loadSettings();
      loadPalette();
      rebuildDisplayLayout();
      loadRom();
      // None of these steps leaves the thread running. After unloadGame stops it, each later
      // threadControl(1) finds no thread and clears paused, so showNotify's threadControl(0) is
      // what starts emulation.
      reset();
        // With autoLoad, slot 0 is restored right after reset, so the game continues where
        // unloadGame last saved it.
        if(autoLoad) loadState(0);
    } catch (Exception e) {
      // reportError clears gameReady, so a failed load is not restarted by showNotify.
      reportError(e.toString());
    }
  }

  public final void resume(){
    // Reapplies palette and layout for changed settings without touching the loaded ROM or CPU
    // state; saveSettings then stores the changes.
    gameReady = true;
    try {
      loadPalette();
      rebuildDisplayLayout();
      saveSettings();
    } catch (Exception e) {
      reportError(e.toString());
    }
  }

  private static void reportError(String message) {
    // Clearing gameReady keeps showNotify from restarting the thread until loadGame or resume
    // succeeds.
    gameReady = false;
    host.show_error(message);
  }

//---------------------------------------------------------------------------------------
// palette and ROM loading, CPU reset and CPU state
//---------------------------------------------------------------------------------------

	/** Invert the palette colors */
	public boolean invertColors = false;

	public boolean swapped = false;

	/**
	 * Load the selected palette
	 *
	 * @exception IOException If an error occurs 
	 */
	private void loadPalette() throws IOException {
		// Palette files are JAR resources named after paletteName. A missing file ends the load
		// through IOException, which the callers pass to reportError.
		String filename = new StringBuffer().append("/resource/palettes/").append(paletteName).append(".pal").toString();
		InputStream is = null;
		if ( (is = this.getClass().getResourceAsStream(filename)) == null ) {
			throw new IOException(new StringBuffer().append("\n\n").append(filename).append("\n\n").append("File not found").toString());
		}
		
		// The 64 base NES colors
		int r, g, b, h, i, j;
		// Each palette supplies 64 RGB triples. read returns -1 past the end of the stream, and &
		// 0xFF turns that into 255.
		for ( int c = 0; c < 64; c++ ) {
			r = 0xFF & is.read();
			g = 0xFF & is.read();
			b = 0xFF & is.read();
			
			// h is the gray average; each channel moves away from it by saturation percent. With
			// 200,100,0 and 50%: h=100, giving 150,100,50; at brightness 120 this becomes
			// 180,120,60.
			h = ( r + g + b ) / 3;
			i = h + ( ( ( ( r - h ) * saturation ) / 100 ) );
			j = h + ( ( ( ( g - h ) * saturation ) / 100 ) );
			h = h + ( ( ( ( b - h ) * saturation ) / 100 ) );
			
			// Brightness is applied after saturation. Either step can leave the 0-255 range, so
			// the results are clamped next.
			r = ( i * brightness ) / 100;
			g = ( j * brightness ) / 100;
			b = ( h * brightness ) / 100;

			r = ( r > 255 ? 255 : r < 0 ? 0 : r );
			g = ( g > 255 ? 255 : g < 0 ? 0 : g );
			b = ( b > 255 ? 255 : b < 0 ? 0 : b );
			
			int color = r << 16 | g << 8 | b;
			if ( invertColors ) {
				color ^= 0xFFFFFF;
			}
			nesColors[c + 0]  = color;
			// Entries 64 to 127 repeat the colors with bit 24 set. writeMemory stores the shared
			// backdrop color as data | 0x40, so pixels painted in it carry bit 24. The sprite code
			// draws behind-background sprites only over such pixels.
			nesColors[c + 64] = 0x01 << 24 | color;
			// Half-intensity versions
			halfColors[c + 64] = ( ( color >> 1 ) & 0x7F7F7F );
			halfColors[c + 0]  = ( ( color >> 1 ) & 0x7F7F7F );
		}
		is.close();
		
		// Current palette entries
		for ( int a = 0; a < 32; a++ ) {
			// Refreshes the 32 live entries from the current paletteRam, whose values 0 to 127
			// index nesColors.
			colorLut[a] = nesColors[paletteRam[a]];
		}
	}
	
	/**
	 * Load the selected ROM
	 *
	 * @exception IOException If an error occurs
	 */
	private final void loadRom() throws IOException {
		// ROMs are resources in the games folder, named after gameName with a .nes suffix.
		String filename = new StringBuffer().append("/games/").append(gameName).append(".nes").toString();
		InputStream stream = null;
		if ( (stream = this.getClass().getResourceAsStream(filename)) == null ) {
			throw new IOException(new StringBuffer().append("\n\n").append(filename).append("\n\n").append("File not found").toString());
		}
		
		// Load the complete ROM
		memory = new byte[stream.available()+0x2800+0x3000];
		new DataInputStream(stream).readFully(memory, 0, memory.length - 0x2800 - 0x3000);
		stream.close();
		
		// Check NES format
		int i;
		// Checks the header signature. Since 0x5800 extra bytes are always added, the length test
		// requires at least 0x1003 bytes of file.
		if ( memory.length < 0x6803 || memory[0] != 0x4E || memory[1] != 0x45 || memory[2] != 0x53 || memory[3] != 0x1A ) {
			throw new IOException(new StringBuffer().append("\n\n").append(filename).append("\n\n").append("Wrong file format").toString());
		}
		
		// Get the configuration
		prgBanks   = ( memory[4] );
		chrRomBanks = ( memory[5] );
		verticalMirroring  = ( memory[6] & 0x01 ) != 0;
		batteryBacked = ( memory[6] & 0x02 ) != 0;
		hasTrainer   = ( memory[6] & 0x04 ) != 0;
		fourScreen   = ( memory[6] & 0x08 ) != 0;
		// The upper nibble of byte 6 gives the low mapper digit and the upper nibble of byte 7 the
		// high one; bytes 0x41 and 0x00 give mapper 4.
		mapNumber   = ( memory[6] >> 4 ) & 0x0F | ( memory[7] & 0xF0 );
		
		// Unused header bytes set: use the low mapper nibble only
		for (i = 8; i < 16; i++) {
			if ( memory[i] != 0 ) {
				mapNumber &= 0x0F;
			}
		}
		
		// Check for supported mappers
		switch ( mapNumber ) {
			// Only these mappers have bank handling in setupMapper and writeMapperRegister. Others
			// are refused before any memory is moved.
			case 0x00:
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x06:
			case 0x07:
			case 0x08:
			case 0x0B:
			case 0x0F:
				break;
			default:
				throw new IOException(new StringBuffer().append("\n\nMapper #").append(mapNumber).append("\n\n").append("Unsupported mapper").toString());
		}
		
		if ( prgBanks == 0 ) {
			throw new IOException(new StringBuffer().append("\n\n").append(filename).append("\n\n").append("Wrong file format").toString());
		}
		
		// prgBanks counts 16K units, so 2 gives 32768 bytes.
		prgSize = prgBanks * 16384;
		System.arraycopy(memory, 0 , memory, 0x2800, memory.length - 10240);
		
		// Check if the cartridge contains a 512-byte trainer
		ppuOffset = 16+10240;
		if ( hasTrainer ) {
			trainer = new byte[512];
			for ( i = 0; i < 512; i++ ) {
				trainer[i] = (memory[0x1800+i] = memory[ppuOffset++]);			
			}
		} else {
			trainer = null;
			for ( i = 0; i < 512; i++ ) {
				memory[0x1800+i] = 0;
			}
		}
		
		// Load ROM banks (16K)
		System.arraycopy(memory, ppuOffset, memory, 0x2800, prgSize);
		// After this, ppuOffset points at the first CHR-ROM byte.
		ppuOffset += prgSize;
		
		// Load CHR-ROM banks (8K)
		chrSize = chrRomBanks * 8192;
		
		if ( chrSize == 0 ) {
			chrEnd = 0x3000;
		} else {
			chrEnd = 0x1000 + chrSize;
			System.arraycopy(memory, ppuOffset, memory, ppuOffset + 0x1000, chrSize);
		}
	}
	
	/**
	 * Unload the loaded ROM
	 */
	public final void unloadGame() {
		if ( autoLoad ) {
			// Runs before memory is released, while the game is still loaded.
			saveState(0);
		}
		threadControl(1);
		// Dispose game
		memory = null; System.gc();
	}
	
	/**
	 * Reset the CPU
	 */
	private final void resetCpu() {
		threadControl(1);
		
		// Fetch the reset vector
		programCounter = ( char ) ( ( memory[bankTable[0x07] + 0xFFFC] & 0xFF ) | ( memory[bankTable[0x07] + 0xFFFD] << 8 ) );

		statusFlags = 0x04;

		stackPointer  = 0xFF;

		threadControl(2);
	}
	
	/**
	 * Save the CPU registers
	 * 
	 * @param os 
	 */
	private final void saveCpuState(ByteArrayOutputStream os) {
		os.write((accumulator & 0xFF));
		os.write((indexX & 0xFF));
		os.write((indexY & 0xFF));
		os.write((stackPointer & 0xFF));
		os.write((statusFlags & 0xFF));
		// Low byte first; loadCpuState must read the fields in this exact order.
		os.write((programCounter >> 0 & 0xFF));
		os.write((programCounter >> 8 & 0xFF));
	}
	
	/**
	 * Load the CPU registers
	 * 
	 * @param is 
	 */
	private final void loadCpuState(ByteArrayInputStream is) {
		accumulator = (is.read() & 0xFF);
		indexX = (is.read() & 0xFF);
		indexY = (is.read() & 0xFF);
		stackPointer = (is.read() & 0xFF);
		statusFlags = (is.read() & 0xFF);
		programCounter = (is.read() << 0) & 0x00FF;
		programCounter = (is.read() << 8) & 0xFF00 | programCounter;
	}

//---------------------------------------------------------------------------------------
// the CPU and scanline loop
//---------------------------------------------------------------------------------------

    private int bankBase, bankDelta; // bankDelta is added to an address to get its index in the current bank

    public final void run() {
        try {
            // Fixed for the whole run; later changes to `hasMapperIrq` or `drawWholeFrames` do not
            // affect IRQs until `run()` is called again.
            int irqCheck = hasMapperIrq && !drawWholeFrames ? 1 : 0;
            // branch targets seen while looking for idle loops, one group per kind of jump
            int[][] loopTargets = new int[5][32];
            int[][] loopHits = new int[5][32];
            int[] loopTargetCount = new int[5];
            int[] idleLoops = new int[5];
            int profiling = 0;
            // `paletteRam` entries are used as indexes into `nesColors`, so each must be
            // non-negative and within its length.
            for (int index = 0; index < 32; index++) {
                colorLut[index] = nesColors[paletteRam[index]];
            }
            int frame = -1;
            // The arrays are read from the fields once, so replacing `bankTable` or `memory` later
            // does not reach this run.
            int[] banks = bankTable;
            byte[] memory = EmulatorCanvas.memory;
            int[] inc8 = new int[256];
            int[] dec8 = new int[256];
            for (int value = 0; value < 256; value++) {
                inc8[value] = value + 1 & 0xff;
                dec8[value] = value - 1 & 0xff;
            }
            bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
            int result = 2 - (statusFlags & 2) | statusFlags & 0x80;
            int overflow = statusFlags >> 6 & 1;
            int carry = statusFlags & 1;
            int irqDisable = statusFlags & 4;
            int decimal = statusFlags & 8;
            cycleBudget = 0;
            while (!halted) {
                long frameStart = System.currentTimeMillis();
                int drawFrame = frame % frameDivider == 0 ? 1 : 0;
                int spriteZeroLine;
                if (drawWholeFrames) {
                    if ((spriteZeroLine = (oam[0] & 0xff) + 1) > 239) {
                        spriteZeroLine = -1;
                    }
                } else {
                    if ((ppuMask & 0x18) != 0) {
                        vramAddr = vramAddrTemp;
                    }
                    spriteZeroLine = findFirstPixel();
                }
                playTick();
                for (int scanline = 0; scanline < 262; scanline++) {
                    switch (scanline) {
                        case 241:
                            // vertical blank starts
                            ppuStatus |= 0x80;
                            break;
                        case 242:
                            // NMI
                            if ((ppuCtrl & 0x80) != 0) {
                                programCounter = bankBase - bankDelta;
                                // The stack is `memory[256..511]` with `stackPointer` as the stack
                                // pointer. The high byte goes first, then the low byte, then
                                // status, each followed by a decrement that wraps from 0 to 255
                                // through `dec8`.
                                memory[256 + stackPointer] = (byte) (programCounter >> 8);
                                stackPointer = dec8[stackPointer];
                                memory[256 + stackPointer] = (byte) programCounter;
                                stackPointer = dec8[stackPointer];
                                memory[256 + stackPointer] = (byte) (carry | (result != 0 ? 0 : 2) | irqDisable | decimal | overflow << 6 | result & 0x80);
                                stackPointer = dec8[stackPointer];
                                programCounter = (char) (memory[banks[7] + 65530] & 0xff | memory[banks[7] + 65531] << 8);
                                bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                irqDisable = 4;
                                cycleBudget -= 70;
                            }
                            break;
                        case 261:
                            ppuStatus &= 0x3f;
                            break;
                        default:
                            break;
                    }
                    if (drawWholeFrames) {
                        if (scanline == spriteZeroLine + 1 && (ppuMask & 0x18) != 0) {
                            ppuStatus |= 0x40;
                        }
                        // lines that need no drawing are run in one batch
                        if (scanline < 240) {
                            if (scanline > spriteZeroLine) {
                                cycleBudget += 1137 * (240 - scanline - 1);
                                scanline = 240;
                            } else if (scanline < spriteZeroLine) {
                                cycleBudget += 1137 * (spriteZeroLine - scanline - 1);
                                scanline = spriteZeroLine;
                            }
                        } else if (scanline > 241 && scanline < 260) {
                            cycleBudget += 1137 * (260 - scanline - 1);
                            scanline = 260;
                        }
                    }
                    // cycles are counted in tenths
                    cycleBudget += 1137;
                    cpu: while (cycleBudget > 0) {
                        switch (memory[bankBase++]) {
                            case -127: // STA (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    writeMemory((char) (low | memory[pointer] << 8), accumulator);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -124: // STY zp
                                memory[memory[bankBase++] & 0xff] = (byte) indexY;
                                cycleBudget -= 30;
                                continue;
                            case -123: // STA zp
                                memory[memory[bankBase++] & 0xff] = (byte) accumulator;
                                cycleBudget -= 30;
                                continue;
                            case -122: // STX zp
                                memory[memory[bankBase++] & 0xff] = (byte) indexX;
                                cycleBudget -= 30;
                                continue;
                            case -120: // DEY
                                result = indexY = dec8[indexY];
                                cycleBudget -= 20;
                                continue;
                            case -118: // TXA
                                result = accumulator = indexX;
                                cycleBudget -= 20;
                                continue;
                            case -116: // STY abs
                                writeMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8), indexY);
                                cycleBudget -= 40;
                                continue;
                            case -115: // STA abs
                                writeMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8), accumulator);
                                cycleBudget -= 40;
                                continue;
                            case -114: // STX abs
                                writeMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8), indexX);
                                cycleBudget -= 40;
                                continue;
                            case -112: // BCC
                                if (carry == 0) {
                                    bankBase += memory[bankBase] + 1;
                                    cycleBudget -= 30;
                                    continue;
                                }
                                bankBase++;
                                cycleBudget -= 20;
                                continue;
                            case -111: // STA (zp),Y
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    writeMemory((char) ((low | memory[pointer] << 8) + indexY), accumulator);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -108: // STY zp,X
                                memory[memory[bankBase++] + indexX & 0xff] = (byte) indexY;
                                cycleBudget -= 40;
                                continue;
                            case -107: // STA zp,X
                                memory[memory[bankBase++] + indexX & 0xff] = (byte) accumulator;
                                cycleBudget -= 40;
                                continue;
                            case -106: // STX zp,Y
                                memory[memory[bankBase++] + indexY & 0xff] = (byte) indexX;
                                cycleBudget -= 40;
                                continue;
                            case -104: // TYA
                                result = accumulator = indexY;
                                cycleBudget -= 20;
                                continue;
                            case -103: // STA abs,Y
                                writeMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexY), accumulator);
                                cycleBudget -= 50;
                                continue;
                            case -102: // TXS
                                stackPointer = indexX;
                                cycleBudget -= 20;
                                continue;
                            case -99: // STA abs,X
                                writeMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX), accumulator);
                                cycleBudget -= 50;
                                continue;
                            case -96: // LDY #
                                result = indexY = memory[bankBase++] & 0xff;
                                cycleBudget -= 20;
                                continue;
                            case -95: // LDA (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    result = accumulator = readMemory((char) (low | memory[pointer] << 8));
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -94: // LDX #
                                result = indexX = memory[bankBase++] & 0xff;
                                cycleBudget -= 20;
                                continue;
                            case -92: // LDY zp
                                result = indexY = memory[memory[bankBase++] & 0xff] & 0xff;
                                cycleBudget -= 30;
                                continue;
                            case -91: // LDA zp
                                result = accumulator = memory[memory[bankBase++] & 0xff] & 0xff;
                                cycleBudget -= 30;
                                continue;
                            case -90: // LDX zp
                                result = indexX = memory[memory[bankBase++] & 0xff] & 0xff;
                                cycleBudget -= 30;
                                continue;
                            case -88: // TAY
                                result = indexY = accumulator;
                                cycleBudget -= 20;
                                continue;
                            case -87: // LDA #
                                result = accumulator = memory[bankBase++] & 0xff;
                                cycleBudget -= 20;
                                continue;
                            case -86: // TAX
                                result = indexX = accumulator;
                                cycleBudget -= 20;
                                continue;
                            case -84: // LDY abs
                                result = indexY = readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8));
                                cycleBudget -= 40;
                                continue;
                            case -83: // LDA abs
                                result = accumulator = readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8));
                                cycleBudget -= 40;
                                continue;
                            case -82: // LDX abs
                                result = indexX = readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8));
                                cycleBudget -= 40;
                                continue;
                            case -80: // BCS
                                if (carry != 0) {
                                    bankBase += memory[bankBase] + 1;
                                    cycleBudget -= 30;
                                    continue;
                                }
                                bankBase++;
                                cycleBudget -= 20;
                                continue;
                            case -79: // LDA (zp),Y
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    result = accumulator = readMemory((char) ((low | memory[pointer] << 8) + indexY));
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case -76: // LDY zp,X
                                result = indexY = memory[memory[bankBase++] + indexX & 0xff] & 0xff;
                                cycleBudget -= 40;
                                continue;
                            case -75: // LDA zp,X
                                result = accumulator = memory[memory[bankBase++] + indexX & 0xff] & 0xff;
                                cycleBudget -= 40;
                                continue;
                            case -74: // LDX zp,Y
                                result = indexX = memory[memory[bankBase++] + indexY & 0xff] & 0xff;
                                cycleBudget -= 40;
                                continue;
                            case -72: // CLV
                                overflow = 0;
                                cycleBudget -= 20;
                                continue;
                            case -71: // LDA abs,Y
                                result = accumulator = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexY));
                                cycleBudget -= 40;
                                continue;
                            case -70: // TSX
                                result = indexX = stackPointer;
                                cycleBudget -= 20;
                                continue;
                            case -68: // LDY abs,X
                                result = indexY = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX));
                                cycleBudget -= 40;
                                continue;
                            case -67: // LDA abs,X
                                result = accumulator = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX));
                                cycleBudget -= 40;
                                continue;
                            case -66: // LDX abs,Y
                                result = indexX = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexY));
                                cycleBudget -= 40;
                                continue;
                            case -64: // CPY #
                                {
                                    int diff;
                                    carry = (diff = indexY - (memory[bankBase++] & 0xff)) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 20;
                                    continue;
                                }
                            case -63: // CMP (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int diff;
                                    carry = (diff = accumulator - readMemory((char) (low | memory[pointer] << 8))) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -60: // CPY zp
                                {
                                    int diff;
                                    carry = (diff = indexY - (memory[memory[bankBase++] & 0xff] & 0xff)) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 30;
                                    continue;
                                }
                            case -59: // CMP zp
                                {
                                    int diff;
                                    carry = (diff = accumulator - (memory[memory[bankBase++] & 0xff] & 0xff)) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 30;
                                    continue;
                                }
                            case -58: // DEC zp
                                result = --memory[memory[bankBase++] & 0xff] & 0xff;
                                cycleBudget -= 50;
                                continue;
                            case -56: // INY
                                result = indexY = inc8[indexY];
                                cycleBudget -= 20;
                                continue;
                            case -55: // CMP #
                                {
                                    int diff;
                                    carry = (diff = accumulator - (memory[bankBase++] & 0xff)) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 20;
                                    continue;
                                }
                            case -54: // DEX
                                result = indexX = dec8[indexX];
                                cycleBudget -= 20;
                                continue;
                            case -52: // CPY abs
                                {
                                    int diff;
                                    carry = (diff = indexY - readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8))) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case -51: // CMP abs
                                {
                                    int diff;
                                    carry = (diff = accumulator - readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8))) >= 0 ? 1
                                            : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case -50: // DEC abs
                                {
                                    char address = (char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8);
                                    writeMemory(address, result = dec8[readMemory(address)]);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -48: // BNE
                                if (result != 0) {
                                    byte offset = memory[bankBase++];
                                    bankBase += offset;
                                    cycleBudget -= 30;
                                    if (offset == -3) {
                                        // a branch back onto DEY or DEX: run the whole countdown at once
                                        switch (memory[bankBase]) {
                                            case -120:
                                                {
                                                    int steps = cycleBudget / 50;
                                                    if (indexY < steps) {
                                                        steps = indexY;
                                                    }
                                                    indexY -= steps;
                                                    cycleBudget -= steps * 50;
                                                    if (indexY == 0) {
                                                        result = indexY;
                                                        cycleBudget += 10;
                                                        bankBase -= offset;
                                                    }
                                                    continue;
                                                }
                                            case -54:
                                                {
                                                    int steps = cycleBudget / 50;
                                                    if (indexX < steps) {
                                                        steps = indexX;
                                                    }
                                                    indexX -= steps;
                                                    cycleBudget -= steps * 50;
                                                    if (indexX == 0) {
                                                        result = indexX;
                                                        cycleBudget += 10;
                                                        bankBase -= offset;
                                                    }
                                                    continue;
                                                }
                                            default:
                                                break;
                                        }
                                    }
                                    if (bankBase == idleLoops[1]) {
                                        cycleBudget = 0;
                                        break;
                                    }
                                    if (profiling != 0) {
                                        for (int slot = 0; slot < loopTargets[1].length; slot++) {
                                            if (loopTargets[1][slot] == bankBase) {
                                                loopHits[1][slot]++;
                                                continue cpu;
                                            }
                                        }
                                        if (loopTargetCount[1] < loopTargets[1].length) {
                                            loopTargets[1][loopTargetCount[1]] = bankBase;
                                            loopHits[1][loopTargetCount[1]++]++;
                                        }
                                    }
                                    continue;
                                }
                                bankBase++;
                                cycleBudget -= 20;
                                continue;
                            case -47: // CMP (zp),Y
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int diff;
                                    carry = (diff = accumulator - readMemory((char) ((low | memory[pointer] << 8) + indexY))) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case -43: // CMP zp,X
                                {
                                    int diff;
                                    carry = (diff = accumulator - (memory[memory[bankBase++] + indexX & 0xff] & 0xff)) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case -42: // DEC zp,X
                                result = --memory[memory[bankBase++] + indexX & 0xff] & 0xff;
                                cycleBudget -= 60;
                                continue;
                            case -40: // CLD
                                decimal = 0;
                                cycleBudget -= 20;
                                continue;
                            case -39: // CMP abs,Y
                                {
                                    int diff;
                                    carry = (diff = accumulator - readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexY)))
                                            >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case -35: // CMP abs,X
                                {
                                    int diff;
                                    carry = (diff = accumulator - readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX)))
                                            >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case -34: // DEC abs,X
                                {
                                    char address = (char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX);
                                    writeMemory(address, result = dec8[readMemory(address)]);
                                    cycleBudget -= 70;
                                    continue;
                                }
                            case -32: // CPX #
                                {
                                    int diff;
                                    carry = (diff = indexX - (memory[bankBase++] & 0xff)) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 20;
                                    continue;
                                }
                            case -31: // SBC (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int operand = readMemory((char) (memory[pointer] & 0xff | memory[++pointer] << 8));
                                    int diff = accumulator - operand - (1 - carry);
                                    overflow = ((accumulator ^ operand) & (accumulator ^ diff)) >> 7;
                                    carry = diff >= 0 ? 1 : 0;
                                    result = accumulator = diff & 0xff;
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -28: // CPX zp
                                {
                                    int diff;
                                    carry = (diff = indexX - (memory[memory[bankBase++] & 0xff] & 0xff)) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 30;
                                    continue;
                                }
                            case -27: // SBC zp
                                {
                                    int operand = memory[memory[bankBase++] & 0xff] & 0xff;
                                    int diff = accumulator - operand - (1 - carry);
                                    overflow = ((accumulator ^ operand) & (accumulator ^ diff)) >> 7;
                                    carry = diff >= 0 ? 1 : 0;
                                    result = accumulator = diff & 0xff;
                                    cycleBudget -= 30;
                                    continue;
                                }
                            case -26: // INC zp
                                result = ++memory[memory[bankBase++] & 0xff] & 0xff;
                                cycleBudget -= 50;
                                continue;
                            case -24: // INX
                                result = indexX = inc8[indexX];
                                cycleBudget -= 20;
                                continue;
                            case -23: // SBC #
                                {
                                    int operand = memory[bankBase++] & 0xff;
                                    int diff = accumulator - operand - (1 - carry);
                                    overflow = ((accumulator ^ operand) & (accumulator ^ diff)) >> 7;
                                    carry = diff >= 0 ? 1 : 0;
                                    result = accumulator = diff & 0xff;
                                    cycleBudget -= 20;
                                    continue;
                                }
                            case -22: // NOP
                                cycleBudget -= 20;
                                continue;
                            case -20: // CPX abs
                                {
                                    int diff;
                                    carry = (diff = indexX - readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8))) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case -19: // SBC abs
                                {
                                    int operand = readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8));
                                    int diff = accumulator - operand - (1 - carry);
                                    overflow = ((accumulator ^ operand) & (accumulator ^ diff)) >> 7;
                                    carry = diff >= 0 ? 1 : 0;
                                    result = accumulator = diff & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case -18: // INC abs
                                {
                                    char address = (char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8);
                                    writeMemory(address, result = inc8[readMemory(address)]);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -16: // BEQ
                                if (result == 0) {
                                    bankBase += memory[bankBase] + 1;
                                    if (bankBase == idleLoops[2]) {
                                        cycleBudget = 0;
                                        break;
                                    }
                                    cycleBudget -= 30;
                                    if (profiling != 0) {
                                        for (int slot = 0; slot < loopTargets[2].length; slot++) {
                                            if (loopTargets[2][slot] == bankBase) {
                                                loopHits[2][slot]++;
                                                continue cpu;
                                            }
                                        }
                                        if (loopTargetCount[2] < loopTargets[2].length) {
                                            loopTargets[2][loopTargetCount[2]] = bankBase;
                                            loopHits[2][loopTargetCount[2]++]++;
                                        }
                                    }
                                    continue;
                                }
                                bankBase++;
                                cycleBudget -= 20;
                                continue;
                            case -15: // SBC (zp),Y
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int operand = readMemory((char) ((memory[pointer] & 0xff | memory[++pointer] << 8) + indexY));
                                    int diff = accumulator - operand - (1 - carry);
                                    overflow = ((accumulator ^ operand) & (accumulator ^ diff)) >> 7;
                                    carry = diff >= 0 ? 1 : 0;
                                    result = accumulator = diff & 0xff;
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case -11: // SBC zp,X
                                {
                                    int operand = memory[memory[bankBase++] + indexX & 0xff] & 0xff;
                                    int diff = accumulator - operand - (1 - carry);
                                    overflow = ((accumulator ^ operand) & (accumulator ^ diff)) >> 7;
                                    carry = diff >= 0 ? 1 : 0;
                                    result = accumulator = diff & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case -10: // INC zp,X
                                result = ++memory[memory[bankBase++] + indexX & 0xff] & 0xff;
                                cycleBudget -= 60;
                                continue;
                            case -8: // SED
                                decimal = 8;
                                cycleBudget -= 20;
                                continue;
                            case -7: // SBC abs,Y
                                {
                                    int operand = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexY));
                                    int diff = accumulator - operand - (1 - carry);
                                    overflow = ((accumulator ^ operand) & (accumulator ^ diff)) >> 7;
                                    carry = diff >= 0 ? 1 : 0;
                                    result = accumulator = diff & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case -3: // SBC abs,X
                                {
                                    int operand = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX));
                                    int diff = accumulator - operand - (1 - carry);
                                    overflow = ((accumulator ^ operand) & (accumulator ^ diff)) >> 7;
                                    carry = diff >= 0 ? 1 : 0;
                                    result = accumulator = diff & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case -2: // INC abs,X
                                {
                                    char address = (char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX);
                                    writeMemory(address, result = inc8[readMemory(address)]);
                                    cycleBudget -= 70;
                                    continue;
                                }
                            case 0: // BRK
                                programCounter = bankBase - bankDelta + 1;
                                memory[256 + stackPointer] = (byte) (programCounter >> 8);
                                stackPointer = dec8[stackPointer];
                                memory[256 + stackPointer] = (byte) programCounter;
                                stackPointer = dec8[stackPointer];
                                statusFlags = carry | (result != 0 ? 0 : 2) | irqDisable | decimal | overflow << 6 | result & 0x80;
                                // The copy pushed by BRK and PHP has bit 4 (0x10) set; the NMI and
                                // IRQ pushes leave it clear. `statusFlags` itself keeps the value
                                // without it.
                                memory[256 + stackPointer] = (byte) (statusFlags | 0x10);
                                stackPointer = dec8[stackPointer];
                                programCounter = (char) (memory[banks[7] + 65534] & 0xff | memory[banks[7] + 65535] << 8);
                                bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                irqDisable = 4;
                                cycleBudget -= 70;
                                continue;
                            case 1: // ORA (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = accumulator | readMemory((char) (low | memory[pointer] << 8));
                                    result = accumulator;
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 5: // ORA zp
                                accumulator |= memory[memory[bankBase++] & 0xff] & 0xff;
                                result = accumulator;
                                cycleBudget -= 30;
                                continue;
                            case 6: // ASL zp
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int value;
                                    carry = (value = memory[pointer] & 0xff) >> 7;
                                    memory[pointer] = (byte) (result = value << 1 & 0xff);
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 8: // PHP
                                // Same packing as the interrupt pushes, and the packed value is
                                // also left in `statusFlags`.
                                statusFlags = carry | (result != 0 ? 0 : 2) | irqDisable | decimal | overflow << 6 | result & 0x80;
                                memory[256 + stackPointer] = (byte) (statusFlags | 0x10);
                                stackPointer = dec8[stackPointer];
                                cycleBudget -= 30;
                                continue;
                            case 9: // ORA #
                                accumulator |= memory[bankBase++] & 0xff;
                                result = accumulator;
                                cycleBudget -= 20;
                                continue;
                            case 10: // ASL A
                                carry = accumulator >> 7;
                                result = accumulator = accumulator << 1 & 0xff;
                                cycleBudget -= 20;
                                continue;
                            case 13: // ORA abs
                                accumulator |= readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8));
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 14: // ASL abs
                                {
                                    char address;
                                    int operand;
                                    carry = (operand = readMemory(address = (char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8))) >> 7;
                                    writeMemory(address, result = operand << 1 & 0xff);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 16: // BPL
                                if (result >> 7 == 0) {
                                    bankBase += memory[bankBase] + 1;
                                    if (bankBase == idleLoops[3]) {
                                        cycleBudget = 0;
                                        break;
                                    }
                                    cycleBudget -= 30;
                                    if (profiling != 0) {
                                        for (int slot = 0; slot < loopTargets[3].length; slot++) {
                                            if (loopTargets[3][slot] == bankBase) {
                                                loopHits[3][slot]++;
                                                continue cpu;
                                            }
                                        }
                                        if (loopTargetCount[3] < loopTargets[3].length) {
                                            loopTargets[3][loopTargetCount[3]] = bankBase;
                                            loopHits[3][loopTargetCount[3]++]++;
                                        }
                                    }
                                    continue;
                                }
                                bankBase++;
                                cycleBudget -= 20;
                                continue;
                            case 17: // ORA (zp),Y
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = accumulator | readMemory((char) ((low | memory[pointer] << 8) + indexY));
                                    result = accumulator;
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 21: // ORA zp,X
                                accumulator |= memory[memory[bankBase++] + indexX & 0xff] & 0xff;
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 22: // ASL zp,X
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int value;
                                    carry = (value = memory[pointer] & 0xff) >> 7;
                                    memory[pointer] = (byte) (result = value << 1 & 0xff);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 24: // CLC
                                carry = 0;
                                cycleBudget -= 20;
                                continue;
                            case 25: // ORA abs,Y
                                accumulator |= readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexY));
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 29: // ORA abs,X
                                accumulator |= readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX));
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 30: // ASL abs,X
                                {
                                    char address;
                                    int operand;
                                    carry = (operand = readMemory(address = (char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX))) >> 7;
                                    writeMemory(address, result = operand << 1 & 0xff);
                                    cycleBudget -= 70;
                                    continue;
                                }
                            case 32: // JSR
                                programCounter = bankBase - bankDelta + 1;
                                memory[256 + stackPointer] = (byte) (programCounter >> 8);
                                stackPointer = dec8[stackPointer];
                                memory[256 + stackPointer] = (byte) programCounter;
                                stackPointer = dec8[stackPointer];
                                programCounter = (char) (memory[bankBase] & 0xff | memory[bankBase + 1] << 8);
                                bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                cycleBudget -= 60;
                                continue;
                            case 33: // AND (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = accumulator & readMemory((char) (low | memory[pointer] << 8));
                                    result = accumulator;
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 36: // BIT zp
                                {
                                    int value;
                                    overflow = (value = memory[memory[bankBase++] & 0xff] & 0xff) >> 6 & 1;
                                    // when BPL or BMI follows, the sign comes straight from the operand
                                    byte next;
                                    result = (next = memory[bankBase]) != 16 && next != 48 ? accumulator & value : value;
                                    cycleBudget -= 30;
                                    continue;
                                }
                            case 37: // AND zp
                                accumulator &= memory[memory[bankBase++] & 0xff];
                                result = accumulator;
                                cycleBudget -= 30;
                                continue;
                            case 38: // ROL zp
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int value;
                                    int shifted;
                                    carry = (shifted = (value = memory[pointer] & 0xff) << 1 | carry) >> 8;
                                    memory[pointer] = (byte) (result = shifted & 0xff);
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 40: // PLP
                                stackPointer = inc8[stackPointer];
                                statusFlags = memory[256 + stackPointer] & 0xff;
                                result = 2 - (statusFlags & 2) | statusFlags & 0x80;
                                overflow = statusFlags >> 6 & 1;
                                carry = statusFlags & 1;
                                irqDisable = statusFlags & 4;
                                decimal = statusFlags & 8;
                                cycleBudget -= 40;
                                continue;
                            case 41: // AND #
                                accumulator &= memory[bankBase++];
                                result = accumulator;
                                cycleBudget -= 20;
                                continue;
                            case 42: // ROL A
                                accumulator = accumulator << 1 | carry;
                                carry = accumulator >> 8;
                                accumulator &= 0xff;
                                result = accumulator;
                                cycleBudget -= 20;
                                continue;
                            case 44: // BIT abs
                                {
                                    int operand;
                                    overflow = (operand = readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8))) >> 6 & 1;
                                    byte next;
                                    result = (next = memory[bankBase]) != 16 && next != 48 ? accumulator & operand : operand;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case 45: // AND abs
                                accumulator &= readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8));
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 46: // ROL abs
                                {
                                    char address;
                                    int operand;
                                    int shifted;
                                    carry = (shifted = (operand = readMemory(address = (char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8))) << 1
                                            | carry) >> 8;
                                    writeMemory(address, result = shifted & 0xff);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 48: // BMI
                                if (result >> 7 != 0) {
                                    bankBase += memory[bankBase] + 1;
                                    cycleBudget -= 30;
                                    continue;
                                }
                                bankBase++;
                                cycleBudget -= 20;
                                continue;
                            case 49: // AND (zp),Y
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = accumulator & readMemory((char) ((low | memory[pointer] << 8) + indexY));
                                    result = accumulator;
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 53: // AND zp,X
                                accumulator &= memory[memory[bankBase++] + indexX & 0xff];
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 54: // ROL zp,X
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int value;
                                    int shifted;
                                    carry = (shifted = (value = memory[pointer] & 0xff) << 1 | carry) >> 8;
                                    memory[pointer] = (byte) (result = shifted & 0xff);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 56: // SEC
                                carry = 1;
                                cycleBudget -= 20;
                                continue;
                            case 57: // AND abs,Y
                                accumulator &= readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexY));
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 61: // AND abs,X
                                accumulator &= readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX));
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 62: // ROL abs,X
                                {
                                    char address;
                                    int operand;
                                    int shifted;
                                    carry = (shifted = (operand = readMemory(address = (char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX)))
                                            << 1 | carry) >> 8;
                                    writeMemory(address, result = shifted & 0xff);
                                    cycleBudget -= 70;
                                    continue;
                                }
                            case 64: // RTI
                                stackPointer = inc8[stackPointer];
                                statusFlags = memory[256 + stackPointer] & 0xff;
                                result = 2 - (statusFlags & 2) | statusFlags & 0x80;
                                overflow = statusFlags >> 6 & 1;
                                carry = statusFlags & 1;
                                irqDisable = statusFlags & 4;
                                stackPointer = inc8[stackPointer];
                                programCounter = memory[256 + stackPointer] & 0xff;
                                stackPointer = inc8[stackPointer];
                                programCounter |= (memory[256 + stackPointer] & 0xff) << 8;
                                bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                cycleBudget -= 60;
                                continue;
                            case 65: // EOR (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = accumulator ^ readMemory((char) (low | memory[pointer] << 8));
                                    result = accumulator;
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 69: // EOR zp
                                accumulator ^= memory[memory[bankBase++] & 0xff] & 0xff;
                                result = accumulator;
                                cycleBudget -= 30;
                                continue;
                            case 70: // LSR zp
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int value;
                                    carry = (value = memory[pointer] & 0xff) & 1;
                                    memory[pointer] = (byte) (result = value >> 1);
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 72: // PHA
                                memory[256 + stackPointer] = (byte) accumulator;
                                stackPointer = dec8[stackPointer];
                                cycleBudget -= 30;
                                continue;
                            case 73: // EOR #
                                accumulator ^= memory[bankBase++] & 0xff;
                                result = accumulator;
                                cycleBudget -= 20;
                                continue;
                            case 74: // LSR A
                                carry = accumulator & 1;
                                accumulator >>= 1;
                                result = accumulator;
                                cycleBudget -= 20;
                                continue;
                            case 76: // JMP abs
                                {
                                    int current = bankBase - 1;
                                    programCounter = (char) (memory[bankBase] & 0xff | memory[bankBase + 1] << 8);
                                    bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                    if (bankBase != idleLoops[0] && bankBase != current) {
                                        cycleBudget -= 30;
                                        if (profiling != 0) {
                                            for (int slot = 0; slot < loopTargets[0].length; slot++) {
                                                if (loopTargets[0][slot] == bankBase) {
                                                    loopHits[0][slot]++;
                                                    continue cpu;
                                                }
                                            }
                                            if (loopTargetCount[0] < loopTargets[0].length) {
                                                loopTargets[0][loopTargetCount[0]] = bankBase;
                                                loopHits[0][loopTargetCount[0]++]++;
                                            }
                                        }
                                        continue;
                                    }
                                    // a jump onto itself or onto a known idle loop ends the line
                                    cycleBudget = 0;
                                    break;
                                }
                            case 77: // EOR abs
                                accumulator ^= readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8));
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 78: // LSR abs
                                {
                                    char address;
                                    int operand;
                                    carry = (operand = readMemory(address = (char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8))) & 1;
                                    writeMemory(address, result = operand >> 1);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 80: // BVC
                                if (overflow == 0) {
                                    bankBase += memory[bankBase] + 1;
                                    if (bankBase == idleLoops[4]) {
                                        cycleBudget = 0;
                                        break;
                                    }
                                    cycleBudget -= 30;
                                    if (profiling != 0) {
                                        for (int slot = 0; slot < loopTargets[4].length; slot++) {
                                            if (loopTargets[4][slot] == bankBase) {
                                                loopHits[4][slot]++;
                                                continue cpu;
                                            }
                                        }
                                        if (loopTargetCount[4] < loopTargets[4].length) {
                                            loopTargets[4][loopTargetCount[4]] = bankBase;
                                            loopHits[4][loopTargetCount[4]++]++;
                                        }
                                    }
                                    continue;
                                }
                                bankBase++;
                                cycleBudget -= 20;
                                continue;
                            case 81: // EOR (zp),Y
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = accumulator ^ readMemory((char) ((low | memory[pointer] << 8) + indexY));
                                    result = accumulator;
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 85: // EOR zp,X
                                accumulator ^= memory[memory[bankBase++] + indexX & 0xff] & 0xff;
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 86: // LSR zp,X
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int value;
                                    carry = (value = memory[pointer] & 0xff) & 1;
                                    memory[pointer] = (byte) (result = value >> 1);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 88: // CLI
                                irqDisable = 0;
                                cycleBudget -= 20;
                                continue;
                            case 89: // EOR abs,Y
                                accumulator ^= readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexY));
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 93: // EOR abs,X
                                accumulator ^= readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX));
                                result = accumulator;
                                cycleBudget -= 40;
                                continue;
                            case 94: // LSR abs,X
                                {
                                    char address;
                                    int operand;
                                    carry = (operand = readMemory(address = (char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX))) & 1;
                                    writeMemory(address, result = operand >> 1);
                                    cycleBudget -= 70;
                                    continue;
                                }
                            case 96: // RTS
                                stackPointer = inc8[stackPointer];
                                programCounter = memory[256 + stackPointer] & 0xff;
                                stackPointer = inc8[stackPointer];
                                programCounter |= (memory[256 + stackPointer] & 0xff) << 8;
                                programCounter++;
                                bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                cycleBudget -= 60;
                                continue;
                            case 97: // ADC (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int operand = readMemory((char) (low | memory[pointer] << 8));
                                    int sum = accumulator + operand + carry;
                                    overflow = (~(accumulator ^ operand) & (accumulator ^ sum)) >> 7 & 1;
                                    carry = sum >> 8;
                                    accumulator = sum & 0xff;
                                    result = accumulator;
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 101: // ADC zp
                                {
                                    int operand = memory[memory[bankBase++] & 0xff] & 0xff;
                                    int sum = accumulator + operand + carry;
                                    overflow = (~(accumulator ^ operand) & (accumulator ^ sum)) >> 7 & 1;
                                    carry = sum >> 8;
                                    result = accumulator = sum & 0xff;
                                    cycleBudget -= 30;
                                    continue;
                                }
                            case 102: // ROR zp
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int value = memory[pointer] & 0xff;
                                    int carryIn = carry << 7;
                                    carry = value & 1;
                                    memory[pointer] = (byte) (result = value >> 1 | carryIn);
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 104: // PLA
                                stackPointer = inc8[stackPointer];
                                result = accumulator = memory[256 + stackPointer] & 0xff;
                                cycleBudget -= 40;
                                continue;
                            case 105: // ADC #
                                {
                                    int operand = memory[bankBase++] & 0xff;
                                    int sum = accumulator + operand + carry;
                                    overflow = (~(accumulator ^ operand) & (accumulator ^ sum)) >> 7 & 1;
                                    carry = sum >> 8;
                                    result = accumulator = sum & 0xff;
                                    cycleBudget -= 20;
                                    continue;
                                }
                            case 106: // ROR A
                                {
                                    int carryIn = carry;
                                    carry = accumulator & 1;
                                    result = accumulator = accumulator >> 1 | carryIn << 7;
                                    cycleBudget -= 20;
                                    continue;
                                }
                            case 108: // JMP (indirect)
                                {
                                    char address;
                                    // the high byte of the pointer is read from the same page
                                    if (((address = (char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8)) & 0xff) == 255) {
                                        programCounter = readMemory(address) | readMemory(address & 0xff00) << 8;
                                    } else {
                                        programCounter = readMemory(address) | readMemory(address + 1) << 8;
                                    }
                                    bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 109: // ADC abs
                                {
                                    int operand = readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8));
                                    int sum = accumulator + operand + carry;
                                    overflow = (~(accumulator ^ operand) & (accumulator ^ sum)) >> 7 & 1;
                                    carry = sum >> 8;
                                    result = accumulator = sum & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case 110: // ROR abs
                                {
                                    char address;
                                    int operand = readMemory(address = (char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8));
                                    int carryIn = carry << 7;
                                    carry = operand & 1;
                                    writeMemory(address, result = operand >> 1 | carryIn);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 112: // BVS
                                if (overflow != 0) {
                                    bankBase += memory[bankBase] + 1;
                                    cycleBudget -= 30;
                                    continue;
                                }
                                bankBase++;
                                cycleBudget -= 20;
                                continue;
                            case 113: // ADC (zp),Y
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int operand = readMemory((char) ((low | memory[pointer] << 8) + indexY));
                                    int sum = accumulator + operand + carry;
                                    overflow = (~(accumulator ^ operand) & (accumulator ^ sum)) >> 7 & 1;
                                    carry = sum >> 8;
                                    result = accumulator = sum & 0xff;
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 117: // ADC zp,X
                                {
                                    int operand = memory[memory[bankBase++] + indexX & 0xff] & 0xff;
                                    int sum = accumulator + operand + carry;
                                    overflow = (~(accumulator ^ operand) & (accumulator ^ sum)) >> 7 & 1;
                                    carry = sum >> 8;
                                    result = accumulator = sum & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case 118: // ROR zp,X
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int value = memory[pointer] & 0xff;
                                    int carryIn = carry << 7;
                                    carry = value & 1;
                                    memory[pointer] = (byte) (result = value >> 1 | carryIn);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case 120: // SEI
                                irqDisable = 4;
                                cycleBudget -= 20;
                                continue;
                            case 121: // ADC abs,Y
                                {
                                    int operand = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexY));
                                    int sum = accumulator + operand + carry;
                                    overflow = (~(accumulator ^ operand) & (accumulator ^ sum)) >> 7 & 1;
                                    carry = sum >> 8;
                                    result = accumulator = sum & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case 125: // ADC abs,X
                                {
                                    int operand = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX));
                                    int sum = accumulator + operand + carry;
                                    overflow = (~(accumulator ^ operand) & (accumulator ^ sum)) >> 7 & 1;
                                    carry = sum >> 8;
                                    result = accumulator = sum & 0xff;
                                    cycleBudget -= 40;
                                    continue;
                                }
                            case 126: // ROR abs,X
                                {
                                    char address;
                                    int operand = readMemory(address = (char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX));
                                    int carryIn = carry << 7;
                                    carry = operand & 1;
                                    writeMemory(address, result = operand >> 1 | carryIn);
                                    cycleBudget -= 70;
                                    continue;
                                }
                            default:
                                setMessage("CPU failed!");
                                continue;
                        }
                        break;
                    }
                    // IRQ
                    if (irqCheck != 0 && tickIrqCounter(scanline) == irqDisable) {
                        programCounter = bankBase - bankDelta;
                        memory[256 + stackPointer] = (byte) (programCounter >> 8);
                        stackPointer = dec8[stackPointer];
                        memory[256 + stackPointer] = (byte) programCounter;
                        stackPointer = dec8[stackPointer];
                        memory[256 + stackPointer] = (byte) (carry | (result != 0 ? 0 : 2) | irqDisable | decimal | overflow << 6 | result & 0x80);
                        stackPointer = dec8[stackPointer];
                        programCounter = (char) (memory[banks[7] + 65534] & 0xff | memory[banks[7] + 65535] << 8);
                        bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                        irqDisable = 4;
                        cycleBudget -= 70;
                    }
                    // In `drawWholeFrames` mode the whole picture is drawn once, at line 240, after
                    // the CPU has run the visible lines. Modes 2 and 3 take the same path.
                    if (drawFrame != 0 && drawWholeFrames && scanline == 240 && (ppuMask & 0x18) != 0) {
                        switch (scaleMode) {
                            case 0:
                                renderFrame();
                                break;
                            case 1:
                                renderFrameIndices();
                                break;
                            case 2:
                                renderViewFrame();
                                break;
                            case 3:
                                renderViewFrame();
                                break;
                            default:
                                break;
                        }
                    }
                    if (!drawWholeFrames && scanline <= 239) {
                        if (clearLines && drawFrame != 0) {
                            switch (scaleMode) {
                                case 0:
                                    clearPixelLine(scanline);
                                    break;
                                case 1:
                                    clearScanlineIndices(scanline);
                                    break;
                                case 2:
                                    clearLine(scanline);
                                    break;
                                case 3:
                                    clearLine(scanline);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if ((ppuMask & 0x18) != 0) {
                            if (drawFrame != 0) {
                                vramAddr &= 0xfbe0;
                                vramAddr |= vramAddrTemp & 0x41f;
                                lineScroll[scanline] = vramAddr << 3 | fineX;
                                switch (scaleMode) {
                                    case 0:
                                        drawLine(scanline);
                                        break;
                                    case 1:
                                        drawScanlineIndices(scanline);
                                        break;
                                    case 2:
                                        renderScanline(scanline);
                                        break;
                                    case 3:
                                        renderScanline(scanline);
                                        break;
                                    default:
                                        break;
                                }
                                if ((vramAddr & 0x7000) == 28672) {
                                    vramAddr &= 0x8fff;
                                    if ((vramAddr & 0x3e0) == 928) {
                                        vramAddr ^= 0x800; // switch vertical nametable
                                        vramAddr &= 0xfc1f; // set coarse Y to zero
                                        continue;
                                    }
                                    if ((vramAddr & 0x3e0) == 992) {
                                        vramAddr &= 0xfc1f; // set coarse Y to zero
                                    } else {
                                        vramAddr += 32; // increase coarse Y
                                    }
                                } else {
                                    vramAddr += 4096; // increase fine Y
                                }
                            }
                            if (scanline == spriteZeroLine) {
                                ppuStatus |= 0x40;
                            }
                        }
                    }
                }
                if (drawFrame != 0) {
                    finishFrame(frame);
                }
                frame++;
                // Bits 0 and 1 of `padState` flip once per frame while the matching flag is
                // on.
                if (turboAHeld) {
                    padState ^= 1;
                }
                if (turboBHeld) {
                    padState ^= 2;
                }
                // every 20 frames, profile branch targets and take the most hit one as an idle loop
                if (idleLoopLevel > 0 && frame % 20 == 0) {
                    // Profiling starts at the check after frame 0, and again whenever
                    // `idleLoopLevel` is above 1 and fps is below 25. Starting over replaces all
                    // the tables, so idle loops found earlier are forgotten.
                    if (profiling == 0) {
                        if (idleLoopLevel > 1 && fps < 25L || frame == 0) {
                            loopTargets = new int[5][32];
                            loopHits = new int[5][32];
                            loopTargetCount = new int[5];
                            idleLoops = new int[5];
                            profiling = 1;
                        }
                    } else {
                        int[] totals = new int[idleLoops.length];
                        int busiest = 0;
                        for (int kind = 0; kind < idleLoops.length; kind++) {
                            totals[kind]++;
                            for (int slot = 0; slot < loopHits[kind].length; slot++) {
                                totals[kind] += loopHits[kind][slot];
                            }
                            if (totals[kind] > totals[busiest]) {
                                busiest = kind;
                            }
                        }
                        int top = 0;
                        for (int slot = 0; slot < loopTargets[busiest].length; slot++) {
                            if (loopHits[busiest][slot] > loopHits[busiest][top]) {
                                top = slot;
                            }
                        }
                        if (loopHits[busiest][top] * 100 / totals[busiest] > 50) {
                            idleLoops[busiest] = loopTargets[busiest][top];
                        }
                        profiling = 0;
                    }
                }
                int elapsed;
                int delay = (elapsed = (int) (System.currentTimeMillis() - frameStart)) < frameDelayMs ? frameDelayMs - elapsed : 0;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e1) {}
            }
            statusFlags = carry | (result != 0 ? 0 : 2) | irqDisable | decimal | overflow << 6 | result & 0x80;
            programCounter = bankBase - bankDelta;
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

//---------------------------------------------------------------------------------------
// memory bus, PPU registers and scanline drawing
//---------------------------------------------------------------------------------------

    private static int length1;
    private static int period1;
    private static int sweepShift1;
    private static int envelope2;

    private static int length2;
    private static int period2;
    private static int sweepShift2;

    private static int linearCounter;

    private static final int readMemory(int address) {
        final byte[] memory = EmulatorCanvas.memory;

        switch (address >> 13) {
            // CPU memory regions (0x0000 -> 0x2000)
            case 0:
                return memory[(address & 0x7FF)] & 0xFF;

            // PPU registers (0x2000 -> 0x4000)
            case 1:
                switch (address & 7) {
                    case 2: 
                        latchToggle = false;
                        int vblank = ppuStatus;                     
                        ppuStatus &= 0x7F;
                        dataBus = (dataBus & 0x1F) | (vblank & 0xE0);
                        return dataBus;
                    case 4:
                        return oam[oamAddr] & 0xFF;
                    case 7:
                        // Reads below 0x3F00 are buffered: the call returns the byte fetched by
                        // the previous read and keeps the new one in readBuffer. Palette reads skip
                        // the buffer.
                        dataBus = readBuffer;
                        int addr = vramAddr & 0x3FFF;
                        vramAddr += addressStep;

                        // Read directly on palette
                        if (addr >= 0x3000) {
                            if (addr >= 0x3F00) return paletteRam[addr & 0x1F];
                            addr &= 0xEFFF;                        
                        }  

                        readBuffer = memory[ppuOffset + chrBanks[addr >> 10] + (addr & 0x3FF)] & 0xFF;

                        return dataBus;
                    default:
                        return dataBus;
                }

            // APU and controller registers (0x4000 -> 0x6000)
            case 2:
                switch (address) {
                    case 0x4015:
                        return (length1 > 0 ? 1 : 0) | (length2 > 0 ? 1 << 1 : 0) | (triangleLength > 0 ? 1 << 2 : 0);

                    case 0x4016:
                        padShift >>= 1;
                        return padShift & 1;
                }

                return address >> 8;
            // Cartridge RAM (0x6000 -> 0x8000)
            case 3:
                // Cartridge RAM sits right after the 2KB internal RAM: 0x6000 - 0x5800 = 0x800,
                // and 0x7FFF maps to 0x27FF. When prgRamEnabled is false, reads give 0x40.
                return (prgRamEnabled) ? memory[address - 0x5800] & 0xFF : 0x40;
        }

        return memory[bankTable[address >> 13] + address] & 0xFF;
    }

    private final void writeMemory(int address, int value) {
        final byte[] memory = EmulatorCanvas.memory;

        switch (address >> 13) {
            // CPU memory regions (0x0000 -> 0x2000)
            case 0:
                memory[(address & 0x7FF)] = (byte) value;
                return;

            // PPU registers (0x2000 -> 0x4000)
            case 1:
                dataBus = value;
            
                switch (address & 7) {
                    case 0:          
                        ppuCtrl = value;
                        bgPatternTable = ((value & 0x10) == 0) ? 0 : 4;
                        spritePatternTable = ((value & 0x8) == 0) ? 0 : 4;
                        addressStep = ((value & 0x4) == 0) ? 1 : 32;
                        vramAddrTemp &= 0xF3FF;
                        vramAddrTemp |= (value & 3) << 10;
                        return;                        
                    
                    case 1:
                        ppuMask = value;                        
                        return;

                    case 3:
                        oamAddr = value;
                        return;
                    
                    case 4:
                        oam[oamAddr++] = (byte) value;
                        oamAddr &= 0xFF;
                        return;

                    // Double writable registers
                    case 5:
                        if (latchToggle = !latchToggle) {
                            fineX = value & 7;
                            vramAddrTemp &= 0xFFE0;
                            vramAddrTemp |= value >> 3;
                        } else {
                            vramAddrTemp &= 0x8C1F;
                            vramAddrTemp |= (value & 0xF8) << 2;
                            vramAddrTemp |= (value & 7) << 12;
                        }

                        return;

                    case 6:
                        if (latchToggle = !latchToggle) {
                            vramAddrTemp &= 0xFF;
                            vramAddrTemp |= (value & 0x3F) << 8;
                        } else {
                            vramAddrTemp &= 0xFF00;
                            vramAddrTemp |= value;
                            vramAddr = vramAddrTemp;
                        }
                        
                        return;
                    
                    // VRAM
                    case 7:
                        int addr = vramAddr & 0x3FFF;
                        vramAddr += addressStep;

                        // Write to palette
                        if (addr >= 0x3F00) {
                            int data = value & 0x3F;
                            int tile;
                        
                            if (((tile = addr & 0x1F) & 3) != 0) {
                                paletteRam[tile] = (byte) data;
                                colorLut[tile] = nesColors[data];
                            }
                            
                            if ((tile & 0xF) == 0) {
                                // Modify all component pointers
                                int color = data | 0x40;

                                for (int slot = 0; slot < 32; slot += 4) {
                                    paletteRam[slot] = (byte) color;
                                    colorLut[slot] = nesColors[color];
                                }
                            }
                            
                            return;
                        }
                        
                        if (addr >= 0x3000) addr &= 0xEFFF;
                        int index = 0;

                        // Nametable memory
                        if ((index = chrBanks[addr >> 10] + (addr & 0x3FF)) < 0x1000) {
                            memory[ppuOffset + index] = (byte) value;

                        // Pattern memory, unless it is read-only
                        } else if (chrSize == 0) {
                            memory[ppuOffset + index] = (byte) value;

                            // Tile data at 0x1000 is updated, update tile caches from both planes
                            {
                                int pos;
                                int row = (((pos = index - 0x1000) >> 1) & ~7) | (pos & 7);
                                tileCache[row] = (char) (interleaveTable[0][memory[ppuOffset + (index & ~8)] & 0xFF] | interleaveTable[1][memory[ppuOffset + (index | 8)] & 0xFF]);
                            }
                        }

                        return;

                    default:
                        return;
                }

            // APU, DMA and controller registers (0x4000 -> 0x6000)
            case 2:
                if (address < 0x4018) {
                    switch (address & 0xFF) {
                        // Collection of writable registers
                        case 0:
                        case 4:
                        case 9:
                        case 12:
                        case 13:
                        case 14:
                            channelRegisters[address & 0xF] = value;
                            return;

                        case 1:
                            channelRegisters[1] = value;
                            sweepShift1 = value & 0x7;
                            return;
        
                        case 2:
                            channelRegisters[2] = value;
                            // period1 is 11 bits wide: this register sets bits 0-7 and the
                            // next sets bits 8-10. Writing 0x34 then 0x05 gives 0x534.
                            period1 = (period1 & 0x700) | value;
                            return;
        
                        case 3:
                            channelRegisters[3] = value;
                            envelope1 = 0xF;
                            length1 = lengthTable[value >> 3];
                            period1 = ((value & 0x7) << 8) | (period1 & 0xFF);
                            return;

                        case 5:
                            channelRegisters[5] = value;
                            sweepShift2 = value & 0x7;
                            return;
        
                        case 6:
                            channelRegisters[6] = value;
                            period2 = (period2 & 0x700) | value;
                            return;
        
                        case 7:
                            channelRegisters[7] = value;
                            envelope2 = 0xF;
                            length2 = lengthTable[value >> 3];
                            period2 = ((value & 0x7) << 8) | (period2 & 0xFF);
                            return;

                        case 8:
                            channelRegisters[8] = value; 

                            if ((value & 0x80) != 0) {
                                linearCounter = value & 0x7F;
                            }
                            
                            return;
        
                        case 10:
                            channelRegisters[10] = value;
                            trianglePeriod = (trianglePeriod & 0x700) | value;
                            return;
        
                        case 11:
                            channelRegisters[11] = value;
                            triangleLength = lengthTable[value >> 3];
                            trianglePeriod = ((value & 0x7) << 8) | (trianglePeriod & 0xFF);
                            return;

                        case 15:
                            channelRegisters[15] = value;
                            return;

                        case 0x10:
                        case 0x11:
                        case 0x12:
                        case 0x13:
                            return;

                        case 0x15:
                            activeVoices = value;
                            return;
                        
                        // Sprite DMA: copy a 256 byte page into OAM
                        case 0x14:                      
                            int src = value << 8;
                        
                            switch (value >> 5) {
                                case 0:
                                    src &= 0x7FF;
                                    break;

                                case 1:
                                case 2:
                                    return;
                                
                                case 3:
                                    src -= 0x5800;
                                    break;
                                
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    src += bankTable[src >> 13];
                                    break;
                                
                                default:
                                    break;
                            }
                            
                            System.arraycopy(memory, src, oam, 0, 0x100);                        
                            cycleBudget -= 5 * 1024;
                            return;

                        case 0x16:
                            // The bits are shifted left one place because each read at 0x4016
                            // shifts right before returning. The first read therefore gives bit 0
                            // of padState.
                            if ((value & 1) == 0) padShift = (padState << 1);                            
                            return;

                        case 0x17:
                            return;

                        default:
                            return;
                    }
                }

                writeExtendedRegister(address, value);
                return;
            // Cartridge RAM (0x6000 -> 0x8000)
            case 3:
                if (prgRamEnabled) memory[address - 0x5800] = (byte) value;
                return;
        }

        programCounter = ((bankBase - bankDelta) & 0xFFFF);
        writeMapperRegister(address, value);

        // Rebase the program counter on the bank that is now mapped
        bankBase = programCounter + (bankDelta = bankTable[programCounter >> 13]);
    }

    private final void resetPpu() {
        for (int i = 0; i < 0x1000; i++) {
            memory[ppuOffset + i] = 0;
        }

        for (int i = 0; i < oam.length; i++) {
            oam[i] = 0;
        }

        for (int bank = 0; bank < 8; bank++) {
            chrBanks[bank] = 0x400 * bank + 0x1000;
            tileRowOffsets[bank] = 0x200 * bank;
        }

        if (fourScreen) {
            setFourScreen();
        } else if (!verticalMirroring) {
            setHorizontalMirroring();
        } else if (verticalMirroring) {
            setVerticalMirroring();
        }

        rebuildTileCache();
        oamAddr = 0;
        ppuStatus = 0;
        ppuMask = 0;
        ppuCtrl = 0;
        spritePatternTable = 0;
        bgPatternTable = 0;
        readBuffer = 0;
        dataBus = 0;
        fineX = 0;
        vramAddr = 0;
        vramAddrTemp = 0;
        latchToggle = false;
        addressStep = 1;
    }

    // Decodes the whole pattern memory into tileCache, two bits per pixel
    private static void rebuildTileCache() {
        tileCache = null;
        // One entry per pattern byte pair: a chrEnd of 0x3000 gives 0x1000 entries.
        tileCache = new char[(chrEnd - 0x1000) / 2];

        for (int addr = 0x1000; addr < chrEnd; addr++) {
            if ((addr & 8) == 0) {
                int low = memory[ppuOffset + addr] & 0xFF;
                int high = memory[ppuOffset + (addr | 8)] & 0xFF;
                int pos;
                int row = (((pos = addr - 0x1000) >> 1) & ~7) | (pos & 7);
                tileCache[row] = (char) (interleaveTable[0][low] | interleaveTable[1][high]);
            }
        }
    }

    private static void savePpuState(ByteArrayOutputStream stream) {
        stream.write(ppuCtrl & 0xFF);
        stream.write(ppuMask & 0xFF);
        stream.write(ppuStatus & 0xFF);
        stream.write(oamAddr & 0xFF);
        stream.write(bgPatternTable & 0xFF);
        stream.write(spritePatternTable & 0xFF);
        stream.write(dataBus & 0xFF);
        stream.write(readBuffer & 0xFF);
        stream.write(addressStep & 0xFF);
        stream.write(latchToggle ? 1 : 0);
        stream.write(fineX & 0xFF);
        stream.write((vramAddr >> 0) & 0xFF);
        stream.write((vramAddr >> 8) & 0xFF);
        stream.write((vramAddrTemp >> 0) & 0xFF);
        stream.write((vramAddrTemp >> 8) & 0xFF);
        stream.write(oam, 0, oam.length);
        stream.write(paletteRam, 0, paletteRam.length);

        for (int i = 0; i < chrBanks.length; i++) {
            stream.write((chrBanks[i] >> 0) & 0xFF);
            stream.write((chrBanks[i] >> 8) & 0xFF);
            stream.write((chrBanks[i] >> 16) & 0xFF);
            stream.write((chrBanks[i] >> 24) & 0xFF);
        }

        for (int i = 0; i < tileRowOffsets.length; i++) {
            stream.write((tileRowOffsets[i] >> 0) & 0xFF);
            stream.write((tileRowOffsets[i] >> 8) & 0xFF);
            stream.write((tileRowOffsets[i] >> 16) & 0xFF);
            stream.write((tileRowOffsets[i] >> 24) & 0xFF);
        }

        stream.write(memory, ppuOffset, 0x1000);

        // Pattern memory is only stored when it is writable
        if (chrSize == 0) {
            stream.write(memory, ppuOffset + 0x1000, 0x2000);
        }
    }

    private final void loadPpuState(ByteArrayInputStream stream) {
        ppuCtrl = stream.read() & 0xFF;
        ppuMask = stream.read() & 0xFF;
        ppuStatus = stream.read() & 0xFF;
        oamAddr = stream.read() & 0xFF;
        bgPatternTable = stream.read() & 0xFF;
        spritePatternTable = stream.read() & 0xFF;
        dataBus = stream.read() & 0xFF;
        readBuffer = stream.read() & 0xFF;
        addressStep = stream.read() & 0xFF;
        latchToggle = stream.read() != 0;
        fineX = stream.read() & 0xFF;
        vramAddr = (stream.read() << 0) & 0xFF;
        vramAddr |= (stream.read() << 8) & 0xFF00;
        vramAddrTemp = (stream.read() << 0) & 0xFF;
        vramAddrTemp |= (stream.read() << 8) & 0xFF00;
        stream.read(oam, 0, oam.length);
        stream.read(paletteRam, 0, paletteRam.length);

        for (int i = 0; i < chrBanks.length; i++) {
            chrBanks[i] = (stream.read() & 0xFF) << 0;
            chrBanks[i] |= (stream.read() & 0xFF) << 8;
            chrBanks[i] |= (stream.read() & 0xFF) << 16;
            chrBanks[i] |= (stream.read() & 0xFF) << 24;
        }

        for (int i = 0; i < tileRowOffsets.length; i++) {
            tileRowOffsets[i] = (stream.read() & 0xFF) << 0;
            tileRowOffsets[i] |= (stream.read() & 0xFF) << 8;
            tileRowOffsets[i] |= (stream.read() & 0xFF) << 16;
            tileRowOffsets[i] |= (stream.read() & 0xFF) << 24;
        }

        stream.read(memory, ppuOffset, 0x1000);

        if (chrSize == 0) {
            stream.read(memory, ppuOffset + 0x1000, 0x2000);
            rebuildTileCache();
        }
    }

    // Returns the first line where sprite 0 has an opaque pixel, or -1 if there is none
    private static final int findFirstPixel() {
        char[] table = tileCache;
        int[] offsets = tileRowOffsets;
        byte[] oamCopy = oam;

        // Get base address of 8x8 or 8x16 pixels
        final int spriteHeight = (ppuCtrl & 0x20) == 0 ? 8 : 16;
        final int tileIndex = oamCopy[1] & 0xFF;

        // Get start row from the 8 pixels sprite
        int rowBase = spriteHeight == 16
            ? offsets[((tileIndex & 1) << 2) + (tileIndex >> 6)] + ((tileIndex & 0x3E) << 3)
            : offsets[spritePatternTable + (tileIndex >> 6)] + ((tileIndex & 0x3F) << 3);

        int top = 1 + (oamCopy[0] & 0xFF);
        int left = oamCopy[3] & 0xFF;

        // Count how many lines are available at this row of sprites
        int count = (top + spriteHeight) > 240
            ? 240 - top
            : spriteHeight;

        for (int row = 0; row < count; row++) {
            if (table[rowBase + ((oamCopy[2] & 0x80) != 0 ? (spriteHeight - row - 1) : row)] == 0) continue;
            int y = top + row;

            // Also require an opaque background pixel under the sprite
            if (exactSpriteZeroHit) {
                boolean showLeft = (ppuMask & 2) != 0;
                // Each lineScroll entry holds the scroll address shifted left by 3, with fine X in
                // the low 3 bits.
                int shift = -(lineScroll[y] & 7);
                int tileAddr = lineScroll[y] >> 3;            
                int[] chrBanksLocal = chrBanks;
                // Unlike drawLine, nameBase here already includes ppuOffset.
                int nameBase = ppuOffset + chrBanksLocal[8 + ((tileAddr >> 10) & 3)];
                int fineY = (tileAddr >> 12) & 7;
                byte[] ram = memory;
                
                while (true) {
                    int tileByte = ram[nameBase + (tileAddr & 0x3FF)] & 0xFF;
                    int rowIdx = offsets[bgPatternTable + (tileByte >> 6)] + ((tileByte & 0x3F) << 3) + fineY;
                    
                    int startShift = shift < 0 ? 0 : shift;
                    int plane = table[rowIdx];
                
                    for (int bit = shift + 7; bit >= startShift; bit--) {
                        if (bit >= left && bit <= (left + 7) && (bit > 7 || showLeft) && (plane & 3) != 0) {
                            return y;
                        }
                        
                        plane >>= 2;
                    }
    
                    if ((shift += 8) > 0xFF) break;                
                    tileAddr++;
                    
                    if ((tileAddr & 1) == 0 && (tileAddr & 3) == 0 && (tileAddr & 0x1F) == 0) {              
                        tileAddr -= 32;
                        tileAddr ^= 0x400;
                        nameBase = ppuOffset + chrBanksLocal[8 + ((tileAddr >> 10) & 3)];
                    }
                }
            } else {
                return y;
            }
        }

        return -1;
    }

    private static final void drawLine(int line) {
        // Only lines marked in dirtyLines are drawn
        if (dirtyLines[line]) {
            boolean[] colMask        = columnMask;
            char[]    table          = tileCache;
            int[]     rowOff         = rowOffsets;
            int[]     colOff         = columnOffsets;
            int[]     offsets        = tileRowOffsets;
            int[]     colors         = colorLut;
            int[]     frame          = frameBuffer;
            byte[]    ram            = memory;
    
            // Draw background (quick method)
            if ((ppuMask & 0x8) != 0) {
                boolean showLeft = (ppuMask & 0x2) != 0;
                int[] chrBanksLocal = chrBanks;
                int addr;
                int fineY = ((addr = vramAddr) >> 12) & 7;
                int nameBase = chrBanksLocal[8 + ((addr >> 10) & 3)];
                int shiftBits = (addr & 0x2) | ((addr >> 4) & 0x4);
                int attrByte = ram[ppuOffset + (nameBase + 960 + ((addr >> 4) & 0x38) + ((addr >> 2) & 0x7))] & 0xFF;
                int palOff = ((attrByte >> shiftBits) & 3) << 2;
                int scroll = -fineX;
    
                while (true) {
                    int tileByte = ram[ppuOffset + nameBase + (addr & 0x3FF)] & 0xFF;
                    int rowAddr = offsets[bgPatternTable + (tileByte >> 6)] + ((tileByte & 0x3f) << 3) + fineY;
                    int start = scroll < 0 ? 0 : scroll;
                    int pix = table[rowAddr];   
    
                    for (int bit = scroll + 7; bit >= start; bit--) {
                        if (bit < 0x100 && colMask[bit]) {
                            if (showLeft || (bit > 7)) {
                                frame[rowOff[line] + colOff[bit]] = colors[palOff | (pix & 0x03)];
                            } else {
                                frame[rowOff[line] + colOff[bit]] = 0x000000;
                            }
                        }
    
                        pix >>= 0x02;
                    }
    
                    if ((scroll += 8) > 0xFF) break;                   
                    addr++;
                    
                    if ((addr & 1) == 0) {
                        if ((addr & 3) == 0) {
                            // When the coarse X wraps, switch to the next nametable
                            if ((addr & 0x1F) == 0) {                       
                                addr -= 0x20;
                                addr ^= 0x400;
                                nameBase = chrBanksLocal[8 + ((addr >> 10) & 3)];
                            }
    
                            attrByte = (ram[ppuOffset + nameBase + 960 + ((addr >> 4) & 0x38) + ((addr >> 2) & 7)]) & 0xFF;
                            shiftBits -= 2;
                        } else {
                            shiftBits += 2;
                        }
    
                        palOff = ((attrByte >> shiftBits) & 3) << 2;
                    }
                }
            }
    
            // Draw sprites (partial quick method)
            if ((ppuMask & 0x10) != 0) {
                boolean showLeft = (ppuMask & 0x4) != 0;
                byte[] oamCopy   = oam;
                byte height  = (byte) ((ppuCtrl & 0x20) == 0 ? 8 : 16);
    
                for (int slot = 0; slot < 0x100; slot += 4) {
                    // Line in sprite belongs to the line being drawed
                    int row;
                    if ((row = line - ((oamCopy[slot] & 0xFF) + 1)) < 0 || row >= height) continue;
                    int tile = oamCopy[slot + 1] & 0xFF;
                    int attr = oamCopy[slot + 2] & 0xFF;
                    int xPos = oamCopy[slot + 3] & 0xFF;
    
                    boolean flipY    = (attr & 0x80) != 0;
                    boolean flipX    = (attr & 0x40) != 0;
                    boolean priority = (attr & 0x20) == 0;
                    int palBase  = ((attr & 3) << 2) | 16;
                    int bits     = table[(height == 16
                            ? offsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 0x3e) << 3)
                            : offsets[spritePatternTable + (tile >> 6)] + ((tile & 0x3f) << 3)) | (flipY ? height - 1 - row : row)];
    
                    int px = flipX ? xPos : (xPos + 7);
                    
                    for (int k = 0; k < 8; k++) {
                        if ((px > 7 || showLeft) && px < 0x100 && colMask[px]) {
                            int index = rowOff[line] + colOff[px];       
                            int pixelVal;
    
                            // Pixel is not marked as being a sprite
                            if (((pixelVal = frame[index] >> 24) & 2) == 0) {
                                int colorIdx;
                                
                                if ((colorIdx = (bits & 3)) != 0) {
                                    if (priority || pixelVal != 0) {
                                        frame[index] = colors[colorIdx | palBase] | (1 << 25);
                                    } else {   
                                        frame[index] |= (1 << 25);
                                    }
                                }
                            }
                        }
                        
                        bits >>= 0x02;
        
                        if (flipX) {
                            px++;
                        } else {
                            px--;
                        }
                    }
                }
            }
        }
    }

//---------------------------------------------------------------------------------------
// renderers into the frame buffer
//---------------------------------------------------------------------------------------

    /** A flag for turning all background rendering on/off. */
    public boolean bgEnabled = false;

    /** A flag for interlaced rendering. */
    public boolean interlace = false;

    /** Clears one scanline of the frame buffer. */
    private static final void clearPixelLine(final int drawY) {
        if (dirtyLines[drawY]) {

            final int[] frameBuffer = EmulatorCanvas.frameBuffer;
            final boolean[] columnMask = EmulatorCanvas.columnMask;
            final int[] rowOffsets = EmulatorCanvas.rowOffsets;
            final int[] columnOffsets = EmulatorCanvas.columnOffsets;

            for (int drawX = 0; drawX < 256; drawX++)
                if (columnMask[drawX])
                    frameBuffer[rowOffsets[drawY] + columnOffsets[drawX]] = 0;
        }
    }

    /** Draws one scanline as palette indices into the line buffers. */
    private static final void drawScanlineIndices(final int drawY) {

        if (dirtyLines[drawY]) {

            final boolean[] columnMask = EmulatorCanvas.columnMask;
            final char[] tileCache = EmulatorCanvas.tileCache;
            final byte[][] lineBuffers = EmulatorCanvas.lineBuffers;
            final int[] tileRowOffsets = EmulatorCanvas.tileRowOffsets;
            final byte[] palette = paletteRam;
            final byte[] memory = EmulatorCanvas.memory;

            // If the background is enabled
            if ((ppuMask & 8) != 0) {

                // Should the background be masked in the left column?
                final int mask = (ppuMask & 2) != 0 ? 1 : 0;

                // Base nametable.
                final int[] chrBanks = EmulatorCanvas.chrBanks;
                int v;
                int shift;
                final int fineY = (v = vramAddr) >> 12 & 7;
                int nt = chrBanks[8 + (v >> 10 & 3)];

                // Attribute table.
                shift = (v & 2) | (v >> 4 & 4);
                int attrByte = memory[ppuOffset + (nt + 0x3c0 + (v >> 4 & 0x38) + (v >> 2 & 7))] & 0xff;
                int colorBits = ((attrByte >> shift) & 3) << 2;

                // Left column of the current tile.
                int endX = 0 - fineX;

                while (true) {

                    // Tile index from the name table.
                    final int tile = memory[ppuOffset + nt + (v & 0x3FF)] & 0xff;
                    // Each tileRowOffsets entry covers 64 tiles, and a tile takes 8 consecutive
                    // tileCache rows. The low two bits of a row are its rightmost pixel, hence
                    // drawing from endX + 7 down.
                    final int offset = tileRowOffsets[bgPatternTable + (tile >> 6)] + ((tile & 0x3F) << 3) + fineY;
                    // Leftmost visible column of the tile.
                    final int startX = endX < 0 ? 0 : endX;

                    // Pixels are drawn right to left, two bits each.
                    for (int drawX = endX + 7, bits = tileCache[offset]; drawX >= startX; --drawX, bits >>= 2)
                        if (drawX < 256 && columnMask[drawX])

                            if (mask == 0 && drawX <= 7)

                                lineBuffers[drawY][drawX] = 63;

                            else
                                lineBuffers[drawY][drawX] = palette[colorBits | (bits & 3)];

                    endX += 8;

                    if (endX > 255)

                        break;

                    else {

                        v += 1;

                        if ((v & 1) == 0) {

                            if ((v & 3) == 0) {

                                if ((v & 31) == 0) {
                                    v -= 32;
                                    v ^= 0x400;
                                    nt = chrBanks[8 + (v >> 10 & 3)];
                                }

                                attrByte = memory[ppuOffset + (nt + 0x3c0 + (v >> 4 & 0x38) + (v >> 2 & 7))]
                                        & 0xff;
                                shift -= 2;
                            } else
                                shift += 2;

                            colorBits = ((attrByte >> shift) & 3) << 2;
                        }
                    }
                }
            }

            if ((ppuMask & 0x10) != 0) {

                final int mask = (ppuMask & 4) != 0 ? 1 : 0;
                final byte[] oam = EmulatorCanvas.oam;
                // Columns already taken by a sprite earlier in OAM.
                final boolean[] bgDrawn = new boolean[256];
                final byte height = (byte) ((ppuCtrl & 0x20) == 0 ? 8 : 16);

                for (int i = 0, y, tile, attributes; i < 256; i += 4)

                    if ((y = drawY - ((oam[i] & 0xff) + 1)) >= 0 && y < height) {

                        tile = oam[i + 1] & 0xff;
                        attributes = oam[i + 2] & 0xff;
                        final int x = oam[i + 3] & 0xff;

                        final boolean verticalFlip = (attributes & 0x80) != 0;
                        final boolean horizontalFlip = (attributes & 0x40) != 0;
                        final boolean spritesInFront = (attributes & 0x20) == 0;
                        // 4 colors per palette, plus offset to the correct palette.
                        final int colorBits = ((attributes & 3) << 2) | 0x10;
                        int bits = tileCache[
                                (height == 16 ? tileRowOffsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 0x3e) << 3) :
                                        tileRowOffsets[spritePatternTable + (tile >> 6)] + ((tile & 0x3f) << 3)) |

                                (verticalFlip ? height - 1 - y : y)
                        ];
                        int drawX = horizontalFlip ? x : x + 7;

                        for (int col = 0, pixel; col < 8; ++col, bits >>= 2, drawX += horizontalFlip ? 1 : -1)

                            if ((drawX > 7 || mask != 0) && drawX < 256 &&
                                    columnMask[drawX] && !bgDrawn[drawX] &&
                                    (pixel = bits & 3) != 0) {

                                if (spritesInFront || (lineBuffers[drawY][drawX] & 0x40) != 0)
                                    lineBuffers[drawY][drawX] = palette[colorBits | pixel];

                                bgDrawn[drawX] = true;
                            }
                    }
            }
        }
    }

    /** Fills one scanline of the line buffers with palette index 63. */
    private static final void clearScanlineIndices(final int drawY) {

        if (dirtyLines[drawY]) {

            final byte[][] lineBuffers = EmulatorCanvas.lineBuffers;

            for (int drawX = 0; drawX < 256; drawX++)
                lineBuffers[drawY][drawX] = 63;
        }
    }

    /** Renders a single scanline straight into the frame buffer, following the orientation. */
    private static final void renderScanline(final int drawY) {

        // viewTop to viewBottom are scanlines and viewLeft to viewRight are columns. The
        // orientation formulas stay inside frameBuffer when gameHeight and gameWidth equal those
        // spans.
        if (drawY >= viewTop && drawY <= viewBottom) {

            final char[] tileCache = EmulatorCanvas.tileCache;
            final int[] tileRowOffsets = EmulatorCanvas.tileRowOffsets;
            final int[] colorLut = EmulatorCanvas.colorLut;
            final int[] frameBuffer = EmulatorCanvas.frameBuffer;
            int index = 0;
            final byte[] memory = EmulatorCanvas.memory;

            // If the background is enabled
            if ((ppuMask & 8) != 0) {

                // Should the background be masked in the left column?
                final int mask = (ppuMask & 2) != 0 ? 1 : 0;

                // Base nametable.
                final int[] chrBanks = EmulatorCanvas.chrBanks;
                int v;
                int shift;
                final int fineY = (v = vramAddr) >> 12 & 7;
                int nt = chrBanks[8 + (v >> 10 & 3)];

                // Attribute table.
                shift = (v & 2) | (v >> 4 & 4);
                int attrByte = memory[ppuOffset + (nt + 0x3c0 + (v >> 4 & 0x38) + (v >> 2 & 7))] & 0xff;
                int colorBits = ((attrByte >> shift) & 3) << 2;

                // Left column of the current tile.
                int endX = 0 - fineX;

                while (true) {

                    // Tile index from the name table.
                    final int tile = memory[ppuOffset + nt + (v & 0x3FF)] & 0xff;
                    final int offset = tileRowOffsets[bgPatternTable + (tile >> 6)] + ((tile & 0x3F) << 3) + fineY;
                    // Leftmost visible column of the tile.
                    final int startX = endX < 0 ? 0 : endX;

                    // Pixels are drawn right to left, two bits each.
                    for (int drawX = endX + 7, bits = tileCache[offset]; drawX >= startX; --drawX, bits >>= 2)
                        if (drawX >= viewLeft && drawX <= viewRight) {

                            // Orientation 1 writes rows gameHeight wide with scanlines reversed; 2
                            // reverses the columns instead. With gameWidth 256, gameHeight 240 and
                            // orientation 1, column viewLeft of scanline viewTop lands at 239.
                            switch (orientation) {

                                case 0: index = (drawY - viewTop) * gameWidth + (drawX - viewLeft); break;
                                case 1: index = (drawX - viewLeft) * gameHeight + (gameHeight - 1 - (drawY - viewTop)); break;
                                case 2: index = (gameWidth - 1 - (drawX - viewLeft)) * gameHeight + (drawY - viewTop); break;
                            }
                            frameBuffer[index] = drawX <= 7 && mask == 0 ? 0 : colorLut[colorBits | (bits & 3)];
                        }

                    endX += 8;

                    if (endX > 255)

                        break;

                    else {

                        v += 1;

                        if ((v & 1) == 0) {

                            if ((v & 3) == 0) {

                                if ((v & 31) == 0) {
                                    v -= 32;
                                    v ^= 0x400;
                                    nt = chrBanks[8 + (v >> 10 & 3)];
                                }

                                attrByte = memory[ppuOffset + (nt + 0x3c0 + (v >> 4 & 0x38) + (v >> 2 & 7))]
                                        & 0xff;
                                shift -= 2;
                            } else
                                shift += 2;

                            colorBits = ((attrByte >> shift) & 3) << 2;
                        }
                    }
                }
            }

            if ((ppuMask & 0x10) != 0) {

                final int mask = (ppuMask & 4) != 0 ? 1 : 0;
                final byte[] oam = EmulatorCanvas.oam;
                final byte height = (byte) ((ppuCtrl & 0x20) == 0 ? 8 : 16);

                for (int i = 0, y, tile, attributes; i < 256; i += 4)

                    if ((y = drawY - ((oam[i] & 0xff) + 1)) >= 0 && y < height) {

                        tile = oam[i + 1] & 0xff;
                        attributes = oam[i + 2] & 0xff;
                        final int x = oam[i + 3] & 0xff;

                        final boolean verticalFlip = (attributes & 0x80) != 0;
                        final boolean horizontalFlip = (attributes & 0x40) != 0;
                        final boolean spritesInFront = (attributes & 0x20) == 0;
                        // 4 colors per palette, plus offset to the correct palette.
                        final int colorBits = ((attributes & 3) << 2) | 0x10;
                        int bits = tileCache[
                                (height == 16 ? tileRowOffsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 0x3e) << 3) :
                                        tileRowOffsets[spritePatternTable + (tile >> 6)] + ((tile & 0x3f) << 3)) |

                                (verticalFlip ? height - 1 - y : y)
                        ];
                        int drawX = horizontalFlip ? x : x + 7;

                        for (int col = 0; col < 8; ++col, bits >>= 2, drawX += horizontalFlip ? 1 : -1) {

                            if (drawX > 7 || mask != 0) {

                                if (drawX >= viewLeft && drawX <= viewRight) {

                                    switch (orientation) {

                                        case 0: index = (drawY - viewTop) * gameWidth + (drawX - viewLeft); break;
                                        case 1: index = (drawX - viewLeft) * gameHeight + (gameHeight - 1 - (drawY - viewTop)); break;
                                        case 2: index = (gameWidth - 1 - (drawX - viewLeft)) * gameHeight + (drawY - viewTop); break;
                                    }

                                    // Bit 25 marks a pixel already taken by a sprite.
                                    int flags;
                                    int pixel;
                                    if (((flags = frameBuffer[index] >> 24) & 2) == 0 && (pixel = bits & 3) != 0) {

                                        if (!spritesInFront && flags == 0)
                                            frameBuffer[index] |= 0x2000000;
                                        else
                                            frameBuffer[index] = colorLut[pixel | colorBits] | 0x2000000;
                                    }
                                } else if (i == 0) {
                                    // Sprite 0 outside the visible columns sets the sprite 0 hit flag.
                                    ppuStatus |= 0x40;
                                }
                            }
                        }
                    }
            }
        }
    }

    /** Clears one scanline of the frame buffer, following the orientation. */
    private static final void clearLine(final int drawY) {

        if (drawY >= viewTop && drawY <= viewBottom) {

            final int[] frameBuffer = EmulatorCanvas.frameBuffer;
            int index = 0;

            for (int drawX = viewLeft; drawX <= viewRight; drawX++) {

                switch (orientation) {

                    case 0: index = (drawY - viewTop) * gameWidth + (drawX - viewLeft); break;
                    case 1: index = (drawX - viewLeft) * gameHeight + (gameHeight - 1 - (drawY - viewTop)); break;
                    case 2: index = (gameWidth - 1 - (drawX - viewLeft)) * gameHeight + (drawY - viewTop); break;
                }

                frameBuffer[index] = 0;
            }
        }
    }

    /** Render the current PPU state into the frame buffer. */
    private static final void renderFrame() {

        final boolean columnMask[] = EmulatorCanvas.columnMask;
        final boolean dirtyLines[] = EmulatorCanvas.dirtyLines;
        final char[] tileCache = EmulatorCanvas.tileCache;
        final int[] rowOffsets = EmulatorCanvas.rowOffsets;
        final int[] columnOffsets = EmulatorCanvas.columnOffsets;
        final int[] tileRowOffsets = EmulatorCanvas.tileRowOffsets;
        final int[] colorLut = EmulatorCanvas.colorLut;
        final byte[] oam = EmulatorCanvas.oam;
        final int[] frameBuffer = EmulatorCanvas.frameBuffer;

        // If the background is enabled
        if ((ppuMask & 8) != 0) {

            // Base nametable.
            final int[] chrBanks = EmulatorCanvas.chrBanks;
            final byte[] memory = EmulatorCanvas.memory;

            vramAddr = vramAddrTemp;

            // Each pass draws one or two tile rows, column by column.
            for (int rowStart = 0; rowStart < 240; ) {

                int v;
                // The first tile row of a pass starts fineY rows into the tile and
                // draws 8 - fineY rows.
                final int fineY = (v = vramAddr) >> 12 & 7;
                int nt;
                int tileAddr = (nt = chrBanks[8 + (v >> 10 & 3)]) + (v & 0x3FF);

                // Attribute table.
                int shift = v & 2 | v >> 4 & 4;
                int attrByte = memory[ppuOffset + (nt + 0x3c0 + (v >> 4 & 0x38) + (v >> 2 & 7))] & 0xff;
                int colorBits = ((attrByte >> shift) & 3) << 2;

                // Left column of the current tile.
                int columnEnd = 0 - fineX;

                while (true) {

                    // Tile index from the name table.
                    int tile = memory[ppuOffset + tileAddr] & 0xff;
                    int offset = tileRowOffsets[bgPatternTable + (tile >> 6)] + ((tile & 0x3F) << 3) + fineY;

                    int rowEnd = rowStart + 8 - fineY;
                    final int colStart = columnEnd < 0 ? 0 : columnEnd;
                    int drawY;

                    // Rows past the end of dirtyLines, rowOffsets or tileCache throw, and only that
                    // row is dropped. A pass can reach row 254.
                    for (drawY = rowStart; drawY < rowEnd; ++drawY, ++offset)

                        try {

                            if (dirtyLines[drawY]) {

                                int bits = tileCache[offset];

                                for (int drawX = columnEnd + 7; drawX >= colStart; --drawX, bits >>= 2)

                                    if (drawX < 256 && columnMask[drawX])
                                        frameBuffer[rowOffsets[drawY] + columnOffsets[drawX]] = colorLut[colorBits | (bits & 3)];
                            }

                        } catch (final ArrayIndexOutOfBoundsException ex) {}

                    // The tile below shares the attribute bits.
                    if ((v & 0x20) == 0) {

                        tile = memory[ppuOffset + (tileAddr | 0x20)] & 0xff;
                        offset = tileRowOffsets[bgPatternTable + (tile >> 6)] + ((tile & 0x3F) << 3);

                        rowEnd += 8;

                        for (; drawY < rowEnd; ++drawY, ++offset)

                            try {

                                if (dirtyLines[drawY]) {

                                    int bits = tileCache[offset];

                                    for (int drawX = columnEnd + 7; drawX >= colStart; --drawX, bits >>= 2)

                                        if (drawX < 256 && columnMask[drawX])
                                            frameBuffer[rowOffsets[drawY] + columnOffsets[drawX]] = colorLut[colorBits | (bits & 3)];
                                }

                            } catch (final ArrayIndexOutOfBoundsException ex) {}
                    }

                    columnEnd += 8;

                    if (columnEnd >= 256) {

                        int rows = ((v & 32) == 0) ? 16 - fineY : 8 - fineY;
                        rowStart += rows;

                        // Step the address down by the rows drawn.
                        for (; rows > 0; rows--)

                            if ((vramAddr & 0x7000) == 0x7000) {

                                vramAddr &= 0x8FFF;

                                if ((vramAddr & 0x3E0) == 0x3A0) {

                                    vramAddr ^= 0x800;
                                    vramAddr &= 0xFC1F;

                                } else if ((vramAddr & 0x3E0) == 0x3E0)

                                    vramAddr &= 0xFC1F;

                                else vramAddr += 32;
                            } else vramAddr += 0x1000;

                        break;
                    }

                    tileAddr++;
                    v++;

                    if ((v & 1) == 0) {

                        if ((v & 3) == 0) {

                            if ((v & 31) == 0) {
                                v -= 32;
                                v ^= 0x400;
                                // tileAddr is rebuilt here because it is only incremented, not
                                // derived from v each tile.
                                tileAddr = (nt = chrBanks[8 + (v >> 10 & 3)]) + (v & 0x3FF);
                            }

                            attrByte = memory[ppuOffset + (nt + 0x3c0 + (v >> 4 & 0x38) + (v >> 2 & 7))] & 0xff;
                            shift -= 2;
                        } else
                            shift += 2;

                        colorBits = ((attrByte >> shift) & 3) << 2;
                    }
                }
            }
        }

        if ((ppuMask & 0x10) != 0) {

            final byte height = (byte) ((ppuCtrl & 0x20) == 0 ? 8 : 16);

            for (int i = 252, j, tile; i >= 0; i -= 4)

                if ((j = (oam[i] & 0xff) + 1) <= 239) {

                    tile = oam[i + 1] & 0xff;
                    final int attributes = oam[i + 2] & 0xff;
                    final int x = oam[i + 3] & 0xff;

                    final boolean verticalFlip = (attributes & 0x80) != 0;
                    final boolean horizontalFlip = (attributes & 0x40) != 0;
                    final boolean spritesInFront = (attributes & 0x20) == 0;

                    // 4 colors per palette, plus offset to the correct palette.
                    final int colorBits = ((attributes & 3) << 2) | 0x10;

                    final int offset = height == 16 ?

                            tileRowOffsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 0x3e) << 3) :

                            tileRowOffsets[spritePatternTable + (tile >> 6)] + ((tile & 0x3f) << 3);

                    try { // No bounds-checking for sprites.

                        for (int k = height, drawY = j, bits, drawX, col, pixel; k != 0; --k, ++drawY) {

                            if (dirtyLines[drawY]) {

                                bits = tileCache[offset | (verticalFlip ? k - 1 : height - k)];
                                drawX = horizontalFlip ? x : x + 7;

                                for (col = 0; col < 8; ++col, bits >>= 2, drawX += horizontalFlip ? 1 : -1)

                                    if (drawX < 256 && columnMask[drawX] && (pixel = bits & 3) != 0
                                            && (spritesInFront || frameBuffer[rowOffsets[drawY] + columnOffsets[drawX]] >> 24 != 0))
                                        frameBuffer[rowOffsets[drawY] + columnOffsets[drawX]] = colorLut[pixel | colorBits];
                            }
                        }
                    } catch (final ArrayIndexOutOfBoundsException ex) {}
                }
        }
    }

//---------------------------------------------------------------------------------------
// whole-frame renderers, mappers and mapper state
//---------------------------------------------------------------------------------------

    // Draws background and sprites into the per-line palette index buffers.
    private static final void renderFrameIndices() {
        boolean[] cmask = columnMask;
        boolean[] dirty = dirtyLines;
        char[] tileCache = EmulatorCanvas.tileCache;
        int[] rowOff = tileRowOffsets;
        byte[][] lines = lineBuffers;
        byte[] pal = paletteRam;
        byte[] oamBuf = oam;

        if ((ppuMask & 8) != 0) {
            int[] chr = chrBanks;
            byte[] vr = memory;
            vramAddr = vramAddrTemp;

            for (int line = 0; line < 240;) {
                int v;
                int fineY = (v = vramAddr) >> 12 & 7;
                int ntBase;
                int ntAddr = (ntBase = chr[8 + (v >> 10 & 3)]) + (v & 1023);
                int attrShift = v & 2 | v >> 4 & 4;
                int attrByte;
                int attrBits = ((attrByte = vr[ppuOffset + (ntBase + 960 + (v >> 4 & 56) + (v >> 2 & 7))] & 255) >> attrShift & 3) << 2;
                int shiftX = -fineX;

                while (true) {
                    int tile = vr[ppuOffset + ntAddr] & 255;
                    // Each 1K bank holds 64 tiles, so tile >> 6 picks the bank and (tile & 63) <<
                    // 3 the tile's first of 8 rows in tileCache.
                    int rowAddr = rowOff[bgPatternTable + (tile >> 6)] + ((tile & 63) << 3) + fineY;
                    int tileEnd = line + 8 - fineY;
                    int startX = shiftX < 0 ? 0 : shiftX;
                    int y;

                    for (y = line; y < tileEnd; y++) {
                        try {
                            if (dirty[y]) {
                                int bits = tileCache[rowAddr];
                                for (int px = shiftX + 7; px >= startX; px--) {
                                    if (px < 256 && cmask[px]) {
                                        lines[y][px] = pal[attrBits
                                                | bits & 3];
                                    }
                                    bits >>= 2;
                                }
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException e) {}
                        rowAddr++;
                    }

                    if ((v & 32) == 0) {
                        int tile2 = vr[ppuOffset + (ntAddr | 32)] & 255;
                        int rowAddr2 = rowOff[bgPatternTable + (tile2 >> 6)]
                                + ((tile2 & 63) << 3);
                        tileEnd += 8;

                        for (; y < tileEnd; y++) {
                            try {
                                if (dirty[y]) {
                                    int bits2 = tileCache[rowAddr2];
                                    for (int px = shiftX + 7; px >= startX; px--) {
                                        if (px < 256 && cmask[px]) {
                                            lines[y][px] = pal[attrBits
                                                    | bits2 & 3];
                                        }
                                        bits2 >>= 2;
                                    }
                                }
                            }
                            catch (ArrayIndexOutOfBoundsException e) {}
                            rowAddr2++;
                        }
                    }

                    shiftX += 8;
                    if (shiftX >= 256) {
                        int step = (v & 32) == 0 ? 16 - fineY : 8 - fineY;

                        line += step;
                        for (; step > 0; step--) {
                            if ((vramAddr & 28672) == 28672) {
                                vramAddr &= 36863;
                                if ((vramAddr & 992) == 928) {
                                    vramAddr ^= 2048;
                                    vramAddr &= 64543;
                                }
                                else if ((vramAddr & 992) == 992) {
                                    vramAddr &= 64543;
                                }
                                else {
                                    vramAddr += 32;
                                }
                            }
                            else {
                                vramAddr += 4096;
                            }
                        }
                        break;
                    }

                    ntAddr++;
                    if ((++v & 1) == 0) {
                        if ((v & 3) == 0) {
                            if ((v & 31) == 0) {
                                v -= 32;
                                v ^= 1024;
                                ntAddr = (ntBase = chr[8 + (v >> 10 & 3)])
                                        + (v & 1023);
                            }
                            attrByte = vr[ppuOffset + (ntBase + 960 + (v >> 4 & 56) + (v >> 2 & 7))] & 255;
                            attrShift -= 2;
                        }
                        else {
                            attrShift += 2;
                        }
                        attrBits = (attrByte >> attrShift & 3) << 2;
                    }
                }
            }
        }

        if ((ppuMask & 16) != 0) {
            byte spriteHeight = (byte)((ppuCtrl & 32) == 0 ? 8 : 16);

            for (int base = 252; base >= 0; base -= 4) {
                int y;
                if ((y = (oamBuf[base] & 255) + 1) > 239) continue;

                int tile = oamBuf[base + 1] & 255;
                int attr = oamBuf[base + 2] & 255;
                int spriteX = oamBuf[base + 3] & 255;
                int flipV = (attr & 128) != 0 ? 1 : 0;
                int flipH = (attr & 64) != 0 ? 1 : 0;
                int frontPriority = (attr & 32) == 0 ? 1 : 0;
                int paletteBase = (attr & 3) << 2 | 16;
                int rowAddr;

                if (spriteHeight == 16) {
                    rowAddr = rowOff[((tile & 1) << 2) + (tile >> 6)]
                            + ((tile & 62) << 3);
                }
                else {
                    rowAddr = rowOff[spritePatternTable + (tile >> 6)]
                            + ((tile & 63) << 3);
                }

                int rows = spriteHeight;
                int lineY = y;

                try {
                    while (rows != 0) {
                        if (dirty[lineY]) {
                            int pixelBits = tileCache[rowAddr
                                    | (flipV != 0 ? rows - 1
                                            : spriteHeight - rows)];
                            int px = flipH != 0 ? spriteX : spriteX + 7;

                            for (int k = 0; k < 8; k++) {
                                if (px < 256 && cmask[px]) {
                                    int color;
                                    // Colour 0 is transparent. A sprite placed behind the
                                    // background is written only where the buffer byte has bit 6
                                    // set.
                                    if ((color = pixelBits & 3) != 0
                                            && (frontPriority != 0
                                                    || (lines[lineY][px]
                                                            & 64) != 0)) {
                                        lines[lineY][px] = pal[color
                                                | paletteBase];
                                    }
                                }
                                pixelBits >>= 2;
                                if (flipH != 0) px++;
                                else px--;
                            }
                        }
                        rows--;
                        lineY++;
                    }
                }
                catch (ArrayIndexOutOfBoundsException e) {}
            }
        }
    }

    // Draws background and sprites straight into the RGB frame buffer, rotated by orientation.
    private static final void renderViewFrame() {
        char[] tileCache = EmulatorCanvas.tileCache;
        int[] rowOff = tileRowOffsets;
        int[] lut = colorLut;
        byte[] oamBuf = oam;
        int[] frame = frameBuffer;
        int index = 0;

        if ((ppuMask & 8) != 0) {
            int[] chr = chrBanks;
            byte[] vr = memory;
            vramAddr = vramAddrTemp;

            for (int line = 0; line < 240;) {
                int v;
                int fineY = (v = vramAddr) >> 12 & 7;
                int ntBase;
                int ntAddr = (ntBase = chr[8 + (v >> 10 & 3)]) + (v & 1023);
                int attrShift = v & 2 | v >> 4 & 4;
                int attrByte;
                int attrBits = ((attrByte = vr[ppuOffset + (ntBase + 960 + (v >> 4 & 56) + (v >> 2 & 7))] & 255) >> attrShift & 3) << 2;
                int shiftX = -fineX;

                while (true) {
                    int tile = vr[ppuOffset + ntAddr] & 255;
                    int rowAddr = rowOff[bgPatternTable + (tile >> 6)] + ((tile & 63) << 3) + fineY;
                    int tileEnd = line + 8 - fineY;
                    int startX = shiftX < 0 ? 0 : shiftX;
                    int y;

                    for (y = line; y < tileEnd; y++) {
                        try {
                            // In this path the scanline is checked against viewTop..viewBottom,
                            // and the column against viewLeft..viewRight.
                            if (y >= viewTop && y <= viewBottom) {
                                int bits = tileCache[rowAddr];
                                for (int px = shiftX + 7; px >= startX; px--) {
                                    if (px >= viewLeft && px <= viewRight) {
                                        switch (orientation) {
                                            case 0:
                                                index = (y - viewTop)
                                                        * gameWidth
                                                        + (px - viewLeft);
                                                break;
                                            case 1:
                                                index = (px - viewLeft)
                                                        * gameHeight
                                                        + (gameHeight
                                                                - 1
                                                                - (y - viewTop));
                                                break;
                                            case 2:
                                                index = (gameWidth - 1
                                                        - (px - viewLeft))
                                                        * gameHeight
                                                        + (y - viewTop);
                                                break;
                                        }
                                        frame[index] = lut[attrBits
                                                | bits & 3];
                                    }
                                    bits >>= 2;
                                }
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException e) {}
                        rowAddr++;
                    }

                    if ((v & 32) == 0) {
                        int tile2 = vr[ppuOffset + (ntAddr | 32)] & 255;
                        int rowAddr2 = rowOff[bgPatternTable + (tile2 >> 6)]
                                + ((tile2 & 63) << 3);
                        tileEnd += 8;

                        for (; y < tileEnd; y++) {
                            try {
                                if (y >= viewTop && y <= viewBottom) {
                                    int bits2 = tileCache[rowAddr2];
                                    for (int px = shiftX + 7; px >= startX; px--) {
                                        if (px >= viewLeft && px <= viewRight) {
                                            switch (orientation) {
                                                case 0:
                                                    index = (y - viewTop)
                                                            * gameWidth
                                                            + (px - viewLeft);
                                                    break;
                                                case 1:
                                                    index = (px - viewLeft)
                                                            * gameHeight
                                                            + (gameHeight
                                                                    - 1
                                                                    - (y - viewTop));
                                                    break;
                                                case 2:
                                                    index = (gameWidth
                                                            - 1
                                                            - (px - viewLeft))
                                                            * gameHeight
                                                            + (y - viewTop);
                                                    break;
                                            }
                                            frame[index] = lut[attrBits
                                                    | bits2 & 3];
                                        }
                                        bits2 >>= 2;
                                    }
                                }
                            }
                            catch (ArrayIndexOutOfBoundsException e) {}
                            rowAddr2++;
                        }
                    }

                    shiftX += 8;
                    if (shiftX >= 256) {
                        int step = (v & 32) == 0 ? 16 - fineY : 8 - fineY;

                        line += step;
                        for (; step > 0; step--) {
                            if ((vramAddr & 28672) == 28672) {
                                vramAddr &= 36863;
                                if ((vramAddr & 992) == 928) {
                                    vramAddr ^= 2048;
                                    vramAddr &= 64543;
                                }
                                else if ((vramAddr & 992) == 992) {
                                    vramAddr &= 64543;
                                }
                                else {
                                    vramAddr += 32;
                                }
                            }
                            else {
                                vramAddr += 4096;
                            }
                        }
                        break;
                    }

                    ntAddr++;
                    if ((++v & 1) == 0) {
                        if ((v & 3) == 0) {
                            if ((v & 31) == 0) {
                                v -= 32;
                                v ^= 1024;
                                ntAddr = (ntBase = chr[8 + (v >> 10 & 3)])
                                        + (v & 1023);
                            }
                            attrByte = vr[ppuOffset + (ntBase + 960 + (v >> 4 & 56) + (v >> 2 & 7))] & 255;
                            attrShift -= 2;
                        }
                        else {
                            attrShift += 2;
                        }
                        attrBits = (attrByte >> attrShift & 3) << 2;
                    }
                }
            }
        }

        if ((ppuMask & 16) == 0) return;

        byte spriteHeight = (byte)((ppuCtrl & 32) == 0 ? 8 : 16);

        for (int base = 252; base >= 0; base -= 4) {
            int y;
            if ((y = (oamBuf[base] & 255) + 1) > 239) continue;

            int tile = oamBuf[base + 1] & 255;
            int attr = oamBuf[base + 2] & 255;
            int spriteX = oamBuf[base + 3] & 255;
            int flipV = (attr & 128) != 0 ? 1 : 0;
            int flipH = (attr & 64) != 0 ? 1 : 0;
            int frontPriority = (attr & 32) == 0 ? 1 : 0;
            int paletteBase = (attr & 3) << 2 | 16;
            int rowAddr;

            if (spriteHeight == 16) {
                rowAddr = rowOff[((tile & 1) << 2) + (tile >> 6)]
                        + ((tile & 62) << 3);
            }
            else {
                rowAddr = rowOff[spritePatternTable + (tile >> 6)]
                        + ((tile & 63) << 3);
            }

            int rows = spriteHeight;
            int lineY = y;

            try {
                while (rows != 0) {
                    if (lineY >= viewTop && lineY <= viewBottom) {
                        int pixelBits = tileCache[rowAddr
                                | (flipV != 0 ? rows - 1
                                        : spriteHeight - rows)];
                        int px = flipH != 0 ? spriteX : spriteX + 7;

                        for (int k = 0; k < 8; k++) {
                            if (px >= viewLeft && px <= viewRight) {
                                switch (orientation) {
                                    case 0:
                                        index = (lineY - viewTop)
                                                * gameWidth
                                                + (px - viewLeft);
                                        break;
                                    case 1:
                                        index = (px - viewLeft) * gameHeight
                                                + (gameHeight
                                                        - 1
                                                        - (lineY - viewTop));
                                        break;
                                    case 2:
                                        index = (gameWidth - 1 - (px - viewLeft))
                                                * gameHeight
                                                + (lineY - viewTop);
                                        break;
                                }
                                int color;
                                if ((color = pixelBits & 3) != 0
                                        && (frontPriority != 0
                                                || frame[index] >> 24 != 0)) {
                                    frame[index] = lut[color | paletteBase];
                                }
                            }
                            pixelBits >>= 2;
                            if (flipH != 0) px++;
                            else px--;
                        }
                    }
                    rows--;
                    lineY++;
                }
            }
            catch (ArrayIndexOutOfBoundsException e) {}
        }
    }

	private static final void setPrgBanks(int bank0, int bank1, int bank2, int bank3) {
		// Banks are shifted by 13, so they count in 8K units.
		setPrgBank(4, bank0 << 13);
		setPrgBank(5, bank1 << 13);
		setPrgBank(6, bank2 << 13);
		setPrgBank(7, bank3 << 13);
	}

	private static final void setPrgBank4(int bank) {
		setPrgBank(4, bank << 13);
	}

	private static final void setPrgBank5(int bank) {
		setPrgBank(5, bank << 13);
	}

	private static final void setPrgBank6(int bank) {
		setPrgBank(6, bank << 13);
	}

	private static final void setPrgBank7(int bank) {
		setPrgBank(7, bank << 13);
	}

	private static final void setPrgBank(int slot, int value) {
		// prgSize is used as a power-of-two size and the value wraps within it. A prgSize of
		// 0 gives a mask of -1, which keeps every bit.
		int masked = value & prgSize - 1;
		// Stores an offset rather than an address. An address A in the slot's 8K window (base slot
		// << 13) maps to A + bankTable[slot] = masked + 10240 + (A - base). For example, slot 4,
		// bank 1 and prgSize 32768 give masked 8192 and store -14336.
		bankTable[slot] = masked - (slot << 13) + 10240;
	}

	private static final void setNameTables(int bank0, int bank1, int bank2,
			int bank3) {
		chrBanks[8] = bank0 << 10;
		chrBanks[9] = bank1 << 10;
		chrBanks[10] = bank2 << 10;
		chrBanks[11] = bank3 << 10;
	}

	private static final void setVerticalMirroring() {
		setNameTables(0, 1, 0, 1);
	}

	private static final void setHorizontalMirroring() {
		setNameTables(0, 0, 1, 1);
	}

	private static final void setSingleScreenLow() {
		setNameTables(0, 0, 0, 0);
	}

	private static final void setSingleScreenHigh() {
		setNameTables(1, 1, 1, 1);
	}

	private static final void setFourScreen() {
		setNameTables(0, 1, 2, 3);
	}

	private static final void setChrBanks(int bank0, int bank1, int bank2,
			int bank3, int bank4, int bank5, int bank6, int bank7) {
		setChrBank(0, bank0 << 10);
		setChrBank(1, bank1 << 10);
		setChrBank(2, bank2 << 10);
		setChrBank(3, bank3 << 10);
		setChrBank(4, bank4 << 10);
		setChrBank(5, bank5 << 10);
		setChrBank(6, bank6 << 10);
		setChrBank(7, bank7 << 10);
	}

	private static final void setChrBank(int slot, int value) {
		// With chrSize 0 the slots are left unchanged.
		if (chrSize == 0) return;
		// chrSize is treated as a power-of-two size. For example, chrSize 8192 and bank 9
		// give 9216 & 8191 = 1024.
		int masked = value & chrSize - 1;
		chrBanks[slot] = 4096 + masked;
		// 1K of pattern bytes fills 512 chars of tileCache (16 bytes but 8 chars per tile), so the
		// byte offset is halved.
		tileRowOffsets[slot] = masked >> 1;
	}

	private static final void setChrRamBank(int slot, int value) {
		int bank = value & 7;
		chrBanks[slot] = 4096 + (bank << 10);
		tileRowOffsets[slot] = bank << 9;
	}

	/**
	 * Field order and widths must match loadMapperState exactly. The block after the first seven bytes
	 * depends on mapNumber, so mapNumber must hold the same value when the state is loaded.
	 */
	private static void saveMapperState(ByteArrayOutputStream stream) {
		stream.write(irqEnabled ? 1 : 0);
		stream.write(irqCounter >> 0 & 0xFF);
		stream.write(irqCounter >> 8 & 0xFF);
		stream.write(irqReload >> 0 & 0xFF);
		stream.write(irqReload >> 8 & 0xFF);
		stream.write(noiseLength & 0xFF);
		stream.write(prgRamEnabled ? 1 : 0);
		switch (mapNumber) {
			case 1:
				stream.write(mmc1Registers[0] & 0xFF);
				stream.write(mmc1Registers[1] & 0xFF);
				stream.write(mmc1Registers[2] & 0xFF);
				stream.write(mmc1Registers[3] & 0xFF);
				stream.write(mmc1ShiftCount & 0xFF);
				stream.write(mmc1ShiftRegister & 0xFF);
				break;
			case 4:
				stream.write(chrInvert ? 1 : 0);
				stream.write(prgSwap ? 1 : 0);
				stream.write(bankRegister & 0xFF);
				stream.write(chrBankA & 0xFF);
				stream.write(chrBankB & 0xFF);
				stream.write(chrBankC & 0xFF);
				stream.write(chrBankD & 0xFF);
				stream.write(chrBankE & 0xFF);
				stream.write(chrBankF & 0xFF);
				stream.write(prgBankA & 0xFF);
				stream.write(prgBankB & 0xFF);
				break;
		}
	}

	private static void loadMapperState(ByteArrayInputStream stream) {
		irqEnabled = stream.read() != 0;
		irqCounter = stream.read() << 0 & 0xFF;
		irqCounter |= stream.read() << 8 & 0xFF00;
		irqReload = stream.read() << 0 & 0xFF;
		irqReload |= stream.read() << 8 & 0xFF00;
		noiseLength = stream.read() & 0xFF;
		prgRamEnabled = stream.read() != 0;
		switch (mapNumber) {
			case 1:
				mmc1Registers[0] = stream.read() & 0xFF;
				mmc1Registers[1] = stream.read() & 0xFF;
				mmc1Registers[2] = stream.read() & 0xFF;
				mmc1Registers[3] = stream.read() & 0xFF;
				mmc1ShiftCount = stream.read() & 0xFF;
				mmc1ShiftRegister = stream.read() & 0xFF;
				break;
			case 4:
				chrInvert = stream.read() != 0;
				prgSwap = stream.read() != 0;
				bankRegister = stream.read() & 0xFF;
				chrBankA = stream.read() & 0xFF;
				chrBankB = stream.read() & 0xFF;
				chrBankC = stream.read() & 0xFF;
				chrBankD = stream.read() & 0xFF;
				chrBankE = stream.read() & 0xFF;
				chrBankF = stream.read() & 0xFF;
				prgBankA = stream.read() & 0xFF;
				prgBankB = stream.read() & 0xFF;
				break;
		}
	}

//---------------------------------------------------------------------------------------
// mapper setup, registers, IRQ counters and display layout
//---------------------------------------------------------------------------------------
   public boolean extraFlag = false;
   private int tickCounter = 0;
   private int stateCounter = 0;

   private static final void setupMapper() {
      irqEnabled = false;
      irqCounter = 0;
      irqReload = 0;
      prgRamEnabled = batteryBacked;
      hasMapperIrq = false;
      // Size in 8K units, e.g. 32768 gives 4; prgBankCount - 2 and prgBankCount - 1 are always the
      // last two units.
      prgBankCount = prgSize >> 13;
      chrBankCount = chrSize >> 10;
      switch(mapNumber) {
      case 0:
         if (prgBankCount > 2) {
            setPrgBanks(0, 1, 2, 3);
         } else if (prgBankCount > 1) {
            setPrgBanks(0, 1, 0, 1);
         } else {
            setPrgBanks(0, 0, 0, 0);
         }

         if (chrBankCount > 0) {
            setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
         }
         break;
      case 1:
         mmc1ShiftCount = 0;
         mmc1ShiftRegister = 0;
         mmc1Registers[0] = 12;
         mmc1Registers[1] = 0;
         mmc1Registers[2] = 0;
         mmc1Registers[3] = 0;
         setPrgBanks(0, 1, prgBankCount - 2, prgBankCount - 1);
         setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
         break;
      case 2:
         setPrgBanks(0, 1, prgBankCount - 2, prgBankCount - 1);
         break;
      case 3:
         setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
         if (prgBankCount > 2) {
            setPrgBanks(0, 1, 2, 3);
         } else {
            setPrgBanks(0, 1, 0, 1);
         }
         break;
      case 4:
         hasMapperIrq = true;
         if (chrBankCount > 0) {
            chrBankA = 0;
            chrBankB = 2;
            chrBankC = 4;
            chrBankD = 5;
            chrBankE = 6;
            chrBankF = 7;
            updateChrBanks();
         } else {
            chrBankF = 0;
            chrBankE = 0;
            chrBankD = 0;
            chrBankC = 0;
            chrBankB = 0;
            chrBankA = 0;
         }

         setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
         prgBankA = 0;
         prgBankB = 1;
         updatePrgBanks();
         chrInvert = false;
         prgSwap = false;
         bankRegister = 0;
         break;
      case 6:
         hasMapperIrq = true;
         setPrgBanks(0, 1, 14, 15);
         if (chrBankCount > 0) {
            setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
         } else {
            setChrRamBank(0, 0);
            setChrRamBank(1, 1);
            setChrRamBank(2, 2);
            setChrRamBank(3, 3);
            setChrRamBank(4, 4);
            setChrRamBank(5, 5);
            setChrRamBank(6, 6);
            setChrRamBank(7, 7);
         }
         break;
      case 7:
         setPrgBanks(0, 1, 2, 3);
         break;
      case 8:
         setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
         setPrgBanks(0, 1, 2, 3);
         break;
      case 11:
         setChrBanks(0, 1, 2, 3, 4, 5, 6, 7);
         setPrgBanks(0, 1, 2, 3);
         setVerticalMirroring();
         break;
      case 15:
         setPrgBanks(0, 1, 2, 3);
      }

   }

   private static final void writeMapperRegister(int addr, int data) {
      switch(mapNumber) {
      case 1:
         // Serial port: bit 7 resets, otherwise one bit is shifted in per write until five are collected
         if ((data & 128) != 0) {
            mmc1Registers[0] |= 12;
            mmc1ShiftRegister = mmc1Registers[addr >> 13 & 3];
            mmc1ShiftCount = 5;
         } else {
            mmc1ShiftRegister |= (data & 1) << mmc1ShiftCount;
            ++mmc1ShiftCount;
         }

         if (mmc1ShiftCount == 5) {
            mmc1Registers[addr >> 13 & 3] = mmc1ShiftRegister;
            mmc1ShiftCount = 0;
            mmc1ShiftRegister = 0;
            int base = prgBankCount == 64 ? (mmc1Registers[1] & 16) << 1 : 0;
            switch(mmc1Registers[0] & 3) {
            case 1:
               setSingleScreenHigh();
               break;
            case 2:
               setVerticalMirroring();
               break;
            case 3:
               setHorizontalMirroring();
               break;
            default:
               setSingleScreenLow();
            }

            int slot;
            if ((mmc1Registers[0] & 8) == 0) {
               // In 32K mode four consecutive 8K units are used; register 3 = 5 gives units 8 to
               // 11 (plus base).
               slot = ((mmc1Registers[3] & 14) << 1) + base;
               setPrgBanks(slot + 0, slot + 1, slot + 2, slot + 3);
            } else {
               slot = ((mmc1Registers[3] & 15) << 1) + base;
               if ((mmc1Registers[0] & 4) != 0) {
                  setPrgBanks(slot + 0, slot + 1, prgBankCount - 2, prgBankCount - 1);
               } else {
                  setPrgBanks(0, 1, slot + 0, slot + 1);
               }
            }

            if (chrBankCount != 0) {
               if ((mmc1Registers[0] & 16) != 0) {
                  slot = (mmc1Registers[1] & 31) << 2;
                  int slot2 = (mmc1Registers[2] & 31) << 2;
                  setChrBanks(slot + 0, slot + 1, slot + 2, slot + 3, slot2 + 0, slot2 + 1, slot2 + 2, slot2 + 3);
               } else {
                  slot = (mmc1Registers[1] & 30) << 2;
                  setChrBanks(slot + 0, slot + 1, slot + 2, slot + 3, slot + 4, slot + 5, slot + 6, slot + 7);
               }
            }
         }
         break;
      case 2:
         // Masking with prgBankCount - 1 wraps the bank number only when prgBankCount is a power of
         // two; e.g. 16 units and data 9 give units 18 and 19.
         int base = (data & prgBankCount - 1) << 1;
         setPrgBanks(base + 0, base + 1, prgBankCount - 2, prgBankCount - 1);
         break;
      case 3:
         base = (data & (chrBankCount >> 1) - 1) << 3;
         setChrBanks(base + 0, base + 1, base + 2, base + 3, base + 4, base + 5, base + 6, base + 7);
         break;
      case 4:
         switch(addr & 0xE001) {
         case 32768:
            chrInvert = (data & 128) != 0;
            prgSwap = (data & 64) != 0;
            bankRegister = data & 7;
            updateChrBanks();
            updatePrgBanks();
            break;
         case 32769:
            switch(bankRegister) {
            case 0:
               chrBankA = data & 254;
               updateChrBanks();
               break;
            case 1:
               chrBankB = data & 254;
               updateChrBanks();
               break;
            case 2:
               chrBankC = data;
               updateChrBanks();
               break;
            case 3:
               chrBankD = data;
               updateChrBanks();
               break;
            case 4:
               chrBankE = data;
               updateChrBanks();
               break;
            case 5:
               chrBankF = data;
               updateChrBanks();
               break;
            case 6:
               prgBankA = data;
               updatePrgBanks();
               break;
            case 7:
               prgBankB = data;
               updatePrgBanks();
            }
            break;
         case 40960:
            // Mirroring writes are ignored while fourScreen is set.
            if (!fourScreen) {
               if ((data & 1) != 0) {
                  setHorizontalMirroring();
               } else {
                  setVerticalMirroring();
               }
            }
            break;
         case 40961:
            prgRamEnabled = (data & 128) == 128;
            break;
         case 49152:
            irqCounter = data;
            break;
         case 49153:
            irqReload = data;
            break;
         case 57344:
            irqEnabled = false;
            break;
         case 57345:
            irqEnabled = true;
         }
         break;
      case 6:
         base = (data & 60) >> 1;
         int offset = (data & 3) << 3;
         setPrgBank4(base + 0);
         setPrgBank5(base + 1);
         setChrRamBank(0, offset + 0);
         setChrRamBank(1, offset + 1);
         setChrRamBank(2, offset + 2);
         setChrRamBank(3, offset + 3);
         setChrRamBank(4, offset + 4);
         setChrRamBank(5, offset + 5);
         setChrRamBank(6, offset + 6);
         setChrRamBank(7, offset + 7);
         break;
      case 7:
         base = (data & 7) << 2;
         setPrgBanks(base + 0, base + 1, base + 2, base + 3);
         if ((data & 16) != 0) {
            setSingleScreenHigh();
         } else {
            setSingleScreenLow();
         }
         break;
      case 8:
         int low = (data & 248) >> 0;
         int bank = (data & 7) << 1;
         setPrgBank4(bank + 0);
         setPrgBank5(bank + 1);
         setChrBanks(low + 0, low + 1, low + 2, low + 3, low + 4, low + 5, low + 6, low + 7);
         break;
      case 11:
         low = (data & 1) << 2;
         int high = (data & 112) >> 1;
         setPrgBanks(low + 0, low + 1, low + 2, low + 3);
         setChrBanks(high + 0, high + 1, high + 2, high + 3, high + 4, high + 5, high + 6, high + 7);
         break;
      case 15:
         base = (data & 63) << 1;
         switch(addr) {
         case 0x8000:
            if ((data & 128) != 0) {
               setPrgBanks(base + 1, base + 0, base + 3, base + 2);
            } else {
               setPrgBanks(base + 0, base + 1, base + 2, base + 3);
            }

            if ((data & 64) != 0) {
               setHorizontalMirroring();
            } else {
               setVerticalMirroring();
            }
            break;
         case 0x8001:
            if ((data & 128) != 0) {
               setPrgBank6(base + 1);
               setPrgBank7(base + 0);
            } else {
               setPrgBank6(base + 0);
               setPrgBank7(base + 1);
            }
            break;
         case 0x8002:
            if ((data & 128) != 0) {
               setPrgBanks(base + 1, base + 1, base + 1, base + 1);
            } else {
               setPrgBanks(base + 0, base + 0, base + 0, base + 0);
            }
            break;
         case 0x8003:
            if ((data & 128) != 0) {
               setPrgBank6(base + 1);
               setPrgBank7(base + 0);
            } else {
               setPrgBank6(base + 0);
               setPrgBank7(base + 1);
            }

            if ((data & 64) != 0) {
               setHorizontalMirroring();
            } else {
               setVerticalMirroring();
            }
         }
      }

   }

   private static final void writeExtendedRegister(int addr, int data) {
      switch(mapNumber) {
      case 6:
         switch(addr) {
         case 17150:
            if ((data & 16) != 0) {
               setSingleScreenHigh();
            } else {
               setSingleScreenLow();
            }
            break;
         case 17151:
            if ((data & 16) != 0) {
               setHorizontalMirroring();
            } else {
               setVerticalMirroring();
            }
            break;
         case 17665:
            irqEnabled = false;
            break;
         case 17666:
            irqCounter = (irqCounter & 0xFF00) | data & 255;
            break;
         case 17667:
            irqCounter = (irqCounter & 255) | data << 8;
            irqEnabled = true;
         }
      }

   }

   // Returns 0 when the mapper raises an interrupt on this line, -1 otherwise
   private static final int tickIrqCounter(int line) {
      switch(mapNumber) {
      case 4:
         if (irqEnabled && line < 240 && (ppuMask & 24) != 0) {
            --irqCounter;
            if (irqCounter < 0) {
               irqCounter = irqReload;
               return 0;
            }
         }
         break;
      case 6:
         if (irqEnabled) {
            irqCounter += 133;
            if (irqCounter >= 65535) {
               irqCounter = 0;
               return 0;
            }
         }
         break;
      case 69:
         if (irqEnabled) {
            if (irqCounter <= 133) {
               irqCounter = 0;
               return 0;
            }

            irqCounter -= 133;
         }
      }

      return -1;
   }

   private static final void updatePrgBanks() {
      if (prgSwap) {
         // When set, the fixed second-to-last unit comes first and the switchable unit prgBankA
         // moves to the third position.
         setPrgBanks(prgBankCount - 2, prgBankB, prgBankA, prgBankCount - 1);
      } else {
         setPrgBanks(prgBankA, prgBankB, prgBankCount - 2, prgBankCount - 1);
      }

   }

   private static final void updateChrBanks() {
      if (chrBankCount != 0) {
         if (chrInvert) {
            setChrBanks(chrBankC, chrBankD, chrBankE, chrBankF, chrBankA, chrBankA + 1, chrBankB, chrBankB + 1);
         } else {
            setChrBanks(chrBankA, chrBankA + 1, chrBankB, chrBankB + 1, chrBankC, chrBankD, chrBankE, chrBankF);
         }
      } else if (chrInvert) {
         setChrRamBank(0, chrBankC);
         setChrRamBank(1, chrBankD);
         setChrRamBank(2, chrBankE);
         setChrRamBank(3, chrBankF);
         setChrRamBank(4, chrBankA + 0);
         setChrRamBank(5, chrBankA + 1);
         setChrRamBank(6, chrBankB + 0);
         setChrRamBank(7, chrBankB + 1);
      } else {
         setChrRamBank(0, chrBankA + 0);
         setChrRamBank(1, chrBankA + 1);
         setChrRamBank(2, chrBankB + 0);
         setChrRamBank(3, chrBankB + 1);
         setChrRamBank(4, chrBankC);
         setChrRamBank(5, chrBankD);
         setChrRamBank(6, chrBankE);
         setChrRamBank(7, chrBankF);
      }

   }

   private synchronized void rebuildDisplayLayout() {
      this.threadControl(1);
      rowMap = null;
      columnMap = null;
      rowOffsets = null;
      columnOffsets = null;
      frameBuffer = null;
      lineBuffers = null;
      System.gc();
      this.setFullScreenMode(scaleMode <= 1 ? forceFullScreen || disabledModeFullScreen : true);
      // MicroEmulator's GameCanvas makes a new off-screen buffer when the mode changes.
      this.graphics = this.getGraphics();
      canvasHeight = this.getHeight();
      canvasWidth = this.getWidth();
      this.graphics.setColor(64, 64, 64);
      this.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
      if (scaleMode <= 1 && !forceFullScreen) {
         gameWidth = orientation == 0 ? (canvasWidth > 256 ? 256 : canvasWidth) : (canvasHeight > 256 ? 256 : canvasHeight);
         gameHeight = gameWidth * 240 / 256;
      } else {
         gameWidth = orientation == 0 ? (canvasWidth > 256 ? 256 : canvasWidth) : (canvasHeight > 256 ? 256 : canvasHeight);
         gameHeight = orientation == 0 ? (canvasHeight > 240 ? 240 : canvasHeight) : (canvasWidth > 240 ? 240 : canvasWidth);
      }

      // Margins centre the picture; e.g. a 240x320 canvas with orientation 0 gives width 240,
      // height 225, screenX 0, screenY 47. Other orientations swap width and height.
      if (orientation == 0) {
         screenX = (canvasWidth - gameWidth) / 2;
         screenY = (canvasHeight - gameHeight) / 2;
         displayWidth = gameWidth;
         screenWidth = gameWidth;
         screenHeight = gameHeight;
      } else {
         screenX = (canvasWidth - gameHeight) / 2;
         screenY = (canvasHeight - gameWidth) / 2;
         displayWidth = gameHeight;
         screenWidth = gameHeight;
         screenHeight = gameWidth;
      }

      if (scaleMode <= 1) {
         // Source line/column for each screen pixel, in hundredths; row 0 truncates, row 1 rounds
         rowMap = new int[2][gameHeight];
         columnMap = new int[2][gameWidth];
         int rowStep = 24000 / gameHeight;
         int colStep = 25600 / gameWidth;

         for(int row = 0; row < gameHeight; ++row) {
            rowMap[0][row] = row * rowStep / 100;
            rowMap[1][row] = (row * rowStep + 50) / 100;
         }

         for(int col = 0; col < gameWidth; ++col) {
            columnMap[0][col] = col * colStep / 100;
            columnMap[1][col] = (col * colStep + 50) / 100;
         }
      }

      this.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSizes[this.fontIndex]));
      frameBuffer = new int[gameWidth * gameHeight];

      int k;
      for(k = 0; k < dirtyLines.length; ++k) {
         dirtyLines[k] = scaleMode >= 2;
      }

      for(k = 0; k < columnMask.length; ++k) {
         columnMask[k] = scaleMode >= 2;
      }

      switch(scaleMode) {
      case 0:
         rowOffsets = new int[SCREEN_HEIGHT];
         columnOffsets = new int[256];

         for(k = 0; k < gameHeight; ++k) {
            dirtyLines[rowMap[0][k]] = true;
            if (orientation == 0) {
               rowOffsets[rowMap[0][k]] = k * gameWidth;
            }

            if (orientation == 1) {
               rowOffsets[rowMap[0][k]] = gameHeight - 1 - k;
            }

            if (orientation == 2) {
               rowOffsets[rowMap[0][k]] = k;
            }
         }

         for(k = 0; k < gameWidth; ++k) {
            columnMask[columnMap[0][k]] = true;
            if (orientation == 0) {
               columnOffsets[columnMap[0][k]] = k;
            }

            if (orientation == 1) {
               columnOffsets[columnMap[0][k]] = k * gameHeight;
            }

            if (orientation == 2) {
               columnOffsets[columnMap[0][k]] = (gameWidth - 1 - k) * gameHeight;
            }
         }
         break;
      case 1:
         for(k = 0; k < gameHeight; ++k) {
            dirtyLines[rowMap[0][k]] = true;
            dirtyLines[rowMap[1][k]] = true;
         }

         for(k = 0; k < gameWidth; ++k) {
            columnMask[columnMap[0][k]] = true;
            columnMask[columnMap[1][k]] = true;
         }

         lineBuffers = new byte[SCREEN_HEIGHT][256];

         for(k = 0; k < SCREEN_HEIGHT; ++k) {
            for(int l = 0; l < 256; ++l) {
               lineBuffers[k][l] = 63;
            }
         }
         break;
      case 2:
      case 3:
         finishFrame(0);
         break;
      default:
         break;
      }

      if (this.clipOverscan) {
         // Skip the top and bottom eight lines
         for(k = 0; k < 8; ++k) {
            dirtyLines[239 - k] = false;
            dirtyLines[k] = false;
         }
      }

      this.threadControl(2);
   }

//---------------------------------------------------------------------------------------
// drawing, keys and sound
//---------------------------------------------------------------------------------------

    private static byte[] dataBytes;

    // User interface

    public boolean midiReady = false;
    public int messageDuration = 2000;

    // Drawing

    private final void finishFrame(int frame) {
        int[] pixels = frameBuffer;
        switch (scaleMode) {
            case 1:
                byte[][] lines = lineBuffers;
                int[][] indexes = rowMap;
                int[][] columns = columnMap;
                int[] palette = halfColors;
                switch (orientation) {
                    case 0:
                        for (int y = 0; y < gameHeight; y++)
                            for (int x = 0; x < gameWidth; x++) {
                                int c0 = palette[lines[indexes[0][y]][columns[0][x]]];
                                int c1 = palette[lines[indexes[1][y]][columns[1][x]]];
                                // The two samples are summed with plain integer addition, so
                                // halfColors entries must be small enough per channel that the sum
                                // never carries from one color byte into the next.
                                pixels[y * gameWidth + x] = c0 + c1;
                            }
                        break;
                    case 1:
                        for (int y = 0; y < gameHeight; y++)
                            for (int x = 0; x < gameWidth; x++) {
                                int c0 = palette[lines[indexes[0][y]][columns[0][x]]];
                                int c1 = palette[lines[indexes[1][y]][columns[1][x]]];
                                pixels[x * gameHeight + (gameHeight - 1 - y)] = c0 + c1;
                            }
                        break;
                    case 2:
                        for (int y = 0; y < gameHeight; y++)
                            for (int x = 0; x < gameWidth; x++) {
                                int c0 = palette[lines[indexes[0][y]][columns[0][x]]];
                                int c1 = palette[lines[indexes[1][y]][columns[1][x]]];
                                pixels[(gameWidth - 1 - x) * gameHeight + y] = c0 + c1;
                            }
                        break;
                    default:
                        break;
                }
                graphics.drawRGB(pixels, 0, displayWidth, screenX, screenY, screenWidth, screenHeight, false);
                drawOverlay();
                flushGraphics();
                return;
            case 2:
                // Follow the average position of the sprites that moved
                byte[] oamData = oam;
                if (frame % (frameRates[fpsLimitIndex] / frameDivider) == 0) // Update regularly
                {
                    int maxY = clipOverscan ? 223 : 239;
                    int minY = clipOverscan ? 8 : 0;
                    int sumX = 0, sumY = 0, sumYc = 0, sumXc = 0, count = 0;
                    for (int s = 0; s < 64; s++) {
                        int sy = (0xff & oamData[s * 4]) + 1;
                        int sx = 0xff & oamData[s * 4 + 3];
                        if (sy < 240) {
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
                        avgY = 120;
                        avgX = 128;
                    }
                    targetLeft = avgX - gameWidth / 2;
                    targetTop = avgY - gameHeight / 2;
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
            case 3:
                // Shift the view towards the direction the background scrolls
                if (frame % (frameRates[fpsLimitIndex] / frameDivider) == 0) // Update regularly
                {
                    int maxY = clipOverscan ? 223 : 239;
                    int minY = clipOverscan ? 8 : 0;
                    int baseX = 0, baseY = 0, targetY = 120, targetX = 128, tileX = (vramAddrTemp & 31) << 3 | fineX,
                            tileY = (vramAddrTemp & 0x3E0) >> 2 | (vramAddrTemp & 0x7000) >> 12;
                    int dx = tileX - lastScrollX, dy = tileY - lastScrollY;
                    if (dx > 0)
                        targetX = 130 + 61;
                    if (dy > 0)
                        targetY = 120 + 59;
                    if (dx < 0)
                        targetX = (0 + targetX) / 2;
                    if (dy < 0)
                        targetY = (0 + targetY) / 2;
                    lastScrollX = tileX;
                    lastScrollY = tileY;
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
        if (showMessages && System.currentTimeMillis() - messageTime < messageDuration) {
            graphics.setColor(messageColors[messageColorIndex]);
            graphics.drawString(message, screenX + 1, screenY + 1, 0);
        } else if (showFps) {
            long now, elapsed = ((now = System.currentTimeMillis()) - lastFrameTime) / frameDivider;
            lastFrameTime = now;
            fps = 1020 / Math.max(elapsed, 1);
            graphics.setColor(fps < 25 ? 0xff0000 :
                    (fps < 50 ? 0xffff00 : 0x00ff00));
            graphics.drawString("FPS: " + fps, screenX + 1, screenY + 1, 0);
        }
    }

    // Keys pressed & released

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case KEY_NUM1:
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
                // The key cycles scaleMode through 0..3 only; mode 4, "Disabled", is never
                // reached from here.
                if (++scaleMode > 3)
                    scaleMode = 0;
                rebuildDisplayLayout();
                setMessage("Camera: " + scaleModes[scaleMode]);
            } else if (keyBindings[orientation][index] == 10) {
                forceFullScreen = !forceFullScreen; // Fullscreen
                // In mode 4 the fullscreen toggle also sets disabledModeFullScreen to the new
                // fullscreen state.
                if (scaleMode == 4)
                    disabledModeFullScreen = forceFullScreen;
                rebuildDisplayLayout();
                setMessage("Scale: " + (forceFullScreen ? "Fullscreen" : "Windowed"));
            } else if (keyBindings[orientation][index] == 11) {
                // Cycles through 0..2, one value per keyBindings row and finishFrame rotation.
                if (++orientation > 2)
                    orientation = 0;
                // In mode 4, wrapping back to orientation 0 also flips drawWholeFrames.
                if (scaleMode == 4 && orientation == 0)
                    drawWholeFrames = !drawWholeFrames;
                rebuildDisplayLayout();
                setMessage("Rotation");
            }
            saveSettings();
        }
        return 0;
    }

    // MIDI

    private final void updateSoundChip() {
        if (!midiReady) {
            midiReady = initMidi();
            int index = 0;
            for (int row = 0; row < 100; row++)
                for (int k = 0; k < noteTable[row][0]; k++)
                    expandedNotes[index++] = noteTable[row][1];
        }
        if (midiReady && soundEnabled) {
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

    private static int stepParity;
    private static int envelopeDivider1;
    private static int sweepDivider1;
    private static int envelopeDivider2;
    private static int sweepDivider2;

    // Playing

    private final void playTick() {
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
                int volume, period = channelRegisters[0] & 0x0F;
                if (--envelopeDivider1 < 0) {
                    envelopeDivider1 = period;
                    if (--envelope1 < 0)
                        envelope1 = ((channelRegisters[0] & 0x20) != 0) ? 15 : 0;
                }
                volume = ((channelRegisters[0] & 0x10) != 0) ? period : envelope1;
                if (period1 < 8 || period1 > maxPeriods[sweepShift1])
                    stopNote(0x00);
                else {
                    if ((channelRegisters[0x1] & 0x80) != 0 && sweepShift1 != 0) {
                        if (stepParity == 0)
                            sweepDivider1--;
                        if (sweepDivider1 < 0) {
                            sweepDivider1 = (channelRegisters[0x1] & 0x70) >> 4;
                            if ((channelRegisters[0x1] & 0x08) != 0) {
                                period1 -= (period1 >> sweepShift1);
                            } else {
                                period1 += (period1 >> sweepShift1);
                            }
                        }
                    }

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
        if ((activeVoices & 0x04) != 0 && triangleLength > 0 && linearCounter > 0) {
            if ((channelRegisters[0x8] & 0x80) != 0) {
                if (frameStep == 0)
                    triangleLength--;
            } else
                linearCounter--;

            if (trianglePeriod >= 8)
                playNote(0x02, expandedNotes[trianglePeriod] - 24, 15);
        } else
            stopNote(0x02);
    }

    private static void playNote(int voice, int note, int velocity) {
        if (note != lastNotes[voice] && lastNotes[voice] != 0)
            noteOff(voice, lastNotes[voice]);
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

    // MIDI

    private static final boolean initMidi() {
        try {
            midiPlayer = Manager.createPlayer("device://midi");
            midiPlayer.prefetch();
            midiControl = (MIDIControl) midiPlayer.getControl(
                    "javax.microedition.media.control.MIDIControl");
        } catch (Exception ex) {
        }
        if (midiControl != null) {
            return true;
        } else {
            // A player left without a control is closed, so the next try makes a fresh one.
            if (midiPlayer != null) midiPlayer.close();
            return false;
        }
    }

    private static final void sendProgramChange(int channel, int inst) {
        midiControl.shortMidiEvent(0xC0 | channel, inst, 0);
    }

    private static final void noteOn(int channel, int num, int velo) {
        midiControl.shortMidiEvent(0x90 | channel, num, velo);
    }

    private static final void noteOff(int channel, int num) {
        midiControl.shortMidiEvent(0x80 | channel, num, 0);
    }
}
