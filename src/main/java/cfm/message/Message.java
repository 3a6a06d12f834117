package cfm.message;

import java.util.Arrays;

import util.ErrorCode;
import util.Hex;

/**
 * A class to convert a device message byte array to its constituent parts shared by
 * all messages.
 * <p/>
 * On creation of an empty class the valid flag is set false, and the error reason set to
 * insufficient data.  Appending data several times will slice up the data it contains
 * until a valid packet is reached.
 *
 */
public abstract class Message {
    /**
     * Every new message starts out using Rs232MessageParser; subclasses may replace it.
     */
    MessageParser parser;

    public static final String INSUFFICIENT_DATA = "Packet has insufficient data";
    public static final String INVALID_INTERNAL_LENGTH = "Parser Error: Packet's internal length <5 or > 5005";
    public static final String PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH = "Packet size exceeds its internal length";
    public static final String TOO_MUCH_DATA = "Packet size exceeds 5010 bytes";
    public static final String INVALID_CRC = "Packet has invalid CRC";

    /**
     * A null error means the last parse gave a valid packet; appendData relies on null as "no
     * error".
     */
    public static final String NO_ERROR = null;
    /**
     * Bytes that arrive more than this many milliseconds after the previous append start a new
     * packet.
     */
    private int dataTimeout = 200;  //msec timeout at which to expect the next byte

    byte[] rawData = null;
    byte[] data = null;
    public byte[] oldData = null;
    public byte[] params;
    public int length;
    public int source = 0x20;
    public int destination = 0x10;
    public int type;
    public int checksum;
    public long time = 0;
    public String error;
    public boolean isValid = false;

    public abstract Message getNewMessage();

    public Message setDestination(int dest) {
        this.destination = dest;
        return this;
    }

    public Message setSource(int src) {
        this.source = src;
        return this;
    }

    Message() {
        time = System.currentTimeMillis();
        data = new byte[0];
        rawData = new byte[0];
        isValid = false;
        error = INSUFFICIENT_DATA;
        parser = Rs232MessageParser.INSTANCE;
    }

    /**
     * create a message from raw, unwrapped data from offset to offset + length
     *
     * @param src
     * @param offset
     * @param length
     */
    Message(byte[] src, int offset, int length) {
        // copyOfRange pads with zeros when offset + length runs past the end of src. A null src
        // leaves rawData empty.
        this();
        if (src != null) {
            rawData = Arrays.copyOfRange(src, offset, offset + length);
        }
    }

    /**
     * prepares message data for output over a communications link
     */
    void build() {
        parser.assemble(this);
    }

    /**
     * parses raw message data and sets its valid flag and error reason,
     */
    void parse() {
        parser.parse(this);
    }

    public byte[] getData() {
        return data;
    }

    /**
     * accumulates data, as necessary, until the message is valid (complete).        A new, empty message will
     * expect insufficient data and will accumulate it as it arrives.
     */

    public ErrorCode appendData(byte[] newData) {
        long currentTime = System.currentTimeMillis();
        // Once a message is complete it takes no more bytes; the caller has to start a new
        // message.
        if (isValid) {
            throw new IllegalStateException("adding data to a valid message");
        }
        if (newData == null) {
            throw new NullPointerException("do not append null");
        } else if (newData.length == 0) {
            // An empty array changes nothing. It does not parse or refresh the timestamp, and only
            // reports the current error.
            return ErrorCode.getErrorFromString(error);
        }
        // delete old stale data on its timeout or if the description of the new bytes explicitly forces it.
        if ((currentTime - time > dataTimeout) || ((error != null) && !error.equals(Message.INSUFFICIENT_DATA))) {
            oldData = data;        // save it for diagnostics
            error = null;
            data = null;
        }
        time = currentTime;
        if (data == null) {                // all turds of old packets will come this way
            // The caller's array is kept itself, not copied, so the caller must not change it
            // afterwards.
            data = newData;
        } else if (data.length == 0) {    //  delete leading empty packets
            data = newData;
        } else {                        // append the old data and new data
            int oldLength = data.length;
            data = Arrays.copyOf(data, oldLength + newData.length);
            System.arraycopy(newData, 0, data, oldLength, newData.length);
        }
        parse();                // always parse it whether it's new or augmented.
        return ErrorCode.getErrorFromString(error);
    }

    public byte[] getParameters() {
        if (isValid) return params;
        else return null;
    }

    public Message getCopy() {
        Message result = getNewMessage();
        // Assumes data and rawData are non-null, which the constructors and appendData keep true.
        result.data = Arrays.copyOf(data, data.length);
        result.rawData = Arrays.copyOf(rawData, rawData.length);
        if (oldData != null)
            result.oldData = Arrays.copyOf(oldData, oldData.length);
        if (params != null)
            result.params = Arrays.copyOf(params, params.length);
        result.length = this.length;
        result.source = this.source;
        result.destination = this.destination;
        result.type = this.type;
        result.checksum = this.checksum;
        result.time = this.time;
        result.error = error;        // immutable
        result.isValid = this.isValid;
        result.dataTimeout = this.dataTimeout;
        return result;
    }


    /**
     * return true if this message and the given one have the same data
     *
     * @param message
     * @return boolean equal, true or false
     */
    public boolean equals(Message message) {
        // This overloads equals rather than overriding equals(Object), so collections and
        // equals(Object) callers do not use it.
        if (message == null) {
            return false;
        }
        byte[] otherData = message.getData();
        if (otherData == null) {
            return false;
        }
        return Arrays.equals(this.data, otherData);
    }

    public String toString() {
        if (data == null || data.length == 0) return "<empty message>";
        return Hex.toHexString(data);
    }

    public String toString(int maxLength) {
        String current = toString();
        // Longer text is cut to maxLength - 1 characters; for example, a limit of 60 gives at most
        // 59.
        return (current.length() >= maxLength) ?
                current.substring(0, maxLength - 1) :
                current;
    }
}
