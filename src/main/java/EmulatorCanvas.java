import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.rms.RecordStore;

public final class EmulatorCanvas extends GameCanvas implements Runnable {

  private static final int SCREEN_HEIGHT = 240;
  private static final int MAX_CHR_BANKS = 12;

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
   * Maps a 4-bit level 0..15 to a velocity 0..127.
   */
  private final static int[] velocityTable = new int[] {0,32,46,56,65,73,80,86,92,98,103,108,113,118,122,127};

  public static final String[] scaleModes = {
    "Scale LQ", "Scale HQ", "Dynamic", "Static", "Disabled"
  };
  private static final int[] fontSizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
  private static final int[] palette = new int[] {0x00ffffff, 0x00ffff00, 0x0000ffff, 0x000000ff};
  private static final int[] frameRates = new int[] {30, 60, 90};
  /**
   * Each row holds exactly 22 entries, one per slot of a channelData row.
   */
  public static final byte[][] defaultSettings = {
    {7, 3, 2, 1, 8, 8, 8, 5, 10, 4, 11, 2, 6, 1, 7, 3, 7, 9, 7, 8, 7, 8},
    {2, 1, 3, 7, 8, 0, 0, 0, 10, 0, 11, 0, 0, 0, 0, 0, 0, 9, 7, 8, 7, 8},
    {1, 2, 7, 3, 8, 0, 0, 0, 10, 0, 11, 0, 0, 0, 0, 0, 0, 9, 7, 8, 7, 8}
  };

  public static boolean fastForward = false;
  private static byte[] vram;
  private Graphics graphics;
  private static nescube host;
  public boolean debugMode = false;
  public String gameName = null;
  public int autoSaveMillis = 2000;
  public static boolean fastForward2 = false;
  public boolean showFps = false;
  public static boolean muted = false;
  public static boolean frameSkip = false;
  public boolean drawSprites = false;
  public boolean compact = false;
  public int frameDivider = 0;
  public int autoRewindLevel = 0;
  public int frameDelayMs = 0;
  public boolean backgroundEnabled = false;
  public boolean debugOverlay = false;
  public boolean interlaced = false;
  public boolean clipLeft = false;
  public int contrast = 0;
  public int padInstrument = 0;
  public static boolean forceFullScreen = false;
  public int masterVolume = 0;
  public int brightness = 0;
  public int fpsLimitIndex = 0;
  public static int cameraMode = 0;
  public static int orientation = 0;
  public String appName = null;
  public boolean debugMode2 = false;
  public boolean autoStart = false;
  public boolean autoLoad = false;
  public boolean keyUp = false;
  public int messageColorIndex = 0;
  public int fontIndex = 0;
  public boolean disableFilter = false;
  public boolean debugMode3 = false;
  public byte[][] channelData = new byte[3][22];

  private boolean paused = false;
  private boolean halted = false;
  private Thread gameThread = new Thread(this);
  /**
   * This reads keyUp while fields are still being initialised, so it is always false here. The
   * first saveSettings that sees keyUp set therefore reloads instead of writing the per-game
   * record.
   */
  private boolean initialized = keyUp;

  public static int bufferMask = 0;
  public static int cycleCount = 0;
  private static byte[] patternData;

  private static int chrBanks2 = 0;
  private static int dotCounter = 0;
  private int accumulator = 0, indexX = 0;
  private int cycleCounter = 0, frameCounter = 0;
  private int bufferedData = 0;
  private int programCounter = 0, cycleBudget = 0;
  private int pendingCycles;
  private int pendingLines;

  private static int bankOffset = 0;
  private static int bankOffsetAlt = 0;
  private static int vramAddrTemp = 0;
  private static int vramAddr = 0;
  private static byte[] spriteRam = new byte[256];
  private static byte[] paletteRam = new byte[32];
  private static int fineX = 0;
  private static int scrollY = 0;
  private static int ppuCtrl = 0;
  private static int ppuMask = 0;
  private static int spriteAddr = 0;
  private static boolean latchToggle = false;
  private static int dataBus = 0;
  private static int readLatch = 0;

  private static int addressStep = 1;
  private static char[][] bitReverseTable = new char[2][256];
  private static char[] bitTable;
  private static int[] lineBuffer = new int[240];

