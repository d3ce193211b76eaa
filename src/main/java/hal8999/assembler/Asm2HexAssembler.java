/*
 * Assembles a text source into a 65536-entry image of byte values, leaving the encoding of CPU
 * instructions to a subclass. runPasses clears the tables and the image, then runs processFile
 * over the source twice. processFile feeds each line to processLine, which handles labels, EQU,
 * conditional assembly, macro definition and expansion (through expandBlock), file inclusion and
 * data directives, and passes any other word to handleMnemonic. The subclass builds bytes with
 * encodeOperands, emitValue and encodeOperand, and all of them write through emitByte at the
 * program counter kept in the symbol table. The scanner methods share sourceLine and pos, so
 * startLine must be called for a line before any operand is read; assembleFile copies the finished
 * image into the caller's buffer, and assembleLine assembles one instruction at address 0.
 */
package hal8999.assembler;

import hal8999.hexedit.Log;
import hal8999.hexedit.ToolException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * 版本 0.8.1
 */
public abstract class Asm2HexAssembler
{
    /**
     * On pass 1, writes onto an image entry that already holds data are refused by emitByte,
     * reserveSpace and loadBinary, and setOrigin refuses such an address; pass 2 rewrites the
     * entries pass 1 filled, so those checks are skipped.
     */
    private   boolean        firstPass;                 // 1回目のパスか
    /**
     * When true, processFile and expandBlock mark a failing line in hasErrors and go on with the
     * next line; when false, the first error ends the pass through an exception. runPasses sets it
     * from whether a listing writer exists and clears it for pass 2.
     */
    private   boolean        debug;                     // デバッグフラグ
    /**
     * Set only on the debug path when a line fails; runPasses reads it after each pass to decide
     * whether to repeat pass 1 or to end with the ABEND banner.
     */
    private   boolean        hasErrors;                 // エラーが発生した
    /**
     * Set once an error has been wrapped with its line number; processFile calls further out see
     * it and rethrow the exception unchanged, so a failure inside an INCLUDE or CHAIN file keeps
     * the line of the innermost file.
     */
    private   boolean        fatalError;                // 重大なエラーが発生した

    /**
     * Every trace method returns at once while this is null.
     */
    private   BufferedWriter listing;                   // リスト用ファイル
    /**
     * Written between the address or opcode columns and the source text: a tab normally, "+\t"
     * while expandBlock runs an expanded line.
     */
    private   String         listingPrefix;             // リストのプレフィックス
    private   String         sourceLine;                // カレント行
    /**
     * Index in sourceLine of the next unread character; startLine sets it to 0 and nextOperand,
     * nextOptionalToken and acceptKeyword move it forward.
     */
    private   int            pos;                       // カレント行のカレント文字位置

    /**
     * Also holds the program counter that every emit method reads and advances.
     */
    private   SymbolTable    symbols;                   // シンボルテーブル
    private   MacroTable     macros;                    // マクロテーブル

    /**
     * One entry per 16-bit address: -1 is unused, 0 to 0xff is a finished byte, -2 is space
     * reserved by DEFS without a fill value, and larger values carry a kind tag in bits 16 to 23
     * beside a 16-bit value, which the listing shows as a placeholder.
     */
    private   int[]          image;                     // 生成命令(-1:未設定)

    /**
     * Text and operandCode result of the up to five operands of the current instruction, refilled
     * by encodeOperands; an absent operand leaves null text.
     */
    private   String[]       operandTexts = new String[5];
    private   int[]          operandValues = new int[5];

    /**
     * Operand bytes collected while one instruction-table row is being matched; encodeOperands
     * starts again at index 0 for each row.
     */
    private   int[]          value = new int[3];

    /**
     * Index 0 is the rule written above and below each title; indexes 1 to 4 are the titles
     * writeBanner picks by number.
     */
    private static final
        String[]             banners = {"------------------------\n",
                                        "####     PASS:1     ####\n",
                                        "####     PASS:2     ####\n",
                                        "####  SYMBOL TABLE  ####\n",
                                        "####     ABEND!     ####\n"};
    /************************
     *      初期化
     ************************/
    public
    Asm2HexAssembler()
    {
        // Both tables live as long as the object; reset empties them rather than replacing them,
        // so assembleLine can still use the symbols of the last file assembled.
        symbols = new SymbolTable(0x1388);
        macros = new MacroTable();
    }

    /**
     * Prepares a run: the image is allocated once and refilled with -1 on every call,
     * listingPrefix returns to a tab, and the tables are emptied only when clear is true;
     * assembleLine passes false.
     */
    private
    void reset(BufferedWriter list, boolean clear)
    {
        if(image == null) image = new int[65536];
        Arrays.fill(image, -1);

        listing = list;
        listingPrefix = "\t";

        if(clear == true){
            symbols.clear();
            macros.clear();
        }
    }

    /**
     * runPasses writes each element as one line at the head of a listing.
     */
    public
    String[] getVersion()
    {
        return new String[] {"Asm2Hex : Version 0.8.1"};
    }

    /*********************************
     *      メモリとバイト位置
     *********************************/
    protected
    String regSuffixL(boolean upper){ return upper ? " l" : " m"; }
    /**
     * lowByte(0x1234) is 0x34; highByte of the same value is 0x12.
     */
    protected
    int lowByte(int val){ return (val & 0xff); }

    /**
     * Placeholder the listing prints for an entry tagged as a high byte (regSuffixL above does the
     * same for a low byte); traceData passes true and traceOpcodes false, and a subclass may
     * override both.
     */
    protected
    String regSuffixH(boolean upper){ return upper ? " h" : " l"; }
    protected
    int highByte(int val){ return ((val >>> 8) & 0xff); }

    /**
     * Copies num bytes of a file, after skipping its first offset bytes, into the image from addr
     * upward and returns the address after the last byte, which BINCLUDE makes the new program
     * counter. Example: offset 16, num 4, addr 0x200 fills 0x200 to 0x203 and returns 0x204.
     */
    private
    int loadBinary(File binary, int offset, int num, int addr)
        throws ToolException, IOException
    {
        BufferedInputStream in = null;
        try{
            try{
                in = new BufferedInputStream(new FileInputStream(binary));
                
                // Skipped bytes are read and dropped one at a time.
                for(int i = 0; i < offset; i++) in.read();

                // On pass 1 reaching an address that already holds data raises "Illegal
                // Operation"; pass 2 writes over it.
                if(firstPass == true){
                    for(int i = 0; i < num; i++){
                        if(image[addr] >= 0) throw new ToolException("Illegal Operation");
                        image[addr++] = in.read() & 0xff;
                    }
                }else{
                    for(int i = 0; i < num; i++){
                        image[addr++] = in.read() & 0xff;
                    }
                }

                return addr;
            }catch(IOException ex){
                throw ex;
            }catch(ToolException ex){
                throw ex;
            }finally{
                // A failure to close is only logged, so it cannot replace the result or an
                // exception already on its way out.
                if(in != null){
                    try{
                        in.close();
                    }catch(IOException ex){ Log.error("Asm2Hex", ex); }
                }
            }
        }finally{
        } //end of try
    }

    /**
     * Writes title number no between two rule lines; nothing happens without a listing.
     */
    private
    void writeBanner(int no) throws IOException
    {
        if(listing == null) return;

        listing.write(banners[0]);
        listing.write(banners[no]);
        listing.write(banners[0]);
    }

