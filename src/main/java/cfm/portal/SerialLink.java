package cfm.portal;

import cfm.PersistentExecutor;
import cfm.device.Device;
import cfm.device.LinkingDevice;
import cfm.device.NexStarPlusHC;
import cfm.device.SkyProdigyHC;
import cfm.device.StarSenseHc;
import cfm.device.task.MessageQueue;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.message.Rs232Message;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.TooManyListenersException;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import purejavacomm.CommPortIdentifier;
import purejavacomm.PortInUseException;
import purejavacomm.SerialPort;
import purejavacomm.SerialPortEvent;
import purejavacomm.SerialPortEventListener;
import purejavacomm.UnsupportedCommOperationException;

import util.ErrorCode;
import util.Hex;
import util.Unsigned;

import version.PlusVersion;

/**
 * Creates a link using serial ports on the host computer.
 * Uses a device list to enumerate the ports available.
 * 
 * This class currently assumes that only one device at a time can be 
 * connected to a computer via a serial port.  Daisy chaining devices is
 * beyond the scope of this class.
 * 
 */
public final class SerialLink extends AbstractLink implements SerialPortEventListener{

    /**
     * 0x1000 = 4096 bytes. This sizes both the output buffer and the per-event read buffer.
     */
    public static final short MAX_PACKET_LENGTH = 0x1000;
    public static final String newLine = "\r\n";

    private SerialPort activeSerialPort;

    /**
     * inputStream to read from the serial port
     */
    InputStream serialInputStream;
    /**
     * Binary data stream to the serial port
     */
    OutputStream serialOutputStream;
    /**
     * buffered output stream to the serial port.
     */
    BufferedOutputStream serialOutputBuffer;

    int baudRate = 115200;

    Device device;

    /**
     * Builds the list of serial portals available on this computer.
     * @param executor 
     */
    public SerialLink(PersistentExecutor executor) {
        super(executor);
        buildPortalList();
    }
    
    /** Times of the last 16 serial events, and the slot the next one takes. */
    private final long[] timeList = new long[16];
    private volatile int timeIndex = 0;

    @Override
    public long[] getMonitorList() {
        return timeList.clone();
    }
    @Override
    public int getMonitorIndex() {
        return timeIndex;
    }

    private void setBaudRate(int baud) {
        baudRate = baud;
        if(isConnected){    
            try {
                activeSerialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
            } catch (UnsupportedCommOperationException ex) {
                // A rejected rate surfaces as an unchecked exception, not an ErrorCode.
                throw new UnsupportedOperationException("Buad Rate change not accepted");
            }
        }            
    }


    private boolean isAcquired;

    

    @Override
    public Type getType(){
        return Link.Type.SERIAL;
    }
    @Override
    public String toString(){
        return "Link: " + getType() + " using Portal: " + activePortal;
    }

    /**
     * attempts to open the selected serial port
     * @param newPortal the port to open 
     * @return Null if the port opened, ErrorCode if the port did not.
     */
    @Override
    public ErrorCode acquireLink(Portal<?> newPortal) {
        if(newPortal != null){
            setActivePortal(newPortal);
        }

        // A failed first attempt is followed by releaseLink and exactly one more attempt. After a
        // second failure, error1 carries both errors.
        ErrorCode error1 = acquireLinkInner();
        if(error1 != null){
            display.println("serial port did not open on first attempt " + error1 + "\r\n" + "retrying...");
            releaseLink();

            ErrorCode error2 = acquireLinkInner();
            if(error2 != null){
                String errorMessage =  "Couldn't open portal " + toString();
                error1.add(error2, errorMessage);
                display.println(errorMessage);
                display.println("Errors were" + error1 + " AND " + error2);
                return error1;
            }
        }

        return null;
    }


