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
 * Asks which language bundle to install. Select hides the dialog with selectButtonPressed set;
 * closing it leaves that flag false.
 */
public class LanguageDialog extends JDialog {

    public volatile boolean selectButtonPressed = false;

    public LanguageDialog(Frame parent) {
        super(parent, false);
        initComponents();
    }

    /** Builds the radio buttons, Select button and layout of the dialog. */
    private void initComponents() {

        languageGroup = new ButtonGroup();
        promptLabel = new JLabel();
        automaticRB = new JRadioButton();
        selectAlphabetRB = new JRadioButton();
        selectAsianRB = new JRadioButton();
        selectButton = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setTitle("Languages");
        setName("languageDialog"); // NOI18N

        promptLabel.setText("Which languages should the hand control show?");
        languageGroup.add(automaticRB);
        automaticRB.setSelected(true);
        automaticRB.setText("As installed now");
        automaticRB.setName("automaticRB"); // NOI18N
        languageGroup.add(selectAlphabetRB);
        selectAlphabetRB.setText("Alphabetic languages");
        selectAlphabetRB.setName("selectAlphabetRB"); // NOI18N
        languageGroup.add(selectAsianRB);
        selectAsianRB.setText("Asian languages");
        selectAsianRB.setName("selectAsianRB"); // NOI18N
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
                    .add(automaticRB)
                    .add(selectAlphabetRB)
                    .add(selectAsianRB)
                    .add(selectButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(promptLabel)
                .add(automaticRB)
                .add(selectAlphabetRB)
                .add(selectAsianRB)
                .add(12, 12, 12)
                .add(selectButton)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        pack();
    }

    // Variables declaration
    private ButtonGroup languageGroup;
    private JLabel promptLabel;
    public JRadioButton automaticRB;
    public JRadioButton selectAlphabetRB;
    public JRadioButton selectAsianRB;
    public JButton selectButton;
    // End of variables declaration
}
