package app.stream;

import hal8999.j68.display.Peripheral;

/**
 * Flattens every track with a nonzero entry count into one global index space, so each entry owns
 * one live buffer and one saved copy.
 */
public final class TrackCursor {

    public Peripheral source;
    public String[] names;
    private int[][] table;
    private int offset;

    // Track and entry indices
    public int track, entry, globalIndex;
    public int[][] buffers;
    private int[][] savedBuffers;

    public int[] current;

    // Copy of the buffer taken on its first visit
    public int[] currentSaved;

    // Track IDs and offsets
    public int[] trackIds;
    private int[] trackOffsets;


    public int valueCount;
    public boolean stale = true;


    TrackCursor(Peripheral source) {
        this.source = source;
        table = source.getViews();
        names = source.getViewNames();

        // Counts only tracks with a positive third column; the layout loop below keeps any nonzero
        // one, so a negative count would overrun trackIds.
        int trackCount = 0;
        int entryTotal = 0;

        for (int i = 0; i < table.length; i++) {
            if (table[i][2] > 0) {
                trackCount++;
                entryTotal += table[i][2];
            }
        }

        buffers = new int[entryTotal][];
        savedBuffers = new int[entryTotal][];
        trackIds = new int[trackCount];
        trackOffsets = new int[trackCount];

        int idx = 0;
        int total = 0;
        // trackOffsets holds running totals; with counts 3, 0, 2 the tracks are 0 and 2, at
        // offsets 0 and 3, giving 5 global entries.
        for (int i = 0; i < table.length; i++) {
            if (table[i][2] != 0) {
                trackIds[idx] = i;
                trackOffsets[idx] = total;
                total += table[i][2];
                idx++;
            }
        }

        // Opens track 0, entry 0 at once, so an empty table makes construction throw.
        seek(0, 0);
    }


    public final int globalIndexOf(int track, int entry) {
        return trackOffsets[track] + entry;
    }

    public final int entryCount(int track) {
        return table[trackIds[track]][2];
    }

    /**
     * Column 0 of the table row is the base offset, column 1 the buffer length; entry is not
     * bounds-checked against the count.
     */
    public final void seek(int track, int entry) {
        int[] parts = table[trackIds[track]];
        int idx = trackOffsets[track] + entry;

        this.track = track;
        this.entry = entry;
        globalIndex = idx;
        offset = parts[0] + entry;

        // Buffers are created lazily and reused on later visits, so values stay between seeks.
        if (buffers[idx] == null) {
            buffers[idx] = new int[parts[1]];
        }

        current = buffers[idx];
        refreshCount();
        stale = false;

        // The saved copy is taken only on the first visit, after refreshCount, so it keeps the
        // values first read rather than later edits.
        if (savedBuffers[idx] == null) {
            savedBuffers[idx] = new int[current.length];
            System.arraycopy(current, 0, savedBuffers[idx], 0, current.length);
        }

        currentSaved = savedBuffers[idx];
    }

    public final void refreshCount() {
        valueCount = source.readView(current, offset);
    }

    /**
     * Refreshes the count and clears stale only when the source accepts the change; otherwise the
     * buffer is left untouched.
     */
    public final boolean applyChange(int address, int value) {
        if (source.writeView(offset, current, address, value)) {
            refreshCount();
            stale = false;
            return true;
        }
        return false;
    }

    /**
     * Formats 1 and 2 go to the fixed exporters; every other code goes to the source.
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
                return source.formatView(
                        current, start, valueCount, width, format);
        }
    }

    public final int resolve(int[] ids, String names, int extra) {
        return source.assembleLine(ids, names, extra);
    }
}
