/*
 * Holds one int of status bits that callers set with addFlags, clear with removeFlags or reset,
 * and read with getStatus.
 */
package app.stream;

public class StatusFlags {

    private int status;


    public void reset() {
        status = 0;
    }


    public final void addFlags(int flags) {
        status |= flags;
    }

    public int getStatus() {
        return status;
    }

    protected final void removeFlags(int flags) {
        status &= ~flags;
    }
}
