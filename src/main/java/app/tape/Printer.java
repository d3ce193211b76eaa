/*
 * Appends printed bytes to a paper file, opening it lazily in append mode and closing it when the
 * last two bytes equal the end marker, so each closed stretch counts as one line in the status
 * display. Paper-out is reported to the owner whenever no file is accepted.
 */
package app.tape;

import hal8999.hexedit.Log;
import hal8999.j68.display.Peripheral;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class Printer
{



    public Peripheral owner;
    private int lastBytes;
    private int endMarker;
    String paperPath;
    private BufferedOutputStream output;
    private int lineCount;



    /**
     * The default marker 0x0D0A is CR followed by LF, compared against the last two bytes.
     */
    public Printer() { this(0x00000D0A); }
    public Printer(final int newEndMarker)
    {
        endMarker = newEndMarker;
        lastBytes = 0x00000000;
    }



    public final boolean printByte(final int b) {
        if (paperPath == null)
        {
            // Warns only once until setPaperFile resets lineCount. The byte is not written, and
            // false is returned.
            if (lineCount == 0)
            {
                Log.warn("PRINTER", "No Paper");
                lineCount = 1;
            }
            return false;
        }
        try
        {
            if (output == null)
            {
                output = new BufferedOutputStream(new FileOutputStream(paperPath, true));
                Log.statusWithTitle(2, "PRINTER", new StringBuffer("Line ").append(++lineCount).toString(), false);
            }
            output.write(b);
            // lastBytes keeps the last two bytes. For example, 0x0D then 0x0A gives 0x0D0A, which
            // closes the file so that the next byte reopens it as a new line.
            if ((lastBytes = (lastBytes << 8 | b) & 0x0000FFFF) == endMarker) close();
        }
        catch (IOException e) { Log.warn("PRINTER", e); setPaperFile(null); return false; } // CLOSE
        return true;
    }
    public final File setPaperFile(final File file) {
        // owner must be set before this is called. The owner reports paper out unless a file is
        // accepted.
        owner.setPaperOut(true);
        close();
        lineCount = 0;
        if (file == null)
        {
            if (paperPath != null)
            {
                Log.showFile("PRINTER[Paper]", null);
                paperPath = null;
            }
            return null;
        }
        // Cleared first, so a directory result leaves no paper and paper-out stays set.
        paperPath = null;
        final File file2;
        if ((file2 = Log.resolve("PRINTER[Paper]", file)).isDirectory()) return file2;
        paperPath = file2.getPath();
        Log.showFile("PRINTER[Paper]", paperPath);
        owner.setPaperOut(false);
        return file2;
    }
    public final void close() {
        try
        {
            if (output != null)
            {
                final BufferedOutputStream stream = output;
                output = null;
                // close flushes first, and closes the file even when the flush fails.
                stream.close();
            }
        }
        catch (IOException e) { Log.warn("PRINTER", e); }
    }



}
