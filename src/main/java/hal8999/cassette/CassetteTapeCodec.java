/*
 * Keeps a cassette tape image as an ordered list of events (labels, titles, gap marks, three kinds
 * of timed runs, transfer-format changes and data blocks) and plays it back either as bytes or as
 * waveform samples. Writers append events with addLabel, addTitle, the timing and format setters
 * and startRecord, write and finishRecord; each event is a (type, parameter) pair whose parameter
 * indexes labels, titles or blocks, or carries a length or format code. Byte playback starts with
 * selectTitle or seekTitle, after which read() returns block bytes and moveTo walks on to the next
 * DATA event, ORing status bits as it passes events. Waveform playback starts with prepareRead,
 * which keeps caller-built sample tables and precomputes fast-forward targets; read() then yields
 * one sample per call, framing each byte with start, parity and stop bits from the current format.
 * Both modes share the segment cursor, the title and block counters and the status flags that
 * getStatus returns and clears.
 */
package hal8999.cassette;

import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;

/**
 *  カセットテープの波形を再現または解析するための
 *  パルスデコーダ＆エンコーダ
 *  
 */
public final class CassetteTapeCodec {

    // ********************* 定数 ********************* //

    // イベント種別の名前
    private static final String[] paramname = {
        "*LABEL", "*TITLE", "*INDEX", "*BLANK", "*SPACE",
        "*MARK", "*USART", "*DATA"
    };

    /**
     * Event type codes stored in slot 0 of each segments entry; they also index paramname and
     * bitMasks, so their order must stay 0 to 7.
     */
    private static final int LABEL    = 0;
    private static final int TITLE    = 1;
    private static final int INDEX    = 2;
    private static final int BLANK    = 3;
    private static final int SPACE    = 4;
    private static final int MARK     = 5;
    private static final int USART    = 6;
    private static final int DATA     = 7;

    // status bit mask
    public static final int STATUS_TITLE    = 0x20;
    /**
     * Status bits are ORed into status as playback passes the matching events and stay set until
     * getStatus clears them; bitMasks ties each event code to one of these bits.
     */
    public static final int STATUS_GAP      = 0x10;
    public static final int STATUS_SPACE    = 0x08;
    public static final int STATUS_MARK     = 0x04;
    public static final int STATUS_DATA     = 0x02;
    public static final int STATUS_TAPEMARK = 0x01;
    // テープ先頭に戻った
    private static final int STATUS_REWIND  = 0x80;

    // 速度指定ビット
    private static final int FORMAT_SPEED = 0x8;    // x2表記に切り替え
    /**
     * Bit 3 of a format code equal to FORMAT_SYNC (clear) selects the normal-speed labels and
     * tables; when set, the x2 labels and tables 3 to 5 are used.
     */
    private static final int FORMAT_SYNC = 0x0;

    // フォーマット bitマスク・ダミー値
    private static final int FORMAT_BPC_MASK = 0xF0;
    /**
     * Bits 4-7 choose 5, 6, 7 or (for any other value) 8 data bits; bits 8-11 choose odd (0x100),
     * even (0x200) or no parity.
     */
    private static final int FORMAT_PARITY_MASK = 0xF00;
    
    /**
     * Substituted for a timing parameter of -1, both when runs are recorded and when they are
     * played.
     */
    private static final int FORMAT_DUMMY_SPEED = 4800;
    /**
     * Substituted for a format of -1: speed bits 0 fall back to defaultSpeed, bit 3 clear means
     * normal speed, 0x30 in the character bits means 8 bits, and parity bits 0 mean none.
     */
    private static final int FORMAT_DUMMY_PARTS = 0x30;

    /**
     * Indexed by event code, giving the status bit that event sets (LABEL and USART have none);
     * the low nibble is nonzero only for BLANK, SPACE, MARK and DATA, the events that produce
     * sound.
     */
    private static final int[] bitMasks = {
       0x00, 0x20, 0x10, 0x08, 0x04, 0x02, 0x00, 0x01
    };
    
    /**
     * Always throws, tagging the ToolException with the source name used by every exception thrown
     * in this class.
     */
    private static void throwError(String message) throws ToolException {
        throw new ToolException("CassetteTape", message);
    }
    
    /**
     * -1 marks an unspecified length and becomes FORMAT_DUMMY_SPEED; any other value, including
     * other negatives, passes through unchanged.
     */
    private static int speedOrDefault(int speed) {
        return (speed == -1 ? FORMAT_DUMMY_SPEED : speed);
    }
    
    private static int rateOrDefault(int rate) {
        return (rate == -1 ? FORMAT_DUMMY_SPEED : rate);
    }
    
    private static int baudOrDefault(int baud) {
        return (baud == -1 ? FORMAT_DUMMY_SPEED : baud);
    }
    
    /**
     * Maps -1 to FORMAT_DUMMY_PARTS, so an unspecified format plays and prints as default speed, 8
     * bits, no parity.
     */
    private static int formatOrDefault(int format) {
        return (format == -1 ? FORMAT_DUMMY_PARTS : format);
    }
    
    
    // ********************* 書き込み用ヘルパ・メソッド ********************* //
    public static String appendFormat(String s, int f) {
        // Returns a new string made of s and the describeFormat text; the caller's string is
        // unchanged, as Java strings are immutable.
        s += describeFormat(f);
        return s;
    }

    public static String appendFormatWith(String s, int f, String append) {
        s += describeFormat(f) + append;
        return s;
    }

    public static String describeFormat(int format) {
        // Worked example: 0x214 has speed bits 4 with bit 3 clear, giving "<1200", character bits
        // 0x10 giving ",6" and parity 0x200 giving "E>", so "<1200,6E>"; -1 becomes 0x30 and
        // prints "<*,8N>".
        format = formatOrDefault(format);
        // 速度
        String  sf = speedLabel(format);
        // 転送Bit数／パリティ
        String sf2 = bitsLabel(format);
        return sf + sf2;
    }

    /**
     * Unlike describeFormat this applies no -1 default: -1 prints as "<?" and "8:?>", and since
     * each helper masks its own bits, both arguments may be whole format codes.
     */
    public static String describeFormatParts(int baud, int bpc) {
        String  sf = speedLabel(baud);
        // 転送Bit数／パリティ
        String sf2 = bitsLabel(bpc);
        return sf + sf2;
    }

    private static String speedLabel(int baud) {
        // Only bit 3 and bits 0-2 matter; speed bits other than 1, 2 or 4 print "*" because
        // playback then uses defaultSpeed.
        if (baud == -1) return "<?";
        if ((baud & FORMAT_SPEED) == FORMAT_SYNC) {
            switch (baud & 7) {
            case 4: return "<1200";
            case 2: return "<600";
            case 1: return "<300";
            case 0:
            default:return "<*";
            }
        }
        // The x2 labels show double the rate of the same speed bits, e.g. bits 2 print "<x2:1200"
        // where normal speed prints "<600".
        switch (baud & 7) {
        case 4: return "<x2:2400";
        case 2: return "<x2:1200";
        case 1: return "<x2:600";
        case 0:
        default:return "<x2:*";
        }
    }

    private static String bitsLabel(int bpc) {
        // Builds the closing half of the label, ending in ">" to pair with speedLabel's "<"; its
        // character and parity decoding matches setupTiming.
        if (bpc == -1) return "8:?>";
        String sf2;
        switch (bpc & FORMAT_BPC_MASK) {
        case 0x20: sf2 = ",7"; break;
        case 0x10: sf2 = ",6"; break;
        case 0x00: sf2 = ",5"; break;
        case FORMAT_BPC_MASK:
        default:sf2 = ",8";
        }
        switch (bpc & FORMAT_PARITY_MASK) {
        case 0x100: sf2 += "O>"; break;
        case 0x200: sf2 += "E>"; break;
        case 0x000:
        default:sf2 += "N>";
        }
        return sf2;
    }

    public static String describeArray(int[] key, int len) {
        // Wraps Log.dump(key, len) in " [" and "]", with a leading space so it can be appended to
        // other text.
        return new StringBuffer(" [").append(Log.dump(key, len))
            .append("]").toString();
    }

    public static String bracket(String label) {
        return new StringBuffer(" [").append(label).append("]").toString();
    }

    public static String describeRange(int from, int to){
        // A negative end prints "????" in its place; otherwise to is exclusive, so the shown end
        // is to - 1, e.g. from 0x10 and to 0x20 show 0x10 and 0x1F in Log.toHex form.
        if (to < 0) {
            return new StringBuffer(" [").append(Log.toHex(from, 2))
                .append("-????]").toString();
        }
        return new StringBuffer(" [").append(Log.toHex(from, 2))
                .append("-").append(Log.toHex(to - 1, 2)).append("]").toString();
    }
    
