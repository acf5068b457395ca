/*
 * One element of CalendarResult.jornadas, with its movimientos held as InputValue entries.
 */
package info.mobile.specapp.lib;

public class DayCalendar {
    public String fecha;
    public String ef;
    public String incidencia;
    public String[] anomalias;
    public InputValue[] movimientos;
}
