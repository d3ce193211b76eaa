/*
 * Assembles MC6800 instructions by turning each mnemonic into either one opcode byte or a table of
 * addressing-mode rows that is passed to the inherited encodeOperands. handleMnemonic is the entry
 * point for one mnemonic. operandCode turns one operand string into an integer code: a register,
 * an immediate value or anything else. The static int[][] tables pair each opcode with the mode
 * values it accepts. These tables are shared by all instances, so editing one row changes the
 * encoding everywhere. The byte-order and suffix hooks return fixed results whatever argument they
 * get.
 */
package hal8999.assembler;

import hal8999.hexedit.ToolException;

import java.io.IOException;

/**
 * Keeps no instance fields of its own, so its only state is the static mode tables below. As a
 * worked example of the byte hooks, lowByte(0x1234) gives 0x12 and highByte(0x1234) gives 0x34.
 */
public final class Mc6800Assembler extends Asm2HexAssembler {
    
    /**
     * Returns the superclass's version lines with one extra line for this CPU appended. The super
     * array is copied element by element into a new array one slot longer and is never written to.
     * Example: if super returns 2 lines, plus has length 3 and plus[2] holds the MC6800 line.
     */
    public final String[] getVersion () {
        String[] all = super.getVersion();
        String[] plus = new String[all.length + 1];
        for (int i = 0; i < all.length; i++) {
            plus[i] = all[i];
        }
        // The copy loop stops at all.length - 1, so the appended entry always takes the last
        // index.
        plus[all.length] = " + MC6800(HD46800)      : Rev.0"; 
        return plus;
    }

    /**
     * The argument big is ignored, and the same two-character string " h" comes back either way.
     */
    protected final String regSuffixL(boolean big) { return " h"; }
    
    /**
     * bits 8-15 of the operand.
     */
    protected final int lowByte(int operand) { return (operand >>> 8) & 0xFF; }
     
    /**
     * As with regSuffixL, the argument is unused and the result is always " l".
     */
    protected final String regSuffixH(boolean big) { return " l"; }
    
