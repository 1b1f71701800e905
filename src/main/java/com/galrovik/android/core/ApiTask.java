package com.galrovik.android.core;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.galrovik.android.R;
import com.galrovik.android.applications.GalroVikApplication;
import com.galrovik.android.models.JsonErrorModel;
import com.galrovik.android.models.JsonResultListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A call to the app's JSON API at {@code <server address>/<path>}, run in the
 * background; the reply, or null on failure, goes to the listener on the main
 * thread.
 */
public class ApiTask extends AsyncTask<Void, Void, JsonObject> {

    /** Server address set at run time; null uses the api_server_address resource */
    private static String serverAddress;

    private final String path;
    private final String method;
    private final Map<String, String> params;
    private final JsonResultListener listener;
    /**
     * Optional; when null, no progress is shown.
     */
    private ProgressBar progressBar;

    /**
     * GET call without parameters
     */
    public ApiTask(String path, JsonResultListener listener) {
        this(path, "GET", null, listener);
    }

    /**
     * GET call with query parameters
     */
    public ApiTask(String path, Map<String, String> params, JsonResultListener listener) {
        this(path, "GET", params, listener);
    }

    /**
     * @param path API path, e.g. "entries/12"
     * @param method "GET", "POST" or "PUT"; POST and PUT send the parameters as a form
     * @param params parameters, null for none
     * @param listener receives the reply, null on failure
     */
    public ApiTask(String path, String method, Map<String, String> params, JsonResultListener listener) {
        this.path = path;
        this.method = method;
        this.params = params;
        this.listener = listener;
    }

    /**
     * @param progressBar shown while the call runs
     */
    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Points the calls at another server, e.g. "http://127.0.0.1:8080/api".
     */
    public static void setServerAddress(String address) {
        serverAddress = address;
    }

    @Override
    protected void onPreExecute() {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected JsonObject doInBackground(Void... nothing) {
        return request(this.path, this.method, this.params);
    }

    @Override
    protected void onPostExecute(JsonObject result) {
        if (this.progressBar != null) {
            this.progressBar.setVisibility(View.GONE);
        }
        // Called with null on failure too, so the listener must not be null and must handle a null
        // reply.
        this.listener.onResult(result);
    }

    /**
     * Shows an error dialog for a failed call.
     *
     * @param context context of the dialog
     * @param result reply of the call
     * @return true, after showing the dialog, for a null reply or one with an "error"
     */
    public static boolean handleError(Context context, JsonObject result) {
        return showErrorDialog(context, result, R.string.api_error_general);
    }

    /**
     * Shows JsonErrorModel's message for an "error" reply, or the general message
     * for a null one or one without a message.
     */
    static boolean showErrorDialog(Context context, JsonObject result, int generalMessage) {
        // Only a non-null reply without "error" counts as success.
        if (result != null && !result.has("error")) {
            return false;
        }
        String message = null;
        if (result != null) {
            // Missing messages fall back to the general one below.
            message = new Gson().fromJson(result, JsonErrorModel.class).message;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.api_error_title)
                .setMessage(AppUtils.isNullOrEmpty(message) ? context.getString(generalMessage) : message)
                .setNeutralButton(R.string.close, null)
                .show();
        return true;
    }

    /**
     * Makes a call; GET sends the parameters in the query, other methods as a form.
     *
     * @return the reply, also for an HTTP error status, or null on failure
     */
    static JsonObject request(String path, String method, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder query = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // A null value is left out
                    if (param.getValue() != null) {
                        // Pairs are joined with "&", e.g. locale=en and q="a b" give
                        // "locale=en&q=a+b"; their order follows the map.
                        query.append(query.length() > 0 ? "&" : "")
                                .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                                .append("=")
                                .append(URLEncoder.encode(param.getValue(), "UTF-8"));
                    }
                }
            }

            boolean get = "GET".equals(method);
            // With no parameters, a GET gets no "?".
            connection = openConnection(get && query.length() > 0 ? path + "?" + query : path);
            connection.setRequestMethod(method);
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                // The form body is the same encoded string a GET would put in the query.
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            return readReply(connection);
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Opens a connection to {@code <server address>/<path>}; with the server-IP
     * switch on, the site's host is swapped for its IP address.
     */
    static HttpURLConnection openConnection(String path) throws IOException {
        String address = serverAddress != null ? serverAddress
                : GalroVikApplication.getAppContext().getString(R.string.api_server_address);
        // Only the first match is replaced, and only for an https address on that host.
        if (GalroVikApplication.isUsingServerIp() && address.startsWith("https://app.example")) {
            address = address.replaceFirst("app\\.example", "203.0.113.76");
        }
        return (HttpURLConnection) new URL(address + "/" + path).openConnection();
    }

    /**
     * Reads the reply body, that of an HTTP error status too, as a JSON object.
     */
    static JsonObject readReply(HttpURLConnection connection) throws IOException {
        // The error stream carries the body of a status of 400 or more, so error JSON reaches the
        // listener. When it has no body, the read below throws and request returns null.
        InputStream in = connection.getResponseCode() < 400
                ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) > 0) {
            body.write(buffer, 0, count);
        }
        in.close();
        // A body that is not a JSON object throws, and request returns null.
        return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
    }
}
