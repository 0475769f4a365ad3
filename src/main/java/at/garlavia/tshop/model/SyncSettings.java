/*
 * Holds the synchronisation settings as one shared instance: server URL and port, client and
 * server credentials, send and receive switches, sync interval and the last sync time per data
 * kind. loadSettings and storeSettings move these values to and from SharedPreferences under fixed
 * keys. Changes to sendSync, receiveSync and serverPort are announced to registered
 * PropertyChangeListeners, but only when the value actually changes. The URL builder joins the
 * stored base URL with a path for each SyncCommand, and two static helpers build or check HTTP
 * Basic Authorization values.
 */
package at.garlavia.tshop.model;

import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import at.garlavia.tshop.log.Monitoring;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;

public class SyncSettings {

    private static final SyncSettings instance = new SyncSettings();

    /**
     * Path segments appended to the base URL by getSyncServerUrl(SyncCommand), one for each enum
     * value.
     */
    public static final String STOCK_CMD = "stock";
    public static final String INVOICE_CMD = "invoice";
    public static final String TAX_CMD = "tax";
    public static final String DISCOUNT_CMD = "discount";
    public static final String HOME_CMD = "home";
    public static final String UPLOAD_CMD = "upload";

    public static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * Only setSendSync, setReceiveSync and setServerPort notify these listeners; the other setters
     * change their values silently.
     */
    private final ArrayList<PropertyChangeListener> listener = new ArrayList<>();
    private Date lastStockSync;
    private boolean sendSync;
    private String syncServerUrl;
    private int syncInterval;
    private Date lastTaxSync;
    private Date lastDiscountSync;
    private String clUser;
    private String clPwd;
    private boolean receiveSync;
    private int serverPort;
    private String srvUser;
    private String srvPwd;

    {
        // Date(0), the epoch, is the last-sync time for each data kind until loadSettings or a
        // setter replaces it.
        lastStockSync = new Date(0);
        sendSync = false;
        syncServerUrl = "";
        syncInterval = 600000; // default to 10min
        lastTaxSync = new Date(0);
        lastDiscountSync = new Date(0);
        clUser = "";
        clPwd = "";
        receiveSync = false;
        serverPort = 8080;
        srvUser = "";
        srvPwd = "";
    }

    public static SyncSettings getInstance() {
        return instance;
    }

