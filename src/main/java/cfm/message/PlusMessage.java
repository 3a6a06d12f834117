package cfm.message;

/**
 * A packet of the Plus protocol: length word, raw bytes and CRC (see PlusMessageParser).
 */
public class PlusMessage extends Message {

    private static final PlusMessageParser PARSER = new PlusMessageParser();

    public PlusMessage() {
        super();
        parser = PARSER;
    }

    public PlusMessage(byte[] rawData) {
        this(rawData, 0, rawData.length);
    }

    public PlusMessage(byte[] src, int offset, int length) {
        super(src, offset, length);
        parser = PARSER;
        build();
    }

    @Override
    public Message getNewMessage() {
        return new PlusMessage();
    }
}
