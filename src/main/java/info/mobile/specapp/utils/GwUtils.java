/*
 * Sits between the screens and the gateway client. Each getter builds a GatewayClient from
 * GateWayConfig, fills a static cache (shifts, counters or inputs) from the response and passes
 * the value to a Result callback. Every failure goes through manageError. For 401 and 403 it logs
 * in again silently; otherwise it shows a retry dialog. Both paths re-enter the same getter
 * through the Void callback, so a retry repeats the whole lookup. The caches, the re-login counter
 * and the in-flight flag are static and shared by every caller. They last until the process ends
 * or deleteInputsCache runs.
 */
package info.mobile.specapp.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import info.mobile.specapp.R;
import info.mobile.specapp.activity.LoginActivity;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.activity.PreclockingMapActivity;
import info.mobile.specapp.lib.Clocking;
import info.mobile.specapp.lib.CountersResult;
import info.mobile.specapp.lib.Data;
import info.mobile.specapp.lib.DaysResult;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.GmtResult;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.Input;
import info.mobile.specapp.lib.InputsResult;
import info.mobile.specapp.lib.LoginResult;
import info.mobile.specapp.lib.Shift;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.lib.db.AppDatabase;
import info.mobile.specapp.lib.db.ClockingDao;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

@SuppressWarnings("WeakerAccess")
public final class GwUtils {
    /**
     * Shift cache keyed by the shift id from the days response. GetShift fills it once, and
     * nothing here clears it.
     */
    private static final HashMap<String, Shift> _shifts = new HashMap<>();
    /**
     * Counter cache keyed by Data id, filled once by GetCounter.
     */
    private static final HashMap<String, Data> _counters = new HashMap<>();
    /**
     * Input cache keyed as "<tipo_input>_<id>", for example "incidencia_3". GetInput and both
     * GetInputsByType methods share it, so clearing it makes the next call of any of them fetch
     * again.
     */
    private static final HashMap<String, HashMap<String, Object>> _inputs = new HashMap<>();
    public static void deleteInputsCache(){_inputs.clear();}

    /**
     * Last error dialog built by manageError; each call replaces it without dismissing the one
     * before.
     */
    private static AlertDialog dialog = null;
    /**
     * True while GetInput has an inputs request in flight; later callers queue in inputsResults
     * instead of sending a second request.
     */
    private static boolean lock = false;
    /**
     * Consecutive silent re-login attempts made by manageError; it goes back to 0 after a
     * successful login or after the fifth attempt.
     */
    private static int intents = 0;
    private static String LOGNAME = "GWUTILS";

    /**
     * Handlers queued by GetInput while lock is set; the queue holds at most 1000, and add throws
     * once it is full.
     */
    private static final Queue<Result<HashMap<String, Object>>> inputsResults =
            new ArrayBlockingQueue<>(1000);
    /**
     * Last shift array returned by GetShifts, reused when a later response has no jornadas; it
     * starts as an empty array, not null.
     */
    private static Shift[] listaJornadas = new Shift[]{};

    // Registra la fecha del fichaje y lo guarda en la base de datos
    public static void saveClocking(Context context, Date date, String terminal,
                                    double lat, double lng, String reason){
        // Every stored row gets the fixed type "incidencia". Rows stay until sendFifo deletes them
        // after a successful send.
        AppDatabase.getDatabase(context).clockingDao().insertAll(new Clocking(date, terminal, "incidencia",
                lat, lng, reason));
    }

