/*
 * Shows the device's getRegisters() text in the center and a state word at the right, both
 * monospaced. resetStatus rereads the registers and blanks the state; setStatus picks the word by
 * number.
 */
package hal8999.gui;

import hal8999.j68.display.Peripheral;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * モニター画面の CPU 状態表示。CPU のレジスタ (getRegisters) と動作状態を示す。
 */
public class StatusPanel extends JPanel {
	/** setStatus の番号ごとの表示。1 実行中、2 ブレークポイント、3 一時停止 */
	private static final String[] states = {"", "RUN", "BREAK", "PAUSE"};
	private Peripheral device;
	private JLabel positionLabel;
	private JLabel stateLabel;

	public StatusPanel(Peripheral device) {
		super(new BorderLayout());
		this.device = device;
		Font font = new Font("Monospaced", Font.PLAIN, 12);
		positionLabel = new JLabel();
		positionLabel.setFont(font);
		stateLabel = new JLabel();
		stateLabel.setFont(font);
		add(positionLabel, BorderLayout.CENTER);
		add(stateLabel, BorderLayout.EAST);
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		resetStatus();
	}

	/** レジスタを読み直し、状態表示を消す。 */
	public final void resetStatus() {
		positionLabel.setText(device.getRegisters());
		stateLabel.setText("");
	}

	public final void setStatus(int state) {
		// Numbers past the table show nothing, and 0 also shows nothing.
		stateLabel.setText(state < states.length ? states[state] : "");
	}
}