    /**
     * 指定されたファイルから機械語／バイナリデータをアセンブルする
     * 生成された機械語／バイナリデータはバイト配列に格納される
     *
     * -1  ：未設定
     * 0-FF：バイト
     *
     * @param   sourceName   ソースファイル名
     * @param   sourceFile   ソースファイル
     * @param   binary[out]    出力先バッファ
     * @param   offset       機械語／バイナリデータの生成開始位置
     * @return   下位16ビットに開始アドレス，上位16ビットにバイトサイズ
     *         存在しない場合は０
     */
    public
    final int assembleFile(String sourceName, File sourceFile, int[] binary, int offset)
    {
        // Runs the passes and copies the image into binary shifted down by offset, so image
        // address a lands at binary[a - offset]. The result packs, in the upper 16 bits, the count
        // of indexes from the lowest to the highest one written and, in the lower 16 bits, that
        // lowest index: writes at binary[0x10] through binary[0x1f] give 0x00100010. Zero is
        // returned when nothing was written or assembly failed.
        Log.showFile(sourceName, sourceFile);

        // min starts at 0xffff and max at -1, so max still below 0 after the loop means no entry
        // was copied.
        int min = 0xffff;
        int max = -1;
        // Becomes 1 when an entry holding data falls outside binary, which produces the "Out of
        // Range" warning.
        int sv = 0;

        try{
            try{
                runPasses(sourceFile);

                // バイナリデータ生成
                for(int index = 0, addr = -offset; index < image.length; index++, addr++){
                    int ba = image[index];
                    if(addr < 0 || addr >= binary.length){
                        // オフセットする
                        if(ba >= 0) sv = 1;
                        continue;
                    }
                    // Only non-negative entries are copied, so -1 and the -2 left by DEFS leave
                    // binary untouched, while tagged entries above 0xff are copied as they are;
                    // gaps inside the span also keep binary's previous contents.
                    if(ba >= 0){
                        binary[addr] = ba;
                        if(min > addr) min = addr;
                        if(max < addr) max = addr;
                    }
                }
            }catch(ToolException ex){
                Log.error(sourceName, ex);
                // With both at -1 the test below returns 0 without the "No Object" warning, since
                // the error has already been logged.
                min = max = -1;
            }

            if(max < 0){
                if(min == 0xffff){
                    // 機械語／バイナリデータは生成されなかった
                    Log.warn(sourceName, "No Object");
                }
                return 0;
            }

            // The logged range adds offset back, so it is given in image addresses.
            Log.info(sourceName, new StringBuffer(">> 0x")
                .append(Log.toHex(offset + min, 2)).append("-0x").append(Log.toHex(offset + max, 2)).toString());
            if(sv == 1) Log.warn(sourceName, "Out of Range");

            return (((max - min + 1) << 16) | min);
        }finally{
        } //end of try
    }

    /**
     * アセンブル処理を実行する
     * @param   sourceFile   ソースファイル
     * @return   処理が正常に終了した場合は""（空文字列），失敗した場合はnull
     */
    private
    final String runPasses(File sourceFile)
        throws ToolException
    {
        // Returns "" when the final pass found no errors and null when errors were recorded; an
        // exception ends the run instead. Everything from an earlier file is cleared first.
        try{
            // リストもクリアする
            reset(null, true);

            // アセンブル処理
            try{
                // With debug false, the first failing line ends the pass by an exception instead
                // of being counted in hasErrors.
                debug = (listing != null);
                hasErrors = false;
                fatalError = false;

                // リストにヘッダー表示
                if(listing != null){
                    String[] banner = getVersion();

                    listing.write("------------------------------------------------\n");
                    for(int i = 0; i < banner.length; i++){
                        listing.write(new StringBuffer()
                            .append(banner[i]).append("\n").toString());
                    }
                    listing.write("------------------------------------------------\n");
                }

                // アセンブラリストはＰＡＳＳ１：２については作成しない
                listing = null;

                // ソースファイルの処理（１回目）
                firstPass = true;
                // Pass 1 starts at condition level 0 and defines labels, EQU symbols, macros and
                // functions while bytes go into the image.
                processFile(sourceFile, 0x00000000);

                listing = null;

                // When pass 1 recorded errors, the image and tables are emptied and the second
                // processFile call repeats pass 1 with firstPass still true, instead of running
                // pass 2 on incomplete symbols.
                if(hasErrors == true){
                    // １回目をやり直す
                    Arrays.fill(image, -1);
                    symbols.clear();
                    macros.clear();
                    hasErrors = false;

                    writeBanner(1);
                }else{
                    // ２回目を実行する（リストは作成しない)
                    symbols.init();
                    macros.clear();
                    firstPass = false;
                    debug = false;

                    writeBanner(2);
                }

                // Either the repeated pass 1 or pass 2, depending on the branch taken above.
                processFile(sourceFile, 0x00000000);

                // The ABEND banner goes to the listing and to standard output; the image keeps
                // whatever the pass wrote.
                if(hasErrors == true){
                    writeBanner(4);

                    System.out.print("\n");
                    System.out.print(banners[4]);

                    return null;
                }

                // The symbol table section is written only after a pass without errors.
                writeBanner(3);
                symbols.writeSymbols(listing);

                if(listing != null){ listing.write(banners[0]); }

                return "";
            }catch(IOException ex){
                // Errors from reading the source or writing the listing become ToolException, the
                // only exception callers receive.
                throw new ToolException("Asm2Hex", ex);
            }catch(ToolException ex){
                throw ex;
            }finally{
            } //end of try
        }finally{
        } //end of try
    }

    /**
     * ソースファイルの処理
     * @param    sourceFile   ソースファイル
     * @param    rev          条件アセンブルのレベル
     * @return   更新後のレベル
     */
    private
    final int processFile(File sourceFile, int rev)
        throws ToolException, IOException
    {
        // Feeds each line of a Windows-31J source file to processLine and returns the condition
        // level left at the end, which INCLUDE hands back to the including file. chainName, the
        // folder of this file, resolves the names given to INCLUDE, BINCLUDE and CHAIN. The result
        // is -1 once END is reached here or in a file this one included, so every caller stops
        // too.
        BufferedReader in = null;
        int num = 0;
        // Kept so error messages can quote the line; it is still "" when reading fails before the
        // first line.
        String readCode = "";            // Statement code that has been read
        String chainName = sourceFile.getParent();

        try{
            try{
                // ソースファイルを読み込む
                in = new BufferedReader(new InputStreamReader(new FileInputStream(sourceFile), "Windows-31J"));

                while( (readCode = in.readLine()) != null ){
                    num++;
                    // Empty lines skip processLine and are only listed, with the skipped marker
                    // when inside a false condition.
                    if(readCode.length() == 0){
                        // リストを書く
                        if(rev > 0){
                            // 条件アセンブルで無効な部分
                            trace(";;                   -", readCode);
                        }else{
                            trace(readCode);
                        }
                        continue;
                    }

                    // Without debug an error leaves through the outer catch and ends the file;
                    // with debug the line is marked in hasErrors and listed with its message, and
                    // reading goes on unless the pass is already fatal or the message is "Fatal
                    // Error".
                    if(debug == false){
                        rev = processLine(readCode, chainName, rev);
                    }else{
                        try{
                            rev = processLine(readCode, chainName, rev);
                        }catch(ToolException ex){
                            hasErrors = true;
                            if(fatalError == true){
                                // もはや継続不可能
                                throw ex;
                            }else{
                                String message = ex.getMessage();
                                if(message == "Fatal Error"){
                                    // 継続不可能
                                    throw ex;
                                }else{
                                    trace("! ", message, readCode);
                                }
                            }
                        }
                    }

                    // -1 is END. Any other negative value carries the top bit set by CHAIN: the
                    // chained file has already been processed, so the rest of this file is only
                    // listed, the bit is cleared and the level the chained file ended with is
                    // returned. Since -1 | 0x80000000 is still -1, END inside a chained file stops
                    // everything as well.
                    if(rev == -1){
                        break;
                    }else if(rev < 0){
                        while( (readCode = in.readLine()) != null ){
                            num++;
                            // リストを書く
                            trace(";;                    ", readCode);
                        }
                        rev &= ~0x80000000;
                        break;
                    }
                }

                if(listing != null){
                    listing.write(new StringBuffer("[EOF:").append(sourceFile.getName()).append("]\n").toString());
                }
                return(rev);
            }catch(IOException ex){
                // If no line had been read the IOException passes through unchanged; otherwise the
                // pass is marked fatal and the error is wrapped with the line number and text, as
                // in "Line(12) : DB 1".
                if(readCode.equals("")){
                    throw ex;
                }else{
                    // 読込中にエラーが発生した
                    fatalError = true;
                    trace("! ", "Fatal Error", readCode);

                    String appMessage = new StringBuffer("Line(").append(num).append(") : ").append(readCode).toString();
                    throw new ToolException("Asm2Hex", ex.getMessage(), appMessage, sourceFile);
                }
            }catch(ToolException ex){
                // An exception already wrapped by a nested processFile keeps its original line;
                // the first wrap sets fatalError so each outer file passes it on as is.
                if(fatalError == true){
                    // もはや継続不可能
                    throw ex;
                }else{
                    fatalError = true;

                    String message = ex.getMessage();
                    trace("! ", message, readCode);

                    String appMessage = new StringBuffer("Line(").append(num).append(") : ").append(readCode).toString();
                    throw new ToolException("Asm2Hex", message, appMessage, sourceFile);
                }
            }finally{
                // The reader is closed on every exit; a failure to close is only logged.
                if(in != null){
                    try{
                        in.close();
                    }catch(IOException ex){ Log.error("Asm2Hex", ex); }
                }
            } //end of try
        }finally{
        } //end of try
    }

