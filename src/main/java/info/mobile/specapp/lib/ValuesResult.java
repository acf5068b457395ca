/*
 * Groups anomaly strings, an incidencia, movimientos inputs, ef, um, estado and values, with
 * origin exposed through IDataResult.
 */
package info.mobile.specapp.lib;

public class ValuesResult implements IDataResult  {
    public String[] anomalias;
    public String incidencia;
    public InputValue[] movimientos;
    public String ef;
    public InputValue um;
    public String estado;
    public Value[] valores;
    public int origen;

    @Override
    public int getOrigen() {
        return origen;
    }
}
