/*
 * Models a 64K address space for the emulated machine: RAM from 0 up to a configured limit of 8K
 * or 32K, an unmapped span, a BASIC ROM at 0xB000, a printer ROM at 0xE000, memory-mapped I/O from
 * 0xE800 to 0xEFFF, and a monitor ROM from 0xF000. CPU accesses go through read, readSecondary and
 * writeValue, which route I/O addresses to the printer, tape, key matrix, display and interrupt
 * latch. In the I/O window the rom array keeps each written value, while ram keeps the values
 * reads return, some of them refreshed by the read itself. readAll, readView and readRegion use
 * that split to show separate read and write images. regionAt, getViews and readRegion share one
 * numbering of region ids for the debugger views, and writeView and writeMemoryRange copy edits
 * back into ram or rom.
 */
package hal8999.j68.memory;

import app.stream.BreakPoints;
import app.tape.TapeDataPort;
import hal8999.hexedit.Log;
import hal8999.j68.EmulatorConfig;
import hal8999.j68.machine.InputLatch;
import hal8999.j68.machine.KeyMatrix;
import hal8999.j68.machine.PulseLatch;
import hal8999.j68.display.BasicDisplay;

import java.util.Arrays;

public final class MemoryMap2 extends MemoryBus {
    /**
     * Loads the BIOS through the base class and then the 0x3000-word BASIC image into rom at
     * 0xB000, using the fifth configured ROM path and skip, before it sizes RAM.
     */
    public MemoryMap2(EmulatorConfig config, PulseLatch interrupts, int[] ram,
                      BasicDisplay display, KeyMatrix keyMatrix, InputLatch printer,
                      TapeDataPort tape) {
        super(interrupts, ram, display, keyMatrix, printer, tape);

        loadBios(config);
        loadRom("BIOS[R_L2]", rom, 0xB000, 0x3000, config.romPaths[4], config.romSkips[4]);

        // RAM size depends on the configured model
        switch (config.ramMode) {
            // A ramMode of 1 gives 32K of RAM, and any other value gives 8K.
            case 1:
                limit = 0x8000;
                break;

            default:
                limit = 0x2000;
                break;
        }

        // Logs the size in kilobytes: 0x8000 >>> 10 is 32 and 0x2000 >>> 10 is 8.
        Log.info("RAM", (limit >>> 10) + "K");
        // This call comes after limit is set, because initMemory fills RAM up to limit and marks
        // everything above it as unmapped; regionBounds reads limit as well.
        initMemory(true);
        // These are the start addresses of the regions after 0, in the order used by regionAt.
        // The third entry follows the RAM limit.
        regionBounds = new int[]{
            0X0100,
            0X0400,
            limit,
            0XB000,
            0XE000,
            0XE800,
            0XEE00,
            0XF000,
            0X10000,};
    }

    /**
     * With cold true it writes the power-on RAM pattern, fills the unmapped span and both I/O
     * arrays, and resets the key row and mode status. With cold false it only rewrites the tape
     * output.
     */
    public final void initMemory(boolean cold) {
        int pattern;

        if (cold) {

            // Power-on RAM contents: alternating blocks of 0x00 and 0xFF
            if (limit == 0X8000) {
                pattern = 255;

                for (int i = 0X0000; i < limit;) {
                    for (int n = i + 64; i < n; ++i) {
                        ram[i] = pattern;
                    }

                    pattern ^= 255;
                }
            } else {
                pattern = 0;

                for (int i = 0X0000; i < limit;) {
                    for (int n = i + 32; i < n; ++i) {
                        ram[i] = pattern;
                    }

                    pattern ^= 255;
                }
            }

            // The span from limit up to 0xAFFF reads back as 0xFF, because reads below 0xE800 that
            // are at or above limit come from rom.
            for (int i = limit; i < 0XB000; ++i) {
                this.rom[i] = 255;
            }

            // In the I/O window, rom holds the write side and is cleared to 0, while ram holds the
            // read side and is set to 0xFF.
            for (int i = 0XE800; i < 0XF000; ++i) {
                this.rom[i] = 0;
                this.ram[i] = 255;
            }

            keyRow = 0;
            modeStatus = 127;
        }

        // This runs on both cold and warm starts. The key row and the mode status are reset only on a
        // cold start.
        tape.writeBit(63);
    }

