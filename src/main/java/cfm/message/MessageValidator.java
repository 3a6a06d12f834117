package cfm.message;

/**
 * Tells whether a reply is the one that was asked for.
 */
public interface MessageValidator {

    boolean validate(Message message);
}
