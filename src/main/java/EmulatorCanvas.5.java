import javax.microedition.lcdui.game.GameCanvas;

/**
 * All PPU state is static, so every instance renders the same picture. drawScanlineIndices writes
 * palette indices, renderScanline writes colors for one scanline by orientation, and renderFrame
 * draws a whole frame through rowOffsets and columnOffsets.
 */
public final class EmulatorCanvas extends GameCanvas implements Runnable {

    /** Names of the scaling modes. */
    public static final String[] scaleModes = { "Scale LQ", "Scale HQ", "Dynamic", "Static", "Disabled" };

    /** Video memory holding the name and attribute tables. */
    private static byte[] vram;

    /** A flag for audio output. */
    public static boolean muted = false;

    /** A flag to enable frame skipping. */
    public static boolean frameSkip = false;

    /** A flag for displaying the FPS. */
    public boolean showFps = false;

    /** A flag for temporarily hiding the status bars and soft keys. */
    public boolean compact = false;

    /** A flag for turning all background rendering on/off. */
    public boolean bgEnabled = false;

    /** A flag for interlaced rendering. */
    public boolean interlace = false;

    /** The display orientation (0, 1 or 2) used to map pixels into the frame buffer. */
    public static int orientation = 0;

    /** The PPU registers and associated variables. */
    private static int ppuCtrl = 0;
    /**
     * Bits read: 8 and 2 show the background at all and in the left 8 columns; 0x10 and 4 do the
     * same for sprites.
     */
    private static int ppuMask = 0;
    /**
     * Only bit 0x40 is set here, by sprite 0 in renderScanline.
     */
    private static int ppuStatus = 0;

    /** Object Attribute Memory (OAM) for sprites. */
    private static byte[] oam = new byte[256];

    /** Palette RAM for sprites and background colors. */
    private static byte[] paletteRam = new byte[32];

    /**
     * Picks a group of four tileRowOffsets entries for the background. bankOffsetAlt does this for
     * 8-high sprites; 16-high sprites use group 0 or 4 by tile bit 0.
     */
    private static int bankOffset = 0;
    private static int bankOffsetAlt = 0;
    private static int vramAddrTemp = 0;
    /**
     * Coarse X is in bits 0 to 4, coarse Y in bits 5 to 9, the name table in bits 10 and 11, and
     * fine Y in bits 12 to 14. So & 0x3FF is the tile within a name table, and >> 10 & 3 picks one
     * of chrBanks[8..11].
     */
    private static int vramAddr = 0;
    /**
     * The first tile starts fineX columns left of column 0.
     */
    private static int fineX = 0;

    /** Pre-decoded pattern rows, two bits per pixel. */
    private static char[] bitTable;

    /** Base offset of the name tables within vram. */
    private static int chrOffset = 0;

    /** Bank offsets; entries 8 to 11 hold the name table bases. */
    private static int[] chrBanks;

    /** An optimized table for tile address offsets. */
    private static int[] tileRowOffsets;

    /** Which columns are drawn, and which scanlines need redrawing. */
    private static boolean[] columnMask; private static boolean[] dirtyLines;

    /** The color lookup table for converting palette colors to ARGB. */
    private static int[] colorLut;

    /** Palette indices for each scanline. */
    private static byte[][] lineBuffers;

    /** The width and height of the game display. */
    private static int gameHeight, gameWidth;

    /** An array to hold the cropped frame buffer. */
    private static int[] frameBuffer;

    /** Frame buffer offsets per scanline and per column. */
    private static int rowOffsets[];
    private static int columnOffsets[];

    /** Visible area: scanlines clipMinX to bottomEdge, columns clipMinY to clipMaxY. */
    private static int clipMinX, bottomEdge, clipMinY, clipMaxY;

