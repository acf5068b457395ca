/*
 * Plain holder for time zone offsets, status, zone id and name.
 */
package info.mobile.specapp.lib;

public class TimeZoneResult {
    public int dstOffset;
    public int rawOffset;
    public String status;
    public String timeZoneId;
    public String timeZoneName;
}
