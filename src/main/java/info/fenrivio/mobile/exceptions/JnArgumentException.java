package info.fenrivio.mobile.exceptions;

/**
 * Abstract class for JnException to allow us to catch all argument exceptions at one point.
 * */
public abstract class JnArgumentException extends JnException
{
    /**
     * Abstract, so callers can catch one type for both null and invalid argument failures.
     */
    protected JnArgumentException(int messageId, String reference)
    {
        super(messageId, reference);
    }

    protected JnArgumentException(int messageId, String reference, Exception sourceException)
    {
        super(messageId, reference, sourceException);
    }
    protected JnArgumentException(int messageId, Exception sourceException)
    {
        super(messageId,sourceException);
    }
}
