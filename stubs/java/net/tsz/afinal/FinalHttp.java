// Stand-in for afinal's net.tsz.afinal.FinalHttp (the afinal HTTP library): a small working
// client over HttpURLConnection. Each request runs on its own thread; the callbacks are posted
// to the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.tsz.afinal.http.AjaxCallBack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FinalHttp {
    private static final String TAG = FinalHttp.class.getSimpleName();
    private static final int TIMEOUT = 15000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String userAgent;

    public void configUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * GET; the body as text to onSuccess, any other answer to onFailure with its status.
     */
    public void get(final String url, final AjaxCallBack<String> callBack) {
        // Each call starts a new thread, so any number of requests run at once; afinal's FinalHttp
        // runs its requests on a shared pool with a fixed number of threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                postStart(callBack);
                HttpURLConnection connection = null;
                try {
                    connection = open(url);
                    int status = connection.getResponseCode();
                    if (status < 200 || status >= 300) {
                        postFailure(callBack, new IOException("HTTP " + status), status, statusText(connection, status));
                        return;
                    }
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    copy(in, body, -1, 0, callBack);
                    in.close();
                    final String text = body.toString(charsetOf(connection.getContentType()));
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(text);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    postFailure(callBack, e, 0, e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Downloads url into the file at target. With isResume and a file already there, asks only
     * for the bytes after it (206 appends, 200 starts over, 416 goes to onFailure with 416).
     */
    public void download(final String url, final String target, final boolean isResume, final AjaxCallBack<File> callBack) {
        // Nothing is handed back that could cancel the download once it has started; afinal's
        // download returns an HttpHandler whose stop() ends it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                postStart(callBack);
                HttpURLConnection connection = null;
                try {
                    final File file = new File(target);
                    long existing = isResume && file.exists() ? file.length() : 0;
                    connection = open(url);
                    if (existing > 0) {
                        connection.setRequestProperty("Range", "bytes=" + existing + "-");
                    }
                    int status = connection.getResponseCode();
                    if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL) {
                        postFailure(callBack, new IOException("HTTP " + status), status, statusText(connection, status));
                        return;
                    }
                    boolean append = status == HttpURLConnection.HTTP_PARTIAL;
                    long held = append ? existing : 0;
                    long length = connection.getContentLengthLong();
                    long count = length < 0 ? -1 : held + length;
                    if (file.getParentFile() != null) {
                        file.getParentFile().mkdirs();
                    }
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file, append);
                    try {
                        copy(in, out, count, held, callBack);
                    } finally {
                        out.close();
                        in.close();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callBack.onSuccess(file);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    postFailure(callBack, e, 0, e.toString());
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    private HttpURLConnection open(String url) throws IOException {
        Log.d(TAG, "GET " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Copies in to out, telling the callback the count and the bytes held after each read.
     */
    private void copy(InputStream in, OutputStream out, final long count, long held, final AjaxCallBack<?> callBack) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            held += read;
            final long current = held;
            // onLoading is posted after every read of up to 8192 bytes. In afinal it fires only
            // when the callback has progress turned on, and no more often than the callback's
            // rate.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callBack.onLoading(count, current);
                }
            });
        }
    }

    private static String statusText(HttpURLConnection connection, int status) throws IOException {
        String message = connection.getResponseMessage();
        return message == null ? "HTTP " + status : message;
    }

    private static String charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase().startsWith("charset=")) {
                    return part.substring("charset=".length()).replace("\"", "");
                }
            }
        }
        return "UTF-8";
    }

    private void postStart(final AjaxCallBack<?> callBack) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
    }

    private void postFailure(final AjaxCallBack<?> callBack, final Throwable t, final int errorNo, final String strMsg) {
        Log.e(TAG, "failure " + errorNo + ": " + strMsg);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(t, errorNo, strMsg);
            }
        });
    }
}