    // Envía los fichajes guardados en la base de datos local.
    public static boolean sendFifo(final Context context){
        final GatewayClient gc = new GatewayClient(context, GateWayConfig.SSL, GateWayConfig.HOST,
                GateWayConfig.PORT);
        // Test gwoffile gmt
        if(GatewayClient.gwOffline){
            // When the client reports the gateway offline, a gmt request probes it. Success opens
            // the login screen; a failure opens it only if the flag has been cleared in the
            // meantime. The send below does not wait for this probe.
            gc.gmt(new IGatewayResult<GmtResult>() {
                @Override
                public void onResult(GmtResult result) {
                    Intent loginIntent = new Intent(context, LoginActivity.class);
                    // context is the application's, so the login needs a task of its own
                    loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(loginIntent);
                    return;
                }
            }, new ErrorResult() {
                @Override
                public void onResult(int code, String message, String nativeError) {
                    if(!GatewayClient.gwOffline) {
                        Intent loginIntent = new Intent(context, LoginActivity.class);
                        loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(loginIntent);
                    }
                    return;
                }
            });
        }

        // Only users with the "offline" feature send stored clockings. The return value reports
        // that feature, not whether the send worked, since the send finishes later in its
        // callbacks.
        User user = User.GetStoredUser(context);
        if(user != null && user.hasFeature("offline")){
            final ClockingDao clockingDao = AppDatabase.getDatabase(context).clockingDao();
            final List<Clocking> clockingList = clockingDao.getClockings();
            // An empty list sends nothing and the method still returns true.
            if(!clockingList.isEmpty() && clockingList.size() != 0){
                gc.fifo(context, clockingList, new IGatewayResult<String>() {
                    @Override
                    public void onResult(String result) {
                        // Only the clockings sent: one kept while the request ran stays for the next send
                        clockingDao.delete(clockingList);
                        Log.d(LOGNAME, "Offline clockings sended");
                    }
                }, new ErrorResult() {
                    @Override
                    public void onResult(int code, String message, String nativeError) {
                        // On failure the rows are kept, so the next sendFifo call sends them
                        // again.
                        Log.e(LOGNAME,
                                String.format("Offline clockings send error. Code: %s, ,message: %s", code, message));
                    }

                });
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns one shift by id through handler and fetches all shifts only while the cache is
     * empty. The handler gets null for an unknown id. If the response held no jornadas, the cache
     * stays empty and the next call fetches again.
     */
    public static final void GetShift(final Context context, final String id, final Result<Shift> handler) {
        if (_shifts.size() == 0) {
            final GatewayClient gc = new GatewayClient(context, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
            gc.days(new IGatewayResult<DaysResult>() {
                @Override
                public void onResult(DaysResult result) {
                    if (result != null && result.jornadas != null) {
                        for (int c = 0; c < result.jornadas.length; c++) {
                            _shifts.put(result.jornadas[c].id, result.jornadas[c]);
                        }
                    }
                    handler.onResult(_shifts.get(id));
                }
            }, new ErrorResult() {
                @Override
                public void onResult(int code, String message, String nativeError) {
                    manageError(code, message, context, gc, new Result<Void>() {
                        @Override
                        public void onResult(Void ignored) {
                            // The retry runs the whole lookup again, including the empty-cache
                            // check.
                            GetShift(context, id, handler);
                        }
                    });
                }
            });
        } else {
            handler.onResult(_shifts.get(id));
        }
    }

    /**
     * Unlike GetShift, this always asks the gateway and does not fill _shifts. On a null response
     * or null jornadas the handler gets the previous array.
     */
    public static final void GetShifts(final Context context, final Result<Shift[]> handler) {
        final GatewayClient gc = new GatewayClient(context, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
        gc.days(new IGatewayResult<DaysResult>() {
            @Override
            public void onResult(DaysResult result) {
                if (result != null && result.jornadas != null) {
                    listaJornadas = result.jornadas;
                }
                handler.onResult(listaJornadas);
            }
        }, new ErrorResult() {
            @Override
            public void onResult(int code, String message, String nativeError) {
                manageError(code, message, context, gc, new Result<Void>() {
                    @Override
                    public void onResult(Void ignored) {
                        GetShifts(context, handler);
                    }
                });
            }
        });
    }

    /**
     * Delivers every cached input of one type and loads the whole input list first when the cache
     * is empty; the private overload with no handler builds the array.
     */
    public static final void GetInputsByType(final Context context, final String tipo_input,
                                              final Result<HashMap<String, Object>[]> handler) {
        if (_inputs.size() == 0) {
            final GatewayClient gc = new GatewayClient(context, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
            gc.inputs(false,new IGatewayResult<InputsResult>() {
                @Override
                public void onResult(InputsResult result) {
                    PopulateInputs(context, result);
                    handler.onResult(GetInputsByType(context, tipo_input));
                }
            }, new ErrorResult() {
                @Override
                public void onResult(int code, String message, String nativeError) {
                    // In offline mode a failed load still fills the cache with only the default
                    // "incidencia_0" reason, so the handler gets an answer instead of an error
                    // dialog.
                    if (User.offlineMode(context)) {
                        PopulateInputs(context, null);
                        handler.onResult(GetInputsByType(context, tipo_input));
                    }else{
                        manageError(code, message, context, gc, new Result<Void>() {
                            @Override
                            public void onResult(Void ignored) {
                                GetInputsByType(context, tipo_input, handler);
                            }
                        });
                    }
                }
            });
        } else {
            handler.onResult(GetInputsByType(context, tipo_input));
        }
    }

    /**
     * Fetches one input by a key such as "incidencia_3". While the cache is empty, concurrent
     * callers share a single request.
     */
    public static final void GetInput(final Context context, final String id, final Result<HashMap<String, Object>> handler) {
        if (_inputs.size() == 0) {
            // Reading and setting lock happen under this monitor, so two callers cannot both start
            // a request. The response callbacks change lock outside it.
            synchronized( _inputs ) {
                try {
                    if(lock){
                        // Each waiting caller receives the input it asked for
                        inputsResults.add(new Result<HashMap<String, Object>>() {
                            @Override
                            public void onResult(HashMap<String, Object> ignored) {
                                handler.onResult(_inputs.get(id));
                            }
                        });
                        return;
                    }else lock = true;
                    final GatewayClient gc = new GatewayClient(context, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
                    gc.inputs(false, new IGatewayResult<InputsResult>() {
                        @Override
                        public void onResult(InputsResult result) {
                            PopulateInputs(context, result);
                            lock = false;
                            handler.onResult(_inputs.get(id));
                            // Drains the queue after the first handler has run, in the order the
                            // callers arrived.
                            while (!inputsResults.isEmpty()) {
                                Result<HashMap<String, Object>> handlerWaiting = inputsResults.poll();
                                handlerWaiting.onResult(_inputs.get(id));
                            }
                        }
                    }, new ErrorResult() {
                        @Override
                        public void onResult(int code, String message, String nativeError) {
                            // lock is released before manageError, so the retry started from its
                            // dialog sends a new request instead of queueing behind the failed
                            // one.
                            lock = false;
                            manageError(code, message, context, gc, new Result<Void>() {
                                @Override
                                public void onResult(Void ignored) {
                                    GetInput(context, id, handler);
                                }
                            });
                        }
                    });
                } catch (Exception e){
                    // Any exception while starting the request, including add on a full queue, is
                    // reported as code 500 and so goes to the dialog path.
                    lock=false;
                    GatewayClient gc = new GatewayClient(context, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
                    manageError(500, e.getMessage(), context, gc, new Result<Void>() {
                        @Override
                        public void onResult(Void ignored) {
                            GetInput(context, id, handler);
                        }
                    });

                }
            }
        } else {
            handler.onResult(_inputs.get(id));
        }
    }

    /**
     * Same caching pattern as GetShift, over the counters response: filled once, null for an
     * unknown id, fetched again while empty.
     */
    public static final void GetCounter(final Context context, final String id, final Result<Data> handler) {
        if (_counters.size() == 0) {
            final GatewayClient gc = new GatewayClient(context, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
            gc.counters(new IGatewayResult<CountersResult>() {
                @Override
                public void onResult(CountersResult result) {
                    if (result != null && result.datos != null) {
                        for (int c = 0; c < result.datos.length; c++) {
                            _counters.put(result.datos[c].id, result.datos[c]);
                        }
                    }
                    handler.onResult(_counters.get(id));
                }
            }, new ErrorResult() {
                @Override
                public void onResult(int code, String message, String nativeError) {
                    manageError(code, message, context, gc, new Result<Void>() {
                        @Override
                        public void onResult(Void ignored) {
                            GetCounter(context, id, handler);
                        }
                    });
                }
            });
        } else {
            handler.onResult(_counters.get(id));
        }
    }

    /**
     * For 401 and 403 it logs in again silently, up to five times in a row as counted in intents,
     * and then runs handler with null to retry. At the sixth such error the counter resets and the
     * login screen opens with auto-login off. A failed re-login leaves intents unchanged. Any
     * other code goes to the dialog overload with MainActivity as the exit target.
     */
    public static void manageError(int code, String message, final Context context, final GatewayClient gc, final Result<Void> handler) {
        Log.e(LOGNAME,
                String.format("code: %s, ,message: %s", code, message));
        if (code == 401 || code == 403) {
            if (intents < 5) {
                intents++;
                reLogin(context, gc, new IGatewayResult<LoginResult>() {
                    @Override
                    public void onResult(LoginResult result) {
                        intents = 0;
                        handler.onResult(null);
                    }
                });
            } else {
                intents = 0;
                Intent loginIntent = new Intent(context, LoginActivity.class);
                loginIntent.putExtra("noAutoLogin", true);
                context.startActivity(loginIntent);
            }
        } else {
            manageError(code, message, context, handler, MainActivity.class);
        }
    }

    /**
     * Shows an error dialog: Retry runs handler with null, and Exit leaves for a screen chosen
     * from exitActivity. In offline mode no dialog appears; it goes straight to exitActivity, and
     * handler never runs.
     */
    public static void manageError(int code, String message, final Context context, final Result<Void> handler, final Class<?> exitActivity) {
        try {
            if (User.offlineMode(context)) {
                if (exitActivity == LoginActivity.class) {
                    Intent loginIntent = new Intent(context, exitActivity);
                    loginIntent.putExtra("noAutoLogin", true);
                    context.startActivity(loginIntent);
                } else {
                    Intent loginIntent = new Intent(context, exitActivity);
                    context.startActivity(loginIntent);
                }
                return;
            }
            // A null or empty message is replaced by a text chosen from the code; a server message
            // that is not empty is shown as it is.
            if (message == null || message.equals("")) {
                switch (code) {
                    case 401:                //Unauthorized
                        message = context.getResources().getString(R.string.login_failed);
                        break;

                    case 403:               //Forbidden
                        message = context.getResources().getString(R.string.login_not_authorized);
                        break;

                    case 404:
                        message = context.getResources().getString(R.string.login_failed);
                        break;

                    case 409:               //Conflict
                        message = context.getResources().getString(R.string.tokens_expired);
                        break;

                    case 503:               //Service Unavailable
                        message = context.getResources().getString(R.string.NetworkError) + " (" + code + ")";
                        break;

                    default:
                        // Any other code is used as a string resource id. If that lookup throws,
                        // the catch below sets the message to the internal-error text followed by
                        // the code in parentheses.
                        message = context.getResources().getString(code);
                        break;
                }
            }
        } catch (Exception e) {
            message = context.getResources().getString(R.string.InternalError) + " (" + code + ")";
        }
        // Not cancelable, so the user must choose Retry or Exit.
        dialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle)
                .setTitle(R.string.alert_error_title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        handler.onResult(null);
                    }
                })
                .setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // LoginActivity opens login with auto-login off. PreclockingMapActivity
                        // returns to MainActivity and carries the current screen's extras when the
                        // context is that activity. Every other target, including the MainActivity
                        // passed by the first manageError, opens login with auto-login off.
                        if (exitActivity == LoginActivity.class) {
                            Intent loginIntent = new Intent(context, exitActivity);
                            loginIntent.putExtra("noAutoLogin", true);
                            context.startActivity(loginIntent);
                        } else if (exitActivity == PreclockingMapActivity.class) {
                            Intent loginIntent = new Intent(context, MainActivity.class);
                            // The class check guarantees the cast to Activity succeeds.
                            if (exitActivity == context.getClass()) {
                                loginIntent.putExtras(((Activity) context).getIntent());
                            }
                            context.startActivity(loginIntent);
                        } else {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.putExtra("noAutoLogin", true);
                            context.startActivity(loginIntent);
                        }
                    }
                })
                .create();
        dialog.show();
    }

    /**
     * Adds each list entry under "<tipo_input>_<id>" without clearing the cache first, so entries
     * from earlier loads stay. A null result adds nothing from the server.
     */
    private static void PopulateInputs(Context context, InputsResult result) {
        boolean noterminal = false;
        if (result != null && result.inputs != null) {
            for (int c = 0; c < result.inputs.length; c++) {
                Input input = result.inputs[c];
                if (input.lista != null) {
                    for (int i = 0; i < input.lista.length; i++) {
                        String key = input.tipo_input + "_" + input.lista[i].get("id");
                        // Records whether the server sent its own "incidencia_0" entry; the
                        // comparison ignores case.
                        if (key.equalsIgnoreCase("incidencia_0"))
                            noterminal = true;
                        _inputs.put(key, input.lista[i]);
                    }
                }
            }
        }
        // Without one, a local default reason with id 0 is stored, so the "incidencia" array
        // always has an entry at index 0.
        if (!noterminal) {
            HashMap<String, Object> NOTERMINALreason = new HashMap<>();
            NOTERMINALreason.put("id", 0);
            NOTERMINALreason.put("texto", context.getString(R.string.noabsreason));
            // The hex digits are parsed as a base-16 long and stored as a Double.
            NOTERMINALreason.put("color", Double.parseDouble(Long.valueOf("009933", 16).toString()));
            NOTERMINALreason.put("noTerminal", false);
            _inputs.put("incidencia_0", NOTERMINALreason);
        }
    }

    /**
     * Index 0 holds the "<type>_0" entry, or stays null if there is none, and the rest follow in
     * HashMap order, which is unspecified. Example: a cache with incidencia_0, incidencia_5 and
     * tipo_2, asked for "incidencia", gives [incidencia_0, incidencia_5]. The key test is a prefix
     * match, so it also picks up entries of any type that starts with this one.
     */
    private static HashMap<String, Object>[] GetInputsByType(Context context, String tipo_input) {
        ArrayList<HashMap<String, Object>> result = new ArrayList<>();
        result.add(null);
        for (Map.Entry<String, HashMap<String, Object>> input : _inputs.entrySet()) {
            if (input.getKey().startsWith(tipo_input)) {
                if (input.getKey().equalsIgnoreCase(tipo_input + "_0"))
                    result.set(0, input.getValue());
                else result.add(input.getValue());
            }
        }
        // The result always has at least one element, index 0.
        return result.toArray(new HashMap[result.size()]);
    }

    /**
     * Logs in again with the company, user and password kept in shared preferences and sends the
     * app version and ANDROID_ID. Missing credentials open the login screen with auto-login
     * allowed, and a failed login opens it with auto-login off. On success only handler runs.
     */
    private static void reLogin(final Context context, final GatewayClient gc, final IGatewayResult<LoginResult> handler) {
        SharedPreferences preferences = context.getSharedPreferences("com.spec.mobile.specapp_preferences", Context.MODE_PRIVATE);
        String company = preferences.getString("company", null);
        String user = preferences.getString("user", null);
        String pass = preferences.getString("password", null);
        if (company != null && user != null && pass != null) {
            PackageManager manager = context.getPackageManager();
            String version;
            try {
                version = manager.getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Fallback version sent when the package lookup fails.
                version = "1.0.0";
            }
            ClearCookies(context);
            gc.login(context, company, user, pass, version,
                    Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID),
                    handler, new ErrorResult() {
                        @Override
                        public void onResult(int code, String message, String nativeError) {
                            Intent loginIntent = new Intent(context, LoginActivity.class);
                            loginIntent.putExtra("noAutoLogin", true);
                            context.startActivity(loginIntent);
                        }
                    });
        } else {
            Intent loginIntent = new Intent(context, LoginActivity.class);
            context.startActivity(loginIntent);
        }

    }

    /**
     * Installs a new, empty CookieManager as the process-wide default CookieHandler, so code that
     * uses the default no longer sees cookies stored by the earlier one. The context is not used.
     */
    private static void ClearCookies(Context context) {
        CookieHandler cm = new CookieManager();
        CookieHandler.setDefault(cm);
    }

    // Funcion para organizar map
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        // Sorts the entries in ascending order by value. Collections.sort is stable, so equal
        // values keep the map's iteration order, and a null value throws NullPointerException in
        // compareTo.
        List<Map.Entry<K, V>> list =
                new LinkedList<Map.Entry<K, V>>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });
        // LinkedHashMap keeps the sorted order: {a=3, b=1, c=2} becomes {b=1, c=2, a=3}.
        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    //Consultamos si existe la memoria SD para hacer el resto de comprobaciones.
    /**
     * @param context The application context
     * @return The path to the application's root directory.
     */
    public static String getRootDirPath(Context context) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. Index 0 of getExternalFilesDirs is
        // the primary external storage; otherwise the internal files directory is returned.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            File file = ContextCompat.getExternalFilesDirs(context.getApplicationContext(), null)[0];
            return file.getAbsolutePath();
        }
        return context.getApplicationContext().getFilesDir().getAbsolutePath();
    }

    /**
     * Single-method callback for every async result here; Result<Void> handlers receive null,
     * which means run the request again.
     */
    public interface Result<T> {
        void onResult(T result);
    }
}
