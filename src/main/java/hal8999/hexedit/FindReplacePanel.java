/*
 * Builds a two-row search and replace bar. Row 0 has a label, a monospaced field and previous and
 * next buttons, and row 1 adds an All button. Every button reports to one shared ActionListener,
 * which tells them apart by action command. Only row 0 is enabled when the panel is built, and
 * getSearchText reads only row 0's field.
 */
package hal8999.hexedit;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

public final class FindReplacePanel extends JPanel {
   /**
    * One row each: label, previous arrow, next arrow, then the text of an optional extra button,
    * where null means the row gets none.
    */
   private static final String[][] buttonTexts;
   /**
    * One row each: commands for previous, next and the extra button; column 2 is read only when
    * buttonTexts[i][3] is non-null.
    */
   private static final String[][] actionCommands;
   private JTextField[] searchFields;
   private JButton[] prevButtons;
   private JButton[] nextButtons;
   /**
    * The entry stays null for rows with no extra button, which is row 0 here.
    */
   private JButton[] replaceAllButtons;
   static {
      buttonTexts = new String[][] { { "Search", " \u25c4 ", " \u25ba ", null }, { "Replace", " \u25c4 ", " \u25ba ", "All" } };
      actionCommands = new String[][] { { "searchPrev", "searchNext", null }, { "replacePrev", "replaceNext", "replaceAll" } };
   }

   public FindReplacePanel(final ActionListener actionListener) {
      super();
      this.setLayout(new GridBagLayout());
      final GridBagConstraints gridBagConstraints = new GridBagConstraints();
      // Both labels share this padding of 2 px on the left and 4 px on the right.
      final Border emptyBorder = BorderFactory.createEmptyBorder(0, 2, 0, 4);
      final JLabel[] labels = new JLabel[2];
      this.searchFields = new JTextField[2];
      this.prevButtons = new JButton[2];
      this.nextButtons = new JButton[2];
      this.replaceAllButtons = new JButton[2];
      // Both fonts are made once, from the first field's default font, so both rows match.
      Font font = null;
      Font buttonFont = null;
      // 1 is GridBagConstraints.BOTH, so every component fills its cell in both directions.
      gridBagConstraints.fill = 1;
      gridBagConstraints.weighty = 1.0;
      gridBagConstraints.gridwidth = 1;
      gridBagConstraints.gridheight = 1;
      for (int i = 0; i < 2; ++i) {
         labels[i] = new JLabel(FindReplacePanel.buttonTexts[i][0]);
         // Every component uses i == 0 for enabled, so only the search row is usable at first.
         labels[i].setEnabled(i == 0);
         labels[i].setBorder(emptyBorder);
         this.searchFields[i] = new JTextField();
         if (font == null) {
            final Font baseFont = this.searchFields[i].getFont();
            font = new Font("Monospaced", baseFont.getStyle(), baseFont.getSize());
         }
         this.searchFields[i].setFont(font);
         this.searchFields[i].setEnabled(i == 0);
         this.prevButtons[i] = new JButton(FindReplacePanel.buttonTexts[i][1]);
         if (buttonFont == null) {
            // This reads the field after setFont, so the button font takes the monospaced font's
            // style and size.
            final Font baseFont = this.searchFields[i].getFont();
            buttonFont = new Font("SansSerif", baseFont.getStyle(), baseFont.getSize());
         }
         this.prevButtons[i].setFont(buttonFont);
         this.prevButtons[i].setActionCommand(FindReplacePanel.actionCommands[i][0]);
         this.prevButtons[i].addActionListener(actionListener);
         this.prevButtons[i].setEnabled(i == 0);
         this.nextButtons[i] = new JButton(FindReplacePanel.buttonTexts[i][2]);
         this.nextButtons[i].setFont(buttonFont);
         this.nextButtons[i].setActionCommand(FindReplacePanel.actionCommands[i][1]);
         this.nextButtons[i].addActionListener(actionListener);
         this.nextButtons[i].setEnabled(i == 0);
         // Only rows with a third button text get an All button, and only those buttons are added
         // to the layout at 198.
         if (FindReplacePanel.buttonTexts[i][3] != null) {
            this.replaceAllButtons[i] = new JButton(FindReplacePanel.buttonTexts[i][3]);
            this.replaceAllButtons[i].setFont(buttonFont);
            this.replaceAllButtons[i].setActionCommand(FindReplacePanel.actionCommands[i][2]);
            this.replaceAllButtons[i].addActionListener(actionListener);
            this.replaceAllButtons[i].setEnabled(i == 0);
         }
         // The columns are the label at 0 with no spare width, the field at 1 taking all spare
         // width, then the buttons at 2, 3 and possibly 4.
         gridBagConstraints.gridy = i;
         gridBagConstraints.gridx = 0;
         gridBagConstraints.weightx = 0.0;
         this.add(labels[i], gridBagConstraints);
         ++gridBagConstraints.gridx;
         gridBagConstraints.weightx = 1.0;
         this.add(this.searchFields[i], gridBagConstraints);
         ++gridBagConstraints.gridx;
         gridBagConstraints.weightx = 0.0;
         this.add(this.prevButtons[i], gridBagConstraints);
         ++gridBagConstraints.gridx;
         this.add(this.nextButtons[i], gridBagConstraints);
         if (this.replaceAllButtons[i] != null) {
            ++gridBagConstraints.gridx;
            this.add(this.replaceAllButtons[i], gridBagConstraints);
         }
      }
      this.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
      return;
   }

   /**
    * Returns row 0's text only; row 1's field has no getter here.
    */
   public final String getSearchText() {
      return this.searchFields[0].getText();
   }
}
