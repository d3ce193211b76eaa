/*
 * Models a 64K address space in which the CPU's reads and writes are routed by address range to
 * RAM, to the ROM-or-RAM banks at 0xb000, 0xe000 and 0xf000, to I/O latches at 0xe800-0xefff, and
 * to the tape, printer, key matrix and display devices. Three bank flags, set by a write to
 * 0xefc0-0xefdf, choose whether each bank array is ram or rom, and read, writeValue, regionAt and
 * readAll all consult them. Each I/O read stores its result in ioLatch and each I/O write stores
 * into writeLatch, so the memory viewer can show the last byte seen in each direction. The
 * constructor sets limit and extendedMode and allocates both latch arrays before calling
 * initMemory, because the cold fill uses all of them. The remaining methods serve that viewer:
 * regionAt classifies addresses, getViews and getViewNames are parallel tables, and readView and
 * writeView copy blocks in and out.
 */
package hal8999.j68.memory;

import app.stream.BreakPoints;
import app.tape.TapeDataPort;
import hal8999.hexedit.Log;
import hal8999.j68.EmulatorConfig;
import hal8999.j68.display.AttributeDisplay;
import hal8999.j68.machine.InputLatch;
import hal8999.j68.machine.KeyMatrix;
import hal8999.j68.machine.PulseLatch;

import java.util.Arrays;

public final class MemoryMap extends MemoryBus {
    public MemoryMap(EmulatorConfig config, PulseLatch interrupts, int[] ram, AttributeDisplay display, KeyMatrix keyMatrix, InputLatch printer, TapeDataPort tape) {
        super(interrupts, ram, display, keyMatrix, printer, tape);
        loadBios(config);
        attributeDisplay = display;
        // 45056 and 12288 are 0xb000 and 0x3000, the same start and length that readView uses for
        // the R_85 view taken from rom.
        loadRom("BIOS[R_85]", rom, 45056, 12288, config.romPaths[6], config.romSkips[6]);
        // Both latch arrays span the full 64K so an I/O address can index them directly, though
        // only 0xe800-0xefff is ever stored.
        writeLatch = new int[0x10000];
        ioLatch = new int[0x10000];
        // ramMode 1 gives 64K, anything else 16K; the log shows limit >>> 10, so 0x10000 prints
        // "64K" and 0x4000 prints "16K".
        extendedMode = config.ramMode == 1;
        limit = extendedMode ? 0x10000 : 0x4000;
        ramTop = extendedMode ? 0xb000 : 0x4000;
        Log.info("RAM", (limit >>> 10) + "K");
        initMemory(true);
        // Upper ends of the address regions in ascending order, matching the tests in regionAt;
        // ramTop replaces the 0x4000 or 0xb000 boundary depending on the RAM mode.
        this.regionBounds = new int[]{
                0x100,
                0x400,
                0x3900,
                ramTop,
                0xb000,
                0xe000,
                0xe800,
                0xee00,
                0xf000,
                0x10000
        };
    }

    private AttributeDisplay attributeDisplay;
    /**
     * True when bank H reads from ram instead of rom; bank H covers 0xb000-0xdfff.
     */
    private boolean bankHEnabled;
    private boolean bankIEnabled;
    private boolean bankJEnabled;
    /**
     * Bank arrays are whole 64K arrays indexed by absolute address, so a bank switch only swaps
     * which array is used.
     */
    private int[] bankH;
    private int[] bankI;
    private int[] bankJ;
    /**
     * Last value written to each I/O address 0xe800-0xefff, shown by the "I/O : Write" view.
     */
    private int[] writeLatch;
    /**
     * Last value returned by a read of each I/O address, shown by the "I/O : Read" view and by
     * readRegion.
     */
    private int[] ioLatch;
    /**
     * In 16K mode writes to 0x4000 and above are dropped, including writes to banks switched to
     * RAM.
     */
    private boolean extendedMode;
    private int ramTop;

