package app.stream;

/**
 * Reading and writing by index; checkEntry gives subclasses a shared file-loading helper.
 */
public abstract class ValueStream {

    protected abstract int readSecondary(int id);
    protected abstract int read(int id);
    protected abstract void writeValue(int index, int value);


    protected static final boolean checkEntry(String path, int[] data, int id, int idx, String label, long size) {
        return BreakPoints.readBinary(path, data, id, idx, label, size);
    }
}