    /**
     * テキストラインをアセンブルする
     */
    public
    final int assembleLine(int[] buffer, String source)
    {
        // Assembles one instruction into buffer as if placed at address 0 and returns the program
        // counter after it, which is also how many image entries are copied. Symbols and macros
        // from earlier runs stay, and firstPass is false, so no overlap check applies. Only
        // handleMnemonic sees the first word, so words processLine treats as directives, labels or
        // macro calls are not handled here. Example: a line producing three bytes leaves the
        // counter at 3 and copies image[0] to image[2]; an empty or comment-only line returns 0.
        reset(null, false);

        firstPass = false;
        try{
            setOrigin(0);

            if(startLine(source) == true){
                String word = nextOperand(" \t,;");
                String canon = null;
                if(handleMnemonic(word.toUpperCase()) == false){
                    Log.warn(null, "Syntax Error");
                }
            }
        }catch(IOException ex){
            Log.warn(null, ex.getMessage());
        }catch(ToolException ex){
            Log.warn(null, ex.getMessage());
        }

        int progSize = symbols.getProgramCounter();
        System.arraycopy(image, 0, buffer, 0, progSize);
        return progSize;
    }

    /**
     * ソースの1行を処理する
     *
     * @param  source  現在処理されている行
     * @param  chainName  データファイルが置かれているフォルダ
     * @param  rev        条件アセンブルのレベル
     * @return   更新後のレベル（END:-1，CHAIN:最上位ビットを立てる）
     */
    private 
    final int processLine(String source, String chainName, int rev)
        throws ToolException, IOException
    {
        // Returns the new condition level, -1 after END, or a level with the top bit set after
        // CHAIN. Level 0 assembles; 1 means the current IF branch is false and a later ELSEIF or
        // ELSE may still be taken; 2 means a branch was taken and the rest are skipped; each IF
        // met while skipping adds 4 so its ENDIF can take 4 off. Example: IF 0, IF 1, ENDIF, ELSE,
        // ENDIF give levels 1, 5, 1, 0, 0. Blank and comment-only lines are only listed.
        if(startLine(source) == false){
            if(rev > 0){
                // 条件アセンブルで無効な部分
                trace(";;                   -", source);
            }else{
                trace(source);
            }
            return rev;
        }

        // The loop runs a second time only when the first word was a label followed by more text;
        // listed records that the line already has a label, which changes how it is listed and
        // forbids a second label.
        boolean listed = false;
        int level = rev;
        String word;
        while(true){
            // A word ends at a blank, comma or semicolon.
            word = nextOperand(" \t,;");
            String canon = word.toUpperCase();

            // 疑似命令の処理
            if(canon.equals("IF") == true){
                if(level > 0){
                    trace(";;                   -", sourceLine);
                    return level + 4;
                }else{
                    if(macros.isBusy() == true){
                        macros.addBodyLine(sourceLine);
                    }else{
                        int v = nextExpression();
                        // A condition of 0 starts skipping; any other value keeps level 0.
                        if(v == 0) level = 1;
                    }

                    trace(sourceLine);
                    return level;
                }

            }else if(canon.equals("ELSEIF") == true){
                // ELSEIF is skipped when a branch was already taken (2) or inside an IF opened
                // while skipping (4 and up).
                if(level > 1){
                    trace(";;                   -", sourceLine);
                    return level;
                }
                
                if(macros.isBusy() == true){
                    macros.addBodyLine(sourceLine);
                }else if(level == 0){
                    // If the previous branch was taken, every later branch is skipped; at level 1
                    // the expression is evaluated and a non-zero value opens this branch.
                    level = 2;
                }else{
                    int v = nextExpression();
                    if(v != 0) level = 0;
                }

                trace(sourceLine);
                return level;

            }else if(canon.equals("ELSE") == true){
                if(level > 1){
                    trace(";;                   -", sourceLine);
                    return level;
                }else{
                    if(macros.isBusy() == true){
                        macros.addBodyLine(sourceLine);
                    }else if(level == 0){
                        level = 2;
                    }else{
                        level = 0;
                    }

                    trace(sourceLine);
                    return level;
                }

            }else if(canon.equals("ENDIF") == true){
                // An ENDIF closing an IF entered while skipping only removes its 4; any other
                // ENDIF returns to level 0, since nesting among active IF blocks is not counted.
                if(level > 3){
                    trace(";;                   -", sourceLine);
                    return level - 4;
                }else{
                    if(macros.isBusy() == true){
                        macros.addBodyLine(sourceLine);
                    }

                    trace(sourceLine);
                    return 0;
                }
            }

            // Every other word is ignored while a condition is false.
            if(level > 0){
                trace(";;                   -", sourceLine);
                return level;
            }

            if(canon.equals("ENDM") == true){
                // マクロ定義を終了する
                if(macros.macroCount == macros.level) throw new ToolException("Syntax Error");

                boolean unnamedCommand;
                // After the decrement, a level still above macroCount means this ENDM closes a
                // block nested inside the definition, so it is stored as body text of the slot at
                // macroCount.
                if(--macros.level > macros.macroCount){
                    // ネストした定義の中
                    macros.macros[macros.macroCount].add(sourceLine);
                    unnamedCommand = false;
                }else if(macros.macros[macros.macroCount].name == null){
                    unnamedCommand = true;
                }else{
                    macros.level = ++macros.macroCount;
                    unnamedCommand = false;
                }

                trace(sourceLine);

                if(unnamedCommand == true){
                    // 無名マクロ（REPT/IRP/IRPC）をその場で展開する
                    Macro macro = macros.macros[macros.macroCount];
                    // Each repetition is wrapped in "\0LOOP_ENTER" and "\0LOOP_EXIT", hence
                    // lineCount + 2 entries per repetition: 3 lines repeated 4 times need 20
                    // entries.
                    String[] body = new String[(macro.lineCount + 2) * macro.extraCount];
                    int index = 0;
                    String arg;
                    // Without extraArgs the lines are copied unchanged for each of the extraCount
                    // repetitions.
                    if(macro.extraArgs == null){
                        for(int n = 0; n < macro.extraCount; n++){
                            body[index++] = "\0LOOP_ENTER";
                            for(int i = 0; i < macro.lineCount; i++){
                                body[index++] = macro.lines[i];
                            }
                            body[index++] = "\0LOOP_EXIT";
                        }
                    }else{
                        // Each repetition substitutes one value of extraArgs for the single
                        // parameter; argLen is the length of that parameter's name.
                        int argLen = macro.argNames[0].length();
                        int argPos;

                        for(int n = 0; n < macro.extraCount; n++){
                            body[index++] = "\0LOOP_ENTER";
                            arg = macro.extraArgs[n];

                            for(int i = 0; i < macro.lineCount; i++){
                                macro.buffer.delete(0, macro.buffer.length()); // clear
                                macro.buffer.append(macro.lines[i]);

                                int[] lineRef = macro.lineRefs[i];
                                // lineRefs[i] holds the parameter's positions in line i in bits 8
                                // and up; the loop runs from the last entry back, so when
                                // positions ascend an earlier one is not shifted by a replacement
                                // of a different length. Example: X at position 5 of "LD A,X"
                                // replaced by "10" gives "LD A,10".
                                for(int k = lineRef.length - 1; k >= 0; k--){
                                    argPos = (lineRef[k] >>> 8);
                                    macro.buffer.replace(argPos, argPos + argLen, arg);
                                }

                                body[index++] = macro.buffer.toString();
                            }

                            body[index++] = "\0LOOP_EXIT";
                        }
                    }

                    // The expansion runs at the level in force at ENDM, which is 0 here because
                    // skipped lines returned earlier.
                    level = expandBlock(body, chainName, level);
                }
                return level;

            }else if(canon.equals("REPT") == true){
                // Inside another definition a nested REPT is handed to macros.startBody rather
                // than defined now, so it is expanded later with the outer block.
                if(macros.isBusy() == true){
                    macros.startBody(sourceLine);
                    if(listed == false){
                        trace(sourceLine);
                    }else{
                        traceAddress(symbols.getProgramCounter(), sourceLine);
                    }
                    return level;
                }else{
                    // 無名マクロを定義する
                    String[] args = nextArguments();

                    // 命令に与えられたパラメータ
                    if(args.length <= 0) throw new ToolException("Syntax Error");

                    // The repeat count must lie from 0 to 0xffff.
                    int count = symbols.evaluate(args[0], -1, -1);
                    if(count < 0 || count > 0xffff) {
                        throw new ToolException("Illegal Operation");
                    }

                    // Raising macros.level opens the block; lines up to the matching ENDM are then
                    // stored by the isBusy branch below.
                    macros.level++;
                    macros.register(new Macro(count));

                    if(listed == false){
                        trace(sourceLine);
                    }else{
                        traceAddress(symbols.getProgramCounter(), sourceLine);
                    }
                    return level;
                }

            }else if(canon.equals("IRP") == true){
                if(macros.isBusy() == true){
                    macros.startBody(sourceLine);
                    if(listed == false){
                        trace(sourceLine);
                    }else{
                        traceAddress(symbols.getProgramCounter(), sourceLine);
                    }
                    return level;
                }else{
                    // 無名マクロを定義する
                    String[] arguments = nextArguments();

                    // 命令に与えられたパラメータ
                    if(arguments.length < 2) throw new ToolException("Syntax Error");
                    macros.level++;
                    macros.register(new Macro(arguments));

                    if(listed == false){
                        trace(sourceLine);
                    }else{
                        traceAddress(symbols.getProgramCounter(), sourceLine);
                    }
                    return level;
                }

            }else if(canon.equals("IRPC") == true){
                if(macros.isBusy() == true){
                    macros.startBody(sourceLine);
                    if(listed == false){
                        trace(sourceLine);
                    }else{
                        traceAddress(symbols.getProgramCounter(), sourceLine);
                    }
                    return level;
                }else{
                    // 無名マクロを定義する
                    String[] arguments = nextArguments();

                    // 命令に与えられたパラメータ
                    if(arguments.length < 2) throw new ToolException("Syntax Error");

                    // The string from the second operand becomes one argument per character, each
                    // a quoted character literal, or Log.charCode's text for control and non-ASCII
                    // characters. Example: IRPC C,"AB" gives the arguments C, 'A' and 'B'.
                    String argName = arguments[0];
                    String token = symbols.getString(arguments[1]);
                    int newLen = token.length();
                    arguments = new String[newLen + 1];
                    arguments[0] = argName;
                    for(int i = 0; i < newLen; i++){
                        char charAt = token.charAt(i);
                        if(charAt < ' ' || charAt >= 0x7f){
                            arguments[i + 1] = new StringBuffer()
                                .append(Log.charCode(charAt)).toString();
                        }else{
                            arguments[i + 1] = new StringBuffer()
                                .append('\'').append(charAt).append('\'').toString();
                        }
                    }

                    macros.level++;
                    macros.register(new Macro(arguments));

                    if(listed == false){
                        trace(sourceLine);
                    }else{
                        traceAddress(symbols.getProgramCounter(), sourceLine);
                    }
                    return level;
                }
            }

            // A name followed by the word MACRO opens a named definition with the remaining
            // operands as its parameters.
            if(acceptKeyword("MACRO") == true){

                // A line that already had a label is listed with the program counter; otherwise it
                // is listed plainly.
                int indent = ((listed == false) ? 1 : 0);
                macros.define(word, nextArguments());

                if(indent == 0){
                    traceAddress(symbols.getProgramCounter(), sourceLine);
                }else{
                    trace(sourceLine);
                }
                return level;

           }else if(macros.isBusy() == true){
                // マクロを記憶する
                macros.addBodyLine(sourceLine);
                trace(sourceLine);
                return level;

            }else if( (macros.findMacro(word, sourceLine, pos) == true)
                    && (peekKeyword("EQU") == false) && (peekKeyword("=") == false) ){
                // マクロ呼び出し
                int indent = ((listed == false) ? 1 : 0);
                String[] arguments = nextArguments();
                String[] expanded = macros.macros[macros.foundIndex].expand(arguments);
                
                if(indent == 0){
                    traceAddress(symbols.getProgramCounter(), sourceLine);
                }else{
                    trace(sourceLine);
                }

                return expandBlock(expanded, chainName, level);
            }

            // FUNCTION definitions go into the symbol table on pass 1 only; pass 2 just lists the
            // line.
            if(acceptKeyword("FUNCTION") == true){
                if(firstPass == true){
                    symbols.defineMacro(word, nextArguments());
                }

                trace(sourceLine);
                return level;

            }else if(canon.equals("END") == true){
                // A string operand stops assembly with that string as the error message, and a
                // non-zero number stops it with the number in decimal as the message; END with no
                // operand or with 0 returns -1.
                String token = nextOptionalToken();
                if(token != null){
                    // 処理するべき命令が残っている
                    if(isStringOperand(token) == true){
                        // 実行中エラーメッセージを出す
                        String value = symbols.evaluateString(token, true);
                        throw new ToolException(value);
                    }

                    int retCode = symbols.evaluate(token, -1, -1);
                    if(retCode != 0){
                        throw new ToolException(new StringBuffer().append(retCode).toString());
                    }
                }
                traceAddress(symbols.getProgramCounter(), sourceLine);
                return -1;

            }else if(canon.equals("BINCLUDE") == true){
                // BINCLUDE file[,offset[,length]]; without a length the rest of the file after
                // offset is loaded, so a 300-byte file with offset 44 loads 256 bytes.
                int indent = ((listed == false) ? 1 : 0);
                String fileName = symbols.getString(nextOperand(" \t,;"));
                File path = Log.resolveFile(chainName, fileName);

                int offset, length;
                offset = 0;

                if(hasToken(",;") == true){
                    offset = nextExpression();
                    if(offset < 0) throw new ToolException("Syntax Error");
                }

                if(hasToken(",;") == true){
                    length = nextExpression();
                    if(length < 0) throw new ToolException("Syntax Error");
                }else{
                    length = (int)path.length() - offset;
                }

                int addr = symbols.getProgramCounter();
                if(indent == 0){
                    traceAddress(addr, sourceLine);
                }else{
                    trace(sourceLine);
                }

                symbols.setProgramCounter(loadBinary(path, offset, length, addr));
                return level;

            }else if(canon.equals("INCLUDE") == true){
                int indent = ((listed == false) ? 1 : 0);
                String fileName = symbols.getString(nextOperand(" \t,;"));
                // The included file starts at the current level and its final level is returned,
                // so END inside it (-1) also stops the including file.
                File path = Log.resolveFile(chainName, fileName);

                if(indent == 0){
                    traceAddress(symbols.getProgramCounter(), sourceLine);
                }else{
                    trace(sourceLine);
                }

                return processFile(path, level);

            }else if(canon.equals("CHAIN") == true){
                int indent = ((listed == false) ? 1 : 0);
                String fileName = symbols.getString(nextOperand(" \t,;"));
                File path = Log.resolveFile(chainName, fileName);

                if(indent == 0){
                    traceAddress(symbols.getProgramCounter(), sourceLine);
                }else{
                    trace(sourceLine);
                }

                // The top bit tells processFile to list the rest of the current file without
                // assembling it.
                return processFile(path, level) | 0x80000000;

            }else if(canon.equals("ORG") == true){
                int loc = setOrigin(nextExpression());
                traceAddress(loc, sourceLine);
                return level;

            }else if(canon.equals("DEFS")||canon.equals("DS")){
                // DS count[,fill]; without a fill value the entries get -2, which counts as used
                // in overlap checks but is never copied out by assembleFile.
                int num, val;
                num = nextExpression();

                val = -2;
                if(hasToken(",;") == true){
                    val = nextExpression();
                }

                int loc = reserveSpace(num, val);
                traceAddress(loc, sourceLine);
                return level;

            }else if(canon.equals("DEFB")||canon.equals("DB")){
                // データバイトの定義
                emitBytes();
                return level;

            }else if(canon.equals("DEFW")||canon.equals("DW")){
                // データワードの定義
                emitWords();
                return level;

            }else if(canon.equals("RELAXED") == true){
                // RELAXED is accepted and only listed.
                trace(";;;;                  ", sourceLine);
                return level;

            }

            // CPU依存のニーモニックを処理する
            if(handleMnemonic(canon) == true) return level;
            if(listed == true) throw new ToolException("Syntax Error");

            // Pass 1 defines the symbol from the text after EQU or =; pass 2 reads the value back
            // only to list it.
            if( (acceptKeyword("EQU") == true) || (acceptKeyword("=") == true) ){
                int v;
                if(firstPass == true){
                    v = symbols.defineSymbol(word, nextOperand(",;"));
                }else{
                    v = symbols.getSymbolValue(word, false);
                }
                traceAddress(v, sourceLine);
                return level;

            }else if(firstPass == true){
                int loc = symbols.add(word);
                if(hasToken(",;") == false){
                    traceAddress(loc, sourceLine);
                    return level;
                }
            }else{
                int loc = symbols.getSymbolValue(word, true);
                if(hasToken(",;") == false){
                    traceAddress(loc, sourceLine);
                    return level;
                }
            }

            listed = true;
        }
    }

