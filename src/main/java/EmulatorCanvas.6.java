import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas that draws the emulated picture, either into per-line palette index buffers or into
 * a rotated RGB frame buffer, and saves and restores banking and IRQ state.
 */
public final class EmulatorCanvas extends GameCanvas implements Runnable {

    public static final String[] scaleModes = { "Scale LQ", "Scale HQ", "Dynamic",
            "Static", "Disabled" };

	private static final int[] palette = {
		0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x0000FF,
	};
	private static final int[] frameRates = { 30, 60, 90 };

	private static byte[] vram;
	public boolean drawSprites = false;
	public boolean backgroundEnabled = false;
	public boolean debugOverlay = false;
	public boolean interlaced = false;
	public boolean clipLeft = false;
    public static boolean forceFullScreen = false;
    public static int orientation = 0;
    public boolean debugMode2 = false;
    public boolean autoStart = false;
    public boolean autoLoad = false;
    public boolean keyUp = false;
    public boolean disableFilter = false;
    public static int bufferMask = 0;
    public static int cycleCount = 0;
    private static int ppuCtrl = 0;
    private static int ppuMask = 0;
    private static byte[] oam = new byte[256];
    private static byte[] paletteRam = new byte[32];
    private static int bankOffset = 0;
    private static int bankOffsetAlt = 0;
    private static int vramAddrTemp = 0;
    private static int vramAddr = 0;
    private static int fineX = 0;
    /**
     * One char per tile row, two bits per pixel, with the leftmost pixel in the top two bits.
     */
    private static char[] bitTable;
    private static int chrOffset = 0;
    private static int[] bankTable;
    /**
     * Slots 0-7 hold pattern bank offsets (4096 plus the bank's byte offset), and slots 8-11 hold
     * name table bases.
     */
    private static int[] chrBanks;
    /**
     * Start of each 1K pattern bank within bitTable, counted in chars.
     */
    private static int[] tileRowOffsets;
    public static int mapNumber;
    private static int[] channelVolumes;
    private static int savedFlags;
    private static int savedLatch;
    private static boolean dmcIrq;
    private static boolean flipVertical;
    private static int chrLatch;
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
    private static boolean[] columnMask;
    private static boolean[] dirtyLines;
    private static int[] colorLut;
    private static byte[][] lineBuffers;
    private static int gameHeight;
    private static int gameWidth;
    private static int[] frameBuffer;
    private static int clipMinX;
    private static int bottomEdge;
    private static int clipMinY;
    private static int clipMaxY;

