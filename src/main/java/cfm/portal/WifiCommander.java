/*
 * Sends text commands over a link and waits for one of several expected text replies, collecting
 * incoming bytes as a data listener. The command and detectEcho methods attach the listener first.
 * robustSend then retries sendCommand, which clears the buffer, sends the command as ISO-8859-1
 * bytes, and polls the buffer every 50 ms for up to 2750 ms. Replies are reported by index, and a
 * result equal to the number of expected replies means no match. release detaches the listener,
 * and so does passing 10000 buffered bytes.
 */
package cfm.portal;

import cfm.MasterTask;
import cfm.viewer.TextViewer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;

import util.Hex;

class WifiCommander implements DataListener{

    /**
     * Holds link data received since the last reset; recieveLinkData writes it and the sendCommand
     * polling loop reads it.
     */
    private final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    /**
     * Guards acquire and release so the listener is added or removed only once per pairing.
     */
    private boolean attached = false;
    private final TextViewer display;
    private final TextViewer linkDisplay ;
    private final Link link;


    WifiCommander(TextViewer display, Link link){
        this.display = display;
        linkDisplay = MasterTask.getInstance().getLinkDisplay();
        this.link = link;
    }

    @Override
    public void recieveLinkData(byte[] data) {
        byteStream.write(data, 0, data.length);
        // Past 10000 bytes the commander detaches, so further data is dropped until command or
        // detectEcho calls acquire again.
        if(byteStream.size() > 10000) release();
    }

    void release(){
        if(attached){
            link.removeDataListener(this);
            attached = false;
        }
    }

    private void acquire(){
        if(!attached){
            link.addDataListener(this);
            attached = true;
        }
    }

    boolean detectEcho() throws InterruptedException {
        acquire();
        final String command = "hasEcho";
        // A single attempt: success means the device sent "hasEcho" back.
        return robustSend(command, command, 1);
    }

    boolean command(String command, String expectedReply) throws InterruptedException {
        acquire();
        return robustSend(command, expectedReply, 3);
    }
    private boolean robustSend(String command, String expectedReply, int attempts) throws InterruptedException{
        String[] replies = {expectedReply};
        int result = robustSend(command, replies, attempts);
        // With one expected reply, index 0 is the only match and 1 means not found.
        return result == 0;
    }

    /**
     * @param command
     * @param expectedReplies
     * @return int value 0-end: index of the matching reply.  end = non match.
     * @throws InterruptedException
     */
    int command(String command, String... expectedReplies) throws InterruptedException{
        acquire();
        return robustSend(command, expectedReplies, 3);
    }
    private int robustSend(String command, String[] expectedReplies, int attempts) throws InterruptedException {
        int retryCount = 0;
        int result;
        do{
            result = sendCommand(command, expectedReplies);
            // With two expected replies, 0 or 1 returns at once; 2 counts as a failure and is
            // returned after the last attempt.
            if(result < expectedReplies.length) return result;
            retryCount++;
            display.println("retry count " + retryCount + " of " + attempts + " failed.");
        }while(retryCount < attempts);

        return result;
    }

    private int sendCommand(String command, String[] expectedReplies) throws InterruptedException{

        long TIME_OUT = 2750;

        // Clearing before sending stops leftover bytes from an earlier command from matching this
        // one's replies.
        byteStream.reset(); //clear response buffer

        link.sendData(command.getBytes(Charset.forName("ISO-8859-1")));

        long endTime = System.currentTimeMillis() + TIME_OUT;
        int length = 0;
        String dataSoFar;
        do{
            Thread.sleep(50);
            dataSoFar = byteStream.toString();

            // Replies are searched only when the text has grown, in array order, so if two are
            // present the lower index wins.
            if(length != dataSoFar.length()){
                length = dataSoFar.length();
                linkDisplay.println("Network Recieved more data : " + dataSoFar + "  : HEX_bytes = " + Hex.toHexString(dataSoFar.getBytes()));
                for(int i = 0; i < expectedReplies.length; i++){
                    if(dataSoFar.contains(expectedReplies[i])){
                        byteStream.reset();
                        return i;
                    }
                }
            }

        }while(System.currentTimeMillis() < endTime);

        //if we get here, it failed.

        display.println("WiFi module did not give epected reply to " + command + " Found: " + dataSoFar + ":  Expected: " + Arrays.toString(expectedReplies));
        return expectedReplies.length; //return not found.
    }
}