    /**
     * 展開された行を順に処理する
     *
     * @param  lines      処理する行の配列
     * @param  chainName  データファイルが置かれているフォルダ
     * @param  rev        条件アセンブルのレベル
     * @return   更新後のレベル
     */
    private 
    int expandBlock(String[] lines, String chainName, int rev)
        throws ToolException, IOException
    {
        // Runs expanded lines through processLine, carrying the level from line to line, and
        // returns it; a negative level from END or CHAIN stops the block early. The markers around
        // each repetition call symbols.enterMacro, whose result is listed in hex after "#", and
        // symbols.exitMacro.
        try{
            try{
                loop: for(int i = 0; i < lines.length; ){
                    // Expanded lines are listed with "+\t"; the prefix goes back to a tab after
                    // every line, error or not, so lines outside the expansion print normally.
                    listingPrefix = "+\t";

                    String line = lines[i++];
                    // == works for the markers because processLine stores the same string
                    // literals, which Java interns; substituted lines and lines read from files
                    // are other objects and never match.
                    if(line == "\0LOOP_ENTER"){
                        String number = Log.toHex(symbols.enterMacro(), 2);
                        trace(new StringBuffer("#").append(number).toString());
                        listingPrefix = "\t";
                        continue loop;
                    }else if(line == "\0LOOP_EXIT"){
                        symbols.exitMacro();
                        listingPrefix = "\t";
                        continue loop;
                    }

                    try{
                        rev = processLine(line, chainName, rev);
                    }catch(ToolException ex){
                        String message = ex.getMessage();
                        trace("! ", message, sourceLine);
                        listingPrefix = "\t";

                        // Without debug any error in an expanded line becomes a plain "Fatal
                        // Error", which processFile then reports at the line that started the
                        // expansion; with debug the error is counted and the next line runs unless
                        // the message is itself "Fatal Error".
                        if(debug == false){
                            throw new ToolException("Fatal Error");
                        }else{
                            hasErrors = true;

                            if(message == "Fatal Error"){
                                // 継続不可能
                                throw ex;
                            }
                        } //end of if
                    } //end of try

                    listingPrefix = "\t";

                    if(rev < 0) break loop;
                }
            }finally{
            } //end of try
        }finally{
        } //end of try
        return(rev);
    }

