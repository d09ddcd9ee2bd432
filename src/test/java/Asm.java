/** Writes 6502 code into the last PRG bank of an iNES image from a CPU address on. */
final class Asm {
  final byte[] rom;
  int pc;

  Asm(byte[] rom, int pc) {
    this.rom = rom;
    this.pc = pc;
  }

  Asm op(int... bytes) {
    Harness.put(rom, pc, bytes);
    pc += bytes.length;
    return this;
  }

  /** A branch opcode to an address already passed. */
  Asm branch(int opcode, int target) {
    // The offset counts from the byte after the two-byte branch: from $E010 back to $E004 it is
    // -14, stored as $F2.
    return op(opcode, target - pc - 2);
  }

  /** An instruction with an absolute address. */
  Asm abs(int opcode, int address) {
    return op(opcode, address & 0xFF, address >> 8);
  }

  /** Stores a done marker at $0F and jumps to itself. */
  Asm done() {
    // LDA #$D0, STA $0F: the marker run waits for.
    op(0xA9, 0xD0, 0x85, 0x0F);
    // pc is the address of this JMP, so it loops in place.
    return abs(0x4C, pc);
  }

  /** Chooses the image (if any) and waits for the marker, then returns RAM from the address on. */
  static int[] run(String name, byte[] rom, int from, int count) throws Exception {
    if (rom != null) Harness.choose(name, rom);
    Harness.waitFor(() -> Harness.ram(0x0F) == 0xD0);
    int[] ram = new int[count];
    for (int i = 0; i < count; i++) ram[i] = Harness.ram(from + i);
    return ram;
  }
}
