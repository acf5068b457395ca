/*
 * Gson-filled entry of DayCalendar.movimientos; hora and geo stay as the raw strings received.
 */
package info.mobile.specapp.lib;

import java.util.HashMap;

public class InputValue {
    public String id;
    public String tipo;
    public String fin;
    public String inicio;
    public String sentido;
    public String geo;
    public String hora;
    public HashMap<String, String> inputs;
}
