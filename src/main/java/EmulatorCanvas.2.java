import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * NES emulator canvas
 */
public final class EmulatorCanvas extends GameCanvas implements Runnable {
	
	/** Scale modes */
	public static final String[] scaleModes = { "Scale LQ", "Scale HQ", "Dynamic", "Static", "Disabled" };
	
	/** Frame rates */
	private static final int[] frameRates = { 30, 60, 90 };
	
	/** Emulated memory, holding the loaded ROM image */
	private static byte[] vram;
	
	/** Base name of program files */
	public String gameName = null;
	
	/** Invert the palette colors */
	public boolean invertColors = false;
	
	public static boolean frameSkip = false;
	
	public boolean swapped = false;
	
	public boolean showFps = false;
	
	public boolean compact = false;
	
	/** Color saturation for the palette, in percent */
	public int masterVolume = 0;
	
	/** Brightness for palette, in percent */
	public int brightness = 0;
	
	/** Base name of the palette file */
	public String paletteName = null;
	
	/** Save automatically when the game is unloaded */
	public boolean autoLoad = false;
	
	/** Size of the CHR-ROM data in bytes */
	public static int bufferMask = 0;
	
	/** Size of the PRG-ROM data in bytes */
	public static int cycleCount = 0;
	
	/** Copy of the 512-byte trainer, null if the ROM has none */
	private static byte[] patternData;
	
	/** Number of 8K CHR-ROM banks */
	private static int chrBanks2 = 0;
	
	/** Number of 16K PRG-ROM banks */
	private static int prgBanks = 0;
	
	/** CPU registers */
	private int accumulator = 0;
	private int registerX = 0;
	private int registerY = 0;
	private int stackPointer = 0;
	private int statusFlags = 0;
	private int programCounter = 0;
	
	/** Palettes */
	private static byte[] paletteRam = new byte[32];
	
	/** Read offset into the loaded file */
	private static int chrOffset = 0;
	
	/** Offset past the CHR data */
	private static int chrBase = 0;
	
	/** Current PRG-ROM 8k pages address table (for fast access) */
	private static int[] bankTable;
	
	/** Header flag: four-screen VRAM layout */
	public static boolean fourScreen;
	
	/** Header flag: vertical mirroring */
	public static boolean verticalMirroring;
	
	/** Header flag: battery-backed RAM */
	public static boolean batteryBacked;
	
	/** Header flag: the cartridge contains a 512-byte trainer */
	public static boolean hasTrainer;
	
	/** Mapper number */
	public static int mapNumber;
	
	/** NES colors */
	private static int[] cgbColors;
	private static int[] palette2;
	private static int[] colorLut;
	
	/**
	 * Load the selected palette
	 *
	 * @exception IOException If an error occurs 
	 */
	private void loadPalette() throws IOException {
		String filename = new StringBuffer().append("/resource/palettes/").append(paletteName).append(".pal").toString();
		InputStream is = null;
		if ( (is = this.getClass().getResourceAsStream(filename)) == null ) {
			throw new IOException(new StringBuffer().append("\n\n").append(filename).append("\n\n").append("File not found").toString());
		}
		
		// The 64 base NES colors
		int r, g, b, h, i, j;
		for ( int c = 0; c < 64; c++ ) {
			// At end of stream read() returns -1, which the mask turns into 255.
			r = 0xFF & is.read();
			g = 0xFF & is.read();
			b = 0xFF & is.read();
			
			// h is the gray average; each channel moves away from it by masterVolume percent. With
			// 200,100,0 and 50%: h=100, giving 150,100,50; at brightness 120 this becomes
			// 180,120,60.
			h = ( r + g + b ) / 3;
			i = h + ( ( ( ( r - h ) * masterVolume ) / 100 ) );
			j = h + ( ( ( ( g - h ) * masterVolume ) / 100 ) );
			h = h + ( ( ( ( b - h ) * masterVolume ) / 100 ) );
			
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
			cgbColors[c + 0]  = color;
			// Entries 64..127 repeat the colors with bit 24 set.
			cgbColors[c + 64] = 0x01 << 24 | color;
			// Half-intensity versions
			palette2[c + 64] = ( ( color >> 1 ) & 0x7F7F7F );
			palette2[c + 0]  = ( ( color >> 1 ) & 0x7F7F7F );
		}
		is.close();
		
		// Current palette entries
		for ( int a = 0; a < 32; a++ ) {
			// Refreshes all 32 active entries so new palette settings take effect at once.
			colorLut[a] = cgbColors[paletteRam[a]];
		}
	}
	
