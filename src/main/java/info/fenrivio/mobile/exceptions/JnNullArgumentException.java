package info.fenrivio.mobile.exceptions;

import info.fenrivio.mobile.R;

/**
 * Exception thrown when an argument is passed in the system that was expected to have
 * a value.  Supports all constructors available in case we need logging for the exception.
 */
public class JnNullArgumentException extends JnArgumentException  {
	/**
	 * Thrown by throwIfNull, and by throwIfEmpty when the string is null rather than empty.
	 */
	private static final int MESSAGE_ID = R.string.error_null_argument;

	public JnNullArgumentException(String reference) {
		super(MESSAGE_ID, reference);
	}
	
	public JnNullArgumentException(String reference, Exception sourceException) {
		super(MESSAGE_ID, reference, sourceException);
	}
	
	/**
	 * With only a source exception the reference stays null.
	 */
	public JnNullArgumentException(Exception sourceException) {
		super(MESSAGE_ID, sourceException);
	}
}
