/*
 * Queues key codes in a 256-slot ring where -1 marks a free slot, so the ring is full when its
 * tail slot is occupied. Codes arrive one at a time through offer, or from a source array that
 * isEmpty pulls in on demand.
 */
package app.tape;

import java.util.Arrays;

public final class KeyQueue
{



    public int[] buffer;
    public int head;
    private int tail;
    private int[] source;
    private int sourceIndex;



    public KeyQueue() {
        buffer = new int[256];
        clear();
    }



    public final void clear()
    {
        head = 0;
        tail = 0;
        Arrays.fill(buffer, -1);
        source = null;
    }
    public final void setSource(final int[] source)
    {
        this.source = source;
        sourceIndex = 0;
    }

    public final boolean isEmpty()
    {
        fillFromSource();
        return buffer[head] == -1;
    }
    // true  = 満杯
    // false = 格納
    public final boolean offer(final int keyCode)
    {
        if (buffer[tail] != -1) return true;
        buffer[tail] = keyCode;
        tail = (tail + 1) & 0x000000FF;
        return false;
    }
    public final void fillFromSource()
    {
        if (source == null) return;
        // Copies until the ring fills or the source ends; negative entries are skipped and take no
        // slot.
        while(buffer[tail] == -1)
        {
            final int c;
            if ((c = source[sourceIndex++]) >= 0)
            {
                buffer[tail] = c;
                tail = (tail + 1) & 0x000000FF;
            }
            if (sourceIndex == source.length)
            {
                source = null;
                break;
            }
        }
    }



}
