package version;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version held as major &lt;&lt; 24 | minor &lt;&lt; 16 | build, printed as major.minor.build
 * with a 4-digit build.
 */
public class PlusVersion implements Version {

    private static final Pattern IN_FILE_NAME = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

    private final int value;

    public PlusVersion(int value) {
        this.value = value;
    }

    public PlusVersion(int major, int minor, int build) {
        this(major << 24 | minor << 16 | build);
    }

    /**
     * Takes the version from a package name such as Evolution_APP_7.11.5100.cfm; a name without
     * one gives version 0.
     */
    public static PlusVersion fromFileName(String fileName) {
        Matcher m = IN_FILE_NAME.matcher(fileName);
        if (!m.find()) {
            return new PlusVersion(0);
        }
        return new PlusVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                Integer.parseInt(m.group(3)));
    }

    @Override
    public int asInt() {
        return value;
    }

    /** Compares as unsigned, so a major version of 128 or more stays the largest. */
    private int compareTo(Version other) {
        return Long.compare(value & 0xffffffffL, other.asInt() & 0xffffffffL);
    }

    @Override
    public boolean greaterThan(Version other) {
        return compareTo(other) > 0;
    }

    @Override
    public boolean greaterThanOrEqualTo(Version other) {
        return compareTo(other) >= 0;
    }

    @Override
    public boolean lessThan(Version other) {
        return compareTo(other) < 0;
    }

    @Override
    public String toString() {
        return String.format("%d.%d.%04d", value >>> 24, (value >> 16) & 0xff, value & 0xffff);
    }
}
