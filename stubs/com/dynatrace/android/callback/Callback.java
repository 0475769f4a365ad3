// Stand-in for the Dynatrace agent's instrumentation hooks (not served): each network hook passes straight through
// to the real URLConnection call, each UI and lifecycle hook does nothing. Only the members the app calls.
package com.dynatrace.android.callback;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;

public final class Callback {
    private Callback() {}

    /**
     * Empty here. In the Dynatrace agent this hook starts monitoring the web request, while the
     * network hooks below only return the plain URLConnection results and time nothing.
     */
    public static void openConnection(URLConnection connection) {}
    public static int getResponseCode(HttpURLConnection connection) throws IOException { return connection.getResponseCode(); }
    public static InputStream getInputStream(URLConnection connection) throws IOException { return connection.getInputStream(); }
    public static OutputStream getOutputStream(URLConnection connection) throws IOException { return connection.getOutputStream(); }
    public static InputStream getErrorStream(HttpURLConnection connection) { return connection.getErrorStream(); }
    public static String getHeaderField(URLConnection connection, String name) { return connection.getHeaderField(name); }

    public static void onClick_enter(View v) {}
    public static void onClick_exit() {}
    public static void onClick_ENTER(View v) {}
    public static void onClick_EXIT() {}
    public static void onItemClick_enter(View v, int position) {}
    public static void onItemClick_exit() {}
    public static void onItemSelected_enter(View v, int position) {}
    public static void onItemSelected_exit() {}
    public static void onOptionsItemSelected_enter(MenuItem item) {}
    public static void onOptionsItemSelected_exit() {}
    public static void onOptionsItemSelected_ENTER(MenuItem item) {}
    public static void onOptionsItemSelected_EXIT() {}

    public static void onCreate(Activity a) {}
    public static void onStart(Activity a) {}
    public static void onRestart(Activity a) {}
    public static void onResume(Activity a) {}
    public static void onPostCreate(Activity a) {}
    public static void onPostResume(Activity a) {}
    public static void onPause(Activity a) {}
    public static void onStop(Activity a) {}
    public static void onDestroy(Activity a) {}
}
