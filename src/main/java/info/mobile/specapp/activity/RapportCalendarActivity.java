/*
 * Builds a two-page annual calendar PDF for the year given in the launching intent's "ANNO" extra,
 * then shows it in an embedded PDF viewer and lets the user share it. onCreate prepares the output
 * path and calls getDataClockings, which asks the gateway for that year's calendar days. Its
 * success callback fetches shift types, starts the incidence request and then calls generatePDF.
 * generatePDF draws each returned day as colored text at fixed page coordinates, January to June
 * on page one and July to December on page two, and collects every shift label and color into a
 * legend for the footers. The fields cb, bfBold, cal, diasCalendario and tiposJornadas are shared
 * between these steps, so they must be set, in that callback order, before any drawing helper
 * runs.
 */
package info.mobile.specapp.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import info.mobile.specapp.R;
import info.mobile.specapp.utils.GateWayConfig;
import info.mobile.specapp.lib.CalendarResult;
import info.mobile.specapp.lib.DayCalendar;
import info.mobile.specapp.lib.ErrorResult;
import info.mobile.specapp.lib.GatewayClient;
import info.mobile.specapp.lib.IGatewayResult;
import info.mobile.specapp.lib.Shift;
import info.mobile.specapp.lib.User;
import info.mobile.specapp.utils.GwUtils;
import info.mobile.specapp.utils.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Each onCreate regenerates the report from gateway data, and the FileOutputStream in generatePDF
 * overwrites any earlier file at the same path.
 */
public class RapportCalendarActivity extends FragmentActivity
{

    /**
     * Filled by the GwUtils.GetShifts callback; generatePDF matches each day's ef against these
     * ids to pick the label (texto) and color, so it is null until that callback has run.
     */
    public Shift[] tiposJornadas;
    Context mContext = this;
    int lineas = 1;

    String fechaFinal;
    String fechaInicio;
    String fechaProcesar;
    String shiftDay;
    PdfPTable table;
    PdfPTable table2;
    ProgressBar progressBar;
    /**
     * The report path is <root dir>/Informes/InformeSpec.pdf; onCreate and checkFile both build it
     * from filepath and filename, so the two must change together.
     */
    private String filename = "InformeSpec.pdf";
    private String filepath = "Informes";
    /**
     * Static, so it keeps the root path set by an earlier instance; it is only assigned in
     * onCreate when storage is mounted and writable.
     */
    private static String dirPath;
    private File pdfFile;
    private EditText preparedBy;
    PDFView pdfView;
    /**
     * Created in getDataClockings and reused by generatePDF to derive the weekday and week of
     * month of each date; fields are set one by one, so its time of day stays the one it had when
     * created.
     */
    private Calendar cal;
    /**
     * Read in array order; generatePDF expects each fecha as yyyyMMdd and relies on the first day
     * of each half year being present to draw that page's headers.
     */
    private DayCalendar[] diasCalendario;
    private User user;

    // Base Canvas
    private BaseFont bfBold;
    private BaseFont font_bold;
    private BaseFont font_light;
    /**
     * Direct content of the PDF writer, set in generatePDF before any drawing; every create*
     * helper writes here. Inside generatePDF a local int named cb shadows it, which is why the
     * drawing calls pass this.cb.
     */
    private PdfContentByte cb;

    // Colores
    private BaseColor colorgris = new BaseColor(112, 112, 112);
    private BaseColor colorazul = new BaseColor(0, 153, 255);

    private static final String TAG = MainActivity.class.getSimpleName();
    private static final int PICK_PDF_FILE = 2;

    private static final int PERMISSION_REQUEST = 255; // Permisos requeridos
    private static final String LOG_TAG = "GeneratePDF";
    private View mProgressView;

    private String primerDia = "";
    private String diaProceso = "";
    boolean saltaPagina = false;

    /**
     * Maps a shift label to its color as days are drawn; the first color seen for a label is kept
     * and entries are never removed, so the December footer also lists labels from January to
     * June. HashMap gives the legend lines no fixed order.
     */
    private HashMap<String, Double> leyenda = new HashMap<String, Double>();

    /**
     * Set asynchronously by getListIncidences; it stays null until a non-null result arrives.
     */
    HashMap<String, Object>[] listIncidencias;

