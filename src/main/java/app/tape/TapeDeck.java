/*
 * Drives a cassette player and a recorder. openTape loads an image through BinImporter into a
 * CassetteTapeCodec, seekBlock and togglePaused move through it, and printStatus turns the codec's
 * status bits into log lines. setPlaying tracks the play state; when playback stops it reports
 * skipped bytes or progress and then calls close. This class never opens recordFile:
 * openRecordFile only records a path, and close only closes and clears the file. Whenever a title
 * or stop status arrives, paused becomes true if monitor mode is on.
 */
package app.tape;

import hal8999.cassette.CassetteTapeCodec;
import hal8999.j68.machine.BinImporter;
import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public abstract class TapeDeck {

    protected static final String[] playPrefixes = new String[] {"[*___*] ", "[* __*] ", "[*_ _*] ", "[*__ *] "};
    protected static final String[] recPrefixes = new String[] {"[*___*] *REC", "[* __*] *REC", "[*_ _*] *REC", "[*__ *] *REC"};

    private boolean playing;
    private String loadedName;
    protected CassetteTapeCodec cmtStream;

    /**
     * This mask goes to the codec in prepareRead and in seekBlock(0), and status bits inside it
     * set paused in monitor mode.
     */
    private int stopMask = 4 * 47;
    private boolean monitorEnabled;
    public boolean paused;

    private int defaultSpeed = 4;
    protected int[][] decodeTables;

    protected String recordPath;
    protected RandomAccessFile recordFile;

    private String lastHeader;
    private String lastDetail;

    protected int counter;
    protected int elapsed;
    private String configName;


    /**
     * Copies configName once, so later CONFIG lines do not reach a deck that already exists.
     */
    public TapeDeck(ConfigLoader loader, int option) {
        configName = loader.configName;
        monitorEnabled = false;
    }


    public void reset() {
        if (playing && cmtStream != null) {
            printProgress();
        }
    }


    /**
     * Asking for the current state again does nothing. Starting zeroes both counters. Stopping
     * acts on skipAhead: a positive result is printed as skipped bytes, zero prints the status,
     * and a negative result prints as a percentage after its sign is flipped, so -42 shows 42.
     */
    public final void setPlaying(boolean b) {
        if (b == playing) {
            return;
        } else {
            playing = b;
        }

        if (playing) {
            printIdle();
            counter = elapsed = 0;
        } else {
            Log.status(0, "            ", false);

            if (cmtStream != null) {
                int flag;
                if ((flag = cmtStream.skipAhead()) > 0) {
                    printPlayLine(lastHeader, "<skip:" + flag + "byte>");
                    printStatus();
                } else if (flag == 0) {
                    printStatus();
                } else if (flag < 0) {
                    printPercent(-flag);
                }
            }

            close();
        }
    }

    public void printIdle() {
        String head = "[*___*]     ";
        Log.status(0, head, false);
    }


    public final File openTape(File path, int bytes) {
        File f = null;
        // Taken before the fields are cleared, so the empty-file notice is shown only when a tape
        // had been loaded.
        boolean printClose = loadedName != null;
        // close acts on the record file, not the tape, so opening or ejecting a tape also closes
        // any open recording.
        close();
        cmtStream = null;
        loadedName = null;

        if (path == null) {
            if (printClose) {
                Log.showFile("CMT[PLAYER]", null);
            }
            return null;
        } else {
            f = Log.resolve("CMT[PLAYER]", path);
        }

        // A directory comes back unloaded, with cmtStream and loadedName left null.
        if (f.isDirectory()) {
            return f;
        }

        try {
            CassetteTapeCodec reader = BinImporter.loadFile(f, configName);
            // Without decode tables the reader is prepared plainly; with them, the stop mask, the
            // default speed and the tables go to the reader.
            if (decodeTables == null) {
                reader.selectTitle(1);
            } else {
                reader.prepareRead(1, stopMask, defaultSpeed, decodeTables, 0);
            }
            cmtStream = reader;
        } catch (ToolException e) {
            cmtStream = null;
            Log.error("CMT[PLAYER]", e);
            return Log.fallbackFile(f);
        }

        loadedName = f.getName();
        Log.showFile("CMT[PLAYER]", loadedName);
        // The OR can pause playback in monitor mode but never unpauses it.
        paused = monitorEnabled | paused;
        Log.print(cmtStream.toText());

        printStatus();
        return f;
    }

    public final void seekBlock(int run) {

        if (cmtStream == null) {
            return;
        }

        if (run < 0) {
            cmtStream.previousTitle();
        } else if (run == 0) {
            cmtStream.waitForStatus(stopMask);
        } else {
            cmtStream.seekTitle(run);
        }

        printStatus();
    }

    public final void togglePaused() {
        if (cmtStream == null) {
            return;
        }

        paused = !paused;
        printProgress();
    }

    protected final void printStatus() {
        int status;
        // A zero status prints nothing and leaves counter as it is.
        if ((status = cmtStream.getStatus()) == 0) {
            return;
        }

        // When bit 0x20 is set, a title header is printed: a separator, the number and name, then
        // the spec, note and subtitle lines, each only if it is non-null.
        if ((status & 0x20) > 0) {
            paused = monitorEnabled | paused;
            Log.println("------------------------------------------------");

            String head = "#" + Log.formatNumber(cmtStream.getTitleNumber(), 3);
            printPlayLine(head, cmtStream.getTitleName());

            String detail;
            if ((detail = cmtStream.getTitleSpec()) != null) {
                String prefix = "\t*KEY";
                Log.info(prefix, detail);
            }

            if ((detail = cmtStream.getTitleNote()) != null) {
                String prefix = "\t*PNL";
                Log.info(prefix, detail);
            }

            if ((detail = cmtStream.getTitleSubtitle()) != null) {
                Log.println(Log.indent(detail, "\t"));
            }
        }

        // A status bit of the stop mask pauses playback in pause mode.
        if ((status & stopMask) > 0) {
            paused = monitorEnabled | paused;
        }

        // With decode tables, a block line is printed only when bit 0x1 is set; the counter is
        // reset either way.
        if (!(decodeTables == null || (status & 0x1) > 0)) {
            counter = 0;
            return;
        }

        String head = Log.padNumber(cmtStream.getBlockRun(), 4);
        String detail = cmtStream.getBlockName();
        printPlayLine(head, detail);
        counter = 0;
    }

    /**
     * Keeps the last header and detail so printProgress and setPlaying can print the same line
     * again; the tag shows [] while paused and [> while playing.
     */
    private void printPlayLine(String header, String detail) {
        lastHeader = header;
        lastDetail = detail;

        if (paused) {
            Log.info("PLAY[] " + header, detail);
        } else {
            Log.info("PLAY[> " + header, detail);
        }
    }

    private void printProgress() {
        int progress;
        // A positive progress prints as a percentage; otherwise the last play line is repeated.
        if ((progress = cmtStream.getProgress()) > 0) {
            printPercent(progress);
        } else {
            printPlayLine(lastHeader, lastDetail);
        }
    }

    private void printPercent(int ratio) {
        String head = Log.formatNumber(ratio, 3) + "%";
        printPlayLine(head, cmtStream.getBlockName());
    }


    public final String[] getTitles() {
        if (cmtStream == null) {
            return null;
        } else {
            return cmtStream.getTitles();
        }
    }

    public final File openRecordFile(File path) {
        File f = null;
        boolean printClose = recordPath != null;
        close();
        recordPath = null;

        if (path == null) {
            if (printClose) {
                Log.showFile("CMT[RECORDER]", null);
            }
            return null;
        } else {
            f = Log.resolve("CMT[RECORDER]", path);
        }

        if (f.isDirectory()) {
            return f;
        }

        recordPath = f.getPath();
        Log.showFile("CMT[RECORDER]", recordPath);
        return f;
    }

    protected final void printRecordLine() {
        Log.info("*REC[> ****", recordPath);
    }


    /**
     * Returns at once when no record file is open. If closing fails, recordFile stays set, so the
     * next close tries again.
     */
    public final void close() {
        if (recordFile == null) {
            return;
        }

        try {
            recordFile.close();
            recordFile = null;
            Log.showFile("*REC[> ****", null);

        } catch (IOException e) {
            Log.warn("CMT[RECORDER]", e);
        }
    }


    public final String getFileName(boolean isRecord) {
        if (isRecord) {
            if (recordPath == null) {
                return null;
            } else {
                return new File(recordPath).getName();
            }
        } else {
            // cmtStream and loadedName are set together only when openTape succeeds, so this null
            // check also covers loadedName.
            if (cmtStream == null) {
                return null;
            } else {
                return new File(loadedName).getName();
            }
        }
    }

    public final String getKeymapName() {
        if (cmtStream == null) {
            return null;
        } else {
            return cmtStream.getTitleSpec();
        }
    }

    public final String getPanelName() {
        if (cmtStream == null) {
            return null;
        } else {
            return cmtStream.getTitleNote();
        }
    }

    /**
     * Switching monitor mode also zeroes counter.
     */
    public final boolean toggleMonitor() {
        monitorEnabled = !monitorEnabled;
        counter = 0;
        return monitorEnabled;
    }
}