    public static String describeRangeOffset(int from, int to, int offset) {
        // to is exclusive, so it is decremented first; the parenthesised value is that inclusive
        // end plus offset, marked with "?"; e.g. from 0, to 0x10, offset 0x100 show 0x0F and
        // 0x10F.
        to--;
        return new StringBuffer(" [").append(Log.toHex(from, 2))
            .append("-").append(Log.toHex(to, 2))
            .append("(").append(Log.toHex(to + offset, 2))
            .append("?)]").toString();
    }

    public static String describeBytes(int nbytes) {
        // The count is followed directly by "byte)", with no space before the unit.
        return new StringBuffer(" (").append(nbytes)
            .append("byte)").toString();
    }

    public static String describeBytesPlus(int nbytesNunk, int nbytesKnown) {
        // Shows the two counts as a sum, e.g. 3 and 12 give " (3 + 12byte)".
        return new StringBuffer(" (").append(nbytesNunk).append(" + ")
            .append(nbytesKnown).append("byte)").toString();
    }

    // ********************* 書き込み・保持 ********************* //
    // イベント列（種別, パラメータ）
    private int[][]     segments;
    /**
     * Number of used entries in segments; the array may be longer, so loops must stop here rather
     * than at segments.length.
     */
    private int         segmentCount;

    /**
     * Label texts in insertion order; a LABEL event's parameter is its index here.
     */
    private String[]    labels;
    private int         labelCount;

    /**
     * Each title is a four-slot array: 0 the name from addTitle, 1 the text built by
     * appendTitleText, 2 the setTitleSubtext value, 3 the setTitleNote value; slots 1 to 3 stay
     * null until set.
     */
    private String[][]  titles;
    private int         titleCount;

    /**
     * Parallel arrays indexed by block number, the parameter of a DATA event; allocateBlocks and
     * the grow step in finishRecord keep all five the same length.
     */
    private int[][]     blocks;
    private String[]    blockNames;
    private String[]    blockTypes;
    private String[]    blockLabels;
    private long[]      blockTimes;
    private int         blockCount;

    // ********************* 書き込み用バッファ ********************* //
    private int[]       buffer;
    /**
     * Write position in buffer, or -1 while no record is open; startRecord, write and finishRecord
     * all test it.
     */
    private int         pos;
    /**
     * Hold startRecord's baud, parts and startTime arguments until finishRecord files them as the
     * block's type, label and time.
     */
    private String      recordName;
    private String      recordType;
    private long        recordId;

    // ********************* 再生用ワーキングエリア ********************* //
    private int         segmentIndex;
    /**
     * Cursor state set by processSegment, moveTo and advanceSegment; in waveform mode currentTitle
     * and currentBlock follow the playing segment while titleStart and stepBlock may run ahead of
     * it.
     */
    private int         currentTitle;
    private int         currentBlock;
    /**
     * Index of the next byte of the current block; equals the block length once the block is used
     * up.
     */
    private int         blockPos;
    /**
     * Sum of the timing parameters passed since the last moveTo or TITLE, both of which reset it.
     */
    private int         accumLength;
    // タイトル内のブロック番号
    private int         sectionCount;

    // 状態フラグ
    private int         status;

    /**
     * Status mask from the constructor; toText prints a block name only when an event whose bit is
     * in this mask came before it.
     */
    private int mode;
    /**
     * Last code given to setFormat, setFormatBits or setFormatParts; -1 until one is called.
     */
    private int lastFormat = -1;
    /**
     * Speed factor from prepareRead, used by setupTiming when a format's speed bits are not 1, 2
     * or 4.
     */
    private int defaultSpeed;

    /**
     *  新規作成用コンストラクタ
     */
    public CassetteTapeCodec() {
        // 0xff makes toText list every data block.
        this(0xff);
    }

    /**
     *  新規作成用コンストラクタ
     */
    public CassetteTapeCodec(int mask) {
        mode = mask;
        // Initial capacities of 32 events, 16 labels, titles and blocks, and a 65536-entry write
        // buffer; each grows when full.
        segments = new int[32][];
        labels = new String[16];
        titles = new String[16][];
        allocateBlocks(16);
        buffer = new int[65536];
        // No record is open until startRecord.
        pos = -1;
        segmentIndex = 0;
        currentTitle = 0;
        sectionCount = 0;
        currentBlock = 0;
        blockPos = 0;
        segmentCount = 0;
        labelCount = 0;
        titleCount = 0;
        blockCount = 0;
    }

    private void addEvent(int evtype, int param) {
        // 必要なら segments を grow(32)
        if (segmentCount == segments.length) {
            // Grows by 32 slots, copying the existing rows; the rows themselves are shared, not
            // copied.
            int[][] tmp = segments;
            segments = new int[segmentCount + 32][];
            System.arraycopy(tmp, 0, segments, 0, segmentCount);
        }
        // Slot 0 holds the event code and slot 1 its parameter.
        segments[segmentCount] = new int[]{evtype, param};
        segmentCount++;
    }

    private void addOrMergeEvent(int evtype, int param) {
        // Only the last event is checked, so runs of one kind merge only when nothing else was
        // recorded between them; e.g. addTimingA(100) then addTimingA(50) leave one BLANK of 150.
        int i = segmentCount - 1;
        if (i >= 0 && segments[i][0] == evtype) {
            segments[i][1] += param;
        }
        else {
            addEvent(evtype, param);
        }
    }

    /**
     *  ラベルの追加
     */
    public final void addLabel(String lab) {
        // 必要なら labels を grow(16)
        if (labelCount == labels.length) {
            // Grows in steps of 16; labelCount is the next free index.
            String[] tmp = labels;
            labels = new String[labelCount + 16];
            System.arraycopy(tmp, 0, labels, 0, labelCount);
        }
        labels[labelCount] = lab;
        // The LABEL event refers to the label by index, so labelCount is incremented only after
        // both uses.
        addEvent(LABEL, labelCount);
        labelCount++;
    }

    /**
     *  タイトルの開始
     */
    public final void addTitle(String title) {
        // 必要なら titles を grow(16)
        if (titleCount == titles.length) {
            String[][] tmp = titles;
            titles = new String[titleCount + 16][];
            System.arraycopy(tmp, 0, titles, 0, titleCount);
        }
        // A fresh four-slot entry; later appendTitleText, setTitleSubtext and setTitleNote calls
        // all target this newest title.
        titles[titleCount] = new String[4];
        titles[titleCount][0] = title;
        addEvent(TITLE, titleCount);
        titleCount++;
    }

    /**
     *  タイトルに追記
     */
    public final void appendTitleText(String title) {
        // Ignored before the first addTitle; otherwise the text is joined onto slot 1 of the
        // newest title with no separator.
        if (titleCount == 0) return;
        if (titles[titleCount - 1][1] == null) {
            titles[titleCount - 1][1] = title;
            return;
        }
        titles[titleCount - 1][1]  = new StringBuffer().append(titles[titleCount-1][1]).append(title).toString();
    }

    /**
     *  個別データの仕様の記録
     */
    public final void setTitleSubtext(String subtext) {
        if (titleCount == 0) return;
        // Replaces any earlier value; ignored before the first addTitle.
        titles[titleCount-1][2] = subtext;
    }
    
    /**
     *  備考の記録
     */
    public final void setTitleNote(String note) {
        if (titleCount == 0) return;
        titles[titleCount - 1][3] = note;
    }

    // ********************* 同時書き込み不可 ********************* //
    private void allocateBlocks(int size) {
        blocks = new int[size][];
        blockNames = new String[size];
        blockTypes = new String[size];
        blockLabels = new String[size];
        blockTimes = new long[size];
    }

    /**
     * 新しいデータブロックの開始を宣言します
     */
    public final void startRecord(String baud, String parts, long startTime) {
        // A second startRecord while a record is open is ignored, so the first record's name,
        // label and time stay.
        if (this.pos >= 0) return;  // 開始済または同時書き込みは不可
        // Restarting at 0 reuses buffer: bytes of earlier records are overwritten, and
        // finishRecord copies out only the first pos entries.
        this.pos = 0;
        this.recordName = baud;
        this.recordType = parts;
        this.recordId = startTime;
    }

