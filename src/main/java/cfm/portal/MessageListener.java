package cfm.portal;

import cfm.message.Message;

import java.util.EventListener;

/**
 * Receives each complete message a link parses.
 */
public interface MessageListener extends EventListener {

    void recieveLinkMessage(Message message);
}
