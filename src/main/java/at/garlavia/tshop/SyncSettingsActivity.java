/*
 * Lets the user view and edit the sync settings held in the SyncSettings singleton, which is
 * loaded from and stored to the "ClientServerPreferences" shared preferences. onCreate loads the
 * settings and wires the input listeners. onResume calls refreshUI to copy the settings into the
 * widgets, show the device's own server address and ping the configured server. onStop validates
 * the widget values and writes them back before storing. A scanned QR code can fill in the client
 * user, secret and address, switch to client mode and store the result at once. The running ping
 * and test-sync tasks are kept in fields so they can be replaced or cancelled in onDestroy.
 */
package at.garlavia.tshop;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.sync.PingTask;
import at.garlavia.tshop.sync.SyncClientTask;
import at.garlavia.tshop.utils.RequestActivityPermission;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SyncSettingsActivity extends AppCompatActivity {

    /**
     * Holds the most recently started test sync so onDestroy can cancel it; each tap on the test
     * button replaces it with a new task.
     */
    private SyncClientTask syncTask;
    /**
     * At most one ping is tracked: pingServer cancels the previous task before it assigns a new
     * one here, and onDestroy cancels whatever is left.
     */
    private PingTask pingTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Utils.setTitle(this);

        // load settings ....
        SyncSettings.getInstance().loadSettings(getSharedPreferences("ClientServerPreferences", MODE_PRIVATE));

        // request network permission
        RequestActivityPermission.verifyNetworkPermissions(this);

        // Switching the sync mode only changes which settings box is shown; the mode is not saved
        // until onStop.
        RadioGroup rgMode = findViewById(R.id.rg_sync_mode);
        rgMode.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateSettingVisibility();
            }
        });

        final Button testSync = findViewById(R.id.testSync);
        testSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show progress dialog and start sync task
                final ProgressDialog progressDialog = new ProgressDialog(SyncSettingsActivity.this);
                progressDialog.setTitle("Sync");
                progressDialog.setMessage("Syncing...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // The device's ANDROID_ID is passed to the sync task as the client identifier.
                String clientId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

                // The progress dialog cannot be cancelled by the user and is handed to the task
                // together with the client id.
                syncTask = new SyncClientTask(progressDialog, clientId);
                syncTask.execute();
            }
        });

        // QR Code Scanner
        findViewById(R.id.btn_scan_qr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentIntegrator integrator = new IntentIntegrator(SyncSettingsActivity.this);
                integrator.setDesiredBarcodeFormats("QR_CODE");
                integrator.setPrompt(getString(R.string.sync_scan_qr));
                integrator.setCameraId(0);  // Use a specific camera of the device
                integrator.setBeepEnabled(false);
                integrator.setBarcodeImageEnabled(true);
                integrator.initiateScan();
            }
        });

        EditText portField = findViewById(R.id.srv_port);
        portField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any text that is not a number, including an empty field, clears the field, and a
                // number outside 1..65000 is replaced with 8080; for example, typing "70000"
                // leaves "8080".
                try {
                    // check port
                    int port = Integer.parseInt(s.toString());
                    if ((port<=0) || (port > 65000)) {
                        s.clear();
                        s.append("8080");
                    }
                } catch (Exception e) {
                    s.clear();
                }
            }
        });

        EditText serverAdr = findViewById(R.id.cl_server_adr);
        serverAdr.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String url = ((EditText)findViewById(R.id.cl_server_adr)).getText().toString();
                    if (!(url.startsWith("http://") || url.startsWith("https://")) && !url.trim().equals("")) {
                        ((EditText)findViewById(R.id.cl_server_adr)).setText("http://" + url);
                    }
                    pingServer();
                }
            }
        });

        EditText portInput = findViewById(R.id.srv_port);
        portInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every key event on the port field refreshes the displayed local server address;
                // returning false lets the field still handle the key normally.
                updateLocalAddressInfo();
                return false;
            }
        });
    }

    /**
     * Client mode takes precedence: if both the send and receive flags are set, only the client
     * radio button is checked.
     */
    private void refreshUI() {
        SyncSettings settings = SyncSettings.getInstance();
        if (settings.isSendSync()) {
            ((RadioButton)findViewById(R.id.rb_sync_client)).setChecked(true);
        } else if (settings.isReceiveSync()) {
            ((RadioButton)findViewById(R.id.rb_sync_server)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.rb_sync_none)).setChecked(true);
        }

        ((EditText)findViewById(R.id.cl_user)).setText(settings.getClUser());
        ((EditText)findViewById(R.id.cl_pwd)).setText(settings.getClPwd());
        ((EditText)findViewById(R.id.cl_server_adr)).setText(settings.getSyncServerUrl());
        ((EditText)findViewById(R.id.cl_freq)).setText(Integer.toString(settings.getSyncInterval()/1000));
        ((EditText)findViewById(R.id.srv_port)).setText(Integer.toString(settings.getServerPort()));
        ((EditText)findViewById(R.id.srv_user)).setText(settings.getSrvUser());
        ((EditText)findViewById(R.id.srv_pwd)).setText(settings.getSrvPwd());

        // setChecked fires the mode listener only when the checked button actually changes, so
        // visibility is applied explicitly here as well.
        updateSettingVisibility();

        // Update local address display
        updateLocalAddressInfo();
        // pingServer reads the address field that was just filled from the settings.
        pingServer();
    }

    private void updateLocalAddressInfo() {
        String[] ips = getLocalIpAddress();
        if (ips.length > 0) {
            String ip = ips[0];
            String port = ((EditText)findViewById(R.id.srv_port)).getText().toString();
            String adr = "http://" + ip + ":" + port;

            TextView localAdrView = findViewById(R.id.localServerAddress);
            localAdrView.setText(adr);
        }
    }

    /**
     * Walks every network interface and collects non-loopback IPv4 addresses in enumeration order;
     * on a SocketException the error is logged and the addresses collected so far are returned,
     * possibly none.
     */
    public String[] getLocalIpAddress() {
        List<String> ipAddresses = new ArrayList<>();
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ipAddresses.add(inetAddress.getHostAddress());
                    }
                }
            }
        } catch (SocketException ex) {
            Monitoring.getInstance().logExceptionFile(ex);
        }
        return ipAddresses.toArray(new String[0]);
    }

    /**
     * When "none" is selected, or no button is checked (id -1), both the client and server boxes
     * are hidden.
     */
    private void updateSettingVisibility() {
        int mode = ((RadioGroup)findViewById(R.id.rg_sync_mode)).getCheckedRadioButtonId();
        findViewById(R.id.box_client_settings).setVisibility(mode== R.id.rb_sync_client?View.VISIBLE:View.GONE);
        findViewById(R.id.box_server_settings).setVisibility(mode== R.id.rb_sync_server?View.VISIBLE:View.GONE);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume makes values written by onStop or by a QR scan reappear in
        // the fields.
        refreshUI();
    }


    @Override
    protected void onStop() {
        int mode = ((RadioGroup)findViewById(R.id.rg_sync_mode)).getCheckedRadioButtonId();
        SyncSettings.getInstance().setSendSync(mode==R.id.rb_sync_client);
        SyncSettings.getInstance().setReceiveSync(mode==R.id.rb_sync_server);
        // A blank password field leaves the stored client password unchanged, so the field can
        // stay empty without erasing it.
        String str = ((EditText)findViewById(R.id.cl_pwd)).getText().toString();
        if (!str.trim().equals("")) {
            SyncSettings.getInstance().setClPwd(str);
        }
        // Unparsable input falls back to 60 s, so "abc" stores 60000 ms. Values below 20 are
        // skipped: "30" stores 30000, while "10" keeps the previous interval.
        int freq = 60;
        try {
            freq = Integer.parseInt(((EditText)findViewById(R.id.cl_freq)).getText().toString());
        } catch (NumberFormatException e) {
            // Ignore, keep the default for invalid input
        }

        if (freq >= 20) {
            SyncSettings.getInstance().setSyncInterval(freq * 1000);
        }

        SyncSettings.getInstance().setClUser(((EditText)findViewById(R.id.cl_user)).getText().toString());
        SyncSettings.getInstance().setSyncServerUrl(((EditText)findViewById(R.id.cl_server_adr)).getText().toString());

        // Only ports from 1 to 64999 are saved; an unparsable or out-of-range value keeps the
        // stored port, so 65000, which the text watcher allows, is not saved.
        try {
            int port = Integer.parseInt(((EditText)findViewById(R.id.srv_port)).getText().toString());
            if ((port>0)&&(port<65000)) {
                SyncSettings.getInstance().setServerPort(port);
            }
        } catch (Exception e) {
            // Ignore
        }

        // As with the client password, a blank server password keeps the stored one.
        str = ((EditText)findViewById(R.id.srv_pwd)).getText().toString();
        if (!str.trim().equals("")) {
            SyncSettings.getInstance().setSrvPwd(str);
        }
        SyncSettings.getInstance().setSrvUser(((EditText)findViewById(R.id.srv_user)).getText().toString());

        // store settings ....
        SyncSettings.getInstance().storeSettings(getSharedPreferences("ClientServerPreferences", MODE_PRIVATE));

        // The settings are stored before the superclass stop handling runs.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) asks the running task to stop and may interrupt it; clearing the field
        // drops the reference.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (pingTask != null) {
            pingTask.cancel(true);
            pingTask = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scanner integration returns null for request codes that are not its own, and those
        // are passed to the superclass; null contents means the scan ended without a code.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                parseSyncQrCode(result.getContents());
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Accepts three forms. If the text contains a user=, secret= or address= key, it is read as
     * URI query parameters. Otherwise, text containing a comma is read as up to three
     * comma-separated values. Anything else is taken as just an address.
     */
    private void parseSyncQrCode(String content) {
        if (content == null || content.trim().isEmpty()) {
            return;
        }

        // the content may hold the sync secret, so it is not logged
        Log.d("TabShop", "Scanned QR code");

        // Expected format: tabshop://sync?user=..&secret=..&address=..
        // Or comma separated: user, secret, address

        String user = null;
        String secret = null;
        String address = null;

        try {
            if (content.contains("user=") || content.contains("secret=") || content.contains("address=")) {
                // Likely URL or query params
                Uri uri = Uri.parse(content.contains("://") ? content : "tabshop://sync?" + content);
                user = uri.getQueryParameter("user");
                secret = uri.getQueryParameter("secret");
                address = uri.getQueryParameter("address");
            } else if (content.contains(",")) {
                // User,Secret,Address
                String[] parts = content.split(",");
                if (parts.length >= 1) user = parts[0].trim();
                if (parts.length >= 2) secret = parts[1].trim();
                if (parts.length >= 3) address = parts[2].trim();
            } else {
                // Just an address
                address = content.trim();
            }

            // In the address-only branch the address is never null, because blank content returned
            // early, so only the query and comma forms can reach the error toast here.
            if (user != null || secret != null || address != null) {
                SyncSettings settings = SyncSettings.getInstance();
                if (user != null && !user.isEmpty()) settings.setClUser(user);
                if (secret != null && !secret.isEmpty()) settings.setClPwd(secret);
                if (address != null && !address.isEmpty()) {
                    if (!address.startsWith("http")) {
                        address = "http://" + address;
                    }
                    settings.setSyncServerUrl(address);
                }

                // switch to client sync mode
                settings.setSendSync(true);
                settings.setReceiveSync(false);

                settings.storeSettings(getSharedPreferences("ClientServerPreferences", MODE_PRIVATE));
                refreshUI();
                Toast.makeText(this, R.string.sync_scan_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.sync_scan_error, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e("TabShop", "QR Parse Error", e);
            Monitoring.getInstance().logExceptionFile(e);
            Toast.makeText(this, R.string.sync_scan_error, Toast.LENGTH_SHORT).show();
        }
    }

    private void pingServer() {
        EditText et = findViewById(R.id.cl_server_adr);
        TextView statusTv = findViewById(R.id.cl_sync_status);
        if ((et != null) && (!et.getText().toString().trim().isEmpty())) {
            String adr = et.getText().toString().trim();
            if (!adr.startsWith("http")) {
                adr = "http://" + adr;
            }
            statusTv.setVisibility(View.VISIBLE);
            statusTv.setText("Checking connection...");
            statusTv.setTextColor(Color.GRAY);
            if (pingTask != null) {
                pingTask.cancel(true);
            }
            pingTask = new PingTask(adr);
            pingTask.setPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent propertyChangeEvent) {
                    // The event carries the reachability flag as its new value and an optional
                    // error message as its old value. The widget update is posted with
                    // runOnUiThread so it runs on the UI thread.
                    boolean val = (Boolean)propertyChangeEvent.getNewValue();
                    String message = (String)propertyChangeEvent.getOldValue();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (val) {
                                et.setTextColor(Color.parseColor("#4CAF50"));
                                statusTv.setText("Connected to TabShop Server");
                                statusTv.setTextColor(Color.parseColor("#4CAF50"));
                            } else {
                                et.setTextColor(Color.RED);
                                // A null message is shown as "Server unreachable".
                                statusTv.setText("Error: " + (message==null?"Server unreachable":message));
                                statusTv.setTextColor(Color.RED);
                            }
                        }
                    });
                }
            });
            pingTask.execute();
        } else {
            if (statusTv != null) statusTv.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home button opens StartActivity. Every menu item is reported as handled, because
        // true is returned for all of them.
        if (id == android.R.id.home) {
            try {
                Intent i = new Intent(getApplicationContext(), StartActivity.class);
                startActivity(i);
            } catch (ActivityNotFoundException anf) {
                // ignore this exception
            }
        }
        return true;
    }
}