    /**
     * 逐次的にバイトデータを書き込みます
     * 
     * @param value バイトデータ
     */
    public final void write(int value) {
        // Values are stored as given, with no masking to a byte.
        if (this.pos == -1) return;  // 開始前または終了済
        if (pos == buffer.length) {
            int[] tmp = this.buffer;
            // Grows by 32768 entries when full.
            this.buffer = new int[pos + 32768];
            System.arraycopy(tmp, 0, buffer, 0, pos);
        }
        this.buffer[pos++] = value;
    }

    /**
     * データブロックの終了を宣言します
     * 
     * @param nextParts ブロック名
     */
    public final void finishRecord(String nextParts) {
        if (this.pos == -1) return;  // 開始前または終了済
        String blockName = nextParts;
        String blockType = this.recordName;
        long   blockTime = this.recordId;
        int[] src = this.buffer;
        int size = this.pos;
        String blockLabel = this.recordType;
        // The record is closed before the empty check, so an empty record is dropped with no DATA
        // event and the next startRecord begins afresh.
        this.pos = -1;
        // 空のブロックは登録しない
        if (size == -1 || size == 0) return;
        // Exact-size copy, so buffer can be reused for the next record.
        int[] newBlock = new int[size];
        for (int i = 0; i < size; i++)
            newBlock[i] = src[i];
        if (newBlock.length == 0) return;
        // 必要なら blocks を grow(16)
        if (blockCount == blocks.length) {
            // When full, all five parallel arrays are reallocated together 16 larger and their
            // entries copied across.
            int tmp[][] = blocks;
            String[] stmp = blockNames, stmp2 = blockTypes, stmp3 = blockLabels;
            long  ltmp[] = blockTimes;
            allocateBlocks(blockCount + 16);
            for (int i = 0; i < blockCount; i++){
                blocks[i] = tmp[i];
                blockNames[i] = stmp[i];
                blockTypes[i] = stmp2[i];
                blockLabels[i] = stmp3[i];
                blockTimes[i] = ltmp[i];
            }
        }
        // 登録
        blocks[blockCount] = newBlock;
        blockNames[blockCount] = blockName;
        blockTypes[blockCount] = blockType;
        blockLabels[blockCount] = blockLabel;
        // 同じ内容の文字列が既にあれば、そのインスタンスを共有する
        if(blockLabel != null){
            // Stops early if this exact instance is already stored; otherwise the first earlier
            // equal string replaces the new reference, so blocks with equal labels share one
            // String.
            for (int i=0; i<blockCount && blockLabel!=blockLabels[i]; i++) {
                if (blockLabel.equals(blockLabels[i])) {
                    blockLabels[blockCount] = blockLabels[i];
                    break;
                }
            }
        }
        blockTimes[blockCount] = blockTime;
        // The DATA event's parameter is the block index, used by read, stepTo and the progress
        // getters.
        addEvent(DATA, blockCount);
        blockCount++;
    }

    /**
     * データブロックの書き込み完了で呼び出します
     * <p>
     * finishRecord(null) と同じです
     */
    public final void close() {
        // Files the open record with a null block name, which getBlockName will then return.
        finishRecord(null);
    }

    /**
     *  インデックスの記録
     */
    public final void addGap(int count) {
        // Unlike the timing runs, gaps are never merged, so each call adds its own INDEX event.
        addEvent(INDEX, count);
    }

    /**
     *  一定間隔のパルス系列－Aの記録
     */
    public final void addTimingA(int code) {
        // -1 is turned into 4800 before merging, so an unspecified run still adds 4800 to an
        // adjacent run of the same kind; addTimingB and addTimingC behave alike.
        addOrMergeEvent(BLANK, speedOrDefault(code));
    }

    /**
     *  一定間隔のパルス系列－Bの記録
     */
    public final void addTimingB(int code) {
        addOrMergeEvent(SPACE, rateOrDefault(code));
    }

    /**
     *  一定間隔のパルス系列－Cの記録
     */
    public final void addTimingC(int code) {
        addOrMergeEvent(MARK, baudOrDefault(code));
    }

    /**
     *  転送フォーマットの変更
     */
    public final void setFormat(int code) {
        // The code is stored as given, including -1, which playback treats as FORMAT_DUMMY_PARTS.
        lastFormat = code;
        addEvent(USART, code);
    }

    /**
     *  転送フォーマットのビット群の変更
     */
    public final void setFormatBits(int parts) {
        // Worked example: 0x120 keeps character bits 0x20 and parity 0x100 and gets speed 2,
        // giving 0x122 (600, 7 bits, odd); -1 becomes 0x32 (600, 8 bits, no parity).
        if (parts == -1) parts = 0x30;
        // 下位4bitは 0x02 に固定
        parts = 0x02 | (parts & 0xff0);
        lastFormat = parts;
        addEvent(USART, parts);
    }
    
    private static final int FORMAT_DUMMY_CODE = -1;

    /**
     * 転送フォーマットのビット群の変更
     * <p>
     * すべて -1 の場合は -1 を記録します
     * 
     * @param baud 速度のビット群（下位4bit）
     * @param parts 転送Bit数のビット群
     * @param nextParts パリティのビット群
     */
    public final void setFormatParts(int baud, int parts, int nextParts) {
        // Each missing part defaults to 0x30 and is then masked to its own nibble: as speed that
        // is 0 (defaultSpeed), as character bits 0x30 (8 bits), as parity 0 (none).
        int code = FORMAT_DUMMY_CODE;
        if (baud != -1 || parts != -1 || nextParts != -1) {
            baud = baud != -1 ? baud : FORMAT_DUMMY_PARTS;
            parts = parts != -1 ? parts : FORMAT_DUMMY_PARTS;
            nextParts = nextParts != -1 ? nextParts : FORMAT_DUMMY_PARTS;
            // Worked example: baud 4, parts -1 and nextParts 0x200 give 0x4 | 0x30 | 0x200 =
            // 0x234, that is 1200, 8 bits, even parity.
            code = (baud & 0x0F) | (parts & 0xF0) | (nextParts & 0xF00);
        }
        lastFormat = code;
        addEvent(USART, code);
    }

    /**
     *  転送フォーマットの取得
     */
    public final int getFormat() {
        return lastFormat;
    }

    /**
     *  内容の一覧テキストを作成
     */
    public final String toText() {
        // Walks the event list once; matched collects the status bits of events seen since the
        // last DATA and decides whether that block's name is printed.
        int mask = mode;
        StringBuffer sb = new StringBuffer();
        // Starts at 0x80 so that with the default mode 0xff the first block is listed even with no
        // event before it.
        int matched = 0x80;
        // Width for padding title numbers, from Log.digits on the title count.
        int digit = Log.digits(titleCount);
        for (int i = 0; i < segmentCount; i++) {
            int op = segments[i][0];
            int param = segments[i][1];
            // Reset on every event, so DATA lines always use one tab; the TITLE branch's choices
            // only affect its own lines.
            String tab1 = ("\t");
            String tab2 = ("\t\t");
            switch (op) {
            case LABEL:
                sb.append(labels[param]).append("\n");
                break;
            case TITLE:
                // Mode 0 indents titles by a tab and their text by two; any other mode puts titles
                // at the margin and text one tab in. Numbers are shown from 1, so parameter 0
                // prints as #1.
                if (mask == 0) {
                    tab1 = ("\t#");
                    tab2 = ("\t\t");
                }
                else {
                    tab1 = ("#");
                    tab2 = ("\t");
                }
                sb.append(tab1).append(Log.padNumber(param + 1, digit)).append(" : ")
                .append(titles[param][0]).append("\n");
                if (titles[param][1] != null) {
                    sb.append(Log.indent(titles[param][1], tab2)).append("\n");
                }
                matched |= STATUS_TITLE;
                break;
            case DATA:
                // Worked example: with mode STATUS_TITLE only the first block after each title is
                // listed, since the title adds 0x20 while the previous DATA left only 0x01; mode 0
                // lists no blocks.
                if ((matched & mask) > 0) {
                    sb.append(tab1).append(blockNames[param])
                        .append("\n");
                }
                // After a block only the TAPEMARK bit remains, so back-to-back blocks are listed
                // only when the mode includes 0x01.
                matched = 0x01;
                break;
            case INDEX:
                // Gap and timing events add the status bit that playback would set for them; USART
                // events add nothing.
                matched |= STATUS_GAP;
                break;
            case BLANK:
                matched |= STATUS_SPACE;
                break;
            case SPACE:
                matched |= STATUS_MARK;
                break;
            case MARK:
                matched |= STATUS_DATA;
                break;
            default:
            }
        }
        return sb.toString();
    }

