/*
 * Monitor window: it registers with BreakPoints as a listener and shows a MemoryEditorPanel over
 * its cursor above one status panel per device from targetFor(0) and targetFor(1), the second only
 * when that device is non-null. It is the editor's drop target, loading a dropped file by its
 * extension. Peripheral callbacks refresh the editor and update the status panels, and activating
 * the window idles the machine. The constructor makes the dialog visible.
 */
package hal8999.gui;

import app.stream.BreakPoints;
import hal8999.hexedit.ActionItems;
import hal8999.hexedit.DialogState;
import hal8999.hexedit.Log;
import hal8999.j68.display.Peripheral;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.filechooser.FileFilter;

public final class MonitorDialog extends JDialog implements Peripheral, DropTargetListener
{
private StatusPanel topStatus;
private StatusPanel bottomStatus;
private EmulatorFrame owner;
private MemoryEditorPanel memoryPanel;
private Peripheral topDevice;
/**
 * May be null; every use of bottomStatus is guarded by a null check on this device.
 */
private Peripheral bottomDevice;
public MonitorDialog(final EmulatorFrame app, final BreakPoints bp, final String[] columnTitles)
 {
  super(app, "Monitor");
  owner = app;
  topDevice = bp.targetFor(0);
  bottomDevice = bp.targetFor(1);
  bp.addListener(MonitorDialog.this);
  memoryPanel = new MemoryEditorPanel(bp.getCursor(), MonitorDialog.this, columnTitles);
  final JPanel statusUI = new JPanel(new BorderLayout());
  topStatus = app.createStatusPanel(topDevice);
  statusUI.add(topStatus, BorderLayout.NORTH);
  if(bottomDevice != null)
   {
    bottomStatus = app.createStatusPanel(bottomDevice);
    statusUI.add(bottomStatus, BorderLayout.SOUTH);
   }
  final Container contentPane = getContentPane();
  contentPane.add(memoryPanel, BorderLayout.CENTER);
  contentPane.add(statusUI, BorderLayout.SOUTH);
  pack();
  setLocationRelativeTo(app);
  setVisible(true);
 }
/**
 * super.processWindowEvent is not called, so WindowListeners and the default close operation do
 * not run for this dialog.
 */
protected final void processWindowEvent(final WindowEvent event)
 {
  switch(event.getID())
   {
    case WindowEvent.WINDOW_CLOSING:
      MonitorDialog.this.setVisible(false);
      owner.stopMonitor();
      break;
    case WindowEvent.WINDOW_ACTIVATED:
      // The editor and statuses are refreshed only if a device's stop address is -1; e.g. top at
      // 0x1000 with no bottom device leaves everything as it is.
      owner.setMachineIdle(true);
      // refresh only when a device reports no position
      if(topDevice.getStopAddress() != -1 && (bottomDevice == null || bottomDevice.getStopAddress() != -1))
       break;
      resetStatus();
      memoryPanel.refresh();
      setStatuses(3, 3);
      break;
   }
 }
public final void dragEnter(final DropTargetDragEvent event)
 {
  MonitorDialog.this.toFront();
 }
public final void dragOver(final DropTargetDragEvent event)
 {
 }
public final void dropActionChanged(final DropTargetDragEvent event)
 {
 }
public final void dragExit(final DropTargetEvent event)
 {
 }
/**
 * The first regular file that matches a filter is loaded and ends the loop; directories and
 * unmatched files are skipped. Filters are tried as bin, hex, Motorola, then .asm, which loads as
 * type 3 through the assembler.
 */
public final void drop(final DropTargetDropEvent event)
 {
  event.acceptDrop(DnDConstants.ACTION_COPY);
  try
   {
    final Transferable tr = event.getTransferable();
    if(tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
     for(final Iterator pos = List.class.cast(tr.getTransferData(DataFlavor.javaFileListFlavor)).iterator();
         pos.hasNext(); )
      {
       final File file = File.class.cast(pos.next());
       if(!file.isFile())
        continue;
       if(binFilter.accept(file))
        {
         owner.setMachineIdle(true);
         memoryPanel.loadFile(file, 0);
         break;
        }
       if(hexFilter.accept(file))
        {
         owner.setMachineIdle(true);
         memoryPanel.loadFile(file, 1);
         break;
        }
       if(motorolaFilter.accept(file))
        {
         owner.setMachineIdle(true);
         memoryPanel.loadFile(file, 2);
         break;
        }
       if(assemblerFilter.accept(file))
        {
         owner.setMachineIdle(true);
         memoryPanel.loadFile(file, 3);
         break;
        }
      }
   }
  catch(final UnsupportedFlavorException e)
   {
    Log.error("Monitor", e);
   }
  catch(final IOException e)
   {
    Log.error("Monitor", e);
   }
  // Completion is reported as successful even after a logged error.
  event.dropComplete(true);  
 }
//
// Peripheral Stuff
//
public final void showRunning()
 {
  DialogState.post(MonitorDialog.this, 17);
 }
public final void showBreak(final int count)
 {
  DialogState.post(MonitorDialog.this, 50);
 }
public final void showPause()
 {
  DialogState.post(MonitorDialog.this, 51);
 }
private void resetStatus()
 {
  topStatus.resetStatus();
  if(bottomDevice != null)
   bottomStatus.resetStatus();
 }
private void setStatuses(final int top, final int bottom)
 {
  topStatus.setStatus(top);
  if(bottomDevice != null)
   bottomStatus.setStatus(bottom);
 }
public final void memoryChanged()
 {
  resetStatus();
  memoryPanel.refresh();
 }
/**
 * The marker packs two 4-bit statuses: the low nibble for the top panel, the next for the bottom,
 * e.g. 0x21 sets top 1, bottom 2.
 */
public final void setMarker(final int marker)
 {
  resetStatus();
  memoryPanel.refresh();
  setStatuses(marker & 0xf,
             (marker >>> 4) & 0xf);
 }
private static final String[] motorolaExtensions = {".mot", ".s"};
private static final String[] assemblerExtensions = {".asz", ".z80"};
/**
 * These filters decide in drop which loader a file goes to.
 */
private static final FileFilter binFilter = ActionItems.extensionFilter("bin - Binary File", ".bin");
private static final FileFilter hexFilter = ActionItems.extensionFilter("hex - Intel HEX File", ".hex");
private static final FileFilter motorolaFilter = ActionItems.extensionsFilter("mot,s - MOTOROLA S File", motorolaExtensions);
private static final FileFilter assemblerFilter = ActionItems.extensionFilter("asm - Assemble Source File", ".asm");
static
 {
  ActionItems.extensionsFilter("asz,z80 - Assemble Source File", assemblerExtensions);
 }
}
