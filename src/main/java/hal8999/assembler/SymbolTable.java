/*
 * Keeps an assembler's symbol and macro tables and evaluates the operand expressions that refer to
 * them. Symbols live in parallel name and value arrays filled from slot zero, where "$" holds the
 * program counter, and a value with bit 0x10000 set marks a label or the counter rather than a
 * plain constant. Names are widened before storage or lookup: a leading '.' takes the current
 * global label as prefix, and inside a macro a '#' gets the expansion counter inserted after it.
 * enterMacro raises the depth that turns this on, and exitMacro lowers it and advances the
 * counter, giving the next expansion fresh names. parseExpression tokenizes text into shared token
 * arrays, expanding macro calls in place, and reduce then folds the tokens by precedence level,
 * mixing numbers and strings.
 */
package hal8999.assembler;

import hal8999.hexedit.ToolException;
import hal8999.hexedit.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Arrays;

final class SymbolTable {
    /**
     * Matched against the input in array order, so every two-character operator comes before the
     * one-character operator it begins with, for example "<<" and "<=" before "<"; entry i is
     * paired with operatorCodes[i].
     */
    private static final String[] operatorTokens = {
            "==", "!=", ")", "(", "~", "!", "*", "/", "%",
            "+", "-", "<<", ">>", "<=", "<", ">=", ">", "&&", "||",
            "&", "^", "|", "?", ":"};
    // The high 16 bits of each code give the operator's precedence level, the low bits tell operators of a level apart
    private static final int[] operatorCodes = {
            (0x07<<16)+0x00, (0x07<<16)+0x01, (0x01<<16)+0x00, (0x01<<16)+0x01,
            (0x02<<16)+0x00, (0x02<<16)+0x01, (0x03<<16)+0x00, (0x03<<16)+0x01, (0x03<<16)+0x02,
            (0x04<<16)+0x00, (0x04<<16)+0x01, (0x05<<16)+0x00, (0x05<<16)+0x01, (0x06<<16)+0x00,
            (0x06<<16)+0x01, (0x06<<16)+0x02, (0x06<<16)+0x03, (0x0b<<16)+0x00, (0x0c<<16)+0x00,
            (0x08<<16)+0x00, (0x09<<16)+0x00, (0x0a<<16)+0x00, (0x0d<<16)+0x00, (0x0d<<16)+0x01};
    /**
     * Names packed from slot zero with no gaps, so the first null ends the list and every scan
     * below stops there; slot zero always holds "$".
     */
    private String[] symbolNames;
    /**
     * Value for the name in the same slot: the low 16 bits hold the number, and 0x10000 is set for
     * labels and the program counter, which is how writeSymbols and resolveSymbol tell labels from
     * constants.
     */
    private int[] value;
    /**
     * Macro patterns packed from slot zero like the names; lookups stop at the first null.
     */
    private MacroPattern[] macros;
    /**
     * Scratch list of the argument texts of the call being parsed, 16 slots in all.
     */
    private String[] macroArgs;
    /**
     * Current address, kept within 16 bits because setProgramCounter is its only writer.
     */
    private int programCounter;
    /**
     * Last global label seen, prefixed to names that begin with '.'; null after init() and until a
     * label sets it.
     */
    private String globalLabel;
    /**
     * Count of finished macro expansions; its hex form goes after '#' in names so each expansion
     * gets distinct local symbols.
     */
    private int localCounter;
    /**
     * Macro nesting depth; '#' names are rewritten only while it is above zero.
     */
    private int macroDepth;
    /**
     * Token text buffer shared by every parse: slot base receives a result and tokens follow from
     * base + 1; null means the slot is a number or an operator code.
     */
    private String[] tokenStrings;
    /**
     * Operand values below 0x10000 or codes from operatorCodes, closed by the 0xff0000 marker; its
     * 100 slots are also used by nested argument parses.
     */
    private int[] tokenValues;

    /**
     * Full-size table: 0x10000 symbol slots and 256 macro slots.
     */
    SymbolTable() {
        this(0x10000);
    }

    SymbolTable(int bufferLength) {
        if (bufferLength > 0x10000) {
            bufferLength = 0x10000;
        }
        symbolNames = new String[bufferLength];
        value = new int[bufferLength];
        // Slot zero is reserved for "$" before any symbol is added, so looking up "$" returns the
        // current address.
        symbolNames[0] = "$";
        setProgramCounter(0);
        // One macro slot per 256 symbol slots but never fewer than 16: 0x10000 gives 256, 0x800
        // gives 16.
        if ((bufferLength >>>= 8) < 16) {
            bufferLength = 16;
        }
        macros = new MacroPattern[bufferLength];
        macroArgs = new String[16];
        tokenStrings = new String[100];
        tokenValues = new int[100];
    }

