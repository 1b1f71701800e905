package com.galrovik.android.core;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.galrovik.android.R;
import com.galrovik.android.models.JsonResultListener;
import com.galrovik.android.models.UserModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

/**
 * Uploads an image file for the signed-in user as multipart/form-data to the
 * server's upload call; the reply, whose "uploadFile" is the stored path, or
 * null on failure, goes to the listener on the main thread.
 */
public class MultipartUploadTask extends AsyncTask<File, Void, JsonObject> {

    private final JsonResultListener listener;

    /**
     * @param listener receives the reply, null on failure
     */
    public MultipartUploadTask(JsonResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected JsonObject doInBackground(File... files) {
        // Only the first file is sent. Executing with no file throws here, outside the try.
        File file = files[0];
        UserModel user = UserSession.getUser();
        // The boundary must not occur in the body. The time keeps it different for each upload.
        String boundary = "----GalroVik" + System.currentTimeMillis();
        HttpURLConnection connection = null;
        try {
            connection = ApiTask.openConnection("upload");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            OutputStream out = connection.getOutputStream();
            // Each form field is its own part, opened by the boundary line. A blank line separates
            // its header from the value.
            writeField(out, boundary, "userID", user.id);
            writeField(out, boundary, "access_token", user.accessToken);

            // The type is guessed from the file name's extension. An unknown extension is sent as
            // application/octet-stream.
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            out.write(("--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"\r\n"
                    + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + "\r\n\r\n")
                    .getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The leading CRLF ends the file data, and the trailing "--" marks the last part.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();

            // The output must be closed before the reply is read.
            return ApiTask.readReply(connection);
        } catch (Exception e) {
            // Any failure, including no signed-in user, reaches the listener as null.
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(JsonObject result) {
        this.listener.onResult(result);
    }

    /**
     * Shows an error dialog for a failed upload, as {@link ApiTask#handleError}.
     *
     * @return true, after showing the dialog, for a null reply or one with an "error"
     */
    public static boolean showUploadErrorDialog(Context context, JsonObject result) {
        return ApiTask.showErrorDialog(context, result, R.string.api_error_upload);
    }

    private static void writeField(OutputStream out, String boundary, String name, String value) throws IOException {
        out.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n").getBytes("UTF-8"));
    }
}
