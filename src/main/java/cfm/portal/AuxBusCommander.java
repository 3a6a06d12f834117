/*
 * Sends single commands to accessories on the aux bus over a shared link and message queue, waits
 * for their replies, and can put an accessory into its boot loader. Every exchange runs through
 * sendTimedAuxCommand, which switches the link to aux-frame parsing and clears the queue before
 * sending, so only replies to the latest command are read. The retrying, version, model and
 * warning methods build on that call. The boot-loader sequence also changes the bridge's baud rate
 * and the link's message type.
 */
package cfm.portal;

import cfm.MasterTask;
import cfm.device.task.MessageQueue;
import cfm.message.AuxBusMessage;
import cfm.message.Message;
import cfm.message.MessageValidator;
import cfm.message.PlusMessage;
import cfm.viewer.TextViewer;

import java.util.logging.Level;
import java.util.logging.Logger;

import util.Hex;
import util.Unsigned;

import version.PlusVersion;

/**
 * For easy reuse, this class contains generic code that can be used to send and
 * respond to commands that are destined for the Aux bus. The Aux bus consists
 * of all accessories that are daisy-chained though a controller's aux port. All
 * commands assume the links message type is AuxBusMessages.
 */
public class AuxBusCommander {

    private final MessageQueue queue;
    private final Link link;
    private final TextViewer display;
    private final Bridge bridge;

    public AuxBusCommander(Link link, Bridge bridge, MessageQueue queue) {
        this.link = link;
        this.queue = queue;
        this.bridge = bridge;
        display = MasterTask.getInstance().getDisplay();
    }

    /**
     * On interrupt it prints the portal, stops the bridge, restores the interrupt flag and returns
     * false.
     */
    public boolean safeStartBootLoader(Portal<?> portal) {
        boolean result = false;
        try {
            result = startBootLoader(portal);
        } catch (InterruptedException ex) {
            Logger.getLogger(BridgeLink.class.getName()).log(Level.SEVERE, null, ex);
            display.println("effort to start boot loader was interrupted on portal: " + portal);
            bridge.stop();
            Thread.currentThread().interrupt();
        }
        return result;
    }

    /**
     * Leaves the bridge at 115200 baud and the link parsing PlusMessages for whatever follows.
     * Returns true whether or not the sync reply came; only the printed text differs.
     */
    private boolean startBootLoader(Portal<?> portal) throws InterruptedException {
        int auxAddress = (Integer) portal.getPortal();
        Message message;
        Message reply;
        //send AUX Boot Command
        byte[] data = {(byte) 0x8A};
        message = new AuxBusMessage(data, auxAddress);
        link.setMessage(new AuxBusMessage());
        queue.clear();
        link.sendMessage(message);
        Thread.sleep(200);

        // raise baud rate
        bridge.setBaudRate(115200);

        //send a sync byte
        link.setMessage(new PlusMessage());
        // Cleared again so the 500 ms wait collects only what arrives after the switch to
        // PlusMessage parsing.
        queue.clear();
        Thread.sleep(500);
        reply = queue.poll();
        if (reply == null || reply.type != 6) {
            display.println("Boot loader failed to send synching signal");
        } else {
            display.println("Boot loader starts.");
        }
        //send a second sync byte
        byte[] syncData = {(byte) 0x6};
        message = new PlusMessage(syncData);
        link.sendMessage(message);
        Thread.sleep(210);
        return true;
    }