    /***************************
     *  リスト書き込み
     **************************/
    private
    final void trace(String text) throws IOException
    {
        // Row whose address column is left blank, followed by the prefix and the text.
        if(listing == null) return;

        listing.write("                      ");
        listing.write(listingPrefix);
        listing.write(text);
        listing.write("\n");
    }

    private
    final void trace(String prefix, String text) throws IOException
    {
        // prefix fills the address column; callers pass ";;" markers for skipped or unassembled
        // lines and "! " before errors.
        if(listing == null) return;

        listing.write(prefix);
        listing.write(listingPrefix);
        listing.write(text);
        listing.write("\n");
    }

    private
    final void trace(String prefix, String error, String text) throws IOException
    {
        // The error text is padded to 0x14 columns before the line.
        if(listing == null) return;

        listing.write(prefix);
        listing.write(Log.pad(error, 0x14));
        listing.write(listingPrefix);
        listing.write(text);
        listing.write("\n");
    }

    private
    final void traceAddress(int progCount, String text) throws IOException
    {
        // progCount is shown in hex; callers pass the program counter, a symbol's value or the
        // start of an ORG or DS area.
        if(listing == null) return;

        listing.write(new StringBuffer("  ").append(Log.toHex(progCount, 2)).toString());
        listing.write("                ");
        listing.write(listingPrefix);
        listing.write(text);
        listing.write("\n");
    }

    private
    final void traceOpcodes(int[] generated, int begin, int generatedSize,
        boolean isRelaxed, String sourceLine) throws IOException
    {
        // A row starts with "* " when the matched row has bit 0x08 of pattern[1], then the address
        // and a two-character cell per generated entry. Untagged bytes print as hex, tagged ones
        // as a placeholder chosen by tag, and "**" for a tag not listed. Cells are padded to
        // seven, so three bytes get four blank cells before the source; beyond seven there is no
        // padding.
        if(listing == null) return;

        listing.write(isRelaxed ? "* " : "  ");
        listing.write(Log.toHex(begin, 2));
        listing.write("  ");

        int addr = begin;
        int limit = begin + generatedSize;
        for(; addr < limit; addr++){
            // Addresses wrap at 16 bits when reading the image.
            int hex = generated[addr & 0xffff];
            switch(generated[addr & 0xffff] & 0xff0000){
            case 0x000000:
                // 数値定数
                listing.write(Log.toHex(hex, 1));
                break;
            case 0x030000:
            case 0x040000:
                listing.write(" d");
                break;
            case 0x050000:
                // 即値
                listing.write(" n");
                break;
            case 0x060000:
                // 上位8ビットのみ
                listing.write(regSuffixH(false));
                break;
            case 0x070000:
                // 下位8ビットのみ
                listing.write(regSuffixL(false));
                break;
            case 0x080000:
                // オフセット変位
            case 0x100000:
            case 0x110000:
            case 0x120000:
            case 0x130000:
            case 0x150000:
            case 0x160000:
            case 0x170000:
                listing.write(" e");
                break;
            default:
                // 不明？
                listing.write("**");
                break;
            }
        }

        limit = begin + 7;
        for(; addr < limit; addr++){
            listing.write("  ");
        }

        listing.write(listingPrefix);
        listing.write(sourceLine);
        listing.write("\n");
    }

    private
    final void traceData(int[] generated, int begin, int generatedSize, String sourceLine) throws IOException
    {
        // Rows hold up to seven entries; only the first carries the address and the source text,
        // later rows start with eight blanks. Example: 10 bytes give a row of 7 and a row of 3
        // followed by four blank cells.
        if(listing == null) return;

        listing.write("  ");
        listing.write(Log.toHex(begin, 2));
        listing.write("  ");

        int addr = begin;

        int top = begin;        // 先頭行の開始位置
        int limit;
        int remain = generatedSize;

        while(remain > 0){
            final int LEN = 7;

            // begin moves on by LEN after every row, so only the first row has begin equal to top.
            if(begin != top){
                listing.write("        ");
            }

            int size = (remain > LEN ? LEN : remain);
            limit = addr + size;

            for(; addr < limit; addr++){
                int hex = generated[addr & 0xffff];
                switch(generated[addr & 0xffff] & 0xff0000){
                case 0x050000:
                    // 即値
                    listing.write(" n");
                    break;
                case 0x060000:
                    // 上位8ビットのみ
                    listing.write(regSuffixH(true));
                    break;
                case 0x070000:
                    // 下位8ビットのみ
                    listing.write(regSuffixL(true));
                    break;
                // Unlike traceOpcodes, any tag other than those above prints as hex.
                default:
                    // 通常の数値定数
                    listing.write(Log.toHex(hex, 1));
                    break;
                }
            }

            limit = addr + (LEN - size);
            for(; addr < limit; addr++){
                listing.write("  ");
            }
            listing.write(listingPrefix);
            if(begin == top){
                listing.write(sourceLine);
            }
            listing.write("\n");

            begin += LEN;
            remain -= LEN;
        }
    }

    /**************************
     *  カレント行スキャン
     *************************/
    private
    final boolean startLine(String text)
    {
        // Returns false for an empty line, one holding only blanks and commas, or one whose first
        // token is a ';' comment.
        sourceLine = text;
        pos = 0;
        return hasToken(" \t,;");
    }

    private
    final boolean acceptKeyword(String canon)
    {
        // Consumes the next word only when it equals canon ignoring case; otherwise pos stays
        // where it was.
        int length = sourceLine.length();
        int begin = skipChars(sourceLine, pos, length, " \t,");
        int end;
        if( (end = findDelimiter(sourceLine, begin, length, " \t,;")) > begin
                && sourceLine.substring(begin, end).toUpperCase().equals(canon) ){
            pos = end;
            return true;
        }else{
            return false;
        }
    }

    private
    final boolean peekKeyword(String canon)
    {
        // Same test as acceptKeyword without moving pos, so processLine can look for EQU after a
        // word before deciding it is a macro call.
        int length = sourceLine.length();
        int begin = skipChars(sourceLine, pos, length, " \t,");
        int end;
        if( (end = findDelimiter(sourceLine, begin, length, " \t,;")) > begin
                && sourceLine.substring(begin, end).toUpperCase().equals(canon) ){
            return true;
        }else{
            return false;
        }
    }

    private
    final boolean hasToken(String delims)
    {
        // Tells whether a non-empty token follows, skipping blanks and commas first, without
        // moving pos; with ",;" it is false at a ';' comment or at the end, which ends the DB and
        // DW operand loops.
        int length = sourceLine.length();
        int start = skipChars(sourceLine, pos, length, " \t,");
        int end = findDelimiter(sourceLine, start, length, delims);
        if(end > start){
            return true;
        }else{
            return false;
        }
    }

    private
    final String nextOperand(String delims) throws ToolException
    {
        // With ",;" as delimiters an operand may contain spaces, such as "1 + 2"; trailing blanks
        // are trimmed. pos has already moved past skipped blanks and commas when "Missing Operand"
        // is thrown.
        int length = sourceLine.length();
        int begin = skipChars(sourceLine, pos, length, " \t,");
        pos = findDelimiter(sourceLine, begin, length, delims);
        if(pos == begin){
            throw new ToolException("Missing Operand");
        }
        return trimSpaces(sourceLine, begin, pos);
    }