    /**
     * The value array is left as is because a slot's value is always written together with its
     * name.
     */
    final void clear() {
        Arrays.fill(symbolNames, null);
        symbolNames[0] = "$";
        Arrays.fill(macros, null);
        init();
    }

    /**
     * Resets the program counter, global label scope and expansion counter while keeping symbols
     * and macros, unlike clear().
     */
    final void init() {
        setProgramCounter(0);
        globalLabel = null;
        localCounter = 0;
    }

    final int setProgramCounter(int address) {
        // Example: 0x12345 stores 0x2345 and returns 0x12345, the masked address with the label
        // flag that also goes into slot zero for "$".
        programCounter = address &= 0xffff;
        return value[0] = address & 0xffff | 0x10000;
    }

    final int getProgramCounter() {
        return programCounter;
    }

    /**
     * With updateGlobal, a plain name like "main", or the part before the dot in "main.x", becomes
     * the new global label; a name starting with '.', such as ".loop", becomes "main.loop" once a
     * global label exists and is left as is before that.
     */
    private String expandSymbol(String name, boolean updateGlobal) {
        int dotIndex;
        if ((dotIndex = name.indexOf('.')) < 0) {
            if (updateGlobal) {
                globalLabel = name;
            }
        } else {
            if (dotIndex == 0) {
                if (globalLabel != null) {
                    name = globalLabel + name;
                }
            }
            else {
                if (updateGlobal) {
                    globalLabel = name.substring(0, dotIndex);
                }
            }
        }
        int hashIndex;
        // Inside a macro, the hex form of localCounter goes right after the first '#', so "lp#x"
        // differs between expansions and can be defined once in each.
        if (macroDepth > 0 && (hashIndex = name.indexOf('#')) >= 0) {
            name = name.substring(0, hashIndex + 1) + Log.toHex(localCounter, 2) + name.substring(hashIndex + 1);
        }
        return name;
    }

    /**
     * Returns the counter that will suffix this expansion's '#' names; the depth is raised before
     * the check, which fails once 0x10000 expansions have finished.
     */
    final int enterMacro() throws ToolException {
        macroDepth++;
        if (localCounter > 0xffff) {
            throw new ToolException("Too Many Symbol");
        }
        return localCounter;
    }

    /**
     * Advancing the counter here gives the next expansion different '#' names from the one just
     * closed.
     */
    final void exitMacro() {
        macroDepth--;
        localCounter++;
    }

    /**
     * Binds a name to an expression's value; a trailing ':' adds the label flag, and the global
     * scope is read but not moved. Repeating a definition with the same value and flag is accepted
     * and returns the value, while a different value raises Redefined Symbol.
     */
    final int defineSymbol(String name, String expression) throws ToolException {
        int labelFlag;
        if (name.endsWith(":")) {
            name = Asm2HexAssembler.stripLabelColons(name);
            labelFlag = 0x10000;
        }
        else {
            labelFlag = 0;
        }
        String symbol = expandSymbol(name, false);
        // The three-argument evaluate lets an undefined name escape as Undefined Symbol instead of
        // becoming 0x1000000; pcOffset -1 reads labels as absolute.
        int result = evaluate(expression, -1, 0xffff);

        // Because names are packed, reaching a null slot proves the name is new, and it is
        // appended there.
        for (int index = 0; index < symbolNames.length; index++) {
            if (symbolNames[index] == null) {
                symbolNames[index] = symbol;
                value[index] = result | labelFlag;
                return result;
            }
            if (symbol.equals(symbolNames[index])) {
                // The flag takes part in the match, so the same number given once as a label and
                // once as a constant is a redefinition.
                if ((result | labelFlag) == value[index]) {
                    return result;
                }
                throw new ToolException("Redefined Symbol");
            }
        }
        throw new ToolException("Too Many Symbol");
    }

