/*
 * Tracer window. It holds a checkbox that switches a debugger configuration file on or off, an
 * Update button that saves edits, a `SourceEditor` showing the file, and a `ControlPanel`. It
 * registers with `BreakPoints` as a `Peripheral`. Run, break, pause and file changes post markers
 * through `DialogState.post`, and `setMarker` handles those marker numbers. Enabling, updating and
 * closing hand the file, or null, to the owner frame through `setTracerFile`/`stopTracer`, and
 * most actions end with `setMachineIdle(false)`.
 */
package hal8999.gui;

import hal8999.hexedit.ActionItems;
import hal8999.hexedit.DialogState;
import hal8999.hexedit.Log;
import hal8999.hexedit.SourceEditor;

import app.stream.BreakPoints;
import hal8999.j68.display.Peripheral;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.filechooser.FileFilter;

public final class TracerDialog extends JDialog implements Peripheral, DropTargetListener, ActionListener {
	/**
	 * Dropped files are accepted only when this filter passes them.
	 */
	private static final FileFilter debuggerFileFilter = ActionItems.extensionFilter("dbg - Debugger Configuration File", ".dbg");
	private JCheckBox enabledBox;
	private JButton updateButton;
	private SourceEditor sourceView;
	private ControlPanel controlPanel;
	private EmulatorFrame owner;
	/**
	 * Set by `setFile` and used by `save` and by marker 0; it stays null until a file is given.
	 */
	private File file;
	/**
	 * Detected when the file is loaded and reused by `save`.
	 */
	private String encoding;
	/**
	 * True after an edit until a successful save or a reload.
	 */
	private boolean dirty;
	/**
	 * `file` must not be null, since `isFile` is called on it. If it is not a regular file the
	 * editor stays disabled and the checkbox stays disabled until a file is set or dropped.
	 * `targetFor(1)` may be null, which `ControlPanel` treats as a single CPU.
	 */
	public TracerDialog(EmulatorFrame owner, BreakPoints bp, File file) {
		super(owner, "Tracer");
		this.owner = owner;
		bp.addListener(this);
		enabledBox = new JCheckBox();
		enabledBox.setActionCommand("enabled");
		enabledBox.setEnabled(false);
		enabledBox.addActionListener(this);
		updateButton = new JButton("Update");
		updateButton.setEnabled(false);
		updateButton.setActionCommand("update");
		updateButton.addActionListener(this);
		JPanel toolBar = new JPanel(new BorderLayout());
		toolBar.add(enabledBox, BorderLayout.CENTER);
		toolBar.add(updateButton, BorderLayout.EAST);
		JScrollPane editor = SourceEditor.create(this);
		sourceView = (SourceEditor) editor.getViewport().getView();
		if(file.isFile()) {
			setFile(file);
		} else {
			sourceView.setEnabled(false);
		}
		controlPanel = new ControlPanel(owner, bp.targetFor(0), bp.targetFor(1));
		Container content = getContentPane();
		content.add(toolBar, BorderLayout.NORTH);
		content.add(editor, BorderLayout.CENTER);
		content.add(controlPanel, BorderLayout.SOUTH);
		new DropTarget(sourceView, this);
		pack();
		setLocationRelativeTo(owner);
		setVisible(true);
	}
	/**
	 * Null posts the disable marker and keeps the stored file; a file posts the load marker.
	 */
	public final void setFile(File file) {
		if(file == null) {
			DialogState.post(this, 1);
			return;
		}
		this.file = file;
		DialogState.post(this, 0);
	}
	/**
	 * Writes with the encoding detected at load time, so the file should have been loaded before
	 * saving; write failures are logged and give false.
	 */
	private boolean save() {
		BufferedWriter out = null;
		try {
			// Opens with append false, so the file is replaced by the editor's text.
			out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), encoding));
			sourceView.write(out);
			out.flush();
			return true;
		} catch(IOException ex) {
			Log.warn("Tracer", ex);
			return false;
		} finally {
			if(out != null) {
				try {
					out.flush();
					out.close();
				} catch(IOException ex2) {
					Log.warn("Tracer", ex2);
				}
			}
		}
	}
	public final void refreshControls() {
		controlPanel.refresh();
	}
	/**
	 * Closing hides the dialog instead of disposing it. Events are not passed to
	 * `super.processWindowEvent`.
	 */
	protected final void processWindowEvent(WindowEvent e) {
		switch(e.getID()) {
		case WindowEvent.WINDOW_CLOSING:
			setVisible(false);
			owner.stopTracer();
			break;
		case WindowEvent.WINDOW_ACTIVATED:
			owner.setMachineIdle(false);
			break;
		}
	}
	// DropTargetListener
	public final void dragEnter(DropTargetDragEvent e) {
	}
	public final void dragOver(DropTargetDragEvent e) {
	}
	public final void dropActionChanged(DropTargetDragEvent e) {
	}
	public final void dragExit(DropTargetEvent e) {
	}
	/**
	 * Loads the first regular file in the drop that the filter accepts and ignores the rest. The
	 * drop is reported complete even when nothing matched or reading failed.
	 */
	public final void drop(DropTargetDropEvent e) {
		e.acceptDrop(DnDConstants.ACTION_COPY);
		Transferable t = e.getTransferable();
		try {
			if(t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				for(Iterator it = ((List) t.getTransferData(DataFlavor.javaFileListFlavor)).iterator(); it.hasNext();) {
					File file = (File) it.next();
					if(file.isFile() && debuggerFileFilter.accept(file)) {
						setFile(file);
						break;
					}
				}
			}
		} catch(UnsupportedFlavorException ex) {
			Log.warn("Tracer", ex);
		} catch(IOException ex2) {
			Log.warn("Tracer", ex2);
		}
		e.dropComplete(true);
		toFront();
	}
	// ActionListener
	public final void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		if(command.equals("update")) {
			dirty = !save();
			owner.setTracerFile(file);
			updateButton.setEnabled(dirty);
			enabledBox.setEnabled(true);
		} else if(command.equals("enabled")) {
			if(enabledBox.isSelected()) {
				if(dirty) {
					save();
				}
				owner.setTracerFile(file);
			} else {
				owner.setTracerFile(null);
			}
		}
		owner.setMachineIdle(false);
	}
	// Peripheral
	public final void showRunning() {
		// Marker 2 shows the running state; showBreak and showPause post marker 3 for the stopped
		// state.
		DialogState.post(this, 2);
	}
	/**
	 * The column is not used.
	 */
	public final void showBreak(int column) {
		DialogState.post(this, 3);
	}
	public final void showPause() {
		DialogState.post(this, 3);
	}
	public final void memoryChanged() {
	}
	// 0: load the tracer file, 1: disable it, 2/3: update the controls for the running or stopped state.
	public final void setMarker(int marker) {
		switch(marker) {
		case 2:
		case 3:
			// Marker 2 gives `updateState(true)`; marker 3 gives false.
			controlPanel.updateState(marker == 2);
			break;
		case 0:
		case 1:
			boolean enable = marker == 0;
			if(enable) {
				// Marker 0 needs `file` to be set already.
				enabledBox.setText(file.getName());
				enabledBox.setEnabled(true);
				enabledBox.setSelected(true);
				updateButton.setEnabled(false);
				BufferedReader in = null;
				try {
					// The detected encoding is kept so that `save` writes back with it.
					encoding = Log.detectEncoding(file);
					in = new BufferedReader(new InputStreamReader(new FileInputStream(file), encoding));
					sourceView.read(in, sourceView.getDocument());
				} catch(IOException ex) {
					Log.warn("Tracer", ex);
					sourceView.setText("");
				} finally {
					if(in != null) {
						try {
							in.close();
						} catch(IOException ex2) {
							Log.warn("Tracer", ex2);
						}
					}
				}
				// The tracer is switched on even when reading failed, with the editor emptied.
				sourceView.prepare();
				dirty = false;
				updateButton.setEnabled(false);
				owner.setTracerFile(file);
				owner.setMachineIdle(false);
				sourceView.setEnabled(true);
			} else {
				// The file and the editor contents are kept, so checking the box again re-enables
				// the same file.
				enabledBox.setSelected(false);
				owner.setTracerFile(null);
				owner.setMachineIdle(false);
			}
			break;
		}
	}
	/**
	 * Marks the editor contents as unsaved and enables Update.
	 */
	public final void textEdited() {
		dirty = true;
		updateButton.setEnabled(true);
	}
}
