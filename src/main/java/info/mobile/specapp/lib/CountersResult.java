/*
 * Gson target for counters responses; getOrigen lets GatewayRequest update serverOffline.
 */
package info.mobile.specapp.lib;

public class CountersResult implements IDataResult {
    public int origen;
    public Data[] datos;

    public int getOrigen() {
        return origen;
    }
}
