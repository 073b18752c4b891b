package info.fenrivio.mobile.exceptions;

/**
 * User managed exception for the application.
 */
public abstract class JnException extends Exception {
    /**
     * A subclass constructor sets either a reference or message parameters, never both.
     */
    private int messageId;
    private String[] messageParameters;
    private java.lang.Exception sourceException = null;
    private String reference = null;

    /**
     * Construct the exception with a message ID only.  Note
     * that constructing the exception automatically logs
     * the exception.
     *
     * @param messageId Exception message ID to support
     *                  multiple languages.
     */
    protected JnException(int messageId) {
        // Logging runs last in each constructor so the fields read while rendering the trace are
        // already set.
        setMessageId(messageId);
        JnErrorUtil.logException(this);
    }

    /**
     * Construct the exception with a source exception.  Note
     * that constructing the exception automatically logs
     * the exception.
     *
     * @param messageId    Exception message ID to support
     *                     multiple languages.
     * @param source       Source exception to deduce where the
     *                     problem is occurring.
     */
    protected JnException(int messageId, java.lang.Exception source)
    {
        setMessageId(messageId);
        setSourceException(source);
        JnErrorUtil.logException(this);
    }

    /**
     * Construct the exception with a location.  Note
     * that constructing the exception automatically logs
     * the exception.
     *
     * @param messageId Exception message ID to support
     *                  multiple languages.
     * @param reference Optional location parameter.
     */
    protected JnException(int messageId, String reference)
    {
        setMessageId(messageId);
        setReference(reference);
        JnErrorUtil.logException(this);
    }

    /**
     * Construct the exception with a location and source
     * exception.  Note that constructing the exception
     * automatically logs the exception.
     *
     * @param messageId    Exception message ID to support
     *                     multiple languages.
     * @param reference      Optional location parameter.
     * @param source       Source exception to deduce where the
     *                     problem is occurring.
     */
    protected JnException(int messageId, String reference, java.lang.Exception source)
    {
        setMessageId(messageId);
        setReference(reference);
        setSourceException(source);
        JnErrorUtil.logException(this);
    }

    /**
     * Chosen when a String[] is passed, which is how JnMediaException and its subclasses arrive
     * here. Those values become MessageFormat arguments, and the reference stays null.
     */
    protected JnException(int messageId, String... params)
    {
        setMessageId(messageId);
        setMessageParameters(params);
        JnErrorUtil.logException(this);
    }

    /**
     * Retrieve the exception message ID.
     *
     * @return Exception message ID.
     */
    public int getMessageId() {
        return messageId;
    }

    /**
     * Set the message ID of the exception.
     *
     * @param messageId The ID of the message to display for the exception.
     */
    protected void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    /**
     * Retrieve the reference information for the exception.  For
     * example, has the entity ID that caused the exception.
     *
     * @return Reference information for the exception.
     */
    public String getReference() {
        return reference;
    }

    /**
     * Sets a specific reference information for this exception.
     *
     * @param reference Reference information for the exception.
     */
    private void setReference(String reference) {
        this.reference = reference;
    }

    /**
     * Retrieve the source exception that resulted in this exception
     * to be thrown.
     *
     * @return Source exception that caused this exception
     * to be thrown.
     */
    public java.lang.Exception getSourceException() {
        return sourceException;
    }

    /**
     * Sets the root exception causing the error logged.
     *
     * @param sourceException Original exception thrown when the problem
     *                        was detected.  Could be null.
     */
    private void setSourceException(java.lang.Exception sourceException) {
        this.sourceException = sourceException;
    }

    /**
     * Retrieve the specific exception message.  Message includes the
     * message ID, the reference information and the source exception.
     *
     * @return Exception message including additional error and location
     * information.
     */
    @Override
    public String getMessage() {
        // Builds "messageId - reference" followed by a source line when there is a source.
        StringBuffer sb = new StringBuffer("");

        sb.append(getMessageId());

        if (getReference() != null) {
            sb.append(" - ");
            sb.append(getReference());
        }

        java.lang.Exception e = getSourceException();
        if (e != null) {
            sb.append("\r\n\tSource Exception: ");
            // A nested JnException contributes its own full message, so chains of these exceptions
            // print recursively.
            if (e instanceof JnException) {
                sb.append(e.getMessage());
            } else {
                sb.append(formatException(e));
                sb.append("-");
                sb.append(e.getMessage());
            }
        }
        return sb.toString();
    }

    /**
     * Generate a consistent error message for this exception.
     *
     * @param e Exception to be logged
     * @return Error message.
     */
    protected String formatException(java.lang.Exception e) {
        // Element 0 is the frame where the source exception was created.
        return e.getStackTrace()[0].toString();
    }

    public void setMessageParameters(String[] messageParameters) {
        this.messageParameters = messageParameters;
    }

    public String[] getMessageParameters() {
        return messageParameters;
    }
}
