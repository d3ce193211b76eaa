/*
 * Key action that calls reset on the HexEditor that fired the event; the event source must be a
 * HexEditor.
 */
package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class ResetAction extends AbstractAction {
	public final void actionPerformed(final ActionEvent actionEvent) {
		((HexEditor)actionEvent.getSource()).reset();
		return;
	}
}
