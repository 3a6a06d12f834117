package cfm.message;

/**
 * Raw bytes sent as they are, such as the boot byte a hand control takes at 9600 baud.
 */
public class Rs232Message extends Message {

    public Rs232Message() {
        super();
    }

    public Rs232Message(byte value) {
        super(new byte[]{value}, 0, 1);
        build();
    }

    @Override
    public Message getNewMessage() {
        return new Rs232Message();
    }
}
