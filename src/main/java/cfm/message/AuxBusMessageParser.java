package cfm.message;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import util.Unsigned;

/**
 * This class parses AuxBus packets into their component parts.
 */

public enum AuxBusMessageParser implements MessageParser {

    /**
     * The frame is a 0x3b start code, a length byte, then source, destination and raw data, then
     * one checksum byte. The length byte counts the bytes from the length byte up to, but not
     * including, the checksum.
     */
    INSTANCE;
    public final static int MIN_INTERNAL_LENGTH = 3;
    /**
     * 3 + 0x0a = 13 internal bytes at most, so a whole frame is at most 13 + 3 = 16 bytes.
     */
    public final static int MAX_INTERNAL_LENGTH = 3 + 0x0a;
    public final static int MAX_BUFFER_SIZE = MAX_INTERNAL_LENGTH + 3;


    /**
     * parses raw message data and sets its valid flag and error reason,
     * returns true only for valid packets.
     *
     * @param message
     * @return true for complete valid packets, false otherwise
     */
    @Override
    public boolean validate(Message message) {
        parse(message);
        return message.isValid;
    }


    @Override
    public void parse(Message message) {

        message.isValid = false;
        int dataCount = (message.data == null) ? 0 : message.data.length;
        if (dataCount < 2) {            // must have a length byte
            message.error = Message.INSUFFICIENT_DATA;
            return;
        }
        // Java bytes are signed, so length values from 0x80 upward read as negative and fail the
        // range check below.
        int internalLength = message.data[1];
        if (internalLength < MIN_INTERNAL_LENGTH || (internalLength > MAX_INTERNAL_LENGTH)) {
            message.error = Message.INVALID_INTERNAL_LENGTH;
            message.length = internalLength;
            return;
        }
        if (dataCount < internalLength + 3) {
            message.error = Message.INSUFFICIENT_DATA;
            return;
        }
        if (dataCount > internalLength + 3) {              // tackle here because it implies multiple messages
            message.error = Message.PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH;
            return;
        }
        if (dataCount > MAX_BUFFER_SIZE) {
            message.error = Message.TOO_MUCH_DATA;
            return;
        }
        // The sum runs from the length byte through the checksum byte. It is zero mod 256 only
        // when the checksum is the negated sum of the others. For example, a sum of 0x35 needs a
        // checksum of 0xCB, since 0x35 + 0xCB = 0x100.
        if (computeCheckSum(message.data, 1, dataCount) != 0) {                         // go over the internal length and check
            message.error = Message.INVALID_CRC;
            return;
        }
        //  else it's valid
        message.length = dataCount;
        // Index 0 is the start code, 1 the length, 2 the source and 3 the destination, so the type
        // is the first raw byte and the params run up to the checksum.
        message.type = message.data[4];
        message.checksum = message.data[dataCount - 1];
        message.params = Arrays.copyOfRange(message.data, 5, dataCount - 1);

        message.isValid = true;
        message.error = Message.NO_ERROR;
    }

    @Override
    public void assemble(Message message) {             // wrap raw data
        // For 4 raw bytes this gives a 9-byte frame whose length byte is 6.
        int length = message.rawData.length + MIN_INTERNAL_LENGTH + 2;
        message.data = new byte[length];
        ByteBuffer bb = ByteBuffer.wrap(message.data);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put((byte) 0x3b);
        bb.put((byte) (length - MIN_INTERNAL_LENGTH));                // excludes the start code, the length byte and the checksum
        bb.put((byte) message.source);
        bb.put((byte) message.destination);
        bb.put(message.rawData);
        // The last byte is still zero when this runs, so it sums only the length byte through the
        // raw data.
        bb.put(computeCheckSum(message.data, 1, length));                   // don't checksum the start code
    }

    /**
     * Sums data[offset] to data[last - 1] as unsigned values and returns the two's complement of
     * the sum, truncated to one byte. An empty range throws.
     */
    private byte computeCheckSum(byte[] data, int offset, int last) {
        if (last <= offset)
            throw new IllegalStateException("last is less than offset");
        int result = 0;
        for (int i = offset; i < last; i++) {
            result += Unsigned.toInt(data[i]);
        }
        result = -result;
        result &= 0xff;
        return (byte) result;
    }
}
