package app.stream;

/**
 * Reading and writing by index; loadRom gives subclasses a shared file-loading helper.
 */
public abstract class ValueStream {

    protected abstract int readSecondary(int id);
    protected abstract int read(int id);
    protected abstract void writeValue(int index, int value);


    protected static final boolean loadRom(String tag, int[] data, int offset, int length, String file, long skip) {
        return BreakPoints.readBinary(tag, data, offset, length, file, skip);
    }
}