    private ErrorCode acquireLinkInner(){

        if(isConnected && acquireLock){
            return null;
        }else if(isConnected){
            display.println("Warning: open called when already connected and not locked.  closing");
            releaseLink();
        }

        if(activePortal == null){
            String s = "Error: ActivePortal in SerialLink is null when open() was called.";
            display.println(s);
            return new ErrorCode(s);
        }

        CommPortIdentifier commPortIdentifier = (CommPortIdentifier)activePortal.getPortal();

        display.println("opening port...");
        try {
            // Waits up to 2000 ms for the port to become free before PortInUseException.
            activeSerialPort = (SerialPort) commPortIdentifier.open("Celestron Firmware Manager", 2000);
        } catch (PortInUseException ex) {
            display.println("Owned by another process: " + commPortIdentifier.getCurrentOwner());
            return new ErrorCode("Owned by another process: " + commPortIdentifier.getCurrentOwner());
        }

        // From here on releaseLink closes the port, also when a step below fails.
        isAcquired = true;
        display.println("opened.  setting parameters");
        addDataListener(this);

        try {
            activeSerialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
        } catch (UnsupportedCommOperationException ex) {
            releaseLink();
            throw new UnsupportedOperationException("Buad Rate change not accepted");
        }

        display.println("opened.  creating buffered streams");

        try{
            serialInputStream = activeSerialPort.getInputStream();
            serialOutputStream = activeSerialPort.getOutputStream();
        }catch(IOException ex){
            releaseLink();
            return new ErrorCode("couldn't open streams to active Serial port.");
        }


        // Sized so a packet of up to 4096 bytes is queued whole and sent by a single flush.
        serialOutputBuffer = new BufferedOutputStream(serialOutputStream, MAX_PACKET_LENGTH);
        
        try{
            activeSerialPort.addEventListener(this);
        }catch(TooManyListenersException ex){
            display.println("TooManyListeners on serial port.  How did this happen?");
        }

            // Without this, DATA_AVAILABLE events are never delivered to serialEvent.
            activeSerialPort.notifyOnDataAvailable(true);
        isConnected = true;
        return null;
    }
    @Override
    public ErrorCode releaseLink(){

        if(!isAcquired){
            display.println("releaseLink called more than once. Does nothing: " + this);
            return null;
        }
        // While acquireLock is set the port is kept open and release does nothing.
        // acquireLinkInner likewise reuses the open port.
        if (acquireLock) {
            return null;
        }

        display.println("serial port closing...", new Date());

        removeDataListener(this);

        if(activeSerialPort != null){
            activeSerialPort.close();
            activeSerialPort = null;
        }

        serialOutputBuffer = null;
        serialOutputStream = null;
        serialInputStream = null;

        display.println("...serial port closed", new Date());

        isConnected = false;
        isAcquired = false;
        return null;
    }

