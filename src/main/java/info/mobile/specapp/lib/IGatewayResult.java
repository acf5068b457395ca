/*
 * Success callback run by onPostExecute, where a thrown ParseException is caught and printed.
 */
package info.mobile.specapp.lib;

import java.text.ParseException;

public interface IGatewayResult<T> {
    void onResult(T result) throws ParseException;
}
