/*
 * Runs one HTTP call off the UI thread and delivers its outcome back through the callbacks.
 * doInBackground writes the optional JSON body and checks the status. It then turns the body into
 * a Bitmap, a raw String or a Gson-parsed object depending on type, and stores any failure through
 * errorOnResult instead of throwing. onPostExecute then calls either error or result, and for
 * IDataResult replies sets GatewayClient.serverOffline. Each instance serves a single execute, as
 * AsyncTask requires.
 */
package info.mobile.specapp.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import info.mobile.specapp.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

class GatewayRequest<T> extends AsyncTask<Object, Void, T> {
    private static final String TAG = "GatewayRequest:";
    public Class<T> type;
    public String jsonRequest;
    public String method = "GET";
    public String url;
    public IGatewayResult<T> result;
    public ErrorResult error;
    /**
     * Milliseconds, applied separately to connecting and to each read, so a slow call can run
     * longer than 12 s overall.
     */
    public static final int TIMEOUT = 12000;

    /**
     * Filled by errorOnResult on the background thread and read in onPostExecute, where
     * errorResult decides which callback runs.
     */
    private int errorCode;
    private String messageResult;
    private String exception;
    private boolean errorResult;

    public GatewayRequest(Class<T> type, String url, String method, String jsonRequest, IGatewayResult<T> result, ErrorResult error) {
        this.type = type;
        this.jsonRequest = jsonRequest;
        this.method = method;
        this.url = url;
        this.result = result;
        this.error = error;
    }

    /**
     * Gson maps JSON keys straight onto the public field names of type, so those fields must keep
     * the server's key spelling.
     */
    private T Serialize(String response) {
        Gson gson = new Gson();
        return gson.fromJson(response, type);
    }

    @Override
    protected T doInBackground(Object[] params) {
        HttpURLConnection connection = null;
        int retCode = 0;
        try {
            Log.i("GatewayRequest", url);
            URL urlInstance = new URL(url);

            if (urlInstance.getProtocol().toLowerCase().equals("https")) {
                // The platform's trust store and host name check decide which servers are accepted
                HttpsURLConnection https = (HttpsURLConnection) urlInstance.openConnection();
                connection = https;
            } else {
                connection = (HttpURLConnection) urlInstance.openConnection();
            }

            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // The JSON content type is sent on every request, including GET calls with no body.
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestMethod(method);

            if (method == "POST") {
                connection.setUseCaches(false);
            }

            connection.setDoInput(true);
            // A null body skips the output stream entirely, so GET calls and body-less POSTs send
            // nothing.
            if (jsonRequest != null) {
                connection.setDoOutput(true);
                BufferedWriter bfw = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                bfw.write(jsonRequest);
                bfw.flush();
                bfw.close();
            }

            // Declared outside the try so the IOException handler can report a status that was
            // already received.
            retCode = connection.getResponseCode();

            // Any status of 400 or more is an error: 4xx clears gwOffline, while 5xx leaves it
            // unchanged; the reason phrase goes out as the exception argument with a null message.
            if (retCode >= 400) {
                if (retCode < 500) {
                    GatewayClient.gwOffline = false;

                }
                errorOnResult(retCode, null, connection.getResponseMessage());
                return null;
            }

            // Reached only for statuses below 400, marking the gateway as reachable.
            GatewayClient.gwOffline = false;

            BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
            T result = null;
            Log.i("GatewayRequest", "Process response");
            // type picks the decoding: Bitmap decodes the raw bytes, String returns the text as
            // read, and anything else goes through Gson.
            if (type.equals(Bitmap.class)) {
                result = (T) BitmapFactory.decodeStream(inputStream);
            } else if (type.equals(String.class)) {
                result = (T) readStream(inputStream);
            } else {
                result = Serialize(readStream(inputStream));
            }

            return result;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A malformed url is reported as R.string.UrlMalformed and leaves gwOffline unchanged.
            errorOnResult(R.string.UrlMalformed, null, e.toString());
        } catch (IOException e) {
            GatewayClient.gwOffline = true;

            e.printStackTrace();
            // If getResponseCode had already returned, that HTTP status is reported; otherwise the
            // code is R.string.NetworkError.
            if (retCode == 0)
                retCode = R.string.NetworkError;

            errorOnResult(retCode, null, e.toString());
        } catch (Exception e) {
            // Any other exception, such as a Gson parse failure, is reported as
            // R.string.InternalError and also marks gwOffline.
            GatewayClient.gwOffline = true;

            e.printStackTrace();
            errorOnResult(R.string.InternalError, null, e.toString());
        } finally {
            // Runs on every path, including early error returns, so the connection is always
            // released.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(T data) {
        // Exceptions thrown by either callback, including ParseException from IGatewayResult, are
        // caught and only printed.
        try {
            if (errorResult) {
                error.onResult(errorCode, messageResult, exception);
            } else {
                // Only IDataResult replies touch serverOffline: origen 2 sets it and any other
                // origen clears it, while String, Bitmap and GmtResult replies leave it alone.
                if (data != null && IDataResult.class.isAssignableFrom(data.getClass())) {
                    GatewayClient.serverOffline = ((IDataResult) data).getOrigen() == 2;
                }
                // data may be null without an error here, for example when BitmapFactory cannot
                // decode the image.
                result.onResult(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only records the failure; the callback itself runs later in onPostExecute on the UI thread.
     */
    private void errorOnResult(int errorCode, String message, String exception) {
        errorResult = true;
        this.errorCode = errorCode;
        messageResult = message;
        this.exception = exception;
    }

    /**
     * Appends '\n' after every line, so non-empty text always ends with a newline; a read error is
     * logged and the text read so far is returned.
     */
    private static String readStream(InputStream is) {
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {
            for (String line = rd.readLine(); line != null; line = rd.readLine()) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG + "ERROR", e.toString());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG + "ERROR", e.toString());
            }
        }

        return sb.toString();
    }
}
