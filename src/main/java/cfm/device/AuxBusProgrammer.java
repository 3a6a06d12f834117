package cfm.device;

import cfm.MasterTask;
import cfm.device.task.CollectionTask;

import java.io.File;

import util.ErrorCode;

import version.PlusVersion;

/**
 * AuxBusProgrammer is a Programmer implementation which updates AuxBus
 * Devices by searching a specific software package directory for files
 * whose names contain the device's name and a package identifier.
 */
class AuxBusProgrammer extends AbstractProgrammer {
   
   /**
    * A relative path is resolved against the process working directory.
    */
   private final String directoryName;
   private final String deviceName;
   
   /**
    * Constructs an AuxBusProgrammer with references to its Device, a directory
    * name containing it firmware and a prefix to identify its firmware.
    */
   public AuxBusProgrammer(PlusDevice device, String directoryName, String deviceName) {
      super(device);
      this.directoryName = directoryName;
      this.deviceName = deviceName;
   }

   /**
    * Program one of the AuxBusDevices.  The update only happens when the
    * application package is newer than the device's application version.
    */
   @Override public ErrorCode program() {
      
      File directory = new File(directoryName);
      
      display.println(deviceName + " programmer starts");
      
      // we explicitly want the package file that holds application to update.
      File[] files = directory.listFiles(MasterTask.cfmFileFilter);
      // files is null if the directory can't be read. findPackageFromFiles then returns null and
      // the update is skipped.
      File appFile = findPackageFromFiles("APP", files);
      
      // if we don't find the application file, bail.
      if (appFile == null) {
         display.println("no application file.  " + deviceName + 
            " programmer aborts without update");
         // Every path returns null. Only the not-newer case records a status.
         return null;
      }
      
      // skip the update if the app file isn't more recent than the device
      // APP version.
      PlusVersion appVersion = PlusVersion.fromFileName(appFile.getName());
      // The check is strict, so an equal version counts as up to date. Because the device's app
      // version defaults to PlusVersion(0), any package installs if the version was never set.
      if (!appVersion.greaterThan(device.getAppVersion())) {
         display.println("application file is not newer than device firmware" +
            "device. " + deviceName + " programmer aborts without update");
         device.setStatus(Device.Status.UP_TO_DATE);
         return null;
      }
      
      // look now for a boot version- if one exists, it'll get packaged too
      File bootFile = findPackageFromFiles("BOOT", files);
      // The count starts at 1 because the app file is always included.
      int fileCount = 1;
      if (bootFile != null)
         ++fileCount;
      
      // build our collection and submit it to the device's line driver.
      File[] collectionFiles = new File[fileCount];
      // The boot file goes first and the app file last: [boot, app], or just [app] when there is
      // no boot file.
      if (bootFile != null)
         collectionFiles[0] = bootFile;
      collectionFiles[fileCount - 1] = appFile;
      CollectionTask collectionTask = new CollectionTask(device, collectionFiles);
      // installCollection may abort (busy link, failed start) without telling us. The count below
      // is printed either way.
      installCollection(collectionTask);
      
      display.println(deviceName +
         " programmer has submitted tasks for execution: " + collectionFiles.length);
      
      return null;
   }
   
   /**
    * Return's the AuxBusDevice's name.
    */
   @Override public String getName() {
      return deviceName;
   }
   
   /**
    * searches an array of Files for a package of the specified type for the
    * AuxBusDevice associated with this AbstractProgrammer.
    */
   File findPackageFromFiles(String packageIdentifier, File[] files) {
      // listFiles() returns null when the directory can't be read
      if (files == null)
         return null;
      for (File f : files) {
         // The first file whose name contains e.g. "Evolution_APP_" wins. listFiles() guarantees
         // no order, so duplicates are ambiguous.
         if (f.getName().contains(deviceName + "_" + packageIdentifier + "_"))
            return f;
      }
      return null;
   }
}
