package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception is thrown when the media is unavailable.
 */
public class JnMediaUnavailableException extends JnMediaException {
    private static final int MESSAGE_ID = R.string.error_media_unavailable;

    public JnMediaUnavailableException(String... parameters) {
        // Values are passed on as message parameters.
        super(MESSAGE_ID, parameters);
    }
}
