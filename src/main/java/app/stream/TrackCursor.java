package app.stream;

import hal8999.j68.display.Peripheral;

/**
 * Flattens every range with a nonzero entry count into one global index space, so each entry owns
 * one live buffer and one saved copy.
 */
public final class TrackCursor {

    public Peripheral memory;
    public String[] viewNames;
    private int[][] views;
    private int offset;

    // Range and entry indices
    public int range, entry, globalIndex;
    public int[][] buffers;
    private int[][] savedBuffers;

    public int[] current;

    // Copy of the buffer taken on its first visit
    public int[] currentSaved;

    // Range IDs and offsets
    public int[] rangeIds;
    private int[] rangeOffsets;


    public int valueCount;
    public boolean stale = true;


    TrackCursor(Peripheral memory) {
        this.memory = memory;
        views = memory.getViews();
        viewNames = memory.getViewNames();

        // Counts only ranges with a positive third column; the layout loop below keeps any nonzero
        // one, so a negative count would overrun rangeIds.
        int rangeCount = 0;
        int entryTotal = 0;

        for (int i = 0; i < views.length; i++) {
            if (views[i][2] > 0) {
                rangeCount++;
                entryTotal += views[i][2];
            }
        }

        buffers = new int[entryTotal][];
        savedBuffers = new int[entryTotal][];
        rangeIds = new int[rangeCount];
        rangeOffsets = new int[rangeCount];

        int idx = 0;
        int total = 0;
        // rangeOffsets holds running totals; with counts 3, 0, 2 the ranges are 0 and 2, at
        // offsets 0 and 3, giving 5 global entries.
        for (int i = 0; i < views.length; i++) {
            if (views[i][2] != 0) {
                rangeIds[idx] = i;
                rangeOffsets[idx] = total;
                total += views[i][2];
                idx++;
            }
        }

        // Opens range 0, entry 0 at once, so an empty view table makes construction throw.
        seek(0, 0);
    }


    public final int globalIndexOf(int range, int entry) {
        return rangeOffsets[range] + entry;
    }

    public final int entryCount(int range) {
        return views[rangeIds[range]][2];
    }

    /**
     * Column 0 of the view row is the base offset, column 1 the buffer length; entry is not
     * bounds-checked against the count.
     */
    public final void seek(int range, int entry) {
        int[] parts = views[rangeIds[range]];
        int idx = rangeOffsets[range] + entry;

        this.range = range;
        this.entry = entry;
        globalIndex = idx;
        offset = parts[0] + entry;

        // Buffers are created lazily and reused on later visits, so values stay between seeks.
        if (buffers[idx] == null) {
            buffers[idx] = new int[parts[1]];
        }

        current = buffers[idx];
        reload();
        stale = false;

        // The saved copy is taken only on the first visit, after reload, so it keeps the
        // values first read rather than later edits.
        if (savedBuffers[idx] == null) {
            savedBuffers[idx] = new int[current.length];
            System.arraycopy(current, 0, savedBuffers[idx], 0, current.length);
        }

        currentSaved = savedBuffers[idx];
    }

    public final void reload() {
        valueCount = memory.readView(current, offset);
    }

    /**
     * Refreshes the count and clears stale only when the memory accepts the change; otherwise the
     * buffer is left untouched.
     */
    public final boolean applyChange(int start, int count) {
        if (memory.writeView(offset, current, start, count)) {
            reload();
            stale = false;
            return true;
        }
        return false;
    }

    /**
     * Formats 1 and 2 go to the fixed exporters; every other code goes to the memory.
     */
    public final String formatValue(int start, int width, int format) {
        switch (format) {
            case 1:
                return BreakPoints.toIntelHex(
                        current, start, valueCount, width);
            case 2:
                return BreakPoints.toSrec(
                        current, start, valueCount, width);
            default:
                return memory.formatView(
                        current, start, valueCount, width, format);
        }
    }

    public final int assembleLine(int[] ids, String text, int format) {
        return memory.assembleLine(ids, text, format);
    }
}
