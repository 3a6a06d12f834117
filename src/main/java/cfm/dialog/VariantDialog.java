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
 * Asks which variant of the hand control's application to install. Select hides the dialog with
 * selectButtonPressed set; closing it leaves that flag false.
 */
public class VariantDialog extends JDialog {

    public volatile boolean selectButtonPressed = false;

    public VariantDialog(Frame parent) {
        super(parent, false);
        initComponents();
    }

    /** Builds the radio buttons, Select button and layout of the dialog. */
    private void initComponents() {

        variantGroup = new ButtonGroup();
        promptLabel = new JLabel();
        selectAltAzRB = new JRadioButton();
        selectEquatorialRB = new JRadioButton();
        selectButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Mount type");
        setName("variantDialog"); // NOI18N

        promptLabel.setText("Which mount does this hand control drive?");
        variantGroup.add(selectAltAzRB);
        selectAltAzRB.setSelected(true);
        selectAltAzRB.setText("Alt-azimuth");
        selectAltAzRB.setName("selectAltAzRB"); // NOI18N
        variantGroup.add(selectEquatorialRB);
        selectEquatorialRB.setText("Equatorial");
        selectEquatorialRB.setName("selectEquatorialRB"); // NOI18N
        selectButton.setText("Select");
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
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(promptLabel)
                    .add(selectAltAzRB)
                    .add(selectEquatorialRB)
                    .add(selectButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(promptLabel)
                .add(selectAltAzRB)
                .add(selectEquatorialRB)
                .add(12, 12, 12)
                .add(selectButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    // Variables declaration
    private ButtonGroup variantGroup;
    private JLabel promptLabel;
    public JRadioButton selectAltAzRB;
    public JRadioButton selectEquatorialRB;
    public JButton selectButton;
    // End of variables declaration
}
