package cfm.portal;

import cfm.device.Device;
import cfm.device.task.DeviceTask;
import cfm.message.Message;

import java.io.File;
import java.util.List;

import util.ErrorCode;

/**
 * Defines a common interface for Links that can be added as a listener to
 * {@link Data}.
 *
 */
public interface Link extends DataListener {

    public static enum Type {

        SERIAL, USB, NETWORK, ABSTRACT, PTE_SERIAL, PTE_USB
    }

    /**
     * Turns parsing of incoming data into messages on or off.
     */
    public void enableMessageParsing(boolean enabled);

    /**
     * Add the specified DataListener to the list of listeners.
     */
    public void addDataListener(DataListener listener);

    public void addMessageListener(MessageListener listener);

    /**
     * Set the message type for the link. This should mainly be used when
     * transition from using one link device to another.
     */
    public void setMessage(Message message);

    public Message getMessage();

    public void removeDataListener(DataListener listener);

    public void removeMessageListener(MessageListener listener);

    /**
     * Return a list of runnable devices for the given link
     */
    public DeviceTask buildDeviceList();

    /**
     * Return a list of possible portals that a device might be on
     */
    public void buildPortalList();

    public List<Portal<?>> getPortals();

    public Portal getActivePortal();

    /**
     * Issues a command to run the given runnable
     */
    public void execute(DeviceTask task);

    /** 
     * removes all runnables from the Link Thread. This should be honored 
     * by every runnable that has started
     * @return list of Pending Runnables
     */
    public List<Runnable> cancelAll();

    /**
     * Allows the Link to stop any action associated with its workers such as
     * shutting down a Executor Service
     */
    public void terminate();

    public byte getBootUpdateCode();

    /**
     * Returns the expected Type of the link.
     */
    public Type getType();

    /**
     * Given a file address, the Packager creates and returns a suitable runnable for loading
     * the file to the link.
     */
    public DeviceTask loadPackage(File file);

    public ErrorCode acquireLink(Portal<?> portal);

    public ErrorCode releaseLink();

    /**
     * BridgeLink ignores the portal and only starts its bridge.
     */
    public boolean open(Portal<?> portal);

    public void close();

    public boolean isConnected();

    /**
     * Return a new device only if one responded
     */
    public Device seekDevice(Portal<?> portal);

    /**
     * This may be non-null even when seekDevice returned a device. BridgeLink does this when a
     * motor controller reports a model but no version.
     */
    public ErrorCode getSeekError();

    /**
     * Will loop through the buffer until all of the data is sent.
     *
     * @return the number of bytes successfully sent to the serial port
     */
    public int sendData(byte[] buffer, int offset, int length);

    public int sendData(byte[] data);

    public int sendMessage(Message message);

    public void setAcquireLock(boolean newSetting);

    /**
     * For Network Sockets, the getMonitorList can be used to retreive a list of
     * devices that are currently acting as the controller in a WiFiController
     * relationship
     *
     * @return an array of controller serial numbers
     */
    public long[] getMonitorList();

    public int getMonitorIndex();
}
