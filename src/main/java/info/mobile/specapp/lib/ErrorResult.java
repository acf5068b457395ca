/*
 * Failure callback receiving an HTTP status or string resource id, message and exception text.
 */
package info.mobile.specapp.lib;

public interface ErrorResult {
    void onResult(int errorCode, String messageResult, String exception);
}
