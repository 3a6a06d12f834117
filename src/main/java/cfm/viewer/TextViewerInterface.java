package cfm.viewer;

import java.util.Date;

/**
 * Somewhere the program writes its log lines to.
 */
public interface TextViewerInterface {

    void print(String s);

    void println(String s);

    void println(String s, Date date);

    /** Drops what is written until resume() is called. */
    void pause();

    void resume();

    boolean isPaused();
}
