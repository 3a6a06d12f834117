package cfm.device.task;

import cfm.device.PlusDevice;
import cfm.message.Message;
import cfm.message.PlusMessage;

import util.ErrorCode;
import util.Hex;

import version.PlusVersion;

// Adds Plus support to the DeviceTask to solve targer portability problems when using generic programmer.
public abstract class PlusTask<T, V> extends DeviceTask<T, V> {

    PlusDevice device;

    /**
     * request and reply start non-null, so code reading them before the first exchange gets a
     * PlusMessage.
     */
    public PlusTask() {
        request = new PlusMessage();
        reply = new PlusMessage();
    }
    //*************************************************************************
    // UTILITY METHODS
    //*************************************************************************

    ErrorCode waitForReply(int timeOut) {                   //convenience override.
        // By default the request is resent 4 times.
        return waitForReply(timeOut, 4);                   // default retries to 4
    }

    /**
     * Blocks until a good reply arrives and then returns null. It returns an ErrorCode on
     * interrupt, on termination, on a failed resend, or after maxRetries resends or retransmit
     * requests. One counter covers both kinds of retry.
     */
    ErrorCode waitForReply(int timeOut, int maxRetries) {   // for cases where user want 120 sec timeOut for programming

        // Use my class variables request and reply Messages
        // This waitForReply is BLOCKING as it must wait for reply or
        // resendRequest to resolve CRC errors in sent Message

        int retryCount = 0;
        byte crcErrorCount = 0;

        for (;;) {
            try {
                getNextReply(timeOut);
            } catch (InterruptedException ex) {
                // reply is cleared so callers do not read a stale message after the interrupt.
                reply = null;
                display.println("PlusTask interrupted while waiting for reply");
                System.out.println("PlusTask interrupted while waiting for reply");
                return new ErrorCode("InterruptedException while waiting for reply");
            }
            if (isTerminated) {
                display.println("Termination detected in WaitForReply");
                return new ErrorCode("terminated while waiting for reply");
            }
            //Possible cases are [1] reply is null, (2) linkdPort is bad [3] the sent frame is lost
            // [4] linked port hardware framing is bad.
            if (reply == null) {                               // Timeout Error on the receive or possible serial rxd error int flag

                display.print(": Timed out waiting for reply from Link.  TimeOut =  " + timeOut + " : ");
                Message badMessage = link.getMessage();
                byte[] replyBytes = badMessage.getData();
                int replyLength = replyBytes.length;
                // Leftover bytes in the link mean part of a frame arrived, so a retransmit is
                // asked for. An empty buffer means the request itself was lost, so it is sent
                // again.
                if (replyLength > 0) {                                           //Test for Mid-frame noise
                    display.println("Found partial reply in buffer of length: " + replyLength + " " + Hex.toHexString(replyBytes));
                    if (retryCount != maxRetries) {    //retries asking for retransmission at Frame level
                        display.println("Sending request for retransmission. retry: " + ++retryCount + "\n");
                        // crcErrorCount is pre-incremented here, and requestRetransmit increments
                        // its own copy again, so the first request carries 2.
                        if (requestRetransmit(++crcErrorCount) != 0) {
                            return new ErrorCode(link.getType() + " Link can not send");
                        }
                    } else {                         //loop count has exceeded maxRetries
                        break;      //EXIT FAIL check below
                    }
                } else {                                                           //Test for lost request
                    display.println("The packet buffer was empty.");
                    if (retryCount != maxRetries) {
                        display.println("Resending my original request. retry: " + ++retryCount + "\n");
                        if (link.sendMessage(request) != 0) {
                            System.out.println("Unable to write to the link");
                            display.println("write failure during attempted resend original message");
                            return new ErrorCode(link.getType() + " Link can not send");
                        }
                    } else {
                        break;                              //get out and fail
                    }
                }
            } // end of my no reply or no full fame condition
            else if (reply.type == 8 && reply.params[0] == 0) {   //complete frame but frame has CRC error at target.
                display.println("The device recieved a bad packet.");

                try {
                    Thread.sleep(100);         // PlusTask may not interrupt this sleep or serial transfer will be lost!!  WE NEED TO FIX???
                } catch (InterruptedException ex) {
                    String s = "PlusTask interrupted while waiting to resend message.";
                    display.println(s);
                    display.println("Cancelling task");
                    // cancel(false) marks the task cancelled without interrupting this thread, and
                    // then the error is returned.
                    this.cancel(false);
                    return new ErrorCode(s);
                }

                if (retryCount != maxRetries) {                                  //Test for type of CRC from HC test
                    int crcCountDiff = reply.params[1] - crcErrorCount; //Up until 0x8F for count number sequence.
                    //   byte = -127  and param=byte instantly becomes 0x81 130 for int
                    crcCountDiff = 1;                //FORCE ALWAYS RESEND
                    if (crcCountDiff == 1) {                                                // Message lost
                        display.println("Resending my original request. retry: " + ++retryCount);
                        if (link.sendMessage(request) != 0) {
                            return new ErrorCode(link.getType() + " Link can not send");
                        }
                    } else if (crcCountDiff > 1) {                                  //Send A Down and attempt reintroduction  (maybe set to close link)
                        display.println("We have lost Sync with HC");
                        return new ErrorCode("Bootloader is out of Sync");
                    } else {                                        //Packet CRC error and frame lost count/are the same.
                        display.println("Resending request for retransmission. retry: " + ++retryCount);
                        if (requestRetransmit(++crcErrorCount) != 0) {
                            return new ErrorCode(link.getType() + " Link can not send");
                        }
                    }
                } else {                                     //This adds to attempts made in Retransmit request
                    break; // EXIT FAIL and print below
                }
            } else { //request made and GOOD reply received. Return success    //SUCCESSFUL RECEIPT OF THE REQUESTED REPLY             
                return null;
            }
        }
        //When retransmit or resend attempts have failed
        display.println("Original message and " + maxRetries + " copies were sent but no reply");
        return new ErrorCode("Original message and " + maxRetries + " copies were sent but no reply");
    }  //END WAIT FOR RETURN MESSAGE with RESEND

