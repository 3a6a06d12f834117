package cfm.device.task;

import cfm.MasterTask;
import cfm.device.Device;
import cfm.portal.Link;
import cfm.portal.Portal;
import cfm.viewer.MultiViewer;

import java.util.List;

import util.ErrorCode;

/*
 * this task is responsible for looking for the HC in all port that it supports.
 * It execute the different tests (and possible class constructors) that
 * will return a Device Object.
 */
public class SeekPrimaryTask extends PlusTask<ErrorCode, Integer>{

    List<Device> deviceList;
    Boolean deviceFound =false;
    // this task is used to attempt to disocover a devic on one port.
    public SeekPrimaryTask(Link link,  List<Device> deviceList) {
        this.link = link;
        this.deviceList = deviceList;
        display = new MultiViewer(MasterTask.getInstance().getDisplay());
    }

    @Override
    protected ErrorCode doInBackground() throws Exception{
        display.println("Attempting to seek Device on "+link);
        // Seeking on a link that is already connected is refused.
        if (link.isConnected()){
            return new ErrorCode("Link is previously connected. Aborting operation.");
        }
        // A device found on the last used portal ends the search before the portal list is built.
        if (checkLastPortal()){
            return null;
        }

        link.buildPortalList();
        List<Portal<?>> portalList  =  link.getPortals();
        if (portalList.isEmpty()){
            String retValue = "No Portals found on:"+link;
            display.println(retValue);
            return  new ErrorCode(retValue);
        }
        display.println("Found " + portalList.size() + " Portals.");
        for(Portal<?> p : portalList) {
            // now we have both the portal list and a possible last use portal.
           if (this.isCancelled() ){
                String s = "Seek Task canceleed. Some ports untested.";
                display.println(s);
                return  new ErrorCode(s);
           }
           // error is a field, also written by checkLastPortal.
           error= testPortal(p);
           if (error==null){
                // A primary device stops the search. Otherwise every portal is tested and any
                // devices found build up in deviceList.
                if (isPrimaryDevice()){
                    return null;
                }
           }
           else{
             display.println("No Device found on portal:  "+p+" : " + error.toString());
           }
           //TODO error reporting if nothing found or HC found after AUX Error
        }
        //argument would be better if it was based on # of devices found.
        if (!deviceFound){
            String  retValue = "Found " + portalList.size() +" "+link.getType() + "port(s) but no hand control!";
            display.println(retValue);
            return  new ErrorCode(retValue);
        }
        return null;
    }


    //This only should find devices, not use them.
    //if a device is found on the last used portal, we can stop searching and
    //this returns true. Otherwise return false.
    boolean checkLastPortal() {

        Portal lastPortal = link.getActivePortal();
        if (lastPortal == null){
            return false;
        }
        error = testPortal( lastPortal );
        if (error==null){
            return true;
        }
        display.println("No Device found on last portal."+error.toString());
        return  false;
       
    }

    //if there is a "primary" device, i.e. we can stop searching once it is found
    //this returns true. Subclasses return false to keep searching.
    boolean isPrimaryDevice(){
        return true;
    }

    /**
     * this function will test the portal for every known device type that can be
     * started on this link instance.
     */
    private ErrorCode testPortal(Portal<?> p) {

        ErrorCode   result=null;
        display.println( "testing "+p+": " );
        try{

            // An already connected link is used as it is, with no new acquire.
            if (link.isConnected()){
                //link already acquired, nothing to do.
            }
            else{
               result = link.acquireLink(p);
            }
            if (result!= null){
                 result.add("unable to acquire Link for portal: "+p);
                 return  result;
            }
            result = seekDevice(p);
        }
        catch(RuntimeException e){
            // The link is released before the exception is rethrown, so a failed test does not
            // leave it held.
            link.releaseLink();
            throw e;
        }

        // released here unless a subclass keeps the link.
        optionalRelease();

        return result;
    }
    /** from an already verified portal,  find device on that port.
     */
    ErrorCode seekDevice(Portal<?> p){
        try{
            // always need to open outside of acquire.
            link.open(p);
            Device newDevice = link.seekDevice(p);
            if (newDevice==null){
                return link.getSeekError();
            }
            deviceList.add(newDevice);
            deviceFound=true;
        }
        finally{
            link.close();
        }
        // A device already added to the list stays there even if this returns a seek error.
        return link.getSeekError();
    }

    void optionalRelease(){
        // By default the link is released after each portal test.
        link.releaseLink();
    }

    private void updateGui(Device newDevice){
    }


    @Override
    protected void finish(){
        if (!deviceFound){
        }
    }

}