    /** Clears one scanline of the frame buffer. */
    private static final void clearPixelLine(final int drawY) {
        // Only dirty scanlines are touched; a clean line keeps its previous contents.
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
            final char[] bitTable = EmulatorCanvas.bitTable;
            final byte[][] lineBuffers = EmulatorCanvas.lineBuffers;
            final int[] tileRowOffsets = EmulatorCanvas.tileRowOffsets;
            final byte[] palette = paletteRam;
            final byte[] vram = EmulatorCanvas.vram;

            // If the background is enabled
            if ((ppuMask & 8) != 0) {

                // Should the background be masked in the left column?
                final int mask = (ppuMask & 2) != 0 ? 1 : 0;

                // Base nametable.
                final int[] chrBanks = EmulatorCanvas.chrBanks;
                int finex1;
                int shift;
                final int addr = (finex1 = vramAddr) >> 12 & 7;
                int nt = chrBanks[8 + (finex1 >> 10 & 3)];

                // Attribute table.
                shift = (finex1 & 2) | (finex1 >> 4 & 4);
                // Attribute byte for a 4x4 tile block, at coarse Y / 4 * 8 + coarse X / 4. For
                // coarse X 5 and coarse Y 10 (vramAddr 0x145) this is 0x10 + 1, the byte at 0x3d1.
                int attrib2 = vram[chrOffset + (nt + 0x3c0 + (finex1 >> 4 & 0x38) + (finex1 >> 2 & 7))] & 0xff;
                // shift picks the 2x2 quadrant: bit 1 of coarse X adds 2 and bit 1 of coarse Y
                // adds 4, so X 5, Y 10 gives shift 4. Background indices stay in 0 to 15, and
                // sprite ones (with 0x10) in 16 to 31, matching the 32 entries of paletteRam.
                int colorBits = ((attrib2 >> shift) & 3) << 2;

                // Left column of the current tile.
                int endX = 0 - fineX;

                // Starting fineX pixels left of column 0, the loop covers 33 tiles when fineX is
                // non-zero and 32 when it is zero. Pixels outside 0 to 255 are skipped.
                while (true) {

                    // Tile index from the name table.
                    final int tile = vram[chrOffset + nt + (finex1 & 0x3FF)] & 0xff;
                    // Each tileRowOffsets entry covers 64 tiles, and a tile takes 8 consecutive
                    // bitTable rows. The low two bits of a row are its rightmost pixel, hence
                    // drawing from endX + 7 down.
                    final int offset = tileRowOffsets[bankOffset + (tile >> 6)] + ((tile & 0x3F) << 3) + addr;
                    // Leftmost visible column of the tile.
                    final int startX = endX < 0 ? 0 : endX;

                    // Pixels are drawn right to left, two bits each.
                    for (int drawX = endX + 7, bits = bitTable[offset]; drawX >= startX; --drawX, bits >>= 2)
                        if (drawX < 256 && columnMask[drawX])

                            if (mask == 0 && drawX <= 7)

                                lineBuffers[drawY][drawX] = 63;

                            else
                                lineBuffers[drawY][drawX] = palette[colorBits | (bits & 3)];

                    endX += 8;

                    if (endX > 255)

                        break;

                    else {

                        finex1 += 1;

                        // A new quadrant starts every second tile. At a multiple of 4 the next
                        // attribute byte is read and shift drops back by 2; otherwise shift moves
                        // right by adding 2.
                        if ((finex1 & 1) == 0) {

                            if ((finex1 & 3) == 0) {

                                // Coarse X wrapped from 31 and carried into coarse Y. Taking 32
                                // back and flipping 0x400 moves to the horizontally adjacent name
                                // table on the same row.
                                if ((finex1 & 31) == 0) {
                                    finex1 -= 32;
                                    finex1 ^= 0x400;
                                    nt = chrBanks[8 + (finex1 >> 10 & 3)];
                                }

                                attrib2 = vram[chrOffset + (nt + 0x3c0 + (finex1 >> 4 & 0x38) + (finex1 >> 2 & 7))]
                                        & 0xff;
                                shift -= 2;
                            } else
                                shift += 2;

                            colorBits = ((attrib2 >> shift) & 3) << 2;
                        }
                    }
                }
            }

            // Must run after the background pass, because the priority test reads what the
            // background left in lineBuffers.
            if ((ppuMask & 0x10) != 0) {

                final int mask = (ppuMask & 4) != 0 ? 1 : 0;
                final byte[] oam = EmulatorCanvas.oam;
                // Columns already taken by a sprite earlier in OAM.
                final boolean[] bgDrawn = new boolean[256];
                final byte height = (byte) ((ppuCtrl & 0x20) == 0 ? 8 : 16);

                // OAM Y is one above the first row, so Y 99 covers scanlines 100 to 107 at 8 high.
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
                        // Pattern row parts are joined with |, which equals + only while the
                        // tileRowOffsets entry has its low three bits clear for 8-high sprites and
                        // four for 16-high. The tile part already has those bits clear, and the
                        // row is below 8 or 16.
                        int bits = bitTable[
                                (height == 16 ? tileRowOffsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 0x3e) << 3) :
                                        tileRowOffsets[bankOffsetAlt + (tile >> 6)] + ((tile & 0x3f) << 3)) |

                                (verticalFlip ? height - 1 - y : y)
                        ];
                        // Without flip the low bits fill the rightmost column first; with flip the
                        // same bits run left to right, mirroring the tile.
                        int drawX = horizontalFlip ? x : x + 7;