    /**
     * bits 0-7 of the operand.
     */
    protected final int highByte(int operand) { return operand & 0xFF; }
    
    
    /**
     * Compares the mnemonic by exact, case-sensitive String.equals against each literal in turn
     * and returns on the first hit. A lowercase "nop" matches nothing and falls through to false.
     * The mnemonic must be non-null, because the first equals call on a null reference throws
     * NullPointerException. Each branch returns whatever emitValue or encodeOperands returns, so a
     * false from them also comes back as false here.
     */
    protected final boolean handleMnemonic (final String mnemonic) throws ToolException, IOException {
        // Instructions without an operand go straight to emitValue with their fixed opcode. For
        // example, "INX" emits 0x08 and nothing further is read for it.
        if (mnemonic.equals("NOP")) return emitValue(0x01); 
        if (mnemonic.equals("TAP")) return emitValue(0x06); 
        if (mnemonic.equals("TPA")) return emitValue(0x07); 
        if (mnemonic.equals("INX")) return emitValue(0x08); 
        if (mnemonic.equals("DEX")) return emitValue(0x09); 
        if (mnemonic.equals("CLV")) return emitValue(0x0a); 
        if (mnemonic.equals("SEV")) return emitValue(0x0b); 
        if (mnemonic.equals("CLC")) return emitValue(0x0c); 
        if (mnemonic.equals("SEC")) return emitValue(0x0d); 
        if (mnemonic.equals("CLI")) return emitValue(0x0e); 
        if (mnemonic.equals("SEI")) return emitValue(0x0f); 
        if (mnemonic.equals("SBA")) return emitValue(0x10); 
        if (mnemonic.equals("CBA")) return emitValue(0x11); 
        if (mnemonic.equals("TAB")) return emitValue(0x16); 
        if (mnemonic.equals("TBA")) return emitValue(0x17); 
        if (mnemonic.equals("DAA")) return emitValue(0x19); 
        if (mnemonic.equals("ABA")) return emitValue(0x1b); 
        
        // Each relative branch passes a one-row table, so encodeOperands gets exactly one opcode
        // and mode pair. Only the opcode differs, from BRA at 0x20 to BLE at 0x2f.
        if (mnemonic.equals("BRA")) return encodeOperands(braModes);
        if (mnemonic.equals("BHI")) return encodeOperands(bhiModes);
        if (mnemonic.equals("BLS")) return encodeOperands(blsModes);
        if (mnemonic.equals("BCC")) return encodeOperands(bccModes);
        if (mnemonic.equals("BCS")) return encodeOperands(bcsModes);
        if (mnemonic.equals("BNE")) return encodeOperands(bneModes);
        if (mnemonic.equals("BEQ")) return encodeOperands(beqModes);
        if (mnemonic.equals("BVC")) return encodeOperands(bvcModes);
        if (mnemonic.equals("BVS")) return encodeOperands(bvsModes);
        if (mnemonic.equals("BPL")) return encodeOperands(bplModes);
        if (mnemonic.equals("BMI")) return encodeOperands(bmiModes);
        if (mnemonic.equals("BGE")) return encodeOperands(bgeModes);
        if (mnemonic.equals("BLT")) return encodeOperands(bltModes);
        if (mnemonic.equals("BGT")) return encodeOperands(bgtModes);
        if (mnemonic.equals("BLE")) return encodeOperands(bleModes);
        
        // Stack, transfer, return and interrupt instructions also take no operand and are emitted
        // as single bytes in the 0x30 to 0x3f range.
        if (mnemonic.equals("TSX")) return emitValue(0x30); 
        if (mnemonic.equals("INS")) return emitValue(0x31);
        if (mnemonic.equals("PULA")) return emitValue(0x32);
        if (mnemonic.equals("PULB")) return emitValue(0x33);
        if (mnemonic.equals("DES")) return emitValue(0x34);
        if (mnemonic.equals("TXS")) return emitValue(0x35);
        if (mnemonic.equals("PSHA")) return emitValue(0x36);
        if (mnemonic.equals("PSHB")) return emitValue(0x37);
        if (mnemonic.equals("***")) return emitValue(0x38);
        if (mnemonic.equals("RTS")) return emitValue(0x39);
        if (mnemonic.equals("***")) return emitValue(0x3a);
        if (mnemonic.equals("RTI")) return emitValue(0x3b);
        if (mnemonic.equals("***")) return emitValue(0x3c);
        if (mnemonic.equals("***")) return emitValue(0x3d);
        if (mnemonic.equals("WAI")) return emitValue(0x3e);
        if (mnemonic.equals("SWI")) return emitValue(0x3f);
        
        // The accumulator A forms of the single-operand group map to 0x40-0x4f. The B forms below
        // reuse the same low nibble, so NEGA 0x40 pairs with NEGB 0x50.
        if (mnemonic.equals("NEGA")) return emitValue(0x40);
        if (mnemonic.equals("***")) return emitValue(0x41);
        if (mnemonic.equals("***")) return emitValue(0x42);
        if (mnemonic.equals("COMA")) return emitValue(0x43);
        if (mnemonic.equals("LSRA")) return emitValue(0x44);
        if (mnemonic.equals("RORA")) return emitValue(0x46);
        if (mnemonic.equals("ASRA")) return emitValue(0x47);
        if (mnemonic.equals("ASLA")) return emitValue(0x48);
        if (mnemonic.equals("ROLA")) return emitValue(0x49);
        if (mnemonic.equals("DECA")) return emitValue(0x4a);
        if (mnemonic.equals("INCA")) return emitValue(0x4c);
        if (mnemonic.equals("TSTA")) return emitValue(0x4d);        
        if (mnemonic.equals("CLRA")) return emitValue(0x4f);
        
        // Each B opcode here is exactly 0x10 above its A counterpart; for example, CLRA is 0x4f
        // and CLRB is 0x5f.
        if (mnemonic.equals("NEGB")) return emitValue(0x50);
        if (mnemonic.equals("***")) return emitValue(0x51);
        if (mnemonic.equals("***")) return emitValue(0x52);
        if (mnemonic.equals("COMB")) return emitValue(0x53);
        if (mnemonic.equals("LSRB")) return emitValue(0x54);
        if (mnemonic.equals("RORB")) return emitValue(0x56);
        if (mnemonic.equals("ASRB")) return emitValue(0x57);
        if (mnemonic.equals("ASLB")) return emitValue(0x58);
        if (mnemonic.equals("ROLB")) return emitValue(0x59);
        if (mnemonic.equals("DECB")) return emitValue(0x5a);
        if (mnemonic.equals("INCB")) return emitValue(0x5c);
        if (mnemonic.equals("TSTB")) return emitValue(0x5d);
        if (mnemonic.equals("CLRB")) return emitValue(0x5f);
        
        // Mnemonics without an A or B suffix get one table holding the A, B and memory forms. NEG
        // can therefore produce 0x40, 0x50, 0x60 or 0x70, and the row is chosen inside
        // encodeOperands, not here. JMP's table has only the two memory rows.
        if (mnemonic.equals("NEG")) return encodeOperands(negModes);
        if (mnemonic.equals("COM")) return encodeOperands(comModes);
        if (mnemonic.equals("LSR")) return encodeOperands(lsrModes);
        if (mnemonic.equals("ROR")) return encodeOperands(rorModes);
        if (mnemonic.equals("ASR")) return encodeOperands(asrModes);
        if (mnemonic.equals("ASL")) return encodeOperands(aslModes);
        if (mnemonic.equals("ROL")) return encodeOperands(rolModes);
        if (mnemonic.equals("DEC")) return encodeOperands(decModes);
        if (mnemonic.equals("INC")) return encodeOperands(incModes);
        if (mnemonic.equals("TST")) return encodeOperands(tstModes);
        if (mnemonic.equals("JMP")) return encodeOperands(jmpModes);
        if (mnemonic.equals("CLR")) return encodeOperands(clrModes);
        
        // The explicit accumulator A forms and the index and stack register loads and stores each
        // pass their own table. BSR sits among them because its opcode 0x8d lies in this range,
        // although its table has a single row like the relative branches.
        if (mnemonic.equals("SUBA")) return encodeOperands(subaModes);
        if (mnemonic.equals("CMPA")) return encodeOperands(cmpaModes);
        if (mnemonic.equals("SBCA")) return encodeOperands(sbcaModes);
        if (mnemonic.equals("ANDA")) return encodeOperands(andaModes);
        if (mnemonic.equals("BITA")) return encodeOperands(bitaModes);
        if (mnemonic.equals("LDAA")) return encodeOperands(ldaaModes);
        if (mnemonic.equals("STAA")) return encodeOperands(staaModes);
        if (mnemonic.equals("EORA")) return encodeOperands(eoraModes);
        if (mnemonic.equals("ADCA")) return encodeOperands(adcaModes);
        if (mnemonic.equals("ORAA")) return encodeOperands(oraaModes);
        if (mnemonic.equals("ADDA")) return encodeOperands(addaModes);
        if (mnemonic.equals("CPX")) return encodeOperands(cpxModes);
        if (mnemonic.equals("BSR")) return encodeOperands(bsrModes);
        if (mnemonic.equals("JSR")) return encodeOperands(jsrModes);
        if (mnemonic.equals("LDS")) return encodeOperands(ldsModes);
        if (mnemonic.equals("STS")) return encodeOperands(stsModes);

        // Each B form uses opcodes 0x40 above the matching A form; for example, the SUBA rows
        // start at 0x80 and the SUBB rows at 0xc0.
        if (mnemonic.equals("SUBB")) return encodeOperands(subbModes);
        if (mnemonic.equals("CMPB")) return encodeOperands(cmpbModes);
        if (mnemonic.equals("SBCB")) return encodeOperands(sbcbModes);
        if (mnemonic.equals("ANDB")) return encodeOperands(andbModes);
        if (mnemonic.equals("BITB")) return encodeOperands(bitbModes);
        if (mnemonic.equals("LDAB")) return encodeOperands(ldabModes);
        if (mnemonic.equals("STAB")) return encodeOperands(stabModes);
        if (mnemonic.equals("EORB")) return encodeOperands(eorbModes);
        if (mnemonic.equals("ADCB")) return encodeOperands(adcbModes);
        if (mnemonic.equals("ORAB")) return encodeOperands(orabModes);
        if (mnemonic.equals("ADDB")) return encodeOperands(addbModes);
        
        // The index register load and store use their own tables, whose opcodes run from 0xce to
        // 0xff.
        if (mnemonic.equals("LDX")) return encodeOperands(ldxModes);
        if (mnemonic.equals("STX")) return encodeOperands(stxModes);

        // These pseudo mnemonics name no accumulator. Each passes a table holding both the A rows
        // and the B rows: eight rows, or six for STA. Which accumulator ends up encoded is decided
        // inside encodeOperands, not by this method.
        if (mnemonic.equals("SUB")) return encodeOperands(subModes);
        if (mnemonic.equals("CMP")) return encodeOperands(cmpModes);
        if (mnemonic.equals("SBC")) return encodeOperands(sbcModes);
        if (mnemonic.equals("AND")) return encodeOperands(andModes);
        if (mnemonic.equals("BIT")) return encodeOperands(bitModes);
        if (mnemonic.equals("LDA")) return encodeOperands(ldaModes);
        if (mnemonic.equals("STA")) return encodeOperands(staModes);
        if (mnemonic.equals("EOR")) return encodeOperands(eorModes);
        if (mnemonic.equals("ADC")) return encodeOperands(adcModes);
        if (mnemonic.equals("ORA")) return encodeOperands(oraModes);
        if (mnemonic.equals("ADD")) return encodeOperands(addModes);        

        // This is reached only when no literal matched. False reports that this class has no
        // instruction by that name, and no byte was emitted on this path.
        return false;
    }