    /**
     * Listeners are called in registration order on the calling thread, before the setter returns.
     */
    private void firePropertyChangeEvent(PropertyChangeEvent evt) {
        for (PropertyChangeListener propertyChangeListener : listener) {
            propertyChangeListener.propertyChange(evt);
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.listener.add(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.listener.remove(listener);
    }

    public Date getLastStockSync() {
        return lastStockSync;
    }

    public void setLastStockSync(Date lastStockSync) {
        this.lastStockSync = lastStockSync;
    }

    public Date getLastTaxSync() {
        return lastTaxSync;
    }

    public void setLastTaxSync(Date lastTaxSync) {
        this.lastTaxSync = lastTaxSync;
    }

    public Date getLastDiscountSync() {
        return lastDiscountSync;
    }

    public void setLastDiscountSync(Date lastDiscountSync) {
        this.lastDiscountSync = lastDiscountSync;
    }

    public String getClUser() {
        return clUser;
    }

    public void setClUser(String clUser) {
        this.clUser = clUser;
    }

    public String getClPwd() {
        return clPwd;
    }

    /**
     * Both passwords are trimmed when set through their setters, but loadSettings assigns them
     * directly, so values read from preferences keep any surrounding spaces.
     */
    public void setClPwd(String clPwd) {
        this.clPwd = clPwd.trim();
    }

    public String getSrvUser() {
        return srvUser;
    }

    public void setSrvUser(String srvUser) {
        this.srvUser = srvUser;
    }

    public String getSrvPwd() {
        return srvPwd;
    }

    public void setSrvPwd(String srvPwd) {
        this.srvPwd = srvPwd.trim();
    }

    public boolean isSendSync() {
        return sendSync;
    }

    /**
     * The old value is kept so the event fires only on a real change; setting true twice notifies
     * once.
     */
    public void setSendSync(boolean sendSync) {
        boolean oldValue = this.sendSync;
        this.sendSync = sendSync;
        if (oldValue != sendSync) {
            firePropertyChangeEvent(new PropertyChangeEvent(this, "sendSync", oldValue, sendSync));
        }
    }

    public String getSyncServerUrl() {
        return syncServerUrl;
    }

    public String getSyncServerUrl(SyncCommand command) {
        String url = "";
        try {
            URL urlconv = new URL(syncServerUrl);
            String apiPath;
            switch (command) {
                case STOCK:
                    apiPath = STOCK_CMD;
                    break;
                case INVOICE:
                    apiPath = INVOICE_CMD;
                    break;
                case TAX:
                    apiPath = TAX_CMD;
                    break;
                case DISCOUNT:
                    apiPath = DISCOUNT_CMD;
                    break;
                case HOME:
                    apiPath = HOME_CMD;
                    break;
                case UPLOAD:
                    apiPath = UPLOAD_CMD;
                    break;
                default:
                    apiPath = "";
                    break;
            }
            URL realUrl = new URL(urlconv.getProtocol(), urlconv.getHost(), urlconv.getPort(), urlconv.getFile() + "/" + apiPath);
            url = realUrl.toString();
            Log.d("TabShop", url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Monitoring.getInstance().logExceptionFile(e);
        }
        return url;
    }

    public void setSyncServerUrl(String url) {
        if (url.endsWith("/")) {
            syncServerUrl = url.substring(0, url.length() - 1);
        } else {
            syncServerUrl = url;
        }
    }

    public boolean isReceiveSync() {
        return receiveSync;
    }

    public void setReceiveSync(boolean receiveSync) {
        boolean oldValue = this.receiveSync;
        this.receiveSync = receiveSync;
        if (oldValue != receiveSync) {
            firePropertyChangeEvent(new PropertyChangeEvent(this, "receiveSync", oldValue, receiveSync));
        }
    }

    public int getSyncInterval() {
        return syncInterval;
    }

    public void setSyncInterval(int interval) {
        this.syncInterval = interval;
    }

    public int getServerPort() {
        return serverPort;
    }

    public void setServerPort(int serverPort) {
        // Out-of-range values fall back to 8080 before the change check, so 70000 stores 8080 and
        // fires an event only if the port was not 8080 already. The upper bound accepted here is
        // 65000.
        if (serverPort < 0 || serverPort > 65000) {
            serverPort = 8080;
        }
        int oldPort = this.serverPort;
        this.serverPort = serverPort;
        if (oldPort != serverPort) {
            firePropertyChangeEvent(new PropertyChangeEvent(this, "serverPort", oldPort, serverPort));
        }
    }

    public static boolean checkBasicAuthorization(String authorizationInfo) {
        // The expected value uses the server credentials, while genBasicAuthorizationHeader uses
        // the client credentials. Example: srvUser "a" and srvPwd "b" give "a:b", which becomes
        // "Basic YTpi". Both sides are compared after trimming, and the match is exact and
        // case-sensitive.
        String headerPart = "Basic " + Base64.encodeToString(
                (getInstance().getSrvUser() + ":" + getInstance().getSrvPwd()).getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP).trim();
        if (authorizationInfo.trim().equals(headerPart)) {
            return true;
        } else return false;
    }

    public static String genBasicAuthorizationHeader() {
        // Built from clUser and clPwd in the same "Basic " plus Base64 form; NO_WRAP keeps line
        // breaks out of the header value.
        String val = getInstance().getClUser() + ":" + getInstance().getClPwd();
        byte[] encodedString = new byte[0];
        try {
            encodedString = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "error encoding while building the basic auth header";
        }
        String encoded = Base64.encodeToString(encodedString, Base64.NO_WRAP);
        return "Basic " + encoded.trim();
    }

    public void loadSettings(SharedPreferences settings) {
        // Missing keys fall back to the same defaults as the initialiser block. Because the
        // setters are used, listeners for receiveSync, sendSync and serverPort are notified during
        // loading whenever a stored value differs from the current one, and a stored port is
        // range-checked again.
        setLastStockSync(new Date(settings.getLong("lastStockSync", 0)));
        setLastTaxSync(new Date(settings.getLong("lastTaxSync", 0)));
        setLastDiscountSync(new Date(settings.getLong("lastDiscountSync", 0)));
        setReceiveSync(settings.getBoolean("receiveSync", false));
        setSendSync(settings.getBoolean("sendSync", false));
        setSyncInterval(settings.getInt("syncInterval", 600000));
        setClUser(settings.getString("clUser", ""));
        clPwd = settings.getString("clPwd", "");
        setSrvUser(settings.getString("srvUser", ""));
        srvPwd = settings.getString("srvPwd", "");
        setSyncServerUrl(settings.getString("syncServerUrl", ""));
        setServerPort(settings.getInt("serverPort", 8080));
    }

    public void storeSettings(SharedPreferences settings) {
        SharedPreferences.Editor ed = settings.edit();
        ed.putLong("lastStockSync", getLastStockSync().getTime());
        ed.putLong("lastTaxSync", getLastTaxSync().getTime());
        ed.putLong("lastDiscountSync", getLastDiscountSync().getTime());
        ed.putBoolean("receiveSync", isReceiveSync());
        ed.putBoolean("sendSync", isSendSync());
        ed.putInt("syncInterval", getSyncInterval());
        ed.putString("clUser", getClUser());
        ed.putString("clPwd", getClPwd());
        ed.putString("srvUser", getSrvUser());
        ed.putString("srvPwd", getSrvPwd());
        ed.putString("syncServerUrl", getSyncServerUrl());
        ed.putInt("serverPort", getServerPort());
        // commit writes synchronously and blocks until the preferences are stored.
        ed.commit();
    }

    public enum SyncCommand {
        STOCK, INVOICE, TAX, DISCOUNT, HOME, UPLOAD
    }
}
