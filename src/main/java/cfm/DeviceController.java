/*
 * Keeps one process-wide controller for finding and updating devices. The constructor loads the
 * link settings, creates three synchronized device lists that share one DeviceGuiUpdater, gives
 * the serial and network links their own executors, and shows the device window. seekAll is gated
 * by seekLatch; SeekTaskMonitor on the shared static executor runs the primary seek over the
 * configured link, and if any device was found SecondSeekTask on auxExecutor asks each primary
 * device to seek aux devices. finishSeeking then releases anyone blocked in awaitSeekTask.
 * programAll starts programming every device and posts a summary to the basic view through the
 * same shared executor.
 */
package cfm;

import cfm.device.Device;
import cfm.device.LinkingDevice;
import cfm.device.task.DeviceTask;
import cfm.device.task.SeekPrimaryTask;
import cfm.portal.NetworkLink;
import cfm.portal.Portal;
import cfm.portal.SerialLink;
import cfm.viewer.TextViewerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.swing.JOptionPane;

import org.jdesktop.application.ResourceMap;

/**
 * Singleton that owns the serial and network links, the device lists and the
 * executors used to seek and update devices.
 */
public enum DeviceController {
    
    INSTANCE;
    
    //creates a seperate executor...
    private static final PersistentExecutor executor = new PersistentExecutor(1,1,5,
            new NamedThreadFactory("Device_Controller",true));
    /**
     * These three executors each serve one path: serialExecutor is handed to serialLink,
     * wifiExecutor to networkLink, and auxExecutor runs the second seek stage.
     */
    private final PersistentExecutor serialExecutor;
    private final PersistentExecutor auxExecutor;
    private final PersistentExecutor wifiExecutor;
    
    final SerialLink serialLink;
    final NetworkLink networkLink;
    final List<Device> serialDevices; //serial devices
    final List<Device> auxDevices;   //devices that need aux links
    final List<Device> networkDevices; //wifi devices
    /**
     * Link settings; its ConnectionType entry picks the link for the primary seek, and the
     * connectivity dialog is given this same object.
     */
    final FileProperties config;
    private ConnectivityDialog connectivityDialog;
    
    /**
     * Starts at count zero, so the first seekAll is allowed and awaitSeekTask returns at once
     * before any seek has run; seekAll replaces it with a count-one latch that finishSeeking drops
     * back to zero.
     */
    private CountDownLatch seekLatch = new CountDownLatch(0);
    private final DeviceDisplay deviceDisplay = new DeviceDisplay();
    /**
     * Shared by all three device lists; its scheduleUpdate queues a redraw of deviceDisplay on the
     * Swing event thread.
     */
    private final GuiUpdater<Device> guiUpdater = new DeviceGuiUpdater(deviceDisplay);
    
    
    /**
     * Runs while INSTANCE is being created, before the static executor declared after INSTANCE is
     * assigned, so nothing here may call execute. Instance field initializers such as
     * deviceDisplay and guiUpdater have already run, which the GuiList wrappers below rely on.
     */
    private DeviceController() {
        config = new FileProperties("linkConfig.ini","cfm/resources/linkConfig");
        serialDevices = Collections.synchronizedList(new GuiList<Device>(guiUpdater));
        auxDevices = Collections.synchronizedList(new GuiList<Device>(guiUpdater));
        networkDevices = Collections.synchronizedList(new GuiList<Device>(guiUpdater));
        serialExecutor = new PersistentExecutor(new NamedThreadFactory("Serial_Exec",false));
        auxExecutor = new PersistentExecutor(new NamedThreadFactory("AuxBus_Exec",false));
        wifiExecutor = new PersistentExecutor(new NamedThreadFactory("Wifi_Exec",false));
        serialLink = new SerialLink(serialExecutor);
        networkLink = new NetworkLink(wifiExecutor);
        deviceDisplay.setVisible(true);
    }

    public static DeviceController getInstance(){
        return INSTANCE;
    }

    public void refreshDeviceDisplay(){
        deviceDisplay.receiveEvent();
    }
    