                        for (int col = 0, pixel; col < 8; ++col, bits >>= 2, drawX += horizontalFlip ? 1 : -1)

                            if ((drawX > 7 || mask != 0) && drawX < 256 &&
                                    columnMask[drawX] && !bgDrawn[drawX] &&
                                    (pixel = bits & 3) != 0) {

                                // A behind-background sprite overwrites only entries with bit 0x40
                                // set. The fill value 63 lacks it, so columns still holding 63
                                // keep it.
                                if (spritesInFront || (lineBuffers[drawY][drawX] & 0x40) != 0)
                                    lineBuffers[drawY][drawX] = palette[colorBits | pixel];

                                // Set even when a behind sprite did not draw, so lower-priority
                                // sprites cannot show through in this column.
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

        // clipMinX to bottomEdge are scanlines and clipMinY to clipMaxY are columns. The
        // orientation formulas stay inside frameBuffer when gameHeight and gameWidth equal those
        // spans.
        if (drawY >= clipMinX && drawY <= bottomEdge) {

            final char[] bitTable = EmulatorCanvas.bitTable;
            final int[] tileRowOffsets = EmulatorCanvas.tileRowOffsets;
            final int[] colorLut = EmulatorCanvas.colorLut;
            final int[] frameBuffer = EmulatorCanvas.frameBuffer;
            int index = 0;
            final byte[] vram = EmulatorCanvas.vram;

            // If the background is enabled
            if ((ppuMask & 8) != 0) {

                // Should the background be masked in the left column?
                final int mask = (ppuMask & 2) != 0 ? 1 : 0;

                // Base nametable.
                final int[] chrBanks = EmulatorCanvas.chrBanks;
                int finex1;
                int shift;
                final int addr = (finex1 = vramAddr) >> 12 & 7;
                int nt = chrBanks[8 + (finex1 >> 10 & 3)];

                // Attribute table.
                shift = (finex1 & 2) | (finex1 >> 4 & 4);
                int attrib2 = vram[chrOffset + (nt + 0x3c0 + (finex1 >> 4 & 0x38) + (finex1 >> 2 & 7))] & 0xff;
                int colorBits = ((attrib2 >> shift) & 3) << 2;

                // Left column of the current tile.
                int endX = 0 - fineX;

                while (true) {

                    // Tile index from the name table.
                    final int tile = vram[chrOffset + nt + (finex1 & 0x3FF)] & 0xff;
                    final int offset = tileRowOffsets[bankOffset + (tile >> 6)] + ((tile & 0x3F) << 3) + addr;
                    // Leftmost visible column of the tile.
                    final int startX = endX < 0 ? 0 : endX;

                    // Pixels are drawn right to left, two bits each.
                    for (int drawX = endX + 7, bits = bitTable[offset]; drawX >= startX; --drawX, bits >>= 2)
                        if (drawX >= clipMinY && drawX <= clipMaxY) {

                            // Orientation 1 writes rows gameHeight wide with scanlines reversed; 2
                            // reverses the columns instead. With gameWidth 256, gameHeight 240 and
                            // orientation 1, column clipMinY of scanline clipMinX lands at 239.
                            switch (orientation) {

                                case 0: index = (drawY - clipMinX) * gameWidth + (drawX - clipMinY); break;
                                case 1: index = (drawX - clipMinY) * gameHeight + (gameHeight - 1 - (drawY - clipMinX)); break;
                                case 2: index = (gameWidth - 1 - (drawX - clipMinY)) * gameHeight + (drawY - clipMinX); break;
                            }
                            // Masked left columns get 0, a zero top byte, so behind sprites will
                            // not draw there.
                            frameBuffer[index] = drawX <= 7 && mask == 0 ? 0 : colorLut[colorBits | (bits & 3)];
                        }

                    endX += 8;

                    if (endX > 255)

                        break;

                    else {

                        finex1 += 1;

                        if ((finex1 & 1) == 0) {

                            if ((finex1 & 3) == 0) {

                                if ((finex1 & 31) == 0) {
                                    finex1 -= 32;
                                    finex1 ^= 0x400;
                                    nt = chrBanks[8 + (finex1 >> 10 & 3)];
                                }

                                attrib2 = vram[chrOffset + (nt + 0x3c0 + (finex1 >> 4 & 0x38) + (finex1 >> 2 & 7))]
                                        & 0xff;
                                shift -= 2;
                            } else
                                shift += 2;

                            colorBits = ((attrib2 >> shift) & 3) << 2;
                        }
                    }
                }
            }

            // Must follow the background pass, because the sprite tests read the top byte the
            // background wrote.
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
                        int bits = bitTable[
                                (height == 16 ? tileRowOffsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 0x3e) << 3) :
                                        tileRowOffsets[bankOffsetAlt + (tile >> 6)] + ((tile & 0x3f) << 3)) |

                                (verticalFlip ? height - 1 - y : y)
                        ];
                        int drawX = horizontalFlip ? x : x + 7;

