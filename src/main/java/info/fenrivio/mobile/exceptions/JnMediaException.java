package info.fenrivio.mobile.exceptions;

/**
 * Base class used for media based exceptions.
 */
public class JnMediaException extends JnException {
    /**
     * Passing parameters as a String[] selects the message-parameter constructor of JnException.
     */
    public JnMediaException(int messageId, String... parameters) {
        super(messageId, parameters);
    }
}
