/*
 * Bridge for a network connection. Starting only marks the bridge connected, and baud-rate changes
 * are made by exchanging text commands over the link with message parsing turned off. The last
 * successfully set rate is kept so stop can put the accessory back to 19200 before disconnecting.
 */
package cfm.portal;

import cfm.device.task.MessageQueue;
import cfm.viewer.TextViewer;

public class NetworkBridge extends AbstractBridge {

    /**
     * Changed only after all three commands succeed; a failed change keeps the previous value.
     */
    int baudRate = 19200;

    public NetworkBridge(Link link, MessageQueue queue, TextViewer display) {
        super(link, queue, display);
    }

    @Override
    public boolean safeStart() {
	isConnected = true;
        return true;
    }

    @Override
    public boolean start() throws InterruptedException {
	isConnected = true;
        return true;
    }

    @Override
    public void stop() {
	// Nothing is sent when the rate is already 19200.
	if (baudRate != 19200) {
	    try {
		setBaudRate(19200);
	    } catch (InterruptedException ex) {
		Thread.currentThread().interrupt();
	    } catch (IllegalStateException ex) {
		// setBaudRate has printed the failure; the bridge disconnects all the same.
	    }
	}
	isConnected = false;
    }

    @Override
    public boolean setBaudRate(int baudRate) throws InterruptedException {
        display.println("Changing WiFi Accessory baud rate: " + baudRate);
        WifiCommander commander = new WifiCommander(display, link);
        try {
            link.enableMessageParsing(false);
            if (!commander.command("$$$", "CMD")
                    || !commander.command("set u i " + Integer.toString(baudRate) + "\r\n", "AOK")
                    || !commander.command("exit\r\n", "EXIT")) {
                display.println("failed to change network baud rate");
                commander.command("exit\r\n", "EXIT");
                throw new IllegalStateException("failed to change baud rate.");
            }
            display.println("successfully changed network baud rate.");
            this.baudRate = baudRate;
            return true;
        } catch (InterruptedException ex) {
            display.println("Interuppted while commanding Wifi in NetworkLink.setBuad().");
            Thread.currentThread().interrupt();
            return false;
        } finally {
            link.enableMessageParsing(true);
            commander.release();
            try {
                Thread.sleep(200);
            } catch (InterruptedException ex) {
                display.println("thread interrupted while changing buad rate.");
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public Link.Type getType() {
        return Link.Type.NETWORK;
    }
}
