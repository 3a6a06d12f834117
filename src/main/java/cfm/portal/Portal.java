package cfm.portal;

/**
 * A place on a link where a device may answer: a serial port, a network address or an aux bus
 * address.
 */
public interface Portal<P> {

    enum PortalType {
        SERIAL_PORT, NETWORK_PORT, HC_PTE
    }

    P getPortal();

    String getName();

    PortalType getType();
}
