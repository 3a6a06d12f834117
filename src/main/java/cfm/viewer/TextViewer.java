package cfm.viewer;

import java.util.Date;

/**
 * A viewer that drops text while paused and hands the rest to write().
 */
public abstract class TextViewer implements TextViewerInterface {

    public static final String newLine = System.getProperty("line.separator");

    private volatile boolean paused = false;

    /** Shows the text; called only while not paused. */
    protected abstract void write(String s);

    @Override
    public void print(String s) {
        if (!paused) {
            write(s);
        }
    }

    @Override
    public void println(String s) {
        print(s + newLine);
    }

    @Override
    public void println(String s, Date date) {
        println(date + " " + s);
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
}
