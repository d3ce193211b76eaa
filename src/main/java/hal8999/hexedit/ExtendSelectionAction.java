/*
 * Key action that calls copyToClipboard on the HexEditor that fired the event and picks the copy
 * mode from that event's modifier keys.
 */
package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ExtendSelectionAction extends AbstractAction {
	public final void actionPerformed(final ActionEvent actionEvent) {
		// Holding Alt picks mode 1.
		final int mode = (actionEvent.getModifiers() & ActionEvent.ALT_MASK) != 0x0 ? 1 : 0;
		((HexEditor)actionEvent.getSource()).copyToClipboard(mode);
		return;
	}
}
