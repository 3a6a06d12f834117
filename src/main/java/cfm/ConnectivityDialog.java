/*
 * Edits six link settings held in a FileProperties, in a dialog that does not block its owner.
 * display() reloads the settings so the fields show the file as it is now, then shows the dialog.
 * OK writes each field back, hides the dialog and then asks DeviceController to apply the new
 * settings. Cancel and the close box only hide it, so nothing is saved. The same instance is
 * hidden rather than disposed and can be shown again.
 */
package cfm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.jdesktop.layout.GroupLayout;

/**
 * Edits the link settings. OK saves them and has the links read them again.
 */
public class ConnectivityDialog extends JDialog {

    /**
     * The settings object is shared with its creator; OK writes into it directly.
     */
    private final FileProperties config;

    public ConnectivityDialog(FileProperties config) {
        // Owned by the main frame, titled Connectivity and not modal, so display() returns as soon
        // as the dialog is shown; MasterTask must already have its main frame.
        super(MasterTask.getInstance().getMainFrame(), "Connectivity", false);
        this.config = config;
        initComponents();
    }

    /** Shows the dialog with the settings as they are now. */
    public void display() {
        // Reloaded first so values written to the file since the last read appear in the fields.
        config.reload();
        // The combo boxes are not editable, so a stored value other than the listed choices leaves
        // the previous selection in place.
        connectionTypeCB.setSelectedItem(config.getProperty("ConnectionType"));
        discoveryModeCB.setSelectedItem(config.getProperty("DiscoveryMode"));
        // An absent key shows as an empty field.
        serialPortTF.setText(config.getProperty("DefaultSerialPort", ""));
        ipAddressTF.setText(config.getProperty("DefaultIpAddress", ""));
        ipPortTF.setText(config.getProperty("DefaultIpPort", ""));
        // Only True, in any letter case, ticks the box; an absent key or any other text leaves it
        // clear.
        updateDefaultsCB.setSelected("True".equalsIgnoreCase(config.getProperty("UpdateDefaultsUponDiscovery")));
        setVisible(true);
    }

    private void okButtonActionPerformed() {
        // Each setProperty reloads the file and rewrites it, so OK writes the file six times, once
        // per key.
        config.setProperty("ConnectionType", (String) connectionTypeCB.getSelectedItem());
        config.setProperty("DiscoveryMode", (String) discoveryModeCB.getSelectedItem());
        // Spaces around the text are trimmed; an empty field is saved as an empty string.
        config.setProperty("DefaultSerialPort", serialPortTF.getText().trim());
        config.setProperty("DefaultIpAddress", ipAddressTF.getText().trim());
        config.setProperty("DefaultIpPort", ipPortTF.getText().trim());
        // Written as True or False, which display() reads back through its case-insensitive check.
        config.setProperty("UpdateDefaultsUponDiscovery", updateDefaultsCB.isSelected() ? "True" : "False");
        setVisible(false);
        // Called only after all six values are saved and the dialog is hidden; it runs on the
        // event thread.
        DeviceController.INSTANCE.updateConnectivity();
    }

    /** Builds the fields, buttons and layout of the dialog. */
    private void initComponents() {

        connectionTypeLabel = new JLabel("Connection type");
        // A stored setting is shown only if it equals one of these strings exactly.
        connectionTypeCB = new JComboBox<String>(new String[]{"Serial", "Network"});
        discoveryModeLabel = new JLabel("Discovery mode");
        discoveryModeCB = new JComboBox<String>(new String[]{"Automatic", "Manual"});
        serialPortLabel = new JLabel("Default serial port");
        serialPortTF = new JTextField(20);
        ipAddressLabel = new JLabel("Default IP address");
        ipAddressTF = new JTextField(20);
        ipPortLabel = new JLabel("Default IP port");
        ipPortTF = new JTextField(20);
        updateDefaultsCB = new JCheckBox("Save what is found as the defaults");
        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");

        // Closing the window only hides it, the same as Cancel.
        setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        setName("connectivityDialog"); // NOI18N
        connectionTypeCB.setName("connectionTypeCB"); // NOI18N
        discoveryModeCB.setName("discoveryModeCB"); // NOI18N
        serialPortTF.setName("serialPortTF"); // NOI18N
        ipAddressTF.setName("ipAddressTF"); // NOI18N
        ipPortTF.setName("ipPortTF"); // NOI18N
        updateDefaultsCB.setName("updateDefaultsCB"); // NOI18N
        okButton.setName("okButton"); // NOI18N
        cancelButton.setName("cancelButton"); // NOI18N
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                okButtonActionPerformed();
            }
        });
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                setVisible(false);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setAutocreateGaps(true);
        layout.setAutocreateContainerGaps(true);
        // Labels form one column and their fields a second; the check box spans below, and OK and
        // Cancel are pushed to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(connectionTypeLabel)
                    .add(discoveryModeLabel)
                    .add(serialPortLabel)
                    .add(ipAddressLabel)
                    .add(ipPortLabel))
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(connectionTypeCB)
                    .add(discoveryModeCB)
                    .add(serialPortTF)
                    .add(ipAddressTF)
                    .add(ipPortTF)))
            .add(updateDefaultsCB)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                .add(okButton)
                .add(cancelButton))
        );
        // Each label shares a baseline with its field, one row per setting, with the check box and
        // buttons below.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(connectionTypeLabel)
                .add(connectionTypeCB))
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(discoveryModeLabel)
                .add(discoveryModeCB))
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(serialPortLabel)
                .add(serialPortTF))
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(ipAddressLabel)
                .add(ipAddressTF))
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(ipPortLabel)
                .add(ipPortTF))
            .add(updateDefaultsCB)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
                .add(okButton)
                .add(cancelButton))
        );

        pack();
    }

    // Variables declaration
    private JLabel connectionTypeLabel;
    JComboBox<String> connectionTypeCB;
    private JLabel discoveryModeLabel;
    JComboBox<String> discoveryModeCB;
    private JLabel serialPortLabel;
    JTextField serialPortTF;
    private JLabel ipAddressLabel;
    JTextField ipAddressTF;
    private JLabel ipPortLabel;
    JTextField ipPortTF;
    JCheckBox updateDefaultsCB;
    JButton okButton;
    private JButton cancelButton;
    // End of variables declaration
}