    Message seekReply = null;
    /**
     * Assumes that TxMessage hasn't been parsed yet.  We give dummy values here just to
     * set up the listener and send our data right this instant.  Then at the end of this method
     * we set the TxMessage that we want to be parsed.
     *
     * Send a version command, check the return, respond accordingly, then
     * send a bootinfo command to get the hardware
     *
     * @return the device if one is found.  null if a device is not found
     */
    @Override
    public Device seekDevice(Portal<?> p){ //force bootloader mode and figure out which of the 3 devices it is

        if(p != activePortal) throw new IllegalArgumentException("seekDevice called on unknown portal.");

        // The boot byte goes out at 9600 and the rate then moves to 115200. setBaudRate only
        // reconfigures an open port; otherwise it just stores the rate for the next acquire.
        setBaudRate(9600);//serial bootloader

        setMessage(new Rs232Message());

        Message bootMessage = new Rs232Message((byte)0x8A);
        sendMessage(bootMessage);
        
        // Parsing stays off while the baud rate is switched, so bytes that arrive while both ends
        // may be at different rates are not parsed as messages.
        enableMessageParsing(false);
        display.pause();

        try {
            Thread.sleep(5); //slight delay, make sure bootload can start
            setBaudRate(115200); //new baud
            Thread.sleep(250); //wait for bootloader
            setMessage(new PlusMessage());
            enableMessageParsing(true);
            Thread.sleep(200);

        } catch (InterruptedException ex) {
            enableMessageParsing(true);
            display.resume();
            String s = "SeekTask Interrupted after starting HC boot loader";
            display.println(s);
            // Restores the interrupt flag before turning the interrupt into a
            // CancellationException. Parsing and the display are re-enabled first, as on the
            // normal path.
            Thread.currentThread().interrupt();
            throw new CancellationException(s);
        }

        display.resume();
        
        seekError = sendRequestMessage((byte) 2, "version");
        if(seekError != null) return null;
        // A reply shorter than 4 bytes yields no device even though seekError is null.
        if(seekReply.params.length < 4) return null; //this much is required.
        
        // The version is built from the first four reply parameter bytes.
        int version = Unsigned.toIntLE(seekReply.params, 0, 4);

        
        LinkingDevice newDevice;
        // Only versions at or above 0x02000000 are asked for BootInfo; older ones are classified
        // by the version number alone.
        if(version >= 0x02000000){ 
            seekError = sendRequestMessage((byte) 9, "BootInfo");
            if(seekError != null) return null;
            if(seekReply.params.length < 13) return null;
            // The device kind is byte 13 of the BootInfo reply, hence the length check of 13.
            // Unlisted values still produce a NexStarPlusHC.
            int deviceInfo = seekReply.params[12];

            if (deviceInfo == 0x13) newDevice = new StarSenseHc(this, p);
            else if (deviceInfo == 0x11) newDevice = new NexStarPlusHC(this, p);
            else if (deviceInfo == 0x12) newDevice = new SkyProdigyHC(this, p);
            else {
                display.println("Unknown platform\r\n");
                display.println("DEBUG:    Using NS+ as a stand in for unknown device.");
                newDevice = new NexStarPlusHC(this, p);
            }
            
            display.println("BOOT_INFO configures HC as " + newDevice.getName());
        } else {
            // Exactly 0x01010074 maps to SkyProdigyHC. Versions above 0x1070DF7 map to
            // StarSenseHc, except 0x1090CDA. Everything else maps to NexStarPlusHC.
            if(version == 0x01010074 ) newDevice = new SkyProdigyHC(this, p);
            else if(version > 0x1070DF7 && version != 0x1090CDA) newDevice = new StarSenseHc(this, p);
            else newDevice = new NexStarPlusHC(this, p);
            
            display.println("version # configures device as " + newDevice.getName());
        }
        
        PlusVersion bootLoaderVersion = new PlusVersion(version);
        newDevice.setBootVersion(bootLoaderVersion);
        display.println("Device found. Boot Version: " + bootLoaderVersion);

        newDevice.setBootLoaderOptions();

        saveActivePortal();
        return newDevice;
    }

    void saveActivePortal(){
        String value = config.getProperty("UpdateDefaultsUponDiscovery");
        // The default port is overwritten only when UpdateDefaultsUponDiscovery is "True" in any
        // letter case.
        if("True".equalsIgnoreCase(value)) config.setProperty("DefaultSerialPort", activePortal.getName());
    }

    private ErrorCode sendRequestMessage(byte idByte, String name){
        
        MessageQueue listener = new MessageQueue();
        addMessageListener(listener);
        try {
            
            ErrorCode retValue = new ErrorCode();
            display.println("Sending Request Message: " + name);
            byte[] messageData = new byte[]{(byte) 0x02, idByte};
            Message message = new PlusMessage(messageData);
            int retry = 2;
            for(; retry != 0; retry--){
                
                sendMessage(message);

                seekReply = listener.poll(210);
                if (seekReply == null) {
                    // (3 - retry) numbers the attempts 1 and 2.
                    retValue.add("Device did not respond to request #" + (3 - retry) + name);
                    continue;
                }
                
                    
                // Only a reply of type 1 is accepted as the answer; any other type counts as a
                // failed attempt.
                if (seekReply.type != 1) {
                    retValue.add(": Response to" + name + " was not DATA" + newLine + "Reply: " + seekReply);
                    continue;
                }
                    
                break;
            }
            
            // retry reaches 0 only when both attempts fail; a good DATA reply breaks out with
            // retry at 2 or 1.
            if (retry == 0) {
                retValue.add("All retries exhausted on this portal.");
                return retValue;
            } 
            
        } catch (InterruptedException ex) {
            
            String message = "SeekDevice operation interrupted awaiting reply for: " + name;
            display.println(message);
            Thread.currentThread().interrupt();
            throw new CancellationException(message);
            
        } finally {
            
            // Runs on every path, including cancellation, so the queue never outlives this
            // request.
            removeMessageListener(listener);
            
        }
        return null;
    }

