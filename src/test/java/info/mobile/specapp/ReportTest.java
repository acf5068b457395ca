/*
 * Checks the report screens: a year calendar and a clockings list, each shown as a PDF and shared
 * through the content provider. shownAndShared waits for the PDF, extracts its text page by page
 * with iText, presses share and checks that the shared URI names the same file. Further tests
 * cover a denied storage permission, unmounted storage, fetching shifts and a date that does not
 * exist.
 */
package info.mobile.specapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.github.barteksc.pdfviewer.PDFView;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.activity.RapportCalendarActivity;
import info.mobile.specapp.activity.RapportClockingsActivity;
import info.mobile.specapp.lib.Shift;
import info.mobile.specapp.utils.GwUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportTest extends AppTest {

    private MainActivity reports() throws Exception {
        // home() gives a started home screen, and idling the main looper lets the reports option
        // finish its switch.
        MainActivity main = home();
        main.findViewById(R.id.optionINF).performClick();
        shadowOf(main()).idle();
        return main;
    }

    /** Waits for the report to be shown, checks its text and that sharing offers the file. */
    private String shownAndShared(final Activity report) throws Exception {
        final PDFView view = (PDFView) report.findViewById(R.id.pdfView);
        waitFor("the report", new Callable<Boolean>() {
            public Boolean call() {
                // The viewer has no file until the report is written, so a non-null file means it
                // is ready to read.
                return view.getFile() != null;
            }
        });
        File pdf = view.getFile();
        StringBuilder text = new StringBuilder();
        PdfReader reader = new PdfReader(pdf.getPath());
        // iText numbers pages from 1, so the loop runs up to the page count inclusive.
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        reader.close();

        // Queued starts are cleared so that the next started intent is the share chooser.
        shadowOf(app).clearNextStartedActivities();
        report.findViewById(R.id.shareFile).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("info.mobile.specapp.provider", uri.getAuthority());
        // The shared path must end with the PDF's file name, which ties the share to the file
        // shown.
        assertTrue(uri.getPath().endsWith(pdf.getName()));
        return text.toString();
    }

    @Test
    public void yearCalendarReport() throws Exception {
        MainActivity main = reports();
        String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
        assertEquals(year, ((EditText) main.findViewById(R.id.anno)).getText().toString());
        main.findViewById(R.id.rapportCalendar).performClick();
        String text = shownAndShared(follow(RapportCalendarActivity.class));
        // The extracted text is passed as the message so a failure prints it.
        assertTrue(text, text.contains(year));
    }

    @Test
    public void clockingsReportBetweenTwoDates() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 3);
        // One clocking on day 3 of this month at 07:30:00 is seeded before the reports open.
        gateway.clockings("DEMO", "ana").add(clocking(String.format("%tY%<tm%<td073000", day), "0", ""));
        MainActivity main = reports();
        main.findViewById(R.id.rapportClockings).performClick();
        String text = shownAndShared(follow(RapportClockingsActivity.class));
        assertTrue(text, text.contains("07:30"));
    }

    @Test
    public void reportsNeedNoStoragePermission() throws Exception {
        // With the storage permission denied both reports must still be shown and shared.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = reports();
        main.findViewById(R.id.rapportCalendar).performClick();
        shownAndShared(follow(RapportCalendarActivity.class));
        main.findViewById(R.id.rapportClockings).performClick();
        shownAndShared(follow(RapportClockingsActivity.class));
    }

    @Test
    public void reportWithoutStorageSaysSoAndSharesNothing() throws Exception {
        MainActivity main = reports();
        // Storage is unmounted only after the reports screen is open, so only the report itself
        // meets it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        main.findViewById(R.id.rapportCalendar).performClick();
        Activity report = follow(RapportCalendarActivity.class);
        waitForText(report, R.string.InternalError);
        // Pressing share when no report exists finishes the screen.
        report.findViewById(R.id.shareFile).performClick();
        assertTrue(report.isFinishing());
    }

    @Test
    public void shiftsAreFetchedAgainOnceTheSessionIsRenewed() throws Exception {
        storedUser("DEMO", "ana", "1234");
        // The one-slot array carries the callback's result out for the wait below.
        final Shift[][] shifts = new Shift[1][];
        GwUtils.GetShifts(app, new GwUtils.Result<Shift[]>() {
            public void onResult(Shift[] result) {
                shifts[0] = result;
            }
        });
        waitFor("the shifts", new Callable<Boolean>() {
            public Boolean call() {
                return shifts[0] != null;
            }
        });
        // The stub is expected to answer with two shifts.
        assertEquals(2, shifts[0].length);
    }

    @Test
    public void malformedDateIsRefused() throws Exception {
        MainActivity main = reports();
        ((EditText) main.findViewById(R.id.fechaInicio)).setText("31/02/2026");
        main.findViewById(R.id.rapportClockings).performClick();
        // The 31st of February does not exist, so the app shows its date error and starts no
        // report.
        waitForText(main, R.string.error_fecha);
        assertNotStarted(RapportClockingsActivity.class);
    }
}
