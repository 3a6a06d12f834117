package cfm.message;

import crc.Crc16;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import util.Unsigned;

/**
 * This class parses a Plus Protocol messages at a high level, including
 * checking for complete messages and checking the CRC.
 * <p/>
 * Note, that one can forward the parse function a Message object and it will parse it, set its error
 * messages, checksum, type, params, length, isValid.
 * <p/>
 * But, if one forwards the assemble() a Message object and a destination address, there's no rawData in it yet,
 * and the required bytes won't be created and filled in, the checksum, length, params, isValid, type, time error
 * will all be bogus.      For more completeness, include the same outputs for assemble as exist in parse
 * and a byte[] of raw message data (one without a length word or CRC) for input to assemble().
 */

public final class PlusMessageParser implements MessageParser {


    /**
     * The smallest packet has a two-byte length word, one type byte and a two-byte CRC.
     */
    public final static int MIN_INTERNAL_LENGTH = 5;
    public final static int MAX_INTERNAL_LENGTH = 5005;
    public final static int MAX_BUFFER_SIZE = 5010;

    private final Crc16 crc = new Crc16();

    @Override
    public void assemble(Message message) {
        message.data = build(message.rawData, 0, message.rawData.length);
    }

    private byte[] build(byte[] src, int offset, int length) {
        // For 3 raw bytes this gives a 7-byte packet whose length word is 07 00. The length counts
        // the whole packet, including itself and the CRC.
        byte[] retValue = new byte[length + MIN_INTERNAL_LENGTH - 1];
        ByteBuffer bb = ByteBuffer.wrap(retValue);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putShort((short) (length + MIN_INTERNAL_LENGTH - 1));                // two byte length for the internan length word
        bb.put(src, offset, length);
        bb.order(ByteOrder.BIG_ENDIAN);
        // The CRC covers the length word and the raw bytes and is written big-endian after them.
        // parse accepts the packet only when the CRC over all bytes, including these two, is zero.
        bb.putShort(crc.computeCrc(retValue, 0, length + 2));
        return retValue;
    }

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
        if (dataCount < 2) {            // must have a length word
            message.error = Message.INSUFFICIENT_DATA;
            return;
        }
        // The length word is little-endian with unsigned bytes; for example, 0x07, 0x00 gives 7.
        int internalLength = (Unsigned.toInt(message.data[0]) + 256 * Unsigned.toInt(message.data[1]));

        if ((internalLength < MIN_INTERNAL_LENGTH) || (internalLength > MAX_INTERNAL_LENGTH)) {    // unlikely transmission error or dropped bytes
            message.error = Message.INVALID_INTERNAL_LENGTH;
            message.length = internalLength;
            return;
        }
        // Unlike the AuxBus frame, the internal length here is the whole packet length.
        if (dataCount < internalLength) {
            message.error = Message.INSUFFICIENT_DATA;
            return;
        }
        if (dataCount > internalLength) {                // tackle here because it implies multiple messages
            message.error = Message.PACKET_SIZE_EXCEEDS_INTERNAL_LENGTH;
            return;
        }
        if (dataCount > MAX_BUFFER_SIZE) {
            message.error = Message.TOO_MUCH_DATA;
            return;
        }
        if (crc.computeCrc(message.data) != 0) {        // over the internal length bytes only

            message.error = Message.INVALID_CRC;
            return;
        }
        //  else, it's valid
        message.length = dataCount;
        message.type = message.data[2];
        message.checksum = Unsigned.toInt(message.data[dataCount - 1]) + 256 * Unsigned.toInt(message.data[dataCount - 2]);

        // rawData gets the type and params without the length word or CRC, which is the same input
        // assemble() takes.
        message.params = Arrays.copyOfRange(message.data, 3, dataCount - 2);
        message.rawData = Arrays.copyOfRange(message.data, 2, dataCount - 2);
        message.isValid = true;
        message.error = Message.NO_ERROR;
    }


}
