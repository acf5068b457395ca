/*
 * Gson target for calendar responses, exposing origen through IDataResult for GatewayRequest.
 */
package info.mobile.specapp.lib;

public class CalendarResult implements IDataResult {
    public int origen;
    public DayCalendar[] jornadas;

    public int getOrigen() {
        return origen;
    }
}
