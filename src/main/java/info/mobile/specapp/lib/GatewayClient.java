/*
 * Builds a JSON body for each gateway endpoint and passes it, with a result type and callbacks, to
 * createRequest. createRequest starts a GatewayRequest when a network is active and otherwise
 * reports R.string.NotConnected. Every public method returns at once, and outcomes arrive later
 * through IGatewayResult or ErrorResult. The static gwOffline and serverOffline flags are shared
 * with GatewayRequest, which updates them from each response, while isConnected only ever sets
 * gwOffline to true. mark may chain gmt, timeFromLocation and a second gmt before posting, so its
 * result fires only after that whole chain succeeds.
 */
package info.mobile.specapp.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.LogUtils;
import info.mobile.specapp.utils.TimezoneMapper;
import info.mobile.specapp.utils.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

import us.dustinj.timezonemap.TimeZoneMap;

public class GatewayClient {

    /**
     * Used only by isConnected to check the active network before each request.
     */
    private final ConnectivityManager _connMgr;
    /**
     * Holds scheme, host and port with no trailing slash; each endpoint appends a path starting
     * with '/'.
     */
    private final String _urlBase;

    /**
     * Static flags shared with GatewayRequest: gwOffline becomes true on no network or a failed
     * call and false on any response below 500, while serverOffline follows the origen of the last
     * IDataResult reply.
     */
    public static Boolean gwOffline = false, serverOffline = false;

    private TimeZoneMap map;


    public GatewayClient(Context context, Boolean https, String gatewayIP, int gatewayPort) {
        _connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String serverInstance = "http" + (https ? "s" : "") + "://" + gatewayIP + ":" + gatewayPort;
        _urlBase = serverInstance;
    }

    /**
     * company, user and password go through JSONObject.quote, which adds the quotes and escapes
     * them; the other values are wrapped in literal quotes unchanged, so they must hold no quote
     * or backslash.
     */
    public void login(Context context, String company, String user, String password, String appVersion, String deviceId, IGatewayResult<LoginResult> result, ErrorResult error) {
        String action = "/login";
        String request = _urlBase + action;
        String method = "POST";
        String profile = "android";
        String deviceVersion = Build.VERSION.RELEASE;

        // Language and country come from the current resource configuration, so they follow the
        // device locale at the moment of the call.
        String language = context.getResources().getConfiguration().locale.getLanguage();
        String country = context.getResources().getConfiguration().locale.getCountry();

        String jsonRequest = String.format("{\"empresa\":%s,\"usuario\":%s,\"clave\":%s,\"device_id\":\"%s\",\"platform\":\"%s\",\"app_version\":\"%s\",\"device_version\":\"%s\",\"language\":\"%s\",\"country\":\"%s\"}", JSONObject.quote(company), JSONObject.quote(user), JSONObject.quote(password), deviceId, profile, appVersion, deviceVersion, language, country);
        createRequest(LoginResult.class, request, method, jsonRequest, result, error);
    }

    /**
     * fileId is appended to the path as given; Bitmap.class makes GatewayRequest decode the body
     * as an image instead of parsing JSON.
     */
    public void file(String fileId, IGatewayResult<Bitmap> result, ErrorResult error) {
        String action = "/file/" + fileId;
        String request = _urlBase + action;
        String method = "GET";
        createRequest(Bitmap.class, request, method, null, result, error);
    }

    public void inputs(boolean colectivo, IGatewayResult<InputsResult> result, ErrorResult error) {
        String action = "/inputs";
        String request = _urlBase + action;
        String method = "POST";
        // %b writes the boolean bare, giving for example {"colectivo":true}.
        String jsonRequest = String.format("{\"colectivo\":%b}", colectivo);
        createRequest(InputsResult.class, request, method, jsonRequest, result, error);
    }

    public void days(IGatewayResult<DaysResult> result, ErrorResult error) {
        String action = "/days";
        String request = _urlBase + action;
        String method = "POST";
        // A null body means GatewayRequest writes nothing to the POST output stream.
        String jsonRequest = null;
        createRequest(DaysResult.class, request, method, jsonRequest, result, error);
    }

    public void counters(IGatewayResult<CountersResult> result, ErrorResult error) {
        String action = "/counters";
        String request = _urlBase + action;
        String method = "POST";
        String jsonRequest = null;
        createRequest(CountersResult.class, request, method, jsonRequest, result, error);
    }

    public void timeFromLocation(Date date, double latitud, double longitud, String googleMapsKey, IGatewayResult<TimeZoneResult> result, ErrorResult error) {
        // The service takes seconds, so a Date of 1,500,000 ms becomes 1500; Locale.ROOT keeps '.'
        // as the decimal separator, so 40.5 prints as 40.5000000 even under comma locales.
        long timeStamp = date.getTime() / 1000;

        String urlTime = String.format(Locale.ROOT, "https://maps.googleapis.com/maps/api/timezone/json?location=%1$.7f,%2$.7f&timestamp=%3$d&key=%4$s", latitud, longitud, timeStamp, googleMapsKey);
        String method = "GET";
        createRequest(TimeZoneResult.class, urlTime, method, null, result, error);
    }