    /**
     * Decodes exactly as read does, with the same side effects on the tape motor, stored latches
     * and interrupt delay.
     */
    @Override
    protected final int readSecondary(int address) {
        // Below limit the address is plain RAM. From limit up to 0xE7FF, which covers the unmapped
        // span and both ROMs, the value comes from rom.
        if (address < limit) {
            return ram[address];
        }

        if (address < 0xE800) {
            return rom[address];
        }

        if (address < 0XEE00) {

            // A read of 0xE802 always yields 0xFF, and a read of 0xE803 yields the printer status.
            // Both values are stored in ram, so the read-side views show them.
            switch (address) {
                case 0XE802:
                    return ram[address] = 255;
                case 0XE803:
                    return ram[address] = printer.status;
                default:
                    return ram[address];
            }
        }

        if (address < 0XF000) {

            // Masking with 0xFFC0 groups the addresses into 64-byte blocks, so every address in a
            // block acts as the same register. For example, 0xEE93 & 0xFFC0 = 0xEE80, which is the
            // tape input.
            switch (address & 0xFFC0) {
                case 0XEE00:
                    // Bit 5 of the address, not the data, controls the tape motor. 0xEE20 to
                    // 0xEE3F start it, and 0xEE00 to 0xEE1F stop it.
                    tape.setRunning((address & 32) == 32);
                    return ram[address];
                case 0XEE80:
                    return ram[address] = tape.readBit();
                case 0XEEC0:
                    // Returns the key matrix row chosen by the last write to the 0xEEC0 block. For
                    // example, the row is 3 after writing 0x83.
                    return ram[address] = keyMatrix.scanRow(keyRow);
                case 0XEF00:
                    return ram[address];
                case 0xEF40:
                    // Any read in 0xEF40 to 0xEF7F sets the interrupt latch's delayTicks to 3.
                    interrupts.delayTicks = 3;
                    return ram[address];
                default:
                    return ram[address];
            }
        }

        // Addresses from 0xF000 up are the monitor ROM.
        return rom[address];
    }

    /**
     * The code here matches readSecondary line for line, so the two stay in step only if they are
     * edited together.
     */
    @Override
    protected final int read(int address) {
        if (address < limit) {
            return ram[address];
        }

        if (address < 0xE800) {
            return rom[address];
        }

        if (address < 0XEE00) {

            switch (address) {
                case 0XE802:
                    return ram[address] = 255;
                case 0XE803:
                    return ram[address] = printer.status;
                default:
                    return ram[address];
            }
        }

        if (address < 0XF000) {

            switch (address & 0xFFC0) {
                case 0XEE00:
                    tape.setRunning((address & 32) == 32);
                    return ram[address];
                case 0XEE80:
                    return ram[address] = tape.readBit();
                case 0XEEC0:
                    return ram[address] = keyMatrix.scanRow(keyRow);
                case 0XEF00:
                    return ram[address];
                case 0xEF40:
                    interrupts.delayTicks = 3;
                    return ram[address];
                default:
                    return ram[address];
            }
        }

        return rom[address];
    }

    @Override
    protected final void writeValue(int address, int value) {
        // Writes below limit go to RAM. Writes to the unmapped span, to the BASIC and printer
        // ROMs, and to the monitor ROM above 0xEFFF are dropped.
        if (address < limit) {
            ram[address] = value;

            return;
        }

        if (address < 0xE800) {
            return;
        }

        if (address > 0xEFFF) {
            return;
        }

        // I/O writes are kept in the upper array
        rom[address] = value;
        // By this point every write in 0xE800 to 0xEFFF has already been kept in rom, the write
        // side. A write to 0xE802 is also sent to the printer as a command.
        if (address < 0XEE00) {

            switch (address) {
                case 0XE802:
                    printer.sendCommand(value);
                    return;

                case 0XE803:
                    return;
                default:
                    return;
            }
        }

        // These are the same 64-word blocks as on read. 0xEE40 turns the display on only for a
        // value of exactly 0xFF, 0xEE80 sends the value to the tape, and 0xEEC0 packs two controls
        // into one byte.
        switch (address & 0xFFC0) {
            case 0XEE00:
                tape.setRunning((address & 32) == 32);
                return;
            case 0XEE40:
                display.setEnabled(value == 255);
                return;
            case 0XEE80:
                tape.writeBit(value);
                return;
            case 0XEEC0:
                // Bit 7 clear enables interrupts and the low four bits pick the key row, 0 to 15.
                // Writing 0x83 therefore disables interrupts and selects row 3.
                interrupts.setEnabled((value & 128) == 0);
                keyRow = value & 15;
                return;
            default:
                return;
        }
    }

