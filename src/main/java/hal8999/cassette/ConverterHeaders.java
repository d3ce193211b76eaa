/*
 * Writes divider labels into a CassetteTapeCodec: printHeader frames a message between two rules
 * of equals signs and adds the target file's name as a title, and printRule adds one rule.
 */
package hal8999.cassette;

import java.io.File;

public final class ConverterHeaders
{
    
    static
    {
        String[] formats = {"\tfmt=BAS", "\tfmt=BIN", "\tfmt=NEC", "\tfmt=HEX", "\tfmt=MOT"};
        int[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};
        int[] intelHexEnd = {58, 48, 48, 48, 48, 48, 48, 48, 49, 70, 70, 13, 10};
        int[] intelHexEndHead = {58, 48, 48, 48, 48, 48, 48, 48, 49};
        int[] srecEnd = {83, 57, 48, 51, 48, 49, 48, 48, 70, 66, 13, 10};
        
    }
    
    
    /**
     * The title takes only the file's name, without its directory.
     */
    public static void printHeader(CassetteTapeCodec out, String message, File targetfile)
    {
        out.addLabel("================================================");
        out.addLabel(message);
        out.addLabel("================================================");
        out.addTitle(targetfile.getName());
        
    }
    
    
    public static void printRule(CassetteTapeCodec out)
    {
        out.addLabel("================================================");
        
    }
    
    
}
