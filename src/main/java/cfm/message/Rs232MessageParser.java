/*
 * Parses a message with no framing: the whole data array is taken as one valid message.
 */
package cfm.message;

import java.util.Arrays;

/**
 * Raw bytes with no framing: whatever arrived is one valid message.
 */
public enum Rs232MessageParser implements MessageParser {

    INSTANCE;

    @Override
    public void parse(Message message) {
        // A null or empty array is reported as INSUFFICIENT_DATA, and the other fields are left as
        // they were.
        if (message.data == null || message.data.length == 0) {
            message.isValid = false;
            message.error = Message.INSUFFICIENT_DATA;
            return;
        }
        message.length = message.data.length;
        // The first byte is the type and the bytes after it are the params. For data {0x41, 1, 2},
        // type is 0x41, params is {1, 2} and length is 3.
        message.type = message.data[0];
        message.rawData = Arrays.copyOf(message.data, message.data.length);
        message.params = Arrays.copyOfRange(message.data, 1, message.data.length);
        message.isValid = true;
        message.error = Message.NO_ERROR;
    }

    @Override
    public boolean validate(Message message) {
        parse(message);
        return message.isValid;
    }

    @Override
    public void assemble(Message message) {
        // Sends a copy of rawData, so later changes to data do not reach rawData.
        message.data = Arrays.copyOf(message.rawData, message.rawData.length);
    }
}