    /**
     * Turns one operand string into an int code. Null gives 0xFF0000, and the register names A, B
     * and X give 0, 1 and 2 in either case. Text starting with '#' gives an immediate code built
     * from 0x200000, and anything else gives 0x10000. That last case covers addresses, labels and
     * indexed forms, none of which are parsed here.
     */
    protected final int operandCode(String operand) {
        // Null is checked first, so toUpperCase below never runs on a null reference.
        if (operand == null) return 0xFF0000;

        // The uppercase copy is used only for comparisons, so "a", "b" and "x" give the same codes
        // as their capitals.
        String test = operand.toUpperCase();
        // registers        
        if (test.equals("A")) return 0;
        // Only the whole operand counts as a register; "AB" or "X+1" equal none of the names and
        // fall through to the final return.
        if (test.equals("B")) return 1;
        if (test.equals("X")) return 2;
        // immediate
        if (test.startsWith("#")) {
            // The text after '#' is cut from the original operand, not the uppercased copy, so the
            // case of the immediate value reaches encodeOperand unchanged. For "#$1f", sub is
            // "$1f".
            String sub = operand.substring(1, test.length());
            // A bare "#" has nothing after it, so 0x200000 is returned directly without calling
            // encodeOperand.
            if (sub.length() == 0) return 0x200000;
            // Any other immediate text goes to encodeOperand with 0x200000 as the second argument,
            // so the code for "#10" is whatever encodeOperand("10", 0x200000) returns.
            return encodeOperand(sub, 0x200000);
        }
        // otherwise
        return 0x10000;
    }
    
/******************************************* mnemonic table *************************************************** 
 */
    /**********************************************************
     * Relative branches
     **********************************************************
     */
    private static final int[][] braModes = {{0x20, 0, 0x80000}};
    
