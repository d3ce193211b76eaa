/*
 * Frame that listens for actions, keys and mouse events, but only window and popup events do
 * anything. Opening the window requests focus for the content pane and the frame, and closing it
 * logs a farewell line.
 */
package hal8999.gui;

import hal8999.hexedit.Log;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

public final class MonitorFrame extends JFrame implements ActionListener, KeyListener, MouseListener
{
//
// Window Stuff
//
protected final void processWindowEvent(final WindowEvent event)
 {
  switch(event.getID())
   {
    case WindowEvent.WINDOW_OPENED:
      getContentPane().requestFocus();
      this.requestFocus();
      break;
    case WindowEvent.WINDOW_CLOSING:
      Log.print("*** bye ***\n");
      break;
   }
 }
public final void mouseClicked(final MouseEvent e)
 {
 }
/**
 * The popup trigger is checked on both press and release because platforms differ on which one
 * reports it.
 */
public final void mousePressed(final MouseEvent e)
 {
  if(e.isPopupTrigger())
   {
    ((JPopupMenu) null).show(JComponent.class.cast(e.getSource()), e.getX(), e.getY());
    e.consume();
   }
 }
public final void mouseReleased(final MouseEvent e)
 {
  if(e.isPopupTrigger())
   {
    ((JPopupMenu) null).show(JComponent.class.cast(e.getSource()), e.getX(), e.getY());
    e.consume();
   }
 }
public final void mouseEntered(final MouseEvent e)
 {
 }
public final void mouseExited(final MouseEvent e)
 {
 }
public final void keyPressed(final KeyEvent e)
 {
 }
public final void keyReleased(final KeyEvent e)
 {
 }
public final void keyTyped(final KeyEvent e)
 {
 }
//
// Action Handler
//
public final void actionPerformed(final ActionEvent e)
 {
 }
}
