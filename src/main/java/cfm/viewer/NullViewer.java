package cfm.viewer;

/**
 * Drops everything written to it.
 */
public class NullViewer extends TextViewer {

    @Override
    protected void write(String s) {
    }
}
