/*
 * Gson target for days responses, holding Shift entries and the origen code.
 */
package info.mobile.specapp.lib;

public class DaysResult implements IDataResult {
    public int origen;
    public Shift[] jornadas;

    public int getOrigen() {
        return origen;
    }
}
