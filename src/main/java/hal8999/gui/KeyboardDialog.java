/*
 * Non-resizable dialog titled "Keyboard" that hosts a supplied key pad panel and sends its key
 * events to the owning frame; closing it only hides it and tells the frame through hideKeyboard.
 */
package hal8999.gui;

import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;

public final class KeyboardDialog extends JDialog
{
private EmulatorFrame owner;
public KeyboardDialog(final EmulatorFrame b, final JPanel padUI, final int w)
 {
  super(b, "Keyboard");
  owner = b;
  enableInputMethods(false);
  addKeyListener(b);
  final Container contentPane = getContentPane();
  // w sets the horizontal gap around the pad; the vertical gap is fixed at 8 pixels.
  contentPane.setLayout(new FlowLayout(FlowLayout.CENTER, w, 8));
  contentPane.setBackground(padUI.getBackground());
  contentPane.add(padUI);
  setResizable(false);
  pack();
 }
/**
 * super.processWindowEvent is not called, so registered WindowListeners and the default close
 * operation never run; hiding on close is done here explicitly.
 */
protected final void processWindowEvent(final WindowEvent event)
 {
  switch(event.getID())
   {
    case WindowEvent.WINDOW_CLOSING:
      this.setVisible(false);
      owner.hideKeyboard();
      break;
   }
 }
}
