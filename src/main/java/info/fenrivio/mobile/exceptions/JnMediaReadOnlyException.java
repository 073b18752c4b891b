package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception is thrown when the media is found to be read only.
 */
public class JnMediaReadOnlyException extends JnMediaException {
    private static final int MESSAGE_ID = R.string.error_media_read_only;

    public JnMediaReadOnlyException(String... parameters) {
        // Values are passed on as message parameters.
        super(MESSAGE_ID, parameters);
    }
}
