package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception is thrown when an insufficient space exists on the SDcard.
 */
public class JnInsufficientExternalStorageException extends JnMediaException {
    private static final int MESSAGE_ID = R.string.error_insufficient_external_storage;

    public JnInsufficientExternalStorageException(String... parameters) {
        // Values become MessageFormat parameters for the storage message, not a reference.
        super(MESSAGE_ID, parameters);
    }
}
