/*
 * Mirrors the user's settings, feature permissions and log summaries between public fields and one
 * SharedPreferences file, key by key. GetStoredUser fills a fresh object from that file, and Save
 * writes every field back in one committed edit. Feature checks scan the stored feature set.
 * Offline mode also depends on the shared GatewayClient.gwOffline flag and a non-empty password.
 * Each log setter and the privacy-preference setter changes one field and then calls Save at once,
 * which also persists all other fields as they currently stand.
 */
package info.mobile.specapp.lib;

import android.content.Context;
import android.content.SharedPreferences;

import info.mobile.specapp.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class User {
    public String Name;
    public String Company;
    public String Username;
    public String Password;
    public Boolean Remember;
    public Set<String> funciones;
    public boolean biometry;
    public String privacity;
    public boolean notifications;
    public String typeNotification;
    public String messgeNotification;
    public String geoRestrictionLat;
    public String geoRestrictionLong;
    public String geoRestrictionRadio;
    public String card;
    public boolean NFCAuthorized;
    public boolean SAP;
    public boolean noMark;
    public boolean noCalendar;
    public boolean noStatus;
    public boolean noClockings;
    public String log_session;
    public String log_funciones;
    public String log_incidencias;
    public String log_marcajes;

    public User() { }

    // obtiene los datos de usuario almacenados
    public static User GetStoredUser(Context context) {
        // Mode 0 is MODE_PRIVATE; Save uses the same file name, and the two must agree or stored
        // values are never found.
        SharedPreferences settings = context.getSharedPreferences("com.spec.mobile.specapp_preferences", 0);
        User user = new User();
        user.Name = settings.getString("name", null);
        user.Company = settings.getString("company", null);
        user.Username = settings.getString("user", null);
        user.Password = settings.getString("password", null);
        // Missing keys fall back to defaults: null for strings and the feature set, false for
        // booleans, so a never-saved user comes back with nulls and false flags.
        user.Remember = settings.getBoolean("remember", false);
        user.funciones = settings.getStringSet("features", null);
        user.biometry = settings.getBoolean("biometry", false);
        user.privacity = settings.getString("privacity", null);
        user.notifications = settings.getBoolean("notifications", false);
        user.typeNotification = settings.getString("type", null);
        user.messgeNotification = settings.getString("mensaje", null);
        user.geoRestrictionLat = settings.getString("geoRestrictionLat", null);
        user.geoRestrictionLong = settings.getString("geoRestrictionLong", null);
        user.geoRestrictionRadio = settings.getString("geoRestrictionRadio", null);
        user.card = settings.getString("card", null);
        user.NFCAuthorized = settings.getBoolean("NFCAuthorized", false);
        user.SAP = settings.getBoolean("SAP", false);
        user.noMark = settings.getBoolean("noMark", false);
        user.noCalendar = settings.getBoolean("noCalendar", false);
        user.noStatus = settings.getBoolean("noStatus", false);
        user.noClockings = settings.getBoolean("noClockings", false);
        user.log_session = settings.getString("logsession", null);
        user.log_funciones = settings.getString("logfunciones", null);
        user.log_incidencias = settings.getString("logincidencias", null);
        user.log_marcajes = settings.getString("logmarcajes", null);
        return user;
    }

    // devuelve si el gateway está sin conexión y el usuario tiene la función offline
    public static boolean offlineMode(Context ctx) {
        // Checked first so the preferences are not loaded at all when the gateway flag is false.
        if (!GatewayClient.gwOffline) {
            return false;
        }
        return GetStoredUser(ctx).offlineMode();
    }

    /**
     * True only when the gateway flag is set, Password is non-empty and the feature set holds
     * "offline"; e.g. flag true, Password "x" and features {"offline"} give true, while Password
     * "" gives false.
     */
    public boolean offlineMode() {
        if (!GatewayClient.gwOffline) {
            return false;
        }
        if ((Password == null) || Password.isEmpty()) {
            return false;
        }
        if (funciones == null) {
            return false;
        }
        return hasFeature("offline");
    }

    // devuelve si el usuario tiene permiso para acceder a la función indicada
    public boolean hasFeature(String funcion) {
        if (funciones == null) {
            return false;
        }
        // The match is exact and case-sensitive: a stored "Offline" does not grant a check for
        // "offline".
        for (String s : funciones) {
            if (s.equals(funcion)) {
                return true;
            }
        }
        return false;
    }

    // Logs
    public void setLogSession(Boolean offline, Context context) {
        // The entry is the resource title, a newline, the word online or offline and a newline,
        // followed by one blank line; the previous session log is replaced, not appended to.
        if (!offline) {
            log_session = context.getResources().getString(R.string.log_title_conexion) + "\n" + "online" + "\n";
        } else {
            log_session = context.getResources().getString(R.string.log_title_conexion) + "\n" + "offline" + "\n";
        }
        log_session += "\n";
        Save(context);
    }
    public String getLogSession() { return log_session; }

    public void setLogFunciones(Context context) {
        // Nothing is written or saved when the set is empty, so any earlier feature log stays as
        // it was.
        if (funciones.size() > 0) {
            log_funciones = context.getResources().getString(R.string.log_title_funciones) + "\n";
            List<?> fList = Arrays.asList(funciones.toArray());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < funciones.size(); i++) {
                // Each feature gets its own line under the title, e.g. {offline, SAP} gives the
                // title, offline, SAP, then a blank line, in the set's iteration order.
                log_funciones += fList.get(i) + "\n";
            }
            log_funciones += "\n";
            Save(context);
        }
    }
    public String getLogfunciones() { return log_funciones; }

    public void setLogIncidencias(ArrayList array, Context context) {
        // Only the list's size is logged, written straight after the title with no separator; e.g.
        // three items give the title followed by 3 and a newline.
        log_incidencias = context.getResources().getString(R.string.log_title_incidencias)+array.size() +"\n";
        log_incidencias += "\n";
        Save(context);
    }
    public String getLogIncidencias() { return log_incidencias; }

    public void setLogMarcajes(int marcajes, Context context) {
        // Same layout as the incidence log, with the given count in place of a list size.
        log_marcajes = context.getResources().getString(R.string.log_title_marcajes)+marcajes+"\n";
        log_marcajes += "\n";
        Save(context);
    }
    public String getLogMarcajes() {
        return log_marcajes;
    }

    // almacena datos de usuario
    public void Save(Context ctx) {
        // Key names here must match GetStoredUser one for one; a field written under a different
        // key is not read back on the next load.
        SharedPreferences settings = ctx.getSharedPreferences("com.spec.mobile.specapp_preferences", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("name", this.Name);
        editor.putString("company", this.Company);
        editor.putString("user", this.Username);
        editor.putString("password", this.Password);
        // Remember is a boxed Boolean unboxed here, so it must be non-null before Save;
        // GetStoredUser always sets it from a boolean default.
        editor.putBoolean("remember", this.Remember);
        editor.putStringSet("features", this.funciones);
        editor.putBoolean("biometry", this.biometry);
        editor.putString("privacity", this.privacity);
        editor.putBoolean("notifications", this.notifications);
        editor.putString("type", this.typeNotification);
        editor.putString("mensaje", this.messgeNotification);
        editor.putString("geoRestrictionLat", this.geoRestrictionLat);
        editor.putString("geoRestrictionLong", this.geoRestrictionLong);
        editor.putString("geoRestrictionRadio", this.geoRestrictionRadio);
        editor.putString("card", this.card);
        editor.putBoolean("NFCAuthorized", this.NFCAuthorized);
        editor.putBoolean("SAP", this.SAP);
        editor.putBoolean("noMark", this.noMark);
        editor.putBoolean("noCalendar", this.noCalendar);
        editor.putBoolean("noStatus", this.noStatus);
        editor.putBoolean("noClockings", this.noClockings);
        editor.putString("logsession", this.log_session);
        editor.putString("logfunciones", this.log_funciones);
        editor.putString("logincidencias", this.log_incidencias);
        editor.putString("logmarcajes", this.log_marcajes);
        // commit writes synchronously on the calling thread, and its success result is not
        // checked.
        editor.commit();
    }

    /**
     * Stores the two flags as a two-element JSON array under key in the privacity JSON text,
     * replacing any entry for that key and keeping other keys; e.g. key "k" with true and false on
     * a null privacity yields {"k":[true,false]}.
     */
    public void setPrefStringArray(String key, Boolean btmIncidFirma, Boolean btmORSuspSinAnotacion, Context context) {
        JSONObject json;
        String strPrivecity = "";
        try
        {
            if (privacity != null) {
                json = new JSONObject(privacity);
            } else {
                json = new JSONObject();
            }
            JSONArray jsonArray;
            if (json.has(key)) {
                json.remove(key);
                jsonArray = new JSONArray();
                jsonArray.put(btmIncidFirma);
                jsonArray.put(btmORSuspSinAnotacion);
            } else {
                jsonArray = new JSONArray();
                jsonArray.put(btmIncidFirma);
                jsonArray.put(btmORSuspSinAnotacion);
            }
            json.put(key, jsonArray);
            strPrivecity = json.toString();
        }
        catch (JSONException e)
        {
            // On any JSON failure, including a privacity value that is not valid JSON, privacity
            // becomes an empty string and is still saved, dropping every key it held.
            strPrivecity = "";
        }
        privacity = strPrivecity;
        Save(context);
    }

    /**
     * Returns a three-slot array filled from the stored JSON array under key, leaving unused slots
     * null; e.g. [true,false] gives {"true","false",null}.
     */
    public String[] getPrefStringArray(String key, Context context) {
        String privacity = this.privacity;
        String[] stringArray;
        try
        {
            // privacity is null until a preference is first stored: read as empty, it gives none
            JSONTokener tokener = new JSONTokener(privacity == null ? "" : privacity);
            JSONObject json = new JSONObject(tokener);
            // getJSONArray throws when the key is missing or not an array, so the catch returns a
            // zero-length array.
            JSONArray jsonArray = json.getJSONArray(key);
            stringArray = new String[3];
            for (int i = 0; i < jsonArray.length(); i++) {
                stringArray[i] = jsonArray.getString(i);
            }
        }
        catch (JSONException e)
        {
            stringArray = new String[0];
        }
        return stringArray;
    }
}