    /**
     * Maps an address to a region id. With limit 0x2000, address 0x3000 is at or above limit and
     * below 0xB000, so its id is 6, the blank span.
     */
    @Override
    public final int regionAt(int address) {
        // These return region ids, not pixels. The ids are the ones getRegionName and readRegion
        // accept, and the boundaries match regionBounds.
        if (address < 0X0100) {
            return 2;
        }

        if (address < 0X0400) {
            return 3;
        }

        if (address < limit) {
            return 4;
        }

        if (address < 0XB000) {
            return 6;
        }

        if (address < 0XE000) {
            return 7;
        }

        if (address < 0XE800) {
            return 14;
        }

        if (address < 0XEE00) {
            return 15;
        }

        if (address < 0XF000) {
            return 9;
        }

        return 11;
    }

    @Override
    public final int getAttribute(int address) {
        // Each address's attribute is its region id.
        return regionAt(address);
    }

    @Override
    public final String getRegionName(int region) {
        // Any id without a name here gives null.
        switch (region) {
            case 2:
                return "SYSTEM WORK";

            case 3:
                return "VRAM";

            case 4:
                return "WORK + USER";

            case 6:
                return "< blank >";

            case 7:
                return "R_L2:L2 BASIC";

            case 9:
                return "I/O (Read)";

            case 11:
                return "R_68:MONITOR";

            case 14:
                return "R_EX:PRINTER";

            case 15:
                return "Ext.I/O(Read)";

            default:
                break;
        }

        return null;
    }

