/*
 * Maps a 64K address space onto two int arrays and the attached devices. Addresses below limit go
 * to the caller's RAM array; the rest read from the 64K rom array, which holds the three ROM
 * images and the 0xFF-filled blank area. The I/O range 0xE800-0xEFFF is split: values read are
 * recorded in ram and values written are recorded in rom at the same address, while address
 * decoding drives the printer, tape, key matrix, interrupt latch and display. The public
 * constructor loads the ROMs, sets limit from the RAM mode and then runs a deep initMemory, which
 * depends on limit. The region, view, format and assemble methods give tools region-by-region and
 * whole-map access to the same arrays.
 */
package hal8999.j68.memory;

import app.stream.BreakPoints;
import app.stream.ValueStream;
import app.tape.TapeDataPort;
import hal8999.assembler.Asm2HexAssembler;
import hal8999.assembler.Mc6800Assembler;
import hal8999.assembler.tools.memory.RecordFormatter;
import hal8999.hexedit.Log;
import hal8999.j68.EmulatorConfig;
import hal8999.j68.machine.InputLatch;
import hal8999.j68.machine.KeyMatrix;
import hal8999.j68.machine.PulseLatch;
import hal8999.j68.display.BasicDisplay;
import hal8999.j68.display.Peripheral;

import java.io.File;
import java.util.Arrays;

public class MemoryBus extends ValueStream implements Peripheral {

    /**
     * Indexed by absolute address; below limit it is RAM, and at 0xE800-0xEFFF it holds the last
     * value each I/O address returned to the CPU.
     */
    int ram[];
    /**
     * Indexed by absolute address over the whole 64K; holds the ROM images, the blank fill and, at
     * 0xE800-0xEFFF, the last value the CPU wrote to each I/O address.
     */
    int rom[];

    /**
     * First address past RAM, either 0x2000 or 0x8000 after the public constructor; every read,
     * write and region split compares against it.
     */
    int limit;
    /**
     * Low nibble of the last write to the 0xEEC0 block; reads from that block scan this row.
     */
    int keyRow;
    int modeStatus;

    PulseLatch interrupts;
    BasicDisplay display;

    KeyMatrix keyMatrix;
    InputLatch printer;
    TapeDataPort tape;

    /**
     * Ascending end addresses whose thresholds match those used by regionAt.
     */
    public int regionBounds[];
    private Asm2HexAssembler assembler;

    public MemoryBus(EmulatorConfig config, PulseLatch interrupts, int[] ram, BasicDisplay display,
          KeyMatrix keyMatrix, InputLatch printer, TapeDataPort tape) {

        // Field setup comes first so the ROM loads and initMemory below have the rom array and
        // tape port to work with.
        this(interrupts, ram, display, keyMatrix, printer, tape);

        loadBios(config);

        // ROMs are loaded before initMemory, which only touches rom in limit..0xCFFF and
        // 0xE800..0xEFFF, so the images at 0xD000, 0xE000 and 0xF000 survive the deep init.
        loadRom("BIOS[R_80]",rom,0xD000,0x1000,config.romPaths[1],config.romSkips[1]);

        switch (config.ramMode) {
            default:
                // 128 << 6 is 8192, so any mode other than 1 gives 8K of RAM.
                limit = (128 << 6); // $0000-$2000
                break;
            case 1:
                // 512 << 6 is 32768, giving 32K of RAM.
                limit = (512 << 6); // $0000-$8000
                break;
        }

        // limit >>> 10 converts bytes to kilobytes, logging 8K or 32K.
        Log.info("RAM", (limit >>> 10) + "K");

        // Must run after limit is set, since the fill loops and the blank area both stop at limit.
        initMemory(true);

        regionBounds = new int[] { // for fast region identification
            0x0100, // end of SYSTEM WORK
            0x0400, // end of VRAM
            limit, // end of WORK + USER
            0xD000, // end of blank area
            0xE000, // end of R_80
            0xE800, // end of R_EX
            0xEE00, // end of extended I/O
            0xF000, // end of I/O
            0x10000 // end of R_68
            };
    }

