/*
 * Builds the start screen. It restores several settings singletons from their private
 * SharedPreferences files, then, while the model is not yet ready, shows either the first-start
 * license dialog or the what's-new dialog and runs InitTask in the background to load demo data,
 * taxes, discounts, products and the Z report. Each menu tile is wired to another screen, and
 * admin-only screens go through startIntentWithcheckAuthority. It also starts client and server
 * sync and the optional timed backup of the database directory. syncListener ties the SyncSettings
 * singleton to this activity, and onDestroy must undo the listener, sync, backup timer and init
 * task that onCreate started.
 */
package at.garlavia.tshop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import at.garlavia.tshop.log.Monitoring;
import at.garlavia.tshop.model.AppearanceSettings;
import at.garlavia.tshop.model.GoogleSheetsSyncSettings;
import at.garlavia.tshop.model.Model;
import at.garlavia.tshop.model.SyncSettings;
import at.garlavia.tshop.model.User;
import at.garlavia.tshop.model.UserSettings;
import at.garlavia.tshop.model.settings.WooCommerceSyncSettings;
import at.garlavia.tshop.sync.PingTask;
import at.garlavia.tshop.sync.SyncClientTask;
import at.garlavia.tshop.sync.SyncServerTask;
import at.garlavia.tshop.utils.DemoStock;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StartActivity extends AppCompatActivity {

	/**
	 * Key in the "Preferences" file under which checkOnVersionUpdate keeps the last seen
	 * versionCode; it is public, so code outside this class can read the same entry.
	 */
	public static final String VERSION_KEY="version";
	/**
	 * Latest client sync task built by the scheduled runnable, replaced on every tick, so stopSync
	 * can cancel only the most recent one; startSync builds a scheduler only while this is null.
	 */
	private SyncClientTask clientTask;
	private PingTask pingTask;
	/**
	 * Server-side sync task listening on the configured port; null means not running, which both
	 * startSync and stopSync check.
	 */
	private SyncServerTask serverTask;
	/**
	 * Kept so onDestroy can cancel the loading task; it stays null when the model was already
	 * ready at onCreate.
	 */
	private AsyncTask<Void, Void, Void> initTask;
	/**
	 * Single-thread executor that creates a new client sync task every sync interval; stopSync's
	 * shutdownNow ends the repetition.
	 */
	private ScheduledExecutorService scheduler;
	/**
	 * Restarts this screen's sync when a sync setting changes. SyncSettings is a singleton, so the
	 * listener is added in onCreate and removed again in onDestroy.
	 */
	private final PropertyChangeListener syncListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			Log.d("TabShop","SyncTasks Restart");
			// Stopping first sets serverTask and clientTask back to null, so startSync's null
			// checks pass and the tasks come back with the new port, interval and send/receive
			// flags.
			stopSync();
			startSync();
		}
	};

	/**
	 * Gate for admin-only screens: the intent starts only when the current user in UserSettings
	 * has admin access, otherwise a long toast asks for an admin login and nothing is launched.
	 */
	protected void startIntentWithcheckAuthority(final Intent intent)
	{
		if(UserSettings.getInstance().hasAdminAccess())
		{
			this.startActivity(intent);
		}
		else
		{
			Toast.makeText(this, this.getString(R.string.login_as_admin), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Free bytes on the system root partition, computed as available blocks times block size;
	 * casting the block count to long before multiplying keeps large values from overflowing int,
	 * e.g. 3,000,000 blocks of 4096 bytes gives 12,288,000,000.
	 */
	public long freeMemory()
	{
		StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_start);

		/**
		 * restore the model ,to the last saved one
		 */
		try
		{
		    // The file names passed here must match the names used when the settings are stored,
		    // as storeSettings does with "Preferences" further down.
		    SharedPreferences storage = this.getSharedPreferences ("Preferences", MODE_PRIVATE);
		    Model.getInstance().getSettings().loadSettings(storage, this);

		    SharedPreferences storage2 = this.getSharedPreferences ("ClientServerPreferences", MODE_PRIVATE);
		    SyncSettings.getInstance().loadSettings(storage2);

			SharedPreferences storage3 = this.getSharedPreferences ("GoogleSheetsSyncSettings", MODE_PRIVATE);
			GoogleSheetsSyncSettings.getInstance().loadSettings(storage3);

			SharedPreferences storage4 = this.getSharedPreferences ("WoocommerceSyncSettings", MODE_PRIVATE);
			WooCommerceSyncSettings.getInstance().loadSettings(storage4);


			SharedPreferences storage5 = this.getSharedPreferences ("AppearancePreferences", MODE_PRIVATE);
			AppearanceSettings.getInstance().loadSettings(storage5);
		}
		catch (Exception e)
		{
			// A failure in any load skips the loads after it, but it is only logged, so the screen
			// still opens.
			Monitoring.getInstance().logExceptionFile(e);
		}

		Utils.setTitle(this);

        // Model is a singleton that outlives this activity, so once InitTask has marked it ready,
        // a recreated activity (for example after rotation) skips the dialogs and the reload.
        if (!Model.getInstance().isModelReady())
        {
            // The first start shows the license dialog, and every later start compares version
            // codes instead; isFirstStart is cleared only inside InitTask, after the demo data has
            // loaded.
            if  (Model.getInstance().getSettings().isFirstStart())
            {
                this.onFirstStart();
            }
            else
            {
                checkOnVersionUpdate();
            }

            // tag the monitored user with the actual shop name
            Monitoring.getInstance().tagUser(Model.getInstance().getSettings().getShopName());


            // The task reads isFirstStart itself on the worker thread, and onFirstStart has
            // already stored its defaults synchronously before this runs.
            this.initTask = new InitTask();
            this.initTask.execute();
        }
        // Registered on every onCreate, even when the model was ready, and removed in onDestroy,
        // so a destroyed instance does not stay registered on the singleton.
        SyncSettings.getInstance().addPropertyChangeListener(syncListener);

        // Set after the settings are loaded, so Monitoring uses the stored files location rather
        // than a default.
        File file = new java.io.File(Model.getInstance().getSettings().getFileslocation());
    	Monitoring.getInstance().setPath(file.getPath());

		this.registerMenuTiles();

		// Sync start and auto backup each have their own try, so a failing sync start does not
		// prevent the backup timer from being scheduled.
		try {
			this.startSync();
		}
		catch (Exception e)
		{
			Monitoring.getInstance().logExceptionFile(e);
		}

		try {
			if (Model.getInstance().getSettings().isAutoBackup())
				startAutoBackup();
		}
		catch (Exception e)
		{
			Monitoring.getInstance().logExceptionFile(e);
		}
	}

	/**
	 * Shows the what's-new dialog once per upgrade. savedVersion defaults to 0, so a missing entry
	 * counts as older. If the versionCode lookup fails, currentVersion stays 0, the comparison is
	 * false and nothing is shown or stored. Example: with 41 saved and 42 installed, the dialog
	 * shows and 42 is stored; the next start sees 42 against 42 and skips it.
	 */
	private void checkOnVersionUpdate() {
		SharedPreferences prefs = this.getSharedPreferences("Preferences", MODE_PRIVATE);

		int savedVersion = prefs.getInt(VERSION_KEY, 0);

		int currentVersion = 0;
		try {
			currentVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;

		} catch (Exception e) {
			Monitoring.getInstance().logExceptionFile(e);
		}

		if (currentVersion > savedVersion) {
			showWhatsNewDialog();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(VERSION_KEY, currentVersion);
			// apply writes to disk asynchronously, but the new value is already visible in prefs
			// for later reads.
			editor.apply();
		}
	}

	/**
	 * The layout holds a collapsed container of older release notes. Show More and Show Less
	 * toggle it and swap which of the two buttons is visible. The toggling is wired only when all
	 * three views exist in the inflated layout.
	 */
	private void showWhatsNewDialog() {
		// Inflate layout für den Dialog
		View dialogView = LayoutInflater.from(this)
				.inflate(R.layout.dialog_whatsnew, null);

		// View-Referenzen
		if (dialogView != null) {
			Button showMoreButton = (Button) dialogView.findViewById(R.id.show_more_button);
			Button showLessButton = (Button) dialogView.findViewById(R.id.show_less_button);
			LinearLayout olderReleasesContainer = (LinearLayout) dialogView.findViewById(R.id.older_releases_container);

			// "Show More"-Button
			if (showMoreButton != null && showLessButton != null && olderReleasesContainer != null) {
				// The listeners use the local buttons and container directly, which Java allows
				// because those locals are effectively final.
				showMoreButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						olderReleasesContainer.setVisibility(View.VISIBLE);
						showMoreButton.setVisibility(View.GONE);
						showLessButton.setVisibility(View.VISIBLE);
					}
				});

				// "Show Less"-Button
				showLessButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						olderReleasesContainer.setVisibility(View.GONE);
						showMoreButton.setVisibility(View.VISIBLE);
						showLessButton.setVisibility(View.GONE);
					}
				});
			}
		}

		// Dialog erstellen
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		builder.setView(dialogView)
				.setTitle("Whats New")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.setPositiveButton("Please Rate TabShop\u2665\u2665", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						try {
							// If no app handles the market: URI, the ActivityNotFoundException is
							// logged and the dialog still closes.
							startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=at.garlavia.tshop")));
						} catch (ActivityNotFoundException anfe) {
							Monitoring.getInstance().logExceptionFile(anfe);
						}
						dialogInterface.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}




	/**
	 * Asks for the chosen user's password in a masked text field and makes u the active user only
	 * when Utils.md5 of the entry equals u.getPassword(); a wrong entry shows a toast and leaves
	 * the active user unchanged.
	 */
	private void checkUserPassword(final User u)
	{
	try
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		builder.setTitle(this.getResources().getString(R.string.password));

		// Set up the input
		final EditText input = new EditText(this);
		// Specify the type of input expected
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    	if (Utils.md5(input.getText().toString()).equals(u.getPassword()))
		    	{
		    		UserSettings.getInstance().setActualUser(u);
		    		Toast.makeText(StartActivity.this, "Active user: " + u.getUserName(), Toast.LENGTH_SHORT).show();
		    	}
		    	else
		    	{
		    		Toast.makeText(StartActivity.this, "Wrong password!", Toast.LENGTH_SHORT).show();
		    	}
		    }
		});

		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		    }
		});

		builder.show();
	}
	catch (SQLiteFullException sqle)
	{
		// Covers a full-disk database error raised while building the dialog; the OK handler runs
		// later on click and is outside this catch.
		Toast.makeText(this, "Can't finish operation, your device disk is full!", Toast.LENGTH_LONG).show();
	}

	}

	/**
	 * Lists every user from UserSettings by toString in array order, so the clicked index maps
	 * straight back to users[which], and the chosen user then goes through the password check.
	 */
	private void openSelectUserDialog()
	{
		final User[] users = UserSettings.getInstance().getUsers();
		CharSequence[] sequences = new CharSequence[users.length];
		for (int i = 0 ; i < users.length; i++)
		{
			if (users[i].isActive())
			{
				sequences[i] = users[i].toString();
			}
			else
			{
				sequences[i] = users[i].toString();
			}
		}


		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		 builder.setTitle(this.getResources().getString(R.string.users));
		 builder.setItems(sequences, new DialogInterface.OnClickListener() {
		     @Override
			public void onClick(DialogInterface dialog, int which) {
		         // The 'which' argument contains the index position
		         // of the selected item

		    	 if (which  >= 0 && which < users.length)
		    	 {
		        		 checkUserPassword(users[which]);
		    	 }
		     }
		 });
		 AlertDialog dialog = builder.create();
		 dialog.show();
	}

	/**
	 * Shown when no users exist. OK leads to user management, but still through the admin check,
	 * so without admin access the user sees only the login toast.
	 */
	private void openNoUserAvailableDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
		builder.setMessage(R.string.no_user_defined_dialog_message)
		   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		       @Override
			public void onClick(DialogInterface dialog, int id) {
			    Intent intent = new Intent(getApplicationContext(), ManageUsersActivity.class);
			    StartActivity.this.startIntentWithcheckAuthority(intent);
		       }
		   }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		       @Override
			public void onClick(DialogInterface dialog, int id) {

		       }
		   });
		builder.create().show();
	}

	/**
	 * adds all click listeners to the menu buttons
	 */
	private void registerMenuTiles()
	{
	    LinearLayout ll;
	    ll = (LinearLayout) findViewById (R.id.user);
	    // Color.parseColor takes strings such as #RRGGBB or #AARRGGBB. Tiles re-read their color
	    // group from AppearanceSettings each time this method runs, so onResume picks up changed
	    // appearance settings.
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor1()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    int userCount= UserSettings.getInstance().getUserCount();
		    // With at least one user the picker opens; with none, the dialog offering user
		    // management opens instead.
		    if (userCount > 0)
		    {
		    	openSelectUserDialog();
		    }
		    else
		    {
		    	openNoUserAvailableDialog();
		    }
		}
	    });

	    ll = (LinearLayout) findViewById (R.id.products);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor1()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			    Intent intent = new Intent(getApplicationContext(), ProductsActivity.class);
			    StartActivity.this.startIntentWithcheckAuthority(intent);


		}
	    });

	    ll = (LinearLayout) findViewById (R.id.tax);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor2()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			    Intent intent = new Intent(getApplicationContext(), ManageTaxesActivity.class);
			    StartActivity.this.startIntentWithcheckAuthority(intent);

		}
	    });

	    ll = (LinearLayout) findViewById (R.id.discount);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor3()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			    Intent intent = new Intent(getApplicationContext(), ManageDiscountsActivity.class);
			    StartActivity.this.startIntentWithcheckAuthority(intent);

		}
	    });

	    ll = (LinearLayout) findViewById (R.id.cashier);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor4()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    // The cashier screen opens only once Model.isDBReady reports true; before that a tap
		    // does nothing and shows no message.
		    if (Model.isDBReady())
		    {
			    startActivity(new Intent(getApplicationContext(), CashierActivity.class));
		    }

		}
	    });

	    ll = (LinearLayout) findViewById (R.id.invoices);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor2()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			    Intent intent = new Intent(getApplicationContext(), InvoicesActivity.class);
			    // Invoices, like accounts below, open for any user without the admin check.
			    startActivity(intent);
		}
	    });

	    ll = (LinearLayout) findViewById (R.id.inventory);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor1()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {

	    	Intent intent = new Intent(getApplicationContext(), InventoryActivity.class);
	    	StartActivity.this.startIntentWithcheckAuthority(intent);

		}
	    });

	    ll = (LinearLayout) findViewById (R.id.accounts);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor3()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			    Intent intent = new Intent(getApplicationContext(), AccountListActivity.class);
			    startActivity(intent);
		}
	    });

	    ll = (LinearLayout) findViewById (R.id.reporting);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor2()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Without the pro flag the tile leads to the in-app store instead of reporting;
			// onActivityResult sets that flag after a successful purchase result.
			if (!Model.getInstance().getSettings().isProVersion())
			{
				Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
				startActivity(intent);
			}
			else
			{
		    Intent intent = new Intent(getApplicationContext(), ReportingActivity.class);
		    startActivity(intent);
			}
		}
	    });

	    ll = (LinearLayout) findViewById (R.id.settings);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor1()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        			    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
	        			    StartActivity.this.startIntentWithcheckAuthority(intent);

		}
	    });

	    ll = (LinearLayout) findViewById (R.id.forum);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor3()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try
			{
				// The event is reported before the browser is launched; if no app can open the
				// link, the resulting exception is caught and logged.
				Monitoring.getInstance().reportEvent("helpForum");
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pos-help.example/help.html"));
				startActivity(browserIntent);
			}
			catch (Exception e)
			{
				Monitoring.getInstance().logExceptionFile(e);
			}
		}
	    });

	    ll = (LinearLayout) findViewById (R.id.inappstore);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor4()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        			    Intent intent = new Intent(getApplicationContext(), InAppStoreActivity.class);
	        			    StartActivity.this.startIntentWithcheckAuthority(intent);

		}
	    });

	    ll = (LinearLayout) findViewById (R.id.quit);
	    ll.setBackgroundColor(Color.parseColor(AppearanceSettings.getInstance().getTileColor3()));
	    ll.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Quit only finishes this activity; onDestroy then stops sync, the backup timer and
			// the init task.
			StartActivity.this.finish();
		}
	    });
	}


    /**
     * Created while the activity is constructed on the main thread, so the backup runnable posted
     * to it also runs on the main thread.
     */
    private Handler autoBackupHandler = new Handler();

    private Runnable autoBackupRunner = new Runnable() {
	@Override
	public void run() {

		// Each run copies the app's database directory into a folder named after today's date
		// under the public Downloads directory, then reposts itself, so backups repeat until
		// stopAutoBackup removes the callback; several runs on one day write into the same date
		// folder.
		Date resultdate = Calendar.getInstance().getTime();
		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
		String currentDate = sdf.format(resultdate);
		// The databases path is derived by replacing "files" in the files-directory path, e.g.
		// /data/data/<package>/files becomes /data/data/<package>/databases.
		String databasePath = getFilesDir().getAbsolutePath().replace ("files", "databases");

		File destinationPath = new File(android.os.Environment.getExternalStoragePublicDirectory(
				android.os.Environment.DIRECTORY_DOWNLOADS).getPath() + File.separatorChar +
				"tabshop-automatic-backup" + File.separatorChar +
				currentDate + File.separatorChar);

		Utils.copyFiles(new File(databasePath), destinationPath);

		// The backup interval is taken as minutes: times 60 times 1000 gives milliseconds, e.g. 30
		// becomes 1,800,000 ms.
		autoBackupHandler.postDelayed(this, Model.getInstance().getSettings().getBackupInterval() * 60 * 1000);
	}
    };

    private void startAutoBackup()
    {
	// The first backup runs one full interval after start, not immediately.
	autoBackupHandler.postDelayed(autoBackupRunner, Model.getInstance().getSettings().getBackupInterval() * 60 * 1000);
    }

    private void stopAutoBackup()
    {
	// Removes any pending run, so the self-reposting chain stops.
	autoBackupHandler.removeCallbacks(autoBackupRunner);
    }

    private void onFirstStart()
    {
    	try
    	{
            Monitoring.getInstance().userAction("newUserFirstStart");
    		TextView tv = new TextView(this);
    		InputStream is = this.getResources().getAssets().open("license.html");
			int size;

			// available() is taken as the whole asset size and one read fills the buffer; new
			// String decodes it with the platform default charset.
			size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
    	    tv.setText(Html.fromHtml(new String (buffer)));

			ScrollView sv = new ScrollView(this);
			sv.addView(tv);

			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom));
			builder.setTitle("TabShop License Agreement");
			builder.setView(sv);
			builder.setCancelable(false);
			builder.setPositiveButton("I agree", new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			    }
			});
			builder.create().show();

    	}
    	catch (Exception ex)
		{
		}
    	
		/**
		 * the US uses another tax mode, so enable it if the default locale's country is the US
		 */
		Model.getInstance().getSettings().setUSTaxMode(false);
		Locale l = Locale.getDefault();

		if (l != null)
		{
			if (l.getCountry().equals("US"))
			{
				Model.getInstance().getSettings().setUSTaxMode(true);
			}
		}
		Model.getInstance().getSettings().setCheckoutImagePrint(true);
		// Stored at once, so these defaults persist even if the app closes before InitTask clears
		// the first-start flag.
		Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", MODE_PRIVATE));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful result for request code 12327162 turns on the pro flag and persists it;
		// other codes and results that are not OK change nothing.
		if (requestCode == 12327162)
		{
			if (resultCode == RESULT_OK) {
				Model.getInstance().getSettings().setProVersion(true);
				Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", MODE_PRIVATE));
			}
		}
	}

	/**
	 * Decodes the named image asset and writes it as PNG under the same name into the app's files
	 * directory; PNG is lossless, so the quality value 90 has no effect. An IO failure is logged
	 * and that file is skipped.
	 */
	private void copyBitmapFromAsset(String filename)
	{
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(getAssets().open(filename));


			File path = getFilesDir();

			if (path != null) {
				File file = new File(path, filename);
				FileOutputStream stream = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
				stream.close();
			}
		} catch (IOException e) {
			Monitoring.getInstance().logExceptionFile(e);
		}
	}

    /**
     * load some initial demo data
     */
    private void loadDemoModel()
    {

		copyBitmapFromAsset("cake.png");
		copyBitmapFromAsset("cookie.png");
		copyBitmapFromAsset("burger.png");
		copyBitmapFromAsset("coke.png");

		// Runs after all four images have been copied into the files directory and uses the
		// device's default locale.
		DemoStock.initDemoStock(this, Locale.getDefault());

    }

    /**
     * async init task, initializes taxes, discounts and products
     * after that set model ready
     */
    private class InitTask extends AsyncTask<Void, Void, Void>
    {
		/**
		 * Indeterminate progress dialog created in onPreExecute on the main thread, with the
		 * open-database string as both title and message.
		 */
		private ProgressDialog progressDialog;
		/**
		 * Created in onPreExecute on the main thread, so runnables posted from doInBackground
		 * change the dialog text on the UI thread rather than the worker thread.
		 */
		private Handler myHandler;

		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(StartActivity.this,
					getResources().getString(R.string.open_database),
					getResources().getString(R.string.open_database), true);

			myHandler = new Handler();
		}

		@Override
		protected Void doInBackground(Void... params) {

		    try
		    {
			// Demo data loads before the flag is cleared and stored, so if the load throws, the
			// flag stays true and the demo load runs again on the next start.
			if (Model.getInstance().getSettings().isFirstStart())
			{

			    loadDemoModel();

				Model.getInstance().getSettings().setFirstStart(false);
				Model.getInstance().getSettings().storeSettings(getSharedPreferences("Preferences", MODE_PRIVATE));
			}



			if (progressDialog != null)
			{
				myHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						progressDialog.setMessage("Load taxes");
					}
				});
			}
			// setModelReady runs only if every load in this order finished without throwing; an
			// exception leaves the model not ready, so the next onCreate runs the whole task
			// again.
			Model.getInstance().loadTaxes(StartActivity.this);

			if (progressDialog != null)
			{
				myHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						progressDialog.setMessage("Load discounts");
					}
				});
			}
			Model.getInstance().loadDiscounts(StartActivity.this);

			if (progressDialog != null)
			{
				myHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						progressDialog.setMessage("Load products");
					}
				});
			}
			Model.getInstance().loadProducts();
		        Model.getInstance().loadZReport(StartActivity.this);
			Model.getInstance().setModelReady(true);
		    }
		    catch (Exception e)
		    {
			e.printStackTrace();
		    }
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread after doInBackground returns, whether the loading succeeded
			// or not.
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
    }

    @Override
    protected void onStop()
    {
    	super.onStop();
    }


    @Override
    protected void onStart()
    {
    	super.onStart();
    }

    @Override
	protected void onResume() {
    	// Tiles are wired again on every resume, which replaces the listeners and re-reads the
    	// tile colors.
    	registerMenuTiles();
    	super.onResume();
	}

    /**
     * When sending is enabled, a single-thread scheduler creates and runs a fresh SyncClientTask,
     * tagged with the device's ANDROID_ID, one interval after start and then every interval.
     * getSyncInterval is read as milliseconds, e.g. 60000 means once a minute. When receiving is
     * enabled and no server is running, a SyncServerTask starts on the configured port.
     */
    private void startSync() {
    	Log.d("TabShop","Start Synchronization");
	if (this.clientTask == null && SyncSettings.getInstance().isSendSync())
    	{
		scheduler = Executors.newSingleThreadScheduledExecutor();

		scheduler.scheduleAtFixedRate
		    (new Runnable() {
			    public void run() {
				    try
				    {
					Log.d("TabShop","Exec Client Synchronization");
					String deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

				    	clientTask = new SyncClientTask(null, deviceId);
				    	clientTask.execute();
				    }
				    catch (Exception e)
				    {
					// Errors are only logged here, because an exception escaping the runnable
					// would cancel every later run of scheduleAtFixedRate.
					Log.d("TabShop",e.getMessage());
				    }
			    }
			}, SyncSettings.getInstance().getSyncInterval(), SyncSettings.getInstance().getSyncInterval(), TimeUnit.MILLISECONDS);
		}
    	if (this.serverTask == null && SyncSettings.getInstance().isReceiveSync())
    	{
    		Log.d("TabShop","Start Server Synchronization");
    		this.serverTask = new SyncServerTask(SyncSettings.getInstance().getServerPort());
    		this.serverTask.start();
    	}
    }

    /**
     * Stops the server, cancels the latest client task with interruption, then shutdownNow ends
     * the scheduler so no further client tasks are created.
     */
    private void stopSync() {
    	Log.d("TabShop","Stop Synchronization");
    	if (this.serverTask != null)
    	{
    		this.serverTask.stop();
    		this.serverTask = null;
    	}
    	if (this.clientTask != null)
    	{
    		this.clientTask.cancel(true);
    		this.clientTask = null;
    	}
	if (this.scheduler != null)
	{
	    this.scheduler.shutdownNow();
	}
    }
    @Override
    protected void onDestroy()
    {
    	// The listener is removed first, so a settings change during teardown cannot restart sync;
    	// after that, sync, the backup chain and a still pending init task are stopped.
    	SyncSettings.getInstance().removePropertyChangeListener(syncListener);
    	this.stopSync();
	this.stopAutoBackup();
    	if (this.initTask != null)
    		this.initTask.cancel(true);
    	 super.onDestroy();
    }

}
