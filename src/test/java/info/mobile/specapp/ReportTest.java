package info.mobile.specapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.github.barteksc.pdfviewer.PDFView;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import org.junit.Test;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;

import info.mobile.specapp.activity.MainActivity;
import info.mobile.specapp.activity.RapportCalendarActivity;
import info.mobile.specapp.activity.RapportClockingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReportTest extends AppTest {

    private MainActivity reports() throws Exception {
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
                return view.getFile() != null;
            }
        });
        File pdf = view.getFile();
        StringBuilder text = new StringBuilder();
        PdfReader reader = new PdfReader(pdf.getPath());
        for (int page = 1; page <= reader.getNumberOfPages(); page++) {
            text.append(PdfTextExtractor.getTextFromPage(reader, page)).append('\n');
        }
        reader.close();

        shadowOf(app).clearNextStartedActivities();
        report.findViewById(R.id.shareFile).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("info.mobile.specapp.provider", uri.getAuthority());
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
        assertTrue(text, text.contains(year));
    }

    @Test
    public void clockingsReportBetweenTwoDates() throws Exception {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.DAY_OF_MONTH, 3);
        gateway.clockings("DEMO", "ana").add(clocking(String.format("%tY%<tm%<td073000", day), "0", ""));
        MainActivity main = reports();
        main.findViewById(R.id.rapportClockings).performClick();
        String text = shownAndShared(follow(RapportClockingsActivity.class));
        assertTrue(text, text.contains("07:30"));
    }

    @Test
    public void malformedDateIsRefused() throws Exception {
        MainActivity main = reports();
        ((EditText) main.findViewById(R.id.fechaInicio)).setText("31/02/2026");
        main.findViewById(R.id.rapportClockings).performClick();
        waitForText(main, R.string.error_fecha);
        assertNotStarted(RapportClockingsActivity.class);
    }
}
