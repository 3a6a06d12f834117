/*
 * A viewer that passes each write on to every display in its list. The list starts with the
 * display given to the constructor.
 */
package cfm.viewer;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards what it is given to each of its displays.
 */
public class MultiViewer extends TextViewer {

    /**
     * Copy-on-write, so displays can be added or removed while write is looping over a snapshot of
     * the list.
     */
    private final CopyOnWriteArrayList<TextViewer> displays = new CopyOnWriteArrayList<TextViewer>();

    public MultiViewer(TextViewer display) {
        addDisplay(display);
    }

    public final void addDisplay(TextViewer display) {
        displays.add(display);
    }

    public void removeDisplay(TextViewer display) {
        displays.remove(display);
    }

    @Override
    protected void write(String s) {
        for (TextViewer display : displays) {
            // Calls print, not write, so a display that is itself paused still drops the text.
            display.print(s);
        }
    }
}
