package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception is thrown when the file specified is not found.
 */
public class JnMediaNotFoundException extends JnMediaException {
    private static final int MESSAGE_ID = R.string.error_media_not_found;

    public JnMediaNotFoundException(String... parameters) {
        // Values are passed on as message parameters.
        super(MESSAGE_ID, parameters);
    }
}