    /**
     * Each conditional branch table has the same shape as braModes: opcode, 0, then 0x80000. Their
     * opcodes run from 0x22 to 0x2f.
     */
    private static final int[][] bhiModes = {{0x22, 0, 0x80000}};
    private static final int[][] blsModes = {{0x23, 0, 0x80000}};
    private static final int[][] bccModes = {{0x24, 0, 0x80000}};
    private static final int[][] bcsModes = {{0x25, 0, 0x80000}};
    private static final int[][] bneModes = {{0x26, 0, 0x80000}};
    private static final int[][] beqModes = {{0x27, 0, 0x80000}};
    private static final int[][] bvcModes = {{0x28, 0, 0x80000}};
    private static final int[][] bvsModes = {{0x29, 0, 0x80000}};
    private static final int[][] bplModes = {{0x2a, 0, 0x80000}};
    private static final int[][] bmiModes = {{0x2b, 0, 0x80000}};
    private static final int[][] bgeModes = {{0x2c, 0, 0x80000}};
    private static final int[][] bltModes = {{0x2d, 0, 0x80000}};
    private static final int[][] bgtModes = {{0x2e, 0, 0x80000}};
    private static final int[][] bleModes = {{0x2f, 0, 0x80000}};
       
    
    /**********************************************************
     * Single-operand instructions: accumulator A (0), accumulator B (1) or memory
     **********************************************************
     */
     private static final int[][] negModes = {{0x40, 0, 0},
                                              {0x50, 0, 0x01},
                                              {0x60, 0, 0x50000, 2},
                                              {0x70, 0, 0x60000}}; 
 
