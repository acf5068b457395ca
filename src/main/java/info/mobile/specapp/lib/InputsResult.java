/*
 * Gson target for inputs responses, exposing origen to GatewayRequest via IDataResult.
 */
package info.mobile.specapp.lib;

public class InputsResult implements IDataResult {
    public int origen;
    public Input[] inputs;

    public int getOrigen() {
        return origen;
    }
}
