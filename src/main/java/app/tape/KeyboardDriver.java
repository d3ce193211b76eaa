/*
 * Turns key events into emulated key codes and places them in a KeyQueue for the machine to read.
 * onKeyEvent runs a three-state decoder over the event group, which is the upper 16 bits of the
 * event. A group can yield a code at once, or it can open a combination that keyFlags and
 * shiftMasks finish with one or two more keys. Anything unmatched goes to onRawCode. The same
 * queue is also fed by typed text and typer files through a source array, and by touch-panel
 * regions loaded from a tab-separated file.
 */
package app.tape;

import hal8999.hexedit.Log;
import hal8999.hexedit.RegionIndex;
import hal8999.j68.display.Peripheral;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public abstract class KeyboardDriver implements Peripheral
{



    /**
     * Indexed by event group 0..31. An entry with any bit of 0xF000 set is a single key whose bits
     * 4..11 are emitted at once. Otherwise bits 4..11 select a keyFlags row, and the low nibble is
     * the column this group supplies as a later key.
     */
    private static final int[] keyCodes = { 64272,     15,     31,     47, 64323,     63,     79,     86, 64289, 111,
                                               127,    143,    159,    175, 64340,    191,    207,    223,   232,
                                               255, 64306,    271,    279,    303,    309,    335, 64031, 64047,
                                             64063,  64079,  64095,  64271 };
    /**
     * Nine entries per row, indexed row*9 + column with column 0..8. -1 means the pair has no
     * meaning. A top byte of 0xFF means the low three bytes are the finished output. Any other top
     * byte selects a shiftMasks row that a third key completes.
     */
    private static final int[] keyFlags = { -16720182, -16720181, -16720180, -16720179, -16720178,  33611467,        -1,
                                                   -1,        -1, -16777034, -16777028, -16777032, -16777026, -16777030,
                                             33554625,  50331841,        -1,        -1, -16720192, -16720191, -16720190,
                                            -16720189, -16720188,  33611457,  33611459,     57028,        -1, -16734260,
                                            -16734004, -16777012, -16733492, -16733236,  33554636,        -1,        -1,
                                                   -1, -16720202, -16720201, -16720200, -16720199, -16720198,  33611447,
                                                   -1,        -1,        -1, -16777014, -16777013, -16777012, -16777011,
                                            -16777010,  33554635,        -1,        -1,        -1,  -5448004, -16720196,
                                             -5382468,  -5579076,  -5316932,  33611452,        -1,        -1,        -1,
                                            -16777034, -16777033, -16777032, -16777031, -16777030,  33554615,        -1,
                                                   -1,        -1, -16777049, -16777048, -16777047, -16777046, -16777045,
                                             67108864,        -1,        -1,        -1, -16777009, -16777008, -16777007,
                                            -16777006, -16777005,  33554640,        -1,        -1,        -1, -16777019,
                                            -16777018, -16777017, -16777016, -16777015,  33554630,        -1,        -1,
                                                   -1, -16719926, -16719925, -16719924, -16719923, -16719922,  33611723,
                                                   -1,        -1,        -1, -16734280, -16734024, -16777032, -16733512,
                                            -16733256,  33554616,        -1,       184,        -1, -16777001, -16777000,
                                            -16776999, -16776998, -16776997,  33554648,        -1,        -1,        -1,
                                            -16777029, -16777028, -16777027, -16777026, -16777025,  33554620,  50331836,
                                                   -1,        -1, -16777024, -16777023, -16777022, -16777021, -16777020,
                                             33554625,  33554627,       196,  16777410,  -5775693,  -5710157, -16720205,
                                             -5579085,  -5513549,  33611443,        -1,        -1,        -1, -16776996,
                                            -16734029, -16777037, -16733517, -16777050, 16777395,        -1,        -1,
                                                   -1, -16777049, -16777048, -16777047, -16777046, -16777045,  67108864,
                                                   -1,        -1,        -1, -16777004, -16777038, -16777003, -16733518,
                                            -16777002,        -1,        -1,        -1,        -1, -16720197, -16720196,
                                            -16720195, -16720194, -16720193,  33611452,        -1,        -1,        -1 ,};
    /**
     * Five entries per row, indexed row*5 + column with column 0..4. The chosen mask is ORed into
     * pendingBits before the bytes are emitted.
     */
    private static final int[] shiftMasks = { 10944512, 11010048, 11075584, 11141120, 11206656, 10944512, 11010048,
                                                    0, 11141120, 11206656, 11272192, 11010048, 11337728, 11141120,
                                             11403264, 11272192,        0, 11337728, 11141120, 11403264, 11272192,
                                                    0, 11337728,        0, 11403264 };
    /**
     * Set to -1 throughout by loadKeymap before the file is read. Its length also bounds the
     * indexes accepted from the file.
     */
    protected int[] keyMap = new int[1024];
    /**
     * 0 while no combination is open, 1 after a first key, 2 after a second key that needs a
     * third.
     */
    protected int state;
    /**
     * Holds up to three output bytes, low byte first, with the shiftMasks row in the top byte
     * until the third key arrives.
     */
    private int pendingBits;
    private int currentGroup;
    private Peripheral listener;
    /**
     * Non-null only after a touch-panel file has loaded. attachListener uses it to decide whether
     * to offer this driver to the listener.
     */
    private String panelName;
    private RegionIndex touchMap;
    /**
     * Substituted for CR and lone LF when text is typed.
     */
    private int newlineCode;
    protected KeyQueue keyBuffer;
    protected boolean autoBlaster;
    /**
     * Derived as 300 / rate, e.g. rate 10 gives 30.
     */
    protected int repeatInterval;
    private boolean debug;



    /**
     * Repeat settings are applied even when lockSetting is null. In that case keyBuffer and
     * touchMap stay null, and the queue and touch-panel methods throw.
     */
    public KeyboardDriver(final ConfigLoader config) {
        // The sign of the setting chooses enabling and the magnitude sets the rate. For example, 5
        // gives interval 60 and turns auto blaster on, while -5 gives the same interval and leaves
        // auto blaster unchanged.
        if (config.blasterSetting != null)
        {
            final int v = config.blasterSetting.current;
            setRepeatRate(Math.abs(v), v > 0);
        }
        if (config.lockSetting == null) return;
        keyBuffer = new KeyQueue();
        newlineCode = 13;
        touchMap = new RegionIndex(256, 256);
        setTyperMode(config.typerSetting.current);
    }

    public void reset(final boolean soft)
    {
        // The soft flag makes no difference here. A driver built without a lock setting has no
        // queue, so nothing is reset.
        if (keyBuffer == null) return;
        state = 0;
        keyBuffer.clear();
    }

    public final void exit()
    {
        listener = null;
    }

    public final void attachListener(final Peripheral listener)
    {
        if (listener == null) return;
        this.listener = listener;
        // The listener receives this driver only when a panel is loaded, otherwise null.
        listener.attach(panelName == null ? null : this);
    }



    protected abstract void onRawCode(final int rawCode);
    public void onKeyEvent(final int event) {
        switch (state)
        {
            case 0: // waiting for the first key
                // Groups above 31 are outside keyCodes, so the event is handed on whole.
                if ((currentGroup = event >>> 16) > 31)
                {
                    onRawCode(event);
                    return;
                }
                int code;
                if (((code = keyCodes[currentGroup]) & 0x0000F000) != 0x00000000)
                {
                    emitCode((code >>> 4) & 0x000000FF);
                    return;
                }
                // A first key of a combination emits nothing and only records its group.
                state = 1;
                break;
            case 1: // waiting for the second key of a combination
                final int event2 = event >>> 16;
                // Pressing the same group again emits a fixed code instead of looking up keyFlags.
                if (currentGroup == event2)
                {
                    if (event2 == 13)
                    {
                        emitCode(0x000000DD);
                        state = 0;
                        return;
                    }
                    emitCode(0x000000AF);
                    // Leaves state at 1, so further presses of the same group keep emitting 0xAF.
                    break;
                }
                final int code1 = (keyCodes[currentGroup] >>> 4) & 0x000000FF;
                final int code2;
                int code3;
                // A column above 8 or a -1 entry abandons the combination and passes the second
                // event on raw.
                if (event2 > 31 || (code2 = keyCodes[event2] & 0x0000000F) > 8 ||
                        (pendingBits = keyFlags[code1 * 9 + code2]) == -1)
                {
                    onRawCode(event);
                    state = 0;
                    return;
                }
                // A top byte of 0xFF marks a two-key result, so the output is emitted at once.
                if ((pendingBits & 0xFF000000) == 0xFF000000)
                {
                    flushPending();
                    return;
                }
                state = 2;
                return;
            case 2: // waiting for the third key of a combination
                // The third key only accepts columns 0..4, and the value is then used as a
                // shiftMasks index within the row.
                if ((code3 = event >>> 16) > 31 || (code3 = keyCodes[code3] & 0x0000000F) > 4)
                {
                    onRawCode(event);
                    state = 0;
                    return;
                }
                // The top byte is the row. For example, a top byte of 2 with third-key column 3
                // selects shiftMasks[13].
                pendingBits |= shiftMasks[(pendingBits >>> 24) * 5 + code3];
                flushPending();
        }
    }

    /**
     * When the queue is full the mapped code is dropped after the warning.
     */
    private void emitCode(final int code)
    {
        if (keyBuffer.offer(mapCode(code)))
            Log.warn("Keyboard[Util]", "InternalBuffer FULL");
    }
    /**
     * Emits the three low bytes from lowest to highest and skips zero bytes. For example,
     * 0xFF004100 emits only 0x41. It then closes the combination.
     */
    private void flushPending()
    {
        int b;
        for (int pos = 0; pos < 3; ++pos)
        {
            if ((b = pendingBits & 0x000000FF) != 0x00000000) emitCode(b);
            pendingBits >>>= 8;
        }
        state = 0;
    }

    protected abstract int mapCode(final int code);
    protected abstract int mapPrinterCode(final int code);



    /**
     * Mode 0 loads a keymap through defineKey; any other mode loads touch-panel regions, and a
     * null file then unloads the panel. The resolved file is returned.
     */
    public final File loadKeymap(final int mode, final File file) {
        reset(true);

        final String tag;
        if (mode == 0) //key
        {
            tag = "Keymap";
            onKeymapLoaded();
            // This happens before the file is resolved, so a directory or a failed read leaves the
            // map empty.
            Arrays.fill(keyMap, -1);
        }
        else //pad
        {
            tag = "TouchPanel";
            touchMap.clear();
            if (file == null)
            {
                if (panelName != null)
                {
                    Log.showFile(tag, null);
                    panelName = null;
                }
                if (listener != null) listener.attach(null);
                return null;
            }
        }
        final File file2;
        // A directory is handed back without anything being loaded.
        if ((file2 = Log.resolve(tag, file)).isDirectory()) return file2;
        Log.showFile(tag, file2);

        BufferedReader keyMapSource = null;
        try
        {
            final String encoding = Log.detectEncoding(file2);
            keyMapSource = new BufferedReader(new InputStreamReader(new FileInputStream(file2), encoding));
            String line;
            while ((line = keyMapSource.readLine()) != null)
            {
                if (line.length() == 0) continue;
                final StringTokenizer st;
                if (!(st = new StringTokenizer(line, "\t")).hasMoreTokens()) continue;

                String code;
                // Lines are tab-separated. A first token starting with // is a comment, and ##
                // prints the next token to the log.
                if ((code = st.nextToken()).startsWith("//")) continue;
                if (code.startsWith("##"))
                {
                    if (st.hasMoreTokens()) Log.print(st.nextToken());
                    Log.print("\n");
                    continue;
                }

                int index;
                // A first token of -1 sets the layout offset from two more tokens. Other lines
                // give index, assignment, key code and trigger group.
                if (mode == 0) //key
                    if ((index = Integer.parseInt(code)) == -1)
                        setLayoutOffset(Integer.parseInt(st.nextToken()),
                                        Integer.parseInt(st.nextToken()));
                    else if (index < keyMap.length)
                    {
                        // Long.decode accepts 0x, # or leading-zero octal forms, and the cast
                        // keeps the low 32 bits. A trigger outside 0..31 becomes 0xFF.
                        defineKey(index, Integer.parseInt(st.nextToken()), (int)Long.decode(st.nextToken()).longValue(),
                                  (index = Integer.parseInt(st.nextToken())) < 0 || index >= keyCodes.length ? 0x000000FF : index);
                    }
                    else Log.warn(tag, new StringBuffer("unknown code = ").append(line).toString());
                else //pad
                {
                    // Pad lines give region index, x, y, l, a key string and an optional label.
                    index = Integer.parseInt(code);
                    final int x = Integer.parseInt(st.nextToken());
                    final int y = Integer.parseInt(st.nextToken());
                    final int l = Integer.parseInt(st.nextToken());
                    long keyCodes = 0;
                    int offset = 0;
                    long keyCode;
                    final String name = st.nextToken();
                    // Each character becomes one 16-bit code. \p takes three hex digits through
                    // mapPrinterCode, \x or \X takes two hex digits, and any other escaped
                    // character is mapped by its own value.
                    for (int codePos = 0; codePos < name.length();)
                    {
                        char c;
                        if ((c = name.charAt(codePos++)) == '\\')
                            switch (c = name.charAt(codePos++))
                            {
                                case 'p':
                                    keyCode = mapPrinterCode(Integer.parseInt(name.substring(codePos, codePos += 3),
                                                                              16));
                                    break;
                                case 'x':
                                    keyCode = mapCode(Integer.parseInt(name.substring(codePos, codePos += 2), 16));
                                    break;
                                case 'X':
                                    keyCode = mapCode(Integer.parseInt(name.substring(codePos, codePos += 2), 16));
                                    break;
                                default:
                                    keyCode = mapCode(c);
                            }
                        else keyCode = mapCode(Log.charCode(c));
                        // Codes are packed lowest first. For example, "AB" yields map(A) | map(B)
                        // << 16.
                        keyCodes |= keyCode << offset;
                        offset += 16;
                        // Only the first four characters fit in the 64-bit tag; the rest are
                        // ignored.
                        if (offset == 64) break;
                    }
                    // The label defaults to the key string when the line has no sixth token.
                    touchMap.add(index, x, y, l, keyCodes, st.hasMoreTokens() ? st.nextToken() : name);
                }
            }
        }
        catch (IOException e) { Log.error(tag, e); }
        catch (NoSuchElementException e) { Log.error(tag, e); }
        catch (IndexOutOfBoundsException e) { Log.error(tag, e); }
        catch (NumberFormatException e) { Log.error(tag, e); }
        finally
        {
            if (keyMapSource != null)
                try { keyMapSource.close(); }
                catch (IOException e) { Log.warn(tag, e); }
        }

        // The panel name is set even when a parse error stopped reading early, so regions added
        // before the error stay active.
        if (mode == 1) //pad
        {
            panelName = file2.getName();
            if (listener != null) listener.attach(this);
        }
        return file2;
    }
    protected abstract void onKeymapLoaded();
    protected abstract void setLayoutOffset(final int x, final int y);
    protected abstract void defineKey(final int index, final int assign, final int keyCode, final int trig);
    public final String getPanelName() { return panelName; }

    /**
     * Converts a whole file to mapped codes and queues them as the source that isEmpty drains.
     */
    public final File loadTyperFile(final File file) {
        reset(true);
        if (file == null) return null;
        final File file2;
        if ((file2 = Log.resolve("Keyboard", file)).isDirectory()) return file2;
        Log.showFile("Keyboard", file2);
        // An empty file leaves only the cleared queue.
        if (file2.length() == 0) return file2;

        BufferedInputStream typer = null;
        try
        {
            typer = new BufferedInputStream(new FileInputStream(file2));
            // One slot per byte, since each byte yields exactly one code.
            final int[] text = new int[(int)file2.length()];
            int byteCode, textPos = 0;
            boolean newline = false;
            while((byteCode = typer.read()) != -1)
            {
                // A CR becomes newlineCode, and an LF right after it becomes 0, so CR LF counts as
                // one newline. For example, "A\r\nB" gives A, 13, 0, B before mapping. A lone LF
                // also becomes newlineCode.
                if (byteCode == 0x0A)
                {
                    if (newline) byteCode = 0;
                    else byteCode = newlineCode;
                    newline = false;
                }
                else if (byteCode == 0x0D)
                {
                    byteCode = newlineCode;
                    newline = true;
                }
                else newline = false;
                text[textPos++] = mapCode(byteCode);
            }
            keyBuffer.setSource(text);
        }
        catch (IOException e)
        {
            Log.error(null, e);
            // On a read error nothing is queued, and the file from Log.fallbackFile is returned
            // instead.
            return Log.fallbackFile(file2);
        }
        finally
        {
            if (typer != null)
                try { typer.close(); }
                catch (IOException e) { Log.warn("Keyboard[Util]", e); }
        }
        return file2;
    }
    /**
     * Applies the same newline translation as loadTyperFile to each character of the string.
     */
    public final void typeString(final String text)
    {
        reset(true);
        if (text == null || text.length() == 0) return;

        final int[] typedChars = new int[text.length()];
        int byteCode;
        boolean newline = false;
        for (int textPos = 0; textPos < typedChars.length; ++textPos)
        {
            if ((byteCode = Log.charCode(text.charAt(textPos))) == 0x0A)
            {
                if (newline) byteCode = 0;
                else byteCode = newlineCode;
                newline = false;
            }
            else if (byteCode == 0x0D)
            {
                byteCode = newlineCode;
                newline = true;
            }
            else newline = false;
            typedChars[textPos] = mapCode(byteCode);
        }
        keyBuffer.setSource(typedChars);
    }
    public abstract void setTyperMode(final int mode);
    public final boolean toggleAutoBlaster() { return setAutoBlaster(!autoBlaster); }
    private boolean setAutoBlaster(final boolean state)
    {
        Log.setFlag("AutoBlaster", state);
        return autoBlaster = state;
    }
    public final boolean enableRepeat(int rate) { return setRepeatRate(rate, true); }
    /**
     * The rate must be nonzero, since it divides. A false flag leaves auto blaster as it was and
     * only updates the interval.
     */
    private boolean setRepeatRate(final int rate, final boolean enabled)
    {
        repeatInterval = 300 / rate;
        if (enabled) setAutoBlaster(true);
        return autoBlaster;
    }
    public final void setDebug(final boolean state) { debug = state; }



    /**
     * Queues the up-to-four codes packed into the touched region's tag.
     */
    public final void touch(final int x, final int y) {
        // isEmpty first pulls in pending typed text, so a touch is ignored while anything is still
        // queued.
        if (!keyBuffer.isEmpty()) return;
        final int regNo;
        if ((regNo = touchMap.indexAt(x, y)) == -1) return;
        long code = touchMap.tagOf(regNo);
        int bitRest = 0;
        int bitMask = 0x0000FFFF;
        // All four 16-bit pieces are offered, including zero pieces. Pieces that do not fit in a
        // full queue are dropped without a warning.
        while (bitRest < 4)
        {
            keyBuffer.offer((int)(code & bitMask));
            code >>>= 16;
            ++bitRest;
        }
    }

    public final String touchText(final int x, final int y) {
        // In debug mode the coordinates are shown in the status line before the lookup.
        if (debug) Log.statusWithTitle(1, "TouchPanel", new StringBuffer("X=").append(x).append(" Y=").append(y).append("    ").toString(), false);
        return touchMap.textAt(x, y);
    }

}
