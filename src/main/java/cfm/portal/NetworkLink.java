/*
 * Keeps a TCP connection to a WiFi module and feeds its bytes to the link's data listeners.
 * refreshConfig chooses the portal: in automatic mode it is found by listening for the module's
 * UDP broadcast, and in manual mode it comes from the DefaultIpAddress and DefaultIpPort settings.
 * acquireLink opens the socket, starts a NetworkMonitor thread that polls the input stream and
 * calls distributeLinkData, and only then sends a first request; sendData writes straight to the
 * socket's output stream while that thread runs. seekDevice uses the module's command mode to
 * choose the device class, and releaseLink stops the monitor before closing the socket. The
 * socket, streams and isConnected are shared between the caller's thread and the monitor thread,
 * whose exit also closes the socket and clears isConnected.
 */
package cfm.portal;

import cfm.PersistentExecutor;
import cfm.device.Device;
import cfm.device.SkyQLink;
import cfm.device.WifiAccessory;
import cfm.message.Message;
import cfm.message.PlusMessage;
import cfm.message.Rs232Message;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import util.AsciiStrings;
import util.ErrorCode;
import util.Hex;
import util.Unsigned;

/**
 * Link to a WiFi module over a TCP/IP socket.
 * The portal is either discovered from the module's UDP broadcast (automatic mode)
 * or taken from the configured default address and port (manual mode).
 */
public class NetworkLink extends AbstractLink {
    /**
     * When true, every acquireLink after the first only marks the link connected and opens no
     * socket.
     */
    private final boolean debugWifi = false;

    /**
     * Set by the first acquireLink call and never cleared, so the debug shortcut can apply only to
     * later calls.
     */
    private boolean connectedOnce;


    /**
     * True unless DiscoveryMode equals "Manual" ignoring case, so a missing DiscoveryMode setting
     * also selects automatic mode.
     */
    private boolean isAutomaticMode;
    //concrete fields
    private Socket socket;
    /**
     * Read only by the monitor thread; its 1 ms socket timeout keeps each read short.
     */
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Replaced by each acquireLink; releaseLink terminates it and getMonitorList and
     * getMonitorIndex read its ring of poll times.
     */
    private NetworkMonitor monitor;

    public NetworkLink(final PersistentExecutor executor) {
        super(executor);
        // Starts as true; seekDevice replaces it with the value WifiCommander detects.
        linkHasEcho     = true;
        // refreshConfig is final, so a subclass cannot override it while this constructor is still
        // running.
        refreshConfig();
    }


    /**
     * Reloads the settings and resets the active portal; in manual mode the portal is null when
     * the default address or port can't be used, so acquireLink then fails with "portal was null".
     */
    public final void refreshConfig() {
        config.reload();
        if(!"Manual".equalsIgnoreCase(config.getProperty("DiscoveryMode"))){
            isAutomaticMode = true;
            // acquireLink has no portal until buildPortalList finds one and the caller passes it
            // in.
            activePortal = null; //force re-discovery
        }else{
            isAutomaticMode = false;
            SocketAddress socketAddress = newSocketFromDefaults();
            activePortal = newPortal(socketAddress);
        }
    }

    /**
     * Returns null instead of throwing when the port is not a number or missing
     * (NumberFormatException), outside 0 to 65535 (IllegalArgumentException from
     * InetSocketAddress), or the host name can't be resolved.
     */
    private SocketAddress newSocketFromDefaults(){
            String addressName = config.getProperty("DefaultIpAddress");
            String portName    = config.getProperty("DefaultIpPort");
            try{
                int port           = Integer.parseInt(portName);
                final InetAddress address = InetAddress.getByName(addressName);
                return new InetSocketAddress(address, port);
            }catch(NumberFormatException ex){
                return null;
            }catch(IllegalArgumentException ex){
                return null;
            }catch(UnknownHostException ex){
                return null;
            }
    }

    /**
     * Listens up to 16500 ms for the module's broadcast; a timeout and any other network error
     * both give null, each with its own message on the display.
     */
    private SocketAddress newSocketFromHeartBeat(){

        try{
            return getBroadcast(16500);
        } catch (final SocketTimeoutException ex) {
            display.println("WiFi module is not broadcasting heartbeat");
            return null;
        }catch (IOException ex) {
            Logger.getLogger(NetworkLink.class.getName()).log(Level.SEVERE, null, ex);
            display.println("Unable to reach TCP/IP network on this computer");
            return null;
        }
    }

