package util;

/**
 * Reads bytes as unsigned values.
 */
public final class Unsigned {

    private Unsigned() {
    }

    public static int toInt(byte b) {
        return b & 0xff;
    }

    /** Big-endian: the first byte is the most significant. */
    public static int toIntBE(byte[] data, int offset, int length) {
        int result = 0;
        for (int i = offset; i < offset + length; i++) {
            result = (result << 8) | toInt(data[i]);
        }
        return result;
    }

    /** Little-endian: the first byte is the least significant. */
    public static int toIntLE(byte[] data, int offset, int length) {
        int result = 0;
        for (int i = offset + length - 1; i >= offset; i--) {
            result = (result << 8) | toInt(data[i]);
        }
        return result;
    }
}
