/*
 * Wraps another ValueStream, forwarding each read, secondary read and write to it while logging
 * the index and value at pos in two parallel arrays. Each call also ORs that index's mask from the
 * matching flag table into touchedFlags. popValue and popWord then hand back logged values
 * starting at pos, so a caller must set pos back before replaying what was recorded.
 */
package app.stream;

final class RecordingValueStream extends ValueStream {

    private ValueStream delegate;
    /**
     * Both logs hold 16 entries, so pos has to stay below 16 between rewinds.
     */
    final int[] recordedIndices = new int[16];
    private final int[] recordedValues = new int[16];

    int pos;
    final int[] secondaryFlags = new int[65536];
    final int[] readFlags = new int[65536];
    final int[] writeFlags = new int[65536];
    final int[] spareFlags = new int[65536];

    int touchedFlags;


    RecordingValueStream(ValueStream delegate) {
        this.delegate = delegate;
    }


    final int popValue() {
        return recordedValues[pos++];
    }

    final int popWord() {
        // Consumes two logged entries, high byte first: 0x12 then 0x34 gives 0x1234. Java
        // evaluates the left operand first, so this order is fixed.
        return (recordedValues[pos++] << 8) | recordedValues[pos++];
    }


    protected final int readSecondary(int index) {
        int value = delegate.readSecondary(index);
        recordedIndices[pos] = index;
        recordedValues[pos++] = value;
        touchedFlags |= secondaryFlags[index];
        return value;
    }

    protected final int read(int index) {
        int value = delegate.read(index);
        recordedIndices[pos] = index;
        recordedValues[pos++] = value;
        touchedFlags |= readFlags[index];
        return value;
    }

    protected final void writeValue(int index, int value) {
        delegate.writeValue(index, value);
        recordedIndices[pos] = index;
        recordedValues[pos++] = value;
        touchedFlags |= writeFlags[index];
    }
}
