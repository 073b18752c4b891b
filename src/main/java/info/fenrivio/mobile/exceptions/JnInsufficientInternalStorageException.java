package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception is thrown when an insufficient space exists on the internal storage.
 */
public class JnInsufficientInternalStorageException extends JnMediaException {
    private static final int MESSAGE_ID = R.string.error_insufficient_internal_storage;

    public JnInsufficientInternalStorageException(String... parameters) {
        // Values become MessageFormat parameters for the storage message, not a reference.
        super(MESSAGE_ID, parameters);
    }
}
