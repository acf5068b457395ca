/*
 * Gson target for login responses, carrying origen for serverOffline plus the fields the login
 * reply fills.
 */
package info.mobile.specapp.lib;

public class LoginResult implements IDataResult {
    public int origen;
    public boolean changePassword;
    public String nombre;
    public String card;
    public String version;
    public String logo;
    public String[] funciones;

    public int getOrigen() {
        return origen;
    }
}