     /**
      * The tables from negModes to clrModes share one shape: a row for A, a row for B, a row with
      * 0x50000 and a trailing 2, and a row with 0x60000, with opcodes 0x10 apart. The A row holds
      * 0 and the B row 0x01, the same values operandCode returns for "A" and "B". For example, COM
      * gives 0x43, 0x53, 0x63 and 0x73.
      */
     private static final int[][] comModes = {{0x43, 0, 0},
                                              {0x53, 0, 0x01},
                                              {0x63, 0, 0x50000, 2},
                                              {0x73, 0, 0x60000}};

     /**
      * In every table here, the row that carries 0x50000 also ends with 2, the value operandCode
      * returns for "X". That makes it the only four-element row in each table.
      */
     private static final int[][] lsrModes = {{0x44, 0, 0},
                                              {0x54, 0, 0x01},
                                              {0x64, 0, 0x50000, 2},
                                              {0x74, 0, 0x60000}};

     private static final int[][] rorModes = {{0x46, 0, 0},
                                              {0x56, 0, 0x01},
                                              {0x66, 0, 0x50000, 2},
                                              {0x76, 0, 0x60000}};

     private static final int[][] asrModes = {{0x47, 0, 0},
                                              {0x57, 0, 0x01},
                                              {0x67, 0, 0x50000, 2},
                                              {0x77, 0, 0x60000}};

     private static final int[][] aslModes = {{0x48, 0, 0},
                                              {0x58, 0, 0x01},
                                              {0x68, 0, 0x50000, 2},
                                              {0x78, 0, 0x60000}};
     
     private static final int[][] rolModes = {{0x49, 0, 0},
                                              {0x59, 0, 0x01},
                                              {0x69, 0, 0x50000, 2},
                                              {0x79, 0, 0x60000}};

     /**
      * DEC follows the same pattern in column 0x0a, so "DEC" can map to 0x4a, 0x5a, 0x6a or 0x7a.
      */
     private static final int[][] decModes = {{0x4a, 0, 0},
                                              {0x5a, 0, 0x01},
                                              {0x6a, 0, 0x50000, 2},
                                              {0x7a, 0, 0x60000}};
     
     private static final int[][] incModes = {{0x4c, 0, 0},
                                              {0x5c, 0, 0x01},
                                              {0x6c, 0, 0x50000, 2},
                                              {0x7c, 0, 0x60000}};   
     
     private static final int[][] tstModes = {{0x4d, 0, 0},
                                              {0x5d, 0, 0x01},
                                              {0x6d, 0, 0x50000, 2},
                                              {0x7d, 0, 0x60000}};
     
     /**
      * JMP has no accumulator rows, unlike its neighbours. Its table holds only opcodes 0x6e and
      * 0x7e.
      */
     private static final int[][] jmpModes = {{0x6e, 0, 0x50000, 2},
                                              {0x7e, 0, 0x60000}};
     
     /**
      * CLR repeats the pattern in column 0x0f: 0x4f, 0x5f, 0x6f and 0x7f.
      */
     private static final int[][] clrModes = {{0x4f, 0, 0},
                                              {0x5f, 0, 0x01},
                                              {0x6f, 0, 0x50000, 2},
                                              {0x7f, 0, 0x60000}};  
    
    /**********************************************************
     * Accumulator and index/stack register instructions with memory or immediate operands
     **********************************************************
     */
    
    private static final int[][] subaModes = {{0x80, 0, 0x210000},
                                              {0x90, 0, 0x230000},
                                              {0xa0, 0, 0x50000, 2},
                                              {0xb0, 0, 0x240000}};      
    
    /**
     * Every accumulator A table from subaModes to addaModes lists the same mode values in the same
     * order: 0x210000, then 0x230000, then 0x50000 with a trailing 2, then 0x240000. The opcodes
     * are 0x80, 0x90, 0xa0 and 0xb0 plus a fixed low nibble, which for CMPA is 1.
     */
    private static final int[][] cmpaModes = {{0x81, 0, 0x210000},
                                              {0x91, 0, 0x230000},
                                              {0xa1, 0, 0x50000, 2},
                                              {0xb1, 0, 0x240000}};
    
    private static final int[][] sbcaModes = {{0x82, 0, 0x210000},
                                              {0x92, 0, 0x230000},
                                              {0xa2, 0, 0x50000, 2},
                                              {0xb2, 0, 0x240000}};
    
