/*
 * Holds the OAuth client id and scope string used for the Sheets calls. DEBUG picks between the
 * two client ids; since it is false and nothing here changes it, getClientId returns
 * prod_client_id.
 */
package at.garlavia.tshop.sync.googlespreadsheet.v4;

public class GoogleApiGlobals {

    private static boolean DEBUG = false;

    private static final String debug_client_id = "YOUR_DEBUG_CLIENT_ID.apps.googleusercontent.com";
    private static final String prod_client_id = "YOUR_PROD_CLIENT_ID.apps.googleusercontent.com";
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";

    public static String getClientId() {
        if (DEBUG) {
            return debug_client_id;
        } else {
            return prod_client_id;
        }
    }

    public static String getOAuthAccessScope() {
        return SCOPE;
    }

}