    /**
     * Defines a label at the current address and moves the global scope unless the name starts
     * with '.'; unlike defineSymbol, any second definition fails, even at the same address, and
     * the returned address has no flag.
     */
    final int add(String label) throws ToolException {
        label = expandSymbol(Asm2HexAssembler.stripLabelColons(label), true);

        for (int index = 0; index < symbolNames.length; index++) {
            if (symbolNames[index] == null) {
                symbolNames[index] = label;
                return (value[index] = programCounter | 0x10000) & 0xffff;
            }
            if (label.equals(symbolNames[index])) {
                throw new ToolException("Redefined Symbol");
            }
        }
        throw new ToolException("Too Many Symbol");
    }

    /**
     * Applies the same widening as add, optionally moving the global scope, and returns the 16-bit
     * value with the label flag dropped.
     */
    final int getSymbolValue(String name, boolean updateGlobal) throws ToolException {
        name = expandSymbol(Asm2HexAssembler.stripLabelColons(name), updateGlobal);
        for (int index = 0; index < symbolNames.length && symbolNames[index] != null; index++) {
            if (symbolNames[index].equals(name)) {
                return value[index] & 0xffff;
            }
        }
        throw new ToolException("Undefined Symbol");
    }

    /**
     * Lookup used inside expressions: like expandSymbol it prefixes a leading '.' and adds the
     * counter after '#', but it never moves the global scope.
     */
    private int resolveSymbol(String name, int pcOffset) throws ToolException {
        int hashIndex;

        if (globalLabel != null && name.startsWith(".")) {
            name = globalLabel + name;
        }

        if (macroDepth > 0 && (hashIndex = name.indexOf('#')) >= 0) {
            name = name.substring(0, hashIndex + 1) + Log.toHex(localCounter, 2) + name.substring(hashIndex + 1);
        }

        for (int index = 0; index < symbolNames.length && symbolNames[index] != null; index++) {
            // Labels become relative only when pcOffset is positive and the stored value has the
            // flag: a label at 0x0120, stored as 0x10120, with pcOffset 0x0100 gives 0x0020, and
            // one at 0x0050 gives 0xff50, the 16-bit form of -0xb0; constants and pcOffset 0 give
            // the plain value.
            if (symbolNames[index].equals(name)) {
                if (pcOffset == -1) {
                    return value[index] & 0xffff;
                }
                // labels are made relative to the given offset
                return (value[index] <= 0xffff || pcOffset <= 0 ? value[index] & 0xffff : value[index] - pcOffset) & 0xffff;
            }
        }
        throw new ToolException("Undefined Symbol");
    }

    /**
     * Lists symbols in definition order, "$" first, as name, tabs and value; a null writer writes
     * nothing.
     */
    final void writeSymbols(BufferedWriter writer) throws IOException {
        if (writer == null) {
            return;
        }

        for (int index = 0; index < symbolNames.length && symbolNames[index] != null; index++) {
            int tabCount;
            // Labels get a trailing ':' and one less character of padding. With 8-wide tabs,
            // "start:" gets (24 - 5 - 2) / 8 = 2 tabs plus the one before the value; long names
            // get only that last tab.
            if (value[index] > 0xffff) {
                writer.write(symbolNames[index] + ":");
                tabCount = (24 - symbolNames[index].length() - 2) / 8;
            }
            else {
                writer.write(symbolNames[index]);
                tabCount = (24 - symbolNames[index].length() - 1) / 8;
            }

            for (int tab = 0; tab < tabCount; tab++) {
                writer.write("\t");
            }
            // The leading 0 keeps the H-suffixed hex text starting with a digit, which
            // parseExpression reads back as a number rather than a symbol; value[index] is passed
            // as stored, flag included.
            writer.write("\t0" + Log.toHex(value[index], 2) + "H\n");
        }
    }

    /**
     * Names starting with '.' and empty bodies give Syntax Error; a stored pattern that matches
     * this name with body.length - 1 as the argument count counts as a redefinition.
     */
    final void defineMacro(String name, String[] body) throws ToolException {
        if (name.startsWith(".")) {
            throw new ToolException("Syntax Error");
        }
        if (body.length == 0) {
            throw new ToolException("Syntax Error");
        }
        for (int index = 0; index < macros.length; index++) {
            if (macros[index] == null) {
                macros[index] = new MacroPattern(name, body);
                return;
            }
            if (macros[index].match(name, body.length - 1)) {
                throw new ToolException("Redefined Symbol");
            }
        }
        throw new ToolException("Too Many Symbol");
    }