    private NetworkPortal newPortal(final SocketAddress socketAddress){
        if(socketAddress != null){
            // The portal's name is the address text, so two portals for the same address get the
            // same name.
            return new NetworkPortal(socketAddress, socketAddress.toString());
        }else{
            return null;
        }
    }

    /**
     * Rebuilds the portal list from the module's broadcast (in automatic mode)
     * and from the configured default address and port.
     */
    @Override
    public void buildPortalList(){
        // In automatic mode the broadcast address is added first and the configured default
        // second; nothing removes duplicates, so one address can be listed twice, and manual mode
        // skips the broadcast wait.
        portalList.clear();
        display.println("building... Network Portal List");
        if(isAutomaticMode){
            SocketAddress socketAddress = newSocketFromHeartBeat();
            if(socketAddress != null){
                portalList.add(newPortal(socketAddress));
            }
        }
        SocketAddress socketAddress = newSocketFromDefaults();
        if(socketAddress != null){
            portalList.add(newPortal(socketAddress));
        }
    }




    @Override
    public ErrorCode releaseLink(){
        // Stops the monitor first and waits for it to exit; the monitor's own exit path closes the
        // socket and nulls it, so the close below often finds socket already null.
        display.println("Network port is closing...");
        if(monitor != null){
            monitor.terminate();
        }

        outputStream = null;
        this.activePortal = null;
        try {
            if(socket != null){
                socket.close();
                socket = null;
            }
        } catch (final IOException ex) {
            socket = null;
            display.println("Network Socket threw exception when closing. \r\n" + ex);
        }
        // Returns null, which callers of acquireLink read as success, even when closing the socket
        // threw.
        isConnected = false;

        // Undoes the addDataListener(this) made in acquireLink.
        this.removeDataListener(this);
        display.println("Network port has shut down.");
        return null;
    }


    @Override
    public byte getBootUpdateCode(){
        return (byte)0x83;
    }

    @Override
    public Link.Type getType() {
        return Link.Type.NETWORK;
    }


    @Override
    public String toString() {
        return "Wifi Netowrk Link";
    }