    private static final int[][] andaModes = {{0x84, 0, 0x210000},
                                              {0x94, 0, 0x230000},
                                              {0xa4, 0, 0x50000, 2},
                                              {0xb4, 0, 0x240000}};
    
    private static final int[][] bitaModes = {{0x85, 0, 0x210000},
                                              {0x95, 0, 0x230000},
                                              {0xa5, 0, 0x50000, 2},
                                              {0xb5, 0, 0x240000}};
    
    /**
     * For LDAA, the low nibble is 6, giving 0x86, 0x96, 0xa6 and 0xb6.
     */
    private static final int[][] ldaaModes = {{0x86, 0, 0x210000},
                                              {0x96, 0, 0x230000},
                                              {0xa6, 0, 0x50000, 2},
                                              {0xb6, 0, 0x240000}};

    // STAAは即値なし   
    private static final int[][] staaModes = {
                                              {0x97, 0, 0x230000},
                                              {0xa7, 0, 0x50000, 2},
                                              {0xb7, 0, 0x240000}};
    
    private static final int[][] eoraModes = {{0x88, 0, 0x210000},
                                              {0x98, 0, 0x230000},
                                              {0xa8, 0, 0x50000, 2},
                                              {0xb8, 0, 0x240000}};
    
    private static final int[][] adcaModes = {{0x89, 0, 0x210000},
                                              {0x99, 0, 0x230000},
                                              {0xa9, 0, 0x50000, 2},
                                              {0xb9, 0, 0x240000}};
    
    private static final int[][] oraaModes = {{0x8a, 0, 0x210000},
                                              {0x9a, 0, 0x230000},
                                              {0xaa, 0, 0x50000, 2},
                                              {0xba, 0, 0x240000}};
    
    private static final int[][] addaModes = {{0x8b, 0, 0x210000},
                                              {0x9b, 0, 0x230000},
                                              {0xab, 0, 0x50000, 2},
                                              {0xbb, 0, 0x240000}};
    
    /**
     * CPX differs from the A tables only in its first row, which carries 0x220000 instead of
     * 0x210000; LDS and LDX do the same.
     */
    private static final int[][] cpxModes = {{0x8c, 0, 0x220000},
                                             {0x9c, 0, 0x230000},
                                             {0xac, 0, 0x50000, 2},
                                             {0xbc, 0, 0x240000}};
    
    /**
     * BSR reuses the single-row shape and the 0x80000 value of the relative branches, even though
     * its opcode 0x8d lies among the accumulator instructions.
     */
    private static final int[][] bsrModes = {{0x8d, 0, 0x80000}};
    
    /**
     * Like JMP, JSR has only two rows, at 0xad with 0x50000 and at 0xbd with 0x240000.
     */
    private static final int[][] jsrModes = {{0xad, 0, 0x50000, 2},
                                             {0xbd, 0, 0x240000}};
    
    /**
     * LDS uses 0x220000 in its first row, as CPX and LDX do.
     */
    private static final int[][] ldsModes = {{0x8e, 0, 0x220000},
                                             {0x9e, 0, 0x230000},
                                             {0xae, 0, 0x50000, 2},
                                             {0xbe, 0, 0x240000}};
        
    /**
     * STS has three rows and no 0x220000 row, the same shape as STX.
     */
    private static final int[][] stsModes = {{0x9f, 0, 0x230000},
                                             {0xaf, 0, 0x50000, 2},
                                             {0xbf, 0, 0x240000}};
        
    /**
     * The B tables repeat the A tables with every opcode 0x40 higher: SUBB has 0xc0, 0xd0, 0xe0
     * and 0xf0 where SUBA has 0x80, 0x90, 0xa0 and 0xb0.
     */
    private static final int[][] subbModes = {{0xc0, 0, 0x210000},
                                              {0xd0, 0, 0x230000},
                                              {0xe0, 0, 0x50000, 2},
                                              {0xf0, 0, 0x240000}};;
    
    private static final int[][] cmpbModes = {{0xc1, 0, 0x210000},
                                              {0xd1, 0, 0x230000},
                                              {0xe1, 0, 0x50000, 2},
                                              {0xf1, 0, 0x240000}};
    
    private static final int[][] sbcbModes = {{0xc2, 0, 0x210000},
                                              {0xd2, 0, 0x230000},
                                              {0xe2, 0, 0x50000, 2},
                                              {0xf2, 0, 0x240000}};
    