    /**
     * Asks the gateway for its current time; mark reads GmtResult.hora with the pattern
     * yyyyMMddHHmmss.
     */
    public void gmt(IGatewayResult<GmtResult> result, ErrorResult error) {
        String action = "/gmt";
        String request = _urlBase + action;
        String method = "POST";
        String jsonRequest = null;
        createRequest(GmtResult.class, request, method, jsonRequest, result, error);
    }

    /**
     * Posts queued clockings as one JSON array whose entries have the same shape as the body mark
     * sends.
     */
    public void fifo(Context context, List<Clocking> fifo, IGatewayResult<String> result, ErrorResult error) {
        SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        String jsonRequest = "[ ";
        for (Clocking c : fifo) {
            jsonRequest += String.format(Locale.ROOT, "{\"hora\":\"%s\",\"inputs\":{\"incidencia\":\"%s\"},\"geo\":\"%.7f,%.7f\",\"sentido\":\"%s\"},", outFormat.format(c.getTime()), c.getInputId(), c.getLatitude(), c.getLongitude(), c.getSentido());
        }
        // Each entry ends with a comma, so dropping the last character removes the final comma;
        // for an empty list it removes the space after '[', and the body becomes "[]".
        jsonRequest = jsonRequest.substring(0, jsonRequest.length() - 1);
        jsonRequest += "]";
        String action = "/fifo";
        String request = _urlBase + action;
        String method = "POST";
        // The whole body is written to the SD note log before the request, so it is logged even
        // when no network is available.
        LogUtils.generateNoteOnSD(context, "Marcaje Offline: " + jsonRequest);
        SimpleDateFormat dt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        createRequest(String.class, request, method, jsonRequest, result, error);
    }

    /**
     * Coordinates of exactly 0,0 take the direct path with the device's hora; any other position
     * replaces hora with gateway time converted to the local time at that position.
     */
    public void mark(Context context,Date hora, String inputId, double latitud, double longitud, String sentido, IGatewayResult<String> result, ErrorResult error) {
        String jsonRequest = null;
        // Both values must be exactly zero; a position with only one zero coordinate still takes
        // the conversion path.
        if(latitud == 0 && longitud == 0){
            LogUtils.generateNoteOnSD(context,"Marcaje Hora: " + hora + " - Input: " + inputId + " - Latitud: " + latitud + " - Longitud: " + longitud + " - Sentido: " + sentido);
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String action = "/mark";
            String request = _urlBase + action;
            String method = "POST";
             // hora is formatted in the device's default time zone, since outFormat has none set.
             jsonRequest = String.format(Locale.ROOT, "{\"hora\":\"%s\",\"inputs\":{\"incidencia\":\"%s\"},\"geo\":\"%.7f,%.7f\",\"sentido\":\"%s\"}", outFormat.format(hora), inputId, latitud, longitud, sentido);
            createRequest(String.class, request, method, jsonRequest, result, error);
        } else {
            // Gateway time is fetched first, and every later step runs inside this callback; an
            // error at any step goes to the same error callback.
            gmt(new IGatewayResult<GmtResult>() {
                @Override
                public void onResult(GmtResult r) throws ParseException {

                    String zonId;
                    // Ceuta and Melilla are resolved by hand
                    if (35.879286 < latitud && latitud < 35.920904 && -5.384535 < longitud && longitud < -5.265745)
                        zonId = "Africa/Ceuta";
                    else if (35.262624 < latitud && latitud < 35.321472 && -2.974181 < longitud && longitud < -2.924056)
                        zonId = "Africa/Ceuta";
                    else
                        zonId = TimezoneMapper.latLngToTimezoneString(latitud, longitud);
                    // Zones other than these two are converted locally with Joda: r.hora is read
                    // as a UTC wall time and shifted into zonId, so 120000 in a zone at UTC+2
                    // becomes 140000.
                    if (!zonId.equals("Africa/Ceuta") && !zonId.equals("Africa/Algiers")) {
                        TimeZone timeZone = TimeZone.getTimeZone(zonId);
                        org.joda.time.DateTime dtUtc = LocalDateTime.parse(r.hora, DateTimeFormat.forPattern("yyyyMMddHHmmss")).toDateTime(DateTimeZone.UTC);
                        org.joda.time.DateTime dtLocal = dtUtc.toDateTime(DateTimeZone.forID(timeZone.getID()));
                        // jsonRequest first holds only the converted time; the format below then
                        // overwrites it with the full body.
                        String jsonRequest = dtLocal.toString("yyyyMMddHHmmss");
                        // The note logs the device hora, while the body carries the converted
                        // gateway time.
                        String note = "Marcaje Hora: " + hora + " - Incidencia: " + inputId + " - Latitud: " + latitud + " - Longitud: " + longitud + " - Sentido: " + sentido;
                        LogUtils.generateNoteOnSD(context, note);
                        String action = "/mark";
                        String request = _urlBase + action;
                        String method = "POST";
                        jsonRequest = String.format(Locale.ROOT, "{\"hora\":\"%s\",\"inputs\":{\"incidencia\":\"%s\"},\"geo\":\"%.7f,%.7f\",\"sentido\":\"%s\"}", jsonRequest, inputId, latitud, longitud, sentido);
                        createRequest(String.class, request, method, jsonRequest, result, error);
                    } else {

                        // For these two zones the offsets come from the time zone service, queried
                        // with the device hora and R.string.google_maps_key, followed by a fresh
                        // gmt call.
                        timeFromLocation(hora, latitud, longitud, context.getResources().getString(R.string.google_maps_key), new IGatewayResult<TimeZoneResult>() {
                            @Override
                            public void onResult(TimeZoneResult r) {
                                gmt(new IGatewayResult<GmtResult>() {
                                    @Override
                                    public void onResult(GmtResult g) {
                                        Date gDate = ViewUtils.getDate("yyyyMMddHHmmss", g.hora);
                                        // Both offsets are in seconds, so rawOffset 3600 with
                                        // dstOffset 0 adds 3,600,000 ms, one hour, to the fresh
                                        // gateway time.
                                        Date localgDate = new Date(gDate.getTime() + r.dstOffset * 1000 + r.rawOffset * 1000);
                                        // outFormat has no zone set, so localgDate is printed in
                                        // the device default zone.
                                        SimpleDateFormat outFormat = new SimpleDateFormat("yyyyMMddHHmmss");

                                        String action = "/mark";
                                        String request = _urlBase + action;
                                        String method = "POST";
                                        String jsonRequest = String.format(Locale.ROOT, "{\"hora\":\"%s\",\"inputs\":{\"incidencia\":\"%s\"},\"geo\":\"%.7f,%.7f\",\"sentido\":\"%s\"}", outFormat.format(localgDate), inputId, latitud, longitud, sentido);
                                        createRequest(String.class, request, method, jsonRequest, result, error);
                                    }
                                }, error);
                            }
                        }, error);
                    }
                }
            }, error);
        }
    }

