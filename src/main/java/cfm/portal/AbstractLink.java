package cfm.portal;

import cfm.FileProperties;
import cfm.MasterTask;
import cfm.NamedThreadFactory;
import cfm.PersistentExecutor;
import cfm.device.task.DeviceTask;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.viewer.TextViewer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadFactory;

import javax.swing.event.EventListenerList;

import util.AsciiStrings;
import util.ErrorCode;
import util.Hex;

/**
 * Common base for links: keeps the portals and listeners, strips expected echo data
 * and parses received data into messages for the message listeners.
 */
public abstract class AbstractLink implements Link, DataListener {

    final ArrayList<Portal<?>> portalList = new ArrayList<Portal<?>>();
    protected Portal<?> activePortal;
    final EventListenerList listenerList = new EventListenerList();
    ErrorCode seekError;
    boolean isConnected = false;
    protected boolean messageParsingEnabled = true;
    /**
     * This is null until setMessage() is called. distributeLinkData() and getMessage() dereference
     * it, so a message must be set before data arrives.
     */
    private Message reply;
    /**
     * A second parse buffer fed by recieveLinkData(). isMessageValid records whether it completed
     * on the latest chunk.
     */
    protected Message reply2 = new PlusMessage();    // Plus specific
    private boolean isMessageValid = false;
    TextViewer display;
    TextViewer linkDisplay;

    boolean acquireLock = false;
    protected final ThreadFactory monitorThreads;
    PersistentExecutor executor;
    /**
     * Read and replaced only while holding echoDataLock, because sending and receiving may run on
     * different threads.
     */
    protected byte[] expectedEchoData = new byte[0];
    private final Object echoDataLock = new Object();
    protected boolean linkHasEcho = false;         // if true, strip the expected echo from the received data
    /**
     * Volatile because sendMessage() sets it and the receive path reads and clears it.
     */
    volatile boolean isPrependedBytePossible = false;
    /**
     * little mutable bundle of link specific properties we can read denoted by the properties file name and path
     */
    protected final static FileProperties config = new FileProperties("linkConfig.ini", "cfm/resources/linkConfig");


    public AbstractLink(PersistentExecutor executor) {
        this.executor = executor;
        monitorThreads = new LinkThreadFactory("Monitor", true);
        configureDisplays();
    }

    /**
     * There is no executor and no display here. cancelAll(), terminate(), execute() and
     * distributeLinkData() must not be called on such an instance.
     */
    public AbstractLink() {                       // link factory's constructor only
        this.executor = null;
        monitorThreads = null;
    }


    private void configureDisplays() {
        MasterTask mt = MasterTask.getInstance();
        display = mt.getDisplay();
        linkDisplay = mt.getLinkDisplay();
    }


    @Override
    public List<Portal<?>> getPortals() {
        return Collections.unmodifiableList(portalList);
    }

    @Override
    public Portal getActivePortal() {
        return activePortal;
    }

    protected void setActivePortal(Portal<?> portal) {
        this.activePortal = portal;
    }


    @Override
    public ErrorCode getSeekError() {
        return seekError;
    }


    @Override
    public List<Runnable> cancelAll() {
        List<Runnable> result = executor.cancelAll();
        close();
        releaseLink();
        return result;
    }

    /**
     * unregister all listeners forever.  Stop the executor's thread.
     * this saves transfers of partial packets on a link from being delivered to a new script model
     * when changing link connections.
     */
    @Override
    public void terminate() {
        executor.terminate();            // kills its thread
        {
            // getListeners returns a new array, so removing entries while looping over it is
            // allowed.
            DataListener[] listeners = listenerList.getListeners(DataListener.class);
            for (DataListener l : listeners) {
                listenerList.remove(DataListener.class, l);
            }
        }
        {
            MessageListener[] listeners = listenerList.getListeners(MessageListener.class);
            for (MessageListener l : listeners) {
                listenerList.remove(MessageListener.class, l);
            }
        }
        close();
        releaseLink();
    }

    @Override
    public void addDataListener(DataListener listener) {
        listenerList.add(DataListener.class, listener);

    }

    @Override
    public void addMessageListener(MessageListener listener) {
        listenerList.add(MessageListener.class, listener);

    }

    @Override
    public void removeDataListener(DataListener listener) {
        listenerList.remove(DataListener.class, listener);

    }

    @Override
    public void removeMessageListener(MessageListener listener) {
        listenerList.remove(MessageListener.class, listener);

    }

    /**
     * returns a copy of the link's message buffer
     *
     * @return Message     the reply
     */
    @Override
    public Message getMessage() {
        // Returns a copy so that callers cannot alter the link's buffer.
        return reply.getCopy();
    }


