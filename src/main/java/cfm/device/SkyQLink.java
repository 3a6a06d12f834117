package cfm.device;

import cfm.portal.Link;
import cfm.portal.Portal;

/**
 * The SkyQLink WifiAccessory.
 */
public class SkyQLink extends WifiAccessory {

    public SkyQLink(Link link, Portal<?> portal) {
        super(link, portal);
    }
    
    /**
     * Returns a fixed display name; no other WifiAccessory behaviour is overridden here.
     */
    @Override
    public String getName(){
        return "SkyQLink";
    }

}
