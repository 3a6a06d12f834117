package cfm.device;

import cfm.portal.AuxBusCommander;
import cfm.portal.Link;
import cfm.portal.Portal;

import javax.swing.JOptionPane;

/**
 * The AuxNexStarPlusHC is a NexStar Plus hand control reached via the aux bus.
 */
public class AuxNexStarPlusHC extends AuxBusDevice {
   
   /**
    * Constructs an AuxNexStarPlusHC device with its link, portal and auxcommander.
    */
   public AuxNexStarPlusHC(Link lnk, Portal<?> portal, AuxBusCommander auxCommander) {
      super(lnk, portal, auxCommander);
      
      // This uses the same programmer type as the linked NexStarPlusHC.
      programmer = new NexStarPlusProgrammer(this);
   }
   
   /**
    * Returns false (do not send small packets).  This is an overridden method.
    */
   @Override public boolean requiresSmallPackets() {
      // This overrides AuxBusDevice, which returns true.
      return false;
   }
   
   /**
    * prompts the user for a selecting digit.
    * @return the app map.
    */
   @Override CoreMap getCoreMap() {
      int n = requestMapFromUser();
      // Internal gives 32768 (32K) and External gives 2097152 (2M). Any other answer returns null,
      // so callers must handle null.
      if (n == JOptionPane.YES_OPTION)
         return new CoreMap(0, 32768);
      else if (n == JOptionPane.NO_OPTION)
         return new CoreMap(0, 2097152);
      
      return null;
   }
}
