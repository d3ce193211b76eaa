/*
 * Converts a tokenized BASIC program file into two tape records written through a
 * CassetteTapeCodec. The first record holds ten 0xD3 bytes and a six-byte name. The second copies
 * each program line and checks its link field. convertBas checks the file, offset and name, builds
 * a script-style label and passes an open stream to writeBasBody. It closes the codec on every
 * exit, and the stream whenever it was opened. writeBasBody skips the first start bytes and walks
 * the lines until a zero link, optionally blanking one line. It then pads the end with zeros and
 * returns the bracketed name.
 */
package hal8999.cassette;

import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class BasConverter
{
    
    static
    {
        String[] banner = {"Bas2Cmt : Version 6.1.1", "**********************", "*    Analyse Mode    *",
                "**********************"};
        
    }
    
    
    /**
     * Returns the same text as the first banner entry; CasConverter gathers it into its own
     * version list.
     */
    public static final String getVersion()
    {
        return "Bas2Cmt : Version 6.1.1";
        
    }
    
    
    private static void fail(String message) throws ToolException
    {
        throw new ToolException("Bas2Cmt", message);
        
    }
    
    
    /**
     * Writes the program to out and returns the header name in brackets. A start of -1 means
     * offset zero, and a null or empty name becomes "j80". rem of -1 blanks no line, and all
     * copies the bytes that follow the program end. Every early throw closes out first, and the
     * finally block closes it too.
     */
    public static String convertBas(CassetteTapeCodec out, File infile, long start, String name, int rem, boolean all)
    throws ToolException
    {
        long end = 0;
        // A length of zero covers both an empty file and a missing one, because File.length
        // returns 0 for a file that does not exist.
        if ((end = infile.length()) == 0)
        {
            out.close();
            throw new ToolException("Bas2Cmt", "No Data / File Not Found", infile);
            
        }
        
        boolean nullname = false;
        if (name == null || name.equals(""))
        {
            nullname = true;
            name = "j80";
            
        }
        int[] hdr = null;
        try
        {
            // Log.toBytes yields the header array whose first six entries are written later; a
            // NumberFormatException from it becomes a ToolException after out is closed.
            hdr = Log.toBytes(name, 6, 0);
            
        }
        catch (NumberFormatException nfe)
        {
            out.close();
            throw new ToolException("Bas2Cmt", nfe);
            
        }
        if (start == -1)
        {
            start = 0;
            
        }
        // The offset must leave at least one byte: for a 100-byte file start may be 0 to 99, and
        // the message reports 99 as the last usable offset.
        if (end <= start)
        {
            out.close();
            throw new ToolException("Bas2Cmt", "Illegal Parameter", "Start : " + start + "\nEnd : " + (end - 1), infile);
            
        }
        
        String basedir = infile.getParent();
        // Rebuilds a tab-separated script line describing this conversion, with the offset in
        // upper-case hex only when nonzero, e.g. "*BAS\tprog.bas\t0x10"; it labels both records.
        String intitle = "*BAS\t" + infile.getName()
                + ((start == 0) ? "" : "\t0x" + Long.toHexString(start).toUpperCase())
                + ((nullname) ? "" : "\t-name=" + name)
                + ((rem == -1) ? "" : "\t-rem=" + rem)
                + ((all) ? "\t-all" : "");
                
        BufferedInputStream is = null;
        try
        {
            is = new BufferedInputStream(new FileInputStream(infile));
            return writeBasBody(out, is, start, hdr, rem, all, intitle, basedir);
            
        }
        catch (IOException ioe)
        {
            throw new ToolException("Bas2Cmt", ioe, infile);
            
        }
        catch (ToolException te)
        {
            // A ToolException raised while writing the body is rewrapped so the report names the
            // input file.
            throw new ToolException(te, infile);
            
        }
        finally
        {
            out.close();
            if (is != null)
            {
                try { is.close(); }
                catch (IOException ioe) { Log.error("Bas2Cmt", ioe); }
                
            }
            
        }
        
    }
    
    
    /**
     * Emits the header and body records and returns "[name]". The stream must sit at file offset
     * zero, and the file must be longer than start, which convertBas has checked. If the stream
     * ends before the zero link, this throws "Bad BAS File".
     */
    private static String writeBasBody(CassetteTapeCodec out, BufferedInputStream is, long start,
            int[] hdr, int rem, boolean all, String intitle, String basedir)
            throws ToolException, IOException
    {
        {
            // Skips start bytes one read at a time; the results are ignored since convertBas
            // already ensured the file holds more than start bytes.
            for (long i = 0; i < start; i++)
            {
                is.read();
                
            }
            
        }
        out.addTimingB(-1);
        out.addTimingC(-1);
        out.setFormat(-1);
        
        out.startRecord(intitle, basedir, -1);
        
        String title = Log.toText(hdr, 0);
        {
            // Header record contents: ten 0xD3 bytes, then the first six entries of hdr.
            for (int i = 0; i < 10; i++)
            {
                out.write(0xD3);
                
            }
            for (int i = 0; i < 6; i++)
            {
                out.write(hdr[i]);
                
            }
            
        }
        out.finishRecord(CassetteTapeCodec.appendFormatWith("BASIC", -1, CassetteTapeCodec.bracket(title)));
        
        out.addTimingC(960);
        // The "//" prefix makes this label a line that CasConverter.parseScript skips as a
        // comment.
        out.startRecord("//\t" + intitle, basedir, -1);
        
        // n counts every byte written to the body record, including link and line-number bytes,
        // and is compared with the link fields. remCount starts at -1 so that only the first
        // replaced byte differs.
        int offset = -1;
        int remCount = -1;
        int b1 = -1;
        int b2 = -1;
        int n = 0;
        lines:
        for (;;)
        {
            int next = -1;
            if ((b1 = is.read()) == -1)
            {
                fail("Bad BAS File");
                
            }
            if ((b2 = is.read()) == -1)
            {
                fail("Bad BAS File");
                
            }
            // Link field, little-endian: bytes 0x10 then 0x80 give 0x8010. A zero link ends the
            // program and is still written to the record.
            next = b1 | (b2 << 8);
            
            out.write(b1);
            out.write(b2);
            n += 2;
            
            if (next == 0)
            {
                break;
                
            }
            if ((b1 = is.read()) == -1)
            {
                fail("Bad BAS File");
                
            }
            if ((b2 = is.read()) == -1)
            {
                fail("Bad BAS File");
                
            }
            // Line number, little-endian like the link; it is compared with rem to choose the line
            // to blank.
            int lineno = b1 | (b2 << 8);
            
            out.write(b1);
            out.write(b2);
            n += 2;
            
            for (;;)
            {
                int b = -1;
                if ((b = is.read()) == -1)
                {
                    fail("Bad BAS File");
                    
                }
                n++;
                int argc = 0;
                // Bytes listed here are followed by argc operand bytes that are copied without
                // being inspected. A zero among the operands is therefore not taken as the line
                // terminator. Any other byte has no operands.
                switch (b)
                {
                case 0:
                    out.write(b);
                    // Worked example: a first link of 0x8010 with n = 16 after its terminator sets
                    // offset 0x8000. Every later link must then equal 0x8000 plus n after that
                    // line's terminator.
                    if (offset == -1)
                    {
                        // distance between the stored link addresses and the byte count
                        offset = next - n;
                        
                    }
                    else if (offset + n != next)
                    {
                        fail("BASIC Link Error");
                        
                    }
                    continue lines;
                    
                case 13:
                case 14:
                    argc = 2;
                    break;
                    
                case 11:
                case 12:
                    argc = 2;
                    break;
                    
                case 15:
                    argc = 1;
                    break;
                    
                case 28:
                    argc = 2;
                    break;
                    
                case 29:
                    argc = 4;
                    break;
                    
                case 31:
                case 30:
                    argc = 8;
                    break;
                    
                }
                // The blanked line keeps its length: each byte and operand is overwritten, not
                // dropped, and the terminator is kept, so the link check still passes. A rem of -1
                // matches no line, because lineno is never negative.
                if (lineno == rem)
                {
                    // the very first byte replaced is 0x8F, every later one 0xEC
                    out.write((remCount++ == -1) ? 0x8F : 0xEC);
                    
                    for (int j = 0; j < argc; j++)
                    {
                        if (is.read() == -1)
                        {
                            fail("Bad BAS File");
                            
                        }
                        out.write(0xEC);
                        
                    }
                    
                }
                else
                {
                    out.write(b);
                    
                    for (int j = 0; j < argc; j++)
                    {
                        int k = -1;
                        if ((k = is.read()) == -1)
                        {
                            fail("Bad BAS File");
                            
                        }
                        out.write(k);
                        
                    }
                    
                }
                n += argc;
                
            }
            
        }
        
        // With all, bytes after the end link are copied until ten zeros in a row. i is the current
        // run of trailing zeros. It starts at 3 for the last terminator and the two zero link
        // bytes already written.
        boolean tail = all;
        {
            int i = 3;
            while (tail && (b1 = is.read()) != -1)
            {
                out.write(b1);
                n++;
                
                if (b1 == 0)
                {
                    i++;
                    if (i == 10)
                    {
                        break;
                        
                    }
                }
                else
                {
                    i = 0;
                    
                }
            }
            // Pads the trailing run of zeros up to 13. Without all, i is 3 and ten zeros are
            // added. If the copy stopped on its tenth zero, three are added. If the input ended on
            // a nonzero byte, i is 0 and thirteen are added.
            for (int j=0; j<(13-i); j++)
            {
                out.write(0x00);
                n++;
                
            }
        }
        
        // The body record is described by its byte count n, which includes the padding.
        out.finishRecord(CassetteTapeCodec.appendFormatWith("BASIC", -1, CassetteTapeCodec.describeBytes(n)));
        
        out.addTimingC(-1);
        out.addTimingB(-1);
        out.addTimingA(-1);
        
        return new StringBuffer(32).append("[").append(title).append("]").toString();
        
    }
    
    
}
