/*
 * Reads the "users" worksheet of the configured Google spreadsheet and turns each row into a User
 * with a name, the stored password value and a role. It follows the same lookup chain as the other
 * sync tasks: spreadsheet feed, configured title, worksheet title, then list feed. It logs the
 * start of the sync and each user found. The resulting list or a failure is reported to the
 * delegate from onPostExecute on the UI thread.
 */
package at.garlavia.tshop.sync.googlespreadsheet;

import android.os.AsyncTask;
import android.util.Log;

import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.User;

import com.google.gdata.client.spreadsheet.SpreadsheetService;
import com.google.gdata.data.spreadsheet.CustomElementCollection;
import com.google.gdata.data.spreadsheet.ListEntry;
import com.google.gdata.data.spreadsheet.ListFeed;
import com.google.gdata.data.spreadsheet.SpreadsheetEntry;
import com.google.gdata.data.spreadsheet.SpreadsheetFeed;
import com.google.gdata.data.spreadsheet.WorksheetEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ReceiveUsersTask extends AsyncTask<String, Void, Void> {

    public interface ReceiveUsersDelegate {
        public void usersReceived(List<User> usersList);

        public void failed();
    }

    private ReceiveUsersDelegate receiver = null;
    private final List<User> usersList = new ArrayList<>();
    private boolean success = false;

    public ReceiveUsersTask(ReceiveUsersDelegate receiver) {
        this.receiver = receiver;
    }

    @Override
    protected Void doInBackground(String... param) {

        // The first execute argument must be the access token used in the Authorization header.
        String token = param[0];

        try {
            Log.d("TabShop", "Start sync users");
            SpreadsheetService service = new SpreadsheetService("v1");

            service.setProtocolVersion(SpreadsheetService.Versions.V3);

            URL feedUrl = new URL("https://spreadsheets.google.com/feeds/spreadsheets/private/full");

            service.setHeader("Authorization", "Bearer " + token);

            SpreadsheetFeed feed = service.getFeed(feedUrl, SpreadsheetFeed.class);

            List<SpreadsheetEntry> spreadsheets = feed.getEntries();

            SpreadsheetEntry spreadsheet = null;

            // The spreadsheet title must match the configured name exactly, and the first match is
            // taken.
            for (SpreadsheetEntry e : spreadsheets) {
                if (e.getTitle().getPlainText().equals(GoogleSheetsSyncSettings.getInstance().getSpreadsheetName())) {
                    spreadsheet = e;
                    break;
                }
            }
            if (spreadsheet != null) {
                List<WorksheetEntry> worksheets = spreadsheet.getWorksheets();
                WorksheetEntry worksheet = null;

                for (WorksheetEntry w : worksheets) {
                    // Only a worksheet titled exactly "users" is read.
                    if(w.getTitle().getPlainText().equals("users"))
                    {
                        worksheet = w;
                        break;
                    }
                }
                if (worksheet != null) {
                    URL listFeedUrl = worksheet.getListFeedUrl();
                    ListFeed listFeed = service.getFeed(listFeedUrl, ListFeed.class);

                    // Iterate through all of the rows on the list feed
                    for (ListEntry row : listFeed.getEntries()) {
                        try {

                            CustomElementCollection elements = row.getCustomElements();
                            // Logs each row's name before the user is built, so the log also shows
                            // rows whose handling later fails.
                            Log.d("TabShop", "Found user " + elements.getValue("name"));
                            String name = elements.getValue("name");
                            // The stored password value is passed on as read from the sheet, with
                            // no hashing done here.
                            String pwdMD5 = elements.getValue("passwordMD5");
                            String roleString = elements.getValue("role");

                            // Only a role of "admin" in any letter case gives ADMIN. For example,
                            // "Admin" gives ADMIN, while "manager" or an empty cell gives USER.
                            User.Role role = User.Role.USER;

                            if ("admin".equalsIgnoreCase(roleString)) {
                                role = User.Role.ADMIN;
                            }

                            this.usersList.add(new User(name, pwdMD5, role, false));
                        } catch (Exception ex) {
                            // A failing row is skipped, and the other users are still collected.
                            ex.printStackTrace();
                        }
                    }
                    // Reached only when both the spreadsheet and the worksheet were found.
                    // Otherwise success stays false.
                    this.success = true;
                }
            }
        } catch (Exception e) {
            this.success = false;
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The delegate receives the full list, or failed() when the lookup or the feed request
        // threw.
        if (this.success) {
            this.receiver.usersReceived(this.usersList);
        } else {
            this.receiver.failed();
        }
    }
}