    private
    final int nextExpression() throws ToolException
    {
        // Evaluates the text up to the next comma or semicolon.
        return symbols.evaluate(nextOperand(",;"), -1, -1);
    }

    private
    final String nextOptionalToken()
    {
        // Like nextOperand but returns null when nothing is left, which encodeOperands relies on
        // for absent operands.
        int length = sourceLine.length();
        int begin = skipChars(sourceLine, pos, length, " \t,");
        pos = findDelimiter(sourceLine, begin, length, ",;");
        if(pos == begin){
            return null;
        }else{
            return trimSpaces(sourceLine, begin, pos);
        }
    }

    private
    final String[] nextArguments()
    {
        // Counting first sizes the array exactly; "A, B ; note" gives two arguments.
        String[] arguments = new String[countOperands(sourceLine, pos)];
        for(int i = 0; i < arguments.length; i++) arguments[i] = nextOptionalToken();
        return arguments;
    }

    /***************************
     *      オペランド復元
     **************************/
    protected
    final int encodeOperand(String literal, int required)
    {
        // ORs the kind tag required into the evaluated value: 0x12 with 0x050000 gives 0x050012.
        // Pass 2 passes 0xffff as an extra argument to evaluate; callers test bit 0x1000000 of the
        // result for the relocatable case.
        int dest = -1;
        if(firstPass == true){
            dest = symbols.evaluate(literal, dest);
        }else{
            dest = symbols.evaluate(literal, dest, 0xffff);
        }
        return (dest | required);
    }

    private
    final int encodeOffset(String literal, int progCount, int required) throws ToolException
    {
        // Evaluates a displacement against progCount and accepts results up to 0x7f or from
        // 0xff80, the range -128 to 127 seen as 16 bits, or a literal that isExtendedChar accepts;
        // any other value gives "Offset Out of Range". On pass 1 a relocatable result returns
        // before the range test.
        int dest = 0;
        if(firstPass == true){
            dest = symbols.evaluate(literal, progCount);
            if( (dest & 0x1000000) == 0x1000000 ){
                return (dest | required);
            }
        }else{
            dest = symbols.evaluate(literal, progCount, 0xffff);
        }
        if(dest <= 0x7f || dest >= 0xff80 || SymbolTable.isExtendedChar(literal) == true){
            return (dest | required);
        }else{
            throw new ToolException("Offset Out of Range");
        }
    }

    /**
     * Subclass returns true when canon is a mnemonic it assembled from the current line; false
     * lets processLine try EQU and labels.
     */
    protected
    abstract boolean handleMnemonic(String canon) throws ToolException, IOException;

    /**
     * Subclass turns an operand text, null when absent, into a code whose bits 16 to 23 give the
     * kind encodeOperands matches against.
     */
    protected
    abstract int operandCode(String code);

    /**
     *  データワード設定命令を処理する
     */
    protected
    final boolean emitValue(int data) throws ToolException, IOException
    {
        // Emits data low byte first until no bits remain, always at least one byte, after refusing
        // any remaining operand: 0xED45 gives 0x45 then 0xED, 0 gives one zero byte, and a
        // negative value shifted without sign gives four bytes.
        if(hasToken(",;") == true) throw new ToolException("Missing Operand");
        int loc = symbols.getProgramCounter();
        int i = 0;
        do{
            emitByte(data & 0xff);
            data >>>= 8;
            i++;
        }while(data > 0);
        traceOpcodes(image, loc, i, false, sourceLine);
        return true;
    }

    /**
     * 命令と機械語を照合する
     *
     * @param  instruction   命令テーブル
     * @return  アセンブルが成功したらtrue
     */
    protected
    final boolean encodeOperands(int[][] instruction)
        throws ToolException, IOException
    {
        // Emits the first row of the instruction table whose operand pattern fits the line.
        // pattern[0] holds up to four opcode bytes, the first emitted in its low byte, and zero
        // bytes are slots filled in order from the collected operand values; pattern[1] & 7 is the
        // minimum byte count and bit 0x08 marks the row in the listing; pattern[2] onward give one
        // expected code per operand. No fitting row gives "Missing Operand".
        int loc = symbols.getProgramCounter();
        // All five slots are read whether the row uses them or not.
        operandValues[0] = operandCode(operandTexts[0] = nextOptionalToken());
        operandValues[1] = operandCode(operandTexts[1] = nextOptionalToken());
        operandValues[2] = operandCode(operandTexts[2] = nextOptionalToken());
        operandValues[3] = operandCode(operandTexts[3] = nextOptionalToken());
        operandValues[4] = operandCode(operandTexts[4] = nextOptionalToken());

        // A row fails at its first operand that does not fit (break matchInst) and the next row
        // starts again with vs at 0.
        for(int i = 0; i < instruction.length; i++){
            int[] pattern = instruction[i];
            int vs = 0;
            int j = 2;
            matchInst:
            while(true){
                if(j < pattern.length){
                    int v = operandValues[j - 2];
                    int kind = v & 0xff0000;
                    // The tag of the pattern entry decides how the operand is checked and which
                    // bytes it adds to value.
                    switch(pattern[j] & 0xff0000){
                    // An operand of kind 0x020000 adds two bytes, low first; a relocatable one
                    // adds 0x070000 and 0x060000 with its 16-bit value so both halves stay tagged.
                    case 0x020000:
                        if(kind == 0x020000){
                            if( (v & 0x1000000) == 0x1000000 ){
                                // リロケータブル
                                value[vs++] = 0x070000;
                                value[vs++] = 0x060000 | (v & 0xffff);
                            }else{
                                // 上位下位に分けて設定する
                                value[vs++] = lowByte(v);
                                value[vs++] = highByte(v);
                            }
                            break;
                        }
                        break matchInst;
                    case 0x030000:
                    case 0x040000:
                        // The operand kind is compared with the whole pattern entry, so such
                        // entries carry only the tag.
                        if(kind == pattern[j]){
                            if( (v & 0x1000000) == 0x1000000 ){
                                // リロケータブル
                                value[vs++] = v ^ 0x1000000;
                            }else{
                                // 単にバイトとして設定する
                                value[vs++] = v & 0xff;
                            }
                            break;
                        }
                        break matchInst;
                    case 0x050000:
                        // 即値
                        if(kind == 0x010000){
                            int dest = encodeOperand(operandTexts[j - 2], 0x050000);
                            if( (dest & 0x1000000) == 0x1000000 ){
                                // リロケータブル
                                value[vs++] = dest ^ 0x1000000;
                            }else{
                                // 単にバイトとして設定する
                                value[vs++] = dest & 0xff;
                            }
                            break;
                        }
                        break matchInst;
                    case 0x060000:
                        // 16ビット即値
                        if(kind == 0x010000){
                            int dest = encodeOperand(operandTexts[j - 2], 0x060000);
                            if( (dest & 0x1000000) == 0x1000000 ){
                                // リロケータブル
                                value[vs++] = 0x070000;
                                value[vs++] = dest ^ 0x1000000;
                            }else{
                                // 上位下位に分けて設定する
                                value[vs++] = lowByte(dest);
                                value[vs++] = highByte(dest);
                            }
                            break;
                        }
                        break matchInst;
                    case 0x080000:
                        // オフセット変位
                        if(kind == 0x010000){
                            // Displacements are measured from loc + 2.
                            int dest = encodeOffset(operandTexts[j - 2], loc + 2, 0x080000);
                            if( (dest & 0x1000000) == 0x1000000 ){
                                // リロケータブル
                                value[vs++] = dest ^ 0x1000000;
                            }else{
                                // 単にバイトとして設定する
                                value[vs++] = dest & 0xff;
                            }
                            break;
                        }
                        break matchInst;
                    // The expression's value must equal the low 16 bits of the pattern entry;
                    // nothing is added to value and a relocatable value is refused.
                    case 0x090000:
                        // 値が命令テーブルと一致すること
                        if(kind == 0x010000){
                            int dest = encodeOperand(operandTexts[j - 2], 0x060000);
                            if( (dest & 0x1000000) == 0x1000000 ){
                                throw new ToolException("Missing Operand");
                            }
                            if( (dest & 0xffff) == (pattern[j] & 0xffff) ){
                                break;
                            }
                        }
                        break matchInst;
                    case 0x0a0000:
                        if(kind == 0x020000){
                            if( (v & 0x1000000) == 0x1000000 ){
                                // リロケータブル
                                value[vs++] = 0x0a0000 | (v & 0xffff);
                            }else{
                                value[vs++] = v & 0xff;
                            }
                            break;
                        }
                        break matchInst;
                    case 0x100000:
                        // オフセット変位
                        if(kind == 0x010000){
                            int dest = encodeOffset(operandTexts[j - 2], loc + 2, 0x100000);
                            if( (dest & 0x1000000) == 0x1000000 ){
                                // リロケータブル
                                value[vs++] = dest ^ 0x1000000;
                            }else{
                                // 単にバイトとして設定する
                                value[vs++] = dest & 0xff;
                            }
                            break;
                        }
                        break matchInst;
                    case 0x110000:
                    case 0x120000:
                    case 0x130000:
                    case 0x150000:
                    case 0x160000:
                    case 0x170000:
                        if(kind == pattern[j]){
                            if( (v & 0x1000000) == 0x1000000 ){
                                // リロケータブル
                                value[vs++] = v ^ 0x1000000;
                            }else{
                                // 単にバイトとして設定する
                                value[vs++] = v & 0xff;
                            }
                            break;
                        }
                        break matchInst;
                    // Kind 0x200000 operands add one byte here and two bytes in the next case.
                    case 0x210000:
                        if(kind == 0x200000){
                            if((v & 0x1000000) == 0x1000000 ){
                                value[vs++] = 0x210000 | (v & 0xffff);
                            }else{
                                value[vs++] = v & 0xff;
                            }
                            break;
                        }
                        break matchInst;
                    case 0x220000:
                        if(kind == 0x200000){
                            if((v & 0x1000000) == 0x1000000 ){
                                value[vs++] = 0x070000;
                                value[vs++] = 0x220000 |(v & 0xffff);
                            }else{
                                value[vs++] = lowByte(v);
                                value[vs++] = highByte(v);
                            }
                            break;
                        }
                        break matchInst;
                    // Matches only a non-relocatable value up to 0xff; on pass 2 the entry pass 1
                    // left at PC+2 must also carry no tag.
                    case 0x230000:
                        // 8ビットに収まる値のみ
                        if(kind == 0x010000){
                            int dest = encodeOperand(operandTexts[j - 2], 0x050000);
                            if( ((dest & 0x1000000) != 0x1000000) 
                                && ((dest & 0xffff) <= 0xff)
                                && (firstPass || ((image[symbols.getProgramCounter() + 2] & 0xff0000) <= 0xffff)) ){
                                value[vs++] = dest & 0xff;
                                break;
                            }
                        }
                        break matchInst;
                    // The exact opposite of the case above: a relocatable value, one above 0xff,
                    // or on pass 2 a tagged entry at PC+2, so for a given value and pass only one
                    // of the two rows fits.
                    case 0x240000:
                        // 8ビットに収まらない値のみ
                        if(kind == 0x010000){
                            int dest = encodeOperand(operandTexts[j - 2], 0x060000);
                            if( (dest & 0x1000000) == 0x1000000 ){
                                // リロケータブル
                                value[vs++] = 0x070000;
                                value[vs++] = dest ^ 0x1000000;
                                break;
                            }
                            if( ((dest & 0xffff) > 0xff)
                                || (!firstPass && ((image[symbols.getProgramCounter() + 2] & 0xff0000) > 0xffff)) ){
                                int word = dest & 0xffff;
                                value[vs++] = lowByte(word);
                                value[vs++] = highByte(word);
                                break;
                            }
                        }
                        break matchInst;
                    // Other entries must equal the operand code exactly.
                    default:
                        // 完全一致するか？
                        if(v == pattern[j]){
                            break;
                        }
                        break matchInst;
                    }
                    j++;
                    continue;
                }

                // After the last pattern entry the next operand must have code 0xff0000; any other
                // code rejects the row.
                if(operandValues[j - 2] == 0xff0000){
                    // 機械語を出力する（0のバイトはオペランドの値で置き換える）
                    int code = pattern[0];
                    // Example: code 0x3E, size 2 and one value 0x12 give 0x3E then 0x12 and stop;
                    // code 0x10, size 3 and no values give 0x10, 0x00, 0x00, because zero bytes
                    // left after the values are emitted as 0x00 until size is reached.
                    int size = pattern[1] & 7;
                    int num = 0;
                    int index = 0;
                    while(true){
                        int data;
                        if( (data = (code & 0xff)) == 0){
                            // The row ends only when every value is placed and at least size bytes
                            // are out.
                            if(index == vs){
                                if(num >= size){
                                    // 機械語が生成された
                                    traceOpcodes(image, loc, num, 
                                            ((pattern[1] & 0x08) == 0x08), sourceLine);
                                    return true;
                                }
                            }else{
                                // 配列からデータを取り出す
                                data = value[index++];
                            }
                        }
                        emitByte(data);
                        num++;
                        code >>>= 8;
                    }
                }
                break;
            }
        }

        throw new ToolException("Missing Operand");
    }

