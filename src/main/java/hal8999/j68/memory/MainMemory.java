/*
 * MainMemory maps a 64K address space onto two int arrays, ram and rom, split at limit. The split
 * is 0x4000 or 0x8000 depending on config.ramMode. CPU reads go through read or readSecondary, and
 * writes go through writeValue. In the 0xE800-0xEFFF window, ram holds the value a read sees and
 * rom holds the last written value, so one address keeps two bytes. Accesses to that window drive
 * the printer, tape, key matrix, display and interrupt latch. The region and view methods expose
 * the same arrays by numeric ids, and those ids must agree across regionAt, getRegionName,
 * readRegion, getViews, readView and writeView.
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

public final class MainMemory extends MemoryBus {

  public MainMemory(
      EmulatorConfig config,
      PulseLatch interrupts,
      int[] ram,
      BasicDisplay display,
      KeyMatrix keyMatrix,
      InputLatch printer,
      TapeDataPort tape) {
    // The BIOS is loaded first, then rom 0xB000-0xDFFF (0x3000 entries). Later steps depend on
    // limit, so it is set before initMemory, which fills up to limit.
    super(interrupts, ram, display, keyMatrix, printer, tape);
    loadBios(config);
    loadRom("BIOS[R_81]", rom, 0xB000, 0x3000, config.romPaths[5], config.romSkips[5]);
    // A ramMode of 1 gives 32K of RAM; any other value gives 16K.
    limit = (config.ramMode == 1) ? 0x8000 : 0x4000;
    // Shifting right by 10 converts bytes to K, so 0x8000 logs as 32K.
    Log.info("RAM", (limit >>> 10) + "K");
    initMemory(true);
    // Region starts in ascending order, matching the address split used by read, regionAt and
    // readRegion. The third entry follows limit, so ramMode must be settled before this line.
    regionBounds = new int[] {0x100, 0x400, limit, 0xB000, 0xE000, 0xE800, 0xEE00, 0xF000, 0x10000};
  }

  public final void initMemory(boolean cold) {
    if (cold) {
      // Power-on RAM pattern: alternating 64-byte blocks of 0xFF and 0x00.
      for (int i = 255, adr = 0; adr < limit; ) {
        int j;
        for (j = adr + 64; adr < j; adr++) ram[adr] = i;
        i ^= 0xff;
      }
      // The unmapped area between limit and 0xAFFF reads as 0xFF.
      for (int i = limit; i < 0xB000; i++) rom[i] = 0xff;
      // The write side (rom) of the I/O window is cleared and the read side (ram) is set to 0xFF.
      for (int i = 0xE800; i < 0xF000; i++) {
        rom[i] = 0x0;
        ram[i] = 0xff;
      }
      // The key row and CPU mode status are reset only on a cold init; a warm init keeps them.
      keyRow = 0;
      modeStatus = 127;
    }
    // 0xFF >> 2 is 0x3F, the bit pattern sent to the tape output on every init, whether cold or warm.
    tape.writeBit(0xff >> 2);
  }

  /**
   * modeStatus is what reads of the 0xEF80 block return: 255 while the CPU mode is enabled, 127
   * otherwise.
   */
  public final void setCpuMode(boolean enabled) {
    // Enabling fires an interrupt pulse, while disabling drops any pending one.
    if (enabled) {
      modeStatus = 255;
      interrupts.pulse();
    } else {
      modeStatus = 127;
      interrupts.clearPending();
    }
  }

  /**
   * Same address decoding as read. Both methods must be changed together, because either one can
   * update latched values and start or stop the tape motor.
   */
  protected final int readSecondary(int addr) {
    if (addr < limit) return ram[addr];
    if (addr < 0xE800) return rom[addr];
    if (addr < 0xEE00) {
      switch (addr) {
        case 0xE802:
          // Each read of 0xE802 or 0xE803 stores its result into ram, so region and view dumps
          // show the last value read.
          return ram[addr] = 0xff;
        case 0xE803:
          return ram[addr] = printer.status;
        default:
          return ram[addr];
      }
    }
    if (addr < 0xF000) {
      // Masking with 0xFFC0 groups the 0xEE00-0xEFFF area into 64-byte blocks. Bit 5 of the
      // address, not the data value, decides whether the tape motor runs.
      switch (addr & 0xffC0) {
        case 0xEE00:
          tape.setRunning((addr & 32) == 32);
          return ram[addr];
        case 0xEE80:
          return ram[addr] = tape.readBit();
        case 0xEEC0:
          return ram[addr] = keyMatrix.scanRow(keyRow);
        case 0xEF00:
          return ram[addr];
        case 0xEF40:
          interrupts.delayTicks = 3;
          return ram[addr];
        case 0xEF80:
          return ram[addr] = modeStatus;
        default:
          return ram[addr];
      }
    }
    return rom[addr];
  }

  protected final int read(int addr) {
    // The tiers are tested in ascending order, so each test only needs an upper bound. Anything at
    // 0xF000 or above falls through to rom.
    if (addr < limit) {
      return ram[addr];
    } else if (addr < 0xE800) {
      return rom[addr];
    } else if (addr < 0xEE00) {
      switch (addr) {
        case 0xE802:
          return ram[addr] = 0xff;
        case 0xE803:
          return ram[addr] = printer.status;
        default:
          return ram[addr];
      }
    } else if (addr < 0xF000) {
      switch (addr & 0xffC0) {
        case 0xEE00:
          // Only address bit 5 matters here. For example, a read of 0xEE20 starts the motor and a
          // read of 0xEE00 stops it.
          tape.setRunning((addr & 32) == 32);
          return ram[addr];
        case 0xEE80:
          return ram[addr] = tape.readBit();
        case 0xEEC0:
          return ram[addr] = keyMatrix.scanRow(keyRow);
        case 0xEF00:
          return ram[addr];
        case 0xEF40:
          // A read anywhere in 0xEF40-0xEF7F sets delayTicks to 3 and still returns the stored
          // byte.
          interrupts.delayTicks = 3;
          return ram[addr];
        case 0xEF80:
          return ram[addr] = modeStatus;
        default:
          return ram[addr];
      }
    }
    return rom[addr];
  }

  // Only RAM and the I/O area (0xE800-0xEFFF) accept writes.
  protected final void writeValue(int addr, int value) {
    if (addr < limit) {
      ram[addr] = value;
      return;
    }
    // Writes from limit up to 0xE7FF are ignored, which covers the blank area and ROM.
    if (addr < 0xE800) return;
    if (addr > 0xEFFF) return;
    // The value goes to the write side only, so a later read of the same address still returns
    // ram.
    rom[addr] = value;
    if (addr < 0xEE00) {
      switch (addr) {
        case 0xE802:
          printer.sendCommand(value);
          break;
        default:
      }
    } else {
      switch (addr & 0xffC0) {
        case 0xEE00:
          tape.setRunning((addr & 32) == 32);
          break;
        case 0xEE40:
          // The display is enabled only when exactly 0xFF is written; any other value disables it.
          display.setEnabled(value == 0xff);
          break;
        case 0xEE80:
          tape.writeBit(value);
          break;
        case 0xEEC0:
          // For example, a value of 0x83 disables interrupts and selects key row 3. Reads in the
          // 0xEEC0 block then scan that row.
          interrupts.setEnabled((value & 0x80) == 0);
          keyRow = (value & 0x0F);
          break;
        default:
      }
    }
  }

  /**
   * The returned codes double as region ids for getRegionName, readRegion and readView, so all four
   * must agree.
   */
  public final int regionAt(int address) {
    // These boundaries match regionBounds in the constructor, with the third depending on limit.
    if (address < 0x100) return 2;
    if (address < 0x400) return 3;
    if (address < limit) return 4;
    if (address < 0xB000) return 6;
    if (address < 0xE000) return 7;
    if (address < 0xE800) return 14;
    if (address < 0xEE00) return 15;
    if (address < 0xF000) return 9;
    return 11;
  }

  public final int getAttribute(int address) {
    return regionAt(address);
  }

  /**
   * Ids without a case, such as 10 and 16, return null.
   */
  public final String getRegionName(int region) {
    switch (region) {
      default:
        return null;
      case 2:
        return "SYSTEM WORK";
      case 3:
        return "VRAM";
      case 4:
        return "WORK + USER";
      case 6:
        return "< blank >";
      case 7:
        return "R_81:L2 BASIC";
      case 9:
        return "I/O (Read)";
      case 15:
        return "Ext.I/O(Read)";
      case 11:
        return "R_68:MONITOR";
      case 14:
        return "R_EX:PRINTER";
    }
  }

  /**
   * The start argument is an absolute address, because allocClamped bounds it to the region and
   * the copy uses it directly as the array index. Regions 9 and 15 copy from ram, so they show
   * read-side I/O values, and regions 6, 7, 11 and 14 copy from rom.
   */
  public final int[] readRegion(String tag, int region, int start, int length) {
    int[] dst;
    switch (region) {
      case 2:
        if ((dst = BreakPoints.allocClamped(0x0, 0xff, start, length)) == null) return null;
        System.arraycopy(ram, start, dst, 0, dst.length);
        break;
      case 3:
        if ((dst = BreakPoints.allocClamped(0x100, 0x3ff, start, length)) == null) return null;
        System.arraycopy(ram, start, dst, 0, dst.length);
        break;
      case 4:
        if ((dst = BreakPoints.allocClamped(0x400, limit - 1, start, length)) == null) return null;
        System.arraycopy(ram, start, dst, 0, dst.length);
        break;
      case 6:
        if ((dst = BreakPoints.allocClamped(limit, 0xAFFF, start, length)) == null) return null;
        System.arraycopy(rom, start, dst, 0, dst.length);
        break;
      case 7:
        if ((dst = BreakPoints.allocClamped(0xB000, 0xDFFF, start, length)) == null) return null;
        System.arraycopy(rom, start, dst, 0, dst.length);
        break;
      case 9:
        if ((dst = BreakPoints.allocClamped(0xEE00, 0xEFFF, start, length)) == null) return null;
        System.arraycopy(ram, start, dst, 0, dst.length);
        break;
      case 15:
        if ((dst = BreakPoints.allocClamped(0xE800, 0xEDFF, start, length)) == null) return null;
        System.arraycopy(ram, start, dst, 0, dst.length);
        break;
      case 11:
        if ((dst = BreakPoints.allocClamped(0xF000, 0xFFFF, start, length)) == null) return null;
        System.arraycopy(rom, start, dst, 0, dst.length);
        break;
      case 14:
        if ((dst = BreakPoints.allocClamped(0xE000, 0xE7FF, start, length)) == null) return null;
        System.arraycopy(rom, start, dst, 0, dst.length);
        break;
      case 16:
        // Id 16 copies the whole 64K range as the CPU reads it.
        if ((dst = BreakPoints.allocClamped(0, 0xffff, start, length)) == null) return null;
        int[] all = new int[0x10000];
        readAll(all, false);
        System.arraycopy(all, start, dst, 0, dst.length);
        break;
      default:
        return null;
    }
    // Logging happens only after a successful copy; every null return exits before this line.
    BreakPoints.logTagged(tag, getRegionName(region));
    return dst;
  }

  public final int[][] getViews() {
    // Rows are paired by position with getViewNames, so the eighth row (id 11) is the monitor ROM
    // and the ninth (id 7) is BASIC. The first entry is the view id and the second its size. For
    // example, view 4 with a 32K limit spans 0x8000 - 0x400 = 31744 entries.
    return new int[][] {
      new int[] {0, 65536, 1},
      new int[] {1, 65536, 1},
      new int[] {2, 256, 1},
      new int[] {3, 768, 1},
      new int[] {4, limit - 1024, 1},
      new int[] {9, 2 * 1024, 1},
      new int[] {10, 2 * 1024, 1},
      new int[] {11, 4 * 1024, 1},
      new int[] {7, 12 * 1024, 1},
      new int[] {14, 2 * 1024, 1},
    };
  }

  public final String[] getViewNames() {
    return new String[] {
      "Current Map (Read)",
      "Current Map (Write)",
      "RAM : SYSTEM WORK",
      "RAM : VRAM",
      "RAM : BASIC WORK + USER",
      "I/O : Read",
      "I/O : Write",
      "ROM : [R_68] MONITOR",
      "ROM : [R_81] LEVEL-2 BASIC V1.1",
      "ROM : [R_EX] PRINTER"
    };
  }

  public final int readView(int[] pal, int type) {
    // The return value is the start address that was copied, and pal.length sets how much is
    // copied. Unknown types fill pal with 165 and return 0.
    int offset = 0;
    switch (type) {
      case 0:
      case 1:
        // Views 0 and 1 differ only in whether the I/O window shows read-side or write-side
        // values.
        return readAll(pal, type == 1);
      case 2:
        System.arraycopy(ram, offset = 0x0000, pal, 0, pal.length);
        break;
      case 3:
        System.arraycopy(ram, offset = 0x0100, pal, 0, pal.length);
        break;
      case 4:
        System.arraycopy(ram, offset = 0x0400, pal, 0, pal.length);
        break;
      case 7:
        System.arraycopy(rom, offset = 0xB000, pal, 0, pal.length);
        break;
      case 9:
        System.arraycopy(ram, offset = 0xE800, pal, 0, pal.length);
        break;
      case 10:
        System.arraycopy(rom, offset = 0xE800, pal, 0, pal.length);
        break;
      case 11:
        System.arraycopy(rom, offset = 0xF000, pal, 0, pal.length);
        break;
      case 14:
        System.arraycopy(rom, offset = 0xE000, pal, 0, pal.length);
        break;
      default:
        Arrays.fill(pal, 165);
        break;
    }
    return offset;
  }

  protected final int readAll(int[] dst, boolean writeSide) {
    int adr = 0;
    // With a 16K limit, dst 0-0x3FFF comes from ram and 0x4000-0xFFFF comes from rom.
    System.arraycopy(ram, 0, dst, adr, limit);
    adr += limit;
    System.arraycopy(rom, adr, dst, adr, 0x10000 - adr);
    // Without the override below, dst holds the rom copy of the I/O window, which is the write
    // side.
    adr = 0xE800;
    // When rawMem is false, the I/O window is overwritten with read-side values, which ram holds
    // at 0xE800-0xEFFF.
    if (!writeSide) {
      System.arraycopy(ram, 0xE800, dst, adr, 0x0800);
    }
    return 0;
  }

  public final boolean writeView(int chip, int[] src, int index, int len) {
    switch (chip) {
      default:
        return false;
      case 0:
      case 1:
        return writeMemoryRange(src, index, len);
      case 2:
        // Here index is an offset within the view, so the target array index is the view's base
        // address plus index.
        System.arraycopy(src, index, ram, index, len);
        break;
      case 3:
        System.arraycopy(src, index, ram, index + 0x100, len);
        break;
      case 4:
        System.arraycopy(src, index, ram, index + 0x400, len);
        break;
      case 7:
        System.arraycopy(src, index, rom, index + 0xB000, len);
        break;
      case 9:
      // The I/O views ignore edits and leave both arrays unchanged.
      case 10:
        break;
      case 11:
        System.arraycopy(src, index, rom, index + 0xF000, len);
        break;
      case 14:
        System.arraycopy(src, index, rom, index + 0xE000, len);
        break;
    }
    return false;
  }

  protected final boolean writeMemoryRange(int[] dst, int adr, int len) {
    int count = 0;
    // The range is consumed tier by tier, and each copyRange result is subtracted from len and
    // added to adr. The code returns as soon as len reaches zero.
    if (adr < limit) {
      count = copyRange(dst, adr, limit, ram, adr, len);
      if ((len -= count) == 0) return false;
      adr += count;
    }
    if (adr < 0xB000) {
      // The blank area and the I/O window are passed with null arrays, but the returned count
      // still advances adr past them.
      count = copyRange(null, adr, 0xB000, null, adr, len);
      if ((len -= count) == 0) return false;
      adr += count;
    }
    if (adr < 0xE000) {
      count = copyRange(dst, adr, 0xE000, rom, adr, len);
      if ((len -= count) == 0) return false;
      adr += count;
    }
    if (adr < 0xE800) {
      count = copyRange(dst, adr, 0xE800, rom, adr, len);
      if ((len -= count) == 0) return false;
      adr += count;
    }
    if (adr < 0xF000) {
      count = copyRange(null, adr, 0xF000, null, adr, len);
      if ((len -= count) == 0) return false;
      adr += count;
    }
    // Whatever remains starts at 0xF000 or above and is copied straight into rom.
    System.arraycopy(dst, adr, rom, adr, len);
    return false;
  }
}
