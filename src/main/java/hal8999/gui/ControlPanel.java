/*
 * Builds the tracer's control strip: a tracing checkbox for one or two CPUs, a row of four step
 * buttons and a Run button. Every control sends its action command to the one listener passed in.
 * The constructor sets the first enabled state from the CPUs' tracing flags and stop addresses.
 * `updateState` and `refresh` later bring the controls back in line with the same `Peripheral`
 * targets.
 */
package hal8999.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

import hal8999.j68.display.Peripheral;

final class ControlPanel extends JPanel {
	/**
	 * Read in parallel with `stepCommands`: button i shows `breakLabels[i]` and sends
	 * `stepCommands[i]`. The loop is sized by this array, so `stepCommands` must be at least as
	 * long.
	 */
	private static final String[] breakLabels = {
		"\u25ba\u220E",
		"\u25ba\u25ba\u25AF",
		"\u25ba\u25ba.\u25AF",
		"\u25ba\u25ba..\u25AF"
	};
	private static final String[] stepCommands = {
		"DEBUG.step=0",
		"DEBUG.step=1",
		"DEBUG.step=2",
		"DEBUG.step=3"
	};
	/**
	 * Indexed by `Peripheral.getId()`, so a CPU id outside 0..1 throws during construction.
	 */
	private static final String[] cpuNames = {
		"CPU #1",
		"CPU #2"
	};
	private JCheckBox cpu1Box;
	private JCheckBox cpu2Box;
	private JButton[] stepButtons;
	private JButton runButton;
	/**
	 * Index of the step button (1..3) that had focus when those buttons were disabled, or -1, so
	 * focus can return to it once they are enabled again.
	 */
	private int focusedStep = -1;
	private Peripheral cpu1;
	private Peripheral cpu2;
	ControlPanel(ActionListener listener, Peripheral cpu1, Peripheral cpu2) {
		// `cpu2` may be null for a single-CPU setup. Ready here means tracing with a stop address
		// above -2, so a stop address of -1 counts. `updateState` instead needs 0 or more for
		// buttons 1..3.
		boolean isReady = (cpu1.isTracing() && (cpu1.getStopAddress() > -2)) || ((cpu2 != null) && cpu2.isTracing() && (cpu2.getStopAddress() > -2));
		this.cpu1 = cpu1;
		this.cpu2 = cpu2;
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		Border emptyBorder = BorderFactory.createEmptyBorder(1, 2, 1, 2);
		cpu1Box = new JCheckBox(cpuNames[cpu1.getId()], cpu1.isTracing());
		cpu1Box.setBorder(emptyBorder);
		cpu1Box.setActionCommand("DEBUG:0");
		cpu1Box.addActionListener(listener);
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		// With a single CPU its checkbox spans both grid rows, matching the height of the
		// two-checkbox column.
		if(cpu2 == null) {
			constraints.gridheight = 2;
			add(cpu1Box, constraints);
		} else {
			constraints.gridheight = 1;
			add(cpu1Box, constraints);
			constraints.gridx = 0;
			constraints.gridy = 1;
			cpu2Box = new JCheckBox(cpuNames[cpu2.getId()], cpu2.isTracing());
			cpu2Box.setBorder(emptyBorder);
			cpu2Box.setActionCommand("DEBUG:1");
			cpu2Box.addActionListener(listener);
			add(cpu2Box, constraints);
		}
		Font controlsFont = new Font("SansSerif", Font.PLAIN, 15);
		stepButtons = new JButton[breakLabels.length];
		// Each step button and the Run button spans rows 0..1. `gridx` grows by the width of 1, so
		// the step buttons take columns 1..4 and Run takes column 5.
		constraints.gridy = 0;
		constraints.gridheight = 2;
		for(int i = 0; i < stepButtons.length; i++) {
			stepButtons[i] = new JButton(breakLabels[i]);
			stepButtons[i].setPreferredSize(new Dimension(64, 32));
			stepButtons[i].setFont(controlsFont);
			stepButtons[i].setEnabled(isReady);
			stepButtons[i].setActionCommand(stepCommands[i]);
			stepButtons[i].addActionListener(listener);
			constraints.gridx += constraints.gridwidth;
			add(stepButtons[i], constraints);
		}
		runButton = new JButton("Run");
		runButton.setPreferredSize(new Dimension(64, 32));
		Font defaultFont = runButton.getFont();
		runButton.setFont(new Font(defaultFont.getFontName(), defaultFont.getStyle() | Font.BOLD, defaultFont.getSize()));
		runButton.setForeground(Color.red);
		// The Run button always sends "Pause", whatever text `updateState` gives it.
		runButton.setActionCommand("Pause");
		runButton.addActionListener(listener);
		constraints.gridx += constraints.gridwidth;
		add(runButton, constraints);
		setBorder(BorderFactory.createEtchedBorder());
	}
	/**
	 * A true `isBreak` shows "Break" if any CPU is tracing, else "Pause"; false shows "Run".
	 * Button 0 follows tracing alone, while buttons 1..3 also need a stop address of 0 or more.
	 * Example: `cpu1` tracing with stop address -1 enables button 0 and disables 1..3.
	 */
	final void updateState(boolean isBreak) {
		boolean b1 = cpu1.isTracing();
		boolean b2 = (cpu2 != null) && cpu2.isTracing();
		boolean isEnabled = (cpu1.getStopAddress() >= 0) || ((cpu2 != null) && (cpu2.getStopAddress() >= 0));
		boolean isReady = b1 || b2;
		runButton.setText(isBreak ? (isReady ? "Break" : "Pause") : "Run");
		stepButtons[0].setEnabled(isReady);
		if(isEnabled) {
			for(int i = 1; i < stepButtons.length; i++) {
				stepButtons[i].setEnabled(true);
			}
			if(focusedStep >= 0) {
				stepButtons[focusedStep].grabFocus();
			}
		} else {
			// Focus is recorded before disabling, because a disabled button cannot keep focus.
			focusedStep = -1;
			for(int i = 1; i < stepButtons.length; i++) {
				if(stepButtons[i].hasFocus()) {
					focusedStep = i;
				}
				stepButtons[i].setEnabled(false);
			}
		}
		cpu1Box.setSelected(b1);
		if(cpu2Box == null) {
			return;
		}
		cpu2Box.setSelected(b2);
	}
	/**
	 * Resyncs only the checkboxes and leaves the buttons as they are.
	 */
	final void refresh() {
		cpu1Box.setSelected(cpu1.isTracing());
		if(cpu2Box == null) {
			return;
		}
		cpu2Box.setSelected(cpu2.isTracing());
	}
}