  static {
    // row 0 spreads the bits of each byte to the even bit positions, row 1 to the odd ones
    for (int i = 0; i < 256; i++) {
      // Example: i = 0b1011 gives 0b01000101 (0x45). For i = 0xFF the entry is 0x5555, which fits
      // in a char.
      bitReverseTable[0][i] = (char) (i & 1 | (i & 2) << 1 | (i & 4) << 2 | (i & 8) << 3 | (i & 0x10) << 4 | (i & 0x20) << 5
          | (i & 0x40) << 6 | (i & 0x80) << 7);
      // Row 1 holds the same values shifted one bit up, e.g. 0x45 becomes 0x8A, with a maximum of
      // 0xAAAA. OR-ing row 0 of one byte with row 1 of another interleaves their bits without
      // overlap.
      bitReverseTable[1][i] = (char) (bitReverseTable[0][i] << 1);
    }
  }

  private static int chrOffset = 0;
  private static int chrBase = 0;

  private static int[] bankTable = new int[8];

  private static int[] chrBanks = new int[MAX_CHR_BANKS];
  private static int[] tileRowOffsets = new int[8];

  public static boolean cgbEnabled, pulseEnabled, batteryBacked;
  public static boolean hasTrainer;
  public static int mapNumber;

  private static int[] channelVolumes = new int[8];

  private static int savedFlags;
  private static int savedLatch;
  private static boolean dmcIrq;
  private static boolean flipVertical;
  private static int pendingBank;
  private static int chrBankA;
  private static int chrBankB;
  private static int chrBankC;
  private static int chrBankD;
  private static int chrBankE;
  private static int chrBankF;
  private static int nameTableA;
  private static int nameTableB;
  private static boolean irqEnabled;
  private static int irqCounter;
  private static int irqReload;
  private static int noiseLength;
  private static boolean pulse1Enabled;
  private static boolean bankSwitchEnabled;
  private static int chrBankCount;
  private static int dmcCounter;
  private static boolean[] columnMask = new boolean[256];
  private static boolean[] dirtyLines = new boolean[SCREEN_HEIGHT];
  private static int[] cgbColors = new int[4 * 32];
  private static int[] palette2 = new int[4 * 32];
  private static int[] colorLut = new int[32];
  private static byte[][] chrPages;
  private static int canvasHeight = 0;
  private static int canvasWidth = 0;
  private static int gameHeight = 0;
  private static int gameWidth = 0;
  private static int[][] indexA;
  private static int[][] columnMap;
  private static int[] frameBuffer;
  private static int[] rowOffsets;
  private static int[] columnOffsets;
  private static int displayWidth;
  private static int frameSkipCounter;
  private static int hitFlags;
  private static int irqLine;
  private static int nmiLine;
  private static int clipMinX = 0;
  private static int bottomEdge = 0;
  private static int ppuStatusReg = clipMinX;
  private static int clipMinY = 0;
  private static int clipMaxY = 0;
  private static int addrReg = clipMinY;

  private static int[] prevSamplesA = new int[64];
  private static int[] prevSamplesB = new int[64];
  private static int lastBitsX = 0;
  private static int lastBitsY = 0;

  private long lastFrameTime = System.currentTimeMillis();
  private long lastFrameTime2 = 0;
  private long fps = 0;
  private String message = "";

  private static boolean frameFlip1Enabled = false, frameFlip2Enabled = false;
  private static int frameToggleBits = 0;
  private static int loadSlot = 0;

  private static byte[] expandedNotes = new byte[256 * 8];
  private static int[] lastVelocities = new int[16];
  private static int[] lastNotes = new int[16];

  private static MIDIControl midiControl = null;
  private static Player midiPlayer = null;

  private static int[] channelRegisters = new int[16];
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
  private static int ppuReadBuffer = 0;

  private final static byte[] lengthTable = new byte[] {
    5, 127, 10, 1, 19, 2, 40, 3, 80, 4, 30, 5, 7, 6, 13, 7,
    6, 8, 12, 9, 24, 10, 48, 11, 96, 12, 36, 13, 8, 14, 16, 15
  };

  private final static int[] dacTable = new int[] {
    1023, 1365, 1638, 1820, 1927, 1985, 2016, 2032
  };


