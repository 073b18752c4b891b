package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception thrown when searching for a data based upon an identifier but the
 * information can not be found.
 */
public class JnInformationNotFoundException extends JnException {
    private static final int MESSAGE_ID = R.string.error_information_not_found;

    public JnInformationNotFoundException(String... parameters) {
        // The values are passed as a String[], so they become message parameters rather than a
        // reference.
        super(MESSAGE_ID, parameters);
    }
}