    /**
     * Cold start fills RAM with a power-on pattern and clears the I/O latches; a warm start only
     * maps all three banks back to ROM and resets the tape output bit.
     */
    public void initMemory(boolean cold) {
        int v = 0;
        int i = 0;
        if (cold) {
            if (limit == 0x10000) {
                // 64K pattern: 128-byte blocks of repeating v, v, ~v, ~v, with v inverted per
                // block, so 0x00-0x7f runs 00 00 ff ff and 0x80-0xff runs ff ff 00 00.
                while (i < limit) {
                    int q = i + 0x80;
                    while (i < q) {
                        ram[i] = v;
                        ram[i + 1] = v;
                        ram[i + 2] = v ^ 0xff;
                        ram[i + 3] = v ^ 0xff;
                        i += 4;
                    }
                    v = v ^ 0xff;
                }
            } else {
                // 16K pattern: alternating 64-byte runs, 0x0000-0x003f as 0xff, 0x0040-0x007f as
                // 0x00, and so on up to 0x3fff.
                v = 0xff;
                i = 0;
                while (i < limit) {
                    int q = i + 0x40;
                    while (i < q) {
                        ram[i] = v;
                        i++;
                    }
                    v = v ^ 0xff;
                }
            }

            // read returns ram directly below 0xb000 and from ram in RAM-mapped banks, so filling
            // 0x4000-0xffff with 0xff makes the absent memory read 0xff; writeValue never changes
            // these bytes in 16K mode.
            if (!extendedMode) {
                for (i = 0x4000; i < 0x10000; i++) {
                    ram[i] = 0xff;
                }
            }
            // Only the I/O window is reset; latches outside 0xe800-0xefff are never written.
            for (i = 0xe800; i < 0xf000; i++) {
                writeLatch[i] = 0;
                ioLatch[i] = 0xff;
            }
            keyRow = 0;
            // 0x7f is the same mode status that setCpuMode(false) sets, so a cold start begins
            // in the slow mode.
            modeStatus = 0x7f;
        }
        // Runs for both cold and warm starts, so after any reset all banks read ROM and writes to
        // them are dropped.
        bankJEnabled = false;
        bankIEnabled = false;
        bankHEnabled = false;
        bankH = rom;
        bankI = rom;
        bankJ = rom;
        tape.writeBit(0x3f);
    }

    /**
     * The mode status is what a read of 0xef80-0xefbf returns, so the running code sees 0xff in
     * fast mode and 0x7f in slow mode.
     */
    public void setCpuMode(boolean fast) {
        if (fast) {
            modeStatus = 0xff;
            interrupts.pulse();
        } else {
            modeStatus = 0x7f;
            interrupts.clearPending();
        }
    }

    protected int readSecondary(int address) {
        // Below 0xb000 reads always come from ram, whatever the RAM mode; in 16K mode
        // 0x4000-0xafff hold the 0xff fill.
        if (address < 0xb000) {
            return ram[address];
        }
        if (address < 0xe000) {
            return bankH[address];
        }
        if (address < 0xe800) {
            return bankI[address];
        }
        if (address < 0xee00) {
            if (bankIEnabled) {
                return ram[address];
            }
            switch (address) {
                case (0xe802): return ioLatch[address] = 0xff;
                case (0xe803): return ioLatch[address] = printer.status;
                default: return ioLatch[address];
            }
        }
        if (address < 0xf000) {
            // Reads decode in 64-byte blocks: for example 0xee85 & 0xffc0 gives 0xee80, so any
            // read from 0xee80 to 0xeebf returns the tape input bit.
            switch (address & 0xffc0) {
                case (0xee00):
                    // A read alone starts or stops the tape motor: bit 5 set (0xee20-0xee3f) starts
                    // it, and clear (0xee00-0xee1f) stops it.
                    tape.setRunning((address & 0x20) == 0x20);
                    return ioLatch[address];
                case (0xee80): return ioLatch[address] = tape.readBit();
                // The row scanned is the one set by the last write to 0xeec0-0xeeff.
                case (0xeec0): return ioLatch[address] = keyMatrix.scanRow(keyRow);
                case (0xef00): return ioLatch[address];
                case (0xef40):
                    // Any read of 0xef40-0xef7f sets delayTicks to 3 as a side effect before
                    // returning the latch.
                    interrupts.delayTicks = 3;
                    return ioLatch[address];
                case (0xef80): return ioLatch[address] = modeStatus;
                default: return ioLatch[address];
            }
        }
        // 0xf000-0xffff follows bank J, so it reads rom until a bank-select write sets bit 0.
        return bankJ[address];
    }