    MemoryBus(PulseLatch interrupts, int[] ram, BasicDisplay display,
              KeyMatrix keyMatrix, InputLatch printer, TapeDataPort tape) {
        this.ram = ram;
        // Always a full 64K array so ROM, blank and I/O addresses can index it directly.
        this.rom = new int[0x10000];

        this.interrupts = interrupts;
        this.display = display;
        this.keyMatrix = keyMatrix;
        this.printer = printer;
        this.tape = tape;
    }

    final void loadBios(EmulatorConfig cfg) {
        // R_68 fills 0x1000 bytes at 0xF000 and R_EX 0x0800 bytes at 0xE000; the indices into
        // romPaths and romSkips (0, 3, and 1 for R_80 in the constructor) select the image per
        // slot.
        loadRom("BIOS[R_68]", rom, 0xF000, 0x1000, cfg.romPaths[0],
                   cfg.romSkips[0]);
        loadRom("BIOS[R_EX]", rom, 0xE000, 0x0800, cfg.romPaths[3],
                   cfg.romSkips[3]);

    }

    /**
     * A deep init refills RAM, the blank area and the I/O buffers and resets the key row and mode
     * status; a shallow init only writes 0x3F to the tape output.
     */
    public void initMemory(boolean deep) {
        int x;
        if (deep) {
            int adrs;
            // With 32K the pattern uses 64-byte blocks starting with 0xFF; otherwise 32-byte
            // blocks starting with 0x00, e.g. 8K gives 128 blocks alternating 00, FF, 00...
            if (limit == 0x8000) {
                // alternating blocks of FF and 00, 64 bytes each
                for (x = 0xff, adrs = 0; adrs < limit; x ^= 0xff) {
                    for (int m = adrs + 64; adrs < m; adrs++) {
                        ram[adrs] = x;
                    }
                }

            } else {
                // alternating blocks of 00 and FF, 32 bytes each
                for (x = 0, adrs = 0; adrs < limit; x ^= 0xff) {
                    for (int m = adrs + 32; adrs < m; adrs++) {
                        ram[adrs] = x;
                    }
                }

            }

            // Reads between limit and 0xCFFF are served from rom, so this fill is what the CPU
            // sees in the blank area.
            for (x = limit; x < 0xD000; x++) {
                // blank area
                rom[x] = 0xff; // limit-0xCFFF=FF
            }

            // Clears the write-side record (rom) and sets the read-side record (ram) to 0xFF for
            // both I/O ranges; ram must therefore be at least 0xF000 long.
            for (x = 0xE800; x < 0xF000; x++) {
                // I/O area
                rom[x] = 0;
                ram[x] = 0xff;
            }

            keyRow = 0;
            modeStatus = 127;
        }
        // Runs on both deep and shallow init, so the tape output is always reset.
        tape.writeBit(0x3f);
    }

    public void setCpuMode(boolean runmode) {
        // Entering run mode pulses the interrupt latch; leaving it drops any pending interrupt.
        if (runmode) {
            interrupts.pulse();
        } else {
            interrupts.clearPending();
        }
    }

    public final void setDebug(boolean flag) {
        Log.setFlag("Memory[TRACE]", flag);
    }

    // CPU
    protected int readSecondary(int adrs) {
        // Same decoding as read; each I/O read also stores its result in ram, so the read-side
        // views show the last value returned.
        if (adrs < limit) {
            return ram[adrs];
        }

        if (adrs < 0xE800) {
            return rom[adrs];
        }

        if (adrs < 0xEE00) {
            switch (adrs) {
            case (0xe802):
                return ram[adrs] = 0xff;
            case (0xe803):
                return ram[adrs] = printer.status;
            default:
                return ram[adrs];
            }
        }
        if (adrs < 0xF000) {
            switch (adrs & 0xFFC0) {
            case (0xEE00):
                // cassette tape
                tape.setRunning((adrs & 0x0020) == 0x0020);
                return ram[adrs];
            case (0xEE80):
                // tape in
                return ram[adrs] = tape.readBit();
            case (0xEEC0):
                // selected row
                return ram[adrs] = keyMatrix.scanRow(keyRow);
            case (0xEF00):
                // unused
                return ram[adrs];
            case (0xEF40):
                interrupts.delayTicks = 3;
                return ram[adrs];
            default:
                return ram[adrs];
            }
        }

        // R_68
        return rom[adrs];
    }

