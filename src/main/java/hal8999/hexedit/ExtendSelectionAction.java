package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ExtendSelectionAction extends AbstractAction {
	public final void actionPerformed(final ActionEvent actionEvent) {
		// Bit 0x8 is ActionEvent.ALT_MASK; holding Alt picks mode 1.
		final int mode = (actionEvent.getModifiers() & 0x8) != 0x0 ? 1 : 0;
		((HexEditor)actionEvent.getSource()).copyToClipboard(mode);
		return;
	}
}