    /**
     * Uses the same decode as readSecondary; the explicit 0xee40 case returns the latch exactly as
     * the default would, so both give the same results.
     */
    protected int read(int address) {
        if (address < 0xb000) {
            return ram[address];
        }
        if (address < 0xe000) {
            return bankH[address];
        }
        if (address < 0xe800) {
            return bankI[address];
        }
        if (address < 0xee00) {
            if (bankIEnabled) {
                return ram[address];
            }
            switch (address) {
                case (0xe802): return ioLatch[address] = 0xff;
                case (0xe803): return ioLatch[address] = printer.status;
                default: return ioLatch[address];
            }
        }
        if (address < 0xf000) {
            switch (address & 0xffc0) {
                case (0xee00):
                    tape.setRunning((address & 0x20) == 0x20);
                    return ioLatch[address];
                case (0xee40): return ioLatch[address];
                case (0xee80): return ioLatch[address] = tape.readBit();
                case (0xeec0): return ioLatch[address] = keyMatrix.scanRow(keyRow);
                case (0xef00): return ioLatch[address];
                case (0xef40):
                    interrupts.delayTicks = 3;
                    return ioLatch[address];
                case (0xef80): return ioLatch[address] = modeStatus;
                default: return ioLatch[address];
            }
        }
        return bankJ[address];
    }

    protected void writeValue(int address, int value) {
        if (address < 0x100) {
            ram[address] = value;
            return;
        }
        if (address < 0x400) {
            // 0x100-0x3ff is the text VRAM: writes go to the display controller, which stores the
            // character in the cell array this ram shares with it.
            attributeDisplay.writePattern(address, value);
            return;
        }
        if (address < 0x4000) {
            ram[address] = value;
            return;
        }
        // In 16K mode writes here are ignored, so these addresses keep reading 0xff.
        if (address < 0xb000) {
            if (extendedMode) {
                ram[address] = value;
            }
            return;
        }
        if (address < 0xe000) {
            // A write reaches a bank only when that bank maps RAM and the machine is in 64K mode;
            // with a ROM bank the write is dropped, so rom never changes from CPU writes.
            if (bankHEnabled && extendedMode) {
                bankH[address] = value;
            }
            return;
        }
        if (address < 0xe800) {
            if (bankIEnabled && extendedMode) {
                bankI[address] = value;
            }
            return;
        }
        if (address > 0xefff) {
            if (bankJEnabled && extendedMode) {
                bankJ[address] = value;
            }
            return;
        }
        writeLatch[address] = value;
        if (address < 0xee00) {
            if (bankIEnabled) {
                if (extendedMode) {
                    ram[address] = value;
                }
                return;
            }
            // Only these four addresses act on a device; other writes in 0xe800-0xedff are only
            // latched.
            switch (address) {
                case (0xe802):
                    printer.sendCommand(value);
                    return;
                case (0xe890):
                    attributeDisplay.setAttribute(value);
                    return;
                case (0xe891):
                    // Only the low three bits are kept, giving a palette index 0-7.
                    attributeDisplay.setPaletteIndex(value & 0x07);
                    return;
                case (0xe892):
                    attributeDisplay.setBlink((value & 0x01) == 0x01);
                    return;
            }
            return;
        }
        // The write side decodes in 0x20-byte blocks, which is finer than the 0x40 used for reads,
        // so stop and start the tape motor at separate addresses.
        switch (address & 0xffe0) {
            case (0xee00):
                tape.setRunning(false);
                return;
            case (0xee20):
                tape.setRunning(true);
                return;
            case (0xee40):
            case (0xee60):
                display.setEnabled(value == 0xff);
                return;
            case (0xee80):
            case (0xeea0):
                tape.writeBit(value);
                return;
            case (0xeec0):
            case (0xeee0):
                // Bit 7 clear enables interrupts and the low nibble is the key row; for example
                // 0x83 disables interrupts and selects row 3.
                interrupts.setEnabled((value & 0x80) == 0);
                keyRow = value & 0xf;
                return;
            case (0xefc0):
                bankH = (bankHEnabled = (value & 0x04) != 0) ? ram : rom;
                bankI = (bankIEnabled = (value & 0x02) != 0) ? ram : rom;
                bankJ = (bankJEnabled = (value & 0x01) != 0) ? ram : rom;
                return;
            case (0xefe0):
                // The 0xcf mask clears bits 4 and 5 before the mode is passed on. Writes to
                // 0xef00-0xefbf match no case and are only latched.
                attributeDisplay.setMode(value & 0xcf);
                return;
        }
    }

