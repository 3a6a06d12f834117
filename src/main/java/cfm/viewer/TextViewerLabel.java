/*
 * A viewer that shows each non-blank text written to it in a label, replacing the text shown
 * before.
 */
package cfm.viewer;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shows the last line written in a label.
 */
public class TextViewerLabel extends TextViewer {

    private final JLabel label;

    public TextViewerLabel(JLabel label) {
        this.label = label;
    }

    @Override
    protected void write(String s) {
        // Trimming removes the line separator that println adds. Text that is only white space is
        // skipped, so the last real line stays visible.
        final String line = s.trim();
        if (line.length() == 0) {
            return;
        }
        // Queued on the Swing event thread, because write may be called from any thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                label.setText(line);
            }
        });
    }
}