    // ********************* 読み取り用 ********************* //
    /**
     *  タイトル一覧文字列の取得
     */
    public final String[] getTitles() {
        // Returns a new array holding only the names, in title order.
        String[] names = new String[titleCount];
        for (int i = 0; i < titleCount; i++) {
            names[i] = titles[i][0];
        }
        return names;
    }

    /**
     *  現在のタイトル文字を取得
     */
    public final String getTitleName() {
        // In waveform mode titleStart is the title the look-ahead reached, which may be later than
        // the one playing; byte mode uses currentTitle.
        int idx = tables != null ? titleStart : currentTitle;
        return getTitleField(idx, 0);
    }

    /**
     *  現在のサブテキストを取得
     */
    public final String getTitleSubtitle() {
        int idx = tables != null ? titleStart : currentTitle;
        // Slot 1 is the text built by appendTitleText.
        return getTitleField(idx, 1);
    }

    /**
     *  現在の仕様を取得
     */
    public final String getTitleSpec() {
        int idx = tables != null ? titleStart : currentTitle;
        // Slot 2 is the setTitleSubtext value.
        return getTitleField(idx, 2);
    }
    
    /**
     *  現在の備考を取得
     */
    public final String getTitleNote() {
        int idx = tables != null ? titleStart : currentTitle;
        // Slot 3 is the setTitleNote value.
        return getTitleField(idx, 3);
    }
    
    /**
     * サブメソッド 現在のタイトルの指定値を取得
     */
    private String getTitleField(int number, int fieldNo) {
        // An index past the last title falls back to the last one.
        if (number >= titleCount)
            number = titleCount - 1;
        return titles[number][fieldNo];
    }

    /**
     *  現在のタイトル番号を取得
     *  <br>0始まりではない
     */
    public final int getTitleNumber() {
        // One-based, while titleStart and currentTitle are zero-based.
        return (tables != null ? titleStart + 1 : currentTitle + 1);
    }

    /**
     *  タイトル内のブロック番号を取得
     */
    public final int getBlockRun() {
        // Position of the current block within its title, counted from 1 on each DATA and reset to
        // 0 by each TITLE.
        return (tables != null ? blockRun : sectionCount);
    }
    
    /**
     *  再生経過の取得（表示用パーセント）
     *  @return 途中では 1 から 99 までに収まる百分率
     */
    public final int getProgress() {
        // In waveform mode the first byte is loaded as soon as a block starts, so blockPos is
        // already 1 there; that is why positions 0 and 1 both report 0.
        if (this.tables == null) {
            return computeProgress();
        }
        if (blockPos == blocks[currentBlock].length) {
            return 100;
        } else if (blockPos <= 1) {
            return 0;
        }
        // Positions in between are clamped to 1..99 so only the block's ends report 0 or 100; e.g.
        // 3 of 1000 bytes computes 0 and reports 1, 999 of 1000 reports 99.
        int progress = (blockPos * 100/ blocks[currentBlock].length);
        if (progress == 0) progress = 1;
        if (progress == 100) progress = 99;
        return progress;
    }
    
    private int computeProgress() {
        // Byte-mode variant, also used negated by skipAhead; 0 only before the first byte of a
        // block is read.
        if (blockPos == 0) {
            return 0;
        } else if (blockPos == blocks[currentBlock].length) {
            return 100;
        } else {
            int progress = (blockPos * 100/ blocks[currentBlock].length);
            if (progress == 0) progress = 1;
            if (progress == 100) progress = 99;
            return progress;
        }
    }

    /**
     *  現在のブロック名を取得
     */
    public final String getBlockName() {
        // stepBlock is the block the look-ahead reached, which may differ from the block being
        // played.
        return (tables != null ? blockNames[stepBlock] : blockNames[currentBlock]);
    }

    /**
     * １バイト読み取り
     * <br>波形テーブル設定時は波形の１サンプルを返す
     */
    public final int read(){
        // Waveform mode returns one sample per call instead of one byte.
        if (tables != null) return readCas2Wav();
        // The cursor must already be on a DATA segment, placed by selectTitle, seekTitle or a
        // previous read.
        int value = blocks[currentBlock][blockPos];
        blockPos++;
        // ブロックが終り？
        if (blockPos == blocks[currentBlock].length) {
            // At a block's end moveTo skips to the next DATA event, wrapping to the tape start and
            // setting status bits on the way, so the next read continues there.
            moveTo(segmentIndex + 1);
        }
        return value;
    }

    /**
     * 波形の１サンプルを生成
     */
    private int readCas2Wav() {
        // 頭出し後の無音
        if (pendingCount >= 0) {
            // pendingCount counts down to -1, so a value of n emits n + 1 silent samples before
            // any segment is touched.
            pendingCount--;
            return pendingValue;
        }
        // 音を出すセグメントまで進める
        if (remaining == -1) {
            // remaining == -1 means nothing is sounding; events are applied in order until one
            // produces sound, and the cursor advances past each of the rest.
            for (;;) {
                int param = segments[segmentIndex][1];
                boolean sound = false;
                boolean format = false;
                switch (segments[segmentIndex][0]) {
                case TITLE:
                    currentTitle = param;
                    titleStart = param;
                    sectionCount = 0;
                    blockRun = 0;
                    // statusMask lacks the title bit when stepTo's look-ahead has already passed
                    // this title.
                    status |= STATUS_TITLE & statusMask;
                    // With param -1 the shared format step below restores FORMAT_DUMMY_PARTS at
                    // each title.
                    param = -1;
                    format = true;
                    break;
                case INDEX:
                    status |= STATUS_GAP;
                    break;
                case BLANK: {
                    status |= STATUS_SPACE;
                    int length = speedOrDefault(param);
                    // Every 4 units of length add lenA samples and bit 1 adds lenC; e.g. 4800 with
                    // lenA 40 gives 1200 * 40 - 1 = 47999, i.e. 48000 silent samples. Lengths
                    // below 4 with bit 1 clear give -1 and are skipped.
                    remaining = ((length >>> 2) * lenA) + (((length & 2) >>> 1) * lenC) - 1;
                    sound = remaining != -1;
                    break;
                }
                case SPACE:
                    status |= STATUS_MARK;
                    // Counts whole passes of tableA: rate >>> shiftA passes, minus one because the
                    // run ends when the count reaches -1.
                    remaining = (rateOrDefault(param) >>> shiftA) - 1;
                    sound = remaining != -1;
                    break;
                case MARK:
                    status |= STATUS_DATA;
                    // For n = baud >>> shiftB, tableB plays n / 2 times (rounded down), then
                    // tableC once only if n is odd; e.g. n = 5 gives two tableB passes and tableC,
                    // n = 4 just two tableB passes.
                    remaining = (baudOrDefault(param) >>> shiftB) - 1;
                    sound = remaining != -1;
                    break;
                case USART:
                    format = true;
                    break;
                case DATA:
                    // Counts blocks within the title from 1; blockRun is set to match so the
                    // display position catches up with playback.
                    blockRun = ++sectionCount;
                    currentBlock = param;
                    stepBlock = param;
                    blockPos = 0;
                    status |= STATUS_TAPEMARK & statusMask;
                    // The look-ahead's bits are re-enabled so that later blocks and titles report
                    // normally.
                    statusMask |= STATUS_TAPEMARK | STATUS_TITLE;
                    // remaining counts bytes still to load; loadBits takes the first at once, and
                    // the segment ends when it is called once more past the last byte.
                    remaining = blocks[currentBlock].length;
                    loadBits();
                    sound = true;
                    break;
                default:
                    break;
                }
                // A sounding segment always starts at the beginning of its table.
                if (sound) {
                    tableIndex = 0;
                    break;
                }
                if (format) {
                    // Runs for TITLE and USART only; after a TITLE param is -1, so the default
                    // format returns and the tables are chosen again.
                    formatCode = formatOrDefault(param);
                    setupTiming();
                }
                advanceSegment();
            }
        }
        int value;
        // Produces one sample from the segment that is sounding.
        switch (segments[segmentIndex][0]) {
        case BLANK:
            value = pendingValue;
            remaining--;
            break;
        case SPACE:
            value = tableA[tableIndex++];
            if (tableIndex == tableA.length) {
                tableIndex = 0;
                remaining--;
            }
            break;
        case MARK:
            // tableB repeats while the count is above 0, taking two counts per pass.
            if (remaining > 0) {
                value = tableB[tableIndex++];
                if (tableIndex == tableB.length) {
                    tableIndex = 0;
                    remaining -= 2;
                }
                break;
            }
            // Reached only when the count ends at exactly 0; one tableC pass then ends the run.
            value = tableC[tableIndex++];
            if (tableIndex == tableC.length) {
                remaining = -1;
            }
            break;
        default:
            // DATA: the table for the current bit is played whole; then the next bit is taken from
            // bitBuffer, LSB first, and after the last bit loadBits frames the next byte or ends
            // the block.
            value = currentTable[tableIndex++];
            if (tableIndex == currentTable.length) {
                if (--bitsLeft == 0) {
                    loadBits();
                } else {
                    bitBuffer >>>= 1;
                    currentTable = bitTables[bitBuffer & 1];
                }
                tableIndex = 0;
            }
            break;
        }
        // A finished run moves the cursor on, so the next call searches for the next sounding
        // segment.
        if (remaining == -1) {
            advanceSegment();
        } else {
            // segmentPos follows the playing segment on every sample, replacing any position left
            // by stepTo's look-ahead.
            segmentPos = segmentIndex;
        }
        return value;
    }

