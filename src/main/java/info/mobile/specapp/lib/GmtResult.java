/*
 * Gson target for gmt responses; not an IDataResult, so it never updates serverOffline.
 */
package info.mobile.specapp.lib;

public class GmtResult {
    public String hora;
    public int origen;
}