    /**
     * Copies part of one region into a new buffer. BreakPoints.allocClamped is given the region's
     * first and last address with the requested start and length, and a null result is returned as
     * is. startAddr is an absolute address, so the first buffer entry is the memory at startAddr.
     */
    @Override
    public final int[] readRegion(String tag, int map, int startAddr, int length) {
        int[] buffer;

        switch (map) {
            case 2:
                if ((buffer = BreakPoints.allocClamped(0, 255, startAddr, length)) == null) {
                    return null;
                }

                System.arraycopy(ram, startAddr, buffer, 0, buffer.length);
                BreakPoints.logTagged(tag, getRegionName(map));
                return buffer;

            case 3:
                if ((buffer = BreakPoints.allocClamped(0X100, 1023, startAddr, length)) == null) {
                    return null;
                }

                System.arraycopy(ram, startAddr, buffer, 0, buffer.length);
                BreakPoints.logTagged(tag, getRegionName(map));
                return buffer;

            case 4:
                if ((buffer = BreakPoints.allocClamped(1024, limit - 1, startAddr, length)) == null) {
                    return null;
                }

                System.arraycopy(ram, startAddr, buffer, 0, buffer.length);
                BreakPoints.logTagged(tag, getRegionName(map));
                return buffer;

            case 6:
                if ((buffer = BreakPoints.allocClamped(limit, 0xAFFF, startAddr, length)) == null) {
                    return null;
                }

                System.arraycopy(rom, startAddr, buffer, 0, buffer.length);
                BreakPoints.logTagged(tag, getRegionName(map));
                return buffer;

            case 7:
                if ((buffer = BreakPoints.allocClamped(0xB000, 0XDFFF, startAddr, length)) == null) {
                    return null;
                }

                System.arraycopy(rom, startAddr, buffer, 0, buffer.length);
                BreakPoints.logTagged(tag, getRegionName(map));
                return buffer;

            // Regions 9 and 15 copy from ram, so they show the read-side values of the I/O window,
            // not the last writes.
            case 9:
                if ((buffer = BreakPoints.allocClamped(0xEE00, 0XEFFF, startAddr, length)) == null) {
                    return null;
                }

                System.arraycopy(ram, startAddr, buffer, 0, buffer.length);
                BreakPoints.logTagged(tag, getRegionName(map));
                return buffer;

            case 11:
                if ((buffer = BreakPoints.allocClamped(0XF000, 0XFFFF, startAddr, length)) == null) {
                    return null;
                }

                System.arraycopy(rom, startAddr, buffer, 0, buffer.length);
                BreakPoints.logTagged(tag, getRegionName(map));
                return buffer;

            case 14:
                if ((buffer = BreakPoints.allocClamped(0XE000, 0XE7FF, startAddr, length)) == null) {
                    return null;
                }

                System.arraycopy(rom, startAddr, buffer, 0, buffer.length);
                BreakPoints.logTagged(tag, getRegionName(map));
                return buffer;

            case 15:
                if ((buffer = BreakPoints.allocClamped(0XE800, 0XEDFF, startAddr, length)) == null) {
                    return null;
                }

                System.arraycopy(ram, startAddr, buffer, 0, buffer.length);
                BreakPoints.logTagged(tag, getRegionName(map));
                return buffer;

            // Id 16 covers the whole space. It builds the full read-side image with readAll and
            // then copies out the requested slice, so I/O addresses show their read values.
            case 16:
                if ((buffer = BreakPoints.allocClamped(0, 0XFFFF, startAddr, length)) == null) {
                    return null;
                }

                int[] all = new int[0x10000];
                readAll(all, false);
                System.arraycopy(all, startAddr, buffer, 0, buffer.length);
                BreakPoints.logTagged(tag, getRegionName(map));
                return buffer;

            default:
                break;
        }

        return null;
    }

    /**
     * Each row holds a view id, its length in words and a constant 1. The rows are in the same
     * order as getViewNames, so row 6, id 10, is the I/O write view. The user RAM view is limit -
     * 1024 words long, which is 0x7C00 with 32K.
     */
    @Override
    public final int[][] getViews() {
        return new int[][]{
            {0, 0X10000, 1},
            {1, 0X10000, 1},
            {2, 256, 1},
            {3, 768, 1},
            {4, limit - 1024, 1},
            {9, 2048, 1},
            {10, 2048, 1},
            {11, 4096, 1},
            {7, 0X3000, 1},
            {14, 2048, 1},};
    }

    @Override
    public final String[] getViewNames() {
        return new String[]{
            "Current Map (Read)",
            "Current Map (Write)",
            "RAM : SYSTEM WORK",
            "RAM : VRAM",
            "RAM : BASIC WORK + USER",
            "I/O : Read",
            "I/O : Write",
            "ROM : [R_68] MONITOR",
            "ROM : [R_L2] LEVEL-2 BASIC V1.0",
            "ROM : [R_EX] PRINTER"
        };
    }

    /**
     * Fills the buffer from the view's start address and returns that address. The buffer's length
     * sets how many words are copied. An unknown id fills the buffer with 0xA5 and returns 0.
     */
    @Override
    public final int readView(int[] buffer, int region) {
        switch (region) {
            case 0:
            case 1:
                return readAll(buffer, region == 1);

            case 2:
                System.arraycopy(ram, 0, buffer, 0, buffer.length);
                return 0;

            case 3:
                System.arraycopy(ram, 0X0100, buffer, 0, buffer.length);
                return 0X0100;

            case 4:
                System.arraycopy(ram, 0X0400, buffer, 0, buffer.length);
                return 0X0400;

            // Views 9 and 10 cover the same 0xE800-0xEFFF window. View 9 reads ram, giving the
            // last values read, and view 10 reads rom, giving the last values written.
            case 9:
                System.arraycopy(ram, 0xE800, buffer, 0, buffer.length);
                return 0xE800;

            case 10:
                System.arraycopy(rom, 0xE800, buffer, 0, buffer.length);
                return 0xE800;

            case 14:
                System.arraycopy(rom, 0XE000, buffer, 0, buffer.length);
                return 0XE000;

            case 7:
                System.arraycopy(rom, 0XB000, buffer, 0, buffer.length);
                return 0XB000;

            case 11:
                System.arraycopy(rom, 0XF000, buffer, 0, buffer.length);
                return 0XF000;

            default:
                Arrays.fill(buffer, 0XA5);
                return 0;
        }
    }

