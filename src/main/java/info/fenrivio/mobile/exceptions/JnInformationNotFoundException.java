package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception thrown when searching for a data based upon an identifier but the
 * information can not be found.
 */
public class JnInformationNotFoundException extends JnException {
    private static final int MESSAGE_ID = R.string.error_information_not_found;

    public JnInformationNotFoundException(String... reference) {
        // The values are passed as a String[], so they become message parameters rather than a
        // reference.
        super(R.string.error_information_not_found, reference);
    }
}
