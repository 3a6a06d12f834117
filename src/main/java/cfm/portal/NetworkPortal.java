/*
 * A Portal holding a SocketAddress; NetworkLink builds these with the address text as the name.
 */
package cfm.portal;

import java.net.SocketAddress;

public class NetworkPortal extends AbstractPortal<SocketAddress>{

    NetworkPortal(final SocketAddress p, final String name){
        super(p, name);
    }

    @Override
    public Portal.PortalType getType() {
        return Portal.PortalType.NETWORK_PORT;
    }
}