    /**
     * Page number printed by printFooter: 1 for January to June, raised to 2 when July 1 starts
     * the second page.
     */
    private int pagina = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clockings_rapport);
        mProgressView = findViewById(R.id.accept_progress);
        // The progress view stays up while the data loads; it is hidden by showPdfFromFile or by
        // the error path in generatePDF.
        ViewUtils.showProgress(true, pdfView, mProgressView);

        // Installing an empty VmPolicy replaces the VM policy that was active, so no VM-level
        // StrictMode checks run in this process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Recuperamos usuario local
        user = User.GetStoredUser(this);

        findViewById(R.id.shareFile).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // pdfFile is null when storage was not available; shareFile then shows a toast and
                // closes the activity.
                shareFile(pdfFile);
            }
        });
        findViewById(R.id.returnHome).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        pdfView = (PDFView) findViewById(R.id.pdfView);

        Bundle b = getIntent().getExtras();
        // The year string must be at least four characters long, because getDataClockings reads
        // the year from positions 4 to 8 of the date strings built from it. A missing extra makes
        // get return null, and toString then throws.
        fechaProcesar = b.get("ANNO").toString();

        // Only a mounted, writable external storage sets dirPath and pdfFile; in any other state,
        // only a log line is written.
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly())
        {
            dirPath = GwUtils.getRootDirPath(mContext);
            pdfFile = new File(dirPath + "/" + filepath, filename);
        } else
        {
            Log.v(LOG_TAG, "External Storage not available or you don't have permission to write");
        }

        // From API 23 on, write access is requested at runtime when it is not granted; checkFile
        // runs in every branch.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            String[] permisos = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE};

            // Verifiy permissions
            if (hasPermissions(getApplicationContext(),permisos)){
                checkFile();
            } else {
                ActivityCompat.requestPermissions(this, permisos, PERMISSION_REQUEST);
                // The folder is the app's own on external storage, which needs no permission
                checkFile();
            }
        }
        else
        {
            checkFile();
        }

        // Builds ddMMyyyy bounds covering the whole year: the prefixes 0101 and 3112 give day 01
        // of month 01 and day 31 of month 12. getDataClockings splits these strings back apart by
        // position.
        fechaInicio = "0101" + fechaProcesar;
        fechaFinal = "3112" + fechaProcesar;
        getDataClockings(fechaInicio, fechaFinal);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Item 0 is visible only while GatewayClient.serverOffline is true; the value is read when
        // Android builds the menu, so a later change shows only once the menu is rebuilt.
        MenuItem menuItem = menu.getItem(0);
        menuItem.setVisible(GatewayClient.serverOffline);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_no_connect)
        {
            // The offline indicator opens the connection alert; every other item goes to the
            // default handling.
            ViewUtils.AlertConnection(this);
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    // Creamos el PDF
    private void generatePDF(String tipo)
    {
        Document document = new Document();
        try
        {
            // Any failure, including a null pdfFile when storage was unavailable, ends up in the
            // catch below. In that case the viewer is not loaded, and the progress view gives way
            // to an error message.
            PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            document.open();
            cb = writer.getDirectContent();
            // Must run after open and before the first createHeadings, which sets bfBold on every
            // text block.
            this.initializeFonts();

            float[] columnas = {1, 1, 1, 1, 1, 1, 1};
            table = new PdfPTable(columnas);
            table.setTotalWidth(1200);

            // BUCLE CALENDARIO
            int j = 0;
            // Declared outside the loop, so when a day's ef matches no shift id, colorJornada and
            // letr keep the previous day's values; for the first day the color falls back to 0.
            double colorJornada = 0;
            String letr;
            int x = 0;
            int y = 0;
            String incidencia = "";
            if (diasCalendario.length > 0)
            {
                for (int i = 0; i < diasCalendario.length; i++)
                {
                    // Colores asignados a cada tipo de día
                    for (j = 0; j < tiposJornadas.length; j++)
                    {
                        // Linear search that stops at the first match, so a duplicated id always
                        // resolves to the earliest shift in the array.
                        if (tiposJornadas[j].id.equals( diasCalendario[i].ef))
                        {
                            letr = tiposJornadas[j].texto;
                            colorJornada = tiposJornadas[j].color;

                            Double color =  leyenda.get(letr);
                            // Only a label not yet in the legend is added, so the color stored for
                            // a label is the one from its first day.
                            if (color == null)
                                leyenda.put(letr, colorJornada);
                            break;
                        }
                    }

                    // Positional parse of yyyyMMdd: a fecha ending in 0315 gives mes "03" and dia
                    // "15".
                    String dia = diasCalendario[i].fecha.substring(6, 8);
                    String mes = diasCalendario[i].fecha.substring(4, 6);
                    String ano = diasCalendario[i].fecha.substring(0, 4);

                    // Day 01 of month 01 draws the title, weekday rows and first six month names
                    // on page 1; day 01 of month 07 opens page 2 with the other six names and the
                    // same title block. If the data lacks either day, that header or page break is
                    // not produced.
                    if (dia.equals("01") && mes.equals("01"))
                    { //imprimo las cabeceras de todo el calendario y los meses
                      this.printHeader();
                      this.printHeaderMonthsJanuaryToJune();
                    }
                    else if (dia.equals("01") && mes.equals("07"))
                    {
                        document.newPage();
                        this.printHeaderMonthsJulyToDecember();
                        pagina++;
                        this.printHeader();
                    }

                    // Calendar recomputes derived fields only on the next get, so the order of
                    // these three set calls does not affect the DAY_OF_WEEK and WEEK_OF_MONTH read
                    // below.
                    cal.set(Calendar.MONTH, Integer.parseInt(mes) - 1);
                    cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dia));
                    cal.set(Calendar.YEAR, Integer.parseInt(ano));

                    // Desplazamiento vertical del mes dentro de la página.
                    int equis = 0;

                    // Meses de la columna izquierda.
                    if(mes.equals("01") || mes.equals("03") || mes.equals("05") || mes.equals("07") ||
                            mes.equals("09") || mes.equals("11"))
                    {
                        switch (mes){
                            case "03" : equis = 194; break;
                            case "05" : equis = 420; break;
                            case "09" : equis = 220; break;
                            case "11" : equis = 420; break;
                        }

                        int numDia = cal.get(Calendar.DAY_OF_WEEK);
                        // WEEK_OF_MONTH depends on the default locale's first day of week and
                        // minimal days in the first week. The y table covers weeks 0 to 5; any
                        // other value keeps y from the previous day.
                        int numSemana = cal.get(Calendar.WEEK_OF_MONTH);
                        // establecer las coordenadas según el dia de la semana y el número de semana.
                        switch (numDia){
                            case Calendar.MONDAY : x = 28; break;
                            case Calendar.TUESDAY: x = 68; break;
                            case Calendar.WEDNESDAY: x = 110; break;
                            case Calendar.THURSDAY: x = 148; break;
                            case Calendar.FRIDAY: x = 184; break;
                            case Calendar.SATURDAY: x = 218; break;
                            case Calendar.SUNDAY: x = 258; break;
                        }
                        switch (numSemana){
                            // Example: a Monday in week 3 of month 03 gets x = 28 and y = 620 -
                            // 194 = 426, inside the block whose weekday row sits at 520.
                            case  0: y = 702 - equis; break;
                            case  1: y = 678 - equis; break;
                            case  2: y = 650 - equis; break;
                            case  3: y = 620 - equis; break;
                            case  4: y = 590 - equis; break;
                            case  5: y = 560 - equis; break;
                        }

                        int cr;
                        int cg;
                        int cb;

                        // Color del tipo de jornada
                        long rgb =  ViewUtils.getColor(colorJornada);
                        cr = (int) ((rgb >> 16) & 0xFF);
                        cg = (int) ((rgb >> 8)  & 0xFF);
                        cb = (int) ((rgb >> 0)  & 0xFF);

                        BaseColor colorausar = new BaseColor(cr,cg,cb);
                        // Pintamos el número del día.
                        createHeadings(this.cb, x, y, dia, 14, colorausar);
                        if(diasCalendario[i].incidencia != null && diasCalendario[i].incidencia.length() <= 0) {
                            incidencia = this.diasCalendario[i].incidencia;
                        }
                    }
                    // Meses de la columna derecha.
                    if(mes.equals("02") || mes.equals("04") || mes.equals("06") || mes.equals("08") ||
                            mes.equals("10") || mes.equals("12"))
                    {
                        switch (mes){
                            case "04" : equis = 194; break;
                            case "06" : equis = 420; break;
                            case "10" : equis = 220; break;
                            case "12" : equis = 420; break;
                        }

                        int numDia = cal.get(Calendar.DAY_OF_WEEK);
                        int numSemana = cal.get(Calendar.WEEK_OF_MONTH);
                        // establecer las coordenadas según el dia de la semana y el número de semana.
                        switch (numDia){
                            case Calendar.MONDAY : x = 330; break;
                            case Calendar.TUESDAY: x = 370; break;
                            case Calendar.WEDNESDAY: x = 412; break;
                            case Calendar.THURSDAY: x = 448; break;
                            case Calendar.FRIDAY: x = 488; break;
                            case Calendar.SATURDAY: x = 522; break;
                            case Calendar.SUNDAY: x = 560; break;
                        }
                        switch (numSemana){
                            case  0: y = 702 - equis; break;
                            case  1: y = 678 - equis; break;
                            case  2: y = 650 - equis; break;
                            case  3: y = 620 - equis; break;
                            case  4: y = 590 - equis; break;
                            case  5: y = 560 - equis; break;
                        }

                        int cr;
                        int cg;
                        int cb;

                        // Color del tipo de jornada
                        long rgb =  ViewUtils.getColor(colorJornada);
                        cr = (int) ((rgb >> 16) & 0xFF);
                        cg = (int) ((rgb >> 8)  & 0xFF);
                        cb = (int) ((rgb >> 0)  & 0xFF);

                        BaseColor colorausar = new BaseColor(cr,cg,cb);

                        // Pintamos el número del día.
                        createHeadings(this.cb, x, y, dia, 14, colorausar);


                        // Pie de página al terminar junio
                        if (dia.equals("30") && mes.equals("06"))
                            this.printFooter();
                         // Pie de página al terminar diciembre
                        else if(dia.equals("31") && mes.equals("12"))
                            this.printFooter();
                    }

                }
            }
            // Cerramos el documento
            document.close();
           // The viewer reads the file only after close() has written it completely;
           // showPdfFromFile also hides the progress view.
           viewPdf(pdfFile);

        } catch (Exception e)
        {
            e.printStackTrace();
            ViewUtils.showProgress(false, pdfView, mProgressView);
            ViewUtils.ErrorView(pdfView, R.string.InternalError);
        }
    }

    /**
     * Draws the page title (company, year in blue, user name) and three rows of weekday labels,
     * two blocks per row, at y 730, 520 and 300, each 20 points below the month names. It is
     * called once per page, so both halves share the same layout, and it needs user as loaded in
     * onCreate.
     */
    private void printHeader()
    {
        // Imprimimos la cabecera con datos del informe
        this.createHeadings(this.cb, 20, 800, this.user.Company, 18, colorgris);
        this.createHeadings(this.cb, 20, 785, "Calendario Anual - ", 12, colorgris);
        this.createHeadings(this.cb, 128, 785, this.fechaProcesar, 12, colorazul);
        this.createHeadings(this.cb, 20, 770, this.user.Name, 14, colorgris);

        // Primera Fila de Días
        this.createHeadings(this.cb, 20,    730, "LUN", 14, colorgris);
        this.createHeadings(this.cb, 60,    730, "MAR", 14, colorgris);
        this.createHeadings(this.cb, 104,   730, "MIE", 14, colorgris);
        this.createHeadings(this.cb, 140,   730, "JUE", 14, colorgris);
        this.createHeadings(this.cb, 178,   730, "VIE", 14, colorgris);
        this.createHeadings(this.cb, 210,   730, "SAB", 14, colorgris);
        this.createHeadings(this.cb, 250,   730, "DOM", 14, colorgris);

        this.createHeadings(this.cb, 320,   730, "LUN", 14, colorgris);
        this.createHeadings(this.cb, 360,   730, "MAR", 14, colorgris);
        this.createHeadings(this.cb, 404,   730, "MIE", 14, colorgris);
        this.createHeadings(this.cb, 440,   730, "JUE", 14, colorgris);
        this.createHeadings(this.cb, 478,   730, "VIE", 14, colorgris);
        this.createHeadings(this.cb, 510,   730, "SAB", 14, colorgris);
        this.createHeadings(this.cb, 550,   730, "DOM", 14, colorgris);

        // Segunda Fila de Días
        this.createHeadings(this.cb, 20,    520, "LUN", 14, colorgris);
        this.createHeadings(this.cb, 60,    520, "MAR", 14, colorgris);
        this.createHeadings(this.cb, 104,   520, "MIE", 14, colorgris);
        this.createHeadings(this.cb, 140,   520, "JUE", 14, colorgris);
        this.createHeadings(this.cb, 178,   520, "VIE", 14, colorgris);
        this.createHeadings(this.cb, 210,   520, "SAB", 14, colorgris);
        this.createHeadings(this.cb, 250,   520, "DOM", 14, colorgris);

        this.createHeadings(this.cb, 320,   520, "LUN", 14, colorgris);
        this.createHeadings(this.cb, 360,   520, "MAR", 14, colorgris);
        this.createHeadings(this.cb, 404,   520, "MIE", 14, colorgris);
        this.createHeadings(this.cb, 440,   520, "JUE", 14, colorgris);
        this.createHeadings(this.cb, 478,   520, "VIE", 14, colorgris);
        this.createHeadings(this.cb, 510,   520, "SAB", 14, colorgris);
        this.createHeadings(this.cb, 550,   520, "DOM", 14, colorgris);

        // Tercera Fila de Días
        this.createHeadings(this.cb, 20,   300, "LUN", 14, colorgris);
        this.createHeadings(this.cb, 60,   300, "MAR", 14, colorgris);
        this.createHeadings(this.cb, 104,  300, "MIE", 14, colorgris);
        this.createHeadings(this.cb, 140,  300, "JUE", 14, colorgris);
        this.createHeadings(this.cb, 178,  300, "VIE", 14, colorgris);
        this.createHeadings(this.cb, 210,  300, "SAB", 14, colorgris);
        this.createHeadings(this.cb, 250,  300, "DOM", 14, colorgris);

        this.createHeadings(this.cb, 320,   300, "LUN", 14, colorgris);
        this.createHeadings(this.cb, 360,   300, "MAR", 14, colorgris);
        this.createHeadings(this.cb, 404,   300, "MIE", 14, colorgris);
        this.createHeadings(this.cb, 440,   300, "JUE", 14, colorgris);
        this.createHeadings(this.cb, 478,   300, "VIE", 14, colorgris);
        this.createHeadings(this.cb, 510,   300, "SAB", 14, colorgris);
        this.createHeadings(this.cb, 550,   300, "DOM", 14, colorgris);
    }

    /**
     * Lists legend labels starting at y 105 and moving down 14 points each, so four labels sit at
     * 105, 91, 77 and 63. It then prints the fixed footer line at y 50, with today's date in the
     * device's long date format and the current page number.
     */
    private void printFooter()
    {
        this.createHeadings(this.cb, 20, 120, "Leyenda:", 12, colorgris);

        String letra;
        int cr;
        int cg;
        int cb;
        int piese = 105;
        BaseColor colorletra;
        // Iteration order of the HashMap decides the order of the legend lines.
        for (String key : leyenda.keySet()) {
            letra = key;

            long rgb = ViewUtils.getColor(leyenda.get(key));
            cr = (int) ((rgb >> 16) & 0xFF);
            cg = (int) ((rgb >> 8) & 0xFF);
            cb = (int) ((rgb >> 0) & 0xFF);

            colorletra = new BaseColor(cr, cg, cb);

            this.createHeadings(this.cb, 20, piese, letra, 12, colorletra);
            piese -= 14;
        }

        // Imprimimos datos finales.
        createHeadings(this.cb, 20,  50, "OutsideWorks", 8, colorazul );
        createHeadings(this.cb, 275, 50, DateFormat.getDateInstance(DateFormat.LONG).format(new Date()), 8, colorazul);
        createHeadings(this.cb, 550, 50, String.valueOf(this.pagina), 8, colorgris);
    }

    /**
     * Month names for page 1 go at y 750, 540 and 320 in the left (x 20) and right (x 320)
     * columns, matching the equis offsets used for the day numbers.
     */
    private void printHeaderMonthsJanuaryToJune()
    {

        this.createHeadings(this.cb, 20,  750, "Enero", 14, colorgris);
        this.createHeadings(this.cb, 320, 750, "Febrero", 14, colorgris);
        this.createHeadings(this.cb, 20,  540, "Marzo", 14, colorgris);
        this.createHeadings(this.cb, 320, 540, "Abril", 14, colorgris);
        this.createHeadings(this.cb, 20,  320, "Mayo", 14, colorgris);
        this.createHeadings(this.cb, 320, 320, "Junio", 14, colorgris);

    }

    /**
     * Same positions as the first-half names, used for page 2 after document.newPage().
     */
    private void printHeaderMonthsJulyToDecember()
    {

        this.createHeadings(this.cb, 20,  750, "Julio", 14, colorgris);
        this.createHeadings(this.cb, 320, 750, "Agosto", 14, colorgris);
        this.createHeadings(this.cb, 20,  540, "Septiembre", 14, colorgris);
        this.createHeadings(this.cb, 320, 540, "Octubre", 14, colorgris);
        this.createHeadings(this.cb, 20,  320, "Noviembre", 14, colorgris);
        this.createHeadings(this.cb, 320, 320, "Diciembre", 14, colorgris);

    }

    /**
     * Each call opens and closes its own text block, sets bfBold at the given size and the fill
     * color, then places the trimmed text with its baseline origin at (x, y), in PDF points from
     * the page's bottom-left corner. bfBold must already be loaded, and text must not be null
     * because trim is called on it.
     */
    private void createHeadings(PdfContentByte cb, float x, float y, String text, float size, BaseColor color)
    {
        cb.beginText();
        cb.setFontAndSize(bfBold, size);
        cb.setColorFill(color);
        cb.setTextMatrix(x, y);
        cb.showText(text.trim());
        cb.endText();
    }

    /**
     * Builds an iText Image from the circle_icon drawable by compressing its bitmap into PNG
     * bytes; any failure in that step is printed and leaves image null before it is added to the
     * direct content.
     */
    private void createHeadingsImage(PdfContentByte cb, float x, float y, float size, int k) throws IOException, DocumentException
    {
        Image image = null;
        try {

            Bitmap bitmap = ((BitmapDrawable)getApplicationContext().getDrawable(R.drawable.circle_icon)).getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 50 , stream);
            bitmap.setWidth(10);
            bitmap.setHeight(10);
            image = Image.getInstance(stream.toByteArray());

        } catch (Exception e) {
            e.printStackTrace();
        }
        cb.beginText();
        cb.setTextMatrix(x, y);
        cb.addImage(image);
        cb.endText();
    }

    /**
     * True only in the mounted read-only state; any other state gives false.
     */
    private static boolean isExternalStorageReadOnly()
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState))
        {
            return true;
        }
        return false;
    }

    /**
     * True only when storage is mounted with read and write access.
     */
    private static boolean isExternalStorageAvailable()
    {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState))
        {
            return true;
        }
        return false;
    }

    /**
     * Helvetica Bold is one of the standard PDF fonts, so it can be used without embedding, and
     * CP1252 covers the accented Latin letters in the Spanish labels. Errors are only printed,
     * which leaves bfBold with its previous value (null on the first run).
     */
    private void initializeFonts() throws IOException, DocumentException
    {
        try
        {
            bfBold = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, BaseFont.NOT_EMBEDDED);

        } catch (DocumentException e1)
        {
            e1.printStackTrace();
        } catch (IOException e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Passes the pdfFile field to the viewer.
     */
    private void viewPdf(File file)
    {
        showPdfFromFile(pdfFile);
    }


    /**
     * Offers the PDF through a system chooser to apps handling ACTION_SEND for application/pdf.
     * FileProvider exposes it as a content URI under the authority <package>.provider, which must
     * be declared in the manifest with a path covering the report folder; the grant flags let the
     * receiving app open it. A missing or unreadable file shows a toast and closes the activity.
     */
    private void shareFile(File file)
    {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("application/pdf");
        share.putExtra(Intent.EXTRA_EMAIL, new String[]{"e-mail"});
        share.putExtra(Intent.EXTRA_SUBJECT, "subject here");
        share.putExtra(Intent.EXTRA_TEXT, "body text");

        if (file != null && file.exists() && file.canRead())
        {
            Uri fileURI = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            Uri uri = Uri.parse("file://" + file);
            share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            share.putExtra(Intent.EXTRA_STREAM, fileURI);
            startActivity(Intent.createChooser(share, "Send email..."));
        } else
        {
            Toast.makeText(this, "Attachment Error", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * mkdir creates only the last folder, so the root directory from GwUtils.getRootDirPath has to
     * exist already. The final existence check only logs a message; nothing is created or deleted
     * here.
     */
    private void checkFile()
    {

        File dir = new File(dirPath + "/" + filepath);
        if (!dir.exists())
        {
            Log.i(TAG, "create path: " + dir);
            dir.mkdir(); // create directory if not exists

        } else
        {
            Log.i(TAG, "path: " + dir + " exists!");
        }
        File file = new File(dir, filename);
        if (file.exists())
        {
            Log.i(TAG, "The file exists!, share file.");
        } else
        {
            Log.e(TAG, "The file doesn´t exists!");
        }
    }

    /**
     * Returns true below API 23 or when context or the list is null; otherwise it returns false at
     * the first permission that is not granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {

            for (String permission : permissions) {

                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {

                    return false;

                }

            }

        }

        return true;

    }


    /**
     * Splits the ddMMyyyy strings by position, turns them into Dates through the shared cal and
     * asks the gateway for the calendar days between them. On success it chains GetShifts, then
     * getListIncidences and generatePDF. On error, GwUtils.manageError handles the code, and if it
     * calls back, the whole request repeats with the same dates.
     */
    private void getDataClockings(final String fechaInicio, final String fechaFinal)
    {
        // offline is passed to the calendar request.
        final boolean offline = true;
        // Comporbamos las fechas y le damos el formato deseado.
        cal = Calendar.getInstance();
        String dia = fechaInicio.substring(0, 2);
        String mes = fechaInicio.substring(2, 4);
        String anho = fechaInicio.substring(4, 8);

        String diaFin = fechaFinal.substring(0, 2);
        String mesFin = fechaFinal.substring(2, 4);
        String anhoFin = fechaFinal.substring(4, 8);

        // For 3112 plus the year this gives day 31 and month index 11; cal ends up holding the end
        // date, which generatePDF later overwrites day by day.
        cal.set(Calendar.MONTH, Integer.parseInt(mes) - 1);
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dia));
        cal.set(Calendar.YEAR, Integer.parseInt(anho));
        Date fechaIn = cal.getTime();

        cal.set(Calendar.MONTH, Integer.parseInt(mesFin) - 1);
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(diaFin));
        cal.set(Calendar.YEAR, Integer.parseInt(anhoFin));
        Date fechaF = cal.getTime();

        // Declared final so the error callback can hand the same client to manageError.
        final GatewayClient gc = new GatewayClient(getApplicationContext(), GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
        gc.calendar(fechaIn, fechaF, offline, new IGatewayResult<CalendarResult>()
        {
            @Override
            public void onResult(CalendarResult r)
            {
                // A null result or null jornadas leaves diasCalendario null, and generatePDF then
                // falls into its error view.
                diasCalendario = r != null ? r.jornadas : null;
                if (r != null && r.jornadas != null)
                {
                    int i;
                    for (i=0; i<r.jornadas.length; i++)
                    {
                        int lenMov = r.jornadas[i].movimientos.length;
                    }
                }

                // The PDF is built only after the shift types arrive, because day colors and
                // legend labels come from them; getListIncidences is started first, but its result
                // is not waited for.
                GwUtils.GetShifts(getApplicationContext(), new GwUtils.Result<Shift[]>()
                {
                    @Override
                    public void onResult(Shift[] arg){
                        tiposJornadas = arg;
                        getListIncidences();
                        generatePDF ("Spec");
                    }
                });
            }
        }, new ErrorResult()
        {
            @Override
            public void onResult(int code, String message, String detail) {
                GwUtils.manageError(code, message, RapportCalendarActivity.this, gc, new GwUtils.Result<Void>() {
                    @Override
                    public void onResult(Void ignored) {
                        getDataClockings(fechaInicio, fechaFinal);
                    }
                });
            }
        });
    }

    /**
     * Requests inputs of type "incidencia"; the callback stores only a non-null array, so a null
     * result keeps any earlier value of listIncidencias.
     */
    public void getListIncidences() {
        GwUtils.GetInputsByType(getApplicationContext(), "incidencia", new GwUtils.Result<HashMap<String, Object>[]>() {
            @Override
            public void onResult(HashMap<String, Object>[] r) {
                ArrayList<HashMap<String, Object>> aInc;
                aInc = new ArrayList<>();

                if (r != null)
                    listIncidencias = r;
            }
        });
    }


    public void printPDF(View view){

    }

    /**
     * Hides the progress view and loads the file into PDFView at page 0, with vertical scrolling
     * and double-tap zoom; no password is passed, as generatePDF writes no encryption.
     */
    private void showPdfFromFile(File file){
        ViewUtils.showProgress(false, pdfView, mProgressView);
        pdfView.fromFile(file)
                .password(null)
                .defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .load();
    }

}