    //************************************************************************
    //BLOCKING requestRetransmit
    //************************************************************************
    private int requestRetransmit(byte errorCount) {
        // A three-byte frame whose last byte is the incremented argument, so passing 1 sends 2.
        // Returns 1 if the link cannot send, otherwise 0.
        byte[] message = new byte[3];
        message[0] = 0x08;
        message[1] = (byte) 0x00; //Not implemented in Bootloader
        message[2] = ++errorCount;
        Message retransmit = new PlusMessage(message);
        if (link.sendMessage(retransmit) != 0) {
            System.out.println("Unable to write to the serial port");
            display.println("Unable to write to the serial port during retransmission request\n");
            return 1;
        }
        return 0;

    }

    void setSerialization() {
        // Only a boot version strictly greater than 3.0.0 turns serialization on; exactly 3.0.0
        // leaves it off.
        if (!device.getBootVersion().greaterThan(new PlusVersion(3, 0, 0))) {
            display.println("Device does not support serialization.  Version: ");
            device.supportsSerialization = false;
        } else { //version number was greater than 3.0.0 so we turn serialize on
            display.print("Turning Serialization... ");
            byte[] message = new byte[20];
            message[0] = (byte) 0x02;    //new Read command 0x202  should have been (cmd, first dataByte, secondDatabyte)
            message[1] = (byte) 0x0A;
            message[2] = (byte) 0x01;         // byte/rxd/handles
            request = new PlusMessage(message, 0, 3);
            link.sendMessage(request);
            // Waits 500 ms per attempt with the default 4 retries. Success also needs a reply of
            // type 0x06.
            error = waitForReply(500);
            if (error == null && reply != null && reply.type == 0x06) {
                device.supportsSerialization = true;
                display.println("ON.");
            } else {
                device.supportsSerialization = false;
                display.println("OFF.");
                // The flag is set false first and then the exception is thrown. Thrown inside
                // doInBackground, it reaches done() as an ExecutionException.
                throw new IllegalStateException("serialization failed to start in PlusTask.");
            }
        }
    }                // end setSerialization     
}
