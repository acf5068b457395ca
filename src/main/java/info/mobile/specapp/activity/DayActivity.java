/*
 * Shows one day's data for a date taken from the launching intent, or today if none is given, and
 * lets horizontal swipes move the date a day forward or back. Each date change goes through
 * getData, which shows a progress view, sets the title and asks a gateway client for that day's
 * values. The success callback fills the shift, clockings or incident, anomaly and values
 * sections, hiding those without data and alternating a dark background between visible sections
 * through a local flag. The Calendar field holds the current date and is changed in place by the
 * swipe handlers before each reload; on error the gateway helper may retry the same date.
 */
package info.mobile.specapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.lib.Data;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.InputValue;
import info.mobile.specapp.lib.Shift;
import info.mobile.specapp.lib.Value;
import info.mobile.specapp.lib.ValuesResult;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.adapters.DefaultRecyclerAdapter;
import info.mobile.specapp.utils.adapters.ValuesAdapter;
import info.mobile.specapp.utils.listeners.SlidesGestureListener;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class DayActivity extends AppCompatActivity {

    /**
     * Receives every touch from dispatchTouchEvent, so swipes anywhere on the screen reach the
     * slide listener.
     */
    private GestureDetectorCompat gestureDetector;
    /**
     * Current day shown; swipes add or subtract one DAY_OF_YEAR in place, so Calendar rolls over
     * month and year ends.
     */
    private Calendar cal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_day);

        // A missing "date" extra yields 0, which is treated as no date, so the calendar keeps the
        // current time.
        long millis = getIntent().getLongExtra("date", 0);
        cal = Calendar.getInstance();
        if (millis != 0) cal.setTimeInMillis(millis);
        getData(cal.getTime());

        //Gestionamos el gesture para el slide por las páginas
        gestureDetector = new GestureDetectorCompat(this,
                new SlidesGestureListener(findViewById(R.id.currentstateItems), new SlidesGestureListener.SwipeHandler() {
                    @Override
                    public void swipe() {
                        // Moves the shared calendar one day forward before reloading, so the next
                        // swipe continues from the new date.
                        cal.add(Calendar.DAY_OF_YEAR, 1);
                        getData(cal.getTime());
                    }
                }, null, new SlidesGestureListener.SwipeHandler() {
                    @Override
                    public void swipe() {
                        // Same as the forward handler, but one day back.
                        cal.add(Calendar.DAY_OF_YEAR, -1);
                        getData(cal.getTime());
                    }
                }, null)
        );

        findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the main screen as a new activity without finishing this one.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        });

        findViewById(R.id.buttonReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    //Cargamos el menú
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The first menu item is visible only while the client reports the server offline; the
        // flag is read when the menu is created.
        menu.getItem(0).setVisible(GatewayClient.serverOffline);
        return true;
    }

    //Listener para los menús
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_no_connect) {
            ViewUtils.AlertConnection(this);
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //Gestionamos el gesture
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The normal dispatch still runs so views get the touch, but the gesture detector's answer
        // is what this method returns.
        super.dispatchTouchEvent(event);
        return this.gestureDetector.onTouchEvent(event);
    }

    /**
     * Loads and renders one date; called at startup, after each swipe and on retry, each time
     * creating a new client and request.
     */
    private void getData(final Date date) {
        final View viewItems = findViewById(R.id.currentstateItems);
        final View progressView = findViewById(R.id.progress);
        // The item list stays hidden behind the progress view until the success callback has
        // filled the sections.
        ViewUtils.showProgress(true, viewItems, progressView);

        // The title gives the full weekday, the day, the month name and a four-digit year, then is
        // capitalised.
        String formattedDate = ViewUtils.formatDate("EEEE, d MMMM yyyy", date);
        ((TextView) findViewById(R.id.titleDayView)).setText(ViewUtils.capitalize(formattedDate));

        final GatewayClient client = new GatewayClient(this, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
        client.values(date, false, null, new IGatewayResult<ValuesResult>() {
            @Override
            public void onResult(ValuesResult result) {
                // Stripe flag: true means the next visible section gets no background, false means
                // the dark color, and each striped section flips it. With a shift shown, even
                // becomes false, so clockings are dark, anomalies plain and values dark.
                boolean even = true;

                // A null or empty shift code hides the shift row; otherwise a placeholder text
                // shows until the shift lookup returns.
                if (result.ef != null && !"".equals(result.ef)) {
                    findViewById(R.id.shiftParent).setVisibility(View.VISIBLE);
                    final TextView shift = (TextView) findViewById(R.id.shift);
                    shift.setText("Loading...");

                    GwUtils.GetShift(getApplicationContext(), result.ef, new GwUtils.Result<Shift>() {
                        @Override
                        public void onResult(Shift r) {
                            // A lookup without text hides the row after it was shown, so it can
                            // appear briefly and then vanish.
                            if (r != null && r.texto != null && !"".equals(r.texto)) {
                                shift.setText(r.texto);
                                ViewUtils.SetColorCircle(shift, r.color);
                            } else findViewById(R.id.shiftParent).setVisibility(View.GONE);
                        }
                    });

                    // The shift row counts as a striped section, so the section after it gets the
                    // dark background.
                    even = false;
                } else findViewById(R.id.shiftParent).setVisibility(View.GONE);

                // An incident code takes priority over clockings: the clockings list is hidden and
                // the no-data label is reused to show the incident text.
                if (result.incidencia != null && !"".equals(result.incidencia)) {
                    findViewById(R.id.clockings).setVisibility(View.GONE);
                    findViewById(R.id.lastclockingParent).setVisibility(View.VISIBLE);
                    findViewById(R.id.no_data_last_clocking).setVisibility(View.VISIBLE);

                    if (even)
                        findViewById(R.id.lastclockingParent).setBackgroundResource(0);
                    else
                        findViewById(R.id.lastclockingParent).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                    even = !even;

                    //Recuperamos el texto del grupo incidencia
                    final TextView inci = (TextView) findViewById(R.id.no_data_last_clocking);
                    // The lookup key is the incident code prefixed with "incidencia_"; the
                    // returned map must hold a non-empty "texto", and its "color" is cast to
                    // Double.
                    GwUtils.GetInput(getApplicationContext(), "incidencia_" + result.incidencia, new GwUtils.Result<HashMap<String, Object>>() {
                        @Override
                        public void onResult(HashMap<String, Object> map) {
                            if (map != null && map.get("texto") != null && !"".equals(map.get("texto"))) {
                                inci.setText(map.get("texto").toString());
                                ViewUtils.SetColorCircle(inci, (Double) map.get("color"));
                            } else findViewById(R.id.no_data_last_clocking).setVisibility(View.GONE);
                        }
                    });
                } else if (result.movimientos != null && result.movimientos.length > 0) {
                    // Kept in a final local so the adapter's bind callback can index it.
                    final InputValue[] movs = result.movimientos;

                    findViewById(R.id.clockings).setVisibility(View.VISIBLE);
                    findViewById(R.id.lastclockingParent).setVisibility(View.VISIBLE);
                    findViewById(R.id.no_data_last_clocking).setVisibility(View.GONE);

                    if (even)
                        findViewById(R.id.lastclockingParent).setBackgroundResource(0);
                    else
                        findViewById(R.id.lastclockingParent).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

                    even = !even;

                    RecyclerView clockings = (RecyclerView) findViewById(R.id.clockings);
                    LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
                    clockings.setLayoutManager(llm);

                    //Ahora configuramos el recyclerView y su adaptador
                    clockings.setAdapter(new DefaultRecyclerAdapter(R.layout.clocking_item, result.movimientos.length, new DefaultRecyclerAdapter.BindHandler() {
                        @Override
                        public void onBindView(View view, int i) {
                            // Binds position i to the i-th movement; the adapter was given the
                            // array length as its item count, so i stays in range.
                            ViewUtils.drawClocking(view, movs[i]);
                        }
                    }));
                } else {
                    // With neither incident nor clockings the section is hidden and the stripe
                    // flag is left unchanged.
                    findViewById(R.id.lastclockingParent).setVisibility(View.GONE);
                    findViewById(R.id.no_data_last_clocking).setVisibility(View.VISIBLE);
                }

                // Anomalies are joined one per line, each followed by a newline, so two entries
                // "a" and "b" give "a\nb\n".
                String incid = "";
                if (result.anomalias != null) {
                    for (int i = 0; i < result.anomalias.length; i++) {
                        incid += result.anomalias[i] + "\n";
                    }
                    TextView inc = (TextView) findViewById(R.id.inconsistence);
                    inc.setText(incid);
                }

                // The section is shown only if at least one anomaly was appended; a null or empty
                // array keeps it hidden and the flag unchanged.
                if (incid == "") findViewById(R.id.inconsistenceParent).setVisibility(View.GONE);
                else {
                    findViewById(R.id.inconsistenceParent).setVisibility(View.VISIBLE);
                    if (!even)
                        findViewById(R.id.inconsistenceParent).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    else findViewById(R.id.inconsistenceParent).setBackgroundResource(0);
                    even = !even;
                }
                // The values section takes its stripe from the current flag but does not flip it,
                // as it is the last section.
                if (result.valores != null) {
                    findViewById(R.id.valuesParent).setVisibility(View.VISIBLE);
                    final Value[] valores = result.valores;
                    // The values list is filled inside the callback of the counter lookup for key
                    // "0", so it appears only after that call returns.
                    GwUtils.GetCounter(getApplicationContext(), "0", new GwUtils.Result<Data>() {
                        @Override
                        public void onResult(Data r) {
                            RecyclerView values = (RecyclerView) findViewById(R.id.values);
                            LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false);
                            values.setLayoutManager(llm);
                            values.setNestedScrollingEnabled(false);
                            values.setAdapter(new ValuesAdapter(valores));
                            findViewById(R.id.valuesParent).setVisibility(View.VISIBLE);
                        }
                    });

                    if (even)
                        findViewById(R.id.valuesParent).setBackgroundResource(0);
                    else findViewById(R.id.valuesParent).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                } else findViewById(R.id.valuesParent).setVisibility(View.GONE);

                // Progress is hidden once every section is set up, while the shift, incident and
                // counter lookups may still be pending.
                ViewUtils.showProgress(false, viewItems, progressView);
            }
        }, new ErrorResult() {
            @Override
            public void onResult(int code, String msg, String trace) {
                // The gateway helper handles the error; its callback re-requests the date captured
                // by this call, not the calendar's current value.
                GwUtils.manageError(code, msg, progressView.getContext(), client, new GwUtils.Result<Void>() {
                    @Override
                    public void onResult(Void result) {
                        getData(date);
                    }
                });
            }
        });
    }
}