    /**
     * Turns Undefined Symbol into 0x1000000, a value no successful result can reach past the
     * 0xffff mask; every other exception, checked or not, is rethrown unchanged.
     */
    final int evaluate(String expression, int pcOffset) {
        try {
            return evaluate(expression, pcOffset, 0xffff);
        }
        catch (Exception exception) {
            if (exception instanceof ToolException && exception.getMessage() == "Undefined Symbol") {
                return 0x1000000;
            }
            throw sneakyThrow(exception);
        }
    }

    /**
     * A string result is a Syntax Error since only numbers can be masked; "-1" with mask 0xffff
     * gives 0xffff. ToolException escapes unchecked through sneakyThrow, so no throws clause is
     * needed.
     */
    final int evaluate(String expression, int pcOffset, int mask) {
        try {
            parseExpression(expression, 0, pcOffset);
            if (tokenStrings[0] != null) {
                throw new ToolException("Syntax Error");
            }
            return tokenValues[0] & mask;
        }
        catch (ToolException exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * String-only form: a numeric result is a Syntax Error.
     */
    final String getString(String expression) throws ToolException {
        return evaluateString(expression, false);
    }

    /**
     * Labels are read as absolute; with allowChar a numeric result becomes the one-character
     * string of its low byte, so 65 gives "A". An empty string is always rejected.
     */
    final String evaluateString(String expression, boolean allowChar) throws ToolException {
        parseExpression(expression, 0, -1);
        if (tokenStrings[0] == null) {
            if (allowChar) {
                return ((char) (tokenValues[0] & 0xff)) + "";
            }
            throw new ToolException("Syntax Error");
        }
        if (tokenStrings[0].length() == 0) {
            throw new ToolException("Syntax Error");
        }
        return tokenStrings[0];
    }

    /**
     * Tokenizes text into slots from base + 1 and reduces them into slot base. Each run up to the
     * next delimiter is tried as a quoted literal, a binary number after '%', a number, a macro
     * call and then a symbol. Empty or blank text leaves only the end marker and gives Syntax
     * Error.
     */
    private void parseExpression(String text, int base, int pcOffset) throws ToolException {
        int tokenIndex = base + 1;
        int pos = 0;
        int length = text.length();
        scan:
        while (pos < length) {
            char first = text.charAt(pos);
            if (" \t".indexOf(first) != -1) {
                pos++;
                continue;
            }
            for (int op = 0; op < operatorTokens.length; op++) {
                if (text.startsWith(operatorTokens[op], pos)) {
                    tokenValues[tokenIndex] = operatorCodes[op];
                    tokenStrings[tokenIndex++] = null;
                    pos += operatorTokens[op].length();
                    continue scan;
                }
            }

            int start = pos;
            // The operand runs up to the next operator character or blank; an empty run is a
            // Syntax Error.
            if ((pos = Asm2HexAssembler.findDelimiter(text, start, length, "()~!*/%+-&^|<>=?: \t")) == start) {
                throw new ToolException("Syntax Error");
            }
            // A quoted literal with one character inside, three in all with its quotes, becomes a
            // number equal to that character's low byte; any other quoted text, even empty, is a
            // string token with value 0.
            if (Asm2HexAssembler.checkQuotedString(text, start, pos)) {
                if (pos - start == 3) {
                    tokenValues[tokenIndex] = text.charAt(start + 1) & 0xff;
                    tokenStrings[tokenIndex++] = null;
                    continue;
                }
                tokenValues[tokenIndex] = 0;
                tokenStrings[tokenIndex++] = text.substring(start + 1, pos - 1);
                continue;
            }
            // a '%' where an operand is expected starts a binary number
            if (tokenIndex > base + 1 && tokenValues[tokenIndex - 1] == (0x03<<16) + 0x02 &&
                    (tokenIndex == base + 2 || tokenValues[tokenIndex - 2] > 0x10000) && "01".indexOf(first) >= 0) {
                // The test for values above 0x10000 accepts any preceding operator except ')': in
                // "2*%101" the '%' slot is replaced by parseNumber("%101") = 5 and no new slot is
                // used, while in "(4)%10" the '%' stays modulo. The digits must follow '%'
                // directly, since the taken text starts one character before the operand.
                tokenValues[tokenIndex - 1] = parseNumber(text.substring(start - 1, pos).toUpperCase());
                continue;
            }
            // A leading digit means a number in any suffix form, such as "0FFH", "17Q", "101B" or
            // "12D"; upper-casing lets suffixes and hex digits be lower case.
            if ("0123456789".indexOf(first) >= 0) {
                tokenValues[tokenIndex] = parseNumber(text.substring(start, pos).toUpperCase());
                tokenStrings[tokenIndex++] = null;
                continue;
            }
            // '$' starts a hex number only when a hex digit follows; otherwise "$" and other names
            // beginning with '$' go to the symbol lookup.
            if (pos - start > 1 && text.charAt(start) == '$' &&
                    "0123456789ABCDEFabcdef".indexOf(text.charAt(start + 1)) >= 0) {
                tokenValues[tokenIndex] = parseNumber(text.substring(start, pos).toUpperCase());
                tokenStrings[tokenIndex++] = null;
                continue;
            }
            // '@' starts an octal number only when an octal digit follows.
            if (pos - start > 1 && text.charAt(start) == '@' &&
                    "01234567".indexOf(text.charAt(start + 1)) >= 0) {
                tokenValues[tokenIndex] = parseNumber(text.substring(start, pos).toUpperCase());
                tokenStrings[tokenIndex++] = null;
                continue;
            }

            // a name followed by a parenthesized argument list may be a macro call
            int argBase = tokenIndex;
            // callEnd stays equal to pos unless a macro was expanded; in every other case the name
            // is looked up as a symbol and the rest of the text is tokenized as usual.
            int callEnd;
            if (pos == length) {
                callEnd = pos;
            } else {
                int open = Asm2HexAssembler.skipChars(text, pos, length, " \t,");
                if (open == length || text.charAt(open) != '(') {
                    callEnd = pos;
                } else {
                    int close;
                    // The call counts only when the scan for the end of the bracket moves past
                    // open and the character just before close is ')'.
                    if ((close = Asm2HexAssembler.findEndOfExpression(text, open + 1, length)) == open) {
                        callEnd = pos;
                    } else if (text.charAt(close - 1) == ')') {
                        String macroName = Asm2HexAssembler.trimSpaces(text, start, pos);
                        int argPos = open + 1;
                        // close now indexes the ')', so arguments are read only from between the
                        // brackets.
                        close--;
                        int argCount = 0;
                        while (argPos < close) {
                            int argStart = Asm2HexAssembler.skipChars(text, argPos, close, " \t,");
                            if ((argPos = Asm2HexAssembler.findDelimiter(text, argStart, close, ",;")) == argStart) {
                                break;
                            }
                            macroArgs[argCount++] = Asm2HexAssembler.trimSpaces(text, argStart, argPos);
                        }

                        // The first stored macro matching the name and argument count is used;
                        // with none, the name falls back to a symbol.
                        int macroIndex = -1;
                        for (int index = 0; index < macros.length && macros[index] != null; index++) {
                            if (macros[index].match(macroName, argCount)) {
                                macroIndex = index;
                                break;
                            }
                        }
                        if (macroIndex == -1) {
                            callEnd = pos;
                        }
                        else {
                            // The arguments are copied out of macroArgs first because evaluating
                            // one may expand a nested call that refills it. Each is evaluated at
                            // argBase and turned back into text, so the body gets values, not
                            // expressions: "3+4" becomes "7".
                            String[] argValues = Arrays.copyOf(macroArgs, argCount);
                            for (int arg = 0; arg < argValues.length; arg++) {
                                parseExpression(argValues[arg], argBase, pcOffset);

                                if (tokenStrings[argBase] == null) {
                                    argValues[arg] = tokenValues[argBase] + "";
                                } else if (tokenStrings[argBase].length() == 1) {
                                    char single = tokenStrings[argBase].charAt(0);
                                    argValues[arg] = "(\"\"&" + (single & 0xff) + ")";
                                } else {
                                    argValues[arg] = "\"" + tokenStrings[argBase] + "\"";
                                }
                            }

                            // The expanded body is reduced into argBase, so the whole call becomes
                            // one operand slot, and callEnd points past the ')'.
                            parseExpression(macros[macroIndex].expand(argValues), argBase, pcOffset);
                            callEnd = argPos + 1;
                        }
                    } else {
                        callEnd = pos;
                    }
                }
            }
            // Consumes argBase as the call's operand slot; tokens the nested parses left beyond it
            // are overwritten by what follows.
            if (callEnd > pos) {
                pos = callEnd;
                tokenIndex++;
                continue;
            }
            // Plain names resolve now, so an undefined symbol fails the whole expression.
            tokenValues[tokenIndex] = resolveSymbol(text.substring(start, pos), pcOffset);
            tokenStrings[tokenIndex++] = null;
        }

        // end-of-expression marker
        tokenValues[tokenIndex] = 0xff0000;
        // The marker's level 0xff matches no operator level, so every reduce loop stops on it;
        // stopping anywhere else means leftover tokens, as in "1 2" or "(1))", and gives Syntax
        // Error.
        if (tokenValues[reduce(tokenValues, tokenStrings, base, base + 1, 13)] == 0xff0000) {
            return;
        }
        throw new ToolException("Syntax Error");
    }

    // Evaluates the tokens from 'pos' at precedence 'level' into slot 'dest' and returns the index of the next token
    private final static int reduce(int[] values, String[] strings, int dest, int pos, int level) throws ToolException {
        // Levels from operatorCodes, tightest first: 1 brackets and operands, 2 unary + - ~ !, 3 *
        // / %, 4 + -, 5 shifts, 6 relational, 7 == !=, 8 &, 9 ^, 10 |, 11 &&, 12 ||, 13 ?:. Inside
        // brackets parsing restarts at level 13.
        if (level == 1) {
            int code;
            // Masking to the low four bits of the level singles out the two bracket codes; '(' has
            // low bit 1, and its ')' is one less.
            if (((code = values[pos]) & (0x0f<<16)) == (0x01<<16)) {
                if ((code & 0x01) == 0x01) {
                    int next = reduce(values, strings, dest, pos + 1, 13);
                    if (values[next] == code - 1) {
                        return next + 1;
                    }
                    // A bracket closed by anything but ')', as in "(1", fails here.
                    throw new ToolException("Syntax Error : ')'");
                }
                // A ')' where an operand is expected, as in "()" or "1+)".
                throw new ToolException("Syntax Error : '('");
            }
            // Only operands are below 0x10000; an operator or the end marker here, as in "1+", is
            // a Syntax Error.
            if (code < 0x10000) {
                values[dest] = code;
                strings[dest] = strings[pos];
                return pos + 1;
            }
            throw new ToolException("Syntax Error");
        }

        // Unary operators recurse at level 2 so they stack: "-~0" gives 1 and "!!5" gives 0xff;
        // all of them reject strings.
        if (level == 2) {
            int code;
            // Unary + and - reuse the level-4 codes of the binary forms and are recognized only by
            // their position at the start of an operand.
            if (((code = values[pos]) & (0x0f<<16)) == (0x04<<16)) {
                int next = reduce(values, strings, dest, pos + 1, level);
                if (strings[dest] != null) {
                    throw new ToolException("Syntax Error");
                }
                if (code == (0x04<<16) + 0x01) {
                    values[dest] = -values[dest];
                }
                return next;
            }

            if (code == (0x02<<16) + 0x00) {
                int next = reduce(values, strings, dest, pos + 1, level);
                if (strings[dest] != null) {
                    throw new ToolException("Syntax Error");
                }
                values[dest] ^= 0xffffffff;
                return next;
            }

            if (code == (0x02<<16) + 0x01) {
                int next = reduce(values, strings, dest, pos + 1, level);
                if (strings[dest] != null) {
                    throw new ToolException("Syntax Error");
                }
                // Truth is 0xff and falsehood 0, here and in every comparison and logical operator
                // below.
                values[dest] = values[dest] == 0 ? 0xff : 0;
                return next;
            }
        }

        // The left operand is held in acc and accString because each right operand is reduced into
        // the same dest slot and overwrites it.
        int next = reduce(values, strings, dest, pos, level - 1);
        int acc = values[dest];
        String accString = strings[dest];

        // The condition must be numeric; the false branch is read at level 13, so "a ? b : c ? d :
        // e" groups to the right. Both branches are always evaluated, so an undefined symbol in
        // the unused one still fails.
        if (level == 13) {
            int code;
            if ((code = values[next]) == (0x0d<<16) + 0x00) {
                if (accString != null) {
                    throw new ToolException("Syntax Error");
                }
                int condition = acc;
                int colon = reduce(values, strings, dest, next + 1, 13);
                if (values[colon] != (0x0d<<16) + 0x01) {
                    throw new ToolException("Syntax Error : ':'");
                }
                int whenTrue = values[dest];
                String whenTrueString = strings[dest];
                int end = reduce(values, strings, dest, colon + 1, 13);
                // With two numbers, whenTrue is kept or the false value left in dest. Otherwise
                // the result is a string, a numeric branch giving the character of its low byte: 0
                // ? "ab" : 65 gives "A".
                if (whenTrueString == null && strings[dest] == null) {
                    if (condition != 0) {
                        values[dest] = whenTrue;
                    }
                    return end;
                }
                if (condition == 0) {
                    if (strings[dest] != null) {
                        return end;
                    }
                    strings[dest] = ((char) (values[dest] & 0xff)) + "";
                }
                else {
                    strings[dest] = whenTrueString == null ? ((char) (whenTrue & 0xff)) + "" : whenTrueString;
                }
                return end;
            }
            // A ':' is handed back unconsumed so the '?' handler above can check it; otherwise the
            // loop below would take it as a level-13 operator.
            if (code == (0x0d<<16) + 0x01) {
                return next;
            }
        }

        int code;
        // Folds left to right: "10-3-2" gives (10-3)-2 = 5, since each right operand is read one
        // level tighter and combined before the next operator is examined.
        while ((code = values[next]) >>> 16 == level) {
            next = reduce(values, strings, dest, next + 1, level - 1);
            boolean hasString = (accString != null || strings[dest] != null);
            switch (code) {
                case (0x03<<16) + 0x00:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    acc *= values[dest];
                    break;

                case (0x03<<16) + 0x01:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    // Java division truncates toward zero, so "-7/2" gives -3; a zero divisor
                    // raises Division by Zero before Java's own exception.
                    if (values[dest] == 0) {
                        throw new ToolException("Division by Zero");
                    }
                    acc /= values[dest];
                    break;

                case (0x03<<16) + 0x02:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    // The remainder takes the dividend's sign: "-7%2" gives -1.
                    if (values[dest] == 0) {
                        throw new ToolException("Division by Zero");
                    }
                    acc %= values[dest];
                    break;

                // With a string on either side '+' concatenates, a numeric side giving one
                // character: "ab" and 99 join to "abc".
                case (0x04<<16) + 0x00:
                    if (hasString) {
                        if (accString == null) {
                            accString = strings[dest] = ((char) (acc & 0xff)) + strings[dest];
                        } else
                        if (strings[dest] == null) {
                            accString = strings[dest] = accString + ((char) (values[dest] & 0xff));
                        } else {
                            accString = strings[dest] = accString + strings[dest];
                        }
                    } else {
                        acc += values[dest];
                    }
                    break;

                case (0x04<<16) + 0x01:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    acc -= values[dest];
                    break;

                case (0x05<<16) + 0x00:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    // Java int rules apply: the count uses its low five bits and >> keeps the
                    // sign, so "1<<16" gives 0x10000 before any mask.
                    acc <<= values[dest];
                    break;

                case (0x05<<16) + 0x01:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    acc >>= values[dest];
                    break;

                case (0x06<<16) + 0x00:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    // Comparisons are signed on the full int, so "-1<0" is true even though -1
                    // masks to 0xffff later.
                    acc = acc <= values[dest] ? 255: 0;
                    break;

                case (0x06<<16) + 0x01:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    acc = acc < values[dest] ? 255: 0;
                    break;

                case (0x06<<16) + 0x02:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    acc = acc >= values[dest] ? 255: 0;
                    break;

                case (0x06<<16) + 0x03:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    acc = acc > values[dest] ? 255: 0;
                    break;

                // With a string on either side, text is compared and a numeric side stands for the
                // character of its low byte; accString is cleared because the result is a number.
                case (0x07<<16) + 0x00:
                    if (hasString) {
                        if (accString == null) {
                            acc = strings[dest].equals(((char) (acc & 0xff)) + "") ? 255: 0;
                        } else
                        if (strings[dest] == null) {
                            acc = accString.equals(((char) (values[dest] & 0xff)) + "") ? 255: 0;
                        } else {
                            acc = strings[dest].equals(accString) ? 255: 0;
                        }
                        accString = null;
                    }
                    else {
                        acc = acc == values[dest] ? 255: 0;
                    }
                    break;

                case (0x07<<16) + 0x01:
                    if (hasString) {
                        if (accString == null) {
                            acc = strings[dest].equals(((char) (acc & 0xff)) + "") ? 0: 255;
                        } else
                        if (strings[dest] == null) {
                            acc = accString.equals(((char) (values[dest] & 0xff)) + "") ? 0: 255;
                        } else {
                            acc = strings[dest].equals(accString) ? 0: 255;
                        }
                        accString = null;
                    }
                    else {
                        acc = acc != values[dest] ? 255: 0;
                    }
                    break;

                case (0x08<<16) + 0x00:
                    // '&' joins strings
                    if (hasString) {
                        // Two one-character literals are both numbers here, so they are ANDed
                        // bitwise: 97 & 98 gives 96.
                        if (accString == null) {
                            accString = ((char) (acc & 0xff)) + strings[dest];
                        } else
                        if (strings[dest] == null) {
                            accString = accString + ((char) (values[dest] & 0xff));
                        } else {
                            accString = accString + strings[dest];
                        }
                    } else {
                        acc &= values[dest];
                    }
                    break;

                case (0x09<<16) + 0x00:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    acc ^= values[dest];
                    break;

                case (0x0a<<16) + 0x00:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    acc |= values[dest];
                    break;

                // Both sides are already evaluated before && or || is applied.
                case (0x0b<<16) + 0x00:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    acc = acc != 0 && values[dest] != 0 ? 255: 0;
                    break;

                case (0x0c<<16) + 0x00:
                    if (hasString) {
                        throw new ToolException("Syntax Error");
                    }
                    acc = acc == 0 && values[dest] == 0 ? 0: 255;
                    break;

                default:
                    System.out.println(Log.toHex(code, 3));
                    values[dest] = acc;
                    strings[dest] = accString;
                    return next;
            }
        }

        // The folded result goes back into dest, where the caller reads it.
        values[dest] = acc;
        strings[dest] = accString;
        return next;
    }

    /**
     * Checks run in a fixed order: H suffix, 0X or $ prefix, O or Q suffix, @ prefix, B suffix, %
     * prefix, D suffix, then decimal. So "$1B" and "0X1D" are hex, while "0FD" is decimal and
     * fails on F, needing "0FDH".
     */
    private static final int parseNumber(String text) throws ToolException {
        int end = text.length();
        int start;
        int radix;
        String digits;
        if (text.endsWith("H")) {
            start = 0;
            --end;
            radix = 16;
            digits = "_0123456789ABCDEF";
        } else if (text.startsWith("0X")) {
            start = 2;
            radix = 16;
            digits = "_0123456789ABCDEF";
        } else if (text.startsWith("$")) {
            start = 1;
            radix = 16;
            digits = "_0123456789ABCDEF";
        } else if (!text.endsWith("O") && !text.endsWith("Q")) {
            if (text.startsWith("@")) {
                start = 1;
                radix = 8;
                digits = "_01234567";
            } else if (text.endsWith("B")) {
                start = 0;
                --end;
                radix = 2;
                digits = "_01";
            } else if (text.startsWith("%")) {
                start = 1;
                radix = 2;
                digits = "_01";
            } else if (text.endsWith("D")) {
                start = 0;
                --end;
                radix = 10;
                digits = "_0123456789";
            } else {
                start = 0;
                radix = 10;
                digits = "_0123456789";
            }
        } else {
            start = 0;
            --end;
            radix = 8;
            digits = "_01234567";
        }

        int result = 0;

        // '_' is accepted as a digit separator
        for (int index = start; index < end; index++) {
            int digit;
            if ((digit = digits.indexOf(text.charAt(index))) == -1) {
                throw new ToolException("Bad Number Format");
            }

            // Each digit string starts with '_', so indexOf gives the digit plus one and 0 marks a
            // separator to skip: "1010_1010B" gives 0xaa.
            if (digit != 0) {
                result = result * radix + (digit - 1);
            }
        }

        // int overflow wraps and only the low 16 bits are kept, so "12345H" gives 0x2345; no
        // digits at all, as in a bare "H", gives 0.
        return result & 0xffff;
    }

    /**
     * True only for text parsing to 0x80 through 0xff, such as "0A0H"; a bad number keeps the 0x7f
     * default and gives false.
     */
    static final boolean isExtendedChar(String text) {
        int number = 0x7f;
        try {
            number = parseNumber(text.toUpperCase());
        } catch (ToolException exception) {
        }

        return number >= 0x80 && number <= 0xff;
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so nothing is checked at run time; the RuntimeException return
        // type lets callers write "throw sneakyThrow(e)" so the compiler sees the path end.
        throw (T) thrown;
    }
}
