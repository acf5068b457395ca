/*
 * Builds a PDF report of the user's clockings between two dates passed in the launching intent,
 * shows it in an embedded viewer, and offers a button to share it. onCreate resolves the output
 * file under the app's root folder and then starts an asynchronous chain: first the calendar of
 * days for the range, then the shift types, then the list of incidence reasons. generatePDF runs
 * only once all three are held in fields, and it then hands the finished file to the viewer. It
 * lays rows out in absolute-positioned tables, counts lines to decide page breaks, and draws
 * header and footer text directly on the page canvas.
 */
package info.mobile.specapp.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPRow;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class RapportClockingsActivity extends FragmentActivity {
    private User user;
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final String LOG_TAG = "GeneratePDF";
    private static final int PICK_PDF_FILE = 2;
    private EditText preparedBy;
    private File pdfFile;
    /**
     * Output file name; checkFile looks for the same name as a literal, so both must change
     * together.
     */
    private String filename = "InformeSpec.pdf";
    private String filepath = "Informes";
    private BaseFont font_light, bfBold, font_bold;
    private BaseColor colorgris = new BaseColor(112, 112, 112);
    private BaseColor colorazul = new BaseColor(0, 153, 255);
    /**
     * Days returned by the calendar call, in the order the gateway gives them; null when the call
     * returned no result.
     */
    private DayCalendar[] diasCalendario;
    private String primerDia = "";
    /**
     * Date of the first day written on the current page, as a string whose first eight characters
     * generatePDF slices into year, month and day; empty until the first page starts.
     */
    private String diaProceso = "";
    private View mProgressView;
    private Calendar cal;
    /**
     * Static, so it is shared by every instance of the activity and keeps the last root folder
     * resolved.
     */
    private static String dirPath;
    private static final int PERMISSION_REQUEST = 255;
    /**
     * Set after a page break so that the next day starts a new page header and table instead of
     * adding a spacer row.
     */
    boolean saltaPagina = false;
    String shiftDay;
    /**
     * Rows written on the current page, spacer rows included; it starts at 1, and a page is
     * flushed once it reaches 35.
     */
    int lineas = 1;
    Context mContext = this;
    String fechaInicio;
    String fechaFinal;
    /**
     * Incidence reasons; each map is read for its "id" and "texto" entries when a movement is
     * labelled.
     */
    HashMap<String, Object>[] listIncidencias;
    PDFView pdfView;
    /**
     * Body table for the current page; it is replaced each time a new page header is drawn.
     */
    PdfPTable table;
    /**
     * Column header table, redrawn at the top of every page.
     */
    PdfPTable table2;
    ProgressBar progressBar;
    public Shift[] tiposJornadas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clockings_rapport);
        mProgressView = findViewById(R.id.accept_progress);
        ViewUtils.showProgress(true, pdfView, mProgressView);
        // A VmPolicy built with no detections enabled replaces any VM policy in force, so no
        // VM-wide StrictMode checks stay active for the process after this.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        user = User.GetStoredUser(this);
        final View shareFile = findViewById(R.id.shareFile);

        shareFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFile(pdfFile);
            }
        });

        final View returnHome = findViewById(R.id.returnHome);

        returnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();

            }
        });

        pdfView = (PDFView) findViewById(R.id.pdfView);


        // Both the "FECHA_INICIO" and "FECHA_FIN" extras must be present; if either is missing,
        // toString throws here.
        Bundle bundle = getIntent().getExtras();
        fechaInicio = bundle.get("FECHA_INICIO").toString();
        fechaFinal = bundle.get("FECHA_FIN").toString();

        // When storage is not mounted writable, pdfFile and dirPath keep their earlier values,
        // which are null on a first launch.
        if (isExternalStorageAvailable() && !isExternalStorageReadOnly()) { //Setting file storage available and writing
            dirPath = GwUtils.getRootDirPath(mContext);
            pdfFile = new File(dirPath + "/" + filepath, filename);
        } else {
            Log.v(LOG_TAG, "External Storage not available or you don't have permission to write");
        }

        // From API 23 the write permission is granted at runtime. The folder is the app's own on
        // external storage, which needs no permission, so checkFile runs either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] perms = {"android.permission.WRITE_EXTERNAL_STORAGE"};

            if (!hasPermissions(getApplicationContext(), perms)) {
                // requestPermissions returns at once and the answer arrives later, so checkFile
                // runs without waiting for it.
                ActivityCompat.requestPermissions(this, perms, PERMISSION_REQUEST);
                checkFile();
            } else {
                checkFile();
            }
        } else {
            // Not necessary check.
            checkFile();
        }

        // Starts the asynchronous fetch chain that ends in generatePDF; nothing appears in the
        // viewer until that chain finishes.
        getDataClockings(fechaInicio, fechaFinal);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // The first menu item, the no-connection entry handled below, is shown only while
        // GatewayClient.serverOffline is true; the flag is read when the menu is created.
        menu.getItem(0).setVisible(GatewayClient.serverOffline);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_no_connect) {
            ViewUtils.AlertConnection(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes one row per clocking movement, or one row for a day with no movements. It needs
     * diasCalendario, tiposJornadas, listIncidencias and user to be set. Any exception is caught
     * and printed, which can leave the file partly written and the viewer not loaded; the
     * progress view then gives way to an error message.
     */
    private void generatePDF(String toUppercase) {
        int nPagina = 1;
        PdfWriter writer;
        Document document = new Document();

        try {
            // The output stream opens on pdfFile and replaces any report left from an earlier run.
            writer = PdfWriter.getInstance(document, new FileOutputStream(pdfFile));
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            // Must run before the first createHeadings call, because that method draws with
            // bfBold.
            initializeFonts();

            for (int i = 0; i < diasCalendario.length; i++) {
                // Spacer branch: diaProceso still holds the page's first date, so each later day
                // with a different date gets a blank five-cell row before its own rows. The other
                // branch runs for the very first day and for the first day after a page break.
                if (!diaProceso.equals("") && !saltaPagina) {
                    if (!diaProceso.equals(diasCalendario[i].fecha)) {
                        PdfPCell celdaDescripcionVacio = new PdfPCell(new Phrase(" "));
                        celdaDescripcionVacio.setBorder(Rectangle.NO_BORDER);
                        celdaDescripcionVacio.setHorizontalAlignment(Element.ALIGN_CENTER);
                        table.addCell(celdaDescripcionVacio);

                        PdfPCell celdaIncidencias = new PdfPCell(new Phrase(" "));
                        celdaIncidencias.setBorder(Rectangle.NO_BORDER);
                        table.addCell(celdaIncidencias);

                        PdfPCell celdaEnlazSalid = new PdfPCell(new Phrase(" "));
                        celdaEnlazSalid.setBorder(Rectangle.NO_BORDER);
                        celdaEnlazSalid.setHorizontalAlignment(Element.ALIGN_CENTER);
                        table.addCell(celdaEnlazSalid);

                        PdfPCell celdaHora = new PdfPCell(new Phrase(" "));
                        celdaHora.setBorder(Rectangle.NO_BORDER);
                        celdaHora.setHorizontalAlignment(Element.ALIGN_CENTER);
                        table.addCell(celdaHora);

                        PdfPCell celdaTiempo = new PdfPCell(new Phrase(" "));
                        celdaTiempo.setBorder(Rectangle.NO_BORDER);
                        table.addCell(celdaTiempo);

                        lineas++;
                    }
                } else {
                    diaProceso = diasCalendario[i].fecha;
                    // Coordinates are in points from the bottom-left corner of the default A4
                    // page, so y 800 is near the top edge, with the title below at 785 and the
                    // user name at 770.
                    createHeadings(cb, 20, 800, user.Company, 18, colorgris);
                    createHeadings(cb, 20, 785, "Registro Horario - ", 12, colorgris);
                    createHeadings(cb, 125, 785, fechaInicio + " - " + fechaFinal, 12, colorazul);


                    createHeadings(cb, 20, 770, user.Name, 14, colorgris);
                    // Aquí estoy creando dos tablas una para los detalles del encabezado y la otra para los mensajes


                    float[] columnWidths = new float[]{1.5f, 3.5f, 1f, 1f, 2.5f};
                    // Column widths are relative, summing to 9.5 over a fixed 500 points; for
                    // example, DIA gets 1.5 / 9.5 × 500 ≈ 79 points and JORNADA about 184.
                    table2 = new PdfPTable(columnWidths);
                    table2.setTotalWidth(500f);
                    //fix the absolute width of the table
                    table2.setPaddingTop(-300);
                    createHeadings(cb, 125, 785, "", 12, colorazul);
                    // defining the header row
                    PdfPCell celdad = new PdfPCell(new Phrase("DIA"));
                    celdad.setBorder(Rectangle.NO_BORDER);
                    celdad.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table2.addCell(celdad);
                    PdfPCell cell = new PdfPCell(new Phrase("JORNADA"));
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table2.addCell(cell);
                    PdfPCell cellTime = new PdfPCell(new Phrase("E/S"));
                    cellTime.setBorder(Rectangle.NO_BORDER);
                    cellTime.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table2.addCell(cellTime);
                    PdfPCell cellHs = new PdfPCell(new Phrase("HORA"));
                    cellHs.setBorder(Rectangle.NO_BORDER);
                    cellHs.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table2.addCell(cellHs);
                    PdfPCell cellInci = new PdfPCell(new Phrase("ACTIVIDAD"));
                    cellInci.setBorder(Rectangle.NO_BORDER);
                    cellInci.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table2.addCell(cellInci);


                    table2.setHeaderRows(1);
                    // Underline the last header row
                    for (int b = 0; b < table2.getRows().size(); b++) {
                        PdfPRow row = (PdfPRow) table2.getRow(b);
                        if (b == table2.getRows().size() - 1) {
                            for (PdfPCell cell1 : row.getCells()) {
                                cell1.setBorder(Rectangle.BOTTOM);
                                cell1.setBorderColor(colorazul);
                            }
                        }
                    }

                    // writeSelectedRows places the rows at an absolute position, with their top at
                    // y 750, and does not flow them onto a new page; that is why the body is paged
                    // below by counting lines.
                    table2.writeSelectedRows(0, -1, document.leftMargin(), 750, writer.getDirectContent());
                    saltaPagina = false;

                    float[] columnWidth = new float[]{1.5f, 3.5f, 1f, 1f, 2.5f};
                    // Same column widths as the header, so the body columns line up under the
                    // titles.
                    table = new PdfPTable(columnWidth);
                    table.setTotalWidth(500f);
                    //fix the absolute width of the table
                    table.setPaddingTop(-400);
                    createHeadings(cb, 125, 785, "", 12, colorgris);
                }

                // A day whose incidencia is "3" has ef replaced with "Vacaciones", so the shift
                // lookup below compares shift ids against that text.
                if (diasCalendario[i].incidencia != null && diasCalendario[i].incidencia.equals("3"))
                    diasCalendario[i].ef = "Vacaciones";

                // A day without movements still gets one row: the date, the shift description and
                // three empty cells.
                if (diasCalendario[i].movimientos.length == 0) {
                    // The first eight characters of fecha are read by position as four of year,
                    // two of month and two of day, and are printed as day/month/year.
                    String ano = diasCalendario[i].fecha.substring(0, 4);
                    String mes = diasCalendario[i].fecha.substring(4, 6);
                    String dia = diasCalendario[i].fecha.substring(6, 8);

                    PdfPCell celdaDia = new PdfPCell(new Phrase(dia + "/" + mes + "/" + ano));
                    celdaDia.setBorder(Rectangle.NO_BORDER);
                    celdaDia.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(celdaDia);

                    String descripcion = "";
                    // Linear search for the shift whose id equals the day's ef; the description
                    // stays empty when none matches.
                    for (int ii = 0; ii < tiposJornadas.length; ii++) {
                        if (tiposJornadas[ii].id.equals(diasCalendario[i].ef)) {
                            descripcion = tiposJornadas[ii].texto;
                            break;
                        }
                    }

                    PdfPCell celdaDescripj = new PdfPCell(new Phrase((descripcion)));
                    celdaDescripj.setBorder(Rectangle.NO_BORDER);
                    table.addCell(celdaDescripj);

                    PdfPCell celdaES = new PdfPCell(new Phrase(""));
                    celdaES.setBorder(Rectangle.NO_BORDER);
                    celdaES.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(celdaES);

                    PdfPCell celdaHorMov = new PdfPCell(new Phrase(""));
                    celdaHorMov.setBorder(Rectangle.NO_BORDER);
                    celdaHorMov.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table.addCell(celdaHorMov);

                    PdfPCell celdaTiempo = new PdfPCell(new Phrase(""));
                    celdaTiempo.setBorder(Rectangle.NO_BORDER);
                    table.addCell(celdaTiempo);

                    lineas++;

                } else {
                    // One row per movement, and each row repeats the day's date and shift
                    // description.
                    for (int x = 0; x < diasCalendario[i].movimientos.length; x++) {
                        String ano = diasCalendario[i].fecha.substring(0, 4);
                        String mes = diasCalendario[i].fecha.substring(4, 6);
                        String dia = diasCalendario[i].fecha.substring(6, 8);

                        PdfPCell celdaFecha = new PdfPCell(new Phrase(dia + "/" + mes + "/" + ano));
                        celdaFecha.setBorder(Rectangle.NO_BORDER);
                        celdaFecha.setHorizontalAlignment(Element.ALIGN_CENTER);
                        table.addCell(celdaFecha);

                        String descripcion = "";
                        for (int ii = 0; ii < tiposJornadas.length; ii++) {
                            if (tiposJornadas[ii].id.equals(diasCalendario[i].ef)) {
                                descripcion = tiposJornadas[ii].texto;
                                break;
                            }
                        }

                        PdfPCell celdaDescripj = new PdfPCell(new Phrase((descripcion)));
                        celdaDescripj.setBorder(Rectangle.NO_BORDER);
                        table.addCell(celdaDescripj);

                        String sentidoSalida = ViewUtils.drawDirectionString(diasCalendario[i].movimientos[x].sentido);

                        PdfPCell celdaES = new PdfPCell(new Phrase(sentidoSalida));
                        celdaES.setBorder(Rectangle.NO_BORDER);
                        celdaES.setHorizontalAlignment(Element.ALIGN_LEFT);
                        table.addCell(celdaES);

                        String time = diasCalendario[i].movimientos[x].hora;
                        // hora is read by position, with characters 8-9 as hour and 10-11 as
                        // minute; if those four characters are 0930 the cell shows 09:30. A
                        // shorter string throws and ends the report in the catch below.
                        String movTime =  time.substring(8, 10) + ":" + time.substring(10, 12);


                        PdfPCell celdaHorMov = new PdfPCell(new Phrase(movTime));
                        celdaHorMov.setBorder(Rectangle.NO_BORDER);
                        celdaHorMov.setHorizontalAlignment(Element.ALIGN_CENTER);
                        table.addCell(celdaHorMov);

                        HashMap<String, String> inputs = diasCalendario[i].movimientos[x].inputs;
                        // When the movement has no "incidencia" input, nothing matches and the
                        // activity cell stays empty; a null listIncidencias makes the loop throw
                        // and sends the run to the error view.
                        String incicidencia = diasCalendario[i].movimientos[x].inputs.get("incidencia");
                        String descripcionIn = "";
                        for (int ii = 0; ii < listIncidencias.length; ii++) {
                            if (listIncidencias[ii].get("id").toString().equals(incicidencia)) {
                                descripcionIn = (String) listIncidencias[ii].get("texto");
                                break;
                            }
                        }

                        PdfPCell celdaIncidencias = new PdfPCell(new Phrase(descripcionIn));
                        celdaIncidencias.setBorder(Rectangle.NO_BORDER);
                        table.addCell(celdaIncidencias);

                        lineas++;
                    }
                }

                // Flush point: the page's table is written under the header table, the footer is
                // drawn near the bottom, and a new page begins. The counter is checked only after
                // a whole day is written, so a day with many movements can push a page past 35
                // rows.
                if (lineas >= 35) {
                    table.writeSelectedRows(0, -1, document.leftMargin(), 720, writer.getDirectContent());
                    createHeadings(cb, 20, 50, "OutsideWorks", 8, colorazul);
                    // Footer date is today in the long style of the device's default locale.
                    createHeadings(cb, 275, 50, DateFormat.getDateInstance(DateFormat.LONG).format(new Date()), 8, colorazul);
                    // x 550 puts the page number near the right edge of the page.
                    createHeadings(cb, 550, 50, String.valueOf(nPagina), 8, colorgris);
                    document.newPage();
                    lineas = 1;
                    nPagina++;
                    saltaPagina = true;
                }

            }

            // Writes the last, possibly partial, page; closing the document completes the file
            // before the viewer opens it.
            table.writeSelectedRows(0, -1, document.leftMargin(), 720, writer.getDirectContent());
            createHeadings(cb, 20, 50, "OutsideWorks", 8, colorazul);
            createHeadings(cb, 275, 50, DateFormat.getDateInstance(DateFormat.LONG).format(new Date()), 8, colorazul);
            createHeadings(cb, 550, 50, String.valueOf(nPagina), 8, colorgris);
            document.close();
            viewPdf(pdfFile);

        } catch (Exception e) {
            e.printStackTrace();
            ViewUtils.showProgress(false, pdfView, mProgressView);
            ViewUtils.ErrorView(pdfView, R.string.InternalError);
        }
    }

    /**
     * Draws one line of text at an absolute point on the canvas in bfBold, at the given size and
     * colour; the text is trimmed, so an empty or blank string draws nothing visible.
     */
    private void createHeadings(PdfContentByte cb, float x, float y, String text, float sizetext, BaseColor colour) {
        cb.beginText();
        cb.setFontAndSize(bfBold, sizetext);
        cb.setColorFill(colour);
        cb.setTextMatrix(x, y);
        cb.showText(text.trim());
        cb.endText();
    }

    /* Checks if external storage is mounted read-only */
    private static boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is mounted with read/write access */
    private static boolean isExternalStorageAvailable() {
        String extStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }


    /**
     * Loads the built-in Helvetica Bold with CP1252 encoding, not embedded in the file; on failure
     * the error is only printed and bfBold keeps its previous value.
     */
    private void initializeFonts() throws IOException, DocumentException {
        try {
            bfBold = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false);

        } catch (DocumentException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the report file held in the pdfFile field to showPdfFromFile.
     */
    private void viewPdf(File file) {
        showPdfFromFile(pdfFile);
    }

    /**
     * Offers the report through the system chooser as a PDF attachment; when pdfFile is null,
     * missing or unreadable, it shows a short error toast and closes the activity instead.
     */
    private void shareFile(File pdfFile) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("application/pdf");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"recipient@example.com"});
        i.putExtra(Intent.EXTRA_SUBJECT, "subject here");
        i.putExtra(Intent.EXTRA_TEXT, "body text");

        if (pdfFile != null && pdfFile.exists() && pdfFile.canRead()) {

            // getUriForFile needs a FileProvider declared with the authority packageName +
            // ".provider" whose paths cover the file, and it throws IllegalArgumentException
            // otherwise; the receiving app gets this content URI.
            Uri uri = FileProvider.getUriForFile(
                    RapportClockingsActivity.this,
                    getPackageName() + ".provider",
                    pdfFile);

            Uri pdfUri = Uri.parse("file://" + pdfFile);

            // The grant flags let the chosen app open the content URI without holding a storage
            // permission of its own.
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.putExtra(Intent.EXTRA_STREAM, uri);

            startActivity(Intent.createChooser(i, "Send email..."));
            return;
        }

        Toast.makeText(RapportClockingsActivity.this,
                "Attachment Error", Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * Creates the reports folder if it is absent and logs whether an earlier report exists; the
     * outcome shows only in the log. mkdir creates just the last folder, so dirPath must already
     * exist.
     */
    private void checkFile() {
        File dir = new File(dirPath + "/" + filepath);
        if (!dir.exists()) {
            Log.i(TAG, "create path: " + dir);
            dir.mkdir();
        } else {
            Log.i(TAG, "path: " + dir + " exists!");
        }

        File file = new File(dir, "InformeSpec.pdf");
        if (file.exists()) {
            Log.i(TAG, "The file exists!, share file.");
        } else {
            Log.e(TAG, "The file doesn´t exists!");
        }
    }

    /**
     * Returns true below API 23, or when context or permissions is null; otherwise it returns true
     * only if every listed permission is already granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public void printPDF(View v) {

    }

    /**
     * Parses both dates by position, as two digits of day, two of month and four of year, ignoring
     * whatever separators sit between them, then asks the gateway for the calendar of that range.
     */
    private void getDataClockings(final String strFechaInicio, final String strFechaFinal) {
        cal = Calendar.getInstance();

        String dia = strFechaInicio.substring(0, 2);
        String mes = strFechaInicio.substring(3, 5);
        String ano = strFechaInicio.substring(6, 10);
        String diaFinal = strFechaFinal.substring(0, 2);
        String mesFinal = strFechaFinal.substring(3, 5);
        String anoFinal = strFechaFinal.substring(6, 10);


        cal.set(Calendar.MONTH, Integer.parseInt(mes) - 1); //Hay que decir "- 1" ,ya que enero el 00, febrero 01, marzo 02...
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dia));
        cal.set(Calendar.YEAR, Integer.parseInt(ano));
        // The shared Calendar keeps the time of day from when it was created, so both bounds carry
        // that same clock time.
        Date inicio = cal.getTime();


        cal.set(Calendar.MONTH, Integer.parseInt(mesFinal) - 1); //Hay que decir "- 1" ,ya que enero el 00, febrero 01, marzo 02...
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(diaFinal));
        cal.set(Calendar.YEAR, Integer.parseInt(anoFinal));
        Date fin = cal.getTime();

        // Obtener el calendario, con todos los días
        final GatewayClient client = new GatewayClient(getApplicationContext(), GateWayConfig.SSL, GateWayConfig.HOST, GateWayConfig.PORT);
        // Fetch order matters: shifts are requested only after the calendar arrives, and
        // incidences only after the shifts, so generatePDF finds all three fields filled.
        client.calendar(inicio, fin, true, new IGatewayResult<CalendarResult>() {

            @Override
            public void onResult(CalendarResult result) {
                // A null result leaves diasCalendario null, yet the chain continues; generatePDF
                // then throws on it and shows the error view.
                diasCalendario = result != null ? result.jornadas : null;
                if (result != null && result.jornadas != null) {
                    for (int i = 0; i < result.jornadas.length; i++) {
                        DayCalendar jornada = result.jornadas[i];
                        int numInc = jornada.movimientos.length;
                    }
                }

                GwUtils.GetShifts(getApplicationContext(), new GwUtils.Result<Shift[]>() {
                    @Override
                    public void onResult(Shift[] result) {
                        tiposJornadas = result;
                        getListIncidences();
                    }
                });
            }
        }, new ErrorResult() {
            // On error the gateway's message is shown, with a retry.
            @Override
            public void onResult(int statusCode, String string, String jsonReturned) {
                GwUtils.manageError(statusCode, string, RapportClockingsActivity.this, client, new GwUtils.Result<Void>() {
                    @Override
                    public void onResult(Void ignored) {
                        // A retry repeats the whole chain with the same date strings.
                        getDataClockings(strFechaInicio, strFechaFinal);
                    }
                });
            }
        });
    }

    /**
     * Last step of the fetch chain; it keeps the previous listIncidencias when the call returns
     * null and goes on to generatePDF in either case.
     */
    public void getListIncidences() {
        // Obtener las incidencias, es decir una lista de motivos de no presencia:  cita médica, vacaciones,...
        GwUtils.GetInputsByType(getApplicationContext(), "incidencia", new GwUtils.Result<HashMap<String, Object>[]>() {
            @Override
            public void onResult(HashMap<String, Object>[] result) {
                List<HashMap<String, Object>> res = new ArrayList<>();
                if (result != null) {
                    listIncidencias = result;
                }
                generatePDF("Spec");
            }
        });
    }

    /**
     * Hides the progress view, then loads the file into the viewer from the first page, with
     * vertical swiping and double-tap zoom and no password supplied.
     */
    private void showPdfFromFile(File file) {

        ViewUtils.showProgress(false, pdfView, mProgressView);

        pdfView.fromFile(file)
                .password(null)
                .defaultPage(0)
                .enableSwipe(true)
                .swipeHorizontal(false)
                .enableDoubletap(true)
                .load();
    }

    /**
     * Builds a cell that holds the image at path, scaled to fit the cell width.
     */
    public static PdfPCell createImageCell(String path) throws DocumentException, IOException {
        Image img = Image.getInstance(path);
        PdfPCell cell = new PdfPCell(img, true);
        return cell;
    }

}
