/*
 * A dialog that offers two mount choices, built through ChoiceDialog. The caller reads which of
 * the two public buttons is selected.
 */
package cfm.dialog;

import java.awt.Frame;

import javax.swing.JRadioButton;

/**
 * Asks which variant of the hand control's application to install.
 */
public class VariantDialog extends ChoiceDialog {

    /**
     * Passed first, so alt-azimuth is selected when the dialog opens.
     */
    public final JRadioButton selectAltAzRB = new JRadioButton("Alt-azimuth");
    public final JRadioButton selectEquatorialRB = new JRadioButton("Equatorial");

    public VariantDialog(Frame parent) {
        super(parent, "Mount type");
        initComponents("Which mount does this hand control drive?", selectAltAzRB, selectEquatorialRB);
    }
}
