package cfm.message;

/**
 * Frames a message's raw bytes for sending and parses received bytes back into it.
 */
public interface MessageParser {

    /** Sets the message's fields, valid flag and error from its data. */
    void parse(Message message);

    /** Parses the message and tells whether it holds one complete, valid packet. */
    boolean validate(Message message);

    /** Builds the message's data, ready to send, from its raw bytes. */
    void assemble(Message message);
}
