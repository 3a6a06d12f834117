/*
 * Programmer for the hand control that installs nothing: program prints that no updates exist,
 * sets UPDATE_COMPLETED on the PlusDevice and returns null.
 */
package cfm.device;

import cfm.MasterTask;

import util.ErrorCode;

public class SkyProdigyProgrammer implements Programmer {

    private final PlusDevice device;
    
    
    public SkyProdigyProgrammer(PlusDevice device){
        
        this.device= device;
        
    }
    @Override
    public String getName(){
        return "SkyProdigy";
    }
    @Override
    public ErrorCode program(){

        MasterTask.getInstance().getDisplay().println("SkyProdigy hand control has no available updates.  "
                + "Programmer ends without background task");
        device.setStatus(Device.Status.UPDATE_COMPLETED);
        return null;
    }
    
}
