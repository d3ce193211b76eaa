/*
 * A Swing panel that wraps a JSpinner over 0..count-1 and reports only user changes. configure
 * sets the range and value while the configuring flag blocks the ChangeEvents those model updates
 * fire. stateChanged turns any other change into a "spinnerChanged" ActionEvent whose source is
 * this panel, so the listener can read getValue.
 */
package hal8999.hexedit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * 0 から件数-1 までの値を選ぶスピナー。
 * 利用者が値を変えると "spinnerChanged" のアクションを送る。
 */
public final class ValueSpinner extends JPanel implements ChangeListener {
	private ActionListener listener;
	private JSpinner spinner;
	private boolean configuring;

	public ValueSpinner(ActionListener listener) {
		super(new BorderLayout());
		this.listener = listener;
		// The range starts at 0..0, so nothing can be chosen until configure is called.
		spinner = new JSpinner(new SpinnerNumberModel(0, 0, 0, 1));
		spinner.addChangeListener(this);
		add(spinner, BorderLayout.CENTER);
	}

	/** 件数と値を設定する。この変更は通知しない。 */
	public final void configure(int count, int value) {
		// setMaximum and setValue fire change events on the spinner. The flag keeps them from
		// reaching the listener.
		configuring = true;
		SpinnerNumberModel model = (SpinnerNumberModel)spinner.getModel();
		model.setMaximum(Integer.valueOf(count - 1));
		model.setValue(Integer.valueOf(value));
		// With one entry or none the spinner is disabled. A count of 0 sets the maximum to -1.
		spinner.setEnabled(count > 1);
		configuring = false;
	}

	public final int getValue() {
		return ((Number)spinner.getValue()).intValue();
	}

	public final JComponent getFocusComponent() {
		// Returns the editor's text field so callers can give it focus. The cast relies on the
		// editor being a DefaultEditor.
		return ((JSpinner.DefaultEditor)spinner.getEditor()).getTextField();
	}

	public final void stateChanged(ChangeEvent evt) {
		if (configuring) return;
		listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "spinnerChanged"));
	}
}