    /**
     * Each branch returns the value the CPU sees and, for I/O, first stores it in ram so the read
     * view and readAll reflect it; reading 0xEE00-0xEE3F, 0xEEC0-0xEEFF or 0xEF40-0xEF7F also has
     * side effects on the tape, keyboard or interrupts.
     */
    protected int read(int adrs) {
        if (adrs < limit) {
            return ram[adrs];
        }

        // Covers the blank area and the R_80 and R_EX ROMs, all held in rom.
        if (adrs < 0xE800) {
            return rom[adrs];
        }

        if (adrs < 0xEE00) {
            switch (adrs) {
            // This address always reads as 0xFF.
            case (0xe802):
                return ram[adrs] = 0xff;
            case (0xe803):
                return ram[adrs] = printer.status;
            default:
                return ram[adrs];
            }
        }
        if (adrs < 0xF000) {
            // Masking with 0xFFC0 groups the range into 64-byte blocks, so e.g. 0xEE9F is handled
            // as 0xEE80.
            switch (adrs & 0xFFC0) {
            case (0xEE00):
                // cassette tape
                tape.setRunning((adrs & 0x0020) == 0x0020);
                return ram[adrs];
            case (0xEE80):
                // tape in
                return ram[adrs] = tape.readBit();
            case (0xEEC0):
                // selected row
                return ram[adrs] = keyMatrix.scanRow(keyRow);

            case (0xEF00):
                // unused
                return ram[adrs];

            case (0xEF40):
                // Reading anywhere in 0xEF40-0xEF7F sets the interrupt delay to 3 ticks.
                interrupts.delayTicks = 3;
                return ram[adrs];
            default:
                return ram[adrs];
            }
        }

        // R_68
        return rom[adrs];
    }

    /**
     * Writes to RAM go straight to ram; writes to limit..0xE7FF and to 0xF000 and above are
     * dropped, so ROM and blank contents cannot be changed by the CPU.
     */
    protected void writeValue(int adrs, int imdr8) {
        if (adrs < limit) {
            ram[adrs] = imdr8;

            return;
        } // RAM
        if (adrs < 0xE800) {
            return;
        } // blank area and ROM
        if (adrs > 0xEFFF) {
            return;
        } // R_68

        // Stored before decoding so the write-side view and readAll(..., true) show every I/O
        // write, including those with no device effect.
        rom[adrs] = imdr8; // written I/O values are kept in the rom buffer

        if (adrs < 0xEE00) {
            switch (adrs) {
            case (0xe802):
                printer.sendCommand(imdr8);
                return;
            default:
                return;
            }
        }

        // Same 64-byte block decoding as read; 0xEE40-0xEE7F only has an effect on writes.
        switch (adrs & 0xFFC0) {
        case (0xEE00):
            // cassette tape
            tape.setRunning((adrs & 0x0020) == 0x0020);
            return;

        case (0xEE80):
            // tape out
            tape.writeBit(imdr8);
            return;
        case (0xEEC0):
            // bit 7 low enables the cpu, low nibble selects the row read back at 0xEEC0
            interrupts.setEnabled((imdr8 & 0x80) == 0);
            keyRow = imdr8 & 0xf;
            return;
        case (0xEE40):
            // Only the exact value 0xFF turns the display on; any other value turns it off.
            display.setEnabled(imdr8 == 0xff);
            return;

        default:
            return;

        }

    }

    /**
     * 16 is the id readRegion treats as the whole 64K map; any other text yields -1.
     */
    public final int parseSpace(String msg) {
        if (msg.startsWith("MAIN=")) {
            return 16;
        }

        return -1;
    }

    /**
     * These region ids are shared with getRegionName and readRegion, and the ranges have to stay in
     * step with regionBounds.
     */
    public int regionAt(int offset) {
        if (offset < 256) {
            return 2; // 0x0000-0x00FF system work
        }
        if (offset < 0x0400) {
            return 3; // 0x0100-0x03FF VRAM
        }
        if (offset < limit) {
            return 4; // work + user
        }
        if (offset < 0xD000) {
            return 6; // blank
        }
        if (offset < 0xE000) {
            return 7;
        } // 0xD000-0xDFFF R_80
        if (offset < 0xE800) {
            return 14;
        } // 0xE000-0xE7FF R_EX
        if (offset < 0xEE00) {
            return 15;
        } // 0xE800-0xEDFF extended I/O
        if (offset < 0xF000) {
            return 9;
        } // 0xEE00-0xEFFF I/O
        return 11; // 0xF000-0xFFFF R_68
    }