    /**
     *      定義バイトを格納する
     */
    private
    final void emitBytes() throws ToolException, IOException
    {
        // Each operand gives one byte, a string gives its Windows-31J bytes; empty fields between
        // commas are passed over because hasToken skips commas. Example: DB "AB",1 gives three
        // bytes.
        String value;
        int bytes = 0;
        int loc = symbols.getProgramCounter();
        while(hasToken(",;") == true){
            value = nextOperand(",;");
            if(isStringOperand(value)){
                // ＤＥＦＢの後に文字列が入っていた
                value = symbols.evaluateString(value, true);
                try{
                    byte[] codes = value.getBytes("Windows-31J");
                    for(int i = 0; i < codes.length; i++, bytes++){
                        emitByte(codes[i] & 0xff);
                    }
                }catch(UnsupportedEncodingException ex){
                    for(int i = 0, length = value.length(); i < length; i++, bytes++){
                        emitByte(value.charAt(i) & 0xff);
                    }
                }
                continue;
            }
            // 327680 is 0x050000, the same one-byte immediate tag encodeOperands uses; a
            // relocatable value is stored with that tag and its 16-bit value.
            int binary = encodeOperand(value, 327680);
            if( (binary & 0x1000000) == 0x1000000 ){
                // リロケータブル
                emitByte(0x050000 | (binary & 0xffff));
            }else{
                // 単にバイトとして設定する
                emitByte(binary & 0xff);
            }
            bytes += 1;
        }
        if(bytes == 0) throw new ToolException("Missing Operand");
        traceData(image, loc, bytes, sourceLine);
    }

    private
    final void emitWords() throws ToolException, IOException
    {
        // Each value gives two bytes, low first; a string gives one word per character.
        String value;
        int bytes = 0;
        int loc = symbols.getProgramCounter();
        while(hasToken(",;") == true){
            value = nextOperand(",;");

            if(isStringOperand(value)){
                // ＤＥＦＷの後に文字列が入っていた
                value = symbols.evaluateString(value, true);
                try{
                    byte[] codes = value.getBytes("Windows-31J");
                    int index = 0;
                    while(index < codes.length){
                        int code = codes[index++] & 0xff;
                        // A single-byte code keeps 0 as high byte ('A' gives 0x41, 0x00); a lead
                        // byte 0x82 followed by 0xA0 gives 0x82 then 0xA0.
                        if(code < 0x80 || ((code >= 0xa0) && (code < 0xe0)) ){
                            // 1バイト文字
                        }else{
                            // The second byte of a double-byte character is merged shifted left by
                            // 8 before the pair is split into low and high bytes.
                            code |= ((codes[index++] & 0xff) << 8);
                        }
                        emitByte(lowByte(code));
                        emitByte(highByte(code));
                        bytes += 2;
                    }
                }catch(UnsupportedEncodingException ex){
                    for(int i = 0, length = value.length(); i < length; i++, bytes += 2){
                        char codeChar = value.charAt(i);
                        emitByte(lowByte(codeChar));
                        emitByte(highByte(codeChar));
                    }
                }
                continue;
            } //end of if

            // 393216 is 0x060000; a relocatable word is stored as 458752 (0x070000) followed by
            // 0x060000 with the value, as encodeOperands does.
            int word = encodeOperand(value, 393216);
            if( (word & 0x1000000) == 0x1000000 ){
                // リロケータブル
                emitByte(458752);
                emitByte(0x060000 | (word & 0xffff));
            }else{
                // 上位下位に分けて設定する
                emitByte(lowByte(word));
                emitByte(highByte(word));
            }
            bytes += 2;
        }
        if(bytes == 0) throw new ToolException("Missing Operand");
        traceData(image, loc, bytes, sourceLine);
    }

    /********************************
     *      プログラムカウンタ管理
     *******************************/
    /**
     * プログラムカウンタを指定した値にする
     * @param   address     位置
     * @return   PCの値
     */
    private
    int setOrigin(int address)
        throws ToolException
    {
        // Negative addresses are refused and others wrap to 16 bits, so 0x12345 becomes 0x2345; on
        // pass 1 an origin at an address already holding data is refused.
        if(address < 0) throw new ToolException("Illegal Operation");
        address &= 0xffff;
        if( (firstPass == true) && (image[address] >= 0) ){
            throw new ToolException("Illegal Operation");
        }
        return symbols.setProgramCounter(address);
    }

