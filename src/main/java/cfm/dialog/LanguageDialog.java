/*
 * A dialog that offers three language choices, built through ChoiceDialog. The caller reads which
 * public button is selected after Select.
 */
package cfm.dialog;

import java.awt.Frame;

import javax.swing.JRadioButton;

/**
 * Asks which language bundle to install.
 */
public class LanguageDialog extends ChoiceDialog {

    /**
     * Passed first, so it is the choice selected when the dialog opens.
     */
    public final JRadioButton automaticRB = new JRadioButton("As installed now");
    public final JRadioButton selectAlphabetRB = new JRadioButton("Alphabetic languages");
    public final JRadioButton selectAsianRB = new JRadioButton("Asian languages");

    public LanguageDialog(Frame parent) {
        super(parent, "Languages");
        initComponents("Which languages should the hand control show?", automaticRB, selectAlphabetRB,
                selectAsianRB);
    }
}