    /**
     * 次のセグメントへ進める（末尾なら先頭に戻す）
     */
    private void advanceSegment() {
        // Wrapping past the last event resets the title and block counters and flags
        // STATUS_REWIND, so the tape plays again from its start.
        if (++segmentIndex == segmentCount) {
            segmentIndex = 0;
            currentTitle = 0;
            titleStart = 0;
            sectionCount = 0;
            blockRun = 0;
            currentBlock = 0;
            stepBlock = 0;
            status |= STATUS_REWIND;
        }
        // Keeps the skip and fast-forward position in step with the cursor.
        segmentPos = segmentIndex;
    }

    /**
     * 
     * タイトル番号を直接指定してリセット
     * @param title        開始するタイトル（1から）
     * @exception ToolException 再生を開始できない場合
     */
    public final void selectTitle(int title) throws ToolException {
        // 波形テーブルは使わない
        tables = null;
        // 初期化不足を通知
        if (blockCount == 0) {
            // Dropping the tables first switches to byte mode, so read() returns bytes afterwards.
            throwError("No Data");
        }
        // Key = n 番目を seek
        if (findTitle(title)) {
            // findTitle returns true when the title is missing or has no data block before the
            // next title.
            throw new ToolException("CassetteTape", "Titlt/Data Not Found", new StringBuffer("Title No.").append(title).toString());
        }
    }

    /**
     * ブロックをスキップ
     * @return スキップした場合は残りのバイト数、残りが多い場合は進捗の負値、
     *         スキップできない場合は 0
     */
    public final int skipAhead() {
        // Returns the bytes skipped, 0 when skipping is not allowed here, or the negated progress
        // when more than 16 bytes remain.
        if (tables != null) return skipCas2Wav();
        // ブロックの先頭なら、直前がデータブロックの場合だけ続ける
        if (blockPos == 0) {
            // At a block start the skip is allowed only if the nearest earlier event other than
            // USART is another DATA, or if there is none; any other event returns 0.
            int check = segmentIndex - 1;
            while (check >= 0) {
                if (segments[check][0] == USART)
                    check--;
                else if (segments[check][0] == DATA)
                    break;
                else
                    return 0;
            }
        }
        // Bytes left in this block plus any directly following blocks (USART events between them
        // are passed over) must total at most 16.
        int size = blocks[currentBlock].length - blockPos;
        int check = segmentIndex;
        for(;;){
            // 残りが多ければスキップしない
            if (size > 16) {
                // Negative, so the caller can tell this case from a performed skip.
                return -computeProgress();
            }
            check++;
            // 再生終了？
            if (check == segmentCount) {
                // Running off the end wraps to segment 0, from which moveTo finds the first block.
                check = 0;
                break;
            }
            int op = segments[check][0];
            if (op == USART) {
                continue;
            }
            // 続くデータブロックも加算
            if (op == DATA) {
                // Worked example: 10 bytes left, then USART, a 5-byte DATA and a MARK give 15;
                // moveTo then starts at the MARK and 15 is returned.
                size += blocks[segments[check][1]].length;
                continue;
            }
            break;
        }
        // 次の位置へ移動
        moveTo(check);
        // moveTo has already placed the cursor on the next DATA event after the skipped blocks.
        return size;
    }

    /**
     * 波形再生時のブロックスキップ
     */
    private int skipCas2Wav() {
        int size;
        // Allowed only while the position is on a DATA segment with at most 16 bytes left; the
        // segment after the cursor then becomes the stepTo target.
        if (segments[segmentPos][0] == DATA
                && (size = blocks[currentBlock].length - blockPos) <= 16) {
            // stepTo handles the segments after the current one, wrapping at the end.
            stepTo(segmentIndex + 1 == segmentCount ? 0 : segmentIndex + 1);
            return size;
        }
        return 0;
    }

    /**
     * タイトルの頭出し
     * <br>見つからなければ最初のタイトルへ
     *
     * @param title 開始するタイトル（1から）
     */
    public final void seekTitle(int title) {
        // タイトル指定番号を決定
        if (tables != null) {
            // Waveform mode falls back to title 1 inside seekTitleOrFirst.
            seekTitleOrFirst(title);
        } else {
            // Falls back to title 1; the result of that second search is not checked.
            if (findTitle(title)){
                findTitle(1);
            }
        }
    }
    
    /**
     * タイトルを検索して最初のデータブロックへ移動
     * @param key タイトル番号（1から）
     * @return 見つからなければ true
     */
    private boolean findTitle(int key){
        // Converts the one-based title number to the zero-based TITLE parameter.
        key --;
        for(;;){
            // タイトル指定を検索
            for (segmentIndex = 0; segmentIndex < segmentCount;) {
                // segmentIndex is the loop variable, so the cursor ends on the matching TITLE or
                // at segmentCount.
                if (segments[segmentIndex][0] == TITLE
                && segments[segmentIndex][1] == key) break;
                segmentIndex++;
            }
            // 指定が無い？
            if (segmentIndex == segmentCount ) {
                return true;
            }
            // 移動
            while (segmentIndex < segmentCount) {
                // processSegment applies each event from the TITLE on, so status and format
                // reflect the path taken; it returns true at the first DATA.
                if (processSegment()) {
                    return false;
                }
                // Another TITLE before any DATA means the requested title holds no blocks.
                if (currentTitle != key) {
                    return true;
                }
                segmentIndex++;
            }
            // 再生終了
            return true;
        }
    }
    
    /**
     * 指定の状態になるまで先へ進める
     * 
     * @param mask 待機する状態のビットマスク
     */
    public final void waitForStatus(int mask) {
        if (tables != null) {
            // In waveform mode the mask argument is not consulted: stop points were fixed by the
            // mask given to prepareRead and stored in nextSegment.
            statusMask = 0xFF;
            // 現在のタイトルを記録
            int oldTitle= titleStart;
            int oldBlockRun = blockRun;
            int oldBlock = stepBlock;
            // Jumps to the precomputed target for the current position; the title and block flags
            // are then cleared if the jump stayed within them.
            stepTo(nextSegment[segmentPos]);
            // タイトルが変化していない？
            if (titleStart == oldTitle) {
                // タイトルは変化しなかった
                status &= ~STATUS_TITLE;
            }
            // ブロックが変化していない？
            if (blockRun == oldBlockRun && stepBlock == oldBlock) {
                // ブロックは変化しなかった
                status &= ~STATUS_TAPEMARK;
            }
            // 頭出し後の無音
            pendingCount = (9600 * lenA  >>> 2) - 1;
            return;
        }
        int oldTitle = currentTitle;
        // Each pass moves to the next data block; status is not cleared first, so a bit already
        // set before the call stops the loop after one move.
        while (true) {
            moveTo(segmentIndex + 1);
            if ((status & mask) > 0) {
                break;
            }
        }  
        // タイトルが変化していない？
        if (currentTitle == oldTitle) {
            // The OR sets both bits and the XOR then removes the title bit, leaving STATUS_GAP set
            // and STATUS_TITLE clear.
            status |= STATUS_TITLE | STATUS_GAP;
            status ^= STATUS_TITLE;
        }   
    }

