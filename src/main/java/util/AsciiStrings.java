package util;

/**
 * Turns bytes into readable text.
 */
public final class AsciiStrings {

    private AsciiStrings() {
    }

    /**
     * Keeps the printable ASCII characters and white space of the bytes and drops the rest.
     */
    public static String fromAsciiBytes(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length);
        for (byte b : data) {
            if ((b >= 0x20 && b < 0x7f) || b == '\r' || b == '\n' || b == '\t') {
                sb.append((char) b);
            }
        }
        return sb.toString();
    }
}
