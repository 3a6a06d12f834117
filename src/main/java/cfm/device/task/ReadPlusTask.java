/*
 * Reads a block of device memory through a plus link in two exchanges: a READ request carrying
 * start address and length, whose reply must equal the request, then a REQUEST Data message whose
 * DATA reply holds the bytes. The task listens on the link between sending and removing itself,
 * and finish also removes it; any failure prints the reason with the start address and yields
 * null.
 */
package cfm.device.task;

import cfm.device.PlusDevice;
import cfm.message.PlusMessage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadPlusTask extends PlusTask<byte[], Integer>
{
    
    private final int startAddress;
    private final int length;


   public ReadPlusTask(PlusDevice device, int startAddress, int length)
   {

      this.device = device;
      this.startAddress = startAddress;
      // Lengths outside 0 to 4096 are refused before any message is sent.
      if (length<0||length>4096) {
          throw new IllegalArgumentException("length = "+ length);
      }
      this.length = length;
      display = device.getDisplay();
      link = device.getLink();
   }

   @Override
   protected byte[] doInBackground()
   {
      byte[] message = new byte[7];
      ByteBuffer mb = ByteBuffer.wrap(message);

      link.addMessageListener(this);
                        
      // send READ request
      mb.order(ByteOrder.LITTLE_ENDIAN);
      // The seven bytes are type 4, then the start address and length in little-endian order.
      mb.put((byte) 4);
      mb.putInt(startAddress);
      mb.putShort((short) length);
      request = new PlusMessage(message);
      link.sendMessage(request);
      waitForReply(250, 3);
      if(reply == null)
         return error("ReadPlusTask: No response to READ request.");
      if(!reply.equals(request))
         return error("Invalid reply to READ request.");
      
      // send REQUEST Data
      mb.clear();
      mb.put((byte) 2);
      mb.put((byte) 1);
      // Only the first two bytes are sent; the rest of the buffer is ignored.
      request = new PlusMessage(message, 0, 2);
      link.sendMessage(request);
      // For example, 4096 bytes gives 409 + 500 = 909 ms, with no retry.
      waitForReply(length/10 + 500, 0);  // 500 ms plus ~ 1/10 ms per byte
      link.removeMessageListener(this);

      if(reply == null)
         return error("ReadPlusTask:  No reply to REQUEST Data.");
      if(reply.type != 1)
         return error("ReadPlusTask: Response to REQUEST Data not DATA.");
      // A 100-byte read must report length 105.
      if(reply.length != length + 5)
         return error("ReadPlusTask: Repsonse has invalid length.");
      return reply.params;
   }

   private final byte[] error(String s) {
      display.println(s + "  StartAddress: " + startAddress);
      return null;
   }


   @Override
   public void finish(){
       link.removeMessageListener(this);
   }
}