    /**
     * Attributes and region ids are the same numbers, so callers can pass either to getRegionName.
     */
    public int getAttribute(int offset) {
        return regionAt(offset); // same region id
    }

    /**
     * Returns null for ids regionAt never produces, including 16.
     */
    public String getRegionName(int region) {
        switch (region) {

        case 4:
            return "WORK + USER";
        case 3:
            return "VRAM";

        case 2:
            return "SYSTEM WORK";

        case 11:
            return "R_68:MONITOR";
        case 14:
            return "R_EX:PRINTER";
        case 7:
            return "R_80:L1 BASIC";

        case 9:
            return "I/O (Read)";

        case 15:
            return "Ext.I/O(Read)";

        case 6:
            return "< blank >";
        }

        return null;
    }

    /**
     * Each case lets BreakPoints.allocClamped size the result from the region's bounds and the
     * requested start and length, then copies from the absolute address start; a null from it ends
     * the call with null, and unknown regions also return null.
     */
    public int[] readRegion(String tag, int region, int start, int length) {
        int[] values;
        switch (region) {

        // Starts at 0x0400 and ends at limit - 1, so with 8K RAM this covers 0x0400-0x1FFF.
        case 4:
            if ((values = BreakPoints.allocClamped(0x0400, // 0400-
                                       this.limit - 1,
                                       start, length)) == null) {
                return null;
            }
            System.arraycopy(ram, start, values, 0, values.length);
            BreakPoints.logTagged(tag, getRegionName(region));
            return values;
        case 3:
            if ((values = BreakPoints.allocClamped(0x0100, // 0100-
                                       0x3FF, // 03FF
                                       start, length)) == null) {
                return null;
            }
            System.arraycopy(ram, start, values, 0, values.length);
            BreakPoints.logTagged(tag, getRegionName(region));
            return values;

        case 2:
            if ((values = BreakPoints.allocClamped(0x0000, // 0000-
                                       0x0100 - 1, // 00FF
                                       start, length)) == null) {
                return null;
            }
            System.arraycopy(ram, start, values, 0, values.length);
            BreakPoints.logTagged(tag, getRegionName(region));
            return values;

        case 6:
            if ((values = BreakPoints.allocClamped(this.limit, 0xCFFF, // CFFF
                                       start, length)) == null) {
                return null;
            }
            System.arraycopy(rom, start, values, 0, values.length);
            BreakPoints.logTagged(tag, getRegionName(region));
            return values;

        case 7:
            if ((values = BreakPoints.allocClamped(0xD000, // D000-
                                       0xE000 - 1, // DFFF
                                       start, length)) == null) {
                return null;
            }
            System.arraycopy(rom, start, values, 0, values.length);
            BreakPoints.logTagged(tag, getRegionName(region));
            return values;

        case 14:
            if ((values = BreakPoints.allocClamped(0xE000, // E000-
                                       0xE800 - 1, // E7FF
                                       start, length)) == null) {
                return null;
            }
            System.arraycopy(rom, start, values, 0, values.length);
            BreakPoints.logTagged(tag, getRegionName(region));
            return values;

        // Both I/O regions copy from ram, so they show the values last read, not written.
        case 9:
            if ((values = BreakPoints.allocClamped(0xEE00, // EE00-
                                       0xF000 - 1, // EFFF
                                       start, length)) == null) {
                return null;
            }
            System.arraycopy(ram, start, values, 0, values.length);
            BreakPoints.logTagged(tag, getRegionName(region));
            return values;
        case 11:
            if ((values = BreakPoints.allocClamped(0xF000, // F000-
                                       0xFFFF, // FFFF
                                       start, length)) == null) {
                return null;
            }
            System.arraycopy(rom, start, values, 0, values.length);
            BreakPoints.logTagged(tag, getRegionName(region));
            return values;
        case 15:
            if ((values = BreakPoints.allocClamped(0xE800, // E800-
                                       0xEE00 - 1, // EDFF
                                       start, length)) == null) {
                return null;
            }
            System.arraycopy(ram, start, values, 0, values.length);
            BreakPoints.logTagged(tag, getRegionName(region));
            return values;
        case 16:
            // Builds the read-side 64K map with readAll and copies the requested slice from it.
            if ((values = BreakPoints
                                   .allocClamped(0x0000, // 0000-
                                      0xFFFF, // FFFF
                                      start, length)) == null) {
                return null;
            }
            int[] all = new int[0x10000];
            readAll(all, false);
            System.arraycopy(all, start, values, 0, values.length);
            BreakPoints.logTagged(tag, getRegionName(region));
            return values;
        default:
            return null;
        }
    }

