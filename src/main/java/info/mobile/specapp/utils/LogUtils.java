/*
 * Appends one line per call to a log file on external storage. A write counter kept in shared
 * preferences deletes the file after about a hundred writes, so it stays small.
 */
package info.mobile.specapp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;

public class LogUtils {
    private static String sFileName = "LogSpec.txt";

    public static void generateNoteOnSD(Context context, String sBody) {
        //Pillamos la ruta de la memoria principal
        File root = new File(Environment.getExternalStorageDirectory(), "InformeLogsSpec");
        // The result of mkdirs is not checked; if the folder cannot be made, the writer below
        // fails with an IOException.
        if (!root.exists()) {
            root.mkdirs();
        }
        File file = new File(root + "/" + sFileName);

        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        SharedPreferences prefs = context.getSharedPreferences("diastxt", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        if (file.exists()) {
            //Contamos las escrituras y borramos el fichero al llegar a 100
            int dias = prefs.getInt("diaspasados", 0);
            // Trace: a missing file sets the count to 1, and each later write adds one. The call
            // that finds 100 resets the count to 0 and deletes the file, so that call's line
            // starts a new file.
            if (dias >= 100) {
                editor.putInt("diaspasados", 0);
                editor.commit();
                file.delete();
            } else {
                int diasact = dias + 1;
                editor.putInt("diaspasados", diasact);
                editor.commit();
            }
        } else {
            //si no existe el fichero empezamos la cuenta
            editor.putInt("diaspasados", 1);
            editor.commit();
        }
        try {
            // Opens in append mode and writes the text plus a line separator; an IOException is
            // only printed.
            FileWriter filewriter = new FileWriter(root + "/" + sFileName, true);
            PrintWriter printWriter = new PrintWriter(filewriter);

            printWriter.println(sBody);
            printWriter.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
