/*
 * Holds an integer result, message text and origin exposed through IDataResult.
 */
package info.mobile.specapp.lib;

public class MarkResult implements IDataResult {
    public int resultado;
    public String msg;
    public int origen;

    @Override
    public int getOrigen() {
        return origen;
    }
}