    /**
     * 現在のタイトルの先頭、または前のタイトルへ戻る
     */
    public final void previousTitle() {
        if (tables != null) {
            statusMask = 0xFF;
            // 現在のタイトルを記録
            int oldTitle = titleStart;
            // blockRun == 1 with blockPos at most 1 means the first byte of the title's first
            // block is still playing, which counts as being at the title's start.
            int oldBlockRun = blockRun;
            int oldBlock = stepBlock;
            // タイトルの先頭であれば前のタイトルへ
            int no = (blockRun == 1 && blockPos <= 1) ?
                titleStart - 1 : titleStart;
            // 先頭より前なら最後のタイトルへ
            if (no < 0){
                // Stepping back from the first title wraps to the last.
                no = (titleCount - 1);
            }
            // seekTitleOrFirst takes a one-based number and falls back to title 1.
            seekTitleOrFirst(no+1);
            // タイトルが変化していない？
            if (titleStart == oldTitle) {
                // タイトルは変化しなかった
                status &= ~STATUS_TITLE;
            }
            // ブロックが変化していない？
            if (blockRun == oldBlockRun && stepBlock == oldBlock) {
                // ブロックは変化しなかった
                status &= ~STATUS_TAPEMARK;
            }
            // 頭出し後の無音
            pendingCount = (9600 * lenA  >>> 2) - 1;
            return;
        }
        // 現在のタイトルを記録
        int oldTitle= currentTitle;
        // タイトルの先頭であれば前のタイトルへ
        int no = (sectionCount == 1 && blockPos == 0) ? 
            currentTitle - 1 : currentTitle;
        // 先頭より前なら最後のタイトルへ
        if (no < 0) {
            no = titleCount - 1;
        }
        // タイトルNの先頭を検索
        int index;
        // Finds the TITLE event; if none matches, index ends at segmentCount and moveTo wraps to
        // segment 0.
        for (index = 0; index < segmentCount;) {
            if (segments[index][0] == TITLE) {
                if (segments[index][1] == no) break;
            }
            index++;
        }
        // Set before moveTo, which applies the TITLE event at index again and stops at its first
        // block.
        currentTitle = no;
        sectionCount = 0;
        moveTo(index);
        // タイトルが変化していない？
        if (currentTitle == oldTitle) {
            // When the TITLE was found, moveTo passed it and set its bit, so the XOR clears it
            // while STATUS_GAP is set.
            status = (status | STATUS_GAP) ^ STATUS_TITLE;
        }
    }

    /**
     * 指定位置から次のデータブロックまで移動
     *
     * @param destinationSegment 移動開始位置
     */
    private void moveTo(int destinationSegment) {
        // Starts at destinationSegment itself, applies each event through processSegment and stops
        // on the first DATA; the loop ends only if at least one DATA event exists.
        accumLength = 0;
        // 初期位置を設定
        segmentIndex = destinationSegment;
        for (;;) {
            // Reaching index 0, by a wrap or a direct move, resets the title and block counters
            // and flags STATUS_REWIND.
            if (segmentIndex == segmentCount) segmentIndex = 0;
            if (segmentIndex == 0) {
                // ファイル先頭に戻された？
                currentTitle = 0;
                sectionCount = 0;
                currentBlock = 0;
                status |= STATUS_REWIND;
            }
            // データブロックに到達？
            if (processSegment()) break;
            segmentIndex++;
        }
    }

    /**
     * 現在のセグメントを処理
     * 
     * @return データブロックなら true
     */
    private boolean processSegment() {
        // Byte-mode event handler shared by moveTo and findTitle: updates status, counters and
        // formatCode and reports whether the event is a data block.
        int param = segments[segmentIndex][1];
        // コード毎の処理
        switch (segments[segmentIndex][0]) {
        case LABEL:
            break;
        case TITLE:
            currentTitle = param;
            sectionCount = 0;
            status |= STATUS_TITLE;
            // Here a title sets formatCode to -1, while waveform mode applies FORMAT_DUMMY_PARTS.
            formatCode = -1;
            accumLength = 0;
            break;
        case DATA:
            // Counts blocks within the title from 1 and rewinds the byte position for read().
            sectionCount++;
            currentBlock = param;
            blockPos = 0;
            status |= STATUS_TAPEMARK;
            // ブロック受信可能状態
            return true;
        case USART:
            formatCode = formatOrDefault(param);
            break;
        case BLANK:
            status |= STATUS_SPACE;
            accumLength += speedOrDefault(param);
            break;
        case SPACE:
            status |= STATUS_MARK;
            accumLength += rateOrDefault(param);
            break;
        case MARK:
            status |= STATUS_DATA;
            accumLength += baudOrDefault(param);
            break;
        case INDEX:
            status |= STATUS_GAP;
            break;
        default:
        }
        return false;
    }

    /**
     * 各種フラグの取得
     * 
     * status のコピーを返答値とし、status をクリアする
     * 
     * @return status
     */
    public final int getStatus() {
        // Read-and-clear: each bit is reported once, by the first call after it was set.
        int tmp = status;
        status = 0;
        return tmp;
    }

    
    // ********************* 波形生成 ********************* //
    /**
     * 波形テーブル群の確保
     * 
     * @param bitLength    通常速度の 0/1 ビット用テーブル長
     * @param parityStep   x2 速度用テーブル長
     * @param solidBaud    x2 速度の終端用テーブル長
     * @return            テーブル配列
     */
    public static final int[][] createTables(int bitLength, int parityStep, int solidBaud) {
        // 確保
        int [][] tables = new int[14][];
        // 1200用
        tables[0] = new int[bitLength];
        // Tables 0 to 5 get the given lengths and start as zeros for the caller to fill; 6 to 13
        // are each twice their source, e.g. bitLength 20 gives 40 for tables 6 and 7 and 80 for 8
        // and 9.
        tables[1] = new int[bitLength];
        // 通常速度の終端用
        tables[2] = new int[parityStep];
        // x2:2400用
        tables[3] = new int[parityStep];
        tables[4] = new int[parityStep];
        // x2 速度の終端用
        tables[5] = new int[solidBaud];
        // 600用
        tables[6] = new int[tables[0].length << 1];
        tables[7] = new int[tables[1].length << 1];
        // 300用
        tables[8] = new int[tables[6].length << 1];
        tables[9] = new int[tables[7].length << 1];
        // x2:1200用
        tables[10] = new int[tables[3].length << 1];
        tables[11] = new int[tables[4].length << 1];
        // x2:600用
        tables[12] = new int[tables[10].length << 1];
        tables[13] = new int[tables[11].length << 1];
        // Tables 6 to 13 stay zero until fillTables copies the base tables into them.
        return tables;
    }

    /**
     * 基本テーブルを繰り返して低速用テーブルを作成
     * 
     * @param tables テーブル配列
     */
    public static final void fillTables(int [][] tables) {
        // 確保
        if (tables[6] == null)
            tables[6] = new int[tables[0].length << 1];
        // Any derived table that is missing is allocated at twice its source length first.
        if (tables[7] == null)
            tables[7] = new int[tables[1].length << 1];
        if (tables[8] == null)
            tables[8] = new int[tables[6].length << 1];
        if (tables[9] == null)
            tables[9] = new int[tables[7].length << 1];
        if (tables[10] == null)
            tables[10] = new int[tables[3].length << 1];
        if (tables[11] == null)
            tables[11] = new int[tables[4].length << 1];
        if (tables[12] == null)
            tables[12] = new int[tables[10].length << 1];
        if (tables[13] == null)
            tables[13] = new int[tables[11].length << 1];
        // 600用
        System.arraycopy(tables[0], 0, tables[6], 0, tables[0].length);
        // Each derived table holds two back-to-back copies of its source; 6 and 7 are filled
        // before 8 and 9, and 10 and 11 before 12 and 13, because the later ones copy the earlier.
        System.arraycopy(tables[0], 0, tables[6], tables[0].length, tables[0].length);
        System.arraycopy(tables[1], 0, tables[7], 0, tables[1].length);
        System.arraycopy(tables[1], 0, tables[7], tables[1].length, tables[1].length);
        // 300用
        System.arraycopy(tables[6], 0, tables[8], 0, tables[6].length);
        System.arraycopy(tables[6], 0, tables[8], tables[6].length, tables[6].length);
        System.arraycopy(tables[7], 0, tables[9], 0, tables[7].length);
        System.arraycopy(tables[7], 0, tables[9], tables[7].length, tables[7].length);
        // x2:1200用
        System.arraycopy(tables[3], 0, tables[10], 0, tables[3].length);
        System.arraycopy(tables[3], 0, tables[10], tables[3].length, tables[3].length);
        System.arraycopy(tables[4], 0, tables[11], 0, tables[4].length);
        System.arraycopy(tables[4], 0, tables[11], tables[4].length, tables[4].length);
        // x2:600用
        System.arraycopy(tables[10], 0, tables[12], 0, tables[10].length);
        System.arraycopy(tables[10], 0, tables[12], tables[10].length, tables[10].length);
        System.arraycopy(tables[11], 0, tables[13], 0, tables[11].length);
        System.arraycopy(tables[11], 0, tables[13], tables[11].length, tables[11].length);
    }