    /**
     * Returns the code that getRegionName turns into a label; a bank switched to RAM reports 4 in
     * 64K mode and 8 ("< blank >") in 16K mode, where its reads only return the 0xff fill.
     */
    public int regionAt(int a) {
        if (a < 0x100) {
            // SYSTEM WORK
            return 2;
        }
        if (a < 0x400) {
            // VRAM(TEXT)
            return 3;
        }
        if (a < 0x4000) {
            // BASIC WORK
            return 4;
        }
        if (a < 0xb000) {
            // RAM only when extended, else blank
            return extendedMode ? 4 : 6;
        }
        if (a < 0xe000) {
            // RAM/ROM: R_85 LEVEL-2 BASIC V1.1
            return bankHEnabled ? (extendedMode ? 4 : 8) : 7;
        }
        if (a < 0xe800) {
            // R_EX:PRINTER
            return bankIEnabled ? (extendedMode ? 4 : 8) : 14;
        }
        if (a < 0xee00) {
            // Ext. I/O
            return bankIEnabled ? (extendedMode ? 4 : 8) : 15;
        }
        if (a < 0xf000) {
            // I/O
            return 9;
        }
        // R_68 : MONITOR
        return bankJEnabled ? (extendedMode ? 4 : 8) : 11;
    }

    /**
     * Gives the same region code as regionAt.
     */
    public int getAttribute(int a) {
        return regionAt(a);
    }

    public String getRegionName(int region) {
        // Codes with no label here, such as 0x0c, 0x0d and 0x10, return null.
        switch (region) {
            case 2: return "SYSTEM WORK";
            case 3: return "VRAM";
            case 4: return "BASIC WORK";
            case 5: return "USER RAM";
            case 6: return "< blank >";
            case 7: return "R_85:L2 BASIC";
            case 8: return "< blank >";
            case 9: return "I/O (Read)";
            case 11: return "R_68:MONITOR";
            case 14: return "R_EX:PRINTER";
            case 15: return "Ext.I/O(Read)";
            default: return null;
        }
    }

