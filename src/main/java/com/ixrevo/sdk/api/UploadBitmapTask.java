/*
 * Uploads one Bitmap to a URL given by the caller, as a hand-built multipart/form-data POST run on
 * AsyncTask's background thread. It sends the access token and app key from GameConfigManager as
 * headers. It then reports the status code and response text, or the exception, through an
 * optional Callback.
 */
package com.ixrevo.sdk.api;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.ixrevo.sdk.component.GameConfigManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UploadBitmapTask extends AsyncTask<Void, Void, Void> {
    private String url;
    private Bitmap bitmap;
    /**
     * May be null; in that case a success is dropped and an error is only printed.
     */
    private Callback callback;

    /**
     * Both methods are called from doInBackground, so they run on the background thread, not the
     * UI thread.
     */
    public interface Callback {
        public void onSuccess(int statusCode, String data);
        public void onFailure(Throwable error);
    }

    public UploadBitmapTask(String link, Bitmap img) {
        url = link;
        bitmap = img;
    }

    public UploadBitmapTask(String link, Bitmap img, Callback callback) {
        url = link;
        bitmap = img;
        this.callback = callback;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {

        HttpURLConnection con = null;
        OutputStream os = null;

        // The same boundary must appear in the Content-Type header and in the body; the closing
        // marker is the boundary with "--" on both sides.
        String boundary = "*****";
        String lineEnd = "\r\n";
        String twoHyphens = "--";

        long time = System.currentTimeMillis() / 1000L;
        // The name is built from Unix seconds; for example, time 42 gives "IMG_42.JPG".
        String fileName = "IMG_" + time + ".JPG";

        try {
            URL connectURL = new URL(url);
            con = (HttpURLConnection) connectURL.openConnection();
            con.setDoInput(true);
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            con.setRequestProperty("end-toke", GameConfigManager.getInstance().getAccessToken());
            con.setRequestProperty("X-Request", GameConfigManager.getInstance().getAppKey());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 is ignored. The whole image is held in
            // memory before it is written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            byte[] imageBytes = out.toByteArray();

            os = con.getOutputStream();
            os.write((twoHyphens + boundary + lineEnd).getBytes());
            os.write(("Content-Disposition: form-data; filename=\"" + fileName + "\"" + lineEnd).getBytes());
            os.write(lineEnd.getBytes());

            os.write(imageBytes);

            os.write(lineEnd.getBytes());
            os.write((twoHyphens + boundary + twoHyphens + lineEnd).getBytes());

            // getInputStream completes the request. An HTTP error status makes it throw, so such
            // responses reach onFailure instead of onSuccess.
            final InputStream is = con.getInputStream();
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
            int count;
            while ((count = is.read(buffer)) >= 0){
                resultBytes.write(buffer, 0, count);
            }
            String resultString = resultBytes.toString("UTF-8");
            // Removes each NUL character together with the rest of its line, since "." does not
            // match line breaks; for example, "ok\0xx" becomes "ok".
            resultString = resultString.replaceAll("\0.*", "");

            if (callback != null) {
                callback.onSuccess(con.getResponseCode(), resultString);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onFailure(e);
            }
        }
        finally {
            // The output stream is flushed and closed only here, after the response has been read;
            // a failure while closing it is also passed to onFailure.
            if (null != os) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(e);
                    }
                }

            }

            if (null != con) {
                con.disconnect();
            }
        }

        return null;
    }
}
