/*
 * Robolectric tests drive the home menu from a wiped install through licence, what's-new, user
 * login, the admin gate, auto backup, sync server lifetime and quit. Each test first resets shared
 * state. It then either starts StartActivity directly or seeds the preferences and calls
 * TestApp.restart so the next start sees persisted data. Every UI action is followed by idling the
 * main looper, so dialogs, toasts and started activities exist before the asserts. Login always
 * chains the Users tile, the user-pick list dialog and then the password dialog.
 */
package at.garlavia.tshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The home menu (StartActivity): first start, what's new, users and the admin gate, auto backup, quit.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Robolectric's application context, used to reach preference files, resources, the package
     * manager and database paths.
     */
    private Context context;
    /**
     * The preference file the tests seed with firstStart, the stored version and the backup keys
     * before a restart.
     */
    private SharedPreferences prefs;

    /**
     * Runs before every test. The reset comes first so no earlier test's users, model or
     * preferences leak in, and the executor override must be in place before any start() call.
     */
    @Before
    public void freshInstall() throws Exception {
        TestApp.reset();
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        // the init task's background part runs at once; its end is posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * setup() carries the activity through create, start and resume. The idle then runs what the
     * init task posted to the main looper, since dialogs and model readiness appear only after
     * that.
     */
    private StartActivity start() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Only dialogs shown at index from or later are scanned, so a test can record the count before
     * a second start and prove no new dialog with that title appeared; null means none matched.
     */
    private static AlertDialog shownDialog(String title, int from) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog d : dialogs.subList(from, dialogs.size())) {
            if (d instanceof AlertDialog && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /**
     * The idle makes sure anything posted by the click, such as dialogs, toasts or activity
     * starts, has happened before the caller inspects it.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * button is a DialogInterface.BUTTON_* constant; the idle lets the click's posted work finish.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Users tile, pick the user at the index, type the password, OK. */
    private static void logIn(StartActivity activity, int index, String password) {
        click(activity, R.id.user);
        // Picks the user at that position in the list dialog, which follows creation order. The
        // idle is needed so the password dialog is already the latest dialog on the next line.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog passwordDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(passwordDialog).getView()).setText(password);
        press(passwordDialog, DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void applicationStartsFromTheManifest() {
        // Confirms the manifest names TabShopApplication as the application class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TabShopApplication);
    }

    @Test
    public void launcherActivityShowsTheTilesInTheStoredColours() throws Exception {
        // The tile colour must be stored before the activity is built, because it is read during
        // creation; the assert below shows tileColor4 colours the cashier tile.
        context.getSharedPreferences("AppearancePreferences", Context.MODE_PRIVATE).edit().putString("tileColor4", "#123456").commit();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // The launcher activity is resolved through the manifest's intent filter rather than
        // named, so the test also proves StartActivity is the launcher; get(0) takes the first
        // match.
        String name = context.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), main).setup().get();

        assertTrue(activity instanceof StartActivity);
        int[] tiles = {R.id.user, R.id.products, R.id.tax, R.id.discount, R.id.cashier, R.id.invoices, R.id.inventory,
                R.id.accounts, R.id.reporting, R.id.settings, R.id.forum, R.id.inappstore, R.id.quit};
        for (int tile : tiles) {
            assertTrue(activity.findViewById(tile).hasOnClickListeners());
        }
        // The cast only succeeds if the cashier tile's background is a plain colour drawable.
        assertEquals(Color.parseColor("#123456"), ((ColorDrawable) activity.findViewById(R.id.cashier).getBackground()).getColor());
    }

    @Test
    public void firstStartShowsTheLicenceAndLoadsTheDemoDataOnlyOnce() throws Exception {
        // After the reset no firstStart flag is stored, so this counts as the first start.
        start();

        AlertDialog licence = shownDialog("TabShop License Agreement", 0);
        // The licence dialog's custom view holds the agreement text in its first child.
        String text = String.valueOf(((TextView) ((ViewGroup) shadowOf(licence).getView()).getChildAt(0)).getText());
        assertTrue(text, text.contains("licence terms"));
        assertTrue(Model.isDBReady());
        // Demo data loads on first start: 15 products, with id "1" titled Cheeseburger.
        assertEquals(15, Model.getInstance().getProducts().size());
        assertEquals("Cheeseburger", Model.getInstance().getProduct("1").getTitle());

        // Recording the shown-dialog count lets the check below look only at dialogs from the
        // second start.
        Model model = TestApp.restart();
        int shown = ShadowDialog.getShownDialogs().size();
        start();

        assertNull(shownDialog("TabShop License Agreement", shown));
        assertTrue(model.isModelReady());
        // Still 1 tax and 15 products, not 30, so the demo data is not loaded a second time.
        assertEquals(1, model.getTaxes().size());
        assertEquals(15, model.getProducts().size());
    }

    @Test
    public void whatsNewShowsOnceWhenTheStoredVersionIsLower() throws Exception {
        // firstStart false skips the licence, and a stored version of 1 is lower than the app's,
        // so the what's-new dialog is due.
        prefs.edit().putBoolean("firstStart", false).putInt(StartActivity.VERSION_KEY, 1).commit();
        TestApp.restart();
        start();

        AlertDialog whatsNew = shownDialog("Whats New", 0);
        View view = shadowOf(whatsNew).getView();
        // Older releases stay hidden until "show more" is clicked and hide again on "show less".
        assertEquals(View.GONE, view.findViewById(R.id.older_releases_container).getVisibility());
        view.findViewById(R.id.show_more_button).performClick();
        assertEquals(View.VISIBLE, view.findViewById(R.id.older_releases_container).getVisibility());
        view.findViewById(R.id.show_less_button).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.older_releases_container).getVisibility());
        // The stored version is raised to 243, so the next start finds it equal and shows nothing.
        assertEquals(243, prefs.getInt(StartActivity.VERSION_KEY, 0));

        TestApp.restart();
        int shown = ShadowDialog.getShownDialogs().size();
        start();
        assertNull(shownDialog("Whats New", shown));
    }

    @Test
    public void userCreatedInManageUsersLogsInWithTheRightPasswordOnly() {
        // The user is created through the ManageUsers UI, before any StartActivity exists.
        ManageUsersActivity manage = Robolectric.buildActivity(ManageUsersActivity.class).setup().get();
        click(manage, R.id.create_user);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) create.findViewById(R.id.username)).setText("anna");
        ((EditText) create.findViewById(R.id.pwd)).setText("secret");
        ((EditText) create.findViewById(R.id.pwd2)).setText("secret");
        ((Spinner) create.findViewById(R.id.role)).setSelection(1);
        press(create, DialogInterface.BUTTON_POSITIVE);
        assertEquals("anna (USER)", ((ListView) manage.findViewById(R.id.users_list)).getAdapter().getItem(0));

        StartActivity activity = start();
        logIn(activity, 0, "wrong");
        assertEquals("Wrong password!", ShadowToast.getTextOfLatestToast());
        // A failed login leaves no active user.
        assertNull(UserSettings.getInstance().getActualUser());

        logIn(activity, 0, "secret");
        assertEquals("Active user: anna", ShadowToast.getTextOfLatestToast());
        assertEquals("anna", UserSettings.getInstance().getActualUserName());
        assertEquals(User.Role.USER, UserSettings.getInstance().getActualUser().getRole());
    }

    @Test
    public void nonAdminIsStoppedAtAnAdminTileWhileAnAdminExists() {
        StartActivity activity = start();
        // Users are stored with an md5 hash, yet logIn types plain text, so login must hash before
        // comparing. boss is created first and is therefore index 0, with anna at index 1.
        UserSettings.getInstance().createUser("boss", Utils.md5("boss1"), User.Role.ADMIN);
        UserSettings.getInstance().createUser("anna", Utils.md5("anna1"), User.Role.USER);

        logIn(activity, 1, "anna1");
        click(activity, R.id.products);
        assertEquals(context.getString(R.string.login_as_admin), ShadowToast.getTextOfLatestToast());
        // No activity is started when a non-admin is refused.
        assertNull(shadowOf(activity).getNextStartedActivity());

        logIn(activity, 0, "boss1");
        click(activity, R.id.products);
        assertEquals(ProductsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutUsersTheUsersTileLeadsToManageUsers() {
        StartActivity activity = start();
        click(activity, R.id.user);

        // With no users defined, the Users tile shows a prompt whose positive button opens
        // ManageUsersActivity.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.no_user_defined_dialog_message), shadowOf(dialog).getMessage());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(ManageUsersActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void manageUsersChangesAPasswordAfterTheOldOneAndDeletesAUser() {
        UserSettings.getInstance().createUser("anna", Utils.md5("anna1"), User.Role.USER);
        ManageUsersActivity manage = Robolectric.buildActivity(ManageUsersActivity.class).setup().get();
        ListView list = manage.findViewById(R.id.users_list);

        // The first pass uses a wrong old password and must fail with a toast; the second uses the
        // real one and must succeed. Item 1 of the per-user menu is the password change.
        for (String old : new String[] {"wrong", "anna1"}) {
            shadowOf(list).performItemClick(0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) change.findViewById(R.id.pwdold)).setText(old);
            ((EditText) change.findViewById(R.id.pwd)).setText("new12");
            ((EditText) change.findViewById(R.id.pwd2)).setText("new12");
            press(change, DialogInterface.BUTTON_POSITIVE);
        }
        assertTrue(ShadowToast.showedToast("Old password check failed!"));
        // The stored password becomes the md5 of the new one only after the correct old password
        // was given.
        assertEquals(Utils.md5("new12"), UserSettings.getInstance().getUsers()[0].getPassword());

        shadowOf(list).performItemClick(0);
        // Item 0 of the per-user menu deletes the user, which must empty both the store and the
        // list adapter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(0, UserSettings.getInstance().getUserCount());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void autoBackupCopiesTheDatabasesToTheDatedFolder() throws Exception {
        // Auto backup is switched on with interval 1 before the restart, so start() schedules it.
        prefs.edit().putBoolean("autoBackup", true).putInt("backupInterval", 1).commit();
        TestApp.restart();
        start();

        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "tabshop-automatic-backup/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // Nothing has been written right after start, so the backup runs later and not inside
        // start.
        assertFalse(folder.exists());
        // Advancing the main looper clock by a minute lets the delayed backup run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        File database = context.getDatabasePath("products.db");
        File copy = new File(folder, database.getName());
        assertTrue(copy.exists());
        // The copy of products.db in the dated folder must match the original's length.
        assertEquals(database.length(), copy.length());
    }

    @Test
    public void aSyncSettingChangedAfterARotationMovesOnlyTheLiveHomeMenusServer() throws Exception {
        // A controller is kept so the same activity can be recreated and later destroyed.
        ActivityController<StartActivity> home = Robolectric.buildActivity(StartActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating replaces the first instance with a new one, as a rotation does.
        home.recreate();
        int port = TestApp.freePort();
        SyncSettings.getInstance().setServerPort(port);
        SyncSettings.getInstance().setReceiveSync(true);
        // Sync settings changed after the rotation must leave a server listening on the new port.
        assertFalse(TestApp.refused(port));

        home.pause().stop().destroy();
        // Destroying the live instance must close that server, so the port refuses connections
        // again.
        assertTrue(TestApp.refused(port));
    }

    @Test
    public void quitClosesTheHomeMenu() {
        StartActivity activity = start();
        click(activity, R.id.quit);
        // The quit tile finishes the home menu.
        assertTrue(activity.isFinishing());
    }
}