    /**
     * The type picks a region code and an address range for BreakPoints.allocClamped; a null
     * result from it makes this method return null. Otherwise rv.length bytes are copied from the
     * backing array starting at absolute index start. ROM types 0x07, 0x0b and 0x0e always copy
     * from rom and I/O types 0x09 and 0x0f copy from ioLatch, whatever the bank state. Types 0x0c,
     * 0x0d and 0x10 pass a null name to logTagged.
     */
    public int[] readRegion(String tag, int type, int start, int size) {
        int[] rv;
        switch (type) {
            case 0x02:
                if ((rv = BreakPoints.allocClamped(0x00, 0xff, start, size)) == null)
                    return null;
                System.arraycopy(ram, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x03:
                if ((rv = BreakPoints.allocClamped(0x100, 0x3ff, start, size)) == null)
                    return null;
                System.arraycopy(ram, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x04:
                // The upper bound follows the RAM size: 0xffff in 64K mode and 0x3fff in 16K mode.
                if ((rv = BreakPoints.allocClamped(0x400, limit - 1, start, size)) == null)
                    return null;
                System.arraycopy(ram, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x06:
                if ((rv = BreakPoints.allocClamped(0x4000, 0xafff, start, size)) == null)
                    return null;
                System.arraycopy(ram, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x07:
                if ((rv = BreakPoints.allocClamped(0xb000, 0xdfff, start, size)) == null)
                    return null;
                System.arraycopy(rom, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x08:
                if ((rv = BreakPoints.allocClamped(0xb000, 0xffff, start, size)) == null)
                    return null;
                System.arraycopy(ram, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x09:
                if ((rv = BreakPoints.allocClamped(0xee00, 0xefff, start, size)) == null)
                    return null;
                System.arraycopy(ioLatch, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x0b:
                if ((rv = BreakPoints.allocClamped(0xf000, 0xffff, start, size)) == null)
                    return null;
                System.arraycopy(rom, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x0c:
                if ((rv = BreakPoints.allocClamped(0x900, 0x20ff, start, size)) == null)
                    return null;
                System.arraycopy(ram, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x0d:
                if ((rv = BreakPoints.allocClamped(0x2100, 0x38ff, start, size)) == null)
                    return null;
                System.arraycopy(ram, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x0e:
                if ((rv = BreakPoints.allocClamped(0xe000, 0xe7ff, start, size)) == null)
                    return null;
                System.arraycopy(rom, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x0f:
                if ((rv = BreakPoints.allocClamped(0xe800, 0xedff, start, size)) == null)
                    return null;
                System.arraycopy(ioLatch, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            case 0x10:
                if ((rv = BreakPoints.allocClamped(0x0, 0xffff, start, size)) == null)
                    return null;
                System.arraycopy(ram, start, rv, 0, rv.length);
                BreakPoints.logTagged(tag, getRegionName(type));
                break;
            default:
                return null;
        }
        return rv;
    }

    /**
     * Each row is {type, size, 1}; the sizes are in the same order as getViewNames, and readView
     * fills a buffer of that size.
     */
    public int[][] getViews() {
        // Rows line up with getViewNames by index. The BASIC work view is ramTop - 0x400 long:
        // 0xac00 in 64K mode and 0x3c00 in 16K mode. The two I/O views are 0x800 long, covering
        // 0xe800-0xefff.
        return new int[][]{
                {0x0, 0x10000, 1},
                {0x1, 0x10000, 1},
                {0x2, 0x100, 1},
                {0x3, 0x300, 1},
                {0x4, ramTop - 0x400, 1},
                {0xc, 0x1800, 1},
                {0xd, 0x1800, 1},
                {0x9, 0x800, 1},
                {0xa, 0x800, 1},
                {0xb, 0x1000, 1},
                {0x7, 0x3000, 1},
                {0xe, 0x800, 1}
        };
    }

    public String[] getViewNames() {
        return new String[]{
                "Current Map (Read)",
                "Current Map (Write)",
                "RAM : SYSTEM WORK",
                "RAM : VRAM (Text)",
                "RAM : BASIC WORK + USER",
                "RAM : VRAM #1",
                "RAM : VRAM #2",
                "I/O : Read",
                "I/O : Write",
                "ROM : [R_68] MONITOR",
                "ROM : [R_85] LEVEL-2 BASIC V1.1",
                "ROM : [R_EX] PRINTER"
        };
    }

    /**
     * Copies trg.length values, so the caller must size trg from the matching getViews row, and
     * returns the absolute address of the first copied value. An unknown type fills trg with 0xa5
     * and returns 0.
     */
    public int readView(int[] trg, int type) {
        switch (type) {
            case 0x02:
                System.arraycopy(ram, 0, trg, 0, trg.length);
                return 0;
            case 0x03:
                System.arraycopy(ram, 0x100, trg, 0, trg.length);
                return 0x100;
            case 0x04:
                System.arraycopy(ram, 0x400, trg, 0, trg.length);
                return 0x400;
            case 0x07:
                System.arraycopy(rom, 0xb000, trg, 0, trg.length);
                return 0xb000;
            case 0x09:
                // The read and write I/O views both start at 0xe800 and differ only in the latch
                // array they copy from.
                System.arraycopy(ioLatch, 0xe800, trg, 0, trg.length);
                return 0xe800;
            case 0xa:
                System.arraycopy(writeLatch, 0xe800, trg, 0, trg.length);
                return 0xe800;
            case 0x0b:
                System.arraycopy(rom, 0xf000, trg, 0, trg.length);
                return 0xf000;
            case 0x0c:
                System.arraycopy(ram, 0x900, trg, 0, trg.length);
                return 0x900;
            case 0x0d:
                System.arraycopy(ram, 0x2100, trg, 0, trg.length);
                return 0x2100;
            case 0x0e:
                System.arraycopy(rom, 0xe000, trg, 0, trg.length);
                return 0xe000;
            case 0x01:
            case 0x00:
                return readAll(trg, type == 0x01);
            default:
                Arrays.fill(trg, 0xa5);
                return 0;
        }
    }

    protected int readAll(int[] dst, boolean writeSide) {
        if (writeSide) {
            System.arraycopy(ram, 0x0000, dst, 0x0000, 0xb000);
            System.arraycopy(bankH, 0xb000, dst, 0xb000, 0x3000);
            System.arraycopy(bankI, 0xe000, dst, 0xe000, 0x800);
            System.arraycopy(bankIEnabled ? ram : writeLatch, 0xe800, dst, 0xe800, 0x600);
            System.arraycopy(writeLatch, 0xee00, dst, 0xee00, 0x200);
            System.arraycopy(bankJ, 0xf000, dst, 0xf000, 0x1000);
        } else {
            System.arraycopy(ram, 0x0000, dst, 0x0000, 0xb000);
            System.arraycopy(bankH, 0xb000, dst, 0xb000, 0x3000);
            System.arraycopy(bankI, 0xe000, dst, 0xe000, 0x800);
            System.arraycopy(bankIEnabled ? ram : ioLatch, 0xe800, dst, 0xe800, 0x600);
            System.arraycopy(ioLatch, 0xee00, dst, 0xee00, 0x200);
            System.arraycopy(bankJ, 0xf000, dst, 0xf000, 0x1000);
        }
        return 0;
    }

    /**
     * offset is both the index into target and the offset within the region, so target is laid out
     * like the view buffer from readView. The ROM views write straight into rom, which is seen
     * whenever a bank reads ROM. The I/O views ignore edits, and every path returns false.
     */
    public boolean writeView(int type, int[] target, int offset, int length) {
        switch (type) {
            case 0x02:
                System.arraycopy(target, offset, ram, offset, length);
                return false;
            case 0x03:
                System.arraycopy(target, offset, ram, offset + 0x100, length);
                return false;
            case 0x04:
                System.arraycopy(target, offset, ram, offset + 0x400, length);
                return false;
            case 0x07:
                System.arraycopy(target, offset, rom, offset + 0xb000, length);
                return false;
            case 0x09:
                return false;
            case 0xa:
                return false;
            case 0x0b:
                System.arraycopy(target, offset, rom, offset + 0xf000, length);
                return false;
            case 0x0c:
                System.arraycopy(target, offset, ram, offset + 0x900, length);
                return false;
            case 0x0d:
                System.arraycopy(target, offset, ram, offset + 0x2100, length);
                return false;
            case 0x0e:
                System.arraycopy(target, offset, rom, offset + 0xe000, length);
                return false;
            case 0x01:
            case 0x00:
                return writeMemoryRange(target, offset, length);
            default:
                return false;
        }
    }

    /**
     * Walks the range region by region. Each copyRange call gets the region's upper bound and a
     * destination array, and its return value z is taken as the count handled, so length shrinks
     * and start advances. For example, if z is 0x10 for start 0x3ff0 and length 0x20, the next
     * step starts at 0x4000 with 0x10 left.
     */
    protected boolean writeMemoryRange(int[] target, int start, int length) {
        int[] n;
        int z;
        if (start < 0x4000) {
            z = copyRange(target, start, 0x4000, ram, start, length);
            if ((length -= z) == 0) {
                return false;
            }
            start += z;
        }
        if (start < 0xb000) {
            // Mirrors writeValue: 0x4000-0xafff gets a destination only in 64K mode.
            n = extendedMode ? ram : null;
            z = copyRange(target, start, 0xb000, n, start, length);
            if ((length -= z) == 0) {
                return false;
            }
            start += z;
        }
        if (start < 0xe000) {
            // Unlike the CPU path, a ROM-mapped bank H passes rom as the destination, so edits
            // there change the ROM image; null is passed only for a RAM-mapped bank in 16K mode.
            n = bankHEnabled && !extendedMode ? null : bankH;
            z = copyRange(target, start, 0xe000, n, start, length);
            if ((length -= z) == 0) {
                return false;
            }
            start += z;
        }
        if (start < 0xe800) {
            n = bankIEnabled && !extendedMode ? null : bankI;
            z = copyRange(target, start, 0xe800, n, start, length);
            if ((length -= z) == 0) {
                return false;
            }
            start += z;
        }
        if (start < 0xee00) {
            n = bankIEnabled && extendedMode ? ram : null;
            z = copyRange(target, start, 0xee00, n, start, length);
            if ((length -= z) == 0) {
                return false;
            }
            start += z;
        }
        if (start < 0xf000) {
            // 0xee00-0xefff is passed a null destination in every mode.
            z = copyRange(target, start, 0xf000, null, start, length);
            if ((length -= z) == 0) {
                return false;
            }
            start += z;
        }
        // Whatever remains at 0xf000 and above goes into bankJ, which is rom when bank J is
        // disabled, except when bank J is RAM in 16K mode.
        if (!bankJEnabled || extendedMode) {
            System.arraycopy(target, start, bankJ, start, length);
        }
        return false;
    }
}
