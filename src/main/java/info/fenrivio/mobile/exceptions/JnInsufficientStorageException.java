package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception is thrown when an insufficient storage space exists.
 */
public class JnInsufficientStorageException extends JnMediaException {
    private static final int MESSAGE_ID = R.string.error_insufficient_storage;

    public JnInsufficientStorageException(String... parameters) {
        // Values become MessageFormat parameters for this message, not a reference.
        super(MESSAGE_ID, parameters);
    }
}
