package cfm.device.task;

import cfm.device.Device;
import cfm.portal.Link;

import java.util.List;

import util.ErrorCode;

public class SeekAuxBusTask extends SeekPrimaryTask{



    public   SeekAuxBusTask(Link link, List<Device> deviceList){
        super(link, deviceList);
    }


    @Override
    protected ErrorCode doInBackground() throws Exception{
        // super refuses a link that another user has already connected, and leaves it to them.
        boolean connectedByAnother = link.isConnected();
        ErrorCode result =  super.doInBackground();
        // optionalRelease does nothing here, so the link stays held across all portals and is
        // released once, here.
        if (!connectedByAnother) {
            link.releaseLink();
        }
        return result;
    }



   /**
    * AUX bus does not have a previous portal.
    */
    @Override
    boolean checkLastPortal() {
        return false;
    }


    //over ridden so the search goes on when multiple devices
    // are expected to be found.
    @Override
    boolean isPrimaryDevice(){
        // Returning false keeps every portal tested, even after a device is found.
        return false;
    }

    @Override
    void optionalRelease(){
    }

    @Override
    protected void finish() {
    }

}
