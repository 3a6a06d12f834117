package version;

/**
 * A firmware version that can be compared with another.
 */
public interface Version {

    int asInt();

    boolean greaterThan(Version other);

    boolean greaterThanOrEqualTo(Version other);

    boolean lessThan(Version other);

    @Override
    String toString();
}
