/*
 * Puts the app's process-wide singletons back to a fresh install between Robolectric tests, and
 * offers small helpers for lists and sockets. reset() clears static instances and caches through
 * reflection, reloads each settings singleton from the new application's empty preferences, then
 * ends in restart(). restart() builds a new Model on the same databases and preferences. Tests
 * call reset() first, and restart() to act as a relaunch. laidOut must run before rowTexts,
 * because only laid-out rows exist as children.
 */
package at.garlavia.tshop;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import at.garlavia.tshop.model.AppearanceSettings;
import at.garlavia.tshop.model.CustomerAccounts;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.model.settings.WooCommerceSyncSettings;
import at.garlavia.tshop.persist.AccountDatabaseHelper;
import at.garlavia.tshop.persist.DiscountDatabaseHelper;
import at.garlavia.tshop.persist.InvoiceDatabaseHelper;
import at.garlavia.tshop.persist.InvoicePositionDatabaseHelper;
import at.garlavia.tshop.persist.ProductDatabaseHelper;
import at.garlavia.tshop.persist.TaxDatabaseHelper;
import at.garlavia.tshop.print.printer.PrinterFactory;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support. The app's singletons outlive a test in this JVM, while Robolectric gives each test a new
 * application with empty databases and preferences: reset() puts them back to a fresh install on it.
 */
public final class TestApp {
    private TestApp() {}

    /** A fresh install: database helpers dropped, a new model, every settings singleton loaded from the empty preferences. */
    public static Model reset() throws Exception {
        // Each helper's static mInstance is set to null, so a helper holding the previous test's
        // application is not reused.
        for (Class<?> helper : new Class<?>[] {TaxDatabaseHelper.class, DiscountDatabaseHelper.class,
                ProductDatabaseHelper.class, InvoiceDatabaseHelper.class, InvoicePositionDatabaseHelper.class,
                AccountDatabaseHelper.class}) {
            setStatic(helper, null, "mInstance", null);
        }
        // The singleton is passed as target: Field.set needs it when the field belongs to the
        // instance, and ignores it when the field is static.
        setStatic(UserSettings.class, UserSettings.getInstance(), "actualUser", null);
        setStatic(PrinterFactory.class, PrinterFactory.getInstance(), "printer", null);
        // Both static collections are emptied so that accounts made in an earlier test do not show
        // up.
        CustomerAccounts.ITEMS.clear();
        CustomerAccounts.ITEM_MAP.clear();
        fileProviderRoots().clear();
        // the cashier screen fetches the bitcoin rates when it opens: a refused local address, never the outside ticker
        System.setProperty("tshop.ticker.url", "http://127.0.0.1:1/ticker");
        Context context = RuntimeEnvironment.getApplication();
        Field syncListeners = SyncSettings.class.getDeclaredField("listener"); // a finished StartActivity's restart listener
        syncListeners.setAccessible(true);
        ((List<?>) syncListeners.get(SyncSettings.getInstance())).clear();
        SyncSettings.getInstance().loadSettings(context.getSharedPreferences("ClientServerPreferences", Context.MODE_PRIVATE));
        GoogleSheetsSyncSettings.getInstance().loadSettings(context.getSharedPreferences("GoogleSheetsSyncSettings", Context.MODE_PRIVATE));
        WooCommerceSyncSettings.getInstance().loadSettings(context.getSharedPreferences("WoocommerceSyncSettings", Context.MODE_PRIVATE));
        AppearanceSettings.getInstance().loadSettings(context.getSharedPreferences("AppearancePreferences", Context.MODE_PRIVATE));
        return restart();
    }

    /** A new model on the same databases and preferences, as after a restart of the app. */
    public static Model restart() throws Exception {
        // The no-argument constructor is made accessible, and its result is stored in the static
        // instance field, so getInstance returns this new object. The tables and preferences are
        // left as they are, which makes this a restart rather than a reset.
        Constructor<Model> constructor = Model.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        setStatic(Model.class, null, "instance", constructor.newInstance());
        Context context = RuntimeEnvironment.getApplication();
        // Only the general settings are loaded here. Taxes, discounts, products and the Z report
        // stay empty until the test calls the model's load methods, as ModelTest does after each
        // restart.
        Model.getInstance().getSettings().loadSettings(context.getSharedPreferences("Preferences", Context.MODE_PRIVATE), context);
        return Model.getInstance();
    }

    /** The list laid out on a phone-sized area, so its rows exist as child views. */
    public static RecyclerView laidOut(RecyclerView list) {
        // The spec value 0 means MeasureSpec.UNSPECIFIED with size 0. layout then fixes an area of
        // 480 by 2000 pixels, and rows are bound only as far as they fit in that height.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The text of the given TextView in each shown row of a laid-out list. */
    public static List<String> rowTexts(RecyclerView list, int textViewId) {
        List<String> texts = new ArrayList<>();
        // Only the rows bound as children are read, so rows below the 2000-pixel height are
        // missing. A row without a TextView of that id makes findViewById return null, and the
        // getText call then throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textViewId)).getText().toString());
        }
        return texts;
    }

    /** A port that nothing listens on at the moment. */
    public static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed when the method returns,
        // so nothing listens on that port afterwards.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** True when no server accepts a connection on the port. */
    public static boolean refused(int port) {
        // Any IOException counts as refused, not only a refused connection.
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /** FileProvider keeps the folders of the first application it served; each test has new ones. */
    private static Map<?, ?> fileProviderRoots() throws Exception {
        // sCache is a private static field, so it is read with a null target. If the field is
        // renamed, getDeclaredField throws NoSuchFieldException and reset() fails.
        Field field = FileProvider.class.getDeclaredField("sCache");
        field.setAccessible(true);
        return (Map<?, ?>) field.get(null);
    }

    /**
     * getDeclaredField finds only fields declared on the given type itself, not on its
     * superclasses.
     */
    private static void setStatic(Class<?> type, Object target, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
