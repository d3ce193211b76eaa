/*
 * Identifies the layout of a tape data block by matching byte patterns against a buffer, and
 * returns a description built with CassetteTapeCodec. detectFormat tries each start offset in
 * order and, at each offset, each pattern from index 1 upward. The earliest offset wins, and ties
 * go to the lower index. Some matches are then checked or refined using the bytes their pattern
 * captured. When nothing is accepted, the caller's default name and the file size are described
 * instead.
 */
package hal8999.cassette;

public final class FormatDetector
{
    
    public static final String getVersion()
    {
        return "CmtUtil : Version 6.0.0";
        
    }
    
    
    /**
     * Row 0 names formats by formatPatterns index, and row 1 names the two variants of pattern 4.
     * Row 0's entry 4 is null because pattern 4 takes its name from row 1.
     */
    private static final String[][] formatNames =
    {
        {
            "unknownFormat", "Enix:PacLand", "Hudson:MOMO", "BASIC",
            null, "YAMETE!!", "BondSoft:0x3A", "MONITOR",
            "FujiOnkyo:0x6E", "BondSoft:0xAA", "TecnoSoft:0x3F", "WestSide:0x3C",
            "DataFile", "CarryLab:JE6#Loader", "CarryLab:JE6#Data", "HudsonCOMPAC:FORM/PC"
        },
        {
            "MONITOR", "BondSoft:YAMETE!!"
        },
    };
    // a negative entry captures the byte at that position into idata[-1 - entry]
    private static final int[][] formatPatterns =
    {
        {   // never matched; only keeps the indexes in line with formatNames
            0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15,
        },
        {
            0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3,
            0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xAA,
            -5, -6, -7, -8, -9, -10,
        },
        {
            0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3,
        },
        {
            0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3, 0xD3,
            -5, -6, -7, -8, -9, -10
        },
        {
            '$',  '$',  '$',  -5, -6, -7, -8, -9, -10
        },
        {
            0x3A, -1, -2, -3, 0x3A, 12, 0xD4, 32, 0xD2, 32, 0xC3, 32, 32, 32, 33, 32, 33, 32, 105, 0x3A, 0, 0, 0x3A
        },
        {
            0x3A, -1, -2, -3, 0x3A, 0x98
        },
        {
            0x3A, -1, -2, -3, 0x3A
        },
        {
            0x6E, -1, -2, -3, 0x6E
        },
        {
            0xAA, -1, -2, -3, 0xAA
        },
        {
            0x3F, -1, -2, -3, 0x3F
        },
        {
            0x3C, -1, -2, -3, 0x3C
        },
        {
            0x9C, 0x9C, 0x9C, 0x9C, 0x9C, 0x9C
        },
        {
            0x4A, 0x45, 0x36,
        },
        {
            0xFF, 0xFF, 0xFF, 0xFF, -5, -6, -7, -8, -9, -10,
        },
        {
            0x3E, -5, -6, -7, -8, -9, -10, -11, -12, -13, -14, -15, -16, -17, -18, -19,
            0,    -1, -2, -3, -4, 0
        },
    };
    
    
    /**
     * 37 is the length of the longest pattern, index 1, with 31 fixed values and 6 captures, so a
     * buffer this size can hold any pattern at offset 0.
     */
    public static int[] newBuffer()
    {
        return new int[37];
        
    }
    
    
    /**
     * buf holds n values compared with pattern bytes. filesz feeds only the fallback description,
     * and mctrl is passed into every description. A pattern is tried at offset i only if it fits
     * in the n - i values left.
     */
    public static String detectFormat(int[] buf, int n, int filesz, int mctrl, String defaultName)
    {
        int ioffs = 0;
        // Captures use slots 0 to 18; the array is shared by every attempt and is not cleared
        // between them.
        int[] idata = new int[20];
        for (int i = 0; i < n; i++)
        {
            int rem = n - i;
            for (int p = 1; p < formatPatterns.length; p++)
            {
                int[] pattern = formatPatterns[p];
                
                if (rem >= pattern.length)
                {
                    
                    int fmt = p;
                    for (int j = 0; j < pattern.length; j++)
                    {
                        if (pattern[j] < 0)
                        {
                            idata[(-1 - pattern[j])] = buf[(i+j)];
                            
                        }
                        else if (pattern[j] == buf[(i+j)])
                        {
                            continue;
                            
                        }
                        else
                        {
                            fmt = -1;
                            break;
                            
                        }
                        
                    }
                    
                    // Patterns sharing a prefix are ordered most specific first. Blocks beginning
                    // 0x3A, three bytes, 0x3A are therefore tried against 5, then 6, then 7.
                    if (fmt >= 0)
                    {
                        switch (fmt)
                        {
                        case 1:
                        case 3:
                        case 15:
                            return CassetteTapeCodec.appendFormatWith(formatNames[0][fmt], mctrl,
                                    CassetteTapeCodec.describeArray(idata, 4));
                            
                        case 6:
                            // A pattern 6 match whose first two captures form 0xEA68 is renamed 7
                            // and falls through into the shared checksum test.
                            if ((idata[0]<<8 | idata[1]) == 0xEA68)
                            {
                                fmt = 7;
                                
                            }
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            // the third captured byte checksums the first two
                            if ((-idata[0] - idata[1] & 0xFF) == idata[2])
                            {
                                return CassetteTapeCodec.appendFormatWith(formatNames[0][fmt], mctrl,
                                        CassetteTapeCodec.describeRange((idata[0]<<8|idata[1]), -1));
                                
                            }
                            break;
                            
                        case 4:
                            int subType = 0;
                            // Either pair of captured values selects variant 1. Its captures from
                            // slot 4 on are each rotated right one bit within the byte and then
                            // negated modulo 256: 0x02 rotates to 0x01 and becomes 0xFF.
                            if ((idata[5] == 0x1D && idata[8] == 0x1D)
                                    || (idata[4] == 0x79 && idata[6] == 0x19) )
                            {
                                subType = 1;
                                for (int s=4; s<idata.length; s++)
                                {
                                    idata[s] = ((0 - ((idata[s]>>>1) | (idata[s]<<7)) & 0xFF) & 0xFF);
                                    
                                }
                                
                            }
                            return CassetteTapeCodec.appendFormatWith(formatNames[1][subType], mctrl,
                                    CassetteTapeCodec.describeArray(idata, 4));
                            
                        case 14:
                            // Pattern 14 is accepted only when the buffer holds exactly its ten
                            // values and the first capture is neither 0xFF nor 0xD3; otherwise
                            // later patterns are tried.
                            if (n == 10 && idata[4] != 0xFF && idata[4] != 0xD3)
                            {
                                return CassetteTapeCodec.appendFormatWith(formatNames[0][fmt], mctrl,
                                        CassetteTapeCodec.describeArray(idata, 4));
                                
                            }
                            break;
                            
                        // Patterns 2, 5, 12 and 13 need no further check and are described by name
                        // alone.
                        default:
                            return CassetteTapeCodec.appendFormat(formatNames[0][fmt], mctrl);
                            
                        }
                    }
                }
            }
        }
        
        // No pattern was accepted at any offset, including when n is smaller than every pattern.
        return CassetteTapeCodec.appendFormatWith(defaultName, mctrl,
                CassetteTapeCodec.describeBytes(filesz));
        
    }
    
    
}