    /**
     * Waveform display state: the title, block index and block run that stepTo's look-ahead
     * reached, reported by the getters while tables is set.
     */
    private int     titleStart;
    private int     stepBlock;
    private int     blockRun;
 
    /**
     * 波形生成用の初期化とタイトルの頭出し
     * 
     * @param title        開始するタイトル（1から）
     * @param mask         早送りで止まるイベントの status ビットマスク
     * @param baud         速度指定が無い場合のテーブル倍率
     * @param tables       createTables() で作成したテーブル配列
     * @param pcCondition  未使用
     * @exception ToolException データが無いかタイトルが見つからない場合
     */
    public final void prepareRead(int title, int mask, int baud, int[][] tables, int pcCondition) throws ToolException {
        // Used by setupTiming when a format's speed bits are not 1, 2 or 4; only 1, 2 and 4 select
        // bit tables there.
        defaultSpeed = baud;
        // A non-null tables switches read(), skipAhead, seekTitle, waitForStatus, previousTitle
        // and the title and block getters to waveform mode.
        this.tables = tables;
        // Silence after a seek and BLANK runs emit this value.
        pendingValue = NULL;
        // 初期化不足を通知
        if (blockCount == 0) {
            throwError("No Data");
        }
        // 前処理：各セグメントから早送りした時の移動先を求める
        nextSegment = new int[segmentCount];
        // Builds nextSegment backwards: disposeNext carries each segment's target, trackMask says
        // the later neighbouring event stops fast-forward (its bitMasks bit is in mask), hasData
        // that a DATA lies later, hasTitle that the last event handled was a TITLE.
        int hasData = 0, trackMask = 0, hasTitle =0, disposeNext = 0;
        for (int it = segmentCount -1; it >= 0; it--){
            int op = segments[it][0];
            // LABEL and USART take the target of the events around them without changing the
            // state.
            if (op != LABEL && op != USART) {
                // The sounding event just before a TITLE gets the segment after it as target, so
                // fast-forward from the end of one title reaches the next title's first sound.
                if (hasTitle != 0) {
                    disposeNext = it + 1;
                    trackMask = (bitMasks[op] & mask) > 0 ? 1 : 0;
                    hasData = 0;
                    hasTitle = 0;
                }
                else {
                    // A stop event extends the run; the first earlier non-stop event sets the
                    // target to the run's start, provided a DATA follows.
                    if ((bitMasks[op] & mask) > 0){
                        trackMask = 1;
                    }
                    else {
                        if (trackMask != 0 && hasData != 0){
                            disposeNext = it + 1;
                        }
                        trackMask = 0;
                    }
                    if (op == DATA) {
                        hasData = 1;
                    }
                    else if (op == TITLE) {
                        hasTitle = 1;
                    }
                }
            }
            // Worked example, mask STATUS_SPACE: TITLE, BLANK, SPACE, MARK, DATA, BLANK, MARK,
            // DATA at 0 to 7 get targets 1, 5, 5, 5, 5, 0, 0, 0; fast-forward in the first block
            // lands on the BLANK at 5, in the last wraps to 0.
            nextSegment[it] = disposeNext;
        }
        // Key = n 番目を seek
        if (seekTitleIndex(title)) {
                    // Same exception text as selectTitle, carrying the requested number.
                    throw new ToolException("CassetteTape", "Titlt/Data Not Found", new StringBuffer("Title No.").append(title).toString());
        }
    } 
    
    /**
     * seekTitleIndex returns true when the title is missing.
     */
    private void seekTitleOrFirst(int no) {
        // 見つからなければ最初のタイトルへ
        if (seekTitleIndex(no)) {
            seekTitleIndex(1);
        }
    }
    
    /*
     * 波形生成時のタイトル頭出し
     * 見つからなければ true
     */
    private boolean seekTitleIndex(int index) {
        // Re-enables every status bit the look-ahead may have masked.
        statusMask = 0xFF;
        int key = index - 1;
        // seek & process n
        for (segmentIndex = 0; segmentIndex < segmentCount;) {
            segmentPos = segmentIndex;
            // The TITLE event is applied here because stepTo starts after the current segment and
            // would pass over it.
            if (segments[segmentIndex][0] == TITLE && (segments[segmentIndex][1]) == key) {
                currentTitle = segments[segmentIndex][1];
                titleStart = currentTitle;
                sectionCount = 0;
                blockRun = 0;
                status |= STATUS_TITLE;
                // Playback of a title starts from the FORMAT_DUMMY_PARTS format until a USART
                // event changes it.
                formatCode = formatOrDefault(-1);
                setupTiming();
                break;
            }
            segmentIndex++;
        }
        // 指定が無い？
        if (segmentIndex == segmentCount) {
            // On failure segmentIndex is left at segmentCount.
            return true;
        }
        // Applies events up to the title's first sounding segment and primes it.
        stepTo(segmentIndex);
        // (9600 * lenA >>> 2) - 1 gives 2400 * lenA silent samples, e.g. 96000 with lenA 40, the
        // same as a BLANK of length 9600.
        pendingCount = (9600 * lenA >>> 2) - 1;
        return false;
    }

    // 早送り先のセグメント位置
    private int[]       nextSegment;
    /**
     * Segment whose nextSegment target waitForStatus uses and which skipCas2Wav checks; follows
     * the cursor except after stepTo's look-ahead moved it to the next block.
     */
    private int         segmentPos;
    /**
     * Status bits readCas2Wav may still set for TITLE and DATA; the look-ahead clears the ones it
     * handled and the next DATA restores them.
     */
    private int         statusMask = 0xFF;
    // 指定位置まで処理を進める
    private void stepTo(int target) {
        // 音を出すセグメントまで移動先を進める
        while ((bitMasks[segments[target][0]] & 0x0F) <= 0) {
            // The target moves on to the first sounding event (BLANK, SPACE, MARK or DATA) at or
            // after it, wrapping at the end.
            target++;
            if (target == segmentCount) {
                target = 0;
            }
        }
        // Applies each event after the cursor up to and including target, as readCas2Wav's scan
        // does but with status bits unmasked.
        do {
            segmentIndex++;
            if (segmentIndex == segmentCount) {
                segmentIndex = 0;
                // A wrap resets the counters as advanceSegment does.
                currentTitle = 0;
                titleStart = 0;
                sectionCount = 0;
                blockRun = 0;
                currentBlock = 0;
                stepBlock = 0;
                status |= STATUS_REWIND;
            }
            segmentPos = segmentIndex;
            int param = segments[segmentIndex][1];
            // コード毎の処理
            switch (segments[segmentIndex][0]) {
            case TITLE:
                currentTitle = param;
                titleStart = param;
                sectionCount = 0;
                blockRun = 0;
                status |= STATUS_TITLE;
                // param becomes -1 and control falls through to the USART case, so a title
                // restores the default format.
                param = -1;
                // フォーマットを既定値に戻す
            case USART:
                formatCode = formatOrDefault(param);
                setupTiming();
                break;
            case BLANK:
                status |= STATUS_SPACE;
                // Same length formula as in readCas2Wav.
                remaining = ((speedOrDefault(param) >>> 2) * lenA) + (((speedOrDefault(param) & 2) >>> 1)* lenC) - 1;
                break;
            case SPACE:
                status |= STATUS_MARK;
                remaining = (rateOrDefault(param) >>> shiftA) - 1;
                break;
            case MARK:
                status |= STATUS_DATA;
                remaining = (baudOrDefault(param) >>> shiftB) - 1;
                break;
            case DATA:
                blockRun = ++sectionCount;
                currentBlock = param;
                stepBlock = param;
                blockPos = 0;
                status |= STATUS_TAPEMARK;
                remaining = blocks[currentBlock].length;
                break;
            case INDEX:
                status |= STATUS_GAP;
                break;
            default:
            }
        } while (segmentIndex != target);
        // Landing on a block loads its first byte so samples can start at once; otherwise the next
        // block is looked up for the display getters.
        if (segments[segmentIndex][0] == DATA) {
            loadBits();
        }
        // 次のデータブロックを表示用に先読み
        else {
            // Look-ahead: segmentPos walks forward, wrapping, to the next DATA, updating
            // titleStart, blockRun and stepBlock; TITLE and TAPEMARK are masked in statusMask so
            // readCas2Wav leaves those bits alone until its next block. Ends only if a DATA event
            // exists.
            segmentPos = segmentIndex;
            for(;;) {
                segmentPos++;
                if (segmentPos == segmentCount) {
                    segmentPos = 0;
                    titleStart = 0;
                    blockRun = 0;
                    stepBlock = 0;
                    status |= STATUS_REWIND;
                }
                if (segments[segmentPos][0] == TITLE) {
                    statusMask &= ~STATUS_TITLE;
                    titleStart = segments[segmentPos][1];
                    blockRun = 0;
                    continue;
                }
                if (segments[segmentPos][0] == DATA) {
                    blockRun++;
                    stepBlock = segments[segmentPos][1];
                    statusMask &= ~STATUS_TAPEMARK;
                    status |= STATUS_TAPEMARK;
                    break;
                }
            }       
        }
    }

