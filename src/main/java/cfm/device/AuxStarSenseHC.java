package cfm.device;

import cfm.portal.AuxBusCommander;
import cfm.portal.Link;
import cfm.portal.Portal;

import javax.swing.JOptionPane;

/**
 * The AuxStarSenseHC is a StarSense hand control reached via the aux bus.
 */
public class AuxStarSenseHC extends AuxBusDevice {
   
   /**
    * Constructs an AuxStarSenseHC with its link, portal, and auxCommander.
    */
   public AuxStarSenseHC(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
      super(lnk, portal, auxCommander);
      
      programmer = new StarSenseHcProgrammer(this);
   }
   
   /**
    * Returns false (do not send small packets).  This is an overridden method.
    */
   @Override public boolean requiresSmallPackets() {
      // This overrides AuxBusDevice, which returns true.
      return false;
   }
   
   /**
    * Prompts the user for a choice of map digit.
    * @return the app portion of the map.
    */
   @Override CoreMap getCoreMap() {
      int n = requestMapFromUser();
      // The second arguments are 0x80000 (512K) for Internal and 0x400000 (4M) for External. Any
      // other answer returns null, so callers must handle null.
      if (n == JOptionPane.YES_OPTION)
         return new CoreMap(0x8000000, 0x80000);
      else if (n == JOptionPane.NO_OPTION)
         return new CoreMap(0x64000000, 0x400000);
      return null;
   }
   
}
