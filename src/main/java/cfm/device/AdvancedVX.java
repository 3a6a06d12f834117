package cfm.device;

import cfm.portal.AuxBusCommander;
import cfm.portal.Link;
import cfm.portal.Portal;

/**
 * Represents an AdvancedVX device reached via the aux bus.
 */
public class AdvancedVX extends AuxBusDevice {
   
   /**
    * Constructs an AdvancedVX with a specified link, portal and AuxBusCommander.
    */
   public AdvancedVX(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
      super(lnk, portal, auxCommander);
      
      // Package files in this directory must contain "AdvancedVX_APP_" or "AdvancedVX_BOOT_" to be
      // picked up.
      programmer = new AuxBusProgrammer(this, "Packages/AdvancedVX",
         "AdvancedVX");
   }
   
   /**
    * Returns the app memory map (size 64K).  
    */
   @Override CoreMap getCoreMap() {
      // 65536 bytes is 64K.
      return new CoreMap(0, 65536);
   }   
}
