package cfm.device;

import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.portal.AuxBusCommander;
import cfm.portal.Link;
import cfm.portal.Portal;

/**
 * A device reached via the aux bus, updated through its boot loader.
 */
public abstract class AuxBusDevice extends PlusDevice {
   
   /**
    * This is used only by startBoot(), after the link has opened.
    */
   private final AuxBusCommander auxCommander;
   
   /**
    * Constructs an AuxBusDevice with a specified link, portal and auxcommander.
    */
   public AuxBusDevice(Link lnk, Portal<?> portal, 
      AuxBusCommander auxCommander) 
   {
      super(lnk, portal);
      
      this.auxCommander = auxCommander;
   }
   
   /**
    * returns true.  AuxBusDevices require small packets by default.
    */
   @Override public boolean requiresSmallPackets() {
      return true;
   }
   
   /**
    * Subclasses with a real update code override this, as Evolution does.
    */
   @Override public byte getUpdateCode() {
      // don't update through the Plus.
      return 0;
   }
   
   /**
    * Sends a reset command to our auxbus device and waits briefly.
    * 
    * @param value - The value set here determines the action taken after the
    * device reboots.
    */
   @Override public void reset(byte value) {
      display.println("reseting device: " + this + "with value: " + value);
      
      // The payload is two bytes: the command byte, then the caller's value.
      byte[] data = new byte[] {(byte)0x09, value};
      Message message = new PlusMessage(data);

      // I'm just going to send the message straight to the Link.
      display.println("sending reset command...");
      // This bypasses any queue or bridge and goes directly to the underlying link.
      link.sendMessage(message);
      
      try {
         // The 500 ms pause gives the device time to act on the reset before the caller continues.
         Thread.sleep(500);
      } catch (InterruptedException ex) {
         // Restoring the interrupt flag lets callers still see the interruption, since reset()
         // cannot throw it.
         Thread.currentThread().interrupt();
      }
   }

   /**
    * Opens the link, then instructs the AuxBusCommander to safely start the
    * device's boot loader.
    * @return true if both steps succeed.
    */
   @Override public boolean startBoot() {
      // The boot loader is only requested once the link has opened on this portal.
      if (!super.startBoot()) return false;
      
      return auxCommander.safeStartBootLoader(portal);
   }
}
