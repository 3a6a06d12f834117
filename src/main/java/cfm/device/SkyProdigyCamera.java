/*
 * Camera on the AUX bus that installs SkyProdigyCameraProgrammer, reports that it needs no small
 * packets, and dumps core from a fixed range of 0x040000 bytes at 0x8000000.
 */
package cfm.device;

import cfm.portal.AuxBusCommander;
import cfm.portal.Link;
import cfm.portal.Portal;

public class SkyProdigyCamera extends AuxBusDevice{
    
    
    public SkyProdigyCamera( Link lnk,  Portal<?> portal, AuxBusCommander auxCommander ) {
        super(lnk, portal, auxCommander);
        programmer = new SkyProdigyCameraProgrammer(this);
        

    }

    @Override    
    public boolean requiresSmallPackets(){
        return false;
    }        
    
    @Override
    PlusDevice.CoreMap getCoreMap(){
        return new PlusDevice.CoreMap(0x8000000, 0x040000);
    }

}