    private boolean safeSetBaudRate(int rate) {
        try {
            return bridge.setBaudRate(rate);
        } catch (InterruptedException ex) {
            display.println("Thread interrupted, baud rate unkown.");
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Makes up to two tries. It needs at least four parameter bytes and reads the first four
     * big-endian, so 01 02 03 04 gives 0x01020304. A missing or short reply prints a message and
     * gives null.
     */
    public PlusVersion getVersion(int auxAddress) throws InterruptedException {
        Message reply = robustSend((byte) -2, auxAddress, 2);
        if (reply == null) {
            display.println("No response to AUX Version on port address: " + auxAddress);
            return null;
        }
        if (reply.getParameters().length < 4) {
            String s = "Recieved response to Version, that was too short." + Hex.toHexString(reply.getData());
            display.println(s);
            return null;
        }
        return new PlusVersion(Unsigned.toIntBE(reply.getParameters(), 0, 4));
    }

    /**
     * Only the first parameter byte is used, read unsigned, so 0xFF gives 255 rather than -1.
     */
    public Integer getModel(int auxAddress) throws InterruptedException {
        Message reply = robustSend((byte) 5, auxAddress, 2);
        if (reply == null) {
            display.println("No response to AUX model on port address: " + auxAddress);
            return null;
        }
        if (reply.getParameters().length < 1) {
            String s = "Recieved response to Model, that was too short." + Hex.toHexString(reply.getData());
            display.println(s);
            return null;
        }
        return Unsigned.toInt(reply.getParameters()[0]);
    }

    /**
     * One attempt only. The int is cast to a byte, so 300 is sent as 44. Any reply whose raw data
     * is six bytes or fewer counts as success.
     */
    public boolean sendWarning(int auxAddress, int warning) throws InterruptedException {
        byte[] data = {80, (byte) warning};
        Message reply = sendAuxCommand(data, auxAddress);
        if (reply == null) {
            display.println("No response to 'warn HC user' command");
            return false;
        }
        if (reply.getData().length > 6) {
            String s = "Recieved Response to Warn, that was too long." + Hex.toHexString(reply.getData());
            display.println(s);
            return false;
        }
        return true;
    }

    /**
     * Returns the first queued message within timeOut, or null. The cast relies on the parser
     * having just been set to aux frames.
     */
    public AuxBusMessage sendTimedAuxCommand(byte[] command, int destination, int timeOut) throws InterruptedException {
        AuxBusMessage message = new AuxBusMessage(command, destination);
        link.setMessage(new AuxBusMessage());
        queue.clear();
        link.sendMessage(message);
        return (AuxBusMessage) queue.poll(timeOut);
    }

    public AuxBusMessage sendAuxCommand(byte[] command, int destination) throws InterruptedException {
        return sendTimedAuxCommand(command, destination, 250);
    }

    /**
     * Any reply ends the loop, valid or not. Attempts of zero or less send nothing and return
     * null. With 2, a silent device is sent the command twice and the remaining count prints 1,
     * then 0.
     */
    public AuxBusMessage robustSend(byte[] command, int destination, int attempts) throws InterruptedException {
        AuxBusMessage result = null;
        while (result == null && attempts > 0) {
            attempts--;
            result = sendAuxCommand(command, destination);
            if (result == null) {
                display.println("did not get correct response from Aux device.  Attepmpts remaining: " + attempts);
            }
        }
        return result;
    }

    public AuxBusMessage sendAuxCommand(byte command, int destination) throws InterruptedException {
        byte[] data = {command};
        return sendTimedAuxCommand(data, destination, 250);
    }

    public AuxBusMessage robustSend(byte command, int destination, int attempts) throws InterruptedException {
        byte[] data = {command};
        return robustSend(data, destination, attempts);
    }

    public AuxBusMessage getValidatedResponse(byte command, int destination, MessageValidator validator) throws InterruptedException {
        byte[] data = {command};
        return getValidatedResponse(data, destination, validator);
    }

    /**
     * Unlike robustSend, this makes up to three tries and also retries a reply the validator
     * rejects. It prints nothing and returns null if none passes.
     */
    public AuxBusMessage getValidatedResponse(byte[] command, int destination, MessageValidator validator) throws InterruptedException {
        int attempts = 3;
        while (attempts > 0) {
            attempts--;
            Message reply = sendAuxCommand(command, destination);
            if (reply != null && validator.validate(reply)) {
                return (AuxBusMessage) reply;
            }
        }
        return null;
    }
}
