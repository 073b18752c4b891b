package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception is thrown when the file is found to have errors associated.
 */
public class JnMediaCorruptException extends JnMediaException {
    private static final int MESSAGE_ID = R.string.error_media_corrupt;

    public JnMediaCorruptException(String... parameters) {
        // Values are passed on as message parameters.
        super(MESSAGE_ID, parameters);
    }
}