    private static final int[][] andbModes = {{0xc4, 0, 0x210000},
                                              {0xd4, 0, 0x230000},
                                              {0xe4, 0, 0x50000, 2},
                                              {0xf4, 0, 0x240000}};
    
    private static final int[][] bitbModes = {{0xc5, 0, 0x210000},
                                              {0xd5, 0, 0x230000},
                                              {0xe5, 0, 0x50000, 2},
                                              {0xf5, 0, 0x240000}};
    
    /**
     * LDAB uses opcodes 0xc6, 0xd6, 0xe6 and 0xf6, each 0x40 above the matching LDAA row.
     */
    private static final int[][] ldabModes = {{0xc6, 0, 0x210000},
                                              {0xd6, 0, 0x230000},
                                              {0xe6, 0, 0x50000, 2},
                                              {0xf6, 0, 0x240000}};

    // staaと同様に即値はない
    private static final int[][] stabModes = {
                                              {0xd7, 0, 0x230000},
                                              {0xe7, 0, 0x50000, 2},
                                              {0xf7, 0, 0x240000}};
    
    private static final int[][] eorbModes = {{0xc8, 0, 0x210000},
                                              {0xd8, 0, 0x230000},
                                              {0xe8, 0, 0x50000, 2},
                                              {0xf8, 0, 0x240000}};
    
    private static final int[][] adcbModes = {{0xc9, 0, 0x210000},
                                              {0xd9, 0, 0x230000},
                                              {0xe9, 0, 0x50000, 2},
                                              {0xf9, 0, 0x240000}};
    
    private static final int[][] orabModes = {{0xca, 0, 0x210000},
                                              {0xda, 0, 0x230000},
                                              {0xea, 0, 0x50000, 2},
                                              {0xfa, 0, 0x240000}};
    
    private static final int[][] addbModes = {{0xcb, 0, 0x210000},
                                              {0xdb, 0, 0x230000},
                                              {0xeb, 0, 0x50000, 2},
                                              {0xfb, 0, 0x240000}};
    
    /**
     * LDX carries 0x220000 in its first row, like CPX and LDS, with opcodes 0xce, 0xde, 0xee and
     * 0xfe.
     */
    private static final int[][] ldxModes = {{0xce, 0, 0x220000},
                                             {0xde, 0, 0x230000},
                                             {0xee, 0, 0x50000, 2},
                                             {0xfe, 0, 0x240000}};

    /**
     * STX has three rows, 0xdf, 0xef and 0xff, and no 0x220000 row.
     */
    private static final int[][] stxModes = {{0xdf, 0, 0x230000},
                                             {0xef, 0, 0x50000, 2},
                                             {0xff, 0, 0x240000}};


    // pseudo codes: the third column selects accumulator A (0) or B (1)
    private static final int[][] subModes = {{0x80, 0, 0, 0x210000},
                                             {0x90, 0, 0, 0x230000},
                                             {0xa0, 0, 0, 0x50000, 2},
                                             {0xb0, 0, 0, 0x240000},
                                             {0xc0, 0, 1, 0x210000},
                                             {0xd0, 0, 1, 0x230000},
                                             {0xe0, 0, 1, 0x50000, 2},
                                             {0xf0, 0, 1, 0x240000}};      
    
    /**
     * Each pseudo table lists the A rows first, then the B rows. The B opcodes are the A opcodes
     * plus 0x40, and the accumulator value in the third column moves the mode values one place to
     * the right of where they sit in the explicit tables. For CMP, 0x81 carries 0 and 0xc1 carries
     * 1.
     */
    private static final int[][] cmpModes = {{0x81, 0, 0, 0x210000},
                                             {0x91, 0, 0, 0x230000},
                                             {0xa1, 0, 0, 0x50000, 2},
                                             {0xb1, 0, 0, 0x240000},
                                             {0xc1, 0, 1, 0x210000},
                                             {0xd1, 0, 1, 0x230000},
                                             {0xe1, 0, 1, 0x50000, 2},
                                             {0xf1, 0, 1, 0x240000}};
    
    private static final int[][] sbcModes = {{0x82, 0, 0, 0x210000},
                                             {0x92, 0, 0, 0x230000},
                                             {0xa2, 0, 0, 0x50000, 2},
                                             {0xb2, 0, 0, 0x240000},
                                             {0xc2, 0, 1, 0x210000},
                                             {0xd2, 0, 1, 0x230000},
                                             {0xe2, 0, 1, 0x50000, 2},
                                             {0xf2, 0, 1, 0x240000}};
    
