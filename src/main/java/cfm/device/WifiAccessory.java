/*
 * Presents a network-connected accessory as a linking device that only relays messages and cannot
 * be programmed. The constructor builds a message queue, then a NetworkBridge and a BridgeLink
 * that share that queue, and installs a NullProgrammer. programDevice only marks the update as
 * completed. The boot, read, export, package-loading and collection operations all throw
 * UnsupportedOperationException.
 */
package cfm.device;

import cfm.device.task.CollectionTask;
import cfm.device.task.DeviceTask;
import cfm.device.task.MessageQueue;
import cfm.message.Message;
import cfm.portal.BridgeLink;
import cfm.portal.Link;
import cfm.portal.NetworkBridge;
import cfm.portal.Portal;

import java.io.File;

import util.ErrorCode;

/**
 * This class will serve as the Bridge that connects a WifiAccessory to a Portal
 * (i.e. to the hosting computer).
 */
public class WifiAccessory extends LinkingDevice implements Link {

    public WifiAccessory(Link link, Portal<?> portal) {
        super(link, portal);

        queue = new MessageQueue(5) {      //longer timeouts
            @Override
            public Message poll(int timeout) throws InterruptedException {
                // Every poll waits 3000 ms longer than asked, so a caller passing 500 waits up to
                // 3500 ms before getting null.
                return super.poll(timeout + 3000);         
            }
        };
        bridge = new NetworkBridge(link, queue, display);
        // Built after the bridge because it wraps it; the bridge and bridgeLink pass messages
        // through the same queue created above.
        bridgeLink = new BridgeLink(bridge, this, queue);
        programmer = new NullProgrammer();
    }

    @Override
    public String getName() {
        return "WiFi Accessory";
    }

    @Override
    public void setBootLoaderOptions() {
        display.println("Wifi Accessory has no boot options");
    }

    @Override
    public void reset(byte value) {
        //no implementation;
    }

    @Override
    public ErrorCode programDevice() {
        setStatus(Device.Status.UPDATE_COMPLETED);
        // A null ErrorCode reports no error, so callers treat this as a successful update even
        // though nothing was written.
        return null;
    }

    @Override
    public boolean startBoot() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DeviceTask loadPackage(File packageFile) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public byte[] read(int startAddress, int length) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public byte[] readAppInfo() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public DeviceTask exportCore() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public byte[] readCore(int startAddress, int length) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public void setProgrammer(Programmer programmer) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public Boolean startCollectionTask(CollectionTask collectionTask) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    PlusDevice.CoreMap getCoreMap() {
        throw new UnsupportedOperationException("Not supported");
    }
}