    /**
     * Given um true and inputId {"a","b"}, the body becomes
     * {"fecha":"yyyyMMdd","um":true,"valores":["a","b"]}; a null inputId omits valores, and an
     * empty array sends an empty list.
     */
    public void values(Date date, Boolean um, String[] inputId, IGatewayResult<ValuesResult> result, ErrorResult error) {
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMdd");
        // Only the day part of date is sent, taken in the device's default time zone.
        String fecha = inFormat.format(date);
        String request, action = "/values", jsonRequest = String.format("{\"fecha\":\"%s\",\"um\":%b", fecha, um);
        String method = "POST";
        if (inputId != null) {
            jsonRequest += ",\"valores\":[";
            for (int i = 0; i < inputId.length; i++) {
                // A comma goes before every id except the first, so no trailing comma needs
                // removing.
                if(i != 0) jsonRequest += ",";
                jsonRequest += "\"" + inputId[i] + "\"";
            }
            jsonRequest += "]";
        }
        jsonRequest += "}";
        request = _urlBase + action;
        createRequest(ValuesResult.class, request, method, jsonRequest, result, error);
    }

    public void calendar(Date inicio, Date fin, Boolean inputs, IGatewayResult<CalendarResult> result, ErrorResult error) {
        SimpleDateFormat inFormat = new SimpleDateFormat("yyyyMMdd");
        String action = "/calendar";
        String request = _urlBase + action;
        String method = "POST";
        // Both bounds are sent as yyyyMMdd day strings and inputs as a bare boolean.
        String jsonRequest = String.format("{\"inicio\":\"%s\",\"fin\":\"%s\",\"inputs\":%b}", inFormat.format(inicio), inFormat.format(fin), inputs);
        createRequest(CalendarResult.class, request, method, jsonRequest, result, error);
    }

    /**
     * Only the "Clave" key of the map is read; a null map sends the empty object {}.
     */
    public void chpwd (HashMap<String,String> o, IGatewayResult<chpwdResult> result, ErrorResult error){
        String action = "/chpwd";
        String request = _urlBase + action;
        String method = "POST";
        String jsonRequest = "{";
        if(o != null) {
            jsonRequest += "\"clave\":";
            // JSONObject.quote supplies the surrounding quotes and escapes the value.
            jsonRequest += JSONObject.quote(o.get("Clave"));
        }
        jsonRequest += "}";
        createRequest(chpwdResult.class, request, method, jsonRequest, result, error);
    }

    /**
     * Without a network, error fires at once on the caller's thread with a null message and an
     * empty exception text; otherwise one GatewayRequest runs asynchronously and reports later.
     */
    private <T> void createRequest(Class<T> type, String url, String method, String jsonRequest, IGatewayResult<T> result, ErrorResult error) {
        if (isConnected()) {
            new GatewayRequest<>(type, url, method, jsonRequest, result, error).execute();
        } else {
            error.onResult(R.string.NotConnected, null, "");
        }
    }

    /**
     * Returns false when there is no active network or it is not connected, setting gwOffline as a
     * side effect; it never clears the flag.
     */
    private boolean isConnected() {
        NetworkInfo networkInfo = _connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        } else {
            gwOffline = true;
            return false;
        }
    }
}
