package app.stream;

import hal8999.hexedit.Log;
import hal8999.j68.display.Peripheral;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Breakpoint and command-block layout is derived from defaultCommands: its 16 entries give 16
 * command blocks, one per trigger bit, and each entry is the default command type of that block (0
 * none, 1 dump, 2 disasm).
 */
public final class BreakPoints {


	/**
	 * Only blocks 12..15 get a default command: 12 and 14 dump, 13 and 15 disasm. Changing the
	 * length shifts CMD_DUMP, CMD_DISASM and addrSpace with it.
	 */
	private static final int[]		defaultCommands = {0,0,0,0,   0,0,   0,0, 0,0,0,0,   1,2,1,2};


	/**
	 * Parsed as 1 << (16-2), so bit 14 selects block 14, a built-in dump block that "CMD:" lines
	 * cannot overwrite.
	 */
	private static final int		CMD_DUMP = 1 << defaultCommands.length-2;
	/**
	 * Bit 15 selects block 15, the built-in disasm block.
	 */
	private static final int		CMD_DISASM = 1 << defaultCommands.length-1;

	/**
	 * 1 << 16 = 65536. As a trigger it has no bit inside addrMask, so a breakpoint that gets this
	 * trigger runs no command block.
	 */
	private static final int		addrSpace = 1 << defaultCommands.length;
	private static final int		addrMask = addrSpace - 1;


	public static final		String[]	tagPrefixes = { "#1", "#2" };


	public static final		String[]	stateMarkers = { "*1", "*2" };


	private static String[] padTags = { " 1", " 2" };




	/**
	 * Loads bytes from a binary file into an integer array.
	 * <p>
	 * Values that could not be read are filled with 255.
	 * @param tag a prefix to use for trace messages
	 * @param values the integer array to preload with data
	 * @param offset at which to start loading in the array
	 * @param maxLength the maximum number of bytes to preload
	 * @param binFile the name of the binary file
	 * @param minSkip the number of leading bytes of the file to skip
	 * @return true if a problem occurs, else false
	 */
	public static final boolean
	readBinary( String tag, int[] values, int offset, final int maxLength, final String binFile,
				final long minSkip ) {
		boolean error = false;
		// x is the write index; offset is reused as the exclusive end, so values must hold at
		// least offset+maxLength entries.
		int x = offset;
		offset += maxLength;
		BufferedInputStream in = null;

		try {
			if( binFile != null ) {
				in = new BufferedInputStream( new FileInputStream( binFile ) );
				// Skipping past the end of the file only reads -1 and is harmless.
				for( long i=0;i<minSkip;i++ ) in.read();
				while( x < offset ) {
					// At end of file read() returns -1, and -1 & 255 stores 255, so a short file
					// is padded the same way the finally block pads.
					values[x++] = in.read() & 255;
				}
			}
		} catch( IOException e ) {
			Log.error( tag, e );error = true;
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch( IOException e ) {
					Log.warn(tag, e);
				}
			}
			while( x<offset ) values[x++] = 255;
		}