    /**
     * substitute the link's message buffer.
     *
     * @param message
     */
    @Override
    public void setMessage(Message message) {
        reply = message;
        // reply2 restarts empty with the same message type as the new reply.
        reply2 = message.getNewMessage();
    }

    @Override
    public void setAcquireLock(boolean newSetting) {
        acquireLock = newSetting;
    }

    /**
     * @return true if an active link connection is established.   Subclass should make sure it
     * turns true/false at the appropriate times.
     */
    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public void execute(DeviceTask task) {

        executor.execute(task);
    }

    /**
     * creates a task that builds the list of devices on the link.
     *
     * @return DeviceTask
     */
    @Override
    public DeviceTask buildDeviceList() {
        throw new UnsupportedOperationException("AbstractLink.buildDeviceList().");
    }

    /**
     * creates a task loads the package into the device on the link.
     *
     * @param packageFile the package file to download
     * @return DeviceTask
     */
    @Override
    public DeviceTask loadPackage(File packageFile) {
        throw new UnsupportedOperationException("AbstractLink.loadPackage().");
    }

    /**
     * first, it deletes the expected echo data, then calls the DataListeners with what's left, or
     * nothing if all that arrived was part of the echo, packets will split along echo boundaries.
     * If it finds a byte sequence exactly matching the bytes in expectedEchoData,
     * it will delete those bytes, if any.
     * This may cause return part of its argument to the message parser which we don't want.
     *
     * @param data raw data from a serial port or ethernet daemon
     */
    void distributeLinkData(byte[] data) {

        linkDisplay.println("Recieved " + data.length + " bytes of data at the " + getType() + " Link.");


        if (linkHasEcho) {
            synchronized (echoDataLock) {
                // Only a matching prefix is stripped, and the scan stops at the first differing
                // byte. For example, with AA BB CC DD EE expected and AA BB CC 01 received, 01 is
                // kept and DD EE stays expected. If the first byte differs, nothing is stripped.
                if (expectedEchoData.length != 0) {
                    int echoLength = expectedEchoData.length, dataLength = data.length;
                    int minLength = echoLength > data.length ? data.length : echoLength;

                    int i = 0;
                    for (; i < minLength; i++) {
                        if (expectedEchoData[i] != data[i]) {
                            break;
                        }
                    }
                    if (i != 0) {                        // first difference was at i, so i bytes deleted
                        // Prints all the stripped bytes when there are fewer than 60, otherwise
                        // only the first 30.
                        String s = "deleting expected echo: " + Hex.toHexString(data, 0, (i < 60) ? i : 30);
                        linkDisplay.println(s);
                        data = Arrays.copyOfRange(data, i, dataLength);
                        if (i >= echoLength) {
                            expectedEchoData = new byte[0];
                        } else {
                            expectedEchoData = Arrays.copyOfRange(expectedEchoData, i, echoLength);
                        }
                        linkDisplay.println("remaingin Data: " + Hex.toHexString(data));
                        if (data.length == 0) {
                            linkDisplay.println("echo deletion has left data[] empty.  Skipping Listerner notification.");
                            // A chunk made only of echo reaches neither the data listeners nor the
                            // parser.
                            return;
                        }
                    }
                }
            }
        }
        // This runs after echo stripping. At most one leading 0xFF is dropped per sendMessage(),
        // and the flag clears only when a byte is actually dropped.
        if (isPrependedBytePossible && (data.length > 0) && (data[0] == (byte) 0xff)) {
            data = Arrays.copyOfRange(data, 1, data.length);
            linkDisplay.println("deleting 0xFF from begining of package");
            isPrependedBytePossible = false;
        }


        DataListener[] dataList = listenerList.getListeners(DataListener.class);
        for (DataListener l : dataList) {
            // Each listener gets its own clone, so none can change the bytes seen by another
            // listener or by the parser below.
            l.recieveLinkData(data.clone());            // forward to whatever echoed data is left
        }

        if (!messageParsingEnabled) {
            // isMessageValid reflects this chunk only when this link is itself registered as a
            // data listener, because recieveLinkData() then runs in the loop above.
            if (isMessageValid) {
                display.println("completed message recieved when parsing disabled.  Message listeners were not notified.--------------------");
            }
            return;
        }

        // reply is never valid here, because a completed reply is replaced below; appendData would
        // throw on a valid one.
        ErrorCode errorCode = reply.appendData(data);

        if (errorCode != null) {
            // The second buffer completed a packet but reply did not, so the two parses disagree.
            if (isMessageValid) {                // me being here just means parsing is failing, for some reason.
                Message replyCopy = reply.getCopy();
                Message reply2Copy = reply2.getCopy();
                display.println("LOW LEVEL PARSING ERROR:   results of reply and reply2 don't match.  Message lost. ---------------------");

                display.println("reply: " + replyCopy + "\r\n" + reply2Copy);
                display.println("blank line");
            }
        } else {                                // this message is considered parsed and valid
            linkDisplay.println(getType() + " Delivering Message to Listeners.  Length = " + reply.length + " : " + reply);
            // we send the data to the port only at packet completion
            MessageListener[] messageList = listenerList.getListeners(MessageListener.class);
            for (MessageListener l : messageList) {
                // Every message listener gets its own copy.
                l.recieveLinkMessage(reply.getCopy());
            }
            reply = reply.getNewMessage();                // start a new message.
        }
    }


