/*
 * A Message that uses the shared AuxBusMessageParser. The second constructor takes all of the
 * given bytes plus a destination and builds the message at once.
 */
package cfm.message;

/**
 * A frame on the aux bus (see AuxBusMessageParser).
 */
public class AuxBusMessage extends Message {

    public AuxBusMessage() {
        super();
        parser = AuxBusMessageParser.INSTANCE;
    }

    public AuxBusMessage(byte[] data, int destination) {
        super(data, 0, data.length);
        parser = AuxBusMessageParser.INSTANCE;
        this.destination = destination;
        build();
    }

    @Override
    public Message getNewMessage() {
        // Gives an empty message of the same kind, with the aux parser already set.
        return new AuxBusMessage();
    }
}
