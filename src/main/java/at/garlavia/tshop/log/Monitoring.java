/*
 * Wraps the Dynatrace mobile agent and an append-only local log file behind one shared instance.
 * Privacy consent sets the agent's data collection level. tagUser identifies the user to the agent
 * and keeps the ID, which reportEvent then attaches to each custom event. Failures while sending
 * events fall back to the file log. File logging writes only after setPath has supplied a
 * directory; until then both file methods return without writing.
 */
package at.garlavia.tshop.log;

import at.garlavia.tshop.model.Model;

import com.dynatrace.agent.api.EventData;
import com.dynatrace.android.agent.Dynatrace;
import com.dynatrace.android.agent.conf.DataCollectionLevel;
import com.dynatrace.android.agent.conf.UserPrivacyOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Monitoring {

    private static final Monitoring instance = new Monitoring();

    public static Monitoring getInstance() {
        return instance;
    }

    public static final String FILENAME = "log.txt";
    /**
     * Static, so the last accepted ID is shared process-wide; it stays null until tagUser accepts
     * an ID, and until then reportEvent sends null as the shop name.
     */
    private static String userTag;
    private static String path;

    protected Monitoring() {}

    /**
     * Only three consent combinations change anything: all false gives OFF, usage and given
     * without personal gives PERFORMANCE, and all true gives USER_BEHAVIOR. Any other mix, such as
     * personal without usage, applies no options, so the level set earlier stays in effect.
     */
    public void changeDataPrivacy(boolean consentUsage, boolean consentPersonal, boolean consentGiven) {
        if (!consentUsage && !consentPersonal && !consentGiven) {
            Dynatrace.applyUserPrivacyOptions(UserPrivacyOptions.builder()
                    .withDataCollectionLevel(DataCollectionLevel.OFF)
                    .build());
        } else {
            if (consentUsage && !consentPersonal && consentGiven) {
                Dynatrace.applyUserPrivacyOptions(UserPrivacyOptions.builder()
                        .withDataCollectionLevel(DataCollectionLevel.PERFORMANCE)
                        .build());
            } else {
                if (consentUsage && consentPersonal && consentGiven) {
                    Dynatrace.applyUserPrivacyOptions(UserPrivacyOptions.builder()
                            .withDataCollectionLevel(DataCollectionLevel.USER_BEHAVIOR)
                            .build());
                }
            }
        }
    }

    public void setPath(String path) {
        Monitoring.path = path;
    }

    public void tagUser(String userID)
    {
        // IDs whose trimmed length is 0 or 1 are ignored, e.g. " a " trims to "a" and is rejected,
        // leaving any earlier tag in place.
        if((userID != null) && (userID.trim().length() > 1))
        {
            Dynatrace.identifyUser(userID);
            userTag = userID;
        }
    }

    public void reportEvent(String event)
    {
        try {
            EventData data = new EventData();
            // The name is prefixed, so reportEvent("sale") sends "tabshop.sale".
            data.addEventProperty("event_properties.name", "tabshop." + event);
            data.addEventProperty("event_properties.shopName", userTag);
            data.addEventProperty("event_properties.isProVersion", Model.getInstance().getSettings().isProVersion());

            Dynatrace.sendEvent(data);
        }catch(Exception ex){
            // Any failure, including one while reading the settings model, goes to the file log
            // instead of reaching the caller.
            logExceptionFile(ex);
        }
    }

    public void userAction(String action){
        if(action != null) {
            Dynatrace.enterAction(action).leaveAction();
        }
    }

    //file logging
    public void logExceptionFile(Exception ex)
    {
        // Locking the instance keeps entries from concurrent callers from interleaving in the
        // shared file; logString takes the same lock.
        synchronized(this)
        {
            if (path != null) {
                PrintWriter out = null;
                try {
                    final File file = new File(path, FILENAME);
                    // Append mode, so entries accumulate across calls and restarts.
                    FileOutputStream fos = new FileOutputStream(file, true);
                    out = new PrintWriter(fos);
                    // The pattern itself ends in a newline, so the timestamp sits on its own line
                    // above the stack trace.
                    out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss\n", Locale.GERMAN).format(GregorianCalendar.getInstance().getTime()));
                    ex.printStackTrace(out);
                    out.write("\n");
                } catch (Exception e) {
                    //logging failures are ignored
                } finally {
                    try {
                        // Closing flushes the writer and closes the stream beneath it; when
                        // opening the file fails, out is still null and there is nothing to close.
                        if (out != null)
                            out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }


    //Dynatrace error reporting
    public void logExceptionDynatrace(Exception ex)
    {
        synchronized(this)
        {
            Dynatrace.reportError(ex.getMessage(), ex);
        }
    }


    //file logging
    public void logString(String str)
    {
        synchronized(this)
        {
            if (path != null) {
                PrintWriter out = null;
                try {
                    final File file = new File(path, FILENAME);
                    FileOutputStream fos = new FileOutputStream(file, true);
                    out = new PrintWriter(fos);
                    out.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss\n", Locale.GERMAN).format(GregorianCalendar.getInstance().getTime()));
                    out.write(str);
                    out.write("\n");
                } catch (Exception e) {
                    //logging failures are ignored
                } finally {
                    try {
                        if (out != null)
                            out.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }
}
