/*
 * Reads a tab-separated settings file into public fields, laying file values over defaults set by
 * the constructor and the subclass. load walks the file line by line: heads starting with "-" set
 * paths, fixed keywords set names, sound values and slot rows, and any other head goes first to
 * tryParse, then to OPTION handling or parseLine. Subclasses extend parsing only through these
 * abstract hooks. A subclass must fill romPaths, slotSettings and the IntChoice fields it relies
 * on before calling load. close runs after a load that ends normally or stops on an IO or
 * number-format error.
 */
package app.tape;

import hal8999.hexedit.IntChoice;
import hal8999.hexedit.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public abstract class ConfigLoader {

    /**
     * Stays null until a CONFIG line sets it; TapeDeck copies it in its constructor, so a deck
     * built before load never sees the file's value.
     */
    public String configName = null;
    public File commandFile;

    public String[] romPaths;
    public long[] romSkips;
    public int model;
    public String systemName;

    // Options
    public boolean powerOn = false;
    public boolean clearRam = false;
    public IntChoice debugSetting;

    public IntChoice doublerSetting;
    public int maskLimit = 0xFFFFF;
    public int ramMode = 0;

    /**
     * levelSetting's current choice seeds every slot at load start, and its select maps each slot
     * value read from the file.
     */
    public IntChoice levelSetting = SoundChannel.createLevelMenu(0);
    public IntChoice smoothSetting = SoundChannel.createLevelMenu(1);
    /**
     * A SOUND line fills these three values in order; a blank or // field restores the value held
     * when load began.
     */
    public int[] soundSettings = new int[] {100, 48000, 1};
    /**
     * SMOOTH clamps to at least 2 and SILENT to at least 1; a missing value puts either back to
     * 10.
     */
    public int smoothFactor = 10;
    public int silentThreshold = 10;
    public String busPrefix;
    public String printerPrefix;
    public IntChoice busSetting;
    public IntChoice printerSetting;
    /**
     * Indexed group, board, slot: group 0 row 0 takes the SYS line, group 1 takes heads of
     * busPrefix plus a colon, and group 2 takes heads of printerPrefix plus a colon.
     */
    public int[][][] slotSettings;
    public int displayWidth;
    public int displayHeight;

    public File[] crtFiles;
    public File pngDir;

    public File[] keyFiles;
    public IntChoice lockSetting;
    public IntChoice typerSetting;
    public IntChoice blasterSetting;
    public File[] cmtFiles;
    public File printFile;
    public File dumpDir;

    /**
     * -1 means unset; every OPTION line sets both back to -1 before reading its -test1= and
     * -test2= tokens.
     */
    public int powerFailChance = -1;
    public int test2Value = -1;

    public File debugFile;

    // Path fields
    protected String appPath;
    private File userDir;


    /**
     * Points every path field at the working directory or a fixed place under it. For _png and
     * _dmp, if a plain file sits at that name, its parent directory is used instead, so both
     * fields always name a directory.
     */
    public ConfigLoader(File configFile, String tag) {

        appPath = System.getProperty("user.dir");
        userDir = new File(appPath);

        Log.info(tag, configFile.getPath());
        Log.info(tag, "appPath = " + appPath);

        pngDir = new File(appPath, "./_png");
        if (pngDir.isFile()) {
            pngDir = pngDir.getParentFile();
        }

        // CRT files
        crtFiles = new File[] {new File(appPath, "./display/default.rgb"), null};
        // Key, panel and input files
        keyFiles = new File[] {new File(appPath, "./keyboard/default.key"), userDir, userDir, null, null};
        // Index 0 follows -CMT:1 and index 1 follows -CMT:2; keyFiles 0, 1 and 2 follow -KEY, -PNL
        // and -INP.
        cmtFiles = new File[] {userDir, userDir};
        printFile = userDir;
        dumpDir = new File(appPath, "./_dmp");
        if (dumpDir.isFile()) {
            dumpDir = dumpDir.getParentFile();
        }

        debugFile = userDir;
    }


    /**
     * romPaths and slotSettings must be set before calling; the grid is filled with the level
     * setting's current choice first.
     */
    protected final void load(File configFile, String busPrefix, String printerPrefix) {
        BufferedReader in = null;

        this.busPrefix = busPrefix;
        this.printerPrefix = printerPrefix;
        // Heads match the prefix plus a colon. Log.parseIndex takes the board from the head, and a
        // board outside the group's row count is skipped.
        String busColon = busPrefix + ":";
        String printerColon = printerPrefix + ":";

        // Every load resets the skips to zero, one per ROM.
        romSkips = new long[romPaths.length];

        try {
            int init = levelSetting.current;
            for (int i = 0; i < slotSettings.length; i++) {
                for (int j = 0; j < slotSettings[i].length; j++) {
                    for (int k = 0; k < slotSettings[i][j].length; k++) {
                        slotSettings[i][j][k] = init;
                    }
                }
            }

            // getCanonicalFile can throw IOException, which ends load before any line is read;
            // close still runs afterwards.
            crtFiles[0] = crtFiles[0].getCanonicalFile();
            if (crtFiles[1] != null) {
                crtFiles[1] = crtFiles[1].getCanonicalFile();
            }

            // parseLine receives this snapshot of the ROM paths as they stood when load began,
            // kept apart from romPaths, which earlier lines may already have changed.
            String[] defaultRomPaths = new String[romPaths.length];

            // Copy of the ROM paths
            for (int i = 0; i < romPaths.length; i++) {
                defaultRomPaths[i] = romPaths[i];
            }

            // Defaults used when an entry gives no value
            File[] destinations = new File[] {
                commandFile, keyFiles[0], keyFiles[1], keyFiles[2], cmtFiles[0], cmtFiles[1],
                crtFiles[0], crtFiles[1], printFile, pngDir, dumpDir, debugFile
            };
            // Together with destinations, these snapshots are what a blank or //-prefixed value
            // restores, so an empty field undoes an earlier line instead of leaving its value in
            // place.
            String[] namesCopy = new String[] {configName, systemName};
            int[] sndCopy = new int[] {soundSettings[0], soundSettings[1], soundSettings[2]};

            String encoding = Log.detectEncoding(configFile);
            in = new BufferedReader(new InputStreamReader(new FileInputStream(configFile), encoding));

            String line;
            while ((line = in.readLine()) != null) {
                if (line.length() != 0) {
                    // StringTokenizer drops empty tokens, so two tabs in a row yield no blank
                    // field; the next value simply moves left into that position.
                    StringTokenizer st = new StringTokenizer(line, "\t");

                    if (st.hasMoreTokens()) {
                        String head = st.nextToken();

                        if (head.startsWith("//")) {
                            continue;
                        } else if (head.startsWith("-")) {
                            File target = null;
                            String path2;

                            // A path starting with // counts as absent, which leaves target null
                            // and restores the default. One field after a real path is read and
                            // thrown away.
                            if (st.hasMoreTokens() && !(path2 = st.nextToken()).startsWith("//")) {
                                target = Log.resolveFile(appPath, path2);
                                if (st.hasMoreTokens()) {
                                    st.nextToken(); // skip the following field
                                }
                            }

                            // A "-" head that matches none of these branches is ignored, and any
                            // remaining fields on its line are never read.
                            if (head.equals("-CMD")) {
                                commandFile = target == null ? destinations[0] : target;
                            } else if (head.equals("-CRT:1")) {
                                crtFiles[0] = target == null ? destinations[6] : target;
                            } else if (head.equals("-CRT:2")) {
                                crtFiles[1] = target == null ? destinations[7] : target;
                            } else if (head.equals("-PRN")) {
                                printFile = target == null ? destinations[8] : target;
                            } else if (head.equals("-KEY")) {
                                keyFiles[0] = target == null ? destinations[1] : target;
                            } else if (head.equals("-PNL")) {
                                keyFiles[1] = target == null ? destinations[2] : target;
                            } else if (head.equals("-INP")) {
                                keyFiles[2] = target == null ? destinations[3] : target;
                            } else if (head.equals("-CMT:2")) {
                                cmtFiles[1] = target == null ? destinations[5] : target;
                            } else if (head.equals("-CMT:1")) {
                                cmtFiles[0] = target == null ? destinations[4] : target;
                            } else if (head.equals("-PNG")) {
                                // If the chosen path is an existing file, the directory holding it
                                // becomes the target; for example, an existing file shots/a.png
                                // gives the shots directory.
                                if (target == null) {
                                    target = destinations[9];
                                }
                                if (target.isFile()) {
                                    pngDir = target.getParentFile();
                                } else {
                                    pngDir = target;
                                }
                            } else if (head.equals("-DMP")) {
                                if (target == null) {
                                    target = destinations[10];
                                }
                                if (target.isFile()) {
                                    dumpDir = target.getParentFile();
                                } else {
                                    dumpDir = target;
                                }
                            } else if (head.equals("-DBG")) {
                                debugFile = target == null ? destinations[11] : target;
                            }

                            continue;
                        } else if (head.equals("CONFIG")) {
                            String name;
                            if (st.hasMoreTokens() && !(name = st.nextToken()).startsWith("//")) {
                                configName = name;
                            } else {
                                configName = namesCopy[0];
                            }
                            continue;
                        } else if (head.equals("SYSTEM")) {
                            String system;
                            if (st.hasMoreTokens() && !(system = st.nextToken()).startsWith("//")) {
                                systemName = system;
                            } else {
                                systemName = namesCopy[1];
                            }
                            continue;
                            //
                            // Sound
                            //
                        } else if (head.equals("SOUND")) {
                            // Each of the three positions falls back on its own. "SOUND, 44100"
                            // sets index 0 and restores 1 and 2, and a // token only restores the
                            // position it occupies; the loop goes on reading later tokens.
                            for (int i = 0; i < soundSettings.length; i++) {
                                String number;
                                if (st.hasMoreTokens() && !(number = st.nextToken()).startsWith("//")) {
                                    soundSettings[i] = Integer.parseInt(number);
                                } else {
                                    soundSettings[i] = sndCopy[i];
                                }
                            }
                            continue;
                        } else if (head.equals("SMOOTH")) {
                            String number;
                            if (st.hasMoreTokens() && !(number = st.nextToken()).startsWith("//")) {
                                smoothFactor = Integer.parseInt(number);
                                // For example, SMOOTH 1 or SMOOTH -5 both store 2.
                                smoothFactor = smoothFactor < 2 ? 2 : smoothFactor;
                            } else {
                                smoothFactor = 10;
                            }
                            continue;
                        } else if (head.equals("SILENT")) {
                            String number;
                            if (st.hasMoreTokens() && !(number = st.nextToken()).startsWith("//")) {
                                silentThreshold = Integer.parseInt(number);
                                // SILENT 0 and below store 1.
                                silentThreshold = silentThreshold <= 0 ? 1 : silentThreshold;
                            } else {
                                silentThreshold = 10;
                            }
                            continue;
                        } else if (head.equals("SYS")) {
                            String list;
                            // A missing list is passed on as "-1", and levelSetting.select decides
                            // what that value means.
                            if (!st.hasMoreTokens() || (list = st.nextToken()).startsWith("//")) {
                                list = "-1";
                            }
                            fillRow(slotSettings[0][0], list);
                            continue;
                        } else if (head.startsWith(busColon)) {
                            int board = Log.parseIndex(head);
                            // A board outside the row count is skipped silently, leaving its list
                            // unread.
                            if (board >= 0 && board < slotSettings[1].length) {
                                String list;
                                if (!st.hasMoreTokens() || (list = st.nextToken()).startsWith("//")) {
                                    list = "-1";
                                }
                                fillRow(slotSettings[1][board], list);
                            }
                            continue;
                        } else if (head.startsWith(printerColon)) {
                            int board = Log.parseIndex(head);
                            if (board >= 0 && board < slotSettings[2].length) {
                                String list;
                                if (!st.hasMoreTokens() || (list = st.nextToken()).startsWith("//")) {
                                    list = "-1";
                                }
                                fillRow(slotSettings[2][board], list);
                            }
                            continue;
                            //
                            // Subclass parameters
                            //
                        } else {
                            // tryParse sees every head not matched above, OPTION included, so a
                            // subclass can claim any such head; returning true skips all handling
                            // below.
                            if (tryParse(head, st)) {
                                continue;
                            }

                            // Everything an OPTION line controls is reset first, so each OPTION
                            // line replaces the previous one instead of adding to it. Reading
                            // stops at the first // token.
                            if (head.equals("OPTION")) {
                                powerOn = false;
                                clearRam = false;
                                powerFailChance = -1;
                                test2Value = -1;
                                resetOptions();

                                String opt;
                                while (st.hasMoreTokens() && !(opt = st.nextToken()).startsWith("//")) {
                                    if (opt.equals("-power")) {
                                        powerOn = true;
                                    } else if (opt.equals("-clear")) {
                                        clearRam = true;
                                    } else if (opt.equals("-debug")) {
                                        // Ignored
                                    } else if (opt.startsWith("-smooth")) {
                                        // Log.getInt gets the whole token. smoothSetting,
                                        // doublerSetting and typerSetting must be non-null
                                        // whenever these options appear; this class assigns only
                                        // smoothSetting.
                                        smoothSetting.select(Log.getInt(opt));
                                    } else if (opt.startsWith("-test1=")) {
                                        powerFailChance = Log.getInt(opt);
                                    } else if (opt.startsWith("-test2=")) {
                                        test2Value = Log.getInt(opt);
                                    } else if (opt.startsWith("-doubler")) {
                                        doublerSetting.select(Log.getInt(opt));
                                    } else if (opt.startsWith("-typer")) {
                                        typerSetting.select(Log.getInt(opt));
                                    } else {
                                        // Otherwise, handle subclass option
                                        applyOption(opt);
                                    }
                                }
                            } else {
                                // An IOException from parseLine is caught below like a read error
                                // and ends the file early.
                                parseLine(head, st, defaultRomPaths);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Both catches log the error and abandon the rest of the file; values already applied
            // stay in place.
            Log.error(null, e);
        } catch (NumberFormatException e) {
            Log.error(null, e);
        } finally {
            // The reader is closed whether or not parsing failed; a failure to close is only
            // logged as a warning.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.warn(null, e);
                }
            }
        }

        close();
    }


    /**
     * Call order inside load: tryParse for each unmatched head, resetOptions at the start of each
     * OPTION line, applyOption for each option token not handled here, parseLine for the remaining
     * heads, and close once at the end.
     */
    protected abstract boolean tryParse(String head, StringTokenizer st);
    protected abstract void resetOptions();
    protected abstract void applyOption(String opt);
    protected abstract void parseLine(String head, StringTokenizer st, String[] defaultRomPaths) throws IOException;
    protected abstract void close();

    /**
     * Reads a comma list into one row. The first value fills every slot, and later values
     * overwrite slots 1, 2 and on, while an empty position between commas keeps the first value.
     * Row of 4 with "5,,7" gives select(5), select(5), select(7), select(5). Parsing stops at a //
     * token or at the row's end.
     */
    private void fillRow(int[] current, String strings) {
        StringTokenizer st = new StringTokenizer(strings, ",", true);
        String val;

        if (!st.hasMoreTokens() || (val = st.nextToken()).startsWith("//")) {
            val = "-1";
        }

        // A leading comma counts as -1 and is not consumed again, so ",5" fills the row with
        // select(-1) and then sets slot 1 to select(5).
        if (val.equals(",")) {
            val = "-1";
        } else if (st.hasMoreTokens()) {
            st.nextToken();
        }

        // The row stores whatever select returns, not the parsed number; a non-numeric value
        // throws NumberFormatException, which stops load.
        int choice = levelSetting.select(Integer.parseInt(val));

        for (int i = 0; i < current.length; i++) {
            current[i] = choice;
        }

        int k = 1;
        while (st.hasMoreTokens() && !(val = st.nextToken()).startsWith("//")) {
            if (!val.equals(",")) {
                current[k] = levelSetting.select(Integer.parseInt(val));
                if (st.hasMoreTokens()) {
                    st.nextToken();
                }
            }

            k++;
            if (k == current.length) {
                break;
            }
        }
    }
}
