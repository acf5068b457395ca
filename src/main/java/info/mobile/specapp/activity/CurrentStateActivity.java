/*
 * Shows a summary of the user's state for today: an absence, justification or rest label, the
 * day's shift, the last clocking, any anomalies and a list of counter values. onCreate calls
 * getCurrentState, which requests today's values from the gateway, and its success callback fills
 * or hides each card in page order. A local prevDark flag carries the background of the previous
 * card down the page so that cards alternate dark and light. Shift names and counter data arrive
 * through separate asynchronous GwUtils calls. On error the whole request is retried through
 * GwUtils.manageError.
 */
package info.mobile.specapp.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.lib.Data;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.Shift;
import info.mobile.specapp.lib.Value;
import info.mobile.specapp.lib.ValuesResult;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.ViewUtils;
import info.mobile.specapp.utils.adapters.ValuesAdapter;

import java.util.Calendar;

public class CurrentStateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current_state);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the up arrow in the toolbar; this class has no branch for it, so a press goes to
        // super.onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getCurrentState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Item 0 of the inflated menu is the no-connection item. It is visible only if the static
        // GatewayClient.serverOffline flag is set when the menu is built.
        MenuItem noConnect = menu.getItem(0);
        noConnect.setVisible(GatewayClient.serverOffline);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_no_connect) {
            ViewUtils.AlertConnection(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the progress view over the items and then asks the gateway for values at the current
     * instant. The success callback hides progress at its end, while the shift and counter cards
     * may still fill in afterwards.
     */
    private void getCurrentState() {
        final View viewItems = findViewById(R.id.currentstateItems);
        final View progressView = findViewById(R.id.progress);
        ViewUtils.showProgress(true, viewItems, progressView);

        final GatewayClient client = new GatewayClient(this, GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
        //request al webservice
        client.values(Calendar.getInstance().getTime(), true, null,
                new IGatewayResult<ValuesResult>() {
                    @Override
                    public void onResult(ValuesResult results) {
                        /*
                        * Para los estados 0, 2 y 3 se pone el texto que llegue en INCIDENCIA y, si está vacío,
                        * el texto por defecto del estado. Con cualquier otro estado se oculta la ficha.
                        * */
                        // 0 ausencia
                        // 1 presencia
                        // 2 justificado
                        // 3 descanso
                        if (results.estado != null) {
                            // An incidencia text, when present, replaces the state's default
                            // label; for example, state 2 with an empty incidencia shows the
                            // justified string.
                            boolean noIncidencia = results.incidencia == null || results.incidencia.isEmpty();
                            switch (results.estado) {
                                case "0": //ausencia
                                    ((TextView) findViewById(R.id.currentstate)).setText(noIncidencia ? getString(R.string.absent) : results.incidencia);
                                    break;
                                case "2": //justificacion
                                    ((TextView) findViewById(R.id.currentstate)).setText(noIncidencia ? getString(R.string.justified) : results.incidencia);
                                    break;
                                case "3": //descanso
                                    ((TextView) findViewById(R.id.currentstate)).setText(noIncidencia ? getString(R.string.rest) : results.incidencia);
                                    break;
                                default:
                                    findViewById(R.id.currentstateParent).setVisibility(View.GONE);
                                    break;
                            }
                        } else
                            findViewById(R.id.currentstateParent).setVisibility(View.GONE);

                        // true si la última ficha visible lleva el fondo oscuro; las fichas alternan el fondo
                        boolean prevDark = false;
                        // Ficha con el ef de la jornada del día. Se muestra 'Loading...' hasta que el ef
                        // se resuelve en el turno correspondiente.
                        if (results.ef != null && !results.ef.isEmpty()) {
                            // Clearing the background makes the shift card light, so prevDark
                            // stays false and the next card that is painted becomes dark.
                            findViewById(R.id.shiftParent).setBackgroundResource(0);
                            final TextView shiftView = (TextView) findViewById(R.id.shift);
                            shiftView.setText("Loading...");

                            // If the shift comes back null or without text, the card is hidden
                            // here; prevDark is not changed by this callback.
                            GwUtils.GetShift(viewItems.getContext(), results.ef, new GwUtils.Result<Shift>() {
                                @Override
                                public void onResult(Shift shift) {
                                    //mostrar el turno
                                    if (shift == null || shift.texto == null || shift.texto.isEmpty())
                                        findViewById(R.id.shiftParent).setVisibility(View.GONE);
                                    else {
                                        shiftView.setText(shift.texto);
                                        ViewUtils.SetColorCircle(shiftView, shift.color);
                                    }
                                }
                            });
                        } else {
                            // With no ef the shift card is hidden and prevDark is set to true, so
                            // the last clocking card keeps its layout background instead of being
                            // painted dark.
                            findViewById(R.id.shiftParent).setVisibility(View.GONE);
                            prevDark = true;
                        }

                        //panel con el último fichaje.
                        // Si este movimiento no viene informado, se oculta y se muestra el aviso de sin datos.
                        if (results.um != null) {
                            // Paints this card dark only when the previous card was light, then
                            // records that the last card is dark.
                            if (!prevDark) {
                                findViewById(R.id.lastclockingParent).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                                prevDark = true;
                            }
                            ((TextView)findViewById(R.id.no_data_last_clocking)).setText(ViewUtils.formatDate("dd MMMM yyyy", results.um.hora));
                            // The no-data text view is reused to show the last clocking's date,
                            // and drawClocking fills the clocking card from results.um.
                            final View view = findViewById(R.id.lastclockingMother);
                            //set clocking info into layout
                            ViewUtils.drawClocking(view, results.um);
                        }else {
                            // Without a last clocking, the card is hidden and the no-data notice
                            // is shown; prevDark keeps its earlier value.
                            findViewById(R.id.lastclockingMother).setVisibility(View.GONE);
                            findViewById(R.id.no_data_last_clocking).setVisibility(View.VISIBLE);
                        }

                        //relleno el texto inconsistence con las anomalias si hay.
                        String strinconsistence="";
                        if (results.anomalias != null) {
                            // Each anomaly is followed by a newline, so two anomalies A and B give
                            // "A\nB\n", and a null or empty array leaves the string empty.
                            for (int i = 0; i<results.anomalias.length;i++){
                                //cada anomalia ira en su línea
                                strinconsistence += results.anomalias[i]+"\n";
                            }
                            //colocar el string con todas las inconsistencias más el salto de línea.
                            ((TextView) findViewById(R.id.inconsistence)).setText(strinconsistence);
                        }
                        //si no hay anomalias
                        if (strinconsistence=="")
                            findViewById(R.id.inconsistenceParent).setVisibility(View.GONE);
                        else if (prevDark) {
                            // When this card follows a dark one, its background is cleared to
                            // light and prevDark flips to false; an empty string hid the card in
                            // the branch above.
                            findViewById(R.id.inconsistenceParent).setBackgroundResource(0);
                            prevDark = false;
                        }

                        //relleno el recyclerView values con los datos de los contadores.
                        if (results.valores != null) {
                            //valores
                            final Value[] valores = results.valores;
                            // The values list is attached and shown only after GetCounter for code
                            // "0" calls back. The data it returns is not used, only the valores
                            // captured from the result.
                            GwUtils.GetCounter(viewItems.getContext(), "0", new GwUtils.Result<Data>() {
                                @Override
                                public void onResult(Data data) {
                                    LinearLayoutManager lManager = new LinearLayoutManager(viewItems.getContext());
                                    lManager.setOrientation(LinearLayoutManager.VERTICAL);
                                    RecyclerView rValues = ((RecyclerView) findViewById(R.id.values));
                                    rValues.setNestedScrollingEnabled(false);
                                    rValues.setLayoutManager(lManager);
                                    rValues.setAdapter(new ValuesAdapter(valores));
                                    //mostrar valuesParent
                                    findViewById(R.id.valuesParent).setVisibility(View.VISIBLE);
                                }
                            });
                            // The background colour is decided at once, before the list becomes
                            // visible, from the prevDark value left by the cards above.
                            if (!prevDark)
                                findViewById(R.id.valuesParent).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                        }else
                            findViewById(R.id.valuesParent).setVisibility(View.GONE);

                        // Hides progress once the cards are laid out; the shift and counter
                        // callbacks may still complete after this.
                        ViewUtils.showProgress(false, viewItems, progressView);

                    }
                },
                new ErrorResult() {
                    @Override
                    public void onResult(int errcode, String errmsg, String errdetail) {
                        // When manageError calls back, getCurrentState runs again from the start,
                        // building a new client and showing the progress view again.
                        GwUtils.manageError(errcode, errmsg, progressView.getContext(), client, new GwUtils.Result<Void>() {
                            @Override
                            public void onResult(Void aVoid) {
                                getCurrentState();
                            }
                        });
                    }
                }
        );
    }

}