    /** Starts programming every known device, then reports the overall result on the basic view. */
    void programAll(){
        // Both lists are snapshots, so devices found by a seek during programming are left out;
        // the loop covers aux devices first, then serial and network ones.
        final List<Device> primaryDevices = getPrimaryDevices();
        final List<Device> deviceList = getSecondaryDevices();
        deviceList.addAll(primaryDevices);
        try{
            for(Device device : deviceList){
                // A device whose link already reports connected is treated as busy and skipped,
                // and its status stays as it was for the summary below.
                if(device.getLink().isConnected()){
                    MasterTask.getInstance().getDisplay().println(
                            device.getClass().getSimpleName()+"; is already busy.  Can't start update.");
                } else {
                    device.programDevice();
                }
                // Thread.interrupted clears the flag, so it is set again before the break to keep
                // the interrupt visible to the caller.
                if(Thread.interrupted()){
                    MasterTask.getInstance().getDisplay().println(
                            "Global update interrupted. Some devices may not have started");
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        } finally {
            // Sits in finally so the summary is posted and the buttons are re-enabled even after
            // an interrupt or an exception from programDevice; it runs later on the shared
            // executor, not on this thread.
            execute(new Runnable(){public void run(){
                for(Device d : primaryDevices){
                    d.reset((byte)0);
                }
                BasicView basicView = MasterTask.getBasicView();
                ResourceMap resourceMap = MasterTask.resourceMap;
                Device failedDevice = null;
                // Primary devices are reset before any status is read. The first device not in
                // UPDATE_COMPLETED or UP_TO_DATE is reported: with aux device A completed and
                // serial device B in any other status, B is named. An empty list counts as all up
                // to date.
                for(Device d : deviceList){
                    Device.Status status = d.getStatus();
                    if(status != Device.Status.UPDATE_COMPLETED && status != Device.Status.UP_TO_DATE){
                        failedDevice = d;
                        break;
                    }
                }
                //if all devices were successful then tell the user so
                if(failedDevice == null){
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("successIcon.icon"));
                    basicView.taskTextLabel.setText("All your devices are up to date");
                } else { //else signal failure
                    basicView.taskIconLabel.setIcon(resourceMap.getIcon("errorIcon.icon"));
                    basicView.taskTextLabel.setText(failedDevice.getName()+" did not update successfully.");
                }
                basicView.enableSeekDevicesAction(true);
                basicView.enableUpdateAction(true);
            }});
        }
    }

    private DeviceTask getPrimarySeekTask(){
        String option = config.getProperty("ConnectionType");
        DeviceTask seekTask;
        // Only a ConnectionType of Serial, in any letter case, picks the serial link; any other
        // value, including null because equalsIgnoreCase(null) is false, picks the network link.
        if("Serial".equalsIgnoreCase(option)){
            seekTask = new SeekPrimaryTask(serialLink, serialDevices);
        } else {
            seekTask = new SeekPrimaryTask(networkLink, networkDevices);
        }
        return seekTask;
    }

    
    /**
     * Clears the device list and schedules a new seek, unless one is
     * already in progress.
     */
    void seekAll(){
        // The check and the latch replacement happen under one lock, so two concurrent calls
        // cannot both start a seek.
        synchronized(this){
            long count = seekLatch.getCount();
            if(count != 0){
                MasterTask.getInstance().getDisplay().println("seek called while seeking in progress.  New task not scheuduled");
                return;
            } else {
                this.seekLatch = new CountDownLatch(1);
            }
        }
        
        MasterTask.getBasicView().enableSeekDevicesAction(false);
        MasterTask.getBasicView().enableUpdateAction(false);
        deviceDisplay.toFront();
        // The lists are emptied on the caller thread before the seek is queued, so every seek
        // starts from empty lists.
        clearDeviceList();
        execute(new SeekTaskMonitor());
    }
    /**
     * Must run on every way a seek ends; if skipped, the latch stays at one, every later seekAll
     * is refused and awaitSeekTask blocks forever. cleanUpSeekAll gets the count before any waiter
     * is released.
     */
    private void finishSeeking(){
        MasterTask.getInstance().cleanUpSeekAll(deviceCount());
        seekLatch.countDown();
    }
    
    private class SeekTaskMonitor implements Runnable {
        public void run(){
            // Runs on the shared executor and holds it in get until the first stage ends.
            DeviceTask seekTask = getPrimarySeekTask();
            seekTask.execute();
            try{
                MasterTask.getInstance().getDisplay().println("Device Controller awaiting seek task stage one in thread: "+Thread.currentThread().getName());
                seekTask.get();
            } catch(InterruptedException ex){
                finishSeeking();
                return;
            } catch(ExecutionException ex){
                finishSeeking();
                return;
            }
            // The second stage goes to auxExecutor, which frees this thread and leaves
            // finishSeeking to SecondSeekTask.
            if(deviceCount() != 0){
                MasterTask.getInstance().getDisplay().println("Scheduling Second stage seek...");
                SecondSeekTask sst = new SecondSeekTask();
                auxExecutor.execute(sst);
            } else {
                finishSeeking();
            }
        }
    }
    
    /** counts the devices in all device lists */
    int deviceCount(){
        // The three sizes are read one after another, not under a common lock.
        return (networkDevices.size()+serialDevices.size()+auxDevices.size());
    }

    /** Blocks until the current seek has finished, then returns the number of devices found */
    int awaitSeekTask() throws InterruptedException {
        seekLatch.await(); //no timeout
        return deviceCount();
    }
    
    /** Serial and network devices */
    private List<Device> getPrimaryDevices(){
        // Copies serial then network devices into a new list, so callers can add to or iterate the
        // result without touching the live lists.
        List<Device> copy = new ArrayList<Device>(serialDevices);
        copy.addAll(networkDevices);
        return Collections.synchronizedList(copy);
    }

    /** Devices found on the aux bus */
    private List<Device> getSecondaryDevices(){
        return Collections.synchronizedList(new ArrayList<Device>(auxDevices));
    }
    
    /** Get a new copy of the device list.  The copy does not follow later changes.
     * @return Device List in order of Serial then network then AUX
     */
    List<Device> getDeviceList(){
        // Order is serial, network, aux; DeviceDisplay and selectDevice show devices in this
        // order.
        List<Device> copy = getPrimaryDevices();
        copy.addAll(getSecondaryDevices());
        return copy;
    }
    
    private void clearDeviceList(){
        auxDevices.clear();
        serialDevices.clear();
        networkDevices.clear();
        // Redraws explicitly once all three lists are empty.
        deviceDisplay.receiveEvent();
    }

    private class SecondSeekTask implements Runnable {
        /**
         * Fetched when the task is created, on the thread running SeekTaskMonitor.
         */
        final TextViewerInterface display = MasterTask.getInstance().getDisplay();
        public void run(){
            display.println("begin second seek stage in thread: "+Thread.currentThread().getName());
            List<Device> devices = getPrimaryDevices();
            for(Device d : devices){
                // Each primary device supplies its own aux seek task and is given the live
                // auxDevices list; a null task is skipped.
                DeviceTask task = d.getSeekAuxDeviceTask(auxDevices);
                display.println("Device: "+d+" provided task: "+task);
                if(task != null){
                    task.execute();
                    try {
                        task.get();
                    } catch(InterruptedException ex){
                        display.println("Secondary Seek through PTE was interrupted!  Exiting early.");
                        Thread.currentThread().interrupt();
                        break;
                    } catch (ExecutionException ex){
                        display.println("Secondary SeekPlusTask generated an exception!"+ ex);
                    } finally {
                        display.println("finished seeking devices on "+d);
                    }
                }
            }
            // Reached whether the loop ends normally or by break, so the latch is released either
            // way.
            finishSeeking();
        }
    }

    public static void execute(Runnable task){
        executor.execute(task);
    }

    void terminate(){
        executor.terminate();
        auxExecutor.terminate();
        // Every device in serialDevices must be a LinkingDevice, or the cast throws
        // ClassCastException before the links are released. Each link is released before it is
        // terminated.
        for(Device d : serialDevices){
            ((LinkingDevice)d).terminate();
        }
        serialLink.releaseLink();
        networkLink.releaseLink();
        serialLink.terminate();
        networkLink.terminate();
        // Lists are cleared after the links are shut down; this also redraws the display just
        // before it is disposed.
        clearDeviceList();
        deviceDisplay.dispose();
        if(connectivityDialog!=null){
            connectivityDialog.dispose();
        }
    }
    
    void cancelAll(){
        executor.cancelAll();
        serialLink.cancelAll();
        networkLink.cancelAll();
    }
    
    void debug(){
        // Builds the portal list, then acquires and releases the first portal; with no portals it
        // returns without touching the link.
        networkLink.buildPortalList();
        List<Portal<?>> list = networkLink.getPortals();
        if(list.size() ==0){return;}
        networkLink.acquireLink(list.get(0));
        networkLink.releaseLink();
    }
    

    void showConnectivityDialog(){
        // Created on first use and reused afterwards; terminate disposes it.
        if(connectivityDialog==null){
            connectivityDialog = new ConnectivityDialog(config);
        }
        connectivityDialog.display();
    }
    
    /** reloads the link configuration of both links */
    void updateConnectivity(){
        networkLink.refreshConfig();
        serialLink.refreshConfig();
    }

   public Device selectDevice(){
       List<Device> list = getDeviceList();
       // Returns null when there are no devices; the dialog preselects the first device and
       // returns null if the user cancels.
       if(list.size() < 1) return null;
       Device[] devices = list.toArray(new Device[0]);
       return (Device)JOptionPane.showInputDialog(null,"Please select device",
               "Select a device from the list", JOptionPane.QUESTION_MESSAGE,null,devices,devices[0]);
   }
}
