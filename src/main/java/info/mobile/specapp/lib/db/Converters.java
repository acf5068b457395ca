/*
 * Converts a Date to a Long of epoch milliseconds and back for storage, passing null through
 * unchanged.
 */
package info.mobile.specapp.lib.db;

import java.util.Date;

public class Converters {
    public static Date fromTimestamp(Long value) {
        return value == null ? null : new Date(value);
    }

    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
