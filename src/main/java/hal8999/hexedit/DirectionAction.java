/*
 * Key action that calls findPreviousSelection on the HexEditor that fired the event when built
 * with true, and findNextSelection when built with false.
 */
package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class DirectionAction extends AbstractAction {
	private boolean forward;
	DirectionAction(final boolean forward) {
		this.forward = forward;
	}
	public final void actionPerformed(final ActionEvent actionEvent) {
		if (this.forward) {
			((HexEditor)actionEvent.getSource()).findPreviousSelection();
		return;
	}
	((HexEditor)actionEvent.getSource()).findNextSelection();
   }
}
