/*
 * Shows an int array as a grid of 16 hex cells per 17-pixel row, with a matching label cell for
 * each byte. The user can move a cursor, select ranges with keys or mouse, type or paste values,
 * search for byte patterns and copy selections as text. Two coordinate systems are kept in step:
 * cursor, selStart and selEnd are data indices, while caret and anchor hold index + startPad in
 * their low 16 bits, with bit 0x10000 marking that the label side is active. Edits write into data
 * and report to model.dataChanged, and cells that differ from original are shaded. Repaints are
 * limited to row bands found from the old and new caret and anchor rows.
 */
package hal8999.hexedit;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.Scrollable;
import javax.swing.UIManager;

import hal8999.j68.display.Peripheral;

public final class HexEditor extends JPanel
 implements FocusListener,KeyListener,MouseListener,MouseMotionListener,Scrollable{
  
  /**
   * Paint indexes this with a nibble; the trailing '+' is reached by val >>> 4 only when a value
   * is 256 to 271.
   */
  static final char[]HEX_DIGITS = "0123456789ABCDEF+".toCharArray();
  /**
   * Left edges of the 32 columns: hex cells 0-15 are 18 px apart, and label cells 16-31 are 9 px
   * apart from 290, leaving a 2 px gap after the last hex cell (270 + 18 = 288). Column i | 0x10
   * is the label cell of byte column i, and hit tests scan downward for the first edge below the
   * pointer x.
   */
  static final int[]COLUMN_X = new int[]
   {0,18,36,54,72,90,108,126,144,162,180,198,216,234,252,270,
    290,299,308,317,326,335,344,353,362,371,380,389,398,407,416,425};
  /**
   * The full grid width is COLUMN_X[31] + COLUMN_WIDTH[31] = 434 px, used for sizing, repaint
   * rectangles and row fills.
   */
  private static final int[]COLUMN_WIDTH = new int[]
   {18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,
    9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9};
  
  /**
   * Used only for the "addr" corner label built in create.
   */
  private static Font headerFont = new Font("Serif",Font.PLAIN,12);
  static final Font dataFont = new Font("Monospaced",Font.PLAIN,13);  
  
  private int[]data;
  /**
   * Baseline for change marking: cells where data differs are shaded, DEL and backspace restore
   * from it, and the tooltip shows its value.
   */
  private int[]original;
  private int offset; //offset relative to default memory map
  /**
   * Number of blank leading cells, so byte 0 lands in the column of its address; e.g. offset
   * 0x1234 gives startPad 4 and byte 0 in column 4 of row 0.
   */
  private int startPad; //padding for offset & 0xf, used for memory map adresses
  private int rowCount; //number of rows in hex display
  /**
   * Entries 0/1 are alternating row backgrounds, 2/3 changed cells, 4/5 selected cells, 6/7
   * selected changed cells, 8/9 header, 10 text, 11 selected text, 12 header text and 13 the
   * cursor; the odd entry of each pair is used for odd 256-byte bands.
   */
  private Color[]palette;
  /**
   * Indexed by byte value, both for the label column and for the tooltip.
   */
  private String[]labels;
  
  private ColumnRuler columnHeader;
  private HexRowsPanel rowHeader; 
  
  private int cursor; //cursor table byte relative to start of data table
  private int selStart; //start of selection, relative to data table
  private int selEnd; //end of selection, relative to data table  
  /**
   * Holds cursor + startPad in the low 16 bits, plus bit 0x10000 when the label column is active;
   * typing reads that bit to choose hex or label entry.
   */
  private int caret;  //where in memory map we are (includes offset)
  private int anchor; //where in memory map we started selection  
  
  private String labelText;
  /**
   * True when the next hex digit goes into the low nibble of the cursor byte; paint also uses it
   * to underline that nibble.
   */
  private boolean lowNibble;
  private Peripheral model;
  private Peripheral exporter;
  /**
   * Rows spanned by caret and anchor as recorded by markDirty before a move, so repaintCaret can
   * also clear the old highlight.
   */
  private int dirtyFirstRow;
  private int dirtyLastRow;
  
  /**
   * Wraps a new editor in a scroll pane with the address ruler as row header and the column ruler
   * as column header; a null labels array falls back to Log.byteSymbols.
   */
  public static final JScrollPane create(
   int[]data,int[]original,int offset,String[]labels,Peripheral model){
    // The constructor is private, so this factory is the only way to build an editor, and it wires
    // the rulers into the scroll pane.
    if(labels == null){
      labels = Log.byteSymbols;
    }
    HexEditor editor = new HexEditor(data,original,offset,labels,model);
    HexRowsPanel rowHeader = editor.rowHeader;
    JScrollPane scroll = new JScrollPane(editor,
     ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
     ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    scroll.setRowHeaderView(rowHeader);
    scroll.setColumnHeaderView(editor.columnHeader);
    
    JLabel corner = new JLabel("addr",JLabel.CENTER);
    corner.setFont(headerFont);
    corner.setForeground(rowHeader.colors[12]);
    corner.setBackground(rowHeader.colors[8]);
    corner.setPreferredSize(new Dimension(36,6+9));
    corner.setSize(rowHeader.getPreferredSize());
    scroll.setCorner(ScrollPaneConstants.UPPER_LEFT_CORNER,corner);
    
    //fill the upper right corner with the header color
    JPanel upperRightPanel = new JPanel();
    // The corner takes palette entry 8, the header background, so it matches the column ruler.
    upperRightPanel.setBackground(editor.palette[8]);
    scroll.setCorner(ScrollPaneConstants.UPPER_RIGHT_CORNER,upperRightPanel);
    
    return scroll;
  }
  
  /**
   * Lightens each channel by 10% of its distance to 255 when the channel sum is under 64, and
   * otherwise darkens each channel by 10%. For example (200,100,50) becomes (180,90,45), while
   * (10,10,10) becomes (34,34,34).
   */
  private static final Color shade(Color c){
    int r = c.getRed();
    int g = c.getGreen();
    int b = c.getBlue();
    if((r + g + b) < 64){ //if too dark already
      return new Color(
       r + (int)((255-r) * .10)
      ,g + (int)((255-g) * .10)
      ,b + (int)((255-b) * .10)
      );
    }else{ //darken it     
      return new Color(
       r - (int)(r * .10)
      ,g - (int)(g * .10)
      ,b - (int)(b * .10)
      );
    }
  }
  //@param data - array to look in
  //@param origina - array to compare data to, look for changes
  //@param offset - offset of data relative to memory map
  //@param labels - array of label strings for bytes
  //@param model - model of data
  private HexEditor(
   int[]data,int[]original,int offset,String[]labels,Peripheral model){
       
    this.data = data;
    this.original = original;
    this.offset = offset;
    // Same low-nibble pad as setData; both must agree with the row header's addressing.
    this.startPad = offset & 0xF;
    this.labels = labels;
    this.model = model;
    
    // Rounds up to whole rows including the pad: 100 bytes with startPad 4 give (100 + 15 + 4) >>>
    // 4 = 7 rows.
    rowCount = (data.length + 15 + startPad) >>> 4;
    setPreferredSize(new Dimension(
     COLUMN_X[31] + COLUMN_WIDTH[31]
    ,17 * rowCount));
    setSize(getPreferredSize());
    
    selEnd = selStart = cursor = 0;
    // The cursor starts on byte 0, whose map address is startPad, on the hex side since bit
    // 0x10000 is clear.
    anchor = caret = startPad;
    
    palette = new Color[14];    
    palette[0] = UIManager.getColor("TextField.background");
    if(palette[0] == null){
      System.out.println("TextField.background");
    }
    if(palette[0] == null){
      palette[0] = getBackground();
    }
    palette[1] = shade(palette[0]);
    
    palette[4] = UIManager.getColor("TextField.selectionBackground");
    if(palette[4] == null){
      palette[4] = UIManager.getColor("Tree.selectionBackground");
    }
    if(palette[4] == null){
      palette[4] = getForeground();
    }
    palette[5] = shade(palette[4]);
    
    palette[2] = Shared.ACCENT;
    palette[3] = shade(palette[2]);
    
    // Selected changed cells use the selection color shaded once more, so they stay distinct from
    // plain selected cells.
    palette[6] = shade(palette[5]);
    palette[7] = shade(palette[6]);
    
    palette[8] = UIManager.getColor("TableHeader.background");
    if(palette[8] == null){
      palette[8] = getBackground();
    }
    
    palette[9] = shade(palette[8]);
    
    palette[10] = UIManager.getColor("TextField.foreground");
    if(palette[10] == null){
      palette[10] = getForeground();
    }
    palette[11] = UIManager.getColor("TextField.selectionForeground");
    if(palette[11] == null){
      palette[11] = UIManager.getColor("Tree.selectionForeground");
    }
    if(palette[11] == null){
      palette[11] = getBackground();
    }
    
    palette[12] = UIManager.getColor("TableHeader.foreground");
    if(palette[12] == null){
      palette[12] = getForeground();
    }
    
    // Red is kept only when neither text color works. Text (10) is tried first and then selected
    // text (11); a candidate is taken only if its summed RGB difference from each of entries 0 to
    // 7 is at least 256, so the cursor stays visible on every cell background.
    palette[13]=Color.red; //cursor color
    findCursorcolor:
    for(int i = 10; i <= 11; i++){
      for(int j = 0; j < 8; j++){
        Color c1 = palette[i];        
        Color c2 = palette[j];
        boolean tooClose = 
         Math.abs(c1.getRed() - c2.getRed()) +
         Math.abs(c1.getGreen() - c2.getGreen()) + 
         Math.abs(c1.getBlue() - c2.getBlue()) < 256;
        if(tooClose){
          continue findCursorcolor;
        }
      }
      palette[13] = palette[i];
      break;
    }
    
    // Both rulers get this same palette array.
    columnHeader = new ColumnRuler(palette);
    rowHeader = new HexRowsPanel(rowCount,offset,palette);
    {
      // Label entry maps a character to its position in this string, so byte values line up with
      // labels only when every label is one character long.
      StringBuffer lt = new StringBuffer();
      for(int i = 0; i < this.labels.length; i++){
        lt.append(this.labels[i]);
      }
      labelText = lt.toString();
    }
    
    // Copy, paste and select all work only while the editor has focus; F5 and F3 are bound for the
    // whole focused window.
    ActionMap am = getActionMap();
    InputMap im = getInputMap(WHEN_FOCUSED);     
    //copy    
    {
      String ACTION = "copy";
      am.put(ACTION,new ExtendSelectionAction());
      im.put(KeyStroke.getKeyStroke("control C"),ACTION);
      im.put(KeyStroke.getKeyStroke("COPY"),ACTION);
      
      im.put(KeyStroke.getKeyStroke("control INSERT"),ACTION);
    }
    //paste
    {
      String ACTION = "paste";
      am.put(ACTION,new PasteAction());
      im.put(KeyStroke.getKeyStroke("control V"),ACTION);
      im.put(KeyStroke.getKeyStroke("PASTE"),ACTION);
      
      im.put(KeyStroke.getKeyStroke("shift INSERT"),ACTION);
    }
    //select all
    {
      String ACTION = "selectAll";
      am.put(ACTION,new SelectAllAction());
      im.put(KeyStroke.getKeyStroke("control A"),ACTION);
      im.put(KeyStroke.getKeyStroke("control SLASH"),ACTION);
    }
    
    im = getInputMap(WHEN_IN_FOCUSED_WINDOW);
    //reset
    {
      String ACTION = "fixCell";
      am.put(ACTION,new ResetAction());
      im.put(KeyStroke.getKeyStroke("F5"),ACTION);
    }
    //search
    {
      String ACTION = "searchNext";
      am.put(ACTION,new DirectionAction(false));
      im.put(KeyStroke.getKeyStroke("F3"),ACTION);
    }
    {
      String ACTION = "searchPrev";
      am.put(ACTION,new DirectionAction(true));
      im.put(KeyStroke.getKeyStroke("shift F3"),ACTION);
    }
    
    
    // An empty tooltip registers the panel with the tooltip manager, so getToolTipText(MouseEvent)
    // is called for each hover.
    setAutoscrolls(true);
    addKeyListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);
    addFocusListener(this);    
    setToolTipText("");
  }
  
  //apply text export filter
  public final void setExporter(Peripheral pro){
    // Every keystroke bound to "copy" in the focused map also gets an ALT-modified twin bound to
    // "copy"; the existing bindings are kept.
    exporter = pro;
    String ACTION = "copy";
    InputMap im = getInputMap(WHEN_FOCUSED);
    KeyStroke[]stroke = im.allKeys();
    for(int i = 0; i < stroke.length; i++){
      if(!im.get(stroke[i]).equals(ACTION)){
        continue;
      }
      im.put(KeyStroke.getKeyStroke(stroke[i].getKeyCode()
       ,stroke[i].getModifiers() | InputEvent.ALT_MASK),ACTION);
    }
  }
  
  /**
   * Replaces the arrays and recomputes pad, row count, size and row header addresses; cursor,
   * selection, caret and anchor are left as they were.
   */
  public final void setData(int[]data,int[]original,int offset){
    this.data = data;
    this.original = original;
    this.offset = offset;
    startPad = offset & 0xf;
    rowCount = (data.length + 15 + startPad) >>> 4;
    setPreferredSize(new Dimension(
      COLUMN_X[31] + COLUMN_WIDTH[31]
    ,17 * rowCount));
    setSize(getPreferredSize());    
    rowHeader.setRows(rowCount,offset);    
  }
  
  /**
   * Only schedules a repaint.
   */
  public final void init(){
    repaint();
  }
  
  //accept current data as the original data
  public final void reset(){
    // Makes the current values the baseline, so no cell shows as changed afterwards; original must
    // be at least as long as data.
    System.arraycopy(data,0,original,0,data.length);
    repaint();
  }
  
  //move cursor
  //@param mapAdress - cursor memory map address
  public final void setPosition(int mapAddress){
    // The low 16 bits minus startPad give the data index, while caret keeps the full value, label
    // flag included. For example, with startPad 4, 0x10014 puts the cursor on index 16 with label
    // entry active. The address must fall within the data, since later reads use data[cursor]
    // without a check.
    cursor = selStart = selEnd = (mapAddress & 0xFFFF) - startPad;
    anchor = caret = mapAddress; 
    repaint();
  }
  
  //get cursor location
  //@return - cursor memory map address
  public final int getPosition(){
    return caret;
  }
  
  //get cursor data
  //@return - formatted byte
  public final Object getValue(){
    return Log.toHex(data[cursor],1);
  }
  
  //get cursor data
  //@return - byte value at cursor
  public final int getCursorByte(){
    return data[cursor];
  }
  
  //print selection
  public final void print(int mode){
    // A null result from formatSelection, which an exporter may return, prints nothing.
    String selection = formatSelection(mode);
    if(selection == null){
      return;
    }
    Log.print(selection);
  }
  
  //copy to clipboard
  public final void copyToClipboard(int mode){
    // The same text print produces goes to the system clipboard; null leaves the clipboard
    // untouched.
    String selection = formatSelection(mode);
    if(selection == null){
      return;
    }
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    StringSelection t = new StringSelection(selection);
    cb.setContents(t,t);
  }
  
  /**
   * With an exporter, formatting is delegated with start index, byte count and mode. Otherwise a
   * table is built: one line per 16-index row from selStart >>> 4 to selEnd >>> 4, prefixed by
   * rowHeader.baseAddress + row * 16, with three spaces for cells outside the selection. For
   * example, selStart 5 and selEnd 20 give two lines: blanks for 0-4 then values 5-15, then values
   * 16-20 then blanks.
   */
  private String formatSelection(int mode){
    int start = selStart;
    int end = selEnd;
    if(exporter != null){
      return exporter.formatValue(start,end - start + 1,mode);
    }else{
      int row = start >>> 4;
      int end_row = end >>> 4;
      int pos = row << 4;
      StringBuffer sb = new StringBuffer(
       "addr : +0 +1 +2 +3 +4 +5 +6 +7 +8 +9 +A +B +C +D +E +F\n");
      while(row <= end_row){
        sb.append(Log.toHex(rowHeader.baseAddress + (row << 4),2));
        sb.append(" :");
        for(int i = 0; i < 16; i++){
          if(pos >= start && pos <= end){
            sb.append(" ");
            sb.append(Log.toHex(data[pos],1));
          }else{
            sb.append("   ");
          }
          pos++;
        }
        sb.append("\n");
        row++;
      }
      return sb.toString();
    }
  }
  
  /**
   * Hex entry runs only with caret on the hex side. It starts in the current lowNibble state and
   * keeps the other nibble of each byte, so "AB CD" from a high nibble writes 0xAB and 0xCD and
   * counts 2. A trailing odd digit changes the next high nibble without being counted. Whitespace
   * is skipped, and the first other character or the end of data stops the paste.
   */
  public final void paste(){
    String text = ActionItems.getClipboardText();
    if(text == null){
      return;
    }
    int log = 0;
    if(caret < 0x10000){
      int pos = cursor;
      int len = text.length();
      int i = 0;
      int v;
      while(i < len){
        char c = text.charAt(i++);
        if(c == ' ' || c == '\r' || c == '\n'){
          continue;
        }
        v = "0123456789abcdef0123456789ABCDEF".indexOf(c);
        if(v >= 0){
          if(lowNibble){
            data[pos] = (data[pos] & 0xF0) | (v & 0xF);
            log++;
            pos++;
            if(pos >= data.length){
              break;
            }
          }else{
            data[pos] = (data[pos] & 0x0F) | ((v & 0xF) << 4);
          }
          lowNibble = !lowNibble;
        }else{
          break;
        }
      }
    }else{
      // On the label side, text goes through label parsing with \xNN escapes at the cursor.
      log = parseInto(data,cursor,text,labelText);
    }
    if(log == 0){
      return;
    }    
    // Recording the band before the cursor moves lets repaintCaret clear the old highlight.
    markDirty();
    int start = cursor;
    cursor += log;
    selStart = cursor;
    selEnd = cursor;
    caret += log;    
    anchor = caret;
    // Only the counted bytes are reported, starting at the pre-paste cursor.
    model.dataChanged(start,log);    
    repaintCaret(caret);
  }
  
  /**
   * Writes value to every index from selStart to selEnd inclusive and reports end - start + 1
   * bytes.
   */
  public final void fillSelection(int value){
    int start = selStart;
    int end = selEnd;
    int i = start;
    while(i <= end){
      data[i++] = value;
    }
    model.dataChanged(start,i-start);
    repaintRange(caret,anchor);
  }
  
  /**
   * Selects every byte, with caret at the first map address and anchor at the last; this clears
   * the label flag on both.
   */
  public final void selectAll(){
    selStart = 0;
    selEnd = data.length - 1;
    caret = startPad;
    anchor = selEnd + startPad;
    repaint();
  }
  
  //extend selection to mouse location
  //@param px - x location of mouse
  //@param py - y location of mouse
  private void select(int px,int py){
    // Hit tests as mousePressed does, but ignores points outside the data instead of clamping. The
    // selection spans the click and the cursor, and the cursor itself stays put.
    int oldAnchor = anchor;
    int row = py / 17;
    int col = COLUMN_X.length - 1;
    while(col > 0 && COLUMN_X[col] >= px){
      col--;
    }
    // col & 0xF folds a label column onto its byte column, e.g. x = 300 finds column 17 (edge
    // 299), which becomes byte column 1.
    int i = (row << 4) | (col & 0xF);
    int index = i - startPad;
    if(index < 0 || index >= data.length){
      return;
    }
    int scrollDir;
    int test = index + startPad;
    // Scroll direction comes from comparing the hit cell with the current anchor; 0 means the
    // anchor is unchanged and no scroll is needed.
    int m = anchor & 0xFFFF;
    if(test == m){
      scrollDir = 0;
    }else if(test > m){
      scrollDir = 16;
    }else{
      scrollDir = -16;
    }
    
    if(index >= cursor){
      selStart = cursor;
      selEnd = index;
    }else{
      selStart = index;
      selEnd = cursor; 
    }
    // Derived from caret rather than the click, so the anchor keeps caret's label flag.
    anchor = caret + (index - cursor);
    repaintRange(oldAnchor,anchor); 
    if(scrollDir == 0){ //don't scroll
      return;
    }
    scrollToCursor(anchor,scrollDir);
  }
  
  //extend selection
  //@param delta - change in location
  private void select(int delta){
    // Moves only the anchor, keeping caret fixed. The selection becomes the index range between
    // the two, and the new anchor row is scrolled into view with a row of margin.
    int oldAnchor = anchor;
    int index = (anchor & 0xFFFF) - startPad;
    if((index + delta) < 0){ //home
      // Home and Shift+Up past the top land here: with startPad 0, anchor 0x10005 and delta -16
      // give 0x10005, the same column on row 0.
      anchor = anchor & 0x1000F; //move to first row, keep col
    }else if((index + delta) >= data.length){ //end
      // Last data row with the current column, or the last byte when that row is short; the
      // ascii flag is kept.
      anchor = Math.min(((data.length - 1) & 0xFFF0) | (index & 0xF), data.length - 1);
      // Worked case with startPad 0 and 100 bytes: index 0x55 plus 16 passes the end, so (99 &
      // 0xFFF0) | 5 = 101 is clamped to 99.
      anchor += startPad | (oldAnchor & 0x10000);
    }else{
      anchor += delta;
    }
    if(caret <= anchor){
      selStart = (caret & 0xFFFF) - startPad;
      selEnd = (anchor & 0xFFFF) - startPad;
    }else{
      selStart = (anchor & 0xFFFF) - startPad;
      selEnd = (caret & 0xFFFF) - startPad;
    }
    repaintRange(oldAnchor,anchor);    
    scrollToCursor(anchor,delta < 0 ? -16 : 16);
  }
  
  //move cursor, clamped to the first and last row
  private void moveCursor(int delta){
    // Clamps to the data while keeping the column where it can, then collapses the selection to
    // the new cursor. caret moves by the same delta, so its label flag is kept.
    lowNibble = false;
    int pos = cursor + delta;
    if(pos < 0){ //home
      // For negative positions, & 0xF keeps the column: cursor 5 with delta -16 gives -11, and -11
      // & 0xF = 5.
      pos = pos & 0xF;
    }else if(pos >= data.length){ //end
      // With 100 bytes, cursor 90 plus 16 gives 106, and (96 | 10) = 106 is clamped to 99.
      pos = Math.min((data.length - 1 & 0xFFF0) | (pos & 0xF), data.length - 1); //cursor = end row, col (or last byte)
    }
    delta = pos - cursor;
    // No move means no repaint or scroll, e.g. Up on the first row.
    if(delta == 0){
      return;
    }
    // Called before cursor and caret change, so the band records the old position.
    markDirty();
    cursor = pos;
    
    selStart = pos;
    selEnd = pos;
    anchor = caret += delta;   
    repaintCaret(caret);
    scrollToCursor(caret,delta < 0 ? -16 : 16);
  }
  
  /**
   * Steps a whole byte when full is set or the label side is active. Otherwise it steps one
   * nibble: from the low nibble back to the high one, or from the high nibble to the low nibble of
   * the previous byte. At byte 0 a whole-byte step, or a step back from the high nibble, does
   * nothing.
   */
  private void moveLeft(boolean full){
    if(full || caret >= 0x10000){
      if(cursor - 1 < 0){
        return;
      }
      lowNibble = false;
      cursor--;
      caret--;            
    }else{
      if(lowNibble){
        lowNibble = false;
      }else{
        if(cursor - 1 < 0){
          return;
        }
        lowNibble = true;
        cursor--;
        caret--;
      }
    }
    // Called after caret moves but before anchor is reset, so the band spans the old anchor row
    // and the new caret row.
    markDirty();
    selStart = cursor;
    selEnd = cursor;  
    anchor = caret;
    repaintCaret(caret);  
    scrollToCursor(caret,-16);
  }
  
  /**
   * The mirror of moveLeft: a nibble step goes from the high to the low nibble of the same byte,
   * or from the low nibble to the next byte. At the last byte a byte step only repaints.
   */
  private void moveRight(boolean full){
    if(full || caret >= 0x10000){
      if(cursor + 1 >= data.length){
        repaintCaret(caret);
        return;
      }
      lowNibble = false;
      cursor++;
      caret++;            
    }else if(lowNibble){
      if(cursor + 1 >= data.length){
        repaintCaret(caret);
        return;
      }
      lowNibble = false;
      cursor++;
      caret++;      
    }else{
      lowNibble = true;
    }
    markDirty();
    selStart = cursor;
    selEnd = cursor;
    anchor = caret;   
    repaintCaret(caret);
    scrollToCursor(caret,16);
  }
  
  //@param mapAddress - where to scroll to    
  //@param bias - where to scroll (up or down)
  private void scrollToCursor(int mapAddress,int bias){
    // Targets one row beyond the address in the bias direction, so a row of context shows. When
    // both the address and that row lie beyond the same edge of the view, the bias is forced
    // toward that edge.
    int pos = (mapAddress & 0xFFFF) - startPad;
    int cursorY = (mapAddress >>> 4 & 0xFFF) * 17;
    int nextY = ((mapAddress + bias) >>> 4 & 0xFFF) * 17;
    Rectangle r = getVisibleRect();
    final int VISIBLE_BOTTOM = r.y+r.height;    
    if(cursorY < r.y && nextY < r.y){
      bias = -16;
    }else if(cursorY > VISIBLE_BOTTOM && nextY > VISIBLE_BOTTOM){
      bias = 16;
    }
    // The extra row is skipped when it would fall outside the data.
    if((pos + bias) >= 0 && (pos + bias) < data.length){
      mapAddress += bias;
    }
    //column index, label columns when in ascii mode
    int c = (mapAddress & 0xF) | ((mapAddress >>> 12) & 0x10);
    Rectangle bounds = new Rectangle(
     COLUMN_X[c]
    ,(mapAddress >>> 4 & 0xFFF) * 17
    ,COLUMN_WIDTH[c]
    ,17
    );
    scrollRectToVisible(bounds);
  } 
  
  /**
   * The selected values become the search pattern.
   */
  public final void findNextSelection(){
    int[]search = new int[selEnd - selStart + 1];
    System.arraycopy(data,selStart,search,0,search.length);
    findForward(search);
  }
  
  //@param search - the values to look for
  public final int findForward(int[]search){
    //search from current cursor UNLESS it equals search
    int log;
    // len is the pattern length minus one, so a match runs from log to log + len. When the
    // selection already holds the pattern, the search starts one past it to find the next hit. On
    // a hit, caret and anchor keep only their label flag and take the new bounds; the repaint
    // covers the union of the old and new selections. The view scrolls and log is returned even
    // when nothing is found (-1).
    int len = search.length - 1;
    if(selEnd - selStart == len && searchForward(search,selStart,selEnd) != -1){      
      log = searchForward(search,selStart + 1,data.length-1);
    }else{
      log = searchForward(search,selStart,data.length-1);
    }
    if(log != -1){
      int oldSelStart = selStart;
      int oldSelEnd = selEnd;
      cursor = log;
      selStart = log;
      selEnd = cursor + len;
      caret &= 0x10000;
      caret |= selStart + startPad;
      anchor &= 0x10000;
      anchor |= selEnd + startPad;      
      if(selStart < oldSelStart){
        oldSelStart = selStart;
      }
      if(selEnd > oldSelEnd){
        oldSelEnd = selEnd;
      }
      
      repaintRange(oldSelStart + startPad,oldSelEnd + startPad);
    }
    scrollToCursor(caret,16);
    return log;
  }
  
  //search for array of pattern
  //@param find - array of bytes to look for
  //@return =index of found cursor
  private int searchForward(int[]find,int start,int end){
    // Returns the first index in [start, end] where find fully fits and matches, or -1. find must
    // have at least one element, as find[0] is read once the range is long enough. Example: data
    // {1,2,3,2,3} with find {2,3} over 0..4 returns 1.
    int pos = start;    
    if(pos < 0){
      pos = 0;
    }
    if(end >= data.length){
      end = data.length - 1;
    }
    int[]input = data;
    int len = find.length;
    int endSearch = end - len + 1;
    if(endSearch < pos){
      return -1;
    }
    int ch = find[0];
    while(pos <= endSearch){  
      if(input[pos++] == ch){ 
        if(len == 1){
          return pos - 1;
        }
        int p = pos;
        int f = 1;
        while(p <= end){
          if(input[p] == find[f]){
            f++;
            if(f == len){
              return pos - 1;
            }
          }else{
            break;
          }
          p++;
        }
      }
    }
    return -1;
  }
  
  //find previous search
  public final void findPreviousSelection(){
    // The selected values become the pattern for the backward search.
    int[]search = new int[selEnd - selStart + 1];
    System.arraycopy(data,selStart,search,0,search.length);
    findBackward(search);
  }
  
  //@param search - the values to look for
  public final int findBackward(int[]search){
    //search from current cursor UNLESS it equals search
    int log;
    // searchBackward takes the highest index a match may end at and the lowest allowed start.
    // selEnd + len lets a match start as late as selEnd. When the selection already holds the
    // pattern, selEnd - 1 forces a match that starts before the current one.
    int len = search.length - 1;
    if(selEnd - selStart == len && searchBackward(search,selEnd,selStart) != -1){
      log = searchBackward(search,selEnd - 1,0);
    }else{
      log = searchBackward(search,selEnd + len,0);
    }
    if(log != -1){
      int oldSelStart = selStart;
      int oldSelEnd = selEnd;
      cursor = log;
      selStart = log;
      selEnd = cursor + len;
      caret &= 0x10000;
      caret |= selStart + startPad;
      anchor &= 0x10000;
      anchor |= selEnd + startPad;      
      if(selStart < oldSelStart){
        oldSelStart = selStart;
      }
      if(selEnd > oldSelEnd){
        oldSelEnd = selEnd;
      }
      
      repaintRange(oldSelStart + startPad,oldSelEnd + startPad);
    }
    scrollToCursor(caret,-16);
    return log;
  }
  
  //search for array of pattern
  //@param find - array of bytes to look for
  //@return =index of found cursor
  private int searchBackward(int[]find,int start,int end){
    // Candidate starts run from start - find.length + 1 down to end, and the nearest one that
    // fully matches is returned, or -1. Example: data {1,2,3,2,3} with find {2,3}, start 4 and end
    // 0 checks index 3 first and returns 3.
    int pos = start;
    if(pos >= data.length){
      pos = data.length - 1;
    }
    if(end < 0){
      end = 0;
    }
    int[]input = data;
    int len = find.length;    
    int endSearch = pos - len + 1;
    if(endSearch < end){
      return -1;
    }
    int ch = find[0];
    while(endSearch >= end){  
      if(input[endSearch--] == ch){
        if(len == 1){
          return endSearch + 1;
        }
        int p = endSearch + 2;
        int f = 1;
        while(p <= pos){
          if(input[p++] == find[f++]){            
            if(f == len){
              return endSearch + 1;
            }
          }else{
            break;
          }
        }
      }
    }
    return -1;
  } 
  
  /**
   * Parses into dest from index 0, in label mode when allowThickAscii is set and in hex mode
   * otherwise, and returns the number of values written.
   */
  public final int parse(int[]dest,String input,boolean allowThickAscii){
    return parseInto(dest,0,input,allowThickAscii?labelText:null);
  }
  
  //parse hex digits, or label characters with \xNN escapes when ascii is given
  private static int parseInto(int[]data,int pos,String input,String ascii){
    // Hex mode differs from paste: a high digit sets data[pos] = digit << 4, clearing the low
    // nibble. Only complete bytes are counted.
    int length = input.length();  
    int log = 0;
    int state, curr, digit;  
    if(ascii == null){
      int i = 0;
      boolean lowNibble = false;
      while(i < length){
        char c = input.charAt(i++);
        if(c == ' ' || c == '\r' || c == '\n'){
          continue;
        }
        digit = "0123456789abcdef0123456789ABCDEF".indexOf(c);
        if(digit < 0){
          break;
        }
        if(lowNibble){
          data[pos] = (data[pos] & 0xF0) | (digit & 0xF);
          log++;
          pos++;
          if(pos >= data.length){
            return log;
          }
        }else{
          data[pos] = (digit & 0xF) << 4;
        }
        lowNibble = !lowNibble;
      }
      return log;
    }
    
    // Label mode uses state -1 after a backslash, 8 or 4 while reading \x hex digits, and 0 for
    // plain characters.
    int i = 0;
    state = curr = 0;
    int mode = 0;
    while(i < length){
      char c = input.charAt(i++);
      if(state == -1){
        // "\x41" gives 0x40 after '4' and 0x41 after '1' before storing, so an escape can set
        // value 0, which no literal can.
        if(c == 'x'){
          mode = 1;
          state = 8;
          curr = 0;
          continue;
        }else{
          // A backslash before any other character reads that character as a literal label.
          mode = 0;
          state = 4;
        }
      }
      
      if(state > 0){
        state -= 4;
        if(mode == 0){
          curr = ascii.indexOf(c);
          // Index 0 is refused like a missing character, so the first label can only be entered
          // through an escape.
          if(curr <= 0){ //not 0 or -1 literal
            return log;
          }
        }else if(mode == 1){
          digit = "0123456789abcdef0123456789ABCDEF".indexOf(c);
          if(digit >= 0){
            curr |= (digit & 0xF) << state;
          }else{
            return log;
          }
        }
        if(state > 0){
          continue;
        }
      }else{
        if(c == '\\'){
          state = -1;
          continue;
        }
        curr = ascii.indexOf(c);
        if(curr <= 0){ //not 0 or -1 literal
          break;
        }
      }
      data[pos++] = curr;
      log++;
      if(pos >= data.length){
        break;
      }
    }
    return log;
  }
  
  /**
   * Asks for the full grid width and 20 rows (340 px) of height.
   */
  public final Dimension getPreferredScrollableViewportSize(){
    return new Dimension(
     COLUMN_X[31] + COLUMN_WIDTH[31]
    ,17 * 20);
  }
  
  public final int getScrollableBlockIncrement(Rectangle r,int orietnation
   ,int direction){
    // One block is 256 rows (4352 px).
    return (256)* 17;
  }
  
  //just scroll a line
  public final int getScrollableUnitIncrement(Rectangle r,int orietnation
   ,int direction){
    // One unit is one 17 px row.
    return 17;
  }
  
  /**
   * Not tracking the viewport keeps the panel at its preferred size so the scroll pane scrolls it.
   */
  public final boolean getScrollableTracksViewportHeight(){
    return false;
  }
  
  public final boolean getScrollableTracksViewportWidth(){
    return false;
  }
  
  //key listener methods
  //////////////////////
  public final void keyPressed(KeyEvent e){
    // Arrows move whole bytes, Up and Down move a row (16), and Page Up and Page Down move 16 rows
    // (256). Shift extends the selection instead of moving the cursor. Each handled key is
    // consumed.
    switch(e.getKeyCode()){
      case KeyEvent.VK_LEFT:            
      case KeyEvent.VK_KP_LEFT:{
        if(e.isShiftDown()){
          select(-1);
        }else{
          moveLeft(true);
        }
        e.consume();
        break;
      }
      case KeyEvent.VK_RIGHT:
      case KeyEvent.VK_KP_RIGHT:{
        if(e.isShiftDown()){
          select(1);
        }else{
          moveRight(true);
        }
        e.consume();
        break;
      }
      case KeyEvent.VK_UP:
      case KeyEvent.VK_KP_UP:{
        if(e.isShiftDown()){
          select(-16);
        }else{
          moveCursor(-16);
        }
        e.consume();
        break;
      }
      case KeyEvent.VK_DOWN:
      case KeyEvent.VK_KP_DOWN:{
        if(e.isShiftDown()){
          select(16);
        }else{
          moveCursor(16);
        }
        e.consume();
        break;
      }
      case KeyEvent.VK_HOME:{
        if(e.isShiftDown()){
          select(-(anchor & 0xFFFF));
        }else{
          moveCursor(-cursor);
        }
        e.consume();
        break;
      }
      case KeyEvent.VK_END:{        
        if(e.isShiftDown()){
          //highest row, highest col
          select((rowCount << 4) - (anchor & 0xFFFF) - 1);
        }else{
          //last byte
          moveCursor(data.length - cursor - 1);
        }
        e.consume();
        break;
      }
      case KeyEvent.VK_PAGE_UP:{
        if(e.isShiftDown()){
          select(-256);
        }else{
          moveCursor(-256);
        }
        e.consume();
        break;
      }
      case KeyEvent.VK_PAGE_DOWN:{
        if(e.isShiftDown()){
          select(256);
        }else{
          moveCursor(256);
        }
        e.consume();
        break;
      }
    }    
  }
  
  public final void keyReleased(KeyEvent e){
    
  }
  
  /**
   * DEL and backspace restore the byte under the cursor from original before moving right or left.
   * In hex mode a digit fills the active nibble and moveRight(false) advances: typing 'A' then '5'
   * on 0x00 yields 0xA5 and lands on the next byte. In label mode the character's position in
   * labelText becomes the value, and the step is a whole byte because caret carries the label
   * flag.
   */
  public final void keyTyped(KeyEvent e){
    char c = e.getKeyChar();
    if(c == (char)127){ //ASCII DEL == delete
      if(data[cursor] != original[cursor]){
        data[cursor] = original[cursor];
        model.dataChanged(cursor,1);
      }      
      moveRight(true);
      return;
    }
    if(c == (char)8){ //ASCII BS == backspace
      if(data[cursor] != original[cursor]){
        data[cursor] = original[cursor];
        model.dataChanged(cursor,1);
      }      
      moveLeft(true);
      return;
    }
    if(caret < 0x10000){ //hex mode
      // Space steps one nibble without editing, and Shift+Space steps back.
      if(c == ' '){
        if(e.isShiftDown()){
          moveLeft(false);
        }else{
          moveRight(false);
        }
        return;  
      }
      int index = "0123456789abcdef0123456789ABCDEF".indexOf(c);
      if(index == -1){
        return;
      }
      if(lowNibble){
        data[cursor] = (data[cursor] & 0xF0) | (index & 0xF);
      }else{
        data[cursor] = (data[cursor] & 0x0F) | ((index & 0xF) << 4);
      }
      model.dataChanged(cursor,1);
    }else{ //ascii mode
      int index = labelText.indexOf(c);
      if(index == -1){
        return;
      }
      data[cursor] = index;
      model.dataChanged(cursor,1);
    }
    moveRight(false);
  }
  ////////////////////////
  
  
  //mouse listener methods
  ////////////////////////
  public final void mouseExited(MouseEvent e){;}
  public final void mouseEntered(MouseEvent e){;}
  public final void mouseReleased(MouseEvent e){;}
  /**
   * Any press resets to the high nibble. Only a left press moves the cursor, and Shift extends the
   * selection instead.
   */
  public final void mousePressed(MouseEvent e){
    requestFocus();
    lowNibble = false;
    int mod = e.getModifiers(); 
    if((mod & InputEvent.BUTTON1_MASK) == 0){ //not the left button
      return;
    }
    if((mod & InputEvent.SHIFT_MASK) > 0){ //has shift
      select(e.getX(),e.getY());
      return;
    }
    int row = e.getY() / 17;
    int px = e.getX();
    int col = COLUMN_X.length - 1;
    while(col > 0 && COLUMN_X[col] >= px){
      col--;
    }
    // Records the old caret/anchor rows before they are replaced.
    markDirty();
    int i = (row << 4) | (col & 0xF);
    int index = i - startPad;
    // Clicks in the leading pad clamp to byte 0, and clicks past the end to the last byte.
    if(index < 0){
      index = 0;
    }
    if(index >= data.length){
      index = data.length - 1;
    }
    cursor = index;
    selStart = index;
    selEnd = index;
    // A click in a label column sets the 0x10000 flag, switching typing to label entry.
    anchor = col < 16 ? (index + startPad) : ((index + startPad) | 0x10000);
    caret = anchor;
    repaintCaret(caret);  
  }
  public final void mouseClicked(MouseEvent e){}
  
  //mouse motion listener methods
  ///////////////////////////////
  public final void mouseMoved(MouseEvent e){}
  /**
   * Dragging with the left button keeps extending from the fixed cursor to the pointer.
   */
  public final void mouseDragged(MouseEvent e){
    requestFocus();
    int mod = e.getModifiers(); 
    if((mod & InputEvent.BUTTON1_MASK) == 0){ //not the left button
      return;
    }
    select(e.getX(),e.getY());
  }
  //////////////////////////////
  
  //focus listener methods
  ////////////////////////
  public final void focusGained(FocusEvent e){
    // The cursor is drawn only while focused, so its row must be redrawn on each focus change.
    repaintRange(caret,caret);
  }
  public final void focusLost(FocusEvent e){
    repaintRange(caret,caret);
  }
  ////////////////////////////  
  
  private void markDirty(){
    // Stores the row span between caret and anchor, ignoring the label flag.
    if(caret < anchor){      
      dirtyFirstRow = (caret & 0xFFFF) >>> 4;
      dirtyLastRow = (anchor & 0xFFFF) >>> 4;
    }else{
      dirtyFirstRow = (anchor & 0xFFFF) >>> 4;
      dirtyLastRow = (caret & 0xFFFF) >>> 4;
    }
  }
  
  //@param c - caret location
  private void repaintCaret(int c){
    // Repaints full-width rows covering both the dirty band and the caret row: a band of 2..4 with
    // the caret on row 7 repaints rows 2 to 7, y = 34 and height 102.
    int caretRow = (c & 0xFFFF) >>> 4;
    int start;
    int end;
    if(caretRow <= dirtyFirstRow){
      start = caretRow;
      end = dirtyLastRow;
    }else if(caretRow >= dirtyLastRow){
      start = dirtyFirstRow;
      end = caretRow;
    }else{
      start = dirtyFirstRow;
      end = dirtyLastRow;
    }
    Rectangle r = new Rectangle(
     0
    ,start * 17
    ,COLUMN_X[31] + COLUMN_WIDTH[31]
    ,(1 + end - start) * 17);
    repaint(r);
  }
  
  //@param x - one end of the range
  //@param y - the other end of the range
  private void repaintRange(int x,int y){
    // Converts each address to its row's top pixel and repaints full width from the upper row
    // through the lower one inclusive.
    int max;
    int min;
    x = ((x & 0xFFFF) >>> 4) * 17;
    y = ((y & 0xFFFF) >>> 4) * 17;
    if(x < y){
      min = x;
      max = y;
    }else{
      min = y;
      max = x;
    }
    Rectangle r = new Rectangle(
     0
    ,min
    ,COLUMN_X[31] + COLUMN_WIDTH[31]
    ,max - min + 17);
    repaint(r);
  }
  
  /**
   * A tooltip appears only over a changed cell, showing its address pos + offset, the original
   * value and that value's label; null means no tooltip.
   */
  public final String getToolTipText(MouseEvent e){
    Point p = e.getPoint();
    int row = p.y / 17;
    int col = COLUMN_X.length - 1;
    while(col > 0 && COLUMN_X[col] >= p.x){
      col--;
    }
    int i = (row << 4) | (col & 0xF);
    // offset & 0xF equals startPad, so this matches the hit test used elsewhere.
    int pos = i - (offset & 0xF);
    if(pos >= 0 && pos < data.length){
      if(data[pos] != original[pos]){
        return (Log.toHex(pos + offset,2) + ":"
         + Log.toHex(original[pos],1)
         + "(" + labels[original[pos]] + ")");
      }
    }
    return null;
  }
  
  /**
   * Only rows in the clip are drawn, plus one more below, capped at the last row. Pad cells and
   * cells past the data are left as plain row background.
   */
  protected final void paintComponent(Graphics g){
    Rectangle r = g.getClipBounds();
    int startRow = r.y / 17;
    int endRow = (r.y+r.height) / 17 + 1;
    if(endRow >= rowCount){
      endRow = rowCount - 1;
    }
    
    Insets in = getInsets();
    int pad = in.left;
    int top = in.top + startRow * 17;
    // Negative positions are pad cells, skipped in the loop below.
    int pos = (startRow << 4) - startPad; 
    int cursorAdr = pos + offset;
    g.setFont(dataFont);
    for(int j = startRow; j <= endRow; j++,top += 17){
      int y = top + 12;
      // cursorAdr is the map address of the row start, so the background alternates every 256
      // addresses aligned to the real address: with offset 0x1F0, row 0 is band 1 and row 1
      // (0x200) is band 0.
      int row = cursorAdr >>> 8 & 1;
      g.setColor(palette[row]);
      g.fillRect(pad,top,COLUMN_X[31] + COLUMN_WIDTH[31],17);      
      for(int i = 0; i < 16; i++,pos++){
        if(pos < 0 || pos >= data.length){
          continue;
        }
        int val = data[pos];
        if(pos < selStart || pos > selEnd){
          int x = pad + COLUMN_X[i];
          int xl = pad + COLUMN_X[i | 0x10];
          // Unchanged hex cells already show the row fill, so only their label cell is refilled.
          if(val != original[pos]){
            g.setColor(palette[row | 2]);
            g.fillRect(x,top,17 + 1,15);
            g.fillRect(xl,top,8 + 1,15);
          }else{
            g.setColor(palette[row]);  
            g.fillRect(xl,top,8 + 1,15);
          }
          g.setColor(palette[10]);
          x += 2;
          g.drawChars(HEX_DIGITS,val >>> 4,1,x,y);
          g.drawChars(HEX_DIGITS,val & 0xF,1,x + 7,y);
          g.drawString(labels[val],xl + 1,y);
        }else{
          int x = pad + COLUMN_X[i];
          int xl = pad + COLUMN_X[i | 0x10];
          g.setColor(palette[row | (val == original[pos] ? 4 : 6)]);
          g.fillRect(x,top,17 + 1,15);
          g.fillRect(xl,top,8 + 1,15);
          g.setColor(palette[11]);
          x += 2;
          g.drawChars(HEX_DIGITS,val >>> 4,1,x,y);
          g.drawChars(HEX_DIGITS,val & 0xF,1,x + 7,y);          
          g.drawString(labels[val],xl + 1,y);
          
          //draw cursor
          if(pos == cursor && hasFocus()){
            g.setColor(palette[13]);
            if(caret < 0x10000){
              g.drawRect(x - 2,top,17,14);
              if(lowNibble){
                g.drawLine(x + 7,y + 1,x + 7 + 7 - 1,y + 1);
              }else{
                g.drawLine(x,y + 1,x + 7 - 1,y + 1);
              }
            }else{
              g.drawRect(xl,top,8,14);
            }
          }
        }
      }
      cursorAdr += 16;
    }
  }
}