    // Draws background and sprites into the per-line palette index buffers.
    private static final void renderScanlineToBuffers() {
        boolean[] cmask = columnMask;
        boolean[] dirty = dirtyLines;
        char[] bitTable = EmulatorCanvas.bitTable;
        int[] rowOff = tileRowOffsets;
        byte[][] lines = lineBuffers;
        byte[] pal = paletteRam;
        byte[] oamBuf = oam;

        // Bit 3 of ppuMask enables the background and bit 4 the sprites.
        if ((ppuMask & 8) != 0) {
            int[] chr = chrBanks;
            byte[] vr = vram;
            vramAddr = vramAddrTemp;

            for (int line = 0; line < 240;) {
                int v;
                int fineY = (v = vramAddr) >> 12 & 7;
                int ntBase;
                int ntAddr = (ntBase = chr[8 + (v >> 10 & 3)]) + (v & 1023);
                // Bit 1 of coarse X and bit 1 of coarse Y pick the 2-bit field of the attribute
                // byte: a shift of 0, 2, 4 or 6.
                int attrShift = v & 2 | v >> 4 & 4;
                int attrByte;
                // Attribute bytes start 960 bytes into each name table, one byte per 4x4 tiles. (v
                // >> 4 & 56) is (coarse Y / 4) * 8 and (v >> 2 & 7) is coarse X / 4. attrBits
                // keeps the palette bits in bits 2-3 so the pixel's two colour bits can be ORed
                // below them.
                int attrBits = ((attrByte = vr[chrOffset + (ntBase + 960 + (v >> 4 & 56) + (v >> 2 & 7))] & 255) >> attrShift & 3) << 2;
                // Starting at -fineX shifts the first tile left by the fine scroll. startX keeps
                // the pixel loops from writing below column 0.
                int shiftX = -fineX;

                // Each pass draws one 8-pixel column: the rest of the current tile row, then the
                // tile below it when the coarse row is even. A band of up to 16 lines is therefore
                // filled column by column, not line by line.
                while (true) {
                    int tile = vr[chrOffset + ntAddr] & 255;
                    // Each 1K bank holds 64 tiles, so tile >> 6 picks the bank and (tile & 63) <<
                    // 3 the tile's first of 8 rows in bitTable.
                    int rowAddr = rowOff[bankOffset + (tile >> 6)] + ((tile & 63) << 3) + fineY;
                    int tileEnd = line + 8 - fineY;
                    int startX = shiftX < 0 ? 0 : shiftX;
                    int x;

                    for (x = line; x < tileEnd; x++) {
                        // An index outside any array skips only the current tile row.
                        try {
                            if (dirty[x]) {
                                int bits = bitTable[rowAddr];
                                // Pixels are taken from the low two bits upward, so the loop runs
                                // right to left. The leftmost pixel sits in the top bits of the
                                // char.
                                for (int px = shiftX + 7; px >= startX; px--) {
                                    if (px < 256 && cmask[px]) {
                                        lines[x][px] = pal[attrBits
                                                | bits & 3];
                                    }
                                    bits >>= 2;
                                }
                            }
                        }
                        catch (ArrayIndexOutOfBoundsException e) {}
                        rowAddr++;
                    }

                    // An even coarse row means the tile below lies in the same 16x16 attribute
                    // quadrant, so it reuses attrBits. ntAddr | 32 equals ntAddr + 32 here because
                    // bit 5 is clear.
                    if ((v & 32) == 0) {
                        int tile2 = vr[chrOffset + (ntAddr | 32)] & 255;
                        int rowAddr2 = rowOff[bankOffset + (tile2 >> 6)]
                                + ((tile2 & 63) << 3);
                        tileEnd += 8;

                        for (; x < tileEnd; x++) {
                            try {
                                if (dirty[x]) {
                                    int bits2 = bitTable[rowAddr2];
                                    for (int px = shiftX + 7; px >= startX; px--) {
                                        if (px < 256 && cmask[px]) {
                                            lines[x][px] = pal[attrBits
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
                        // The band just drawn has 16 - fineY rows when an even tile row was paired
                        // with the one below it, else 8 - fineY. vramAddr is stepped down once per
                        // row so the next band starts on the right tile and fine row.
                        int step = (v & 32) == 0 ? 16 - fineY : 8 - fineY;

                        line += step;
                        for (; step > 0; step--) {
                            // Bits 12-14 of the address hold the fine row. Past 7 it wraps to 0
                            // and the coarse row (bits 5-9) advances instead.
                            if ((vramAddr & 28672) == 28672) {
                                vramAddr &= 36863;
                                // Coarse row 29 is the last tile row, so it wraps to 0 and bit 11
                                // flips to the other vertical name table. Coarse row 31 wraps to 0
                                // without the flip, and row 30 simply steps to 31.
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
                    // Coarse X advances by one. A new attribute quadrant starts every 2 tiles and
                    // a new attribute byte every 4, where attrShift drops back by 2 (from 2 to 0,
                    // or from 6 to 4).
                    if ((++v & 1) == 0) {
                        if ((v & 3) == 0) {
                            // Coarse X wrapped from 31 and carried into bit 5. Subtracting 32
                            // undoes the carry, and bit 10 switches to the horizontally
                            // neighbouring name table.
                            if ((v & 31) == 0) {
                                v -= 32;
                                v ^= 1024;
                                ntAddr = (ntBase = chr[8 + (v >> 10 & 3)])
                                        + (v & 1023);
                            }
                            attrByte = vr[chrOffset + (ntBase + 960 + (v >> 4 & 56) + (v >> 2 & 7))] & 255;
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

            // Entries are drawn from last to first, so a lower-numbered sprite overwrites a
            // higher-numbered one where they overlap.
            for (int base = 252; base >= 0; base -= 4) {
                int y;
                // Sprite rows start one line below the stored Y. Stored values 239 to 255 give 240
                // or more and are skipped.
                if ((y = (oamBuf[base] & 255) + 1) > 239) continue;

                int tile = oamBuf[base + 1] & 255;
                int attr = oamBuf[base + 2] & 255;
                int spriteX = oamBuf[base + 3] & 255;
                int flipV = (attr & 128) != 0 ? 1 : 0;
                int flipH = (attr & 64) != 0 ? 1 : 0;
                int frontPriority = (attr & 32) == 0 ? 1 : 0;
                // Bit 5 of ppuCtrl selects 8x16 sprites. Sprite palettes are entries 16-31, so bit
                // 4 is always set.
                int paletteBase = (attr & 3) << 2 | 16;
                int rowAddr;

                // Tall sprites take the pattern bank from tile bit 0 (bank slot 0 or 4) and use
                // the even tile of the pair, so row indexes 0-15 run through both tiles. ORing the
                // row index equals adding it because the base is a multiple of 16.
                if (spriteHeight == 16) {
                    rowAddr = rowOff[((tile & 1) << 2) + (tile >> 6)]
                            + ((tile & 62) << 3);
                }
                else {
                    rowAddr = rowOff[bankOffsetAlt + (tile >> 6)]
                            + ((tile & 63) << 3);
                }

                int rows = spriteHeight;
                int lineY = y;

                // An index past the end of any array stops this sprite, and its remaining rows are
                // dropped.
                try {
                    while (rows != 0) {
                        if (dirty[lineY]) {
                            // rows counts down from spriteHeight, so the row index is spriteHeight
                            // - rows from top to bottom, or rows - 1 when flipped vertically.
                            int pixelBits = bitTable[rowAddr
                                    | (flipV != 0 ? rows - 1
                                            : spriteHeight - rows)];
                            // Without a horizontal flip the low bits hold the rightmost pixel, so
                            // drawing starts at spriteX + 7 and moves left.
                            int px = flipH != 0 ? spriteX : spriteX + 7;

                            for (int k = 0; k < 8; k++) {
                                if (px < 256 && cmask[px]) {
                                    int color;
                                    // Colour 0 is transparent. A sprite placed behind the
                                    // background is written only where the buffer byte has bit 6
                                    // clear.
                                    if ((color = pixelBits & 3) != 0
                                            && (frontPriority != 0
                                                    || (lines[lineY][px]
                                                            & 64) == 0)) {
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
    private static final void renderScanlineToFrame() {
        char[] bitTable = EmulatorCanvas.bitTable;
        int[] rowOff = tileRowOffsets;
        int[] lut = colorLut;
        byte[] oamBuf = oam;
        int[] frame = frameBuffer;
        int index = 0;

        if ((ppuMask & 8) != 0) {
            int[] chr = chrBanks;
            byte[] vr = vram;
            vramAddr = vramAddrTemp;

            for (int line = 0; line < 240;) {
                int v;
                int fineY = (v = vramAddr) >> 12 & 7;
                int ntBase;
                int ntAddr = (ntBase = chr[8 + (v >> 10 & 3)]) + (v & 1023);
                int attrShift = v & 2 | v >> 4 & 4;
                int attrByte;
                int attrBits = ((attrByte = vr[chrOffset + (ntBase + 960 + (v >> 4 & 56) + (v >> 2 & 7))] & 255) >> attrShift & 3) << 2;
                int shiftX = -fineX;

                while (true) {
                    int tile = vr[chrOffset + ntAddr] & 255;
                    int rowAddr = rowOff[bankOffset + (tile >> 6)] + ((tile & 63) << 3) + fineY;
                    int tileEnd = line + 8 - fineY;
                    int startX = shiftX < 0 ? 0 : shiftX;
                    int x;

                    for (x = line; x < tileEnd; x++) {
                        try {
                            // In this path the scanline is checked against clipMinX..bottomEdge,
                            // and the column against clipMinY..clipMaxY.
                            if (x >= clipMinX && x <= bottomEdge) {
                                int bits = bitTable[rowAddr];
                                for (int px = shiftX + 7; px >= startX; px--) {
                                    if (px >= clipMinY && px <= clipMaxY) {
                                        // Orientation 0 writes row-major with gameWidth per row.
                                        // Orientations 1 and 2 write gameHeight per row, turning
                                        // the clipped image a quarter turn one way or the other.
                                        // For example, with orientation 1 and gameHeight 224, the
                                        // first visible column of the first visible line lands at
                                        // index 223. Any other value reuses the previous index.
                                        switch (orientation) {
                                            case 0:
                                                index = (x - clipMinX)
                                                        * gameWidth
                                                        + (px - clipMinY);
                                                break;
                                            case 1:
                                                index = (px - clipMinY)
                                                        * gameHeight
                                                        + (gameHeight
                                                                - 1
                                                                - (x - clipMinX));
                                                break;
                                            case 2:
                                                index = (gameWidth - 1
                                                        - (px - clipMinY))
                                                        * gameHeight
                                                        + (x - clipMinX);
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
                        int tile2 = vr[chrOffset + (ntAddr | 32)] & 255;
                        int rowAddr2 = rowOff[bankOffset + (tile2 >> 6)]
                                + ((tile2 & 63) << 3);
                        tileEnd += 8;

                        for (; x < tileEnd; x++) {
                            try {
                                if (x >= clipMinX && x <= bottomEdge) {
                                    int bits2 = bitTable[rowAddr2];
                                    for (int px = shiftX + 7; px >= startX; px--) {
                                        if (px >= clipMinY && px <= clipMaxY) {
                                            switch (orientation) {
                                                case 0:
                                                    index = (x - clipMinX)
                                                            * gameWidth
                                                            + (px - clipMinY);
                                                    break;
                                                case 1:
                                                    index = (px - clipMinY)
                                                            * gameHeight
                                                            + (gameHeight
                                                                    - 1
                                                                    - (x - clipMinX));
                                                    break;
                                                case 2:
                                                    index = (gameWidth
                                                            - 1
                                                            - (px - clipMinY))
                                                            * gameHeight
                                                            + (x - clipMinX);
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
                            attrByte = vr[chrOffset + (ntBase + 960 + (v >> 4 & 56) + (v >> 2 & 7))] & 255;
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
            int lineX;
            if ((lineX = (oamBuf[base] & 255) + 1) > 239) continue;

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
                rowAddr = rowOff[bankOffsetAlt + (tile >> 6)]
                        + ((tile & 63) << 3);
            }

            int rows = spriteHeight;
            int lineY = lineX;

            try {
                while (rows != 0) {
                    if (lineY >= clipMinX && lineY <= bottomEdge) {
                        int pixelBits = bitTable[rowAddr
                                | (flipV != 0 ? rows - 1
                                        : spriteHeight - rows)];
                        int px = flipH != 0 ? spriteX : spriteX + 7;

                        for (int k = 0; k < 8; k++) {
                            if (px >= clipMinY && px <= clipMaxY) {
                                switch (orientation) {
                                    case 0:
                                        index = (lineY - clipMinX)
                                                * gameWidth
                                                + (px - clipMinY);
                                        break;
                                    case 1:
                                        index = (px - clipMinY) * gameHeight
                                                + (gameHeight
                                                        - 1
                                                        - (lineY - clipMinX));
                                        break;
                                    case 2:
                                        index = (gameWidth - 1 - (px - clipMinY))
                                                * gameHeight
                                                + (lineY - clipMinX);
                                        break;
                                }
                                int color;
                                // Here a behind-background sprite pixel is written only where the
                                // existing frame value has a nonzero top byte.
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

	private static final void setChannelLevels(int level0, int level1, int level2, int level3) {
		// Levels are shifted by 13, so they count in 8K units.
		setChannelLevel(4, level0 << 13);
		setChannelLevel(5, level1 << 13);
		setChannelLevel(6, level2 << 13);
		setChannelLevel(7, level3 << 13);
	}

	private static final void setChannel4Level(int level) {
		setChannelLevel(4, level << 13);
	}

	private static final void setChannel5Level(int level) {
		setChannelLevel(5, level << 13);
	}

	private static final void setChannel6Level(int level) {
		setChannelLevel(6, level << 13);
	}

	private static final void setChannel7Level(int level) {
		setChannelLevel(7, level << 13);
	}

	private static final void setChannelLevel(int slot, int value) {
		// cycleCount is used as a power-of-two size and the value wraps within it. A cycleCount of
		// 0 gives a mask of -1, which keeps every bit.
		int masked = value & cycleCount - 1;
		// Stores an offset rather than an address. An address A in the slot's 8K window (base slot
		// << 13) maps to A + bankTable[slot] = masked + 10240 + (A - base). For example, slot 4,
		// level 1 and cycleCount 32768 give masked 8192 and store -14336.
		bankTable[slot] = masked - (slot << 13) + 10240;
	}

	private static final void setChrBanks1k(int bank0, int bank1, int bank2,
			int bank3) {
		// Slots 8-11 are the name table bases, in 1K steps, read through v >> 10 & 3 during
		// rendering.
		chrBanks[8] = bank0 << 10;
		chrBanks[9] = bank1 << 10;
		chrBanks[10] = bank2 << 10;
		chrBanks[11] = bank3 << 10;
	}

	/**
	 * Name tables 0 and 2 share a bank, as do 1 and 3.
	 */
	private static final void setVerticalMirroring() {
		setChrBanks1k(0, 1, 0, 1);
	}

	/**
	 * Name tables 0 and 1 share a bank, as do 2 and 3.
	 */
	private static final void setHorizontalMirroring() {
		setChrBanks1k(0, 0, 1, 1);
	}

	private static final void setSingleScreenLow() {
		setChrBanks1k(0, 0, 0, 0);
	}

	private static final void setSingleScreenHigh() {
		setChrBanks1k(1, 1, 1, 1);
	}

	private static final void setFourScreen() {
		setChrBanks1k(0, 1, 2, 3);
	}

	private static final void setBankOffsets(int bank0, int bank1, int bank2,
			int bank3, int bank4, int bank5, int bank6, int bank7) {
		setBankSlot(0, bank0 << 10);
		setBankSlot(1, bank1 << 10);
		setBankSlot(2, bank2 << 10);
		setBankSlot(3, bank3 << 10);
		setBankSlot(4, bank4 << 10);
		setBankSlot(5, bank5 << 10);
		setBankSlot(6, bank6 << 10);
		setBankSlot(7, bank7 << 10);
	}

	private static final void setBankSlot(int slot, int value) {
		// With bufferMask 0 the slots are left unchanged.
		if (bufferMask == 0) return;
		// bufferMask is treated as a power-of-two size. For example, bufferMask 8192 and bank 9
		// give 9216 & 8191 = 1024.
		int masked = value & bufferMask - 1;
		chrBanks[slot] = 4096 + masked;
		// 1K of pattern bytes fills 512 chars of bitTable (16 bytes but 8 chars per tile), so the
		// byte offset is halved.
		tileRowOffsets[slot] = masked >> 1;
	}

	private static final void setBankSlotCoarse(int slot, int value) {
		// Only 8 banks are reachable here, so the slot always stays within the first 8K.
		int bank = value & 7;
		chrBanks[slot] = 4096 + (bank << 10);
		tileRowOffsets[slot] = bank << 9;
	}

	/**
	 * Field order and widths must match loadState3 exactly. The block after the first seven bytes
	 * depends on mapNumber, so mapNumber must hold the same value when the state is loaded.
	 */
	private static void saveState3(ByteArrayOutputStream arrayOutputStream) {
		arrayOutputStream.write(irqEnabled ? 1 : 0);
		// 16-bit values are written low byte first. Any higher bits are lost.
		arrayOutputStream.write(irqCounter >> 0 & 0xFF);
		arrayOutputStream.write(irqCounter >> 8 & 0xFF);
		arrayOutputStream.write(irqReload >> 0 & 0xFF);
		arrayOutputStream.write(irqReload >> 8 & 0xFF);
		arrayOutputStream.write(noiseLength & 0xFF);
		arrayOutputStream.write(pulse1Enabled ? 1 : 0);
		switch (mapNumber) {
			case 1:
				arrayOutputStream.write(channelVolumes[0] & 0xFF);
				arrayOutputStream.write(channelVolumes[1] & 0xFF);
				arrayOutputStream.write(channelVolumes[2] & 0xFF);
				arrayOutputStream.write(channelVolumes[3] & 0xFF);
				arrayOutputStream.write(savedFlags & 0xFF);
				arrayOutputStream.write(savedLatch & 0xFF);
				break;
			case 4:
				arrayOutputStream.write(dmcIrq ? 1 : 0);
				arrayOutputStream.write(flipVertical ? 1 : 0);
				arrayOutputStream.write(chrLatch & 0xFF);
				arrayOutputStream.write(chrBankA & 0xFF);
				arrayOutputStream.write(chrBankB & 0xFF);
				arrayOutputStream.write(chrBankC & 0xFF);
				arrayOutputStream.write(chrBankD & 0xFF);
				arrayOutputStream.write(chrBankE & 0xFF);
				arrayOutputStream.write(chrBankF & 0xFF);
				arrayOutputStream.write(nameTableA & 0xFF);
				arrayOutputStream.write(nameTableB & 0xFF);
				break;
		}
	}

	private static void loadState3(ByteArrayInputStream byteArrayInputStream) {
		// A stream that runs out returns -1, so flags then read as true and bytes as 255.
		irqEnabled = byteArrayInputStream.read() != 0;
		irqCounter = byteArrayInputStream.read() << 0 & 0xFF;
		irqCounter |= byteArrayInputStream.read() << 8 & 0xFF00;
		irqReload = byteArrayInputStream.read() << 0 & 0xFF;
		irqReload |= byteArrayInputStream.read() << 8 & 0xFF00;
		noiseLength = byteArrayInputStream.read() & 0xFF;
		pulse1Enabled = byteArrayInputStream.read() != 0;
		switch (mapNumber) {
			case 1:
				channelVolumes[0] = byteArrayInputStream.read() & 0xFF;
				channelVolumes[1] = byteArrayInputStream.read() & 0xFF;
				channelVolumes[2] = byteArrayInputStream.read() & 0xFF;
				channelVolumes[3] = byteArrayInputStream.read() & 0xFF;
				savedFlags = byteArrayInputStream.read() & 0xFF;
				savedLatch = byteArrayInputStream.read() & 0xFF;
				break;
			case 4:
				dmcIrq = byteArrayInputStream.read() != 0;
				flipVertical = byteArrayInputStream.read() != 0;
				chrLatch = byteArrayInputStream.read() & 0xFF;
				chrBankA = byteArrayInputStream.read() & 0xFF;
				chrBankB = byteArrayInputStream.read() & 0xFF;
				chrBankC = byteArrayInputStream.read() & 0xFF;
				chrBankD = byteArrayInputStream.read() & 0xFF;
				chrBankE = byteArrayInputStream.read() & 0xFF;
				chrBankF = byteArrayInputStream.read() & 0xFF;
				nameTableA = byteArrayInputStream.read() & 0xFF;
				nameTableB = byteArrayInputStream.read() & 0xFF;
				break;
		}
	}

}
