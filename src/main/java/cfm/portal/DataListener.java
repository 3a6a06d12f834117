package cfm.portal;

import java.util.EventListener;

/**
 * Receives the raw bytes a link reads.
 */
public interface DataListener extends EventListener {

    void recieveLinkData(byte[] data);
}
