import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Most machine state is static, so every instance shares one emulated machine.
 */
public final class EmulatorCanvas extends GameCanvas implements Runnable {
    // Menu strings
    public static final String[] scaleModes = { "Scale LQ", "Scale HQ", "Dynamic", "Static", "Disabled" };
    private static final int[] palette = {
        0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x0000FF
    };

    public static boolean fastForward = false;
    /**
     * Shared memory: internal RAM at 0-0x7FF, cartridge RAM at 0x800, PPU memory at chrOffset.
     */
    private static byte[] vram;
    public boolean drawSprites = false;
    public static boolean muted = false; 
    public static boolean frameSkip = false;
    public boolean backgroundEnabled = false;
    public boolean debugOverlay = false;
    public boolean debugMode2 = false;
    public boolean autoStart = false;
    public boolean disableFilter = false;

    public static int bufferMask = 0;

    private int programCounter = 0;
    private int cycleBudget = 0;
    private int bankBase;
    private int bankDelta;
    private static int ppuCtrl = 0;
    private static int ppuMask = 0;
    private static int ppuStatus = 0;
    private static int paletteIndex = 0;
    private static byte[] oam = new byte[256];
    private static byte[] paletteRam = new byte[32];
    private static int bankOffset = 0;
    private static int bankOffsetAlt = 0;
    private static int vramAddrTemp = 0;
    private static int vramAddr = 0;
    private static int fineX = 0;
    private static boolean latchToggle = false;
    private static int dataBus = 0;
    private static int joypad2 = 0;
    private static int addressStep = 1;
    private static char[][] bitReverseTable = new char[2][ 256 ];
    private static char[] bitTable;
    private static int[] lineBuffer = new int[240];

    // Bank offset tables
    private static int[] bankTable;
    private static int[] chrBanks;
    private static int[] tileRowOffsets;

    public static boolean fourScreen;
    public static boolean verticalMirroring;

    // Last values written to the APU registers
    private static int[] channelRegisters;
    private static int activeVoices;

    private static int bgMapBank;
    private static int bgScrollLow;
    private static int bgScrollHigh;
    private static int addrIncrement;

    private static int showBgLeft;
    private static int showSpritesLeft;
    private static int spriteEnable;
    private static int emphasis;

    private static int oddFrame;
    private static int spriteScrollLow;

    private static int ppuReadBuffer;
    private static final byte[] attributeTable;

    // Offset of the PPU memory inside the shared memory array
    private static int chrOffset = 0;
    // End of the pattern memory cached in bitTable
    private static int chrBase = 0;

    private static final int readMemory(int address) {
        final byte[] vramCopy = vram;

        switch (address >> 13) {
            // CPU memory regions (0x0000 -> 0x2000)
            case 0:
                return vramCopy[(address & 0x7FF)] & 0xFF;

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
                        return oam[paletteIndex] & 0xFF;
                    case 7:
                        // Reads below 0x3F00 are buffered: the call returns the byte fetched by
                        // the previous read and keeps the new one in joypad2. Palette reads skip
                        // the buffer.
                        dataBus = joypad2;
                        int addr = vramAddr & 0x3FFF;
                        vramAddr += addressStep;

                        // Read directly on palette
                        if (addr >= 0x3000) {
                            if (addr >= 0x3F00) return paletteRam[addr & 0x1F];
                            // 0x3000-0x3EFF mirror 0x2000-0x2EFF, so 0x3123 reads as 0x2123.
                            addr &= 0xEFFF;                        
                        }  

                        // After masking, addr >> 10 is at most 11. Entries 0-7 of chrBanks map the
                        // pattern banks and 8-11 map the nametables.
                        joypad2 = vramCopy[chrOffset + chrBanks[addr >> 10] + (addr & 0x3FF)] & 0xFF;

                        return dataBus;
                    default:
                        return dataBus;
                }

            // APU and controller registers (0x4000 -> 0x6000)
            case 2:
                switch (address) {
                    case 0x4015:
                        return (bgMapBank > 0 ? 1 : 0) | (showBgLeft > 0 ? 1 << 1 : 0) | (emphasis > 0 ? 1 << 2 : 0);

                    case 0x4016:
                        loadSlot >>= 1;
                        return loadSlot & 1;
                }

                // Other addresses in this region read as their high byte, so 0x4017 gives 0x40.
                return address >> 8;
            // Cartridge RAM (0x6000 -> 0x8000)
            case 3:
                // Cartridge RAM sits right after the 2KB internal RAM: 0x6000 - 0x5800 = 0x800,
                // and 0x7FFF maps to 0x27FF. When pulse1Enabled is false, reads give 0x40.
                return (pulse1Enabled) ? vramCopy[address - 0x5800] & 0xFF : 0x40;
        }

