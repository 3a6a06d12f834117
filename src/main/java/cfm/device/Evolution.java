package cfm.device;

import cfm.portal.AuxBusCommander;
import cfm.portal.Link;
import cfm.portal.Portal;

/**
 * The Evolution is a device reached via the aux bus, updated with the
 * Evolution packages.
 */
public class Evolution extends AuxBusDevice {

   /**
    * Constructs an Evolution device with link, portal and auxcommander.
    * @param link
    * @param portal
    * @param auxCommander
    */
   public Evolution(Link link, Portal<?> portal, 
      AuxBusCommander auxCommander) 
   {
      super(link, portal, auxCommander);
      
      // The trailing slash is dropped when File normalizes the path. Package names must contain
      // "Evolution_APP_" or "Evolution_BOOT_".
      programmer = new AuxBusProgrammer(this, 
         "Packages/Evolution/", "Evolution");
   }

   
   /**
    * Returns the app memory map (size 64K).
    */
   @Override CoreMap getCoreMap() {
      return new CoreMap(0, 65536);
   }

   /**
    * Returns the update code for Evolution devices.
    */   
   @Override public byte getUpdateCode() {
      // The cast is required because 0x80 (128) exceeds byte range; the stored value is -128.
      return (byte)0x80;   
   }
}
