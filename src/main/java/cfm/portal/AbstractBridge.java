package cfm.portal;

import cfm.device.task.MessageQueue;
import cfm.viewer.TextViewer;

/**
 * A link that runs in an independent thread is can be closed, etc
 */
public abstract class AbstractBridge implements Bridge {

    /**
     * The constructor stores the arguments without checking them for null.
     */
    final Link link;                 // the link this bridge will drive
    final MessageQueue queue;        // the queue which feeds the bridge (and will provide a loopback path)
    final TextViewer display;

    /**
     * Subclasses must override this; the base version always throws.
     */
    @Override
    public Link.Type getType() {
        throw new UnsupportedOperationException();
    }


    boolean isConnected = false;


    /**
     *
     * @param link
     * @param queue
     * @param displayTarget  Console display to use for diagnostics.
     */
    public AbstractBridge(Link link, MessageQueue queue, TextViewer displayTarget) {
        this.link = link;
        this.queue = queue;
        this.display = displayTarget;
    }


    @Override
    public boolean isConnected() {
        return isConnected;
    }

}
