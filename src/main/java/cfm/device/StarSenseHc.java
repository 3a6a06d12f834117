/*
 * Hand control that installs StarSenseHcProgrammer and names itself after its link in toString.
 * The user picks the core-dump range: Internal gives 0x08000000 with length 0x080000, External
 * gives 0x64000000 with 0x400000, and a closed dialog gives null.
 */
package cfm.device;

import cfm.portal.Link;
import cfm.portal.Portal;

import javax.swing.JOptionPane;

public class StarSenseHc extends LinkingDevice{
    
    
    public StarSenseHc( Link lnk,  Portal<?> portal ) {
        super(lnk, portal);
        programmer = new StarSenseHcProgrammer(this);

    }

    @Override
    public String toString(){
        return "StarSense HC on " + link.toString();
    }
    
    @Override
    PlusDevice.CoreMap getCoreMap(){
        int n = requestMapFromUser();
        
        if(n == JOptionPane.YES_OPTION){
            return new PlusDevice.CoreMap(0x08000000, 0x080000);
        }else if(n == JOptionPane.NO_OPTION){
            return new PlusDevice.CoreMap(0x64000000, 0x400000);
        }else{
            return null;
        }        
    }
}
