/*
 * Turns a device-list change into a Swing update. scheduleUpdate queues an UpdateTask on the event
 * thread, which redraws the DeviceDisplay and shows the device's name, the found-device messages
 * and a success icon on the basic view.
 */
package cfm;

import cfm.device.Device;

import javax.swing.SwingUtilities;

public class DeviceGuiUpdater implements GuiUpdater<Device> {
    final DeviceDisplay display;
    
    public DeviceGuiUpdater(DeviceDisplay display){
        this.display = display;
    }
    
    @Override
    public <T> void scheduleUpdate(T device){
        // The cast runs on the caller's thread before queuing, so a non-Device argument throws
        // ClassCastException there.
        SwingUtilities.invokeLater( new UpdateTask((Device)device));
    }
    
    private class UpdateTask implements Runnable {
        final Device newDevice;
        public UpdateTask(Device element){
            newDevice = element;
        }
        
        public void run(){
            /*
             * refresh the device list and show the found device
             * as a success on the basic view
             */
            display.receiveEvent();
            BasicView basicView = MasterTask.getBasicView();
            String deviceName = newDevice.getName();
            basicView.deviceTextLabel.setText(deviceName+"  :  "
                        +MasterTask.getBasicViewBundle().getString("DEVICE_ID_SUCESS") +" . . . "
                        +MasterTask.getBasicViewBundle().getString("SEEKING_COMPATIBLE_TELESCOPES...") );
            basicView.deviceIconLabel.setIcon(MasterTask.resourceMap.getIcon("deviceIconLabel_success.icon"));    
        }
    }
}