    /**
     * Each row is view id, size in bytes and 1; the ids match the cases of readView and writeView,
     * and the order matches getViewNames.
     */
    public int[][] getViews() {
        return new int[][] { // view id, size, 1
                             { 0, 0x10000, 1},
                             { 1, 0x10000, 1},
                             { 2, 0x0100, 1},
                             { 3, 0x0300, 1},
                             { 4, limit - 0x0400, 1},
                             { 9, 0x0800, 1},
                             { 10, 0x0800, 1},
                             { 11, 0x1000, 1},
                             { 7, 0x1000, 1},
                             { 14, 0x0800, 1}
        };
    }

    public String[] getViewNames() {

        return new String[] { "Current Map (Read)", "Current Map (Write)",
                              "RAM : SYSTEM WORK", "RAM : VRAM",
                              "RAM : BASIC WORK + USER", "I/O : Read",
                              "I/O : Write", "ROM : [R_68] MONITOR",
                              "ROM : [R_80] LEVEL-1 BASIC",
                              "ROM : [R_EX] PRINTER"};
    }

    /**
     * Copies bytes.length values starting at the view's base address and returns that base; the
     * caller's array must not run past the source array.
     */
    public int readView(int[] bytes, int view) {
        switch (view) {
        case 0:
        case 1:
            return readAll(bytes, view == 1);
        case 2:
            System.arraycopy(ram, 0, bytes, 0, bytes.length);
            return 0;
        case 3:
            System.arraycopy(ram, 256, bytes, 0, bytes.length);
            return 256;

        case 4:
            System.arraycopy(ram, 1024, bytes, 0, bytes.length);
            return 1024;
        case 7:
            System.arraycopy(rom, 0xD000, bytes, 0, bytes.length);
            return 0xD000;
        case 9:
            System.arraycopy(ram, 0xE800, bytes, 0, bytes.length);
            return 0xE800;
        case 10:
            System.arraycopy(rom, 0xE800, bytes, 0, bytes.length);
            return 0xE800;
        case 11:
            System.arraycopy(rom, 0xF000, bytes, 0, bytes.length);
            return 0xF000;
        case 14:
            System.arraycopy(rom, 0xE000, bytes, 0, bytes.length);
            return 0xE000;
        }
        // Unknown views are filled with 0xA5 and report base 0.
        Arrays.fill(bytes, 0xA5);
        return 0;
    }

    /**
     * bytes must hold 0x10000 values; RAM comes from ram, everything above limit from rom, which
     * already gives the write side of the I/O range.
     */
    protected int readAll(int bytes[], boolean writeSide) {
        System.arraycopy(ram, 0, bytes, 0, limit);
        System.arraycopy(rom, limit, bytes, limit, 0x10000 - limit);
        if (!writeSide) {
            // read map: show the values read from the I/O area
            System.arraycopy(ram, 0xe800, bytes, 0xe800, 0x0800);
        }

        return 0; // base
    }

    /**
     * For views 2 to 14, start is used both as the index into bytes and as the offset from the
     * view's base; every branch returns false.
     */
    public boolean writeView(int view, int[] bytes, int start, int count) {
        switch (view) {
        case 0:
        case 1:
            return writeMemoryRange(bytes, start, count);

        case 2:
            System.arraycopy(bytes, start, ram, start, count);

            return false;

        case 3:
            System.arraycopy(bytes, start, ram, start + 256, count);
            return false;

        case 4:
            System.arraycopy(bytes, start, ram, start + 1024, count);
            return false;

        case 7:
            System.arraycopy(bytes, start, rom, start + 0xD000, count);
            return false;

        // I/O views cannot be edited.
        case 9:
        case 10:
            return false;

        case 11:
            System.arraycopy(bytes, start, rom, start + 0xF000, count);
            return false;

        case 14:
            System.arraycopy(bytes, start, rom, start + 0xE000, count);
            return false;

        }
        return false;
    }

