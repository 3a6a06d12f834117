/*
 * A Swing dialog that shows a prompt, one radio button per choice and a Select button. Subclasses
 * call initComponents once from their constructor with their own buttons. Pressing Select sets
 * selectButtonPressed and hides the dialog, so a caller reads the flag once the dialog is no
 * longer visible.
 */
package cfm.dialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

import org.jdesktop.layout.GroupLayout;

/**
 * A dialog that asks the user to pick one of its radio buttons. Select hides it with
 * selectButtonPressed set; closing it leaves that flag false. It does not block the caller.
 */
public class ChoiceDialog extends JDialog {

    /**
     * Volatile because the Swing event thread writes it and another thread may read it. Select is
     * the only code here that sets it, and nothing here clears it.
     */
    public volatile boolean selectButtonPressed = false;

    ChoiceDialog(Frame parent, String title) {
        // The false argument makes the dialog non-modal, so setVisible(true) returns to the caller
        // at once.
        super(parent, title, false);
    }

    /** Builds the prompt, the radio buttons (the first one selected), Select and the layout. */
    final void initComponents(String prompt, JRadioButton... choices) {

        ButtonGroup choiceGroup = new ButtonGroup();
        JLabel promptLabel = new JLabel(prompt);
        selectButton = new JButton("Select");

        // Closing the window hides it instead of disposing it, so the dialog can be shown again
        // and the flag stays as it was.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        selectButton.setName("selectButton"); // NOI18N
        selectButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                selectButtonPressed = true;
                setVisible(false);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // A leading-aligned parallel group lines up the label and every button on the left edge.
        GroupLayout.ParallelGroup horizontal = layout.createParallelGroup(GroupLayout.LEADING).add(promptLabel);
        // A sequential vertical group stacks them top to bottom, in the order the choices were
        // passed.
        GroupLayout.SequentialGroup vertical = layout.createSequentialGroup().addContainerGap().add(promptLabel);
        for (JRadioButton choice : choices) {
            choiceGroup.add(choice);
            horizontal.add(choice);
            vertical.add(choice);
        }
        // At least one choice is needed; with none this index throws. The ButtonGroup then keeps
        // exactly one button selected.
        choices[0].setSelected(true);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(horizontal.add(selectButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(vertical
                .add(12, 12, 12)
                .add(selectButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the window to fit its contents.
        pack();
    }

    public JButton selectButton;
}
