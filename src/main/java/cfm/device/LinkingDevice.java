package cfm.device;

import cfm.device.task.DeviceTask;
import cfm.device.task.MessageQueue;
import cfm.device.task.SeekAuxBusTask;
import cfm.message.Message;
import cfm.portal.Bridge;
import cfm.portal.BridgeLink;
import cfm.portal.DataListener;
import cfm.portal.Link;
import cfm.portal.MessageListener;
import cfm.portal.Portal;
import cfm.portal.SerialBridge;

import java.util.List;

import util.ErrorCode;

/**
 * A LinkingDevice is a Device which also implements the Link interface,
 * bridging to the devices behind it.  Most Link calls are delegated to the
 * underlying link; portal-related calls go to the BridgeLink.
 */
public abstract class LinkingDevice extends PlusDevice implements Link {
   
   /**
    * holds messages sent to the bridge, until they can be processed.
    */
   MessageQueue queue = new MessageQueue(5);
   
   /**
    * Bridge object which is used to transmit messages over the device's
    * channel.
    */
   Bridge bridge = new SerialBridge(this, queue, display);
   
   /**
    * the Link implementation that works through the bridge.
    */
   BridgeLink bridgeLink = new BridgeLink(bridge, this, queue);
   
   /**
    * Field initializers run after super() returns, so display is already set when SerialBridge is
    * built. queue must precede bridge, and bridge must precede bridgeLink.
    */
   LinkingDevice(Link link, Portal<?> portal) {
      super(link, portal);
   }
   
   /**
    * a device which also represents a Link requires a Seek Devices task to 
    * iterate through its channels.
    * @return a SeekAuxBusTask for this device
    */
   @Override public DeviceTask getSeekAuxDeviceTask(List<Device> deviceList) {
      // The seek task uses this device as the Link to walk its channels.
      return new SeekAuxBusTask(this, deviceList);
   }
   

   /**
    * Throws an Exception. This method exists solely to flag the fact unintended
    * code is using a PTE which was not intended to be set up like one.
    */
   @Override public Portal<?> getActivePortal() {
      // This fails loudly instead of returning a portal that callers might treat as meaningful.
      throw new UnsupportedOperationException("called getActivePortal() on" +
         " BridgeLink");
   }   
   
   @Override public byte getUpdateCode() {
      // This reads the underlying link's boot update code, whereas getBootUpdateCode() reports the
      // bridgeLink's.
      return link.getBootUpdateCode();
   }
   
   /**
    * Routes the link's messages to the queue and opens the bridgeLink on
    * the given portal.  The queue is detached again if opening fails.
    */
   @Override public boolean open(Portal<?> portal) {
      
      // the bridge takes control of messages being received by the Link.
      link.addMessageListener(queue);

      // The queue is attached before opening so no reply is missed. It is detached on failure so a
      // failed open leaves the link's listeners unchanged.
      boolean result = bridgeLink.open(portal);
      
      if (!result)
         link.removeMessageListener(queue);
      
      return result;
   }

   /**
    * Closes the bridgeLink and stops the queue from receiving the link's
    * messages.
    */
   @Override public void close() {
      // The bridge closes first, then the queue stops receiving.
      bridgeLink.close();
      
      link.removeMessageListener(queue);
   }
   
   
  /**
    * Acquires the underlying link for this device's portal.  If the link
    * is already connected, the call is ignored.
    */
   @Override public ErrorCode acquireLink(Portal<?> unused) {
      // Null is rejected with an error code, not an exception. Otherwise the argument is ignored.
      if (unused == null) {
         return new ErrorCode("portal is null");
      }
      
      
      // A repeat acquire reports success (null) without acquiring again.
      if (link.isConnected()) {
         display.println("Warning:: underlying link of PTE acquired twice." +
            "  second one ignored.");
         return null;
      }
      
      // This uses this device's own portal, not the argument.
      return link.acquireLink(portal);
   }

   /**
    * releases the link.
    */
   @Override public ErrorCode releaseLink() {
      // This releases the underlying link; the bridgeLink is not touched.
      return link.releaseLink();
   }

