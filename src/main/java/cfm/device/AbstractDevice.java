package cfm.device;

import cfm.MasterTask;
import cfm.device.task.DeviceTask;
import cfm.portal.Link;
import cfm.portal.Portal;
import cfm.viewer.TextViewer;

import java.io.IOException;
import java.util.List;

import util.ErrorCode;

import version.PlusVersion;
import version.Version;

/**
 * AbstractDevice provides shared implementations for many of the Device
 * interface methods.  Generally, a class that extends AbstractDevice
 * will require additional code to be functional.
 */
public abstract class AbstractDevice implements Device {
   
   /**
    * Both are non-null for the life of the object, because the constructor rejects null.
    */
   final Link link;
   final Portal<?> portal;
   final TextViewer display;
   
   private Version bootVersion;
   private Version appVersion;

   /**
    * A new device starts as READY until some caller sets another status.
    */
   private Status status = Status.READY;
   
   /**
    * Subclass constructors assign this. Until then it is null, and getName() returns null.
    */
   Programmer programmer;
   
   public AbstractDevice(Link link, Portal<?> portal) {
      
      if (link == null) throw new NullPointerException("link can not be null."); 
      if (portal == null) throw new NullPointerException("portal can not be null.");
      
      this.link = link;
      this.portal = portal;
      
      // The display is taken from the MasterTask singleton, so that instance must exist before any
      // Device is constructed.
      display = MasterTask.getInstance().getDisplay();
      
      // we need to set software versions to something.  In theory, they should
      // be set to some correct value whenever a software action occurs; however,
      // lets be a little safe here and make them all installable in the event
      // some part of the code fails to set them.
      bootVersion = appVersion = new PlusVersion(0);
   }
   
   /**
    * Accessor method for bootVersion.
    */
   @Override public Version getBootVersion() {
      return bootVersion;
   }
   
   /**
    * Accessor method for appVersion.
    */
   @Override public Version getAppVersion() {
      return appVersion;
   }
   
   /**
    * Accessor method for bootVersion.
    */
   @Override public void setBootVersion(Version bootVersion) {
      this.bootVersion = bootVersion;
   }
   
   /**
    * Accessor method for appVersion.
    */
   @Override public void setAppVersion(Version appVersion) {
      this.appVersion = appVersion;
   }
   
   /**
    * Accessor for link.
    */
   @Override public Link getLink() {
      return link;
   }
   
   /**
    * Accessor for display.
    */
   @Override public TextViewer getDisplay() {
         return display;
   }
   
   /**
    * Accessor for device status.
    */
   @Override public Status getStatus() {
      return status;
   }
   
   /**
    * Accessor for device status.
    */
   @Override public void setStatus(Status newStatus) {
      status = newStatus;
   }
   
   /**
    * acquires the link for this device's portal.
    * @throws IOException if the link could not be acquired.
    */
   @Override public void acquire() throws IOException {
      // A null result means the link was acquired; any non-null code is a failure.
      ErrorCode errorCode = link.acquireLink(portal);
      
      if (errorCode != null) {
         display.println("Couldn't open portal " + portal + " on " + link);
         display.println("Error was: " + errorCode);
         // Both lines are printed before the throw, so the user sees the portal, link and code
         // even if the caller swallows the exception.
         throw new IOException("Could not open Device's Portal.  " + errorCode);
      }
   }
   
   /**
    * Instructs link to allow third-parties to acquire it.
    */
   @Override public void release() {
      link.releaseLink();
   }
   
   /**
    * Instructs the link to open the boot loader on this device's portal.
    */
   @Override public boolean startBoot() {
      // This only opens the link on this portal. AuxBusDevice adds the boot loader start on top of
      // it.
      return link.open(portal);
   }
   
   /**
    * Returns the device name, as stored in the Programmer.
    */
   @Override public String getName() {
      // With no programmer, toString() reads "Device: null on Link: ...".
      return programmer != null ? programmer.getName() : null;
   }
   
   /**
    * Returns textual information about the Device's Link.
    */
   @Override public String getPortName() {
      // The leading space lets toString() append this straight after the name.
      StringBuilder sb = new StringBuilder(" on Link: ");
      sb.append(link.getType());
      sb.append(" using portal: ");
      sb.append(portal.getName());
      return sb.toString();
   }
   
   /**
    * Overrides Object.toString().  This method returns easily readable
    * text which describes the Device.
    */
   @Override public String toString() {
      return "Device: " + getName() + getPortName();
   }
   
   
   @Override public DeviceTask getSeekAuxDeviceTask(List<Device> deviceList) {
      // Null means this device has nothing behind it to seek. LinkingDevice overrides this.
      return null;
   }
   
   /**
    * sets boot loader options.  Does nothing by default.
    */
   @Override public void setBootLoaderOptions() {
   }
   
   
   /**
    * returns true if the device's link requires to send small packets.
    * @return true if device transmits small packets.
    */
   @Override public boolean requiresSmallPackets() {
      return false;
   }
   
   
   /**
    * programs the device using its Programmer.
    */
   @Override public ErrorCode programDevice() {
      // This relies on the subclass constructor having assigned programmer.
      return programmer.program();
      
   }
   
   
}
