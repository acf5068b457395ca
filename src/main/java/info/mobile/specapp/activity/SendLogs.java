/*
 * Shares a plain-text log file through the system chooser and then closes at once, so the activity
 * never shows a screen of its own. The log is expected as LogSpec.txt in the InformeLogsSpec
 * folder on external storage. The subject line carries the stored user's company and name.
 */
package info.mobile.specapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import info.mobile.specapp.lib.User;

import java.io.File;

/*Enviar logs*/

public class SendLogs extends Activity {

    private static String sFileName = "LogSpec.txt";
    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        shareFile(context);
    }

    public void shareFile(Context context) {
        user = User.GetStoredUser(this);

        File exportDir = new File(Environment.getExternalStorageDirectory(), "InformeLogsSpec");
        // mkdirs also creates any missing parent folders; the log file itself is neither created
        // nor checked here.
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        File file = new File(exportDir + "/" + sFileName);
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Log OW " + user.Company + " - " + user.Name);
        i.putExtra(Intent.EXTRA_TEXT, "Mensaje...");

        Uri uri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider",
                file);
        Uri pdfUri = Uri.parse("file://" + file);


        // setFlags replaces all earlier flags, which is why write permission is added separately
        // below.
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        //Intent.FLAG_GRANT_READ_URI_PERMISSION sirve para dar permiso a una uri
        i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        i.putExtra(Intent.EXTRA_STREAM, uri);


        startActivity(Intent.createChooser(i, "Send email..."));
        finish();
    }
}
