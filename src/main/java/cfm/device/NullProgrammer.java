package cfm.device;

import util.ErrorCode;

/**
 * NullProgrammer is intended for use with WifiAccessory Device implementations, 
 * since they do not support firmware updates.
 * 
 */
public class NullProgrammer implements Programmer{
    
    /**
     * Intended for use with WifiAccessory Device implementations, 
     * since they do not support firmware updates.
     * @return null 
     */
    @Override
    public ErrorCode program(){
        // Leaves the device status untouched, unlike the SkyProdigy programmers, which mark
        // UPDATE_COMPLETED.
        return null;
    }
    
    @Override
    public String getName(){
        // This name is shown for every device that uses this programmer.
        return "WiFi accessory";
    }
    
    
}
