/*
 * Reads a tab-separated tape script and drives a CassetteTapeCodec from it, one line at a time.
 * convertCas opens the script in its detected character encoding and closes the codec and reader
 * once the try block starts. parseScript maps each line's first token to a directive, or, if it
 * does not begin with "*", to a file whose extension picks a converter. The directory, the title
 * and the last file names given carry across lines. The first line that produces output gets a
 * default title if none was set. Read, number and converter errors are reported with the script
 * line number and text.
 */
package hal8999.cassette;

import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;
import hal8999.j68.machine.BinImporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public final class CasConverter
{
    
    static
    {
        String[] versions = {"Cas2Cmt : Version 6.3.0", BasConverter.getVersion(), "Bin2Cmt : Version 6.0.0",
                RawCmtConverter.getVersion(), IplConverter.getVersion(), DatConverter.getVersion(),
                T88Converter.getVersion(), N80Converter.getVersion(), FormatDetector.getVersion()};
        
    }
    
    
    /**
     * Converts the script infile and returns parseScript's result, an empty string on success. A
     * non-null entry restricts which *KEY lines set the title subtext. Relative paths in the
     * script resolve against the script's own directory.
     */
    public static String convertCas(CassetteTapeCodec out, File infile, String entry)
    throws ToolException
    {
        // Checked before the try block, so this throw does not pass through the finally block
        // below.
        if (infile.length() == 0)
        {
            throw new ToolException("Cas2Cmt", "No Data / File Not Found", infile);
            
        }
        String homefiledir = infile.getParent();
        
        BufferedReader in = null;
        try
        {
            // Log.detectEncoding supplies the charset name used to decode the script text.
            String charset = Log.detectEncoding(infile);
            in = new BufferedReader(new InputStreamReader(new FileInputStream(infile), charset));
            
            return parseScript(out, in, entry, homefiledir);
            
        }
        catch (IOException ioe)
        {
            throw new ToolException("Cas2Cmt", ioe, infile);
            
        }
        catch (ToolException te)
        {
            // A ToolException from parsing is rewrapped so the report also names the script file.
            throw new ToolException(te, infile);
            
        }
        finally
        {
            out.close();
            if (in != null)
            {
                try { in.close(); }
                catch (IOException ioe) { Log.error("Cas2Cmt", ioe); }
                
            }
            
        }
        
    }
    
    
    /**
     * Processes lines until end of input. Tokens split on tabs only, so an argument may contain
     * spaces. A token beginning "//" ends a line's arguments. title and basedir persist across
     * lines. binary, fname and iplname keep the last path set by a directive of their kind.
     */
    private static String parseScript(CassetteTapeCodec out, BufferedReader in, String entry, String defdir)
    throws ToolException
    {
        int lineno = 0;
        // recno stays -1 until a title has been emitted and then counts *TITLE lines; it only
        // gates the default title below.
        int recno = -1;
        
        String title = " < No Title >";
        String basedir = defdir;
        String fname = null;
        File binary = null;
        String iplname = null;
        String line = "";
        try
        {
            while ((line = in.readLine()) != null)
            {
                lineno++;
                if (line.length() == 0)
                {
                    continue;
                    
                }
                // A line of only tabs yields no tokens and is skipped like an empty line.
                StringTokenizer stok = new StringTokenizer(line, "\t");
                if (!stok.hasMoreTokens())
                {
                    continue;
                    
                }
                String keycode = stok.nextToken();
                if (keycode.startsWith("//"))
                {
                    continue;
                    
                }
                else if (keycode.startsWith("##"))
                {
                    // A "##" line adds its second token as a label, or an empty label when there
                    // is none.
                    if (stok.hasMoreTokens())
                    {
                        out.addLabel(stok.nextToken());
                        
                    }
                    else
                    {
                        out.addLabel("");
                        
                    }
                    continue;
                    
                }
                else if (keycode.equals("*SRC"))
                {
                    // *SRC sets basedir for later file names, resolved against the script's
                    // directory rather than the previous *SRC. Two "*SRC\tdata" lines therefore do
                    // not nest. A missing or commented argument keeps the current basedir.
                    if (stok.hasMoreTokens())
                    {
                        String dir = stok.nextToken();
                        if (!dir.startsWith("//"))
                        {
                            basedir = Log.resolvePath(defdir, dir);
                            
                        }
                        
                    }
                    continue;
                    
                }
                else if (keycode.equals("*TITLE"))
                {
                    // Counting here also moves recno off -1, so the default title below is not
                    // added once a *TITLE has been seen.
                    recno++;
                    if (stok.hasMoreTokens())
                    {
                        String text = stok.nextToken();
                        if (!text.startsWith("//"))
                        {
                            title = text;
                            
                        }
                        else
                        {
                            // A commented argument gets the same placeholder as a missing one.
                            title = " < Title Not Defined >";
                            
                        }
                        
                    }
                    else
                    {
                        title = " < Title Not Defined >";
                        
                    }
                    out.addTitle(title);
                    
                    continue;
                    
                }
                else if (keycode.equals("*OUT") || keycode.equals("*OBJ"))
                {
                    // *OUT and *OBJ are accepted and ignored, and like the directives above they
                    // do not trigger the default title.
                    continue;
                    
                }
                else if (recno == -1)
                {
                    // The first line other than comments, labels, *SRC, *TITLE, *OUT and *OBJ
                    // emits the " < No Title >" title once. This includes "%%" lines and unknown
                    // "*" keywords. Records produced before any *TITLE still follow a title.
                    out.addTitle(title);
                    recno = 0;
                    
                }
                
                // A "%%" line adds its text, if any, and a newline to the current title.
                if (keycode.startsWith("%%"))
                {
                    if (stok.hasMoreTokens())
                    {
                        out.appendTitleText(stok.nextToken());
                        
                    }
                    out.appendTitleText("\n");
                    
                    continue;
                    
                }
                
                // exec groups the directives: 0 for USART settings, 10 to 13 for timing and gaps,
                // 20 for IPL, and 30 to 34 for file converters. 40 and 41 take title text from a
                // file path. Unknown "*" keywords are skipped without error.
                int exec = 0;
                if (keycode.startsWith("*"))
                {
                    if (keycode.equals("*USART"))
                    {
                        exec = 0;
                        
                    }
                    else if (keycode.equals("*MARK"))
                    {
                        exec = 10;
                        
                    }
                    else if (keycode.equals("*SPACE"))
                    {
                        exec = 11;
                        
                    }
                    else if (keycode.equals("*BLANK"))
                    {
                        exec = 12;
                        
                    }
                    else if (keycode.equals("*INDEX"))
                    {
                        exec = 13;
                        
                    }
                    else if (keycode.equals("*IPL"))
                    {
                        exec = 20;
                        
                    }
                    else if (keycode.equals("*BIN"))
                    {
                        exec = 30;
                        
                    }
                    else if (keycode.equals("*BAS"))
                    {
                        exec = 31;
                        
                    }
                    else if (keycode.equals("*N80"))
                    {
                        exec = 32;
                        
                    }
                    else if (keycode.equals("*T88"))
                    {
                        exec = 33;
                        
                    }
                    else if (keycode.equals("*CMT"))
                    {
                        exec = 34;
                        
                    }
                    else if (keycode.equals("*KEY"))
                    {
                        exec = 40;
                        
                    }
                    else if (keycode.equals("*PNL"))
                    {
                        exec = 41;
                        
                    }
                    else
                    {
                        continue;
                        
                    }
                    // Codes 20 and up need a second token naming a file. Without one, or if it is
                    // a comment, the whole line is skipped, so this line cannot act on a name left
                    // from an earlier line.
                    if (exec >= 20)
                    {
                        if (stok.hasMoreTokens())
                        {
                            keycode = stok.nextToken();
                            if (keycode.startsWith("//"))
                            {
                                continue;
                                
                            }
                            if (exec == 20)
                            {
                                // The IPL name is passed on as written, not resolved against
                                // basedir.
                                iplname = keycode;
                                
                            }
                            else if (exec >= 40)
                            {
                                // *KEY and *PNL keep a resolved path string, while the file
                                // converters get a File.
                                fname = Log.resolvePath(basedir, keycode);
                                
                            }
                            else
                            {
                                binary = Log.resolveFile(basedir, keycode);
                                
                            }
                            
                        }
                        else
                        {
                            continue;
                            
                        }
                    }
                    
                }
                else
                {
                    // Without a "*" keyword the first token is the file itself. Its extension,
                    // compared case-insensitively, picks the converter: "GAME.T88" gives 33, and
                    // an unlisted extension or none gives 34, the *CMT handling. The tokens after
                    // it are read as that directive's arguments.
                    String filename = keycode.toLowerCase();
                    if (filename.endsWith(".bin"))
                    {
                        exec = 30;
                        
                    }
                    else if (filename.endsWith(".bas"))
                    {
                        exec = 31;
                        
                    }
                    else if (filename.endsWith(".n80"))
                    {
                        exec = 32;
                        
                    }
                    else if (filename.endsWith(".t88"))
                    {
                        exec = 33;
                        
                    }
                    else
                    {
                        exec = 34;
                        
                    }
                    binary = Log.resolveFile(basedir, keycode);
                    
                }
                
                switch (exec)
                {
                case 0:
                    {
                        // Each option overwrites its group, unknown options are ignored, and a
                        // group left unset is passed as -1. Baud codes fit the low four bits, bit
                        // counts are multiples of 16 up to 48, and parity is 256 or 512. The -x2
                        // forms are exactly the baud codes with the value 8 set, the value
                        // parseTicks tests on getFormat.
                        int baud = -1;
                        int bits = -1;
                        int parity = -1;
                        while (stok.hasMoreTokens())
                        {
                            String arg = stok.nextToken();
                            if (arg.startsWith("//"))
                            {
                                break;
                                
                            }
                            else if (arg.equals("-300"))
                            {
                                baud = 1;
                                
                            }
                            else if (arg.equals("-600"))
                            {
                                baud = 2;
                                
                            }
                            else if (arg.equals("-1200"))
                            {
                                baud = 4;
                                
                            }
                            else if (arg.equals("-x2"))
                            {
                                baud = 8;
                                
                            }
                            else if (arg.equals("-x2:600"))
                            {
                                baud = 9;
                                
                            }
                            else if (arg.equals("-x2:1200"))
                            {
                                baud = 10;
                                
                            }
                            else if (arg.equals("-x2:2400"))
                            {
                                baud = 12;
                                
                            }
                            else if (arg.equals("-5"))
                            {
                                bits = 0;
                                
                            }
                            else if (arg.equals("-6"))
                            {
                                bits = 16;
                                
                            }
                            else if (arg.equals("-7"))
                            {
                                bits = 32;
                                
                            }
                            else if (arg.equals("-8"))
                            {
                                bits = 48;
                                
                            }
                            else if (arg.equals("-odd"))
                            {
                                parity = 256;
                                
                            }
                            else if (arg.equals("-even"))
                            {
                                parity = 512;
                                
                            }
                            
                        }
                        out.setFormatParts(baud, bits, parity);
                        
                    }
                    break;
                    
                case 10:
                    // MARK goes to timing C and is scaled as a mark; SPACE and BLANK go to timings
                    // B and A. A missing or commented argument passes -1.
                    out.addTimingC(parseTicks(out, stok, true));
                    break;
                    
                case 11:
                    out.addTimingB(parseTicks(out, stok, false));
                    break;
                    
                case 12:
                    out.addTimingA(parseTicks(out, stok, false));
                    break;
                    
                case 13:
                    {
                        // The gap index is optional and defaults to -1; a non-numeric argument
                        // throws NumberFormatException, which is reported with the line.
                        int index = -1;
                        if (stok.hasMoreTokens())
                        {
                            String arg = stok.nextToken();
                            if (!arg.startsWith("//"))
                            {
                                index = Integer.parseInt(arg);
                                
                            }
                            
                        }
                        out.addGap(index);
                        
                    }
                    break;
                    
                case 20:
                    IplConverter.convertIpl(out, iplname);
                    break;
                    
                case 40:
                    // Without entry, or without a usable argument, fname becomes the subtext. With
                    // entry set, the arguments up to a comment are compared with it, and only a
                    // match sets the subtext. For example, "*KEY\tkeys.txt\tA\tB" sets it for
                    // entry "B" but not for entry "C".
                    if (stok.hasMoreTokens())
                    {
                        String arg = stok.nextToken();
                        if (!arg.startsWith("//"))
                        {
                            if (entry != null)
                            {
                                do
                                {
                                    if (arg.equals(entry))
                                    {
                                        out.setTitleSubtext(fname);
                                        break;
                                        
                                    }
                                    
                                } while (stok.hasMoreTokens() && !(arg = stok.nextToken()).startsWith("//"));
                                
                            }
                            else
                            {
                                out.setTitleSubtext(fname);
                                
                            }
                            
                        }
                        else
                        {
                            out.setTitleSubtext(fname);
                            
                        }
                        
                    }
                    else
                    {
                        out.setTitleSubtext(fname);
                        
                    }
                    break;
                    
                case 41:
                    // *PNL passes its resolved path to the codec as the title note, with no
                    // further arguments read.
                    out.setTitleNote(fname);
                    break;
                    
                case 30:
                    {
                        // name= and address= may come in any order. The first bare number is the
                        // start and the second is the inclusive end, made exclusive by adding one:
                        // "0x100\t0x1FF" gives 256 and 512. Further bare numbers are ignored, and
                        // -1 marks a value not given.
                        long start = -1;
                        long end = -1;
                        int loadPoint = -1;
                        String filename = null;
                        while (stok.hasMoreTokens())
                        {
                            String arg = stok.nextToken();
                            if (arg.startsWith("//"))
                            {
                                break;
                                
                            }
                            else if (arg.startsWith("name="))
                            {
                                filename = arg.substring(5);
                                
                            }
                            else if (arg.startsWith("address="))
                            {
                                // Log.getInt is handed the whole token, "address=" prefix
                                // included.
                                loadPoint = Log.getInt(arg);
                                
                            }
                            else if (start == -1)
                            {
                                // Long.decode accepts decimal, hex with 0x or #, and octal with a
                                // leading zero, and throws NumberFormatException otherwise.
                                start = Long.decode(arg).longValue();
                                
                            }
                            else if (end == -1)
                            {
                                end = (Long.decode(arg).longValue() + 1);
                                
                            }
                            
                        }
                        BinImporter.convertFile(out, binary, start, end, loadPoint, filename);
                        
                    }
                    break;
                    
                case 31:
                    {
                        // Every bare token overwrites start, so the last one wins. rem= names a
                        // line number for BasConverter to blank, and -all copies what follows the
                        // program.
                        long start = -1;
                        boolean all = false;
                        String filename = null;
                        int rem = -1;
                        while (stok.hasMoreTokens())
                        {
                            String arg = stok.nextToken();
                            if (arg.startsWith("//"))
                            {
                                break;
                                
                            }
                            else if (arg.equals("-all"))
                            {
                                all = true;
                                
                            }
                            else if (arg.startsWith("name="))
                            {
                                filename = arg.substring(5);
                                
                            }
                            else if (arg.startsWith("rem="))
                            {
                                rem = Log.getInt(arg);
                                
                            }
                            else
                            {
                                start = Long.decode(arg).longValue();
                                
                            }
                            
                        }
                        BasConverter.convertBas(out, binary, start, filename, rem, all);
                        
                    }
                    break;
                    
                case 32:
                    N80Converter.convertN80(out, binary);
                    break;
                    
                case 33:
                case 34:
                    {
                        // T88 and CMT both take an optional start and an inclusive end; the end is
                        // read only after a start, and each is -1 when absent.
                        long start = -1;
                        long end = -1;
                        if (stok.hasMoreTokens())
                        {
                            String arg = stok.nextToken();
                            if (!arg.startsWith("//"))
                            {
                                start = Long.decode(arg);
                                if (stok.hasMoreTokens())
                                {
                                    arg = stok.nextToken();
                                    if (!arg.startsWith("//"))
                                    {
                                        end = (Long.decode(arg) + 1);
                                        
                                    }
                                    
                                }
                                
                            }
                            
                        }
                        // A T88 file with both bounds goes through DatConverter, otherwise through
                        // T88Converter. A CMT file with a start goes through DatConverter even
                        // when the end stays -1, otherwise through RawCmtConverter.
                        if (exec == 33)
                        {
                            if (start != -1 && end != -1)
                            {
                                DatConverter.convertDat(out, binary, start, end);
                                
                            }
                            else
                            {
                                T88Converter.convertT88(out, binary, start, end);
                                
                            }
                            
                        }
                        else
                        {
                            if (start != -1)
                            {
                                DatConverter.convertDat(out, binary, start, end);
                                
                            }
                            else
                            {
                                RawCmtConverter.convertRawCmt(out, binary, start, end);
                                
                            }
                            
                        }
                        
                    }
                    break;
                    
                }
                
            }
            
        }
        catch (IOException ioe)
        {
            // Read and number errors carry the failing line, e.g. "Line(12) : *INDEX\tx".
            throw new ToolException("Cas2Cmt", ioe,
                    "Line(" + lineno + ") : " + line);
            
        }
        catch (NumberFormatException nfe)
        {
            throw new ToolException("Cas2Cmt", nfe,
                    "Line(" + lineno + ") : " + line);
            
        }
        catch (ToolException te)
        {
            // A converter failure is reported with its message, the title in effect and the script
            // line being processed.
            throw new ToolException("Cas2Cmt", "Converter Error",
                    "Error : " + te.getMessage() + "\nTitle : " + title + "\nLine(" + lineno + ") : " + line);
            
        }
        
        // Reached once every line has been processed; success always yields an empty string.
        return "";
        
    }
    
    
    /**
     * Reads the next token as a duration and returns it in ticks, or -1 when there is no token or
     * it is a comment. "tick" values are taken as is. "msec" and "sec" use 4800 ticks per second,
     * so "250msec" gives 1200 and "2sec" gives 9600. msec is tested first, because "250msec" also
     * contains "sec" and would leave "250m" to parse.
     */
    private static int parseTicks(CassetteTapeCodec out, StringTokenizer stok, boolean mark)
    {
        String arg = null;
        if (stok.hasMoreTokens())
        {
            arg = stok.nextToken();
            if (!arg.startsWith("//"))
            {
                int n = -1;
                if ((n = arg.indexOf("tick")) >= 0)
                {
                    return Integer.parseInt(arg.substring(0, n));
                    
                }
                else if ((n = arg.indexOf("msec")) >= 0)
                {
                    return ((4800 * Integer.parseInt(arg.substring(0, n))) / 1000);
                    
                }
                else if ((n = arg.indexOf("sec")) >= 0)
                {
                    return (4800 * Integer.parseInt(arg.substring(0, n)));
                    
                }
                else
                {
                    // A bare number is scaled by the codec format. With the value 8 clear, a mark
                    // doubles and a space or blank quadruples: "100" gives 200 or 400. With it set
                    // they give 100 or 200. A non-numeric token throws NumberFormatException back
                    // to parseScript.
                    if ((out.getFormat() & 8) == 0)
                    {
                        if (mark)
                        {
                            return (Integer.parseInt(arg) << 1);
                            
                        }
                        else
                        {
                            return (Integer.parseInt(arg) << 2);
                            
                        }
                        
                    }
                    else
                    {
                        if (mark)
                        {
                            return Integer.parseInt(arg);
                            
                        }
                        else
                        {
                            return (Integer.parseInt(arg) << 1);
                            
                        }
                        
                    }
                    
                }
                
            }
            
        }
        return -1;
        
    }
    
    
}