        // bankTable holds each 8KB bank's array offset minus its CPU base, so adding the full
        // address lands inside the bank.
        return vramCopy[bankTable[address >> 13] + address] & 0xFF;
    }

    private final void writeMemory(int address, int value) {
        final byte[] vramCopy = vram;

        switch (address >> 13) {
            // CPU memory regions (0x0000 -> 0x2000)
            case 0:
                vramCopy[(address & 0x7FF)] = (byte) value;
                return;

            // PPU registers (0x2000 -> 0x4000)
            case 1:
                dataBus = value;
            
                switch (address & 7) {
                    case 0:          
                        ppuCtrl = value;
                        // 0 or 4 picks the first or second group of four pattern banks in
                        // tileRowOffsets, for background (bit 4) and sprites (bit 3).
                        bankOffset = ((value & 0x10) == 0) ? 0 : 4;
                        bankOffsetAlt = ((value & 0x8) == 0) ? 0 : 4;
                        addressStep = ((value & 0x4) == 0) ? 1 : 32;
                        // Bits 10-11 of the address select the nametable.
                        vramAddrTemp &= 0xF3FF;
                        vramAddrTemp |= (value & 3) << 10;
                        return;                        
                    
                    case 1:
                        ppuMask = value;                        
                        return;

                    case 3:
                        paletteIndex = value;
                        return;
                    
                    case 4:
                        oam[paletteIndex++] = (byte) value;
                        // The index wraps at 256, so a run of writes cycles through OAM.
                        paletteIndex &= 0xFF;
                        return;

                    // Double writable registers
                    case 5:
                        // The first write sets fine X and coarse X in bits 0-4.
                        if (latchToggle = !latchToggle) {
                            fineX = value & 7;
                            vramAddrTemp &= 0xFFE0;
                            vramAddrTemp |= value >> 3;
                        } else {
                            // Mask 0x8C1F keeps coarse X, the nametable bits and bit 15. Value
                            // 0x2D puts coarse Y 5 in bits 5-9 and fine Y 5 in bits 12-14.
                            vramAddrTemp &= 0x8C1F;
                            vramAddrTemp |= (value & 0xF8) << 2;
                            vramAddrTemp |= (value & 7) << 12;
                        }

                        return;

                    case 6:
                        // The high byte comes first and clears bit 14. Only the second, low-byte
                        // write copies the result into vramAddr.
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
                        
                            // Entries whose low two bits are non-zero are stored. Writes to 0x04,
                            // 0x08, 0x0C, 0x14 and the like change nothing.
                            if (((tile = addr & 0x1F) & 3) != 0) {
                                paletteRam[tile] = (byte) data;
                                colorLut[tile] = cgbColors[data];
                            }
                            
                            if ((tile & 0xF) == 0) {
                                // Modify all component pointers
                                int color = data | 0x40;

                                for (int slot = 0; slot < 32; slot += 4) {
                                    paletteRam[slot] = (byte) color;
                                    colorLut[slot] = cgbColors[color];
                                }
                            }
                            
                            return;
                        }
                        
                        if (addr >= 0x3000) addr &= 0xEFFF;
                        int index = 0;

                        // Nametable memory
                        if ((index = chrBanks[addr >> 10] + (addr & 0x3FF)) < 0x1000) {
                            vramCopy[chrOffset + index] = (byte) value;

                        // Pattern memory, unless it is read-only
                        } else if (bufferMask == 0) {
                            vramCopy[chrOffset + index] = (byte) value;

                            // Tile data at 0x1000 is updated, update tile caches
                            if ((index & 8) != 0) {
                                int pos;
                                // 16 bytes per tile make 8 cache rows. Take pos 0x1B (tile 1, row
                                // 3): (0x1B >> 1) & ~7 = 8, then | 3 gives 11.
                                int row = (((pos = index - 0x1000) >> 1) & ~7) | (pos & 7);
                                bitTable[row] = (char) (bitReverseTable[0][vramCopy[chrOffset + (index ^ 8)] & 0xFF] | bitReverseTable[1][value]);
                            }
                        }

                        return;

                    default:
                        return;
                }

            // APU, DMA and controller registers (0x4000 -> 0x6000)
            case 2:
                // Addresses from 0x4018 to 0x5FFF go to writeExtendedRegister.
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
                            bgScrollHigh = value & 0x7;
                            return;
        
                        case 2:
                            channelRegisters[2] = value;
                            // bgScrollLow is 11 bits wide: this register sets bits 0-7 and the
                            // next sets bits 8-10. Writing 0x34 then 0x05 gives 0x534.
                            bgScrollLow = (bgScrollLow & 0x700) | value;
                            return;
        
                        case 3:
                            channelRegisters[3] = value;
                            ppuReadBuffer = 0xF;
                            bgMapBank = attributeTable[value >> 3];
                            bgScrollLow = ((value & 0x7) << 8) | (bgScrollLow & 0xFF);
                            return;

                        case 5:
                            channelRegisters[5] = value;
                            spriteEnable = value & 0x7;
                            return;
        
                        case 6:
                            channelRegisters[6] = value;
                            showSpritesLeft = (showSpritesLeft & 0x700) | value;
                            return;
        
                        case 7:
                            channelRegisters[7] = value;
                            addrIncrement = 0xF;
                            showBgLeft = attributeTable[value >> 3];
                            showSpritesLeft = ((value & 0x7) << 8) | (showSpritesLeft & 0xFF);
                            return;

                        case 8:
                            channelRegisters[8] = value; 

                            // The low 7 bits are taken only when bit 7 is set.
                            if ((value & 0x80) != 0) {
                                oddFrame = value & 0x7F;
                            }
                            
                            return;
        
                        case 10:
                            channelRegisters[10] = value;
                            spriteScrollLow = (spriteScrollLow & 0x700) | value;
                            return;
        
                        case 11:
                            channelRegisters[11] = value;
                            emphasis = attributeTable[value >> 3];
                            spriteScrollLow = ((value & 0x7) << 8) | (spriteScrollLow & 0xFF);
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
                        
                            // value >> 5 picks the 8KB region of the source page. Pages in
                            // 0x2000-0x5FFF are ignored and OAM stays unchanged.
                            switch (value >> 5) {
                                case 0:
                                    // The mask mirrors the 2KB RAM. Page 0x07 copies from 0x700.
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
                            
                            System.arraycopy(vramCopy, src, oam, 0, 0x100);                        
                            // The copy costs 5 * 1024 = 5120 from the cycle budget.
                            cycleBudget -= 5 * 1024;
                            return;

                        case 0x16:
                            // The bits are shifted left one place because each read at 0x4016
                            // shifts right before returning. The first read therefore gives bit 0
                            // of frameToggleBits.
                            if ((value & 1) == 0) loadSlot = (frameToggleBits << 1);                            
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
                if (pulse1Enabled) vramCopy[address - 0x5800] = (byte) value;
                return;
        }

        // Convert the array position back to a CPU address before the mapper call, because the
        // mapper may change bankTable. Reversing these steps would rebase on the wrong bank.
        programCounter = ((bankBase - bankDelta) & 0xFFFF);
        writeMapperRegister(address, value);

        // Rebase the program counter on the bank that is now mapped
        bankBase = programCounter + (bankDelta = bankTable[programCounter >> 13]);
    }

    private final void resetPpu() {
        for (int i = 0; i < 0x1000; i++) {
            vram[chrOffset + i] = 0;
        }

        for (int i = 0; i < oam.length; i++) {
            oam[i] = 0;
        }

        // Each 1KB bank holds 64 tiles of 8 rows, so it covers 0x200 cache entries.
        for (int bank = 0; bank < 8; bank++) {
            chrBanks[bank] = 0x400 * bank + 0x1000;
            tileRowOffsets[bank] = 0x200 * bank;
        }

        // A four-screen layout takes precedence over the mirroring flag.
        if (fourScreen) {
            setFourScreen();
        } else if (!verticalMirroring) {
            setHorizontalMirroring();
        } else if (verticalMirroring) {
            setVerticalMirroring();
        }

        // The cache is rebuilt after the banks are reset, since it is indexed through them.
        rebuildTileCache();
        paletteIndex = 0;
        ppuStatus = 0;
        ppuMask = 0;
        ppuCtrl = 0;
        bankOffsetAlt = 0;
        bankOffset = 0;
        joypad2 = 0;
        dataBus = 0;
        fineX = 0;
        vramAddr = 0;
        vramAddrTemp = 0;
        latchToggle = false;
        addressStep = 1;
    }

    // Decodes the whole pattern memory into bitTable, two bits per pixel
    private static void rebuildTileCache() {
        bitTable = null;
        // One entry per pattern byte pair: a chrBase of 0x3000 gives 0x1000 entries.
        bitTable = new char[(chrBase - 0x1000) / 2];

        for (int addr = 0x1000; addr < chrBase; addr++) {
            if ((addr & 8) == 0) {
                int low = vram[chrOffset + addr] & 0xFF;
                int high = vram[chrOffset + (addr | 8)] & 0xFF;
                int pos;
                int row = (((pos = addr - 0x1000) >> 1) & ~7) | (pos & 7);
                bitTable[row] = (char) (bitReverseTable[0][low] | bitReverseTable[1][high]);
            }
        }
    }

    /**
     * The byte order must match loadPpuState exactly. Only the low 16 bits of vramAddr and
     * vramAddrTemp are kept.
     */
    private static void savePpuState(ByteArrayOutputStream stream) {
        stream.write(ppuCtrl & 0xFF);
        stream.write(ppuMask & 0xFF);
        stream.write(ppuStatus & 0xFF);
        stream.write(paletteIndex & 0xFF);
        stream.write(bankOffset & 0xFF);
        stream.write(bankOffsetAlt & 0xFF);
        stream.write(dataBus & 0xFF);
        stream.write(joypad2 & 0xFF);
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

        stream.write(vram, chrOffset, 0x1000);

        // Pattern memory is only stored when it is writable
        if (bufferMask == 0) {
            stream.write(vram, chrOffset + 0x1000, 0x2000);
        }
    }

    private final void loadPpuState(ByteArrayInputStream stream) {
        ppuCtrl = stream.read() & 0xFF;
        ppuMask = stream.read() & 0xFF;
        ppuStatus = stream.read() & 0xFF;
        paletteIndex = stream.read() & 0xFF;
        bankOffset = stream.read() & 0xFF;
        bankOffsetAlt = stream.read() & 0xFF;
        dataBus = stream.read() & 0xFF;
        joypad2 = stream.read() & 0xFF;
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

        stream.read(vram, chrOffset, 0x1000);

        if (bufferMask == 0) {
            stream.read(vram, chrOffset + 0x1000, 0x2000);
            // The cache is rebuilt only when pattern memory was reloaded.
            rebuildTileCache();
        }
    }

    private static int[] frameBuffer;

    private static boolean pulse1Enabled; 
    private static boolean[] columnMask;
    private static boolean[] dirtyLines;
    private static int[] cgbColors;
    private static int[] colorLut;

    private static int[] rowOffsets;
    private static int[] columnOffsets;

    // Controller bits copied into loadSlot on strobe; reads of 0x4016 shift them out
    private static int frameToggleBits;
    private static int loadSlot;

    // Returns the first line where sprite 0 has an opaque pixel, or -1 if there is none
    private static final int findFirstPixel() {
        char[] table = bitTable;
        int[] offsets = tileRowOffsets;
        byte[] oamCopy = oam;

        // Get base address of 8x8 or 8x16 pixels
        final int spriteHeight = (ppuCtrl & 0x20) == 0 ? 8 : 16;
        final int tileIndex = oamCopy[1] & 0xFF;

        // Get start row from the 8 pixels sprite
        int rowBase = spriteHeight == 16
            ? offsets[((tileIndex & 1) << 2) + (tileIndex >> 6)] + ((tileIndex & 0x3E) << 3)
            : offsets[bankOffsetAlt + (tileIndex >> 6)] + ((tileIndex & 0x3F) << 3);

        // The OAM Y byte is one less than the first line drawn.
        int top = 1 + (oamCopy[0] & 0xFF);
        int left = oamCopy[3] & 0xFF;

        // Count how many lines are available at this row of sprites
        int count = (top + spriteHeight) > 240
            ? 240 - top
            : spriteHeight;

        for (int row = 0; row < count; row++) {
            // A zero cache entry means the whole sprite row is transparent. Bit 7 of the attribute
            // flips it vertically.
            if (table[rowBase + ((oamCopy[2] & 0x80) != 0 ? (spriteHeight - row - 1) : row)] == 0) continue;
            int y = top + row;

            // Also require an opaque background pixel under the sprite
            if (frameSkip) {
                boolean showLeft = (ppuMask & 2) != 0;
                // Each lineBuffer entry holds the scroll address shifted left by 3, with fine X in
                // the low 3 bits.
                int shift = -(lineBuffer[y] & 7);
                int tileAddr = lineBuffer[y] >> 3;            
                int[] chrBanksLocal = chrBanks;
                // Unlike drawLine, nameBase here already includes chrOffset.
                int nameBase = chrOffset + chrBanksLocal[8 + ((tileAddr >> 10) & 3)];
                int fineY = (tileAddr >> 12) & 7;
                byte[] ram = vram;
                
                while (true) {
                    int tileByte = ram[nameBase + (tileAddr & 0x3FF)] & 0xFF;
                    int rowIdx = offsets[bankOffset + (tileByte >> 6)] + ((tileByte & 0x3F) << 3) + fineY;
                    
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
                    
                    // This is true when coarse X wraps to 0. Stepping back 32 and flipping bit 10
                    // moves to the horizontally adjacent nametable.
                    if ((tileAddr & 1) == 0 && (tileAddr & 3) == 0 && (tileAddr & 0x1F) == 0) {              
                        tileAddr -= 32;
                        tileAddr ^= 0x400;
                        nameBase = chrOffset + chrBanksLocal[8 + ((tileAddr >> 10) & 3)];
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
            char[]    table          = bitTable;
            int[]     rowOff         = rowOffsets;
            int[]     colOff         = columnOffsets;
            int[]     offsets        = tileRowOffsets;
            int[]     colors         = colorLut;
            int[]     frame          = frameBuffer;
            byte[]    ram            = vram;
    
            // Draw background (quick method)
            if ((ppuMask & 0x8) != 0) {
                boolean showLeft = (ppuMask & 0x2) != 0;
                int[] chrBanksLocal = chrBanks;
                int addr;
                int fineY = ((addr = vramAddr) >> 12) & 7;
                int nameBase = chrBanksLocal[8 + ((addr >> 10) & 3)];
                // The two bits of coarse X bit 1 and coarse Y bit 1 give a shift of 0, 2, 4 or 6
                // into the attribute byte.
                int shiftBits = (addr & 0x2) | ((addr >> 4) & 0x4);
                // The attribute byte sits at 960 + (coarse Y / 4) * 8 + coarse X / 4. Coarse X 13
                // and coarse Y 9 give 960 + 16 + 3.
                int attrByte = ram[chrOffset + (nameBase + 960 + ((addr >> 4) & 0x38) + ((addr >> 2) & 0x7))] & 0xFF;
                int palOff = ((attrByte >> shiftBits) & 3) << 2;
                // Starting at -fineX clips the first tile. The loop stops once scroll passes 255,
                // so at most 33 tiles are fetched.
                int scroll = -fineX;
    
                while (true) {
                    int tileByte = ram[chrOffset + nameBase + (addr & 0x3FF)] & 0xFF;
                    int rowAddr = offsets[bankOffset + (tileByte >> 6)] + ((tileByte & 0x3f) << 3) + fineY;
                    int start = scroll < 0 ? 0 : scroll;
                    int pix = table[rowAddr];   
    
                    for (int bit = scroll + 7; bit >= start; bit--) {
                        // Only columns set in colMask are written.
                        if (bit < 0x100 && colMask[bit]) {
                            if (showLeft || (bit > 7)) {
                                frame[rowOff[line] + colOff[bit]] = colors[palOff | (pix & 0x03)];
                            } else {
                                // With left clipping on, the first 8 columns are painted black.
                                frame[rowOff[line] + colOff[bit]] = 0x000000;
                            }
                        }
    
                        pix >>= 0x02;
                    }
    
                    if ((scroll += 8) > 0xFF) break;                   
                    addr++;
                    
                    // Every second tile crosses an attribute quadrant. Every fourth tile needs the
                    // next attribute byte, and the shift returns to the left quadrant.
                    if ((addr & 1) == 0) {
                        if ((addr & 3) == 0) {
                            // When the coarse X wraps, switch to the next nametable
                            if ((addr & 0x1F) == 0) {                       
                                addr -= 0x20;
                                addr ^= 0x400;
                                nameBase = chrBanksLocal[8 + ((addr >> 10) & 3)];
                            }
    
                            attrByte = (ram[chrOffset + nameBase + 960 + ((addr >> 4) & 0x38) + ((addr >> 2) & 7)]) & 0xFF;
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
                    // row is the line inside the sprite, measured from OAM Y + 1.
                    if ((row = line - ((oamCopy[slot] & 0xFF) + 1)) < 0 || row >= height) continue;
                    int tile = oamCopy[slot + 1] & 0xFF;
                    int attr = oamCopy[slot + 2] & 0xFF;
                    int xPos = oamCopy[slot + 3] & 0xFF;
    
                    boolean flipY    = (attr & 0x80) != 0;
                    boolean flipX    = (attr & 0x40) != 0;
                    boolean priority = (attr & 0x20) == 0;
                    // Sprite palettes use entries 16-31.
                    int palBase  = ((attr & 3) << 2) | 16;
                    int bits     = table[(height == 16
                            ? offsets[((tile & 1) << 2) + (tile >> 6)] + ((tile & 0x3e) << 3)
                            : offsets[bankOffsetAlt + (tile >> 6)] + ((tile & 0x3f) << 3)) | (flipY ? height - 1 - row : row)];
    
                    // Unflipped sprites are drawn right to left, because bits 0-1 hold the
                    // rightmost pixel.
                    int px = flipX ? xPos : (xPos + 7);
                    
                    for (int k = 0; k < 8; k++) {
                        if ((px > 7 || showLeft) && px < 0x100 && colMask[px]) {
                            int index = rowOff[line] + colOff[px];       
                            int pixelVal;
    
                            // Pixel is not marked as being a sprite
                            if (((pixelVal = frame[index] >> 24) & 2) == 0) {
                                int colorIdx;
                                
                                if ((colorIdx = (bits & 3)) != 0) {
                                    // A behind-background pixel takes the sprite color only when
                                    // the top byte is non-zero. Otherwise only the sprite mark is
                                    // set.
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

}