    /**
     * Walks the address space segment by segment, copying the part of ramAll that falls in RAM and
     * in the ROM areas into ram or rom and skipping the blank and I/O areas; e.g. with limit
     * 0x2000, offset 0x1F00 and length 0x300 copies 0x100 values into RAM, then consumes the
     * remaining 0x200 in the blank area and returns.
     */
    protected boolean writeMemoryRange(int[] ramAll, int offset, int length) {

        if (offset < limit) {
            int readLen = copyRange(
                    // RAM
                    ramAll, offset,
                    limit, ram,
                    offset, length);
            if ((length -= readLen) == 0) {
                return false; // read limit reached
            }
            offset += readLen;
        }
        if (offset < 0xD000) {
            int readLen = copyRange(
                    // blank area up to CFFF
                    null, offset,
                    0xd000, null,
                    offset, length);
            if ((length -= readLen) == 0) {
                return false;
            }
            offset += readLen;
        }
        if (offset < 0xE000) {
            int readLen = copyRange(
                    // D000 ROM
                    ramAll, offset,
                    0xE000, rom,
                    offset, length);
            if ((length -= readLen) == 0) {
                return false; // read limit reached
            }
            offset += readLen;
        }
        if (offset < 0xE800) {
            int readLen = copyRange(
                    // E000 ROM
                    ramAll, offset,
                    0xE800, rom,
                    offset, length);
            if ((length -= readLen) == 0) {
                return false; // read limit reached
            }
            offset += readLen;
        }
        if (offset < 0xF000) {
            int readLen = copyRange(
                    // E800 I/O
                    null, offset,
                    0xF000, null,
                    offset, length);
            if ((length -= readLen) == 0) {
                return false; // read limit reached
            }
            offset += readLen;
        }
        // F000 ROM
        System.arraycopy(ramAll, offset, rom, offset, length);
        return false;
    }

    /**
     * Returns how much of length falls before limit: 0 if offset is already at or past limit, the
     * whole length if it fits, otherwise limit - offset; e.g. offset 0xDF00, length 0x200, limit
     * 0xE000 gives 0x100.
     */
    protected static final int copyRange(int[] orig, int offset,
                                         int limit, int to[],
                                         int toffset, int length) {
        int readLen;
        if ((readLen = (limit - offset)) <= 0) {
            return 0;
        }

        if (offset + length <= limit) {
            readLen = length;
        }
        // Either array null means the segment is consumed without copying.
        if (orig != null && to != null) {
            System.arraycopy(orig, offset, to, toffset, readLen);
        }

        return readLen;
    }

    public final int assembleFile(String fn, File src, int[] mem, int base,
                                  int fileFlag) {

        // Only file flag 3 is assembled; any other flag returns 0.
        switch (fileFlag) {
        case 3:
            // The assembler is created on first use and then shared with assembleLine.
            if (assembler == null) {
                assembler = new Mc6800Assembler();
            }
            return assembler.assembleFile(fn, src, mem, base);
        }
        return 0;
    }

    public final String formatView(int[] mem, int baseOffset,
                                    int rowOffset, int chars, int fmtType) {
        // Type 0 gives a dump using Log.byteSymbols, type 3 a record listing; other types give
        // null.
        switch (fmtType) {
        case 0:
            return BreakPoints.formatDump(mem, baseOffset, rowOffset, chars,
                                           Log.byteSymbols);
        case 3:
            return RecordFormatter.formatRecords(mem, baseOffset, rowOffset, chars);

        }
        return null;
    }

    public final int assembleLine(int[] buf, String msg, int fmt) {

        switch (fmt) {
        case 3:
            // Reuses the assembler created by assembleFile if there is one, so both entry points
            // share one instance.
            if (assembler == null) {
                assembler = new Mc6800Assembler();
            }
            return assembler.assembleLine(buf, msg);
        }
        return 0;
    }
}