    /**
     * @return the number of bytes actually sent
     */
    @Override
    public int sendData(byte[] data, int offset, int length) {

        // A negative offset is left to copyOfRange, which throws.
        if ((data == null) || (length < 1) || (offset + length > data.length)) {
            throw new IllegalArgumentException("Bad argument sendData");
        }
        return sendData(Arrays.copyOfRange(data, offset, offset + length));
    }


    /**
     * use this to send a command or query.     Its data is remembered as the expected echo.
     *
     * @param message
     * @return number of bytes actually sent
     */
    @Override
    public int sendMessage(Message message) {
        if (message == null) {
            throw new IllegalArgumentException("can't transmit a null message");
        }
        synchronized (echoDataLock) {
            // The expected echo is set before sending so that an echo arriving at once is still
            // recognized. It holds the message's own data array, not a copy.
            expectedEchoData = message.getData();        // if echo exists, this will delete it from the received data stream buffer,
        }
        isPrependedBytePossible = true;
        return sendData(message.getData());
    }


    @Override
    public void recieveLinkData(byte[] newData) {
        int length = newData.length;
        // Cleared for every chunk, so it reports only whether this chunk completed a packet.
        isMessageValid = false;
        if (!messageParsingEnabled) {
            return;
        }
        reply2.appendData(newData);                // keep calling; it concatenates partial packets
        if (reply2.oldData != null) {
            // this can happen even if appendData wasn't given any new data, because it still checks for garbage
            linkDisplay.println(":AL: " + getType() + " Link discarding partial packet:  " + Hex.toHexString(reply2.oldData));
            reply2.oldData = null;        // to preven from repeated notices of the same stale message
        }
        String outString = ":AL: rec'd Link data  length = " + length + " " + Hex.toHexString(newData, 0, length > 60 ? 60 : length)
                + "  __ Reply = " + reply2.toString(120)
                + "  New Data as text: " + AsciiStrings.fromAsciiBytes(newData);
        linkDisplay.println(outString);

        if (reply2.isValid) {                        // then it's complete and we don't need to append anything more to it
            isMessageValid = true;
            if (!linkDisplay.isPaused()) {
                outString = ":AL:  Valid Packet: length = " + reply2.length + " " + reply2.toString(60);
                linkDisplay.println(outString);
            }
            // The new buffer takes reply's message type, so reply must already be set.
            reply2 = reply.getNewMessage();            // start a new Plus message buffer.
            return;
        } else if (reply2.error.equals(Message.INSUFFICIENT_DATA)) {
            return;
        } else {                // must have had garbage in the packet
            linkDisplay.println(reply2.error);
            if (reply2.error.equals(Message.INVALID_INTERNAL_LENGTH)) {
                linkDisplay.println(":AL:  INVALID internal packet Length: " + Integer.toHexString(reply2.length));
            }
            outString = ":AL:  INVALID packet." + "   length = " + reply2.getData().length + " " + reply2.toString(120);
            linkDisplay.println(outString);
            // Any other error drops the buffer, so the next chunk starts a fresh packet.
            reply2 = reply.getNewMessage();            // start a new Plus message buffer (again).
        }
    }

    /**
     * call this from the scripting engine to disable message parsing at the link level
     *
     * @param enabled true to enable parsing, false to disable it.
     */
    @Override
    public void enableMessageParsing(boolean enabled) {
        messageParsingEnabled = enabled;
        linkDisplay.println("message parsing = " + enabled);
    }


    protected class LinkThreadFactory extends NamedThreadFactory {
        /**
         * getType() runs while AbstractLink's constructor is still executing, so a subclass's
         * getType() must not depend on its own fields.
         */
        LinkThreadFactory() {            // the base thread name is the link type +
            this("link", false);
        }

        LinkThreadFactory(String suffix, boolean isDaemon) {
            super(getType() + "_" + suffix, isDaemon);
        }
    }

    @Override
    public byte getBootUpdateCode() {
        return 0x03;
    }

    @Override
    public String toString() {
        return getType().toString();
    }

}
