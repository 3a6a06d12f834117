package cfm.portal;

import purejavacomm.CommPortIdentifier;

/**
 * Portal holding a serial port of this computer.
 */
public class SerialPortal extends AbstractPortal<CommPortIdentifier> {

    public SerialPortal(CommPortIdentifier port, String name) {
        super(port, name);
    }

    @Override
    public PortalType getType() {
        return PortalType.SERIAL_PORT;
    }
}