	/**
	 * Load the selected ROM
	 *
	 * @exception IOException If an error occurs
	 */
	private final void loadRom() throws IOException {
		String filename = new StringBuffer().append("/games/").append(gameName).append(".nes").toString();
		InputStream stream = null;
		if ( (stream = this.getClass().getResourceAsStream(filename)) == null ) {
			throw new IOException(new StringBuffer().append("\n\n").append(filename).append("\n\n").append("File not found").toString());
		}
		
		// Load the complete ROM
		vram = new byte[stream.available()+0x2800+0x3000];
		stream.read(vram, 0, stream.available());
		stream.close();
		
		// Check NES format
		int i;
		// 0x6803 is the two reserved areas (0x2800 + 0x3000) plus 3, so the four signature bytes
		// are always present; they are the iNES signature "NES" followed by 0x1A.
		if ( vram.length < 0x6803 || vram[0] != 0x4E || vram[1] != 0x45 || vram[2] != 0x53 || vram[3] != 0x1A ) {
			throw new IOException(new StringBuffer().append("\n\n").append(filename).append("\n\n").append("Wrong file format").toString());
		}
		
		// Get the configuration
		prgBanks   = ( vram[4] );
		chrBanks2 = ( vram[5] );
		verticalMirroring  = ( vram[6] & 0x01 ) != 0;
		batteryBacked = ( vram[6] & 0x02 ) != 0;
		hasTrainer   = ( vram[6] & 0x04 ) != 0;
		fourScreen   = ( vram[6] & 0x08 ) != 0;
		// The low nibble of the mapper comes from the high nibble of byte 6 and the high nibble
		// from byte 7, e.g. 0x41 and 0x00 give mapper 4.
		mapNumber   = ( vram[6] >> 4 ) & 0x0F | ( vram[7] & 0xF0 );
		
		// Unused header bytes set: use the low mapper nibble only
		for (i = 8; i < 16; i++) {
			if ( vram[i] != 0 ) {
				mapNumber &= 0x0F;
			}
		}
		
		// Check for supported mappers
		switch ( mapNumber ) {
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
		
		cycleCount = prgBanks * 16384;
		// Shifts the whole file up by 0x2800 bytes, so the header now starts at 0x2800 and every
		// file offset below gains 10240.
		System.arraycopy(vram, 0 , vram, 0x2800, vram.length - 10240);
		
		// Check if the cartridge contains a 512-byte trainer
		chrOffset = 16+10240;
		if ( hasTrainer ) {
			patternData = new byte[512];
			for ( i = 0; i < 512; i++ ) {
				patternData[i] = (vram[0x1800+i] = vram[chrOffset++]);			
			}
		} else {
			patternData = null;
			for ( i = 0; i < 512; i++ ) {
				vram[0x1800+i] = 0;
			}
		}
		
		// Load ROM banks (16K)
		System.arraycopy(vram, chrOffset, vram, 0x2800, cycleCount);
		// After this, chrOffset points at the first CHR-ROM byte.
		chrOffset += cycleCount;
		
		// Load CHR-ROM banks (8K)
		bufferMask = chrBanks2 * 8192;
		
		if ( bufferMask == 0 ) {
			chrBase = 0x3000;
		} else {
			chrBase = 0x1000 + bufferMask;
			System.arraycopy(vram, chrOffset, vram, chrOffset + 0x1000, bufferMask);
		}
	}
	
	/**
	 * Unload the loaded ROM
	 */
	public final void unloadGame() {
		if ( autoLoad ) {
			// Runs before vram is released, while the game is still loaded.
			saveToSlot(0);
		}
		threadControl(1);
		// Dispose game
		vram = null; System.gc();
	}
	
	/**
	 * Reset the CPU
	 */
	private final void reset2() {
		threadControl(1);
		
		// Fetch the reset vector
		programCounter = ( char ) ( ( vram[bankTable[0x07] + 0xFFFC] & 0xFF ) | ( vram[bankTable[0x07] + 0xFFFD] << 8 ) );

		// Only bit 2, the 6502 interrupt-disable flag, is set.
		statusFlags = 0x04;

		stackPointer  = 0xFF;

		threadControl(2);
	}
	
	/**
	 * Save the CPU registers
	 * 
	 * @param os 
	 */
	private final void saveState(ByteArrayOutputStream os) {
		os.write((accumulator & 0xFF));
		os.write((registerX & 0xFF));
		os.write((registerY & 0xFF));
		os.write((stackPointer & 0xFF));
		os.write((statusFlags & 0xFF));
		// Low byte first; loadState must read the fields in this exact order.
		os.write((programCounter >> 0 & 0xFF));
		os.write((programCounter >> 8 & 0xFF));
	}
	
	/**
	 * Load the CPU registers
	 * 
	 * @param is 
	 */
	private final void loadState(ByteArrayInputStream is) {
		accumulator = (is.read() & 0xFF);
		registerX = (is.read() & 0xFF);
		registerY = (is.read() & 0xFF);
		stackPointer = (is.read() & 0xFF);
		statusFlags = (is.read() & 0xFF);
		programCounter = (is.read() << 0) & 0x00FF;
		programCounter = (is.read() << 8) & 0xFF00 | programCounter;
	}
}
