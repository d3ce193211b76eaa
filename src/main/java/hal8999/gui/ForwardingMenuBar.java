/*
 * Menu bar that forwards each menu-selection change to the EmulatorFrame given at construction.
 */
package hal8999.gui;

import javax.swing.JMenuBar;

public final class ForwardingMenuBar extends JMenuBar
{
private EmulatorFrame owner;
public ForwardingMenuBar(final EmulatorFrame app)
 {
  super();
  owner = app;
 }
public final void menuSelectionChanged(final boolean b)
 {
  owner.menuSelectionChanged(b);
 }
}