    /**
     * The whole 64K image is built with RAM below limit and the rom array above it. For the read
     * view, the 0x0800 values last read from 0xE800 to 0xEFFF, kept in ram, are copied over them.
     * The chunk must hold at least 0x10000 entries.
     */
    protected final int readAll(int[] chunk, boolean writeSide) {
        System.arraycopy(ram, 0, chunk, 0, limit);
        System.arraycopy(rom, limit, chunk, limit, 0x10000 - limit);

        if (writeSide == false) {
            // Without this step the I/O window would show rom, which holds the last writes, and
            // that is exactly what the write view keeps.
            System.arraycopy(ram, 0XE800, chunk, 0XE800, 0X0800);
        }

        return 0;
    }

    @Override
    public final boolean writeView(int select, int[] chunk, int offset, int length) {
        switch (select) {
            case 0:
            case 1:
                // Both full-map views write through writeMemoryRange, where offset is taken as an
                // absolute address.
                return writeMemoryRange(chunk, offset, length);

            case 2:
                System.arraycopy(chunk, offset, ram, offset, length);
                return false;

            case 3:
                System.arraycopy(chunk, offset, ram, offset + 0X0100, length);
                return false;

            case 4:
                System.arraycopy(chunk, offset, ram, offset + 0X0400, length);
                return false;

            case 9:
            case 10:
                return false;

            case 14:
                System.arraycopy(chunk, offset, rom, offset + 0XE000, length);
                return false;

            case 7:
                System.arraycopy(chunk, offset, rom, offset + 0XB000, length);
                return false;

            case 11:
                System.arraycopy(chunk, offset, rom, offset + 0XF000, length);
                return false;

            default:
                break;
        }

        return false;
    }

    /**
     * Walks the address space one section at a time, storing only into RAM and the ROM areas. The
     * count each copyRange call returns is taken off length and added to offset before the next
     * section. The method stops as soon as length reaches 0.
     */
    protected final boolean writeMemoryRange(int[] buffer, int offset, int length) {
        int count;
        // Example with limit 0x8000, offset 0x7F00 and length 0x200: if the RAM step reports 0x100
        // words, offset becomes 0x8000 and the remaining 0x100 words fall in the unmapped span.
        if (offset < limit) {
            count = copyRange(buffer, offset, limit, ram, offset, length);
            if ((length -= count) == 0) {
                return false;
            }

            offset += count;
        }

        if (offset < 0XB000) {
            // Null source and target arrays are passed for the unmapped span here and for the I/O
            // window below, while the returned count still moves offset past the span.
            count = copyRange(null, offset, 0XB000, null, offset, length);
            if ((length -= count) == 0) {
                return false;
            }

            offset += count;
        }

        if (offset < 0XE000) {
            count = copyRange(buffer, offset, 0XE000, rom, offset, length);
            if ((length -= count) == 0) {
                return false;
            }

            offset += count;
        }

        if (offset < 0XE800) {
            count = copyRange(buffer, offset, 0XE800, rom, offset, length);
            if ((length -= count) == 0) {
                return false;
            }

            offset += count;
        }

        if (offset < 0XF000) {
            count = copyRange(null, offset, 0XF000, null, offset, length);
            if ((length -= count) == 0) {
                return false;
            }

            offset += count;
        }

        // Once the earlier sections are consumed, whatever remains starts at or past 0xF000. It
        // goes into the monitor ROM in rom at the same address.
        System.arraycopy(buffer, offset, rom, offset, length);
        return false;
    }
}