  public EmulatorCanvas(nescube host) {
    // false keeps key events delivered to the canvas. getGraphics returns the GameCanvas
    // off-screen buffer.
    super(false);
    graphics = getGraphics();
    EmulatorCanvas.host = host;

    loadSettings();
    updateInstruments();
  }

//---------------------------------------------------------------------------------------
// pauses the emulation thread while not in view
//---------------------------------------------------------------------------------------

  public final void showNotify() {
    // fastForward is set by loadGame and resume and cleared by reportError, so the thread restarts
    // only after a successful load or resume.
    if (fastForward) {
      updateInstruments();
      threadControl(0);
    }
    System.gc();
  }

  public final void hideNotify() {
    threadControl(1);
    stopAllChannels();
    System.gc();
  }

  /**
   * Action 1 sets halted and blocks in join until the thread ends. paused records whether a thread
   * was running, so action 2 restarts only a thread that action 1 stopped. Action 0 starts a
   * thread whenever none is alive. A fresh Thread is created each time because a Java Thread can
   * only be started once.
   */
  private final void threadControl(int action) {
    switch(action) {
      case 1: {
        paused = gameThread.isAlive();
        if (paused) {
          halted = true;
          try {
            gameThread.join();
          } catch (InterruptedException _ex) {
          }
        }
        break;
      }
      case 2: {
        if (!gameThread.isAlive() && paused) {
          halted = false;
          gameThread = null;
          gameThread = new Thread(this);
          gameThread.start();
        }
        break;
      }
      case 0: {
        if (!gameThread.isAlive()) {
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

  private final void loadSettings(){
    byte[] rec = null, data = null;
    if ((data = readRecord("nescube_nes_emul_set_a")) != null) {
/* 0 */debugMode2 = data[0] != 0;
/* 1 */autoStart = data[1] != 0;
/* 2 */messageColorIndex = data[2] & 0xFF;
/* 3 */fontIndex = data[3] & 0xFF;
/* 4 */autoLoad = data[4] != 0;
/* 5 */keyUp = data[5] != 0;
/* 6 */masterVolume = data[6] & 0xFF;
/* 7 */brightness   = data[7] & 0xFF;
/* 8 */forceFullScreen = data[8] !=0;
/* 9 */fpsLimitIndex = data[9] & 0xFF;
/*10 */cameraMode = data[10] & 0xFF;
/*11 */orientation= data[11] & 0xFF;
/*12....*/        appName= new String(data, 13, data[12]);
      // Record b is 15 single bytes followed by three 22-byte channel blocks at offsets 15, 37 and
      // 59 (15 + 2*22), 81 bytes in all. The global copy is read first. The per-game record
      // replaces it only when keyUp, byte 5 of record a, is set.
      data = readRecord("nescube_nes_emul_set_b");
      // game specific settings, no max size for game name
      rec = readRecord(gameName + "_set_b");
      if (keyUp && rec != null) data = rec;
    } else {
      // default settings
/* 0 */debugMode2 = true;
/* 1 */autoStart = true;
/* 2 */messageColorIndex = 1;
/* 3 */fontIndex = 0;
/* 4 */autoLoad = false;
/* 5 */keyUp = false;
/* 6 */masterVolume = 100;
/* 7 */brightness   = 100;
/* 8 */forceFullScreen = false;
/* 9 */fpsLimitIndex = 1;
/*10 */cameraMode = 0;
/*11 */orientation= 0;
/*12....*/        appName= "Nescube";
    }

    // data is still null here when record a was missing, so both halves fall back to defaults
    // together.
    if (data != null) {
/* 0 */frameDivider = data[0] & 0xFF;
/* 1 */autoRewindLevel = data[1] & 0xFF;
/* 2 */frameDelayMs = data[2] & 0xFF;
/* 3 */drawSprites = data[3] != 0;
/* 4 */compact = data[4] != 0;
/* 5 */frameSkip = data[5] != 0;
/* 6 */muted = data[6] != 0;
/* 7 */contrast = data[7] & 0xFF;
/* 8 */padInstrument = data[8] & 0xFF;
/* 9 */backgroundEnabled =  data[9] != 0;
/*10 */debugOverlay =  data[10] != 0;
/*11 */interlaced =  data[11] != 0;
/*12 */clipLeft =  data[12] != 0;
/*13 */disableFilter =  data[13] != 0;
/*14 */debugMode3 =  data[14] != 0;

/*15....*/
  /*15 */System.arraycopy(data, 15 + 0*channelData[0].length, channelData[0], 0, channelData[0].length);
  /*37 */System.arraycopy(data, 15 + 1*channelData[1].length, channelData[1], 0, channelData[1].length);
  /*59 */System.arraycopy(data, 15 + 2*channelData[2].length, channelData[2], 0, channelData[2].length);
      return;
    }

    // restore default settings
/*  0 */frameDivider = 5;
/*  1 */autoRewindLevel = 2;
/*  2 */frameDelayMs = 0;
/*  3 */drawSprites = false;
/*  4 */compact = true;
/*  5 */frameSkip = false;
/*  6 */muted = false;
/*  7 */contrast = 80;
/*  8 */padInstrument = 73;
/*  9 */backgroundEnabled = false;
/* 10 */debugOverlay = true;
/* 11 */interlaced = true;
/* 12 */clipLeft = true;
/* 13 */disableFilter = false;
/* 14 */debugMode3 = false;

/* 15 */System.arraycopy(defaultSettings[0], 0, channelData[0], 0, channelData[0].length);
/* 37 */System.arraycopy(defaultSettings[1], 0, channelData[1], 0, channelData[1].length);
/* 59 */System.arraycopy(defaultSettings[2], 0, channelData[2], 0, channelData[2].length);

    // This is reached only on the defaults path. The stored path returns at 361, so loadSettings
    // and saveSettings never recurse into each other.
    saveSettings();// store settings, for quick recovery
  }

  private final void saveSettings() {
    ByteArrayOutputStream os1 = null, os2 = null;
    try {
      (os1 = new ByteArrayOutputStream()).write(debugMode2?1:0);
                               os1.write(autoStart?1:0);
                               os1.write(messageColorIndex & 0xFF);
                               os1.write(fontIndex & 0xFF);
                               os1.write(autoLoad?1:0);
                               os1.write(keyUp?1:0);
                               os1.write(masterVolume & 0xFF);
                               os1.write(brightness & 0xFF);
                               os1.write(forceFullScreen?1:0);
                               os1.write(fpsLimitIndex & 0xFF);
                               os1.write(cameraMode & 0xFF);
                               os1.write(orientation & 0xFF);
                               // Byte 12 is the length that loadSettings passes to new String as
                               // the byte count starting at offset 13.
                               os1.write(appName.length());
                               os1.write(appName.getBytes());
                               os1.close();
      writeRecord("nescube_nes_emul_set_a", os1.toByteArray());

      (os2 = new ByteArrayOutputStream()).write(frameDivider & 0xFF);
                              os2.write(autoRewindLevel & 0xFF);
                              os2.write(frameDelayMs & 0xFF);
                              os2.write(drawSprites?1:0);
                              os2.write(compact?1:0);
                              os2.write(frameSkip?1:0);
                              os2.write(muted?1:0);
                              os2.write(contrast & 0xFF);
                              os2.write(padInstrument & 0xFF);
                              os2.write(backgroundEnabled?1:0);
                              os2.write(debugOverlay?1:0);
                              os2.write(interlaced?1:0);
                              os2.write(clipLeft?1:0);
                              os2.write(disableFilter?1:0);
                              os2.write(debugMode3?1:0);

                              os2.write(channelData[0]);
                              os2.write(channelData[1]);
                              os2.write(channelData[2]);
      os2.close();
      writeRecord("nescube_nes_emul_set_b", os2.toByteArray());

      // With keyUp set, the per-game record is written only if keyUp was already set at the
      // previous save. Otherwise loadSettings runs, which then prefers an existing per-game record
      // over the global one just written.
      if(gameName != null && keyUp) //gameName may be null
        if(initialized) {
          //create settings record for the game
          writeRecord(gameName + "_set_b", os2.toByteArray());
        } else loadSettings();
      initialized = keyUp;// mark that we init settings

    } catch(IOException ioe) {
    }
  }

//-------------------------------------------------------
//loading/saving game state
//-------------------------------------------------------

  public final void saveState(int slot){
    // The snapshot is taken with the emulation thread stopped. Action 2 afterwards restarts it
    // only if it had been running.
    threadControl(1);
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      // The layout is 0x2800 bytes of vram, then 8 bank entries of 4 bytes each, low byte first
      // (32 bytes), then CPU, PPU and mapper state. loadState must read in exactly this order.
      os.write(vram, 0, 0x2800);
      for(int i = 0; i < 8; i++) {
        os.write(bankTable[i] >> 0 & 0xFF);
        os.write(bankTable[i] >> 8 & 0xFF);
        os.write(bankTable[i] >> 16 & 0xFF);
        os.write(bankTable[i] >> 24 & 0xFF);
      }
      saveCpuState(os);
      savePpuState(os);
      saveMapperState(os);
      os.close();
      writeRecord(gameName + "_sv" + slot ,os.toByteArray());
      setMessage("State is saved");
    } catch (Exception e){
    }
    threadControl(2);
  }

  public final void loadState(int slot){
    threadControl(1);
    try {
      // A missing slot yields null, and the stream constructor then throws. The catch swallows it,
      // so no message is shown and the state stays untouched.
      byte[] data = readRecord(gameName + "_sv" + slot);
      ByteArrayInputStream is = new ByteArrayInputStream(data);

      is.read(vram, 0, 0x2800);
      for(int i = 0; i < 8; i++) {
        // Little-endian reassembly, e.g. bytes 00 08 00 00 give 0x800.
        bankTable[i] = (is.read() & 0xFF) << 0;
        bankTable[i] |= (is.read() & 0xFF) << 8;
        bankTable[i] |= (is.read() & 0xFF) << 16;
        bankTable[i] |= (is.read() & 0xFF) << 24;
      }
      loadCpuState(is);
      loadPpuState(is);
      loadMapperState(is);
      is.close();
      setMessage("State is loaded");
    } catch (Exception e){
    }
    threadControl(2); 
  }

  private static void writeRecord(String filename, byte[] data){
      RecordStore rs = null;
      try {try{
        // The store is deleted first so it only ever holds the one record just added.
        RecordStore.deleteRecordStore(filename);}catch(Exception e){}
        rs = RecordStore.openRecordStore(filename, true);
        rs.addRecord(data, 0, data.length);
        rs.closeRecordStore();
    } catch (Exception e){
    }
  }

  private static byte[] readRecord(String filename){
      byte[] data = null;
      RecordStore rs = null;
      try {
        rs = RecordStore.openRecordStore(filename, false);
        // In a store holding a single record, getNextRecordID() is 2, so this reads record 1. Any
        // failure returns null.
        data = rs.getRecord(rs.getNextRecordID() - 1);
        rs.closeRecordStore();
      } catch (Exception e) {
      }
    return data;
  }

  public final void reset(){
    setMessage("Reset [map: " + mapNumber + "]");

    for (int i = 0; i < bankTable.length; i++) {
      // Entry i is -(i * 0x2000), and entry 3 adds 0x800. That gives 0, -0x2000, -0x4000, -0x5800,
      // -0x8000 and so on.
      bankTable[i] = i == 3 ? 0x800 - (i << 13) : - (i << 13);
    }
      resetMemory();
      setupRenderState();
      resetControllers();
    resetCpu();
  }

  public final void loadGame(String filename){
    fastForward = true;
    try {
      unloadGame();
      // gameName must be set before loadSettings so the per-game record can be found.
      this.gameName = filename;
      loadSettings();
      loadPalette();
      rebuildDisplayLayout();
      loadRom();
      // reset runs after the ROM is loaded, and autoload of slot 0 runs after reset so the saved
      // state overwrites the fresh one.
      reset();
        if(autoLoad) loadState(0);
    } catch (Exception e) {
      // reportError clears fastForward, so a failed load is not restarted by showNotify.
      reportError(e.toString());
    }
  }

  public final void resume(){
    fastForward = true;
    try {
      loadPalette();
      rebuildDisplayLayout();
      saveSettings();
    } catch (Exception e) {
      reportError(e.toString());
    }
  }

  private static void reportError(String message) {
    // Clearing fastForward keeps showNotify from restarting the thread until loadGame or resume
    // succeeds.
    fastForward = false;
    host.show_error(message);
  }
}