    /**
     * Connects to the active portal and starts the monitor thread.
     *
     * @return null on success, otherwise an ErrorCode describing the failure
     */
    @Override
    public ErrorCode acquireLink(final Portal<?> newPortal) {

        // With debugWifi false this branch never runs, so every call reaches the normal connect
        // path.
        if (connectedOnce & debugWifi) {
            isConnected = true;
            return null;
        }else {
            connectedOnce = true;
        }
        // With the link held by acquireLock the existing connection is kept and newPortal is
        // ignored; without the lock the old connection is dropped and rebuilt.
        if (isConnected && acquireLock) {
            return null;
        }else if(isConnected){
            display.println("Warning: open called on Netowrk Port when already connected and not locked.  closing");
            // releaseLink clears the active portal, which a null argument reopens.
            final Portal<?> currentPortal = activePortal;
            releaseLink();
            activePortal = currentPortal;
        }

        // A null argument reconnects to whatever portal is already active.
        if(newPortal != null){
            setActivePortal(newPortal);
        }

        if(activePortal == null){
            return new ErrorCode("portal was null");
        }
        // The active portal must hold a SocketAddress, as every NetworkPortal built here does.
        final SocketAddress addr = (SocketAddress) activePortal.getPortal();
        setMessage(new PlusMessage());
        display.println("Connecting to Telescope at " + addr);
        try{
            // Any socket left from an earlier connection is closed before a new one replaces it.
            if(socket != null){
                socket.close();
            }
            socket = new Socket();
            // Waits at most 5000 ms for the TCP connection; a refused or timed-out connect returns
            // an ErrorCode instead of throwing.
            socket.connect(addr, 5000);
            // A 1 ms read timeout makes each monitor read end quickly with SocketTimeoutException
            // when no bytes are waiting.
            socket.setSoTimeout(1);
        }catch(final IOException ex){
            final String s = "Can't connect to port: " + addr + "\r\n";
            display.println(s);
            return new ErrorCode(s);
        }
        try{
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        }catch(final IOException ex){
            releaseLink();
            Logger.getLogger(NetworkLink.class.getName()).log(Level.SEVERE, null, ex);
            final String s = "\r\nError creating R or W \r\nMonitor log never started.\r\n";
            display.println(s);
            return new ErrorCode(s);
        }
        // Set before the monitor starts because sendData rejects any call while isConnected is
        // false.
        isConnected = true;
        addDataListener(this);
        monitor = new NetworkMonitor();
        monitorThreads.newThread(monitor).start();
        try {
            // sendData throws while the monitor is not running, so the first request has to wait
            // for the flag run sets.
            while (!monitor.isRunning) {
                Thread.sleep(10); //wait until the monitor thread is running before sending anything
            }
            display.println("Network connection Established...");
            // The reply to this first one-byte request reaches the listeners through the monitor;
            // this method does not read it.
            final Message request = new Rs232Message((byte)0x00);
            sendMessage(request);
            Thread.sleep(210);
        } catch (final InterruptedException interruptedException) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    @Override
    public long[] getMonitorList(){
        // Returns a copy of the 16 most recent poll timestamps, so the caller cannot change the
        // monitor's ring.
        return monitor.timeArray.clone();
    }

    @Override
    public int getMonitorIndex() {
        // The slot the next poll will write, always 0 to 15.
        return monitor.index;
    }

    /**
     * Polls with short sleeps and reads that wait at most 1 ms (the socket's timeout) instead of
     * blocking in read. A blocked socket read ignores Thread.interrupt, while the sleep lets
     * terminate stop the thread.
     */
    private class NetworkMonitor implements Runnable {

        /**
         * A read takes at most 1050 bytes, so a larger burst reaches the listeners across several
         * distributeLinkData calls.
         */
        private final int BUFFER_SIZE   = 1050;
        /**
         * Ring of the last 16 poll times, written by starvationCheck at index.
         */
        long[] timeArray    = new long[16];
        /**
         * Volatile because getMonitorIndex and getTimeRange read it from other threads.
         */
        volatile int index  = 0;
        long lastTime;
        /**
         * Volatile because acquireLink, sendData and terminate read it from other threads; run
         * sets it only after runningThread is stored.
         */
        volatile boolean isRunning;
        Thread runningThread;
               
        /**
         * Interrupts the poll loop only if it is running, then waits in 10 ms steps until run's
         * finally clears isRunning. If the waiting thread is itself interrupted, the flag is set
         * again and the loop goes on until the monitor has exited.
         */
        void terminate(){
            display.println("Network Monitor recieved termination request.  Sending Interrupt.");
            if(isRunning){
                runningThread.interrupt();
            }
            while(isRunning){
                try {
                    Thread.sleep(10);
                } catch (final InterruptedException ex) {
                    display.println("inttreupted while waiting for monitor to shut down");
                    Thread.currentThread().interrupt();
                }
            }
        }

        @Override
        public void run(){
            // Seeding lastTime makes the first starvationCheck measure from the thread's start.
            lastTime = System.currentTimeMillis();
            final byte[] data = new byte[BUFFER_SIZE];

            try{
                runningThread = Thread.currentThread();
                isRunning = true;
                display.println("Network Monitor is running...-------->>>>-------->>>>--------->>>>");
                // Each idle pass sleeps 10 ms and then waits at most 1 ms in read, so an idle link
                // is polled roughly every 11 ms. count stays 0 while reads time out, and a
                // positive count leaves the inner loop.
                while(true){
                    int count = 0;
                    do{
                        Thread.sleep(10); //so it consumes next to nothing while waiting for data
                        starvationCheck();
                        try{
                            count = inputStream.read(data, 0, BUFFER_SIZE);
                        }catch(final SocketTimeoutException ex){
                            // no data yet
                        }
                    }while(count == 0);

                    // available() stays 0 on a closed connection; only read sees its end.
                    if(count < 0){
                        // Caught by the IOException handler below, so the thread ends through the
                        // finally block like any other exit.
                        throw new EOFException("The WiFi module closed the connection.");
                    }
                    distributeLinkData(Arrays.copyOf(data,count)); // pass a copy to all the listeners.
                }
            }catch (final IOException ex) {
                display.println("Monitor thread for Network link recieved exception." + ex);
            }catch (final InterruptedException ex) {
                display.println("Netowrk monitor thread interrupted.");
            }catch (final RuntimeException ex) {
                // Captures the printed stack trace in a 10000-byte array so it can be shown
                // through display instead of standard error.
                final class StringStream extends OutputStream {
                    byte[] data = new byte[10000];
                    int count = 0;
                    @Override
                    public void write(final int b) throws IOException {
                        if(count < data.length){
                            data[count] = (byte)b;
                        }
                        count++;
                    }
                }
                final StringStream os = new StringStream();
                ex.printStackTrace(new PrintStream(os));
                final String s = new String(os.data, 0, os.count);
                display.println("Network Monitor RunTime Exception. " + ex +"\r\n" + s);
            }finally{
            // Every exit, whether by interrupt, end of stream, I/O error or runtime error, clears
            // isRunning (ending terminate's wait) and isConnected, then closes the socket.
            display.println("Netowrk monitor thread exits.....  <<<----------<<<<-----------<<<<-----");
            isRunning = false;
            isConnected = false;
                try {
                    // The field is nulled before close, so later checks of socket see null even if
                    // close throws.
                    final Socket tempSocket = socket;
                    socket = null;
                    if(tempSocket != null){
                        tempSocket.close();
                    }
                } catch (final IOException ex) {
                    socket = null;
                    display.println("Monitor thread unable to close socket. " + ex);
                }
            }
        }

        /**
         * Records the time of each poll and reports when more than 100ms passed since the previous one.
         */
        private void starvationCheck(){
            // Stores the poll time in the ring, and a gap over 100 ms from the previous poll is
            // reported.
            final long time = System.currentTimeMillis();
            timeArray[index] = time;
            index++;
            // Wraps the index within 0 to 15: after slot 15 is written, 16 & 0xf gives 0.
            index &= 0xf;
            final int deltaTime = (int)(time - lastTime);
            lastTime = time;
            if(deltaTime > 100){
                // The index shown has already moved past the slot just written.
                display.println("network monitor thread blocked " + deltaTime + "milliseconds at timeIndex = " + index);
            }
        }

        /**
         * Returns the timestamp in the slot after the current index rather than a length of time;
         * with index 15 it reads slot 0. It reads again if index changed during the read, so slot
         * and index come from one snapshot.
         */
        long getTimeRange(){
            int size;
            long firstTime;
            do{
                size = index;
                int firstIndex = size + 1;
                firstIndex &= 0xf;
                firstTime = timeArray[firstIndex];
            }while(size != index);
            return firstTime;
        }
    }


    @Override
    public int sendData(final byte[] data){
        // Each failed precondition, and any write error below, is reported as
        // IllegalStateException rather than an I/O exception.
        if(monitor == null){
            final String s = "sendData called with no network monitor.";
            this.display.println(s);
            throw new IllegalStateException(s);
        }
        if(!monitor.isRunning){
            final String s = "Call to send when monitor is not running";
            this.linkDisplay.println(s);
            throw new IllegalStateException(s);
        }
        if(!isConnected){
            final String s = "call to sendData when Link is not connected.";
            this.display.println(s);
            throw new IllegalStateException(s);
        }
        linkDisplay.println("Network data queueing....");
        try {
            // Writes on the caller's thread; the reply comes back only through the monitor thread
            // and the listeners.
            outputStream.write(data);
        } catch (final IOException ex) {
            final String s = "Unable to write to the Network Port";
            this.display.println(s);
            throw new IllegalStateException(s);
        }
        // Only the first 50 bytes are logged in hex; the return value is always 0.
        linkDisplay.println("Networkd data sent: " + data.length + "bytes: " + Hex.toHexString(data, 0 ,data.length < 50 ? data.length : 50));
        return 0;
    }

     @Override
     public boolean open(final Portal<?> portal) throws IllegalStateException{
         // Does nothing and always reports success; the socket is opened in acquireLink, so
         // seekDevice depends on an earlier acquireLink having set isConnected.
         return true; //this happens automatic at present
     }

    @Override
    public void close(){
        //NOP

    }

    @Override
    public Device seekDevice(final Portal<?> p) {
        // Compares by reference, so an equal portal that is not the active object is rejected.
        if(p != activePortal){
            throw new IllegalArgumentException("seekDevice called on unknown portal.");
        }
        open(p); //make sure we are connected to that portal
        if(!isConnected){
            display.println("seekDevice called when network link not acquired");
            return null;
        }
        final WifiCommander commander = new WifiCommander(display, this);
        try {
            // Message parsing is off while the commander exchanges plain text with the module; the
            // finally block turns it back on.
            enableMessageParsing(false);
            linkHasEcho = commander.detectEcho();
            display.println("linkHasEcho = " + linkHasEcho);
            Thread.sleep(100);
            // "$$$" should put the module into command mode, which it answers with "CMD".
            commander.command("$$$", "CMD");
            final int wifiType = commander.command("ver\r\n", "WiFly", "Celestron");
            // 0 (the first expected reply) gives a SkyQLink and 1 gives a WifiAccessory; any other
            // value returns null without saving the portal.
            if(wifiType == 0){
                display.println("Found SkyQLink module");
                saveActivePortal();
                return new SkyQLink(this, p);
            } else if(wifiType == 1){
                display.println("Found WiFi Accessory");
                saveActivePortal();
                return new WifiAccessory(this, p);
            } else {
                display.println("Found unkown device where WiFi module should be");
                return null;
            }
        } catch (final InterruptedException ex) {
            display.println("Interrupted while seeking WiFi module");
            Thread.currentThread().interrupt();
            return null;
        } finally {
            try {
                // The exit command is sent on every path, including after an unknown device or an
                // interrupt.
                commander.command("exit\r\n", "EXIT");
            } catch (final InterruptedException ex) {
                display.println("Interrupted while exitting command mode of WiFi module");
                Thread.currentThread().interrupt();
                enableMessageParsing(true);
                // A return in finally replaces the method's result, so an interrupt here gives
                // null even after a device was found.
                return null;
            }
            enableMessageParsing(true);
        }
    }

    void saveActivePortal() {
        // Only when UpdateDefaultsUponDiscovery is "true", ignoring case, does a found module's IP
        // address and port become the manual-mode defaults.
        if("True".equalsIgnoreCase(config.getProperty("UpdateDefaultsUponDiscovery"))){
            // The cast needs an InetSocketAddress, which is what both newSocketFromDefaults and
            // getBroadcast produce.
            final InetSocketAddress addr = (InetSocketAddress) activePortal.getPortal();
            final String ipAddress = addr.getAddress().getHostAddress();
            final String ipPort = Integer.toString(addr.getPort());
            config.setProperty("DefaultIpAddress", ipAddress);
            config.setProperty("DefaultIpPort", ipPort);
        }
    }
    
    private SocketAddress getBroadcast(final int timeOut) throws IOException, SocketTimeoutException {

            display.println("Waiting for WiFi module broadcast...");
            final byte[] buf = new byte[256];
            final DatagramPacket packet = new DatagramPacket(buf, buf.length);
            DatagramSocket dSocket = null;
        try {
            // Binds UDP port 55555; the finally block always closes it so a later discovery can
            // bind the port again.
            dSocket = new DatagramSocket(55555);
            long timeRemaining = timeOut;
            // A fixed deadline means ignored packets don't extend the wait: with timeOut 16500 and
            // a foreign packet at 4000 ms, the next receive waits 12500 ms.
            final long endTime = System.currentTimeMillis() + timeRemaining;
            do {
                dSocket.setSoTimeout((int)timeRemaining);
                dSocket.receive(packet);
                // The packet is accepted when its source port equals the big-endian 16-bit value
                // in payload bytes 8 and 9, and the sender's own address and port are returned.
                if(packet.getPort() == Unsigned.toIntBE(buf, 8, 2)) {
                    return packet.getSocketAddress();
                } else {
                    final String s = AsciiStrings.fromAsciiBytes(buf);
                    if(s.contains("Celestron")) {
                        final InetAddress address = packet.getAddress();
                        // Otherwise a payload containing "Celestron" gives the sender's address
                        // with port 2000.
                        return new InetSocketAddress(address, 2000);
                    }else{
                        display.println("Foreign broadcast packet");
                    }
                }
                timeRemaining = endTime - System.currentTimeMillis();
            }while(timeRemaining > 0);
            // Also reached when packets keep arriving but none is accepted before the deadline.
            throw new SocketTimeoutException("No broadcast message recieved");
        }finally{
            if(dSocket != null) {
                dSocket.close();
            }
        }
    }

}
