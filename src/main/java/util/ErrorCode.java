package util;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of error messages. A task or link returns one to report what went wrong; null means no
 * error.
 */
public class ErrorCode {

    private final List<String> messages = new ArrayList<String>();

    public ErrorCode() {
    }

    public ErrorCode(String message) {
        add(message);
    }

    public void add(String message) {
        messages.add(message);
    }

    public void add(ErrorCode error) {
        if (error != null) {
            messages.addAll(error.messages);
        }
    }

    public void add(ErrorCode error, String message) {
        add(error);
        add(message);
    }

    /**
     * Returns null for a null text, which stands for no error.
     */
    public static ErrorCode getErrorFromString(String message) {
        return (message == null) ? null : new ErrorCode(message);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String s : messages) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