   @Override public void terminate() {
      // Lifecycle, portal, type and seek calls go to bridgeLink. Traffic, listener and task calls
      // go to the underlying link.
      bridgeLink.terminate();
   }

   @Override public void buildPortalList() {
      bridgeLink.buildPortalList();
   }

   /**
    * returns the list of portals used by the bridgeLink.
    * @return the complete list of portals registered by the bridgeLink.
    */
   @Override public List<Portal<?>> getPortals() {
      return bridgeLink.getPortals();
   }

   /**
    * Accessor method for portType.
    */
   @Override public Link.Type getType() {
      // This is the bridgeLink's type, so getPortName() describes the bridge, not the underlying
      // link.
      return bridgeLink.getType();
   }

   /**
    * Accessor method for update code.
    * @return the boot update code of the bridgeLink.
    */
   @Override public byte getBootUpdateCode() {
      return bridgeLink.getBootUpdateCode();
   }

   /**
    * tells the bridgeLink to construct the associated Device type from the
    * specified Portal.
    */
   @Override public Device seekDevice(Portal<?> p) {
      return bridgeLink.seekDevice(p);
   }

   /**
    * Accessor method for seek error code.
    */
   @Override public ErrorCode getSeekError() {
      return bridgeLink.getSeekError();
   }

   /**
    * returns whether the underlying link is connected.
    */
   @Override public boolean isConnected() {
      // This reports the underlying link, the same one getLink() returns and AbstractProgrammer
      // checks.
      return link.isConnected();
   }

   /**
    * add the specified data listener to the driver.
    */
   @Override public void addDataListener(DataListener listener) {
      link.addDataListener(listener);
   }

   /**
    * add the specified message listener to the driver.
    */
   @Override public void addMessageListener(MessageListener listener) {
      // Listeners added here share the underlying link with the queue that open() attaches.
      link.addMessageListener(listener);
   }

   /**
    * remove the specified data listener from the driver.
    */
   @Override public void removeDataListener(DataListener listener) {
      link.removeDataListener(listener);
   }

   /**
    * remove the specified message listener from the driver.
    */
   @Override public void removeMessageListener(MessageListener listener) {
      link.removeMessageListener(listener);
   }

   /**
    * send data with the specified parameters through the Link.
    */
   @Override public int sendData(byte[] data, int offset, int length) {
      return link.sendData(data, offset, length);
   }

   /**
    * send a byte[] through the Link.
    */
   @Override public int sendData(byte[] data) {
      return link.sendData(data);
   }

   /**
    * Send the message through the Link.
    */
   @Override public int sendMessage(Message message) {
      return link.sendMessage(message);
   }

   /**
    * Tell the link object to execute the task.
    */
   @Override public void execute(DeviceTask task) {
      link.execute(task);
   }
   
   /**
    * Instructs Link to cancel all of its Tasks.
    * @return List<Runnable> returned by the Link.
    */
   @Override public List<Runnable> cancelAll() {
      return link.cancelAll();
   }

   /**
    * Accessor method for the Link's Message object.
    */
   @Override public Message getMessage() {
      return link.getMessage();
   }

   /**
    * set the Link's Message object.
    */
   @Override public void setMessage(Message message) {
      link.setMessage(message);
   }

   /**
    * returns the Link's monitor list.
    */
   @Override public long[] getMonitorList() {
      return link.getMonitorList();
   }

   /**
    * returns the Link's monitor index.
    */
   @Override public int getMonitorIndex() {
      return link.getMonitorIndex();
   }
   
   /**
    * enables the message parser.
    */
   @Override public void enableMessageParsing(boolean enabled) {
      link.enableMessageParsing(enabled);
   }
   
   /**
    * passes the received data to the link.
    */
   @Override public void recieveLinkData(byte[] data) {
      link.recieveLinkData(data);
   }
   
   @Override public void setAcquireLock(boolean newSetting) {
      link.setAcquireLock(newSetting);
   }

   /**
    * build the device list from the link object.
    */
   @Override public DeviceTask buildDeviceList() {
      return link.buildDeviceList();
   }
   
}
