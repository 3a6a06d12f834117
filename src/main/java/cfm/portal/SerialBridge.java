/*
 * Drives a pass-through engine across a Link by sending PlusMessage commands and taking the reply
 * from a MessageQueue. start asks for the engine at 19200 baud, setBaudRate changes the rate and
 * reads the acknowledgement, and stop sets the rate to 0. isConnected follows the last accepted
 * reply. Each command clears the queue first, so a reply left from an earlier command isn't taken
 * as the answer.
 */
package cfm.portal;

import cfm.device.task.MessageQueue;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.viewer.TextViewer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bridge that starts and stops a pass through engine over a link
 * and sets its baud rate.
 */

public class SerialBridge extends AbstractBridge{

    public SerialBridge(Link link, MessageQueue queue, TextViewer display){
        super(link, queue, display);
    }

    /**
     *
     * @return true if successful open of pass through engine
     */
    @Override
    public boolean safeStart(){
    // An interrupt during start stops the engine, restores the thread's flag and returns false.
    boolean result = false;
    try{
        result = start();
    }catch (InterruptedException ex) {
        Logger.getLogger(SerialBridge.class.getName()).log(Level.SEVERE, null, ex);
        display.println("open pass through was interrupted");
        stop();
        Thread.currentThread().interrupt();
    }
    return result;
    }

    @Override
    public boolean start() throws InterruptedException{
        link.setMessage(new PlusMessage());
        queue.clear();
        display.println("sending passThrough Command 19200");
        // The literal already holds the full command; the puts below write the same bytes again.
        byte messageData [] = new byte[]{(byte)0x2,0x08,0x00,0x4B,0x00,0x00};
        ByteBuffer mb = ByteBuffer.wrap(messageData);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.put((byte)2);
        mb.put((byte)8);
        // 19200 is 0x4B00, written little-endian as 00 4B 00 00, so the array stays 02 08 00 4B 00
        // 00.
        mb.putInt(19200);
        link.sendMessage(new PlusMessage(messageData));
        // Waits up to 250 ms; no reply falls through to the failure path.
        Message reply = queue.poll(250);
        if(reply == null){
            //NOP
        }else if(reply.type == 6 || reply.type ==  8/*passThrough started*/) {
            display.println("Pass through starts.");
            isConnected = true;
            return true;
        }
        // A failed start sends baud rate 0 through stop.
        display.println("Pass thorugh fails to start");
        stop();
        return false;

    }

    @Override
    public void stop() {
        display.println("Exit the pass through engine");
        try{
            setBaudRate(0);
            Thread.sleep(250);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            display.println("THREAD Interrupt during stopPassThroughEngine");
            Logger.getLogger(SerialBridge.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public boolean setBaudRate(int baudRate) throws InterruptedException{
        display.println("updating the Pass Through buad rate to " + baudRate );
         // Seven bytes: the tag 32 as a little-endian short (20 00), one zero byte, then the rate
         // as a little-endian int.
         byte messageData [] = new byte[7];
         ByteBuffer mb = ByteBuffer.wrap(messageData);
        mb.order(ByteOrder.LITTLE_ENDIAN);
        mb.putShort((short)32/*short tag*/);
        mb.put((byte)0x0);
        mb.putInt(baudRate);
        link.setMessage(new PlusMessage());
        queue.clear();
        link.sendMessage(new PlusMessage(messageData));
        long messageSentTime = System.currentTimeMillis();
        Message reply = queue.poll(250);
        long elapsedTime = System.currentTimeMillis() - messageSentTime;
        // Makes the call take at least 210 ms after sending: a reply at 40 ms adds a 170 ms sleep.
        if(elapsedTime < 210){
            Thread.sleep(210 - elapsedTime);
        }

        // Only a reply of type 6 counts as acknowledged; no reply or any other type returns false
        // and leaves isConnected unchanged.
        if(reply != null && reply.type == 6){
            display.println("PTE acknowledges change of baud rate.");
            // A rate of 0, as sent by stop, marks the bridge disconnected.
            isConnected = (baudRate != 0);
            return true;
        }else{
            display.println("PTE does not acknowledge -----------------------");
            return false;
        }
    }


    @Override
    public Link.Type getType() {
        return Link.Type.PTE_SERIAL;
    }
}
