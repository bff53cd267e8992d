/*
 * Checked exception with no fields or message; callers catch it by type.
 */
package tr.net.lorlabex.instagramanalysis.exception;

public class TimeoutException extends Exception {
}
