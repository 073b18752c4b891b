/*
 * Static helpers that turn JnException message ids into localized text, guard arguments by
 * throwing JnNullArgumentException or JnInvalidArgumentException, and render stack traces as
 * strings. Each guard uses the reference as its message. When a locator is given, the reference is
 * prefixed with the locator's location and " - ".
 */
package info.fenrivio.mobile.exceptions;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;

public class JnErrorUtil {
    public static String getErrorMessage(Context context, JnException t) {
        // Casting to Object[] passes the parameters as the varargs array itself, not as one
        // wrapped element. Null parameters skip formatting.
        return getErrorMessage(context, t.getMessageId(), (Object[]) t.getMessageParameters());
    }

    public static String getErrorMessage(Context context, int messageId, Object... objects) {
        String result = context.getResources().getString(messageId);
        // MessageFormat fills numbered placeholders: the pattern "Missing {0}" with "name" gives
        // "Missing name". Single quotes in the pattern are treated as escapes.
        if (objects != null) {
            MessageFormat mf = new MessageFormat(result);
            result = mf.format(objects);
        }
        return result;
    }

    public static String getErrorMessage(Context context, int messageId) {
        String result = context.getResources().getString(messageId);
        if (result == null) result = String.valueOf(messageId);
        return result;
    }

    public static void throwIfNull(Object param, String reference, JnExceptionLocator locator)
            throws JnNullArgumentException {
        if (param == null) {
            if (locator == null) {
                throw new JnNullArgumentException(reference);
            }
            // getLocation reports the top frame of the locator, which is where the caller created
            // it.
            throw new JnNullArgumentException(locator.getLocation() + " - " + reference);
        }
    }


    public static void throwIfEmpty(String param, String reference, JnExceptionLocator locator)  throws JnNullArgumentException,
            JnInvalidArgumentException{
        if (param == null) {
            if (locator == null) {
                throw new JnNullArgumentException(reference);
            }
            throw new JnNullArgumentException(locator.getLocation() + " - " + reference);
        }
        // A null string raises the null-argument exception, while an empty one raises the
        // invalid-argument exception.
        if(param.equals("")){
            if (locator == null) {
                throw new JnInvalidArgumentException(reference);
            }
            throw new JnInvalidArgumentException(locator.getLocation() + " - " + reference);

        }
    }

    public static void throwIfEmpty(long param, String reference, JnExceptionLocator locator)  throws
            JnInvalidArgumentException {
         // Zero and negative values fail. With a locator the value is appended, so id 0 gives
         // "<location> - id=0".
         if(param <= 0){
            if (locator == null) {
                throw new JnInvalidArgumentException(reference);
            }
            throw new JnInvalidArgumentException(locator.getLocation() + " - " + reference + "=" + param);
        }
    }

    public static void logException(Exception ex){
        logError(getStackTrace(ex));
    }

    public static String getStackTrace(Throwable t) {
        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result, true);
        // printStackTrace writes the full trace, including causes, into the StringWriter through
        // the PrintWriter.
        t.printStackTrace(printWriter);
        printWriter.flush();
        result.flush();
        return result.toString();
    }

    public static void logError(String message){
    }
}
