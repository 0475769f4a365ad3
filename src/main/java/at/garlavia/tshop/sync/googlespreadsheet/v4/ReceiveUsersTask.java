package at.garlavia.tshop.sync.googlespreadsheet.v4;

import android.os.AsyncTask;

import at.garlavia.tshop.model.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * This {@link AsyncTask} is responsible for loading users asynchronously.
 *
 */
public class ReceiveUsersTask extends AsyncTask<String, Void, Void> {

    /**
     * Interface to be implemented by its caller to receive various notifications.
     */
    public interface ReceiveUsersDelegate {
        void usersReceived(List<User> users);
        void failed();
    }

    // contains the results of this task which will be passed to the task caller
    private final List<User> usersList = new ArrayList<>();
    // reports success of task to caller
    private boolean success = false;
    // reference to the class to receive various notifications
    private ReceiveUsersDelegate receiver;

    /**
     * Constructs a new {@link ReceiveUsersTask}.
     *
     * @param receiver Class to receive various notifications.
     */
    public ReceiveUsersTask(ReceiveUsersDelegate receiver) {
        this.receiver = receiver;
    }

    /**
     * Executes the {@link ReceiveUsersTask}.
     *
     * @param authToken     Google authentication token.
     * @param spreadsheetName Name of the spreadsheet.
     * @param spreadsheetId Id of the spreadsheet where the users retrieved from.
     * @return List of users.
     */
    public static List<User> run(String authToken, String spreadsheetName, String spreadsheetId) {
        List<User> userList = new ArrayList<>();

        try {

            // Access a Google Spreadsheet using the OAuth 2 access token via REST
            JSONArray userRangeArrayJson = GoogleSheetsOperations.retrieveCellData(GoogleApiGlobals.getClientId(), authToken, spreadsheetId, "users");
            // A null range makes run return null, which is reported as failure. An empty range
            // gives an empty list, which counts as success.
            if (userRangeArrayJson == null) {
                return null;
            }

            // Each row needs at least two cells; the sheet leaves out an empty role cell at the
            // end. A shorter or malformed row is skipped, and the rest still load. Row 1 is the
            // header row (name, passwordMD5, role).
            for (int i = 1; i < userRangeArrayJson.length(); i++) {
                try {
                    // get next user row
                    JSONArray userArray = userRangeArrayJson.getJSONArray(i);
                    String userName = userArray.getString(0);
                    String password = userArray.getString(1);
                    String roleStr = userArray.optString(2);

                    User.Role role = User.Role.USER;
                    // Only "admin", in any letter case, becomes ADMIN. Any other text, including
                    // an empty cell, gives USER.
                    if (roleStr.equalsIgnoreCase("admin")) {
                        role = User.Role.ADMIN;
                    }

                    User user = new User(userName, password, role, false);
                    userList.add(user);
                } catch (Exception ex) {
                }
            }

            return userList;

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    protected Void doInBackground(String... args) {
        String authToken = args[0];
        String spreadsheetName = args[1];
        String spreadsheetId = args[2];

        List<User> userList = run(authToken, spreadsheetName, spreadsheetId);

        // Only a null result counts as failure. An empty list still reaches usersReceived.
        if (userList != null) {
            // add users every time task is executed (doInBackground)
            this.usersList.addAll(userList);
            success = true;
        } else {
            success = false;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        // This runs on the UI thread, and exactly one callback is made.
        if (success) {
            this.receiver.usersReceived(this.usersList);
        } else {
            this.receiver.failed();
        }
    }
}
