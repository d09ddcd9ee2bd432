import javax.microedition.lcdui.game.GameCanvas;

/**
 * `run()` drives the CPU and per-scanline video timing, one pass of 262 lines per frame. CPU state
 * lives in fields only between runs; during a run it is held in locals.
 */
public final class EmulatorCanvas extends GameCanvas
        implements Runnable {

    private static byte[] vram;
    private static final int[] frameRates = {30, 60, 90};

    private boolean halted; // status of chip
    /**
     * In `run()`, `cycleCounter` serves as the Y register and `frameCounter` as the stack pointer.
     * `bufferedData` and `programCounter` hold the packed status and CPU address between runs.
     */
    private int accumulator, indexX, cycleCounter, frameCounter, bufferedData, programCounter, cycleBudget;
    private int bankBase, bankDelta; // bankDelta is added to an address to get its index in the current bank
    private static int ppuCtrl = 0;

    private static int ppuMask = 0;

    private static int ppuStatus = 0;

    private static byte[] oam = new byte[256];
    private static byte[] paletteRam = new byte[32];

    // bits 14-12: fine Y, 11-10: nametable select, 9-5: coarse Y, 4-0: coarse X
    private static int vramAddrTemp = 0;
    private static int vramAddr = 0;

    private static int fineX = 0;

    /**
     * One entry per visible line, written only on drawn frames with rendering enabled.
     */
    private static int[] lineBuffer = new int[240];
    private static int[] bankTable;
    private static boolean bankSwitchEnabled;
    public boolean debugMode = false;
    public boolean drawSprites = false;
    public static boolean muted = false;
    public static boolean frameSkip = false;
    public boolean showFps = false;
    public boolean compact = false;
    public int frameDivider = 0;
    public int autoRewindLevel = 0;

    private static int[] cgbColors;
    private static int[] colorLut;
    private long fps = 0;
    private static boolean frameFlip1Enabled;
    private static boolean frameFlip2Enabled;
    private static int frameToggleBits;

    public int frameDelayMs = 0;
    public boolean backgroundEnabled = false;
    public boolean interlaced = false;
    public static final String[] scaleModes = {"Scale LQ", "Scale HQ", "Dynamic", "Static", "Disabled"};
    public boolean clipLeft = false;
    public static int cameraMode = 0;
    public static boolean fastForward = false;
    public static boolean forceFullScreen = false;
    public boolean debugMode2 = false;

    public final void run() {
        try {
            // Fixed for the whole run; later changes to `bankSwitchEnabled` or `showFps` do not
            // affect IRQs until `run()` is called again.
            int irqCheck = bankSwitchEnabled && !showFps ? 1 : 0;
            // branch targets seen while looking for idle loops, one group per kind of jump
            int[][] loopTargets = new int[5][32];
            int[][] loopHits = new int[5][32];
            int[] loopTargetCount = new int[5];
            // In every one of these arrays, index 0 is for JMP, 1 for BNE, 2 for BEQ, 3 for BPL
            // and 4 for BVC.
            int[] idleLoops = new int[5];
            // Nonzero while branch targets are being counted.
            int profiling = 0;
            // `paletteRam` entries are used as indexes into `cgbColors`, so each must be
            // non-negative and within its length.
            for (int index = 0; index < 32; index++) {
                colorLut[index] = cgbColors[paletteRam[index]];
            }
            // Starts at -1 so the first completed frame is numbered 0, which the check at the end
            // of the loop uses to start profiling.
            int frame = -1;
            // The arrays are read from the fields once, so replacing `bankTable` or `vram` later
            // does not reach this run.
            int[] banks = bankTable;
            byte[] memory = vram;
            // The 8-bit wrap is done as table lookups: `inc8[255]` is 0 and `dec8[0]` is 255.
            int[] inc8 = new int[256];
            int[] dec8 = new int[256];
            for (int value = 0; value < 256; value++) {
                inc8[value] = value + 1 & 0xff;
                dec8[value] = value - 1 & 0xff;
            }
            // `bankBase` is an index into memory, not a CPU address. `pc >> 13` picks one of eight
            // 8 KB windows and `banks[]` gives the offset for it, so 0xC123 uses `banks[6]`.
            // Sequential fetches just increment `bankBase`; this lookup is repeated only on jumps,
            // calls, returns and interrupts. `programCounter` is rebuilt as `bankBase - bankDelta`
            // whenever it is needed.
            bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
            // Z and N are not kept as bits. `result` stands for both: Z is `result == 0` and N is
            // bit 7 of `result`. This line rebuilds a `result` with the same two flags from the
            // saved status byte: 0x02 gives 0 (Z set), 0x80 gives 0x82 (N set, Z clear), and 0x00
            // gives 2 (both clear).
            int result = 2 - (bufferedData & 2) | bufferedData & 0x80;
            int overflow = bufferedData >> 6 & 1;
            int carry = bufferedData & 1;
            // `irqDisable` and `decimal` keep their status-byte bit values, 4 and 8, so they can
            // be ORed straight back in when packing. `carry` and `overflow` are kept as 0 or 1.
            int irqDisable = bufferedData & 4;
            // `decimal` is only saved and restored here; ADC and SBC compute in binary whatever it
            // holds.
            int decimal = bufferedData & 8;
            cycleBudget = 0;
            // `halted` is checked only between frames, so a frame once started always runs all 262
            // lines.
            while (!halted) {
                long frameStart = System.currentTimeMillis();
                // `frameDivider` must not be 0 here, or the ArithmeticException ends the thread
                // through the outer catch. With 2, frames -1, 1, 3 and so on are skipped, since -1
                // % 2 is -1.
                int drawFrame = frame % frameDivider == 0 ? 1 : 0;
                int spriteZeroLine;
                if (showFps) {
                    // `oam[0]` plus 1 is taken as the hit line. A value past 239 gives -1, meaning
                    // no line this frame.
                    if ((spriteZeroLine = (oam[0] & 0xff) + 1) > 239) {
                        spriteZeroLine = -1;
                    }
                } else {
                    // At frame start `vramAddr` is reloaded from `vramAddrTemp` only while bits
                    // 0x18 of `ppuMask` are set, the same test that gates per-line drawing.
                    if ((ppuMask & 0x18) != 0) {
                        vramAddr = vramAddrTemp;
                    }
                    spriteZeroLine = findFirstPixel();
                }
                playTick();
                // 262 lines per frame; only lines 0 to 239 are drawn.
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
                                // The stack is `memory[256..511]` with `frameCounter` as the stack
                                // pointer. The high byte goes first, then the low byte, then
                                // status, each followed by a decrement that wraps from 0 to 255
                                // through `dec8`.
                                memory[256 + frameCounter] = (byte) (programCounter >> 8);
                                frameCounter = dec8[frameCounter];
                                memory[256 + frameCounter] = (byte) programCounter;
                                frameCounter = dec8[frameCounter];
                                memory[256 + frameCounter] = (byte) (carry | (result != 0 ? 0 : 2) | irqDisable | decimal | overflow << 6 | result & 0x80);
                                frameCounter = dec8[frameCounter];
                                // Same vector lookup as BRK, but from 65530 and 65531. The pushed
                                // address has no +1, because an interrupt resumes exactly at the
                                // interrupted instruction.
                                programCounter = (char) (memory[banks[7] + 65530] & 0xff | memory[banks[7] + 65531] << 8);
                                bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                // Seven cycles, in tenths.
                                cycleBudget -= 70;
                            }
                            break;
                        case 261:
                            // Clears bits 7 and 6 set earlier in the frame; bit 5 is cleared too.
                            ppuStatus &= 0x3f;
                            break;
                        default:
                            break;
                    }
                    if (showFps) {
                        // This is set before the CPU runs the line, so the line after the
                        // sprite-zero line already reads the hit.
                        if (scanline == spriteZeroLine + 1 && (ppuMask & 0x18) != 0) {
                            ppuStatus |= 0x40;
                        }
                        // lines that need no drawing are run in one batch
                        if (scanline < 240) {
                            if (scanline > spriteZeroLine) {
                                // A line after the sprite-zero line can run together with the rest
                                // of the visible lines. From line 100 with the sprite at 50, 139
                                // lines' worth is added here and 1 more below, and the loop
                                // resumes as line 240, so 140 lines run in one pass.
                                cycleBudget += 1137 * (240 - scanline - 1);
                                scanline = 240;
                            } else if (scanline < spriteZeroLine) {
                                // Before the sprite-zero line, lines are batched only up to it, so
                                // the hit flag set at `spriteZeroLine + 1` reaches the CPU on the
                                // right line.
                                cycleBudget += 1137 * (spriteZeroLine - scanline - 1);
                                scanline = spriteZeroLine;
                            }
                        } else if (scanline > 241 && scanline < 260) {
                            // Lines between the NMI line and 260 have no events and run in one
                            // pass. Lines 241 and 242 have already been handled by then, and 261
                            // comes after.
                            cycleBudget += 1137 * (260 - scanline - 1);
                            scanline = 260;
                        }
                    }
                    // cycles are counted in tenths
                    cycleBudget += 1137;
                    // Every instruction subtracts ten times its cycle count, so STA abs at 4
                    // cycles takes 40. The line runs until the budget is no longer positive, and
                    // any overshoot stays in `cycleBudget` as a debt for the next line: ending at
                    // -3 leaves the next line 1134 instead of 1137.
                    cpu: while (cycleBudget > 0) {
                        // Opcodes are signed bytes, so 0x80-0xFF appear as negative cases: -127 is
                        // 0x81.
                        switch (memory[bankBase++]) {
                            case -127: // STA (zp,X)
                                {
                                    // `+` binds tighter than `&`, so the signed operand plus X is
                                    // wrapped to the zero page: operand 0xF0 (-16) with X 0x20
                                    // gives 0x10.
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    // The high byte is a signed Java byte, so `<< 8` sign-extends
                                    // it, and the char cast keeps only 16 bits. High 0xC0 with low
                                    // 0x12 gives `-16384 | 0x12`, which casts to 0xC012.
                                    writeMemory((char) (low | memory[pointer] << 8), accumulator);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -124: // STY zp
                                // Throughout this switch `cycleCounter` is the Y register and
                                // `frameCounter` the stack pointer.
                                memory[memory[bankBase++] & 0xff] = (byte) cycleCounter;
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
                                result = cycleCounter = dec8[cycleCounter];
                                cycleBudget -= 20;
                                continue;
                            case -118: // TXA
                                result = accumulator = indexX;
                                cycleBudget -= 20;
                                continue;
                            case -116: // STY abs
                                writeMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8), cycleCounter);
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
                                    // The offset is signed and counts from the byte after it: 0xFE
                                    // (-2) lands back on the branch opcode.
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
                                    // Y is added after the base is built and before the char cast,
                                    // so the address wraps at 16 bits: base 0xFFF0 plus Y 0x20
                                    // gives 0x0010.
                                    writeMemory((char) ((low | memory[pointer] << 8) + cycleCounter), accumulator);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -108: // STY zp,X
                                memory[memory[bankBase++] + indexX & 0xff] = (byte) cycleCounter;
                                cycleBudget -= 40;
                                continue;
                            case -107: // STA zp,X
                                memory[memory[bankBase++] + indexX & 0xff] = (byte) accumulator;
                                cycleBudget -= 40;
                                continue;
                            case -106: // STX zp,Y
                                memory[memory[bankBase++] + cycleCounter & 0xff] = (byte) indexX;
                                cycleBudget -= 40;
                                continue;
                            case -104: // TYA
                                result = accumulator = cycleCounter;
                                cycleBudget -= 20;
                                continue;
                            case -103: // STA abs,Y
                                writeMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + cycleCounter), accumulator);
                                cycleBudget -= 50;
                                continue;
                            case -102: // TXS
                                // TXS sets no flags, unlike TSX.
                                frameCounter = indexX;
                                cycleBudget -= 20;
                                continue;
                            case -99: // STA abs,X
                                writeMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX), accumulator);
                                cycleBudget -= 50;
                                continue;
                            case -96: // LDY #
                                result = cycleCounter = memory[bankBase++] & 0xff;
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
                                result = cycleCounter = memory[memory[bankBase++] & 0xff] & 0xff;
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
                                result = cycleCounter = accumulator;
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
                                result = cycleCounter = readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8));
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
                                    result = accumulator = readMemory((char) ((low | memory[pointer] << 8) + cycleCounter));
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case -76: // LDY zp,X
                                result = cycleCounter = memory[memory[bankBase++] + indexX & 0xff] & 0xff;
                                cycleBudget -= 40;
                                continue;
                            case -75: // LDA zp,X
                                result = accumulator = memory[memory[bankBase++] + indexX & 0xff] & 0xff;
                                cycleBudget -= 40;
                                continue;
                            case -74: // LDX zp,Y
                                result = indexX = memory[memory[bankBase++] + cycleCounter & 0xff] & 0xff;
                                cycleBudget -= 40;
                                continue;
                            case -72: // CLV
                                overflow = 0;
                                cycleBudget -= 20;
                                continue;
                            case -71: // LDA abs,Y
                                result = accumulator = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + cycleCounter));
                                cycleBudget -= 40;
                                continue;
                            case -70: // TSX
                                result = indexX = frameCounter;
                                cycleBudget -= 20;
                                continue;
                            case -68: // LDY abs,X
                                result = cycleCounter = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX));
                                cycleBudget -= 40;
                                continue;
                            case -67: // LDA abs,X
                                result = accumulator = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + indexX));
                                cycleBudget -= 40;
                                continue;
                            case -66: // LDX abs,Y
                                result = indexX = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + cycleCounter));
                                cycleBudget -= 40;
                                continue;
                            case -64: // CPY #
                                {
                                    int diff;
                                    // Compare leaves the register alone. Carry is set when the
                                    // register is not below the operand, and the low 8 bits of the
                                    // difference supply Z and N. Y 0x10 against 0x20 gives `diff`
                                    // -16, `result` 0xF0 (N set) and carry 0.
                                    carry = (diff = cycleCounter - (memory[bankBase++] & 0xff)) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 20;
                                    continue;
                                }
                            case -63: // CMP (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int acc = accumulator;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int diff;
                                    carry = (diff = acc - readMemory((char) (low | memory[pointer] << 8))) >= 0 ? 1 : 0;
                                    result = diff & 0xff;
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -60: // CPY zp
                                {
                                    int diff;
                                    carry = (diff = cycleCounter - (memory[memory[bankBase++] & 0xff] & 0xff)) >= 0 ? 1 : 0;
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
                                // Zero-page forms change memory in place, and the byte wraps by
                                // itself, 0x00 going to 0xFF.
                                result = --memory[memory[bankBase++] & 0xff] & 0xff;
                                cycleBudget -= 50;
                                continue;
                            case -56: // INY
                                result = cycleCounter = inc8[cycleCounter];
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
                                    carry = (diff = cycleCounter - readMemory((char) (memory[bankBase++] & 0xff | memory[bankBase++] << 8))) >= 0 ? 1 : 0;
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
                                    // Absolute forms go through `readMemory` and `writeMemory`;
                                    // `dec8` keeps the value in 0..255.
                                    writeMemory(address, result = dec8[readMemory(address)]);
                                    cycleBudget -= 60;
                                    continue;
                                }
                            case -48: // BNE
                                if (result != 0) {
                                    byte offset = memory[bankBase++];
                                    bankBase += offset;
                                    cycleBudget -= 30;
                                    // Offset -3 lands on the single byte just before this two-byte
                                    // BNE, so the loop is a one-byte DEY or DEX followed by this
                                    // branch. Each pass costs 2 + 3 cycles, which is the 50 per
                                    // step below.
                                    if (offset == -3) {
                                        // a branch back onto DEY or DEX: run the whole countdown at once
                                        switch (memory[bankBase]) {
                                            case -120:
                                                {
                                                    // Take as many whole passes as the remaining budget
                                                    // allows, but never more than the counter holds.
                                                    // With Y at 4 and 1000 left, 4 steps cost 200. With
                                                    // Y at 10 and 120 left, 2 steps cost 100 and Y ends
                                                    // at 8.
                                                    int steps = cycleBudget / 50;
                                                    if (cycleCounter < steps) {
                                                        steps = cycleCounter;
                                                    }
                                                    cycleCounter -= steps;
                                                    cycleBudget -= steps * 50;
                                                    // When the counter reaches zero, the last BNE falls
                                                    // through. That costs 2 cycles instead of the 3
                                                    // already charged, hence the refund of 10.
                                                    // Subtracting the negative offset moves `bankBase` 3
                                                    // bytes forward, just past the BNE. Otherwise
                                                    // `bankBase` stays on the DEY, which then runs
                                                    // normally in the next pass or the next line.
                                                    if (cycleCounter == 0) {
                                                        result = cycleCounter;
                                                        cycleBudget += 10;
                                                        bankBase -= offset;
                                                    }
                                                    continue;
                                                }
                                            case -54:
                                                {
                                                    // Same countdown as the DEY case, with `indexX` in
                                                    // place of the Y register.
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
                                    // A taken BNE into the loop chosen as idle gives up the rest
                                    // of this line. This break leaves the switch, and the break
                                    // after the switch leaves the CPU loop.
                                    if (bankBase == idleLoops[1]) {
                                        cycleBudget = 0;
                                        break;
                                    }
                                    if (profiling != 0) {
                                        // While profiling, each taken branch counts a hit for its
                                        // target in this kind's table. continue cpu resumes the
                                        // CPU loop, not this search.
                                        for (int slot = 0; slot < loopTargets[1].length; slot++) {
                                            if (loopTargets[1][slot] == bankBase) {
                                                loopHits[1][slot]++;
                                                continue cpu;
                                            }
                                        }
                                        // Only the first 32 distinct targets per kind are
                                        // recorded; hits on later new targets are dropped.
                                        if (loopTargetCount[1] < loopTargets[1].length) {
                                            loopTargets[1][loopTargetCount[1]] = bankBase;
                                            int[] hits = loopHits[1];
                                            int slot = loopTargetCount[1];
                                            loopTargetCount[1] = slot + 1;
                                            hits[slot]++;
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
                                    int acc = accumulator;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    int diff;
                                    carry = (diff = acc - readMemory((char) ((low | memory[pointer] << 8) + cycleCounter))) >= 0 ? 1 : 0;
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
                                    carry = (diff = accumulator - readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + cycleCounter)))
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
                                    // Borrow is the inverse of carry. A 0x05, operand 0x03: carry
                                    // 1 gives 2, carry 0 gives 1. A 0x03, operand 0x05, carry 1
                                    // gives -2, stored as 0xFE with carry cleared.
                                    int diff = accumulator - operand - (1 - carry);
                                    // Overflow is set when A and the operand differ in sign and
                                    // the result's sign differs from A. No `& 1` is needed,
                                    // because `accumulator ^ operand` has only 8 bits, so the AND
                                    // is at most 0xff even when `diff` is negative.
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
                                            int[] hits = loopHits[2];
                                            int slot = loopTargetCount[2];
                                            loopTargetCount[2] = slot + 1;
                                            hits[slot]++;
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
                                    int operand = readMemory((char) ((memory[pointer] & 0xff | memory[++pointer] << 8) + cycleCounter));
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
                                decimal = 1;
                                cycleBudget -= 20;
                                continue;
                            case -7: // SBC abs,Y
                                {
                                    int operand = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + cycleCounter));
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
                                // BRK skips one byte after its opcode: the pushed address is that
                                // of the second byte after BRK.
                                programCounter = bankBase - bankDelta + 1;
                                memory[256 + frameCounter] = (byte) (programCounter >> 8);
                                frameCounter = dec8[frameCounter];
                                memory[256 + frameCounter] = (byte) programCounter;
                                frameCounter = dec8[frameCounter];
                                bufferedData = carry | (result != 0 ? 0 : 2) | irqDisable | decimal | overflow << 6 | result & 0x80;
                                // The copy pushed by BRK and PHP has bit 4 (0x10) set; the NMI and
                                // IRQ pushes leave it clear. `bufferedData` itself keeps the value
                                // without it.
                                memory[256 + frameCounter] = (byte) (bufferedData | 0x10);
                                frameCounter = dec8[frameCounter];
                                // The handler address is read through `banks[7]`, the window that
                                // 0xE000-0xFFFF maps to, so `65534 + banks[7]` is the same index
                                // `bankBase` would hold for that address.
                                programCounter = (char) (memory[banks[7] + 65534] & 0xff | memory[banks[7] + 65535] << 8);
                                bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                irqDisable = 4;
                                cycleBudget -= 70;
                                continue;
                            case 1: // ORA (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int acc = accumulator;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = acc | readMemory((char) (low | memory[pointer] << 8));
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
                                    // `value` is 0..255, so `>> 7` moves exactly bit 7 into carry.
                                    carry = (value = memory[pointer] & 0xff) >> 7;
                                    memory[pointer] = (byte) (result = value << 1 & 0xff);
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 8: // PHP
                                // Same packing as the interrupt pushes, and the packed value is
                                // also left in `bufferedData`.
                                bufferedData = carry | (result != 0 ? 0 : 2) | irqDisable | decimal | overflow << 6 | result & 0x80;
                                memory[256 + frameCounter] = (byte) (bufferedData | 0x10);
                                frameCounter = dec8[frameCounter];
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
                                // N is bit 7 of `result`.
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
                                            int[] hits = loopHits[3];
                                            int slot = loopTargetCount[3];
                                            loopTargetCount[3] = slot + 1;
                                            hits[slot]++;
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
                                    int acc = accumulator;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = acc | readMemory((char) ((low | memory[pointer] << 8) + cycleCounter));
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
                                accumulator |= readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + cycleCounter));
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
                                // `bankBase` points at the operand's low byte, so this pushes the
                                // address of the last byte of the JSR; RTS adds 1 when popping. A
                                // JSR at 0x8000 pushes 0x8002 and returns to 0x8003.
                                programCounter = bankBase - bankDelta + 1;
                                memory[256 + frameCounter] = (byte) (programCounter >> 8);
                                frameCounter = dec8[frameCounter];
                                memory[256 + frameCounter] = (byte) programCounter;
                                frameCounter = dec8[frameCounter];
                                // The target is read at `bankBase` before `bankBase` is replaced,
                                // so the operand bytes are never stepped over.
                                programCounter = (char) (memory[bankBase] & 0xff | memory[bankBase + 1] << 8);
                                bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                cycleBudget -= 60;
                                continue;
                            case 33: // AND (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int acc = accumulator;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = acc & readMemory((char) (low | memory[pointer] << 8));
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
                                    // BIT normally leaves `A & operand` in `result` for the Z
                                    // flag. When the next opcode is BPL (16) or BMI (48), `result`
                                    // takes the operand itself, so the branch sees the operand's
                                    // bit 7 as N; Z then comes from the operand, not from `A &
                                    // operand`. With A 0x01 and operand 0x80, a following BPL sees
                                    // N set, while any other following opcode sees `result` 0.
                                    result = (next = memory[bankBase]) != 16 && next != 48 ? accumulator & value : value;
                                    cycleBudget -= 30;
                                    continue;
                                }
                            case 37: // AND zp
                                // No `& 0xff` on the sign-extended byte is needed: `accumulator`
                                // already fits in 8 bits, so the AND cuts off the upper bits. ORA
                                // and EOR do need the mask.
                                accumulator &= memory[memory[bankBase++] & 0xff];
                                result = accumulator;
                                cycleBudget -= 30;
                                continue;
                            case 38: // ROL zp
                                {
                                    int pointer = memory[bankBase++] & 0xff;
                                    int value;
                                    int shifted;
                                    // Carry comes in at bit 0 and bit 8 goes out: 0x81 with carry
                                    // 1 gives 0x103, so `result` is 0x03 and carry is 1.
                                    carry = (shifted = (value = memory[pointer] & 0xff) << 1 | carry) >> 8;
                                    memory[pointer] = (byte) (result = shifted & 0xff);
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 40: // PLP
                                frameCounter = inc8[frameCounter];
                                bufferedData = memory[256 + frameCounter] & 0xff;
                                // Same unpacking as at the start of `run()`.
                                result = 2 - (bufferedData & 2) | bufferedData & 0x80;
                                overflow = bufferedData >> 6 & 1;
                                carry = bufferedData & 1;
                                irqDisable = bufferedData & 4;
                                decimal = bufferedData & 8;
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
                                    int acc = accumulator;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = acc & readMemory((char) ((low | memory[pointer] << 8) + cycleCounter));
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
                                accumulator &= readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + cycleCounter));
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
                            // RTI restores every flag that PLP does except `decimal`, and returns
                            // to the popped address without the +1 that RTS adds.
                            case 64: // RTI
                                frameCounter = inc8[frameCounter];
                                bufferedData = memory[256 + frameCounter] & 0xff;
                                result = 2 - (bufferedData & 2) | bufferedData & 0x80;
                                overflow = bufferedData >> 6 & 1;
                                carry = bufferedData & 1;
                                irqDisable = bufferedData & 4;
                                frameCounter = inc8[frameCounter];
                                // Pops reverse the pushes: increment first, then read the low byte
                                // before the high byte.
                                programCounter = memory[256 + frameCounter] & 0xff;
                                frameCounter = inc8[frameCounter];
                                programCounter |= (memory[256 + frameCounter] & 0xff) << 8;
                                bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                cycleBudget -= 60;
                                continue;
                            case 65: // EOR (zp,X)
                                {
                                    int pointer = memory[bankBase++] + indexX & 0xff;
                                    int acc = accumulator;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = acc ^ readMemory((char) (low | memory[pointer] << 8));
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
                                memory[256 + frameCounter] = (byte) accumulator;
                                frameCounter = dec8[frameCounter];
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
                                    // Index of this JMP's own opcode, used to detect a jump onto
                                    // itself.
                                    int current = bankBase - 1;
                                    programCounter = (char) (memory[bankBase] & 0xff | memory[bankBase + 1] << 8);
                                    bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                                    // A jump anywhere else is an ordinary jump, counted for
                                    // profiling like the branches.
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
                                                int[] hits = loopHits[0];
                                                int slot = loopTargetCount[0];
                                                loopTargetCount[0] = slot + 1;
                                                hits[slot]++;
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
                                            int[] hits = loopHits[4];
                                            int slot = loopTargetCount[4];
                                            loopTargetCount[4] = slot + 1;
                                            hits[slot]++;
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
                                    int acc = accumulator;
                                    int low = memory[pointer] & 0xff;
                                    pointer++;
                                    accumulator = acc ^ readMemory((char) ((low | memory[pointer] << 8) + cycleCounter));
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
                                accumulator ^= readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + cycleCounter));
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
                                frameCounter = inc8[frameCounter];
                                programCounter = memory[256 + frameCounter] & 0xff;
                                frameCounter = inc8[frameCounter];
                                programCounter |= (memory[256 + frameCounter] & 0xff) << 8;
                                // Undoes the -1 that JSR pushed.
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
                                    // Overflow is set when both inputs share a sign that the sum
                                    // lacks, e.g. 0x50 + 0x50 = 0xA0 sets overflow with carry 0.
                                    // The `& 1` is needed because `~` sets every bit above bit 7.
                                    overflow = (~(accumulator ^ operand) & (accumulator ^ sum)) >> 7 & 1;
                                    // `sum` is at most 255 + 255 + 1 = 511, so `sum >> 8` is
                                    // always 0 or 1.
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
                                    // The old carry is read before it is overwritten with bit 0;
                                    // swapping these lines would rotate the new carry in.
                                    int carryIn = carry << 7;
                                    carry = value & 1;
                                    memory[pointer] = (byte) (result = value >> 1 | carryIn);
                                    cycleBudget -= 50;
                                    continue;
                                }
                            case 104: // PLA
                                frameCounter = inc8[frameCounter];
                                result = accumulator = memory[256 + frameCounter] & 0xff;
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
                                    int operand = readMemory((char) ((low | memory[pointer] << 8) + cycleCounter));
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
                                    int operand = readMemory((char) ((memory[bankBase++] & 0xff | memory[bankBase++] << 8) + cycleCounter));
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
                                // An unknown opcode charges no cycles, and execution goes on at
                                // the next byte.
                                setMessage("CPU failed!");
                                continue;
                        }
                        // Reached only by a break out of the switch, which only the idle-loop and
                        // self-jump cases do, after zeroing the budget. Every other case uses
                        // continue and never gets here.
                        break;
                    }
                    // IRQ
                    if (irqCheck != 0 && tickIrqCounter(scanline) == irqDisable) {
                        // Same push sequence as the NMI; the status is pushed without bit 4.
                        programCounter = bankBase - bankDelta;
                        memory[256 + frameCounter] = (byte) (programCounter >> 8);
                        frameCounter = dec8[frameCounter];
                        memory[256 + frameCounter] = (byte) programCounter;
                        frameCounter = dec8[frameCounter];
                        memory[256 + frameCounter] = (byte) (carry | (result != 0 ? 0 : 2) | irqDisable | decimal | overflow << 6 | result & 0x80);
                        frameCounter = dec8[frameCounter];
                        programCounter = (char) (memory[banks[7] + 65534] & 0xff | memory[banks[7] + 65535] << 8);
                        bankBase = programCounter + (bankDelta = banks[programCounter >> 13]);
                        irqDisable = 4;
                        cycleBudget += 70;
                    }
                    // In `showFps` mode the whole picture is drawn once, at line 240, after the
                    // CPU has run the visible lines. Modes 2 and 3 take the same path.
                    if (drawFrame != 0 && showFps && scanline == 240 && (ppuMask & 0x18) != 0) {
                        switch (cameraMode) {
                            case 0:
                                renderFrame();
                                break;
                            case 1:
                                renderScanlineToBuffers();
                                break;
                            case 2:
                                renderScanlineToFrame();
                                break;
                            case 3:
                                renderScanlineToFrame();
                                break;
                            default:
                                break;
                        }
                    }
                    if (!showFps && scanline <= 239) {
                        // Clearing runs before the line is drawn, and only on frames that are
                        // drawn.
                        if (muted && drawFrame != 0) {
                            switch (cameraMode) {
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
                                // Copies the horizontal part of the scroll from `vramAddrTemp`.
                                // 0x41f keeps coarse X (bits 4-0) and bit 10, and 0xfbe0 first
                                // clears exactly those bits.
                                vramAddr &= 0xfbe0;
                                vramAddr |= vramAddrTemp & 0x41f;
                                // One entry per visible line: the address shifted up 3, with
                                // `fineX` in the low 3 bits.
                                lineBuffer[scanline] = vramAddr << 3 | fineX;
                                switch (cameraMode) {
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
                                // 0x7000 means fine Y is 7, so the next line moves to the next
                                // tile row and fine Y returns to 0.
                                if ((vramAddr & 0x7000) == 28672) {
                                    vramAddr &= 0x8fff;
                                    // 928 is coarse Y 29, the last tile row shown: wrap to 0 and
                                    // switch to the other vertical nametable.
                                    if ((vramAddr & 0x3e0) == 928) {
                                        vramAddr ^= 0x800; // switch vertical nametable
                                        vramAddr &= 0xfc1f; // set coarse Y to zero
                                        // continue goes straight to the next scanline, so the
                                        // sprite-zero check below does not run for this line.
                                        continue;
                                    }
                                    // 992 is coarse Y 31, which wraps to 0 without switching
                                    // nametable.
                                    if ((vramAddr & 0x3e0) == 992) {
                                        vramAddr &= 0xfc1f; // set coarse Y to zero
                                    } else {
                                        vramAddr += 32; // increase coarse Y
                                    }
                                } else {
                                    vramAddr += 4096; // increase fine Y
                                }
                            }
                            // This is set after the CPU has run the line, so reads of `ppuStatus`
                            // during the line still see bit 6 clear.
                            if (scanline == spriteZeroLine) {
                                ppuStatus |= 0x40;
                            }
                        }
                    }
                }
                // `frame` still holds this frame's number; it is incremented afterwards.
                if (drawFrame != 0) {
                    finishFrame(frame);
                }
                frame++;
                // Bits 0 and 1 of `frameToggleBits` flip once per frame while the matching flag is
                // on.
                if (frameFlip1Enabled) {
                    frameToggleBits ^= 1;
                }
                if (frameFlip2Enabled) {
                    frameToggleBits ^= 2;
                }
                // every 20 frames, profile branch targets and take the most hit one as an idle loop
                if (autoRewindLevel > 0 && frame % 20 == 0) {
                    // Profiling starts at the check after frame 0, and again whenever
                    // `autoRewindLevel` is above 1 and fps is below 25. Starting over replaces all
                    // the tables, so idle loops found earlier are forgotten.
                    if (profiling == 0) {
                        // `&&` binds tighter than `||`, so `frame == 0` starts profiling whatever
                        // the fps.
                        if (autoRewindLevel > 1 && fps < 25L || frame == 0) {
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
                            // Each total starts at 1, so the division below never divides by zero.
                            totals[kind]++;
                            for (int slot = 0; slot < loopHits[kind].length; slot++) {
                                totals[kind] += loopHits[kind][slot];
                            }
                            // On equal totals the lower kind is kept.
                            if (totals[kind] > totals[busiest]) {
                                busiest = kind;
                            }
                        }
                        // `top` is the slot with the most hits; on a tie the lower slot wins.
                        int top = 0;
                        for (int slot = 0; slot < loopTargets[busiest].length; slot++) {
                            if (loopHits[busiest][slot] > loopHits[busiest][top]) {
                                top = slot;
                            }
                        }
                        int share;
                        // The busiest target becomes the idle loop only when it holds over half
                        // the hits of its kind: 90 hits against a total of 121 gives 74, which
                        // qualifies.
                        if ((share = loopHits[busiest][top] * 100 / totals[busiest]) > 50) {
                            idleLoops[busiest] = loopTargets[busiest][top];
                        }
                        // Profiling covers one 20-frame window, then stops until a later check
                        // starts it again.
                        profiling = 0;
                    }
                }
                int elapsed;
                // Sleeps only for what is left of `frameDelayMs`: with 16, 10 ms elapsed sleeps 6,
                // and 20 ms elapsed sleeps 0.
                int delay = (elapsed = (int) (System.currentTimeMillis() - frameStart)) < frameDelayMs ? frameDelayMs - elapsed : 0;
                try {
                    // The returned thread is not used; `Thread.sleep` is static.
                    Thread.currentThread();
                    Thread.sleep(delay);
                } catch (InterruptedException e1) {}
            }
            // Packs the flags and program counter back into fields in the same form the start of
            // `run()` unpacks, so a later `run()` resumes from here.
            bufferedData = carry | (result != 0 ? 0 : 2) | irqDisable | decimal | overflow << 6 | result & 0x80;
            programCounter = bankBase - bankDelta;
            return;
        } catch (Exception e1) {
            // Any exception ends the thread after printing it, and the state packing above is
            // skipped.
            e1.printStackTrace();
            return;
        }
    }
}