    /**
     * 位置を指定した数だけ前に動かす
     * @param   val     進めるアドレスの数
     * @param   defaultVal  埋め込む値
     * @return   前に動かす前の位置
     */
    private
    int reserveSpace(int val, int defaultVal)
        throws ToolException
    {
        // Fills val entries from the program counter with defaultVal, addresses wrapping at
        // 0x10000, and returns where the area began. Example: counter 0x100 and DS 4,0xff fill
        // 0x100 to 0x103, leave the counter at 0x104 and return 0x100. A negative count is
        // refused, as is any used address on pass 1.
        if(val < 0) throw new ToolException("Illegal Operation");

        int begin, end;
        begin = symbols.getProgramCounter();
        end = begin + val;
        for(int i = begin; i < end; i++){
            int address = i & 0xffff;
            if( (firstPass == true) && (image[address] != -1) ){
                 throw new ToolException("Illegal Operation");
            }
            image[address] = defaultVal;
        }
        symbols.setProgramCounter(end);
        return begin;
    }

    /**
     * アドレスにバイトを配置し，同時にプログラムカウンタを進める
     * @param  byteVal  配置するバイト値
     */
    private
    void emitByte(int byteVal)
        throws ToolException
    {
        // Every instruction and data byte passes through here; the pass-1 check catches two areas
        // placed over each other.
        int progCount = symbols.getProgramCounter();
        if( (firstPass == true) && (image[progCount] != -1) ){
            throw new ToolException("Illegal Operation");
        }
        image[progCount] = byteVal;
        symbols.setProgramCounter(progCount + 1);
    }


    /********************************
     *      文字列取り出し
     *******************************/
    private static boolean isStringOperand(String token) {
        // True when the token holds a closed quoted run whose length is not exactly one character;
        // a one-character quote is a character constant and scanning goes on after it. 'A'+1 gives
        // false, "AB" and '' give true, and an unclosed quote gives false.
        char quote = '\0';
        int charCount = 0;

        int i = 0;
        int len = token.length();
        while (i < len) {
            char c = token.charAt(i++);
            if (quote > '\0') {
                if (c == quote) {
                    if (charCount == 1) {
                        quote = '\0';
                        continue;
                    } else {
                        // 1文字以外の引用符が閉じた
                        return true;
                    }
                }

                charCount++;
            } else if (c == '\'' || c == '\"') {
                quote = c;
                charCount = 0;
                continue;
            }
        }
        return false;
    }

    static final boolean checkQuotedString(String source, int start, int end) throws ToolException
    {
        // 文字列の先頭文字を検索
        int qp1 = source.indexOf('\'', start);
        int qp2 = source.indexOf('\"', start);
        if(qp1 == -1) qp1 = end;
        if(qp2 == -1) qp2 = end;

        int next;
        if ( (qp1 < end) && (qp1 < qp2) ){
            // 文字列はシングルクォートで囲まれている
            if(qp1 != start){
                throw new ToolException("Bad String Format");
            }else if( ((next = source.indexOf('\'', qp1 + 1)) == -1) || (next != end - 1) ){
                throw new ToolException("Bad String Format");
            }
            return true;
        }else if(qp2 < end){
            // 文字列はダブルクォートで囲まれている
            if(qp2 != start){
                throw new ToolException("Bad String Format");
            }else if( ((next = source.indexOf('\"', qp2 + 1)) == -1) || (next != end - 1) ){
                throw new ToolException("Bad String Format");
            }
            return true;
        }else{
            return false;
        }
    }

    /**********************************************
     *      SCANNER UTILITY MEMBER
     *********************************************/
    /**
     * 指定した文字列から空白文字・カンマを読み飛ばす
     *
     * @param    src      スキャンする対象文字列
     * @param    start  探索開始位置
     * @param    end    探索終了位置（これ未満の位置まで処理実行）
     * @param    delims  読み飛ばす文字
     * @return    新スキャン位置
     */
    static final int skipChars(String src, int start, int end, String delims)
    {
        // Returns the first index before end whose character is not in delims, or end.
        while(start < end){
            char charAt = src.charAt(start);
            if( delims.indexOf(charAt) == -1 ){
                break;
            }
            start++;
        }
        return start;
    }

    static final int findDelimiter(String src, int start, int end, String delims)
    {
        // Returns the index of the first delimiter outside quotes and parentheses, or end; ';'
        // ends the token even inside parentheses. split follows whether the token so far is A then
        // F after leading blanks, so a quote right after AF, in any case, ends the token AF' and
        // the index after it is returned instead of a string starting: "AF',X" gives 3, while in
        // "DAF'" the quote opens a string.
        int split = 0;      /* 0:先頭, 1:'A'を検出, 2:'AF'を検出, -1:それ以外 */
        int nested = 0;
        char quote = 0;
        while(start < end){
            char charAt = src.charAt(start);
            if(quote > 0){
                if(charAt == quote){
                    quote = 0;
                }
            }else{
                if((nested == 0) || (charAt == ';')){
                    // デリミタかチェックする
                    int index = delims.indexOf(charAt);
                    if(index != -1){
                        return start;
                    }
                }

                switch(charAt){
                case '\"':
                case '\'':
                    quote = charAt;
                    if(charAt == '\'' && split == 2){
                        // AF' はここで区切る
                        start++;
                        return start;
                    }
                    break;

                case '(':
                    nested++;
                    break;
                case ')':
                    if(nested > 0) nested--;
                    break;

                default:
                    if(split == 0){
                        if(charAt != 'A' && charAt != 'a'){
                            if(charAt != ' ' && charAt != '\t'){
                                split = -1;
                            }
                        }else{
                            split = 1;
                        }
                    }else if(split == 1 && (charAt == 'F' || charAt == 'f')){
                        split = 2;
                    }else{
                        split = -1;
                    }
                    break;
                }
            }
            start++;
        }
        return start;
    }

    /**
     * 閉じカッコまたは';'の位置を探す
     *
     * @param   src    探索文字列
     * @param   start    開始位置
     * @param   end    終了位置
     * @return   カッコがクローズした位置，失敗したらstart位置
     */
    static final int findEndOfExpression(String src, int start, int end)
    {
        // start is just after an opening parenthesis; returns the index after the matching ')',
        // the index of a ';' outside quotes, or start when neither is found. Example: "(1+(2))+3"
        // with start 1 returns 7.
        int bracket = 1;
        char quote = 0;
        int begin = start;
        while(start < end){
            char charAt = src.charAt(start);
            if(quote > 0){
                if(charAt == quote){
                    quote = 0;
                }
                start++;
            }else{
                if(charAt == ';'){
                    return start;
                }
                start++;
                switch(charAt){
                case '\"':
                case '\'':
                    quote = charAt;
                    break;
                case '(':
                    bracket++;
                    break;
                case ')':
                    bracket--;
                    if(bracket <= 0) return start;
                    break;
                default:
                    break;
                }
            }
        }

        return begin;
    }

    /**
     * オペランドの数を数える
     * @param   operand   処理対象命令行
     * @param   begin     探索開始位置
     * @return   オペランドの数
     */
    static final int countOperands(String operand, int begin)
    {
        // Counts non-empty comma-separated fields from begin up to a ';' or the end; commas inside
        // parentheses or quotes do not split because findDelimiter skips them. Example: "1, 2 ,3 ;
        // c" gives 3.
        int count = 0;
        int length = operand.length();
        int start = begin;

        do{
            start = skipChars(operand, start, length, " \t,");
            int nextDelimiter = findDelimiter(operand, start, length, ",;");
            if(nextDelimiter == start){
                break;
            }
            start = nextDelimiter;
            count++;
        }while(true);

        return count;
    }

    static final String trimSpaces(String src, int begin, int end)
    {
        // Drops trailing blanks and tabs from the range: "X  ," with begin 0 and end 3 gives "X".
        end--;
        while(end > 0){
            char charAt = src.charAt(end);
            if(charAt != ' ' && charAt != '\t'){
                break;
            }
            end--;
        }

        return src.substring(begin, end + 1);
    }

    /**
     * 文字列末尾についてしまったコロンを除去する
     */
    static final String stripLabelColons(String word)
    {
        // Removes trailing colons but always keeps the first character: "LOOP::" gives "LOOP" and
        // ":" stays ":".
        int end = word.length() - 1;
        while(end > 0){
            char charAt = word.charAt(end);
            if(charAt != ':'){
                break;
            }
            end--;
        }
        return word.substring(0, end + 1);
    }
}
