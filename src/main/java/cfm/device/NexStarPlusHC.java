package cfm.device;

import cfm.MasterTask;
import cfm.device.task.DeviceTask;
import cfm.portal.Link;
import cfm.portal.Portal;

import java.util.List;

import javax.swing.JOptionPane;

import version.PlusVersion;

/**
 * The NexStarPlusHC is a hand control which is also a Link to the devices
 * connected behind it.
 */
public class NexStarPlusHC extends LinkingDevice {
   
   /**
    * Constructs a NexStarPlusHC with a referenced Link and Portal.
    */
   public NexStarPlusHC(Link link, Portal<?> portal) {
      super(link, portal);
      
      // This uses the same programmer type as AuxNexStarPlusHC.
      programmer = new NexStarPlusProgrammer(this);
   }
   
   /**
    * Returns the memory map type (32K vs 2MB).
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
   
   /**
    * returns the aux device seek task, or warns the user and returns null
    * if the boot loader is older than 1.3.0.
    */

   @Override public DeviceTask getSeekAuxDeviceTask(List<Device> deviceList) {
      // A boot version of exactly 1.3.0 passes. The PlusVersion(0) default fails, so the version
      // must have been read first.
      if (getBootVersion().greaterThanOrEqualTo(new PlusVersion(1,3,0)))
         return super.getSeekAuxDeviceTask(deviceList);
      String s = "The firmware on your hand control must be updated before updating other devices." +
         "  After you update your hand controller you can press the 'Seek Devices' button to search for more devices.";
      // The modal dialog blocks the calling thread until the user dismisses it.
      JOptionPane.showMessageDialog(MasterTask.getBasicView(),
         s, "Warning", JOptionPane.WARNING_MESSAGE);
      
      display.println("Hand control found with old boot loader. Second" +
         " seek cancelled.");
      // Null tells the caller that no seek task should run.
      return null;
   }
}