                        for (int col = 0; col < 8; ++col, bits >>= 2, drawX += horizontalFlip ? 1 : -1) {

                            if (drawX > 7 || mask != 0) {

                                if (drawX >= clipMinY && drawX <= clipMaxY) {

                                    switch (orientation) {

                                        case 0: index = (drawY - clipMinX) * gameWidth + (drawX - clipMinY); break;
                                        case 1: index = (drawX - clipMinY) * gameHeight + (gameHeight - 1 - (drawY - clipMinX)); break;
                                        case 2: index = (gameWidth - 1 - (drawX - clipMinY)) * gameHeight + (drawY - clipMinX); break;
                                    }

                                    // Bit 25 marks a pixel already taken by a sprite.
                                    int flags;
                                    int pixel;
                                    // Bit 25 is read from the top byte, so background colors from
                                    // colorLut must leave it clear, or every pixel counts as
                                    // taken. Sprites are tested in OAM order, so the lowest index
                                    // wins a pixel.
                                    if (((flags = frameBuffer[index] >> 24) & 2) == 0 && (pixel = bits & 3) != 0) {

                                        // A behind-background sprite over a word whose top byte is
                                        // 0 only takes the pixel. It keeps the background color
                                        // but still blocks later sprites. Over any other top byte
                                        // it draws.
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

        if (drawY >= clipMinX && drawY <= bottomEdge) {

            final int[] frameBuffer = EmulatorCanvas.frameBuffer;
            int index = 0;

            for (int drawX = clipMinY; drawX <= clipMaxY; drawX++) {

                switch (orientation) {

                    case 0: index = (drawY - clipMinX) * gameWidth + (drawX - clipMinY); break;
                    case 1: index = (drawX - clipMinY) * gameHeight + (gameHeight - 1 - (drawY - clipMinX)); break;
                    case 2: index = (gameWidth - 1 - (drawX - clipMinY)) * gameHeight + (drawY - clipMinX); break;
                }

                // 0 carries no sprite mark and a zero top byte, so behind sprites do not draw over
                // a cleared pixel.
                frameBuffer[index] = 0;
            }
        }
    }

    /** Render the current PPU state into the frame buffer. */
    private static final void renderFrame() {

        final boolean columnMask[] = EmulatorCanvas.columnMask;
        final boolean dirtyLines[] = EmulatorCanvas.dirtyLines;
        final char[] bitTable = EmulatorCanvas.bitTable;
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
            final byte[] vram = EmulatorCanvas.vram;

            // vramAddr is stepped as rows are drawn, so every frame restarts from vramAddrTemp.
            // The whole frame uses this one scroll.
            vramAddr = vramAddrTemp;

            // Each pass draws one or two tile rows, column by column.
            for (int rowStart = 0; rowStart < 240; ) {

                int finex1;
                // addr is fine Y. The first tile row of a pass starts addr rows into the tile and
                // draws 8 - addr rows.
                final int addr = (finex1 = vramAddr) >> 12 & 7;
                int nt;
                int tileAddr = (nt = chrBanks[8 + (finex1 >> 10 & 3)]) + (finex1 & 0x3FF);

                // Attribute table.
                int shift = finex1 & 2 | finex1 >> 4 & 4;
                int attrib2 = vram[chrOffset + (nt + 0x3c0 + (finex1 >> 4 & 0x38) + (finex1 >> 2 & 7))] & 0xff;
                int colorBits = ((attrib2 >> shift) & 3) << 2;

                // Left column of the current tile.
                int columnEnd = 0 - fineX;

                while (true) {

                    // Tile index from the name table.
                    int tile = vram[chrOffset + tileAddr] & 0xff;
                    int offset = tileRowOffsets[bankOffset + (tile >> 6)] + ((tile & 0x3F) << 3) + addr;

                    int rowEnd = rowStart + 8 - addr;
                    final int colStart = columnEnd < 0 ? 0 : columnEnd;
                    int drawY;

                    // Rows past the end of dirtyLines, rowOffsets or bitTable throw, and only that
                    // row is dropped. A pass can reach row 254.
                    for (drawY = rowStart; drawY < rowEnd; ++drawY, ++offset)

                        try {

                            if (dirtyLines[drawY]) {

                                int bits = bitTable[offset];

                                for (int drawX = columnEnd + 7; drawX >= colStart; --drawX, bits >>= 2)

                                    if (drawX < 256 && columnMask[drawX])
                                        frameBuffer[rowOffsets[drawY] + columnOffsets[drawX]] = colorLut[colorBits | (bits & 3)];
                            }

                        } catch (final ArrayIndexOutOfBoundsException ex) {}

                    // The tile below shares the attribute bits.
                    if ((finex1 & 0x20) == 0) {

                        // On an even coarse Y, | 0x20 addresses the row below, which shares the
                        // attribute shift. This needs name table bases with bit 5 clear. Its rows
                        // start at pattern row 0.
                        tile = vram[chrOffset + (tileAddr | 0x20)] & 0xff;
                        offset = tileRowOffsets[bankOffset + (tile >> 6)] + ((tile & 0x3F) << 3);

                        rowEnd += 8;

                        for (; drawY < rowEnd; ++drawY, ++offset)

                            try {

                                if (dirtyLines[drawY]) {

                                    int bits = bitTable[offset];

                                    for (int drawX = columnEnd + 7; drawX >= colStart; --drawX, bits >>= 2)

                                        if (drawX < 256 && columnMask[drawX])
                                            frameBuffer[rowOffsets[drawY] + columnOffsets[drawX]] = colorLut[colorBits | (bits & 3)];
                                }

                            } catch (final ArrayIndexOutOfBoundsException ex) {}
                    }

                    columnEnd += 8;

                    if (columnEnd >= 256) {

                        // With fine Y 3 on an even coarse Y this is 13 rows, after which later
                        // passes start at fine Y 0.
                        int rows = ((finex1 & 32) == 0) ? 16 - addr : 8 - addr;
                        rowStart += rows;

                        // Step the address down by the rows drawn.
                        for (; rows > 0; rows--)

                            if ((vramAddr & 0x7000) == 0x7000) {

                                // Fine Y 7 wraps to 0 and carries into coarse Y.
                                vramAddr &= 0x8FFF;

                                // Coarse Y 29 (0x3A0 >> 5) is the last tile row: it wraps to 0 and
                                // flips the vertical name table bit 0x800. Rows 30 and 31 lie in
                                // the attribute area, and 31 wraps without a flip.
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
                    finex1++;

                    if ((finex1 & 1) == 0) {

                        if ((finex1 & 3) == 0) {

                            if ((finex1 & 31) == 0) {
                                finex1 -= 32;
                                finex1 ^= 0x400;
                                // tileAddr is rebuilt here because it is only incremented, not
                                // derived from finex1 each tile.
                                tileAddr = (nt = chrBanks[8 + (finex1 >> 10 & 3)]) + (finex1 & 0x3FF);
                            }

                            attrib2 = vram[chrOffset + (nt + 0x3c0 + (finex1 >> 4 & 0x38) + (finex1 >> 2 & 7))] & 0xff;
                            shift -= 2;
                        } else
                            shift += 2;

                        colorBits = ((attrib2 >> shift) & 3) << 2;
                    }
                }
            }
        }

        if ((ppuMask & 0x10) != 0) {

            final byte height = (byte) ((ppuCtrl & 0x20) == 0 ? 8 : 16);

            // Drawn from index 252 down, so lower-index sprites paint last and end up on top.
            // Unlike renderScanline, no pixel is marked taken here.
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

                            tileRowOffsets[bankOffsetAlt + (tile >> 6)] + ((tile & 0x3f) << 3);

                    try { // No bounds-checking for sprites.

                        // k counts down from height, so the row is height - k, or k - 1 when
                        // flipped. A sprite near row 239 runs past the arrays, and the catch ends
                        // only that sprite.
                        for (int k = height, drawY = j, bits, drawX, col, pixel; k != 0; --k, ++drawY) {

                            if (dirtyLines[drawY]) {

                                bits = bitTable[offset | (verticalFlip ? k - 1 : height - k)];
                                drawX = horizontalFlip ? x : x + 7;

                                // Behind-background sprites draw only where the word's top byte is
                                // non-zero.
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
}
