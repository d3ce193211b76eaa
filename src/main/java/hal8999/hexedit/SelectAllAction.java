/*
 * Key action that calls selectAll on the HexEditor that fired the event; the event source must be
 * a HexEditor.
 */
package hal8999.hexedit;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class SelectAllAction extends AbstractAction {
	public final void actionPerformed(final ActionEvent actionEvent) {
		((HexEditor)actionEvent.getSource()).selectAll();
		return;
	}
}
