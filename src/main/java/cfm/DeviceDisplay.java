/*
 * Shows the current devices as styled text in a window. receiveEvent pulls a fresh snapshot from
 * DeviceController.INSTANCE and rebuilds the text: one entry per device, with the name in bold
 * blue followed by the port and any nonzero app and boot versions. Every change to the document is
 * queued on the Swing event thread with invokeLater, and each piece of text is also echoed to
 * standard output.
 */
package cfm;

import cfm.device.Device;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.rtf.RTFEditorKit;

import org.jdesktop.layout.GroupLayout;

import version.Version;

public class DeviceDisplay extends JFrame {

    /** Creates new form DeviceDisplay */
    public DeviceDisplay() {
        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        this.setLocation(screenDim.width/2 - this.getSize().width/2, screenDim.height/2-this.getSize().height/2);
        initComponents();
        // setEditorKit replaces the pane's document, so doc must be read after this call or it
        // would point at a document that is no longer shown.
        outputTP.setEditorKit(editor);
        doc = outputTP.getStyledDocument();
        // The coloured styles take the default style as parent, so each overrides only the colour
        // and, for green and blue, bold.
        black = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
        red = doc.addStyle("red",black );
        StyleConstants.setForeground(red, Color.RED);
        green = doc.addStyle("green", black);
        StyleConstants.setForeground(green , Color.GREEN);
        StyleConstants.setBold(green, true);
        blue = doc.addStyle("blue", black);
        StyleConstants.setForeground(blue, Color.BLUE);
        StyleConstants.setBold(blue, true);
    }
    final StyledDocument doc;  //constant
    private final Style black;
    private final Style green;
    private final Style red;
    private final Style blue;
    private final RTFEditorKit editor = new RTFEditorKit();

    /** Builds the scroll pane, text pane and layout of the frame. */
    private void initComponents() {

        jScrollPane1 = new JScrollPane();
        outputTP = new JTextPane();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("List of Devices");

        jScrollPane1.setName("jScrollPane1"); // NOI18N

        outputTP.setName("outputTP"); // NOI18N
        jScrollPane1.setViewportView(outputTP);

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The scroll pane stretches horizontally with the frame but keeps its preferred height.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 538, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .add(20, 20, 20)
                .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 252, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(28, Short.MAX_VALUE))
        );

        pack();
    }
    
    public static final String newLine = System.getProperty("line.separator");

    /**
     * Redraws the document with the current device list.
     */
    public void receiveEvent(){
        // The clear and every append are queued in call order, and the event queue runs them in
        // that order, so the removal always happens before this call's new text is inserted.
        clearDocument();
        List<Device> list = DeviceController.INSTANCE.getDeviceList();
        for(Device d : list){
            appendString(d.getName()+"  ", blue);
            StringBuilder sb = new StringBuilder();
            sb.append(d.getPortName()).append(newLine);
            Version version =  d.getAppVersion();
            // A version whose asInt is 0 is left out: with app version 0 and a nonzero boot
            // version, the entry holds the port name, then a line with only the boot version.
            if(version.asInt() != 0){
                sb.append("App version = ").append(version).append("  ");
            }
            version = d.getBootVersion();
            if(version.asInt()!=0){
                sb.append("Boot Version = ").append(version);
            }
            // The two line separators leave a blank line between devices.
            appendString(sb.toString()+newLine+newLine, black);
        }
    }
    
    private void clearDocument(){
        System.out.println("clearing document display");
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                try {
                    // Removes from offset zero up to the document's length at the moment the task
                    // runs.
                    doc.remove(0,doc.getLength());
                } catch (BadLocationException ex){
                    Logger.getLogger(DeviceDisplay.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }

    private void appendString(final String s, final Style style){
        System.out.print(s);
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                try {
                    // Inserts at the document's length when the task runs, so texts appear in the
                    // order appendString was called.
                    doc.insertString(doc.getLength(), s, style);
                }catch (BadLocationException ex){
                    Logger.getLogger(DeviceDisplay.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
    }
    // Variables declaration
    private JScrollPane jScrollPane1;
    private JTextPane outputTP;
    // End of variables declaration
    
}
