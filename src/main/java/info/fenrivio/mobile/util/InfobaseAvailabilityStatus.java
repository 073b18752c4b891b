/*
 * Gives each infobase availability state a fixed integer code and maps integer codes back to
 * states, treating unrecognised codes as NEW.
 */
package info.fenrivio.mobile.util;

public enum InfobaseAvailabilityStatus {
    NEW(0),
    CURRENT(1),
    UPDATED(2);

    int status;

    InfobaseAvailabilityStatus(int status) {
        this.status = status;
    }

    public int intValue() {
        return status;
    }

    /**
     * Uses a linear search over values(); for example 2 gives UPDATED and 7 gives NEW.
     */
    public static InfobaseAvailabilityStatus valueOf(int value) {
        for (InfobaseAvailabilityStatus s : InfobaseAvailabilityStatus.values()) {
            if (s.intValue() == value) {
                return s;
            }
        }

        // Unknown values fall back to the first status.
        return NEW;
    }
}
