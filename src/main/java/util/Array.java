package util;

/**
 * Array helpers.
 */
public final class Array {

    private Array() {
    }

    /**
     * Returns one array holding first, then each of rest, in order.
     */
    public static <T> T[] concatenateAll(T[] first, T[][] rest) {
        int length = first.length;
        for (T[] part : rest) {
            length += part.length;
        }
        T[] result = java.util.Arrays.copyOf(first, length);
        int offset = first.length;
        for (T[] part : rest) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }
}
