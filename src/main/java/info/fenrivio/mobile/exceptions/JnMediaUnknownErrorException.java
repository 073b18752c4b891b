package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception is thrown when an unknown media error occurs.
 */
public class JnMediaUnknownErrorException extends JnMediaException {
    private static final int MESSAGE_ID = R.string.error_media_unknown_error;

    public JnMediaUnknownErrorException(String... parameters) {
        // Values are passed on as message parameters for this message.
        super(MESSAGE_ID, parameters);
    }
}
