/*
 * Memory editor: a toolbar's range combo box and value spinner pick one of the cursor's buffers (a
 * bank), a HexEditor shows and edits it, and a find bar searches it. Combo and spinner changes are
 * mapped through model.globalIndexOf to a bank index, and switchBank saves the old bank's scroll
 * and caret positions, reseeks the model and hands the new buffer to the editor. As the editor's
 * exporter and Peripheral, the panel receives edits through dataChanged, formats values through
 * formatValue and scrolls through setMarker. Popup menu and find bar commands all arrive through
 * actionPerformed.
 */
package hal8999.gui;

import app.stream.BreakPoints;
import app.stream.TrackCursor;
import hal8999.hexedit.ActionItems;
import hal8999.hexedit.DialogState;
import hal8999.hexedit.FindReplacePanel;
import hal8999.hexedit.HexEditor;
import hal8999.hexedit.Log;
import hal8999.hexedit.ValueSpinner;
import hal8999.j68.display.Peripheral;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

public final class MemoryEditorPanel extends JPanel implements Peripheral, ActionListener, MouseListener
{
private HexEditor memoryView;
private FindReplacePanel searchBar;
private JComboBox rangeCombo;
private ValueSpinner valueSpinner;
private JButton resetButton;
private JPopupMenu popupMenu;
private JMenuItem fillItem;
private TrackCursor model;
/**
 * selectedRange is the combo index of the shown range, selectedValue the entry within it that the
 * spinner shows.
 */
private int selectedRange, selectedValue;
/**
 * Global buffer index now on screen; it indexes savedScrollPositions and savedViewPositions.
 */
private int currentBank;
/**
 * Last entry chosen for each range, so going back to a range in the combo restores the entry it
 * had.
 */
private int[] rangeValues;
private JScrollBar scrollBar;
/**
 * Per-bank scroll bar value and editor position, sized by the number of buffers, restored when a
 * bank is shown again.
 */
private int[] savedScrollPositions;
private int[] savedViewPositions;
/**
 * Lazily allocated 256-int scratch buffer for parsed search patterns; lastSearchText and
 * lastSearchResult cache the last successful parse.
 */
private int[] searchBuffer;
private String lastSearchText;
private int[] lastSearchResult;
/**
 * The cursor's range, entry and globalIndex become the initial selection; HexEditor.create builds
 * the editor inside a scroll pane, so the editor itself is taken back out of the viewport.
 */
public MemoryEditorPanel(final TrackCursor cursor, final DropTargetListener dropTarget, final String[] columnTitles)
 {
  super(new BorderLayout());
  model = cursor;
  rangeValues = new int[cursor.rangeIds.length];
  savedScrollPositions = new int[cursor.buffers.length];
  savedViewPositions = new int[cursor.buffers.length];
  selectedRange = cursor.range;
  selectedValue = cursor.entry;
  currentBank = cursor.globalIndex;
  rangeValues[selectedRange] = selectedValue;
  final JScrollPane scrollPane = HexEditor.create(
   cursor.current,
   cursor.currentSaved,
   cursor.valueCount,
   columnTitles,
   MemoryEditorPanel.this);
  scrollBar = scrollPane.getVerticalScrollBar();
  memoryView = HexEditor.class.cast(scrollPane.getViewport().getView());
  memoryView.setExporter(this);
  memoryView.addMouseListener(MemoryEditorPanel.this);
  searchBar = new FindReplacePanel(MemoryEditorPanel.this);
  resetButton = new JButton("Reset");
  resetButton.setActionCommand("reset");
  resetButton.addActionListener(MemoryEditorPanel.this);
  rangeCombo = new JComboBox();
  Font font = rangeCombo.getFont();
  rangeCombo.setFont(new Font("DialogInput", Font.BOLD, font.getSize()));
  String name;
  // Stops at the end of rangeIds or at the first id with no name, whichever comes first.
  for(int i = 0; (name = i < cursor.rangeIds.length ? cursor.viewNames[cursor.rangeIds[i]] : null) != null; ++i)
   rangeCombo.addItem(name);
  // The initial selection is set before this panel becomes a listener, so it does not fire a
  // comboBoxChanged action into actionPerformed.
  rangeCombo.setSelectedIndex(selectedRange);
  rangeCombo.addActionListener(MemoryEditorPanel.this);
  valueSpinner = new ValueSpinner(MemoryEditorPanel.this);
  // The spinner's range is the entry count of the selected range.
  valueSpinner.configure(model.entryCount(selectedRange), selectedValue);
  final JPanel label = new JPanel(new BorderLayout());
  label.add(rangeCombo, BorderLayout.CENTER);
  label.add(valueSpinner, BorderLayout.EAST);
  final JPanel toolbar = new JPanel(new BorderLayout());
  toolbar.add(label, BorderLayout.CENTER);
  toolbar.add(resetButton, BorderLayout.EAST);
  MemoryEditorPanel.this.add(toolbar, BorderLayout.NORTH);
  MemoryEditorPanel.this.add(scrollPane, BorderLayout.CENTER);
  MemoryEditorPanel.this.add(searchBar, BorderLayout.SOUTH);
  popupMenu = new JPopupMenu();
  // The number after "copy=" or "dump=" is read back from the command with Log.getInt in
  // actionPerformed and passed to the editor.
  ActionItems.addItem(MemoryEditorPanel.this, popupMenu, "Copy (dmp)", "copy=0");
  ActionItems.addItem(MemoryEditorPanel.this, popupMenu, "Copy (asm)", "copy=1");
  ActionItems.addItem(MemoryEditorPanel.this, popupMenu, "Copy (hex)", "copy=2");
  ActionItems.addItem(MemoryEditorPanel.this, popupMenu, "Copy (mot)", "copy=3");
  popupMenu.addSeparator();
  ActionItems.addItem(MemoryEditorPanel.this, popupMenu, "Memory Dump", "dump=0");
  ActionItems.addItem(MemoryEditorPanel.this, popupMenu, "Disassemble", "dump=1");
  popupMenu.addSeparator();
  // Kept so its label can show the current value each time the popup opens.
  fillItem = ActionItems.addItem(MemoryEditorPanel.this, popupMenu, "Fill", "fill");
  // Files dropped on the hex view go to the supplied listener, which MonitorDialog passes as
  // itself.
  new DropTarget(memoryView, dropTarget);
  // Keyboard focus moves from the combo to the spinner and then into the hex view.
  rangeCombo.setNextFocusableComponent(valueSpinner.getFocusComponent());
  valueSpinner.getFocusComponent().setNextFocusableComponent(memoryView);
 }
/**
 * The old bank's positions must be saved before currentBank changes, since both arrays are indexed
 * by it; model.seek reads selectedRange and selectedValue, so callers set those first. The scroll
 * value is restored through DialogState.post, the caret position directly.
 */
private void switchBank(final int bank)
 {
  savedScrollPositions[currentBank] = scrollBar.getValue();
  savedViewPositions[currentBank] = memoryView.getPosition();
  currentBank = bank;
  model.seek(selectedRange, selectedValue);
  memoryView.setData(model.current, model.currentSaved, model.valueCount);
  DialogState.post(MemoryEditorPanel.this, savedScrollPositions[bank]);
  memoryView.setPosition(savedViewPositions[currentBank]);
 }
/**
 * Reloads and reinitialises the view only when the model is marked stale, clearing the flag;
 * otherwise does nothing.
 */
public final void refresh()
 {
  boolean b = false;
  if(model.stale)
   {
    model.reload();
    model.stale = false;
    b = true;
   }
  if(b)
   memoryView.init();
 }
/**
 * fileType 0 loads binary, 1 Intel HEX, 2 Motorola S records, and any other value is handed to the
 * assembler with that type.
 */
public final void loadFile(final File file, final int fileType)
 {
  int val;
  switch(fileType)
   {
    case 0:
      val = BreakPoints.loadBin("MemoryEditor", file, model.current, model.valueCount);
      break;
    case 1:
      val = BreakPoints.loadHex("MemoryEditor", file, model.current, model.valueCount);
      break;
    case 2:
      val = BreakPoints.loadSrec("MemoryEditor", file, model.current, model.valueCount);
      break;
    default:
      val = model.memory.assembleFile("MemoryEditor", file, model.current, model.valueCount, fileType);
      break;
   }
  // A nonzero result packs the changed offset in the low 16 bits and the size in the high 16, e.g.
  // 0x00200100 applies offset 0x100, size 0x20; zero skips applyChange, but the view is
  // reinitialised either way.
  if(val != 0)
   model.applyChange(val & 0xffff, val >>> 16);
  memoryView.init();
 }
//
// Mouse Handler
//
public final void mouseClicked(final MouseEvent e)
 {
 }
/**
 * The press is handed to mouseReleased so the popup check runs on both press and release.
 */
public final void mousePressed(final MouseEvent e)
 { // for popup-triggers on the press (X11)
  mouseReleased(e);
 }
public final void mouseReleased(final MouseEvent e)
 { // for popup-triggers on some platforms
  if(e.isPopupTrigger())
   {
    // The label shows the editor's current value, while the fill itself uses the byte under the
    // cursor.
    fillItem.setText(new StringBuffer("Fill:0x")
                  .append(memoryView.getValue())
                  .toString());
    popupMenu.show(JComponent.class.cast(e.getSource()), e.getX(), e.getY());
    e.consume();
   }
 }
public final void mouseEntered(final MouseEvent e)
 {
 }
public final void mouseExited(final MouseEvent e)
 {
 }
//
// Action Handler
//
public final void actionPerformed(final ActionEvent e)
 {
  String cmd = e.getActionCommand();
  if(cmd.equals("reset"))
   {
    memoryView.reset();
    return;
   }
  // JComboBox sends this command on every selection change.
  if(cmd.equals("comboBoxChanged"))
   {
    int track = rangeCombo.getSelectedIndex();
    // Looks up the entry remembered for the newly chosen range, e.g. range 2 with rangeValues[2] =
    // 5 maps to globalIndexOf(2, 5).
    int entry = model.globalIndexOf(track, rangeValues[track]);
    if(entry != currentBank)
     {
      selectedRange = track;
      selectedValue = rangeValues[track];
      switchBank(entry);
     }
    // Reconfigured even without a bank switch, since the spinner must match the shown range's
    // entry count.
    valueSpinner.configure(model.entryCount(selectedRange), selectedValue);
    return;
   }
  if(cmd.equals("spinnerChanged"))
   {
    int value = valueSpinner.getValue();
    int bank = model.globalIndexOf(selectedRange, value);
    if(bank != currentBank)
     {
      // Remembered per range so the combo can return to this entry later.
      rangeValues[selectedRange] = value;
      selectedValue = value;
      switchBank(bank);
     }
    return;
   }
  if(cmd.startsWith("dump="))
   {
    memoryView.print(Log.getInt(cmd));
    return;
   }
  if(cmd.startsWith("copy="))
   {
    memoryView.copyToClipboard(Log.getInt(cmd));
    return;
   }
  if(cmd.equals("fill"))
   {
    memoryView.fillSelection(memoryView.getCursorByte());
    return;
   }
  if(cmd.equals("searchPrev"))
   {
    // A search text that parses to nothing is ignored.
    int[] match = parseSearchText(searchBar.getSearchText());
    if(match == null)
     return;
    memoryView.findBackward(match);
    return;
   }
  if(cmd.equals("searchNext"))
   {
    int[] match = parseSearchText(searchBar.getSearchText());
    if(match == null)
     return;
    memoryView.findForward(match);
    return;
   }
 }
/**
 * Prefixes HEX:, ASC:, ASM: and ASZ: are matched case-insensitively, but the rest is passed in its
 * original case; text with no prefix is parsed as hex, e.g. "asc:AB" parses "AB" as characters.
 */
private int[] parseSearchText(final String text)
 {
  if(searchBuffer == null)
   searchBuffer = new int[256];
  // The same text as the last successful parse returns the cached pattern without parsing again.
  if(text.equals(lastSearchText))
   return lastSearchResult;
  int len;
  final String upperText = text.toUpperCase();
  if(upperText.startsWith("HEX:"))
   len = memoryView.parse(searchBuffer, text.substring(4), false);
  else if(upperText.startsWith("ASC:"))
    len = memoryView.parse(searchBuffer, text.substring(4), true);
  else if(upperText.startsWith("ASM:"))
    len = model.assembleLine(searchBuffer, text.substring(4), 3);
  else if(upperText.startsWith("ASZ:"))
    len = model.assembleLine(searchBuffer, text.substring(4), 4);
  else
    len = memoryView.parse(searchBuffer, text, false);
  // An empty parse returns null and leaves the cache unchanged.
  if(len == 0)
   return null;
  lastSearchText = text;
  // The result array is reused when the length matches, so each caller gets the same array object
  // back.
  if(lastSearchResult == null || lastSearchResult.length != len)
    lastSearchResult = new int[len];
  System.arraycopy(searchBuffer, 0, lastSearchResult, 0, len);
  return lastSearchResult;
 }
public final void dataChanged(final int offset, final int size)
 {
  // The view is reinitialised only when applyChange reports a change.
  if(model.applyChange(offset, size))
   memoryView.init();
 }
public final String formatValue(final int index, final int type, final int value)
 {
  // Remaps the value code before formatting: 3 becomes 2, 2 becomes 1, 1 becomes 3, and any other
  // value becomes 0.
  return value == 3 ? model.formatValue(index, type, 2) :
         value == 2 ? model.formatValue(index, type, 1) :
         value == 1 ? model.formatValue(index, type, 3) :
                      model.formatValue(index, type, 0);
 }
/**
 * The marker is used directly as the vertical scroll bar value.
 */
public final void setMarker(final int pos)
 {
  scrollBar.setValue(pos);
 }
}
