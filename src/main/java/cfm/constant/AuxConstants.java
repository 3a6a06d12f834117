package cfm.constant;

import version.PlusVersion;

/**
 * Constants of the aux bus devices.
 */
public final class AuxConstants {

    private AuxConstants() {
    }

    /** A camera whose version is not above this one is a SkyProdigy camera. */
    public static final PlusVersion CAMERA_MINIMUM_VERSION = new PlusVersion(1, 0, 0);
}
