package cfm.device;

import util.ErrorCode;

/**
 * Updates one device with the packages it needs.
 */
public interface Programmer {

    /**
     * Starts the update; null when it started or nothing was needed, else the error.
     */
    ErrorCode program();

    /** The name of the kind of device this programmer updates. */
    String getName();
}
