package cfm.device;

import cfm.device.task.CollectionTask;
import cfm.device.task.DeviceTask;
import cfm.portal.Link;
import cfm.viewer.TextViewer;

import java.io.File;
import java.io.IOException;
import java.util.List;

import util.ErrorCode;

import version.Version;

/**
 * Defines the interface of entities which represent devices, but provide a
 * level of abstraction above the specific communications used by their type.
 */
public interface Device {
   
   /**
    * Represents the possible states a Device can be in.
    */
   public enum Status {READY, ACTIVE, ERROR, UPDATE_COMPLETED, UP_TO_DATE};
   
   /**
    * Accessor method for bootVersion.
    */
   Version getBootVersion();

   /**
    * Accessor method for appVersion.
    */
   Version getAppVersion();

   /**
    * Accessor method for bootVersion.
    */
   void setBootVersion(Version bootVersion);

   /**
    * Accessor method for appVersion.
    */
   void setAppVersion(Version appVersion);


   /**
    * Accessor method for device status.
    */
   Status getStatus();
   
   /**
    * Accessor method for device status.
    */
   void setStatus(Status newStatus);
   
   /**
    * Delegate the Link's acquireLink method.
    */
   void acquire() throws IOException;
    
   /**
    * Delegate the Link's releaseLink method.
    */
   void release();

   /**
    * Starts the device's boot loader.
    */
   boolean startBoot();
   
   
   /**
    * Sends a reset command to the device.
    * @param value
    */
   void reset(byte value);

   
   /**
    * retrieves the Device's update code for targeted updates.  
    */
   byte getUpdateCode();
   
   
   /**
    * Returns true if the device should send small packets.
    * @return true if the packet transmit sized limiting option must be used.
    */
   boolean requiresSmallPackets();
   
   
   /**
    * Accessor method for display, which is the viewer the Device is
    * reporting to.
    */
   TextViewer getDisplay();
   
   
   
   /**
    * Accessor method for link.
    */
   Link getLink();

   /**
    * Accessor method for device name.
    */
   String getName();

   /**
    * Describes the Device's kind of Link and its portal's name.
    */
   String getPortName();


   /**
    * Provide a way for a Device to load a software package.
    */
   DeviceTask loadPackage(File file);


   
   /**
    * Programs the device.
    */
   ErrorCode programDevice();   
   
   
   /**
    * makes a request to "read" the specified portion of memory.  
    */
   byte[] read(int startAddress, int length);   
   
   
   /**
    * makes a request to read program information.
    */
   byte[] readAppInfo();
   
   /**
    * Exports the device's core.
    */
   DeviceTask exportCore();
   
   
   
   /**
    * makes a request to read the specified portion of memory.
    */
   byte[] readCore(int startAddress, int length);   
   
   /**
    * Accessor method for the Device's Programmer.
    */
   
   void setProgrammer(Programmer programmer);
   
   /**
    * calls the Device's Link to start the specified Collection Task.
    * @param collectionTask
    * @return true if the collection could be submitted.
    */
   Boolean startCollectionTask(CollectionTask collectionTask);
   
   /**
    * This may return null. AbstractDevice always does, and NexStarPlusHC does when its boot loader
    * is older than 1.3.0, so callers must check before executing. LinkingDevice returns a
    * SeekAuxBusTask that walks the devices behind it, using the list passed in.
    */
   public DeviceTask getSeekAuxDeviceTask(List<Device> deviceList);



   /**
    * String toString() overridden to provide useful text about the Device.
    */
   @Override public String toString();
   
   /**
    * This is a hook for setting boot loader options. AbstractDevice implements it as a no-op, so
    * implementations only override it when they have options to send.
    */
   public void setBootLoaderOptions();

}
