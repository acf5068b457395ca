/*
 * Holds one data string plus the origin reported through IDataResult.
 */
package info.mobile.specapp.lib;

public class chpwdResult implements IDataResult {
    public String datos;
    public int origen;

    @Override
    public int getOrigen() {
        return origen;
    }
}
