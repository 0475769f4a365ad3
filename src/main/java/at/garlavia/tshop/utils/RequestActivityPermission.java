/*
 * Checks a fixed group of permissions and, if any one is missing, asks for the whole group at once
 * under the group's own request code. The answer reaches the activity's permission-result callback
 * with that code, 1 for storage and 2 for network.
 */
package at.garlavia.tshop.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks the user for the permissions a screen needs, when they are not granted yet.
 */
public class RequestActivityPermission {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_NETWORK = 2;

    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] PERMISSIONS_NETWORK = {
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.ACCESS_WIFI_STATE
    };

    public static void verifyStoragePermissions(Activity activity) {
        request(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }

    public static void verifyNetworkPermissions(Activity activity) {
        request(activity, PERMISSIONS_NETWORK, REQUEST_NETWORK);
    }

    /**
     * Stops at the first permission not granted, so at most one request is made per call, and
     * nothing happens when all are granted already.
     */
    private static void request(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
                return;
            }
        }
    }
}