		return error;
	}

	/**
	 * Allocate new array of ints, clamping the maximum length to a given range.
	 * @param minAddr the lowest allowed array index
	 * @param maxAddr the highest allowed array index
	 * @param beg the first allowed index to allocate in a new array
	 * @param len the maximum preferred length of the new array
	 * @return new array of ints sized within the given range
	 */
	public static final int[]
	allocClamped( final int minAddr, final int maxAddr, final int beg, int len ) {
		int[] array = null; // null means unallocated
		if( beg >= minAddr ) {
			// Clamps so the last index is maxAddr, e.g. beg 0xFF00, len 0x200, maxAddr 0xFFFF
			// gives len 0x100.
			if((beg+len)>maxAddr) len = maxAddr+1-beg;
			// A zero or negative length, or a beg below minAddr, leaves the result null.
			if( len>0 ) array = new int[len];
		}
		return array;
	}


	/**
	 * Loads data from a binary file whose header holds the little-endian start and end addresses.
	 * <p>
	 * Returns zero unless two unsigned shorts got set; first a new origin offset,
	 * then the number of linear integers from that offset actually loaded without bounds clipping.
	 * <p>
	 * @param tag a prefix to use for trace messages
	 * @param hexFile the binary file
	 * @param values big integer array to fill
	 * @param origin is the lowest array index the caller cares about.
	 */
	public static final int
	loadBin( final String tag, File hexFile, int[] values, final int origin ) {
		int returned = 0;

		if( (hexFile = Log.resolve("BIN", hexFile)).isDirectory() ) return returned; 
		Log.showFile( "BIN", hexFile );
		// A file of 4 bytes or fewer holds no data after the header.
		if( hexFile.length() > 4L ) {} else return returned;

		int count = 0;
		int beg = 0;
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream( new FileInputStream( hexFile ) );
			// The header is two little-endian 16-bit words: the start address, then the exclusive
			// end address, both made relative to origin. E.g. start 0x0800 with origin 0x0400
			// gives x = 0x400.
			int x = (in.read() | (in.read()<<8)) - origin;
			int N = ((in.read() | (in.read()<<8)) - origin);
			// beg is the first array index actually written; data below origin is consumed but not
			// stored.
			beg = (x<0) ? 0 : x;

			// Loading stops at the end address, the end of the array or the end of the file,
			// whichever comes first.
			while( x < N && x < values.length ) {
				if( x < 0 ) { // skip data below the origin
					in.read();
				} else {
					final int value;
					if( (value = in.read()) < 0 ) break;
					values[x] = value;
					++count;
				}
				++x;
			}
		} catch( IOException e ) {
			Log.error( tag, e );beg=0;count=0;
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch( IOException e ) {
					Log.warn(tag, e);
				}
			}
		}
		// Packs the count into the high half and the first index into the low half, e.g. 0x100
		// values from index 0x400 give 0x01000400.
		return (count<<16) | beg;
	}


	/**
	 * Loads only the data records from an Intel HEX file into a big integer array,
	 * copying only the range specified.
	 * <p>
	 * Returns zero unless two unsigned shorts got set; first a new origin offset,
	 * then the number of linear integers from that offset actually loaded without bounds clipping.
	 * <p>
	 * @param tag a prefix to use for trace messages
	 * @param hexFile the name of the hex file
	 * @param values big integer array to fill
	 * @param origin is the lowest array index the caller cares about.
	 */
	public static final int
	loadHex( final String tag, File hexFile, int[] values, final int origin ) {
		if( (hexFile = Log.resolve("HEX", hexFile)).isDirectory() ) return 0; 
		Log.showFile( "HEX", hexFile );

		int hi = 0;
		// lo starts high and hi low so that the first stored index sets both.
		int lo = 0xffff;

		BufferedReader in = null;
		try {
			in = new BufferedReader( new InputStreamReader(new FileInputStream( hexFile )) );
			String line;
			while( (line = in.readLine()) != null ) {
				if( !line.startsWith(":") ) continue;
				int i = 1;

				// Record layout after ':' is count (2 hex digits), address (4), type (2), data,
				// checksum (2); i advances past each field.
				int n = Integer.decode(new StringBuffer("0x").append(line.substring(i, i+=2)).toString());
				int address = Integer.decode(new StringBuffer("0x").append(line.substring(i, i+=4)).toString());
				// The checksum covers count, both address bytes, type and data.
				int z = n + (address >>> 8) + (address & 255);
				int type = Integer.decode(new StringBuffer("0x").append(line.substring(i, i+=2)).toString());
				// an end-of-file record or an empty record ends loading
				if( type == 1 || n == 0 ) break;
				// address and start records (types 2 to 5) carry no data for memory
				if( type != 0 ) continue;
				z += type;

				for( int k=0;k<n;++k ) {
					int x = Integer.decode(new StringBuffer("0x").append(line.substring(i, i+=2)).toString());
					// The record address is absolute; subtracting origin gives the array index,
					// and bytes outside the array are counted in the checksum but not stored.
					int index = address - origin + k;
					z += x;

					if( (index >= 0) && (index < values.length) ) {
						values[index] = x;
						if( lo > index ) lo = index;
						if( hi < index ) hi = index;
					}
				}
				int checksum = Integer.decode(new StringBuffer("0x").append(line.substring(i, i+=2)).toString());

				// Intel HEX uses the two's complement of the byte sum. A mismatch is only logged
				// and the data stays loaded.
				if((z = ((-z)&255)) != checksum ) {
					Log.info( null, line );
					Log.warn(tag, new StringBuffer("CheckSUM ERROR (0x").append(Log.toHex(z,1)).append(")").toString() );
				}
			}
		} catch( IOException e ) {
			Log.error( tag, e );lo=0;hi=0;
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch( IOException e ) {
					Log.warn(tag, e);
				}
			}
		}

		// Returns the same packing as loadBin: length hi-lo+1 in the high half and lo in the low
		// half, e.g. lo 0x10, hi 0x2F gives 0x00200010.
		if( hi == 0 ) return 0;

		return ((hi-lo+1)<<16) | lo;
	}


	/**
	 * Loads only the S1 data records from a Motorola HEX file into a big integer array,
	 * copying only the range specified.
	 * <p>
	 * Returns zero unless two unsigned shorts got set; first a new origin offset,
	 * then the number of linear integers from that offset actually loaded without bounds clipping.
	 * <p>
	 * @param tag a prefix to use for trace messages
	 * @param hexFile the name of the hex file
	 * @param values big integer array to fill
	 * @param origin is the lowest array index the caller cares about.
	 */
	public static final int
	loadSrec( final String tag, File hexFile, int[] values, final int origin ) {
		if( (hexFile = Log.resolve("MOT", hexFile)).isDirectory() ) return 0; 
		Log.showFile( "MOT", hexFile );

		int hi = 0;
		int low = 0xffff;

		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream( hexFile ) ));
			String line;
			while( (line = in.readLine()) != null ) {
				// Only S1 records (16-bit address) are loaded; other S-record types are skipped.
				if( !line.startsWith("S1") ) continue;
				int i = 2;

				int n = Integer.decode(new StringBuffer("0x").append(line.substring(i, i+=2)).toString());
				int address = Integer.decode(new StringBuffer("0x").append(line.substring(i, i+=4)).toString());
				int z = n + (address >>> 8) + (address & 255);
				// With count, address and checksum removed, n is the number of data bytes.
				n -= 3; // the count includes address and checksum bytes

				for( int k=0;k<n;++k ) {
					int x = Integer.decode(new StringBuffer("0x").append(line.substring(i, i+=2)).toString());
					int index = address - origin + k;
					z += x;

					if( (index >= 0) && (index < values.length) ) {
						values[index] = x;
						if( low > index ) low = index;
						if( hi < index ) hi = index;
					}
				}

				int checksum = Integer.decode(new StringBuffer("0x").append(line.substring(i, i+=2)).toString());

				// Motorola S-records use the ones' complement of the byte sum, unlike the two's
				// complement in loadHex.
				if((z = ((~z)&255)) != checksum ) {
					Log.info( null, line );
					Log.warn(tag, new StringBuffer("CheckSUM ERROR (0x").append(Log.toHex(z,1)).append(")").toString() );
				}
			}
		} catch( IOException e ) {
			Log.error( tag, e );low=0;hi=0;
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch( IOException e ) {
					Log.warn(tag, e);
				}
			}
		}

		if( hi == 0 ) return 0;

		return ((hi-low+1)<<16) | low;
	}


	/**
	 * Logs a range of values starting at an absolute address, with
	 * the given peripheral formatting each line.
	 * <p>
	 * For debug dump purposes; does not save last addresses and values.
	 * <p>
	 * Returns the address following the last value logged.
	 * @param tag is used for tagging logged messages
	 * @param key absolute address of the first value
	 */
	private static int dumpLines( String tag, int[] values, int address, Peripheral cpu ) {
		int count = 0;
		StringBuffer buffer = new StringBuffer();
		while( count < values.length ) {
			// disassemble returns the index after what it formatted. No progress at index 0 counts
			// the whole array as consumed; no progress later ends the loop so it cannot spin.
			int n = cpu.disassemble(buffer, values, count, address);
			if( n == count ) {
				if( count == 0 ) count = values.length;
				else break;
			} else {
				count = n;
			}
			Log.info(tag, buffer.toString());
			buffer.delete(0, buffer.length());
		}
		// The returned value is the absolute address that follows the last value consumed.
		return address+count;
	}


	/**
	 * Appends formatted lines for a range of values.
	 * @return a String with a header line followed by lines in a hex dump format
	 */
	public static String
	formatDump( final int[] values, int index, int address, int maxCount, final String[] symbols ) {
		final int stop = index + maxCount;
		StringBuffer buffer = new StringBuffer("addr : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F : 0123456789ABCDEF");
		buffer.append("\n");
		while( index < stop ) {
			index = appendDumpLine( buffer, values, index, address, maxCount, symbols );
			buffer.append("\n");
			// Each line can consume fewer values than it covers, so the remaining count is
			// recomputed from the fixed stop.
			maxCount = stop - index;
		}
		return buffer.toString();
	}


	/**
	 * Appends lines for a range of values.
	 * @return a String in Intel HEX file format.
	 */
	public static String
	toIntelHex( final int[] values, int index, int address, int maxCount ) {

		final int stop = index + maxCount;
		StringBuffer buffer = new StringBuffer();
		while( index < stop ) {
			index = appendIntelLine( buffer, values, index, address, maxCount );
			maxCount = stop - index;
		}
		// Intel HEX end-of-file record: zero length, type 01.
		buffer.append(":00000001FF\n");
		return buffer.toString();
	}


	/**
	 * Appends lines for a range of values.
	 * @return a String in Motorola HEX file format.
	 */
	public static String
	toSrec( final int[] values, int index, int address, int maxCount ) {

		final int stop = index + maxCount;
		StringBuffer buffer = new StringBuffer();
		while( index < stop ) {
			index = appendSrecLine( buffer, values, index, address, maxCount );
			maxCount = stop - index;
		}
		// S9 termination record with count 03 and address 0100; the checksum FB is ~(03+01+00) &
		// 255.
		buffer.append("S9030100FB\n");
		return buffer.toString();
	}




	private static int
	appendDumpLine( StringBuffer buffer, int[] values, int index, int address, int maxCount, final String[] symbols ) {
		// Lines are aligned to 16-address boundaries. E.g. address 0x1003 at index 0 gives start
		// -3, so the first three columns are blank and the next line begins at index 13 (address
		// 0x1010).
		address += index;
		final int start = index-(address&15);
		final int stop = start+16;
		address &= 0xfff0;
		StringBuffer s = new StringBuffer();

		buffer.append(Log.toHex(address,2)).append(" :");
		int x = start;
		while( x < stop ) {
			if((x < index) || (maxCount <= 0)) {
				buffer.append("   ");
				s.append(" ");
			} else {
				buffer.append(" ").append(Log.toHex(values[x],1));
				// symbols is indexed by the value, so it needs an entry for every value that can
				// occur (0..255 for byte data).
				s.append(symbols[values[x]]);
				--maxCount;
			}
			++x;
		}
		buffer.append(" : ").append(s);
		// Returns the array index of the next aligned line, which can pass the last value.
		return stop;
	}


	private static int
	appendIntelLine( StringBuffer buffer, int[] values, int index, int address, int maxCount ) {
		address += index;
		// A record ends at the next 16-address boundary so records never cross one, e.g. address
		// 0x1003 gives 13 bytes.
		int stop = index-(address&15)+16;
		int len = stop-index;
		if( len > maxCount ) {
			len = maxCount;
			stop = index + maxCount;
		}
		int checksum = len + (address>>>8) + (address&255);
		// record: ':' length, address, type 00, data, checksum
		buffer.append(":").append(Log.toHex(len,1)).append(Log.toHex(address & 0xffff, 2)).append("00");
		while( index < stop ) {
			buffer.append(Log.toHex(values[index],1));
			checksum += values[index++];
		}
		buffer.append(Log.toHex((-checksum)&255,1)).append("\n");
		return stop;
	}


	private static int
	appendSrecLine( StringBuffer buffer, int[] values, int index, int address, int maxCount ) {
		address += index;
		int stop = index-(address&15)+16;
		int len = stop-index;
		if( len > maxCount ) {
			len = maxCount;
			stop = index + maxCount;
		}
		// The S1 length counts 2 address bytes and 1 checksum byte besides the data, hence +3.
		int checksum = (len+=3) + (address>>>8) + (address&255);
		// record: "S1", length (incl. address and checksum), address, data, checksum
		buffer.append("S1").append(Log.toHex(len,1)).append(Log.toHex(address & 0xffff, 2));
		while( index < stop ) {
			buffer.append(Log.toHex(values[index],1));
			checksum += values[index++];
		}
		buffer.append(Log.toHex((~checksum)&255,1)).append("\n");
		return stop;
	}



	/**
	 * Sends a message to Log.info() to stand out as flagged with a given tag.
	 */
	public static final void logTagged( String tag, String message ) {
		Log.info( tag, new StringBuffer("[").append(message).append("]").toString() );
	}









	private Peripheral	target;
	private Peripheral	memory;
	private Peripheral	secondary;

	private Peripheral[]	listeners;

	private File		file;
	/**
	 * One row per trigger bit; each row is {command type, space<<16 | address or -1, count or -1}.
	 */
	private int[][]		commands; // dimension set by defaultCommands[]

	/**
	 * Slot 0 holds the address of the current break. Slots 1 and 2 hold where the last dump and
	 * disasm commands ended, indexed by command type.
	 */
	private int[]		lastAddrs = new int[3]; // [0..2]
	private int[]		lastValues = new int[3]; // [0..2]
	private boolean		running;
	private boolean		wasRunning;
	private boolean		trapped;
	private boolean		paused;
	private int			resumeCode = -1;
	private String[]	debugTags;
	private TrackCursor	cursor;






	/**
	 *
	 * @param target is the peripheral holding the breakpoints
	 * @param memory is the peripheral used for memory dumps
	 * @param title is the title of the device simulation being debugged
	 * @param uniqueTag is appended to the debug tag of the target
	 */
	public BreakPoints( Peripheral target,
						Peripheral memory, String title, String uniqueTag ) {
		this( target, memory, title, uniqueTag, (byte)0 );
	}





	/**
	 * @param target is the peripheral holding the breakpoints
	 * @param memory is the peripheral used for memory dumps
	 */
	private BreakPoints( Peripheral target,
			Peripheral memory, String title, String uniqueTag, byte dummy ) {
		super();

		this.target = target;
		secondary = null; // no secondary target
		this.memory = memory;

		listeners = new Peripheral[2];

		new StringBuffer().append(title).append(" - [Debug Mode]");

		debugTags = new String[2];

		// debugTags[1] belongs to the secondary target, which is not supported.
		debugTags[0] = new StringBuffer().append(tagPrefixes[0]).append(' ').append(uniqueTag).append("[DEBUG]").toString();
		debugTags[1] = new StringBuffer().append(tagPrefixes[1]).append(' ').append((String)null).append("[DEBUG]").toString();

		initCommands();
	}



	/**
	 * Resets trap/pause states and sets any TrackCursor to stale.
	 * @return always false
	 */
	public final boolean
	reset() {
		if( cursor != null ) cursor.stale = true;
		return clearState();
	}


	/**
	 * Resets only trap/pause states.
	 * @return always false
	 */
	public final boolean
	clearState() {
		resumeCode = -1;
		paused = trapped = false;
		return trapped;
	}


	/**
	 * Forces a break state, and finds out if the simulation is already stopped.
	 * @return true if the simulation is not running
	 */
	public final boolean
	trap() {
		// Always sets trapped; returns true only when the simulation is not running.
		return (!(trapped = true) || running) ? false : true;
	}




	/**
	 * Returns true while a run in debug mode goes on, neither trapped nor paused.
	 */
	public final boolean
	isActive() {
		return running && !isStopped();
	}


	/**
	 * Returns true when a break has been asked for and not yet reached.
	 */
	public final boolean
	isPending() {
		return trapped && !paused;
	}


	/**
	 * Returns true when the target holds a point at the address.
	 */
	public final boolean
	isBreakPoint( final int address ) {
		return target.getAttribute( address ) != 0;
	}




	/**
	 * Returns true when trapped or paused.
	 */
	public final boolean
	isStopped() {
		return (trapped || paused) ? true : false;
	}


	/**
	 * Sets the target speed to the resume code unless it was already running,
	 * and tells all listeners that it runs.
	 * <p>
	 * Returns whether the target is ready to run.
	 */
	public final boolean
	start() {
		// running is updated first. The speed is set to the resume code when the target is not
		// ready or was not running at the last break.
		if( !(running = target.isTracing()) || (wasRunning == false) ) target.setStepMode( resumeCode );

		Log.status( 9, "> running ...", running );

		for( int i=0; i<listeners.length; ++i ) {
			if( listeners[i] != null ) listeners[i].showRunning();
		}
		if( cursor != null ) cursor.stale = true;

		return running;
	}




	/**
	 * Forwards the trap state to the target and updates the paused state.
	 * @return the cycles of the target's debug step
	 */
	public final int
	debugStep() {
		final int n = target.debugStep();
		paused = target.checkStop(trapped);
		return n;
	}


	/**
	 * Returns true after break has been caused by target instruction processor.
	 */
	public final boolean
	isPaused() {
		return paused;
	}


	/**
	 * Runs the command blocks attached to the breakpoint the target paused at.
	 */
	public final void
	handleBreak() {
		if( paused ) {
			final int addr = target.getStopAddress();
			final int space = memory.regionAt( addr );

			final int trigger = target.getStopTrigger();
			{
				// Slots from earlier breaks are reset so that commands with no address fall back
				// to the break address in slot 0.
				Arrays.fill( lastAddrs, -1 );
				Arrays.fill( lastValues, -1 );
				lastAddrs[0] = addr;
				lastValues[0] = space;
				// Bit i of the command mask selects block i. A trigger of addrSpace has no bit in
				// the mask and skips this loop.
				if( (trigger & addrMask) != 0 ) {
					// each set bit of the command mask runs the matching command block
					int m = trigger;
					for( int i = 0;i < commands.length;++i ) {
						if( (m & 1) == 1 ) executeCommand( 0, commands[i] );
						m >>>= 1;
					}
				}
			}
			Log.statusWithTitle( 9, stateMarkers[0], target.getRegisters(), running );

			// Listeners fill from index 0 without gaps (see addListener), so the first null ends
			// the list.
			for( int i=0; i<listeners.length && listeners[i]!=null; ++i ) {
				listeners[i].showBreak( 0 );
			}
		} else {
			Log.status( 9, "*** pause ***", running );
			if( trapped ) {
				for( int i=0; i<listeners.length && listeners[i]!=null; ++i ) {
					listeners[i].showPause();
				}
			}
		}

		// start() reads this to decide whether to set the speed again.
		wasRunning = running && !paused;
	}






	/**
	 * A trap only causes an halt if the simulation is currently running.
	 * <p>
	 * Simulation will pause at next suitable instruction.
	 * @param exitCode is saved as resume code when paused
	 * @return the trap state
	 */
	public final boolean
	trapWithCode( final int exitCode ) {
		// When paused, the code is kept for the next start and the break is released. When
		// running, only code 0 traps. Otherwise any trap is cleared.
		if( paused ) {
			resumeCode = exitCode;
			paused = trapped = false;
		} else if( running ) {
			if( exitCode == 0 ) trapped = true;
		} else {
			trapped = false;
		}
		return trapped;
	}




	/**
	 * Runs a command block while paused.
	 * @param index is a valid command block index from the most recently loaded breakpoints file
	 */
	public final void 
	runCommand( final int index ) {
		if( !paused ) return;
		// Out-of-range indexes are ignored rather than thrown.
		if( (index<0) || (index>=commands.length) ) return;
		executeCommand( 0, commands[index] );
	}




	/**
	 * Execute a single simple print command.
	 * <p>
	 * Command block specification:
	 * <br>(0) command type: 0=none, 1=dump, 2=disasm
	 * <br>(1) space in the high half and address in the low half, or -1 to continue at the last address
	 * <br>(2) number of values, or -1 for the default
	 */
	private void
	executeCommand( int which, int[] commandBlock ) {
		String tag = padTags[0];

		// cmd indexes lastAddrs and lastValues (length 3), so only 0, 1 and 2 are valid types.
		final int cmd = commandBlock[0];
		final int mark = commandBlock[1];
		int size = commandBlock[2];

		int addr;
		int space;
		// -1 continues where the last command of the same type stopped, or at the break address if
		// there was none.
		if( mark == -1 ) {
			addr = (lastAddrs[cmd]==-1) ? lastAddrs[0] : lastAddrs[cmd];
			space = (lastValues[cmd]==-1) ? memory.getAttribute( addr ) : lastValues[cmd];
		} else {
			addr = mark & 0xffff;
			space = mark >> 16;
			lastValues[cmd] = space;
		}
		switch( cmd ) {
		case 1: // MEMORY dump
			{
				if( size == -1 ) { // default size
					size = 128;
				}
				// round up to whole lines of 16 values
				size = ((addr+size-1)|15) - addr + 1;
				int[] values;
				if( (values=memory.readRegion(tag,space,addr,size)) == null ) addr = -1;
				else {
					final String[] symbols = Log.byteSymbols;
					int index = 0;
					StringBuffer buffer = new StringBuffer();
					Log.info( tag, "addr : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F : 0123456789ABCDEF" );
					while( index < values.length ) {
						index = appendDumpLine( buffer, values, index, addr, 16, symbols );
						Log.info( tag, buffer.toString() );
						buffer.delete( 0, buffer.length() );
					}
					// A failed load sets addr to -1, which leaves the last address unchanged
					// below.
					addr = addr+index;
				}
			}
			break;
		case 2: // DISASM PRG dump
			{
				if( size == -1 ) { // default size
					size = 32;
				}
				int[] values;
				if( (values=memory.readRegion(tag,space,addr,size)) == null ) addr = -1;
				else {
					addr = dumpLines( tag, values, addr, target );
				}
			}
			break;
		default:
			break;
		}
		if( addr != -1 ) lastAddrs[cmd] = addr;
	}




	private void
	initCommands() {
		// Allocated once; later calls only restore the defaults.
		if( commands == null ) commands = new int[defaultCommands.length][3];
		for( int i=0;i<defaultCommands.length;++i ) {
			// Fields 1 and 2 become -1: continue at the last address, default size.
			Arrays.fill(commands[i], -1);
			commands[i][0] = defaultCommands[i];
		}
	}




	public final File
	loadBreakPoints( File srcFile ) {
		Log.showFile("BreakPoint", srcFile);
		// Old breakpoints and command blocks are dropped even when the new file is missing.
		clearBreakPoints();
		if( srcFile == null || srcFile.isFile() == false ) return null;
		file = srcFile;

		BufferedReader in = null;
		try {
			final String encoding = Log.detectEncoding(srcFile);
			in = new BufferedReader( new InputStreamReader( new FileInputStream(srcFile), encoding ) );

			String line, token;
			bkpLoop:
			while( (line = in.readLine()) != null ) {
				if( line.length() == 0 ) continue bkpLoop;
				final StringTokenizer s;
				// Fields are tab-separated; the first field selects a comment, a command block or
				// a breakpoint.
				if( (s = new StringTokenizer( line, "\t" )).hasMoreTokens() == false ) continue bkpLoop;
				token = s.nextToken();

				if( token.startsWith("//") ) {
					continue bkpLoop;

				} else if( token.startsWith("CMD:") ) {
					int index;
					// Blocks 14 and 15 are excluded so the built-in -cmd=dump and -cmd=disasm
					// targets keep their defaults.
					if( (index = Log.parseIndex(token)) >= 0 && index < commands.length-2 ) {
						if( s.hasMoreTokens() == false ) continue bkpLoop;
						if( (token = s.nextToken()).startsWith("//") ) continue bkpLoop;
						int[] values;
						Arrays.fill( (values = commands[index]), 0 );
						if( token.equals("dump") ) {
							values[0] = 1;
						} else if( token.equals("disasm") ) {
							values[0] = 2;
						} else {
							continue bkpLoop;
						}
						int marker = -1; // address space of the command
						int size = -1;
						int fill = -1;
						// Tokens with '=' set the address through memory.parseSpace; a bare
						// number becomes the count.
						while( s.hasMoreTokens() && (token = s.nextToken()).startsWith("//") == false ) {
							if( token.indexOf("=") < 0 ) {
								fill = Integer.decode( token );
							} else {
								if( ((marker = memory.parseSpace(token)) != -1) ) {
									size = Log.getInt(token);
								}
							}
						}
						// A space given without an address uses address 0 in that space.
						if( marker != -1 && size == -1 ) size = 0;
						if( size != -1 ) {
							// space in the high half, address in the low half
							size = size | (marker<<16);
						}
						values[1] = size;
						values[2] = fill;
					}

				} else {
					final boolean accessData;
					// "##" before the target tag registers the point with trigger 0, so it runs no
					// command block.
					if( token.startsWith("##") ) {
						if( (s.hasMoreTokens() == false) || (token = s.nextToken()).startsWith("//") ) continue bkpLoop;
						accessData = true;
					} else {
						accessData = false;
					}
					Peripheral target;

					target = null;
					if( token.equals(tagPrefixes[0]) ) {
						target = this.target;
					} else if( token.equals(tagPrefixes[1]) ) {
						target = secondary;
					}
					if( target != null ) {
						String symbol;
						// The next token is required; a missing one throws NoSuchElementException,
						// which discards the whole file.
						final int address = Log.getInt( symbol = s.nextToken() );
						final int key;
						if( (key=target.pointKind(symbol, address)) != -1) {
							String formatSpec = null;
							int trigger = addrSpace;
							while( s.hasMoreTokens() && (token = s.nextToken()).startsWith("//") == false ) {
								if( token.equals("-cmd=dump") ) {
									trigger = CMD_DUMP;
								} else if( token.equals("-cmd=disasm") ) {
									trigger = CMD_DISASM;
								} else if( token.startsWith("-cmd") ) {
									trigger = Log.getInt(token);
									if( trigger < 0 ) {
										// A negative -cmd value selects bits 12 and 13 (0x3000):
										// the default dump and disasm blocks.
										trigger = 12288;
									} else if( trigger >= addrSpace ) {
										// A value with bits above addrMask is reduced to 0 rather
										// than masked.
										trigger = 0;
									}
								} else if( token.startsWith("-fmt=") ) {
									formatSpec = token;
								}
							}// (while more tokens)

							if( formatSpec != null ) {
								BreakPoints.parseFormat(formatSpec.substring(5));
							}
							target.setPoint( key, address, (accessData) ? 0 : trigger );
						}
					}
				}
			}
		} catch( IOException e ) {
			// Any load failure clears all breakpoints, and the method returns null because
			// clearBreakPoints resets file.
			Log.error("BreakPoint", e);clearBreakPoints();
		} catch( NoSuchElementException e ) {
			Log.error("BreakPoint", e);clearBreakPoints();
		} catch( IndexOutOfBoundsException e ) {
			Log.error("BreakPoint", e);clearBreakPoints();
		} catch( NumberFormatException e ) {
			Log.error("BreakPoint", e);clearBreakPoints();
		} finally {
			if( in != null ) {
				try {
					in.close();
				} catch( IOException e ) {
					Log.warn("BreakPoint", e);
				}
			}
		}

		return file;
	}




	/**
	 * After clearing points and commands, re-inits the built-in command blocks.
	 */
	private void
	clearBreakPoints() {
		target.clearPoints();

		for( int i=0;i<commands.length;++i ) {
			Arrays.fill( commands[i], 0 );
		}
		file = null;

		// The fill with 0 is immediately overwritten; initCommands restores the built-in command
		// types and the -1 defaults.
		initCommands();
	}



	/**
	 * Splits a comma separated format string into up to 16 entries;
	 * empty fields are left null.
	 */
	private static String[]
	parseFormat( final String formatSpec ) {
		String[] formatted = null;

		// Delimiters are returned as tokens so empty fields can be seen, e.g. "a,,b" gives {a,
		// null, b}.
		final StringTokenizer s = new StringTokenizer( formatSpec, ",", true );
		String token;
		loop:
		for( int i = 0;i < 16;++i ) {
			if( s.hasMoreTokens() == false ) break loop;
			if( (token = s.nextToken()).startsWith("//") ) break loop;
			// An empty spec, or one that starts with "//", returns null rather than an empty
			// array.
			if( formatted == null ) formatted = new String[16];
			if(  token.equals(",") ) { // leading delimiter?
				formatted[i] = null;
			} else {
				formatted[i] = token;
				if( s.hasMoreTokens() ) s.nextToken(); // throw away delimiter
			}
		}
		return formatted;
	}




	/**
	 * Returns the name of the loaded breakpoints file, or null.
	 */
	public final String
	getFileName() {
		return (file == null) ? null : file.getName();
	}




	public final boolean
	setTraceFlag( final int which, boolean value ) {
		if( which == 0 ) {
			Log.setFlag(debugTags[which], value);
			target.setTracing(value);
		} else {
			return false;
		}
		return value;
	}



	/**
	 * @return true when the target's ready state differs from the last known running state
	 */
	public final boolean
	hasChanged() {
		// True when exactly one of the two states is set.
		return ( target.isTracing() ^ running );
}

	/**
	 * Clears pause and trap state; when the target is ready, the resume code
	 * is set depending on the trap state.
	 */
	public final void
	resumeFromStop() {
		if( target.isTracing() ) {
			// A pending trap makes the next start use code 0; otherwise -1.
			if( trapped ) resumeCode = 0;
			else resumeCode = -1;
		}
		trapped = paused = false;
	}




	public final void
	setDebug( boolean enabled ) {
		target.setDebug( enabled );
	}

	/**
	 * Passes strings to the target peripheral.
	 * @param cpu is a CPU ID; only 0 is handled
	 * @param attributes is the strings to pass
	 */
	public final void
	setConsoleAttributes( int cpu, String[] attributes ) {
		if( cpu == 0 ) target.setConsoleAttributes( attributes );
	}






	public final void
	addListener( Peripheral source ) {
		// Only the first two listeners are kept; extra ones are dropped silently.
		for( int i=0; i<listeners.length; ++i ) {
			if( listeners[i] == null ) {
				listeners[i] = source;
				break;
			}
		}
	}



	public final void
	broadcastStop() {
		if( cursor != null ) cursor.stale = true;
		for( int i=0; i<listeners.length; ++i ) {
			if( listeners[i] == null ) break;
			listeners[i].memoryChanged();
		}
	}




	/**
	 * @return null for sub-system 1, else the target peripheral
	 */
	public final Peripheral
	targetFor( final int cpu ) {
		// Index 1 always gives null, because no secondary target is set.
		return (cpu == 1) ? null : target;
	}


	/**
	 * @return the memory cursor for this device, created on first use
	 */
	public final TrackCursor
	getCursor() {
		// Created lazily; reset, start and broadcastStop mark it stale instead of replacing it.
		if( cursor == null ) cursor = new TrackCursor( memory );
		return cursor;
	}



}// (class)
