package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception thrown when an argument is passed in the system that has an invalid
 * value.  Supports all constructors available in case we need logging for the exception.
 */
public class JnInvalidArgumentException extends JnArgumentException {
    /**
     * Covers a non-null but empty string and a non-positive id from JnErrorUtil.throwIfEmpty.
     */
    private static final int MESSAGE_ID = R.string.error_invalid_argument;

    public JnInvalidArgumentException(String reference) {
        super(MESSAGE_ID, reference);
    }

    public JnInvalidArgumentException(String reference, Exception sourceException) {
        super(MESSAGE_ID, reference, sourceException);
    }

    /**
     * With only a source exception, both the reference and the message parameters stay null.
     */
    public JnInvalidArgumentException(Exception sourceException) {
        super(MESSAGE_ID, sourceException);
    }
}