    /**
     * Sends a string to the active portal.  The data must be well formed and ready to send.
     * Checksum must be calculated and added, start and stop bits as well.
     * @param data The message to send
     * @return non-zero is the send fails.
     */
    @Override
    public int sendData(byte[] data){

        // Returns 1 when disconnected or the write fails, 0 on success.
        if(!isConnected){
            display.println("data sent when Serial Link is not connected");
            return 1;
        }

        try {
            linkDisplay.println("data queuing...");
            serialOutputBuffer.write(data);

            linkDisplay.println("data flushing...");
            // Flushes at once so the data is not held in the 4096-byte buffer.
            serialOutputBuffer.flush();
            linkDisplay.println("data flushed...");

        } catch (IOException ex) {
            Logger.getLogger(SerialLink.class.getName()).log(Level.SEVERE, null, ex);
            System.out.println("Unable to write to the serial port");
            if(display != null) display.println("Unable to write to the serial port");
            return 1;
        }
        linkDisplay.println("Serial data queued: " + data.length + " bytes: " + Hex.toHexString(data));
        return 0;

    }

    public final void refreshConfig(){
        config.reload();
        // Cleared so that only a manual-mode match from the rebuilt list can set it again.
        activePortal = null;
        buildPortalList();
    }
    @Override
    public void buildPortalList(){

        // Any DiscoveryMode other than "Manual", including an absent one, means automatic mode.
        boolean isAutomaticMode = !"Manual".equalsIgnoreCase(config.getProperty("DiscoveryMode"));
        String defaultPortal = config.getProperty("DefaultSerialPort", "");

        portalList.clear();
        Enumeration portEnum = CommPortIdentifier.getPortIdentifiers();

        // A null enumeration leaves the portal list empty.
        if (portEnum == null) return;

        while (portEnum.hasMoreElements()) {

            CommPortIdentifier portID = (CommPortIdentifier)portEnum.nextElement();
            if (portID.getPortType() != CommPortIdentifier.PORT_SERIAL) continue;

            String name = portID.getName();

            // The match is case-sensitive on the port name.
            if(name.contains("Bluetooth")) continue; //ignore bluetooth

            SerialPortal portal = new SerialPortal(portID,  name);

            if (isAutomaticMode){
                portalList.add(portal); //add all detected ports to the list, regardless of default selected

            } else { //Manual Mode is in use
                // In manual mode only the port named by DefaultSerialPort is listed and made
                // active. With no match the list stays empty.
                if(name.equalsIgnoreCase(defaultPortal)){
                    activePortal = portal;
                    portalList.add(portal);
                }
            }
        }
        
    }

    @Override
    public void serialEvent(SerialPortEvent spe) {
        timeList[timeIndex] = System.currentTimeMillis();
        timeIndex = (timeIndex + 1) & 0xf;
        if (spe.getEventType() == SerialPortEvent.DATA_AVAILABLE) {

            byte[] data = new byte[MAX_PACKET_LENGTH];
            try {
                if(serialInputStream.available() > 0){

                    int numBytes = serialInputStream.read(data);
                    // copyOf trims the 4096-byte buffer to the bytes actually read, so listeners
                    // never see stale trailing bytes.
                    distributeLinkData(Arrays.copyOf(data, numBytes));
                }
            } catch (IOException ex) {
                System.out.println("Serial Underflow");
            }

        }
    }

    /**
     * Opening and closing the port are handled by acquireLink and releaseLink; these do nothing.
     */
    @Override
    public boolean open(Portal<?> portal) throws IllegalStateException {
        return true;
    }

    @Override
    public void close(){
        
    }

}
