/*
 * Checks in the background whether a server answers at its base URL plus "home" with a body that
 * starts with "true". The outcome goes to at most one listener as a "ping" property change event.
 * The event carries the status text as its old value and the boolean result as its new value.
 * Every failure, whether bad HTTP status, wrong body, timeout, refused connection or any other
 * exception, is turned into a false event with a message.
 */
package at.garlavia.tshop.sync;

import android.os.AsyncTask;

import com.dynatrace.android.callback.Callback;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class PingTask extends AsyncTask<Void, Void, Void> {

    /**
     * Only one listener is held; setting a new one replaces the old, and null silences all events.
     */
    private PropertyChangeListener listener;

    private String url;

    public PingTask(String url) {
        this.url = url;
    }

    public void setPropertyChangeListener(PropertyChangeListener l) {
        listener = l;
    }

    /**
     * Called from doInBackground, so the listener runs on the background thread, not the UI
     * thread.
     */
    private void fireChangeListener(boolean isOk, String message) {
        if(listener != null) {
            listener.propertyChange(new PropertyChangeEvent(this, "ping", message, isOk));
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // With a null or empty URL no request is made and no event is fired at all.
        if(url != null && !url.isEmpty()) {
            try {
                String urlStr = url;
                if(!urlStr.endsWith("/")) {
                    urlStr += "/";
                }
                urlStr += "home";
                URLConnection urlConnection = new URL(urlStr).openConnection();
                Callback.openConnection(urlConnection);
                // A non-HTTP scheme makes this cast throw, which the last catch reports with the
                // exception's own message.
                HttpURLConnection connection = (HttpURLConnection) urlConnection;
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                int statusCode = Callback.getResponseCode(connection);

                if (statusCode == HttpURLConnection.HTTP_OK) {
                    InputStream responseStream = Callback.getInputStream(connection);
                    // Only one read of at most 4 bytes is made, so "true\n" passes, while a body
                    // arriving in pieces, such as "tr" and then "ue", fails.
                    byte[] buff = new byte[4];
                    int read = responseStream.read(buff, 0, buff.length);
                    if(read > 0 && new String(buff, 0, read).trim().equals("true")) {
                        fireChangeListener(true, "Connected");
                    } else {
                        fireChangeListener(false, "Invalid TabShop server response");
                    }
                } else {
                    fireChangeListener(false, "HTTP Error: " + statusCode);
                }
            } catch (SocketTimeoutException e) {
                fireChangeListener(false, "Connection timed out");
            } catch (ConnectException e) {
                fireChangeListener(false, "Connection refused (is server running?)");
            } catch (Exception e) {
                fireChangeListener(false, e.getLocalizedMessage());
            }
        }
        return null;
    }
}
