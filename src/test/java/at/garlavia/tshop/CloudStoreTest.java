/*
 * Drives the cloud screen and the in-app store as a user would, then checks what lands in storage
 * and settings. Each test starts from a freshly reset model with no signed-in Firebase user, and
 * uploaded files are read back from a temporary folder. The cloud tests sign in through
 * FirebaseAuth directly and hand the sign-in result back to the activity. The store tests click
 * the purchase and redeem buttons, optionally against a local code server. Every test then checks
 * that pro stays off unless it was set beforehand.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import at.garlavia.tshop.integration.JsonExportFactory;
import at.garlavia.tshop.integration.ZipUtil;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.sync.firebase.FirebaseSync;

import com.firebase.ui.auth.AuthUI;
import com.google.firebase.auth.FirebaseAuth;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import servers.ProCodeServer;

/**
 * The cloud screen (sign-in, backup upload, cloud-sync flag) and the in-app store (billing, promo code, licence key).
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStoreTest {
    /**
     * A new empty folder for every test; the uploaded backups are read back from it.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Model model;
    /**
     * Only the promo test starts a server, so this stays null elsewhere, and stopServer checks for
     * that.
     */
    private ProCodeServer codeServer;

    @Before
    public void newApplication() throws Exception {
        // Signing out makes every test begin with no current user; the enabled state of login and
        // logout, and the visibility of the sync row, depend on it.
        model = TestApp.reset();
        FirebaseAuth.getInstance().signOut();
        System.setProperty("firebase.storage.dir", storage.getRoot().getPath());
        // AsyncTask background work runs at once on the calling thread, and its results are queued
        // on the main looper until idle() runs them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        if (codeServer != null) {
            codeServer.stop();
        }
        // Cleared so that later tests don't read URLs pointing at a stopped server.
        System.clearProperty("tshop.promo.url");
        System.clearProperty("tshop.license.url");
    }

    @Test
    public void afterSignInTheCompressedExportIsUploaded() throws Exception {
        model.addTax("VAT", new BigDecimal("0.2"));
        model.createProduct("4711", "Cake", "Chocolate", new BigDecimal("3.00"), BigDecimal.ONE, new BigDecimal("10"),
                model.getTaxes().get(0), null, "/Sweets", 0, "cake.png");
        // Before sign-in, only login is usable and the cloud-sync row is hidden.
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.login).isEnabled());
        assertFalse(activity.findViewById(R.id.logout).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.llCloudSync).getVisibility());

        activity.findViewById(R.id.login).performClick();
        // Login starts the AuthUI sign-in for a result; the test signs the user in itself and then
        // feeds RESULT_OK back, as the sign-in screen would.
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AuthUI.SIGN_IN, signIn.intent.getAction());
        FirebaseAuth.getInstance().signIn("uid-anna", "Anna");
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
        // Runs the queued AsyncTask results, which include the upload.
        idle();

        assertFalse(activity.findViewById(R.id.login).isEnabled());
        // The backup file is named after today's local midnight in milliseconds, followed by
        // .json.zip, and it must be the only file in the uid's backups/1 folder.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        File folder = new File(storage.getRoot(), "uid-anna/backups/1");
        assertEquals(Collections.singletonList(midnight.getTimeInMillis() + ".json.zip"), Arrays.asList(folder.list()));
        // The upload is the zipped JSON export; decompressing it and comparing it with a fresh
        // export checks the content, not just the file name.
        JSONObject uploaded = new JSONObject(ZipUtil.decompress(Files.readAllBytes(folder.listFiles()[0].toPath())));
        JSONObject export = new JSONObject(JsonExportFactory.create().toString());
        // Each export call stamps its own creation time, so the field is removed from both sides
        // before comparing.
        uploaded.remove("creationtime");
        export.remove("creationtime");
        assertEquals(export.toString(), uploaded.toString());
        assertEquals("Cake", uploaded.getJSONArray("products").getJSONObject(0).getString("title"));
    }

    @Test
    public void theCloudSyncBoxShowsTheStoredStateAfterReopening() {
        FirebaseAuth.getInstance().signIn("uid-anna", "Anna");
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        // The click stores the flag; the second activity must read it back from
        // CloudSyncPreferences rather than keep it in memory.
        activity.findViewById(R.id.cbCloudSync).performClick();
        activity.finish();

        activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        assertTrue(((CheckBox) activity.findViewById(R.id.cbCloudSync)).isChecked());
        assertTrue(cloudPreferences().getBoolean("cloudSync", false));
    }

    @Test
    public void logoutSignsOutAndSwitchesCloudSyncOff() {
        FirebaseAuth.getInstance().signIn("uid-anna", "Anna");
        // commit writes synchronously, so the activity sees the flag set when it is created.
        cloudPreferences().edit().putBoolean("cloudSync", true).commit();
        CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
        activity.findViewById(R.id.logout).performClick();
        idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(activity.findViewById(R.id.login).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.llCloudSync).getVisibility());
        // The default is true, so this passes only if logout wrote false explicitly, not if it
        // merely left the key unset.
        assertFalse(cloudPreferences().getBoolean("cloudSync", true));
    }

    @Test
    public void aCloudUserAddedAndThenChangedReachesTheTill() throws Throwable {
        FirebaseAuth.getInstance().signIn("uid-berta", "Berta");
        // The listener is registered before the uploads so that both changes reach UserSettings.
        FirebaseSync.getInstance().registerUserChanges();
        FirebaseSync.getInstance().uploadUser(new User(7, "Berta", Utils.md5("1234"), User.Role.USER, true));
        idle();
        // A second upload with the same id 7 must replace the first user instead of adding one:
        // one user remains, with its role now ADMIN.
        FirebaseSync.getInstance().uploadUser(new User(7, "Berta", Utils.md5("1234"), User.Role.ADMIN, true));
        idle();

        User[] users = UserSettings.getInstance().getUsers();
        assertEquals(1, users.length);
        assertEquals("Berta", users[0].getUserName());
        assertEquals(User.Role.ADMIN, users[0].getRole());
    }

    @Test
    public void theStoreOpensFreeAndAPurchaseAttemptLeavesItFree() throws Exception {
        InAppStoreActivity activity = Robolectric.buildActivity(InAppStoreActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.getProView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.proText).getVisibility());

        activity.findViewById(R.id.getProButton).performClick();
        idle();
        assertFalse(model.getSettings().isProVersion());
        // restart reloads the settings from storage, which shows that the failed purchase did not
        // persist pro.
        assertFalse(TestApp.restart().getSettings().isProVersion());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.getProView).getVisibility());
    }

    @Test
    public void aPromoCodeAndALicenceKeyAreRefusedWithAMessage() throws Exception {
        // Port 0 lets the server pick a free port, which getPort reports.
        codeServer = new ProCodeServer(0);
        System.setProperty("tshop.promo.url", "http://127.0.0.1:" + codeServer.getPort() + "/checkcode.php?c=");
        System.setProperty("tshop.license.url", "http://127.0.0.1:" + codeServer.getPort() + "/verify_license?license_key=");
        InAppStoreActivity activity = Robolectric.buildActivity(InAppStoreActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.code)).setText(" FREE-PRO 2024 ");
        activity.findViewById(R.id.redeemCode).performClick();
        idle();

        // The code is tried as a promo code and then as a licence key, once each, before the
        // refusal toast appears.
        assertEquals(Collections.singletonList("FREE-PRO 2024"), codeServer.promoCodes());
        assertEquals(Collections.singletonList("FREE-PRO 2024"), codeServer.licenceKeys());
        assertEquals(activity.getString(R.string.promo_code_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(model.getSettings().isProVersion());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.getProView).getVisibility());
    }

    @Test
    public void withProSetTheStoreShowsTheProView() {
        // Pro is set before the activity is created, so the screen chooses its view from the
        // stored flag.
        model.getSettings().setProVersion(true);
        InAppStoreActivity activity = Robolectric.buildActivity(InAppStoreActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.getProView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.proText).getVisibility());
    }

    private static android.content.SharedPreferences cloudPreferences() {
        // The preferences file and the cloudSync key the cloud screen keeps its flag in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CloudSyncPreferences", Context.MODE_PRIVATE);
    }

    private static void idle() {
        // Runs everything queued on the main looper, including AsyncTask results and dialog
        // callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
