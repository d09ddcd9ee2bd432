import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class EmulatorCanvas extends GameCanvas implements Runnable {
   public static final String[] scaleModes = new String[]{"Scale LQ", "Scale HQ", "Dynamic", "Static", "Disabled"};
   /**
    * Indexed by fontIndex; 8, 0 and 16 are the small, medium and large sizes of the MIDP Font
    * class.
    */
   private static final int[] fontSizes = new int[]{8, 0, 16};
   private static final int[] speedLevels = new int[]{30, 60, 90};
   public boolean debugMode = false;
   public static boolean fastForward2 = false;
   public boolean drawSprites = false;
   public static boolean muted = false;
   public static boolean frameSkip = false;
   public boolean compact = false;
   public boolean backgroundEnabled = false;
   public boolean debugOverlay = false;
   public boolean interlaced = false;
   public boolean clipLeft = false;
   public static boolean forceFullScreen = false;
   public static int cameraMode = 0;
   public static int orientation = 0;
   public boolean debugMode2 = false;
   public boolean autoStart = false;
   public boolean autoLoad = false;
   public boolean keyUp = false;
   public int fontIndex = 0;
   public boolean extraFlag = false;
   private Graphics graphics;
   public static int bufferMask = 0;
   public static int cycleCount = 0;
   private int frameCounter = 0;
   private int tickCounter = 0;
   private int stateCounter = 0;
   private static int ppuMask = 0;
   public static boolean cgbEnabled;
   public static boolean batteryBacked;
   public static int mapNumber;
   private static int[] channelVolumes;
   private static int savedFlags;
   private static int savedLatch;
   private static boolean dmcIrq;
   private static boolean flipVertical;
   private static int bankRegister;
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
   private static boolean pulse1Enabled;
   private static boolean bankSwitchEnabled;
   private static int chrBankCount;
   private static int dmcCounter;
   private static boolean[] columnMask;
   private static boolean[] dirtyLines;
   private static byte[][] lineBuffers;
   private static int canvasHeight;
   private static int canvasWidth;
   private static int gameHeight;
   private static int gameWidth;
   private static int[][] rowMap;
   private static int[][] columnMap;
   private static int[] frameBuffer;
   private static int[] rowOffsets;
   private static int[] columnOffsets;
   private static int displayWidth;
   private static int frameSkipCounter;
   private static int hitFlags;
   private static int irqLine;
   private static int nmiLine;

   private static final void setupRenderState() {
      irqEnabled = false;
      irqCounter = 0;
      irqReload = 0;
      pulse1Enabled = batteryBacked;
      bankSwitchEnabled = false;
      // Size in 8K units, e.g. 32768 gives 4; dmcCounter - 2 and dmcCounter - 1 are always the
      // last two units.
      dmcCounter = cycleCount >> 13;
      // Size in 1K units; 0 means no such data, and the coarse slot calls are used instead.
      chrBankCount = bufferMask >> 10;
      switch(mapNumber) {
      case 0:
         // Four or more units are used as they are; two units are repeated as 0,1,0,1; fewer map
         // everything to unit 0.
         if (dmcCounter > 2) {
            setChannelLevels(0, 1, 2, 3);
         } else if (dmcCounter > 1) {
            setChannelLevels(0, 1, 0, 1);
         } else {
            setChannelLevels(0, 0, 0, 0);
         }

         if (chrBankCount > 0) {
            setBankOffsets(0, 1, 2, 3, 4, 5, 6, 7);
         }
         break;
      case 1:
         savedFlags = 0;
         savedLatch = 0;
         // 12 sets bits 2 and 3 of register 0, matching the initial layout below: first 16K
         // switchable, last two units fixed.
         channelVolumes[0] = 12;
         channelVolumes[1] = 0;
         channelVolumes[2] = 0;
         channelVolumes[3] = 0;
         setChannelLevels(0, 1, dmcCounter - 2, dmcCounter - 1);
         setBankOffsets(0, 1, 2, 3, 4, 5, 6, 7);
         break;
      case 2:
         setChannelLevels(0, 1, dmcCounter - 2, dmcCounter - 1);
         break;
      case 3:
         setBankOffsets(0, 1, 2, 3, 4, 5, 6, 7);
         if (dmcCounter > 2) {
            setChannelLevels(0, 1, 2, 3);
         } else {
            setChannelLevels(0, 1, 0, 1);
         }
         break;
      case 4:
         bankSwitchEnabled = true;
         if (chrBankCount > 0) {
            // A and B each cover two 1K slots, so 0 and 2 fill slots 0-3 and C to F fill slots
            // 4-7.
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

         setBankOffsets(0, 1, 2, 3, 4, 5, 6, 7);
         nameTableA = 0;
         nameTableB = 1;
         updateNameTables();
         dmcIrq = false;
         flipVertical = false;
         bankRegister = 0;
         break;
      case 6:
         bankSwitchEnabled = true;
         setChannelLevels(0, 1, 14, 15);
         if (chrBankCount > 0) {
            setBankOffsets(0, 1, 2, 3, 4, 5, 6, 7);
         } else {
            setBankSlotCoarse(0, 0);
            setBankSlotCoarse(0, 1);
            setBankSlotCoarse(0, 2);
            setBankSlotCoarse(0, 3);
            setBankSlotCoarse(0, 4);
            setBankSlotCoarse(0, 5);
            setBankSlotCoarse(0, 6);
            setBankSlotCoarse(0, 7);
         }
         break;
      case 7:
         setChannelLevels(0, 1, 2, 3);
         break;
      case 8:
         setBankOffsets(0, 1, 2, 3, 4, 5, 6, 7);
         setChannelLevels(0, 1, 2, 3);
         break;
      case 11:
         setBankOffsets(0, 1, 2, 3, 4, 5, 6, 7);
         setChannelLevels(0, 1, 2, 3);
         setVerticalMirroring();
         break;
      case 15:
         setChannelLevels(0, 1, 2, 3);
      }

   }

   private static final void writeMapperRegister(int addr, int data) {
      switch(mapNumber) {
      case 1:
         // Serial port: bit 7 resets, otherwise one bit is shifted in per write until five are collected
         if ((data & 128) != 0) {
            channelVolumes[0] |= 12;
            // Address bits 13-14 pick the register: 0x8000 gives 0, 0xA000 gives 1, 0xC000 gives
            // 2, 0xE000 gives 3.
            savedLatch = channelVolumes[addr >> 13 & 3];
            savedFlags = 5;
         } else {
            savedLatch |= (data & 1) << savedFlags;
            ++savedFlags;
         }

         if (savedFlags == 5) {
            channelVolumes[addr >> 13 & 3] = savedLatch;
            savedFlags = 0;
            savedLatch = 0;
            // With 64 units of 8K, bit 4 of register 1 selects the upper half: it adds 32 to every
            // program unit chosen below.
            int base = dmcCounter == 64 ? (channelVolumes[1] & 16) << 1 : 0;
            switch(channelVolumes[0] & 3) {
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
            if ((channelVolumes[0] & 8) == 0) {
               // In 32K mode four consecutive 8K units are used; register 3 = 5 gives units 20 to
               // 23 (plus base).
               slot = ((channelVolumes[3] & 15) << 2) + base;
               setChannelLevels(slot + 0, slot + 1, slot + 2, slot + 3);
            } else {
               slot = ((channelVolumes[3] & 15) << 1) + base;
               // Bit 2 set keeps the switchable 16K at the start with the last two units fixed;
               // clear fixes units 0 and 1 at the start instead.
               if ((channelVolumes[0] & 4) != 0) {
                  setChannelLevels(slot + 0, slot + 1, dmcCounter - 2, dmcCounter - 1);
               } else {
                  setChannelLevels(0, 1, slot + 0, slot + 1);
               }
            }

            if (chrBankCount != 0) {
               if ((channelVolumes[0] & 16) != 0) {
                  // Bit 4 set switches two independent halves of four 1K slots each; register 1 =
                  // 3 gives slots 12 to 15.
                  slot = (channelVolumes[1] & 31) << 2;
                  int slot2 = (channelVolumes[2] & 31) << 2;
                  setBankOffsets(slot + 0, slot + 1, slot + 2, slot + 3, slot2 + 0, slot2 + 1, slot2 + 2, slot2 + 3);
               } else {
                  slot = (channelVolumes[1] & 31) << 2;
                  setBankOffsets(slot + 0, slot + 1, slot + 2, slot + 3, slot + 4, slot + 5, slot + 6, slot + 7);
               }
            }
         }
         break;
      case 2:
         // Masking with dmcCounter - 1 wraps the bank number only when dmcCounter is a power of
         // two; e.g. 16 units and data 9 give units 18 and 19.
         int base = (data & dmcCounter - 1) << 1;
         setChannelLevels(base + 0, base + 1, dmcCounter - 2, dmcCounter - 1);
         break;
      case 3:
         base = (data & (chrBankCount >> 1) - 1) << 3;
         setBankOffsets(base + 0, base + 1, base + 2, base + 3, base + 4, base + 5, base + 6, base + 7);
         break;
      case 4:
         // Masking with 0xE001 keeps the 8K region and the even/odd bit, so every address in a
         // region maps to one of the eight cases below.
         switch(addr & '\ue001') {
         case 32768:
            dmcIrq = (data & 128) != 0;
            flipVertical = (data & 64) != 0;
            bankRegister = data & 7;
            updateChrBanks();
            updateNameTables();
            break;
         case 32769:
            switch(bankRegister) {
            case 0:
               // Registers 0 and 1 each cover two consecutive 1K slots, so bit 0 is cleared to
               // keep the pair aligned.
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
               nameTableA = data;
               updateNameTables();
               break;
            case 7:
               nameTableB = data;
               updateNameTables();
            }
            break;
         case 40960:
            // Mirroring writes are ignored while cgbEnabled is set.
            if (!cgbEnabled) {
               if ((data & 1) != 0) {
                  setHorizontalMirroring();
               } else {
                  setVerticalMirroring();
               }
            }
            break;
         case 40961:
            pulse1Enabled = (data & 128) == 128;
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
         setChannel4Level(base + 0);
         setChannel5Level(base + 1);
         setBankSlotCoarse(0, offset + 0);
         setBankSlotCoarse(1, offset + 1);
         setBankSlotCoarse(2, offset + 2);
         setBankSlotCoarse(3, offset + 3);
         setBankSlotCoarse(4, offset + 4);
         setBankSlotCoarse(5, offset + 5);
         setBankSlotCoarse(6, offset + 6);
         setBankSlotCoarse(7, offset + 7);
         break;
      case 7:
         base = (data & 7) << 2;
         setChannelLevels(base + 0, base + 1, base + 2, base + 3);
         if ((data & 16) != 0) {
            setSingleScreenHigh();
         } else {
            setSingleScreenLow();
         }
         break;
      case 8:
         int low = (data & 248) >> 0;
         int bank = (data & 7) << 1;
         setChannel4Level(bank + 0);
         setChannel5Level(bank + 1);
         setBankOffsets(low + 0, low + 1, low + 2, low + 3, low + 4, low + 5, low + 6, low + 7);
         break;
      case 11:
         low = (data & 1) << 2;
         int high = (data & 112) >> 1;
         setChannelLevels(low + 0, low + 1, low + 2, low + 3);
         setBankOffsets(high + 0, high + 1, high + 2, high + 3, high + 4, high + 5, high + 6, high + 7);
         break;
      case 15:
         base = (data & 63) << 1;
         switch(addr) {
         case '耀':
            if ((data & 128) != 0) {
               setChannelLevels(base + 1, base + 0, base + 3, base + 2);
            } else {
               setChannelLevels(base + 0, base + 1, base + 2, base + 3);
            }

            if ((data & 64) != 0) {
               setHorizontalMirroring();
            } else {
               setVerticalMirroring();
            }
            break;
         case '老':
            if ((data & 128) != 0) {
               setChannel6Level(base + 1);
               setChannel7Level(base + 0);
            } else {
               setChannel6Level(base + 0);
               setChannel7Level(base + 1);
            }
            break;
         case '耂':
            if ((data & 128) != 0) {
               setChannelLevels(base + 1, base + 1, base + 1, base + 1);
            } else {
               setChannelLevels(base + 0, base + 0, base + 0, base + 0);
            }
            break;
         case '考':
            if ((data & 128) != 0) {
               setChannel6Level(base + 1);
               setChannel7Level(base + 0);
            } else {
               setChannel6Level(base + 0);
               setChannel7Level(base + 1);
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
            // Low byte only; the high-byte write at 17667 also enables the counter, so the low
            // byte should be written first.
            irqCounter = (irqCounter & '\uff00') | data & 255;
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
         // Counts only visible lines (below 240) and only while bit 3 or 4 of ppuMask is set.
         if (irqEnabled && line < 240 && (ppuMask & 24) != 0) {
            --irqCounter;
            // The interrupt fires when the counter drops below zero, so a reload of N fires once
            // every N + 1 counted lines.
            if (irqCounter < 0) {
               irqCounter = irqReload;
               return 0;
            }
         }
         break;
      case 6:
         if (irqEnabled) {
            // Counts up by 133 per call and fires on reaching 65535, then restarts from 0.
            irqCounter += 133;
            if (irqCounter >= 65535) {
               irqCounter = 0;
               return 0;
            }
         }
         break;
      case 69:
         if (irqEnabled) {
            // Counts down by 133 per call; any remainder of 133 or less fires and clears the
            // counter.
            if (irqCounter <= 133) {
               irqCounter = 0;
               return 0;
            }

            irqCounter -= 133;
         }
      }

      return -1;
   }

   private static final void updateNameTables() {
      if (flipVertical) {
         // When set, the fixed second-to-last unit comes first and the switchable unit nameTableA
         // moves to the third position.
         setChannelLevels(dmcCounter - 2, nameTableB, nameTableA, dmcCounter - 1);
      } else {
         setChannelLevels(nameTableA, nameTableB, dmcCounter - 2, dmcCounter - 1);
      }

   }

   private static final void updateChrBanks() {
      if (chrBankCount != 0) {
         if (dmcIrq) {
            // When set, the two-slot pairs move to the upper half and the single slots to the
            // lower half.
            setBankOffsets(chrBankC, chrBankD, chrBankE, chrBankF, chrBankA, chrBankA + 1, chrBankB, chrBankB + 1);
         } else {
            setBankOffsets(chrBankA, chrBankA + 1, chrBankB, chrBankB + 1, chrBankC, chrBankD, chrBankE, chrBankF);
         }
      } else if (dmcIrq) {
         setBankSlotCoarse(0, chrBankC);
         setBankSlotCoarse(1, chrBankD);
         setBankSlotCoarse(2, chrBankE);
         setBankSlotCoarse(3, chrBankF);
         setBankSlotCoarse(4, chrBankA + 0);
         setBankSlotCoarse(5, chrBankA + 1);
         setBankSlotCoarse(6, chrBankB + 0);
         setBankSlotCoarse(7, chrBankB + 1);
      } else {
         setBankSlotCoarse(0, chrBankA + 0);
         setBankSlotCoarse(1, chrBankA + 1);
         setBankSlotCoarse(2, chrBankB + 0);
         setBankSlotCoarse(3, chrBankB + 1);
         setBankSlotCoarse(4, chrBankC);
         setBankSlotCoarse(5, chrBankD);
         setBankSlotCoarse(6, chrBankE);
         setBankSlotCoarse(7, chrBankF);
      }

   }

   private synchronized void rebuildDisplayLayout() {
      this.threadControl(1);
      // Old arrays are dropped before the collection so they are not still held while the new ones
      // are allocated.
      rowMap = (int[][])null;
      columnMap = (int[][])null;
      rowOffsets = null;
      columnOffsets = null;
      frameBuffer = null;
      lineBuffers = (byte[][])null;
      System.gc();
      this.setFullScreenMode(cameraMode <= 1 ? forceFullScreen || fastForward2 : true);
      canvasHeight = this.getHeight();
      canvasWidth = this.getWidth();
      this.graphics.setColor(64, 64, 64);
      this.graphics.fillRect(0, 0, canvasWidth, canvasHeight);
      if (cameraMode <= 1 && !forceFullScreen) {
         // Without forced full screen the height keeps the 240/256 ratio; e.g. a width of 176
         // gives a height of 165.
         gameWidth = orientation == 0 ? (canvasWidth > 256 ? 256 : canvasWidth) : (canvasHeight > 256 ? 256 : canvasHeight);
         gameHeight = gameWidth * 240 / 256;
      } else {
         gameWidth = orientation == 0 ? (canvasWidth > 256 ? 256 : canvasWidth) : (canvasHeight > 256 ? 256 : canvasHeight);
         gameHeight = orientation == 0 ? (canvasHeight > 240 ? 240 : canvasHeight) : (canvasWidth > 240 ? 240 : canvasWidth);
      }

      // Margins centre the picture; e.g. a 240x320 canvas with orientation 0 gives width 240,
      // height 225, frameSkipCounter 0, hitFlags 47. Other orientations swap width and height.
      if (orientation == 0) {
         frameSkipCounter = (canvasWidth - gameWidth) / 2;
         hitFlags = (canvasHeight - gameHeight) / 2;
         displayWidth = gameWidth;
         irqLine = gameWidth;
         nmiLine = gameHeight;
      } else {
         frameSkipCounter = (canvasWidth - gameHeight) / 2;
         hitFlags = (canvasHeight - gameWidth) / 2;
         displayWidth = gameHeight;
         irqLine = gameHeight;
         nmiLine = gameWidth;
      }

      if (cameraMode <= 1) {
         // Source line/column for each screen pixel, in hundredths; row 0 truncates, row 1 rounds
         rowMap = new int[2][gameHeight];
         columnMap = new int[2][gameWidth];
         // Steps are in hundredths of a source line; gameHeight is at most 240, so rowStep is at
         // least 100 and distinct screen rows always map to distinct source lines. E.g. gameHeight
         // 225 gives step 106, and row 224 maps to line 237.
         int rowStep = 24000 / gameHeight;
         // E.g. gameWidth 240 gives step 106, and column 239 maps to column 253.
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

      this.graphics.setFont(Font.getFont(0, 0, fontSizes[this.fontIndex]));
      frameBuffer = new int[gameWidth * gameHeight];

      int k;
      for(k = 0; k < dirtyLines.length; ++k) {
         // From mode 2 on, every source line and column is marked; in modes 0 and 1 only those hit
         // by the maps below are.
         dirtyLines[k] = cameraMode >= 2;
      }

      for(k = 0; k < columnMask.length; ++k) {
         columnMask[k] = cameraMode >= 2;
      }

      switch(cameraMode) {
      case 0:
         rowOffsets = new int[240];
         columnOffsets = new int[256];

         for(k = 0; k < gameHeight; ++k) {
            dirtyLines[rowMap[0][k]] = true;
            if (orientation == 0) {
               // Row-major buffer: each source line starts at its screen row times gameWidth.
               rowOffsets[rowMap[0][k]] = k * gameWidth;
            }

            if (orientation == 1) {
               // Rotated buffers have a stride of gameHeight, so a source line maps to a column
               // offset and source columns below are multiplied by gameHeight.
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
            // Both the truncated and the rounded source line are marked, so both neighbours are
            // kept for each screen row.
            dirtyLines[rowMap[1][k]] = true;
         }

         for(k = 0; k < gameWidth; ++k) {
            columnMask[columnMap[0][k]] = true;
            columnMask[columnMap[1][k]] = true;
         }

         lineBuffers = new byte[240][256];

         for(k = 0; k < 240; ++k) {
            for(int l = 0; l < 256; ++l) {
               // Every cell starts at 63, so lines not yet written hold that value.
               lineBuffers[k][l] = 63;
            }
         }
         break;
      case 2:
      case 3:
         renderFrame(0);
         break;
      default:
         break;
      }

      // Runs after the marking above so these sixteen lines stay unmarked whatever the scale mode.
      if (this.compact) {
         // Skip the top and bottom eight lines
         for(k = 0; k < 8; ++k) {
            boolean[] dirtyAlias = dirtyLines;
            dirtyLines[239 - k] = false;
            dirtyAlias[k] = false;
         }
      }

      this.threadControl(2);
   }
}
