/*
 * Lets the user choose a report: a year for RapportCalendarActivity, or a start and end date for
 * RapportClockingsActivity. On creation it marks MainActivity's current screen and title, then
 * fills the fields with the current year and the first and last days of the current month. Each
 * button checks its text and either shows an error on a field through ViewUtils.ErrorView and
 * stops, or starts the activity with the text as a string extra.
 */
package info.mobile.specapp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import info.mobile.specapp.R;
import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.activity.RapportCalendarActivity;
import info.mobile.specapp.activity.RapportClockingsActivity;
import info.mobile.specapp.utils.ViewUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Elección de informe: calendario de un año o marcajes entre dos fechas.
 */
public class selectRapport extends Fragment {

    private EditText anno, fechaInicio, fechaFin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_rapport, container, false);
        // The host must be MainActivity, or the cast below throws ClassCastException.
        MainActivity.CURRENT_TAG = "rapport";
        ((MainActivity) getActivity()).setToolbarTitle();

        anno = (EditText) view.findViewById(R.id.anno);
        fechaInicio = (EditText) view.findViewById(R.id.fechaInicio);
        fechaFin = (EditText) view.findViewById(R.id.fechaFin);

        // Año y mes actuales
        Calendar cal = Calendar.getInstance();
        anno.setText(ViewUtils.formatDate("yyyy", cal.getTime()));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        fechaInicio.setText(ViewUtils.formatDate("dd/MM/yyyy", cal.getTime()));
        // getActualMaximum follows the month, so a February in a leap year ends on the 29th and an
        // April on the 30th.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        fechaFin.setText(ViewUtils.formatDate("dd/MM/yyyy", cal.getTime()));

        view.findViewById(R.id.rapportCalendar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String year = anno.getText().toString();
                // Exactly four digits: 0999 passes, 999 fails.
                if (!year.matches("\\d{4}")) {
                    ViewUtils.ErrorView(anno, R.string.error_anno);
                    return;
                }
                Intent intent = new Intent(getActivity(), RapportCalendarActivity.class);
                intent.putExtra("ANNO", year);
                startActivity(intent);
            }
        });
        view.findViewById(R.id.rapportClockings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inicio = fechaInicio.getText().toString();
                String fin = fechaFin.getText().toString();
                if (!isDate(inicio) || !isDate(fin)) {
                    ViewUtils.ErrorView(fechaInicio, R.string.error_fecha);
                    return;
                }
                // The dates go out as the typed dd/MM/yyyy strings, not as parsed values.
                Intent intent = new Intent(getActivity(), RapportClockingsActivity.class);
                intent.putExtra("FECHA_INICIO", inicio);
                intent.putExtra("FECHA_FIN", fin);
                startActivity(intent);
            }
        });
        return view;
    }

    /**
     * The pattern requires a two-digit day and month and a four-digit year, which the parser alone
     * would not, since it accepts single digits. Non-lenient parsing then throws on impossible
     * values such as day 31 in April, or 29 February outside a leap year. The && skips the parse
     * when the pattern fails, and a successful parse never gives null, so the result comes from
     * the pattern and the exception.
     */
    private static boolean isDate(String text) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setLenient(false);
        try {
            return text.matches("\\d{2}/\\d{2}/\\d{4}") && format.parse(text) != null;
        } catch (ParseException e) {
            return false;
        }
    }
}