    // 転送フォーマットから求めるパラメータ
    private int         speedShift;
    /**
     * Data bits per character, 5 to 8.
     */
    private int         dataBits;
    /**
     * 1 odd, 0 even, -1 none; also the starting value of the parity sum in loadBits.
     */
    private int         parity;
    /**
     * Stop-bit patterns ORed above the data: zeroCode has one stop bit, oneCode two; zeroLen and
     * oneLen are the matching bit counts including the start bit.
     */
    private int         zeroCode;
    private int         oneCode;
    private int         zeroLen;
    private int         oneLen;

    // データ復元
    private int         remaining;
    /**
     * Framed character still being played, with the current bit in bit 0.
     */
    private int         bitBuffer;
    /**
     * Bits of the framed character left, counting the one playing.
     */
    private int         bitsLeft;
    /**
     * Next sample within the table being played.
     */
    private int         tableIndex;
    // 波形テーブル
    private int[][]     tables;
    /**
     * Tables for the current speed: tableA for SPACE runs and BLANK lengths, tableB and tableC for
     * MARK runs.
     */
    private int[]       tableA;
    private int[]       tableB;
    private int[]       tableC;
    /**
     * Tables for a 0 bit and a 1 bit at the current speed, chosen by setupTiming.
     */
    private int[][]     bitTables = new int[2][];
    private int[]       currentTable;
    /**
     * lenA and lenC turn BLANK lengths into samples; shiftA and shiftB turn SPACE and MARK
     * parameters into table passes.
     */
    private int         lenA, lenC, shiftA, shiftB;

    private void loadBits() {
        // ブロック終端
        if (blockPos == blocks[currentBlock].length) {
            // Past the last byte the count goes from 0 to -1, which ends the DATA segment after
            // the current sample.
            remaining--;
            return;
        }
        // 次のバイトを取り出す
        int data = bitBuffer = blocks[currentBlock][blockPos++];
        // remaining now counts bytes not yet loaded.
        remaining--;
        // パリティなし
        if (parity == -1) {
            // ブロック終端で次が MARK の場合
            if (blockPos == blocks[currentBlock].length && nextIsTone()){
                // A block's final byte gets one stop bit when a MARK follows (USART events aside);
                // every other byte gets two. After the shift bit 0 is 0, the start bit.
                bitBuffer = (bitBuffer << 1) | zeroCode;
                bitsLeft = zeroLen;
            }
            else {
                bitBuffer = (bitBuffer << 1) | oneCode;
                bitsLeft = oneLen;
            }
        }
        // パリティあり
        else {
            // Sums the shifted data; bit 0 of the sum is the data bits' XOR plus the parity seed,
            // so for odd parity 0x41 with 8 bits gives 1 and three ones in all.
            int pb = parity;
            for(int i=0;i<dataBits;i++){
                pb += data;
                data >>>= 1;
            }
            if (blockPos == blocks[currentBlock].length && nextIsTone()){
                int pbit = pb & 1;
                // The parity bit sits just above the data, so after the shift it is bit dataBits +
                // 1, below the stop bit.
                bitBuffer = ((bitBuffer | (pbit << dataBits)) << 1) | zeroCode;
                bitsLeft = zeroLen;
            }
            else {
                int pbit = pb & 1;
                bitBuffer = ((bitBuffer | (pbit << dataBits)) << 1) | oneCode;
                bitsLeft = oneLen;
            }
        }
        // 最下位ビットに対応するテーブルを選択
        currentTable = bitTables[bitBuffer & 1];
    }

    // USART を飛ばして次が MARK なら true
    private boolean nextIsTone(){
        // Looks only forward from the current segment, without wrapping; reaching the end gives
        // false.
        boolean isTone = false;
        for (int i = segmentIndex + 1; i < segmentCount; i++) {
            if (segments[i][0] == USART) {
                continue;
            }
            if (segments[i][0] == MARK) {
                isTone = true;
            }
            break;
        }
        return isTone;
    }
    
    /**
     * Sample value used for silence.
     */
    private static final int NULL = 0;
    /**
     * Active format code, decoded by setupTiming.
     */
    private int         formatCode;
    private int         pendingValue = NULL;
    /**
     * -1 means no pending silence; n means n + 1 silent samples remain.
     */
    private int         pendingCount = -1;

    /*
     * Format
     *  bit2-0  Speed ( 1 : 300, 2 : 600, 4 : 1200, other : default )
     *  bit3    Speed Def ( 1 : x2 )
     *  bit7-4  BitPerChar ( 0x00 : 5, 0x10 : 6, 0x20 : 7, other : 8 )
     *  bit11-8 Parity ( 0x100 : Odd, 0x200 : Even, other : None )
     */
    private void setupTiming() {
        // テーブル倍率
        switch (formatCode & 0x7) {
        // Speed bits set how many times the base bit table repeats: 1200 plays tables 0 and 1 as
        // built, 600 the doubled copies, 300 the quadrupled ones; any other value uses
        // defaultSpeed.
        case 4: speedShift = 1; break;
        case 2: speedShift = 2; break;
        case 1: speedShift = 4; break;
        case 0:
        default:
            speedShift = defaultSpeed;
        }
        // Normal speed uses tables 0 to 2; x2 uses tables 3 to 5 with lenA and lenC doubled and
        // both shifts one less, so the same BLANK, SPACE or MARK parameter plays twice as many
        // passes of the x2 tables.
        if ((formatCode & FORMAT_SPEED) == FORMAT_SYNC) {
            switch (speedShift) {
            case 1:
                bitTables[0] = tables[0];
                bitTables[1] = tables[1];
                break;
            case 2:
                bitTables[0] = tables[6];
                bitTables[1] = tables[7];
                break;
            case 4:
                bitTables[0] = tables[8];
                bitTables[1] = tables[9];
                break;
            }
            tableA = tables[0];
            tableB = tables[1];
            tableC = tables[2];
            lenA = tableA.length;
            lenC = tableC.length;
            shiftA = 2;
            shiftB = 1;
        }
        else {
            switch (speedShift) {
            case 1:
                bitTables[0] = tables[3];
                bitTables[1] = tables[4];
                break;
            case 2:
                bitTables[0] = tables[10];
                bitTables[1] = tables[11];
                break;
            case 4:
                bitTables[0] = tables[12];
                bitTables[1] = tables[13];
                break;
            }
            tableA = tables[3];
            tableB = tables[4];
            tableC = tables[5];
            lenA = tableA.length << 1;
            lenC = tableC.length << 1;
            shiftA = 1;
            shiftB = 0;
        }
        // エンコードパラメータ
        switch (formatCode & FORMAT_BPC_MASK) {
        case 0x10: dataBits = 6; break;
        case 0x20: dataBits = 7; break;
        case 0x00: dataBits = 5; break;
        case FORMAT_BPC_MASK:
        default:dataBits = 8;
        }
        switch (formatCode & FORMAT_PARITY_MASK) {
        case 0x100: parity = 1; break;
        case 0x200: parity = 0; break;
        case 0x000:
        default:parity = -1;
        }
        // Start bit, data bits, parity bit if any and one stop bit; oneLen adds a second stop bit.
        // Worked example: 8 bits, no parity give zeroLen 10, zeroCode 0x200, oneLen 11, oneCode
        // 0x600; byte 0x41 frames as 0x682, played LSB first as 0, 1,0,0,0,0,0,1,0, 1, 1.
        zeroLen = 1 + dataBits + (parity == -1 ? 0 : 1) + 1;
        oneLen = zeroLen + 1;
        // ストップビット
        zeroCode = 0;
        int i;
        // Runs exactly once, setting bit zeroLen - 1, the stop bit.
        for (i = zeroLen - 1; i < zeroLen; i++) {
            zeroCode |= 1 << i;
        }
        // oneCode also sets bit zeroLen, a second stop bit.
        oneCode = zeroCode;
        for (; i < oneLen; i++) {
            oneCode |= 1 << i;
        }
    }
}
