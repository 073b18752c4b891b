package info.fenrivio.mobile.exceptions;

/**
 * Exception is used to identify the current line that calls this
 * exception.  This class is used as a locator for any methods in order
 * to retrieve the source location of any method.
 */
public class JnExceptionLocator extends Exception {
    /**
     * Look in the current stack (aka array of methods) and return the location
     * of this command.
     *
     * @return Location of this method formatted as <method name>(filename, <line number>).
     */
    public String getLocation() {
        // The stack is captured when the locator is constructed, so element 0 is the line that
        // created it, not the caller of getLocation.
        return this.getStackTrace()[0].toString();
    }
}