    private static final int[][] andModes = {{0x84, 0, 0, 0x210000},
                                             {0x94, 0, 0, 0x230000},
                                             {0xa4, 0, 0, 0x50000, 2},
                                             {0xb4, 0, 0, 0x240000},
                                             {0xc4, 0, 1, 0x210000},
                                             {0xd4, 0, 1, 0x230000},
                                             {0xe4, 0, 1, 0x50000, 2},
                                             {0xf4, 0, 1, 0x240000}};
    
    private static final int[][] bitModes = {{0x85, 0, 0, 0x210000},
                                             {0x95, 0, 0, 0x230000},
                                             {0xa5, 0, 0, 0x50000, 2},
                                             {0xb5, 0, 0, 0x240000},
                                             {0xc5, 0, 1, 0x210000},
                                             {0xd5, 0, 1, 0x230000},
                                             {0xe5, 0, 1, 0x50000, 2},
                                             {0xf5, 0, 1, 0x240000}};
    
    /**
     * LDA holds the ldaaModes rows followed by the ldabModes rows, each with 0 or 1 inserted after
     * the leading 0.
     */
    private static final int[][] ldaModes = {{0x86, 0, 0, 0x210000},
                                             {0x96, 0, 0, 0x230000},
                                             {0xa6, 0, 0, 0x50000, 2},
                                             {0xb6, 0, 0, 0x240000},
                                             {0xc6, 0, 1, 0x210000},
                                             {0xd6, 0, 1, 0x230000},
                                             {0xe6, 0, 1, 0x50000, 2},
                                             {0xf6, 0, 1, 0x240000}};

    // STAA/Bは即値なし   
    private static final int[][] staModes = {
                                              {0x97, 0, 0, 0x230000},
                                              {0xa7, 0, 0, 0x50000, 2},
                                              {0xb7, 0, 0, 0x240000},
                                              {0xd7, 0, 1, 0x230000},
                                              {0xe7, 0, 1, 0x50000, 2},
                                              {0xf7, 0, 1, 0x240000}};
    
    /**
     * EOR pairs opcodes 0x88-0xb8 for A with 0xc8-0xf8 for B.
     */
    private static final int[][] eorModes = {{0x88, 0, 0, 0x210000},
                                             {0x98, 0, 0, 0x230000},
                                             {0xa8, 0, 0, 0x50000, 2},
                                             {0xb8, 0, 0, 0x240000},
                                             {0xc8, 0, 1, 0x210000},
                                             {0xd8, 0, 1, 0x230000},
                                             {0xe8, 0, 1, 0x50000, 2},
                                             {0xf8, 0, 1, 0x240000}};
    
    private static final int[][] adcModes = {{0x89, 0, 0, 0x210000},
                                             {0x99, 0, 0, 0x230000},
                                             {0xa9, 0, 0, 0x50000, 2},
                                             {0xb9, 0, 0, 0x240000},
                                             {0xc9, 0, 1, 0x210000},
                                             {0xd9, 0, 1, 0x230000},
                                             {0xe9, 0, 1, 0x50000, 2},
                                             {0xf9, 0, 1, 0x240000}};
    
    private static final int[][] oraModes = {{0x8a, 0, 0, 0x210000},
                                             {0x9a, 0, 0, 0x230000},
                                             {0xaa, 0, 0, 0x50000, 2},
                                             {0xba, 0, 0, 0x240000},
                                             {0xca, 0, 1, 0x210000},
                                             {0xda, 0, 1, 0x230000},
                                             {0xea, 0, 1, 0x50000, 2},
                                             {0xfa, 0, 1, 0x240000}};
    
    /**
     * ADD holds the addaModes rows followed by the addbModes rows in this pseudo layout, so 0x8b
     * with 0 and 0xcb with 1 mark the immediate rows for the two accumulators.
     */
    private static final int[][] addModes = {{0x8b, 0, 0, 0x210000},
                                             {0x9b, 0, 0, 0x230000},
                                             {0xab, 0, 0, 0x50000, 2},
                                             {0xbb, 0, 0, 0x240000},
                                             {0xcb, 0, 1, 0x210000},
                                             {0xdb, 0, 1, 0x230000},
                                             {0xeb, 0, 1, 0x50000, 2},
                                             {0xfb, 0, 1, 0x240000}};        
}
