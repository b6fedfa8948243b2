/*
 * Sets up the SDK, reconnects to the last stored bridge address or starts a bridge search, and
 * lets the user pick a bridge from a list when several are found. onCreate reads launch extras
 * that can show a notice, finish the task or end the process, and from API 23 it defers SDK setup
 * until the permission result arrives. The anonymous SDK listener drives the rest: a single found
 * bridge goes straight to pushlink authentication, a connection stores the IP and username and
 * closes the screen, and search or response errors fall back to an IP scan or a delayed reset
 * button. Destroying the activity unregisters the listener and starts the foreground hue service
 * unless it is already flagged as running.
 */
package com.sytavik.sytavik_hue;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.sytavik.sytavik_hue.WatchDog.WatchDog_Konstanten;
import com.sytavik.sytavik_hue.data.AccessPointListAdapter;
import com.sytavik.sytavik_hue.data.HueSharedPreferences;
import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHBridgeSearchManager;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHHueParsingError;

import java.util.List;

/**
 * Do a bridge search and click on the list to connect. It registers a listener to the PHSDK Notification System.
 * The PHSDKListener is used to receive updates from the SDK when the Bridge Search is finished.
 */
public class PHHomeActivity extends Activity implements AdapterView.OnItemClickListener {
	
	public static final String TAG = "QuickStart";
	private PHHueSDK phHueSDK;
	// Handler for incoming messages
	private Handler handler = new Handler(Looper.getMainLooper(), new IncomingHandlerCallback_UI());

	/**
	 * Assigned in onCreatePermissions before the SDK listener is registered, so onBridgeConnected
	 * can use it; the reset method and the handler re-read the singleton into it themselves.
	 */
	private HueSharedPreferences prefs;

	/**
	 * Value of the Framework extra that makes onCreate swap the start text for the not-present
	 * message and clear the notice line.
	 */
	static final String Start_durch_kein_sytaVik_vorhanden = "kein_sytavik";
	/**
	 * Value of the Framework extra that makes onCreate finish the affinity and remove the task.
	 */
	static final String Start_durch_activity_beenden_weil_mit_sytaVik_verbunden = "beenden";
	public static final String BundleServiceFramework = "Framework";

	/**
	 * Created in onCreatePermissions over the SDK's found access point list, and refreshed on the
	 * UI thread after a search returns two or more bridges.
	 */
	private AccessPointListAdapter adapter;

	/**
	 * Guards the search fallback in onError: the first no-bridge error starts an IP scan and sets
	 * this flag, and a second one shows the error dialog instead. Nothing sets it back to false,
	 * so once set, a later failed menu search goes straight to the dialog.
	 */
	private boolean lastSearchWasIPScan = false;

	/**
	 * Request code checked in onRequestPermissionsResult; a result with any other code does not
	 * trigger SDK setup.
	 */
	public final int MY_PERMISSIONS_REQUEST = 200;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.Logger.info("Vorlauf : start");
		/*
		 * verhindern. wenn die Service schon läuft
		 */
		if (SingletonServiceManager.isService_hue_Running) {
			// finish() only marks the activity as finishing, so the rest of onCreate still runs;
			// the isFinishing checks below then skip both the permission request and SDK setup.
			finish();
		}
		setContentView(R.layout.bridgelistlinear);
		Button button = findViewById(R.id.reset_IP_Adresse);
		// Stays hidden until handler message 1 shows it, which follows a bridge-not-responding
		// error.
		button.setVisibility(View.INVISIBLE);

		// From API 23 the SDK setup waits for the permission result, which calls
		// onCreatePermissions whether or not anything was granted. On older versions it runs at
		// once. A screen that is already finishing does neither.
		if (!isFinishing() && shouldAskPermissions()) {
			askPermissions();
		} else if (!isFinishing()) {
			onCreatePermissions();
		}

		// Reset für Watchdog
		MainApplication.keineAntwort = false;
		// Default start text; it is replaced below only when the Framework extra equals
		// Start_durch_kein_sytaVik_vorhanden.
		TextView tv = findViewById(R.id.textViewStartScreen);
		tv.setText(getString(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik));
		TextView tv2 = findViewById(R.id.textViewStartNurSytavik);
		tv2.setText("");

		Intent intent = getIntent();
		if (intent != null) {
			// die App darf nur von sytaVik gestartet werden
			// es muss anhand des intent extra von sytaVik kommen
			if (intent.hasExtra("profile")) {
                // If the sender's profile equals this process's own user, the app was started by
                // the user rather than by sytaVik. The notice is shown, but the rest of onCreate
                // still runs.
                UserHandle profile = null;
                // The typed getParcelableExtra overload exists from API 33; older versions go
                // through the untyped call in the getParcelableExtra helper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
					profile = intent.getParcelableExtra("profile", UserHandle.class);
				} else {
					profile = getParcelableExtra(intent);
				}

				if (profile != null && profile.equals(android.os.Process.myUserHandle())) {
					MainApplication.Logger.error("von User gestartet");
					TextView tvnurSytavik = findViewById(R.id.textViewStartNurSytavik);
					tvnurSytavik.setText(getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden));
				}
			}

			// The extras are checked in a fixed order: Finish, then Start, then Framework. The
			// first two return early, so either of them stops the Framework extra from being read.
			String STR_Finish = intent.getStringExtra(WatchDog_Konstanten.BundleFinish);
			MainApplication.Logger.info("Vorlauf : neu gestartet");
			// wenn intent extra Finish von WatchDog gesendet wird
			if (STR_Finish != null) {
				if (STR_Finish.equals("sytaVik WatchDog")) {
					MainApplication.Logger.info("Vorlauf : neu gestartet von WatchDog APP soll beendet werden");
					// Removes the task and then ends the whole process, so none of the later
					// extras are looked at.
					finishAndRemoveTask();
					System.exit(0);
					return;
				}
			}

			// wenn intent extra Start von WatchDog gesendet wird
			STR_Finish = intent.getStringExtra(WatchDog_Konstanten.BundleStart);
			if (STR_Finish != null) {
				if (STR_Finish.equals(WatchDog_Konstanten.Start_durch_von_WatchDog)) {
					MainApplication.Logger.info("Vorlauf : neu gestartet von WatchDog");
					// Returns before the Framework extra is read, so the default start text stays.
					return;
				}
			}

			STR_Finish = intent.getStringExtra(BundleServiceFramework);
			if (STR_Finish != null) {
				if (STR_Finish.equals(Start_durch_kein_sytaVik_vorhanden)) {

					TextView tvStart = findViewById(R.id.textViewStartScreen);
					tvStart.setText(getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden));

					TextView tvnurSytavik = findViewById(R.id.textViewStartNurSytavik);
					tvnurSytavik.setText("");
				} else if (STR_Finish.equals(Start_durch_activity_beenden_weil_mit_sytaVik_verbunden)) {
					MainApplication.Logger.info("Activity beenden");
					// finishAffinity also closes activities of the same affinity below this one in
					// the task; onDestroy then tries to start the hue service.
					finishAffinity();
					finishAndRemoveTask();
				}
			}
		} else {
			MainApplication.Logger.warn("Vorlauf : intent == null");
		}
	}

	/**
	 * Wraps the pre-API-33 untyped call, whose result is inferred as UserHandle from the return
	 * type.
	 */
	private UserHandle getParcelableExtra(Intent intent) {
		return intent.getParcelableExtra("profile");
    }

    /**
     * Runs SDK setup once permissions are settled. It creates the SDK instance, registers the
     * listener and binds the list, then either reconnects with the stored IP and username or, when
     * no IP is stored or it is empty, starts a discovery search. The SDK callbacks, onItemClick
     * and doBridgeSearch all rely on phHueSDK and adapter being set here.
     */
    private void onCreatePermissions() {
		// Set the app name, device name and register a listener
		phHueSDK = PHHueSDK.create();
		final String appName = "QuickStartApp";
		phHueSDK.setAppName(appName);
		phHueSDK.setDeviceName(android.os.Build.MODEL);
		// Registering before connect or search means the results of those calls reach the
		// listener.
		phHueSDK.getNotificationManager().registerSDKListener(listener);

		// The adapter is built on the SDK's own access point list, which onAccessPointsFound later
		// refills in place before calling updateData.
		adapter = new AccessPointListAdapter(getApplicationContext(), phHueSDK.getAccessPointsFound());
		ListView accessPointList = findViewById(R.id.bridge_list);
		accessPointList.setOnItemClickListener(this);
		accessPointList.setAdapter(adapter);
		// holen IP-address
		prefs = HueSharedPreferences.getInstance(getApplicationContext());
		String lastIpAddress = prefs.getLastConnectedIPAddress();
		String lastUsername = prefs.getUsername();

		// Automatically try to connect to the last connected IP Address. For multiple bridge support a different implementation is required.
		if (lastIpAddress != null && !lastIpAddress.equals("")) {
			PHAccessPoint lastAccessPoint = new PHAccessPoint();
			lastAccessPoint.setIpAddress(lastIpAddress);
			lastAccessPoint.setUsername(lastUsername);

			// When the access point is already connected, neither the dialog nor connect runs, and
			// the screen stays as it is.
			if (!phHueSDK.isAccessPointConnected(lastAccessPoint)) {
				PHWizardAlertDialog.getInstance().showProgressDialog(R.string.connecting, this);
				phHueSDK.connect(lastAccessPoint);
			}
		} else // First time use, so perform a bridge search.
		{
			doBridgeSearch();
		}
	}

	protected boolean shouldAskPermissions() {
		// Greater than 22 means API 23 and up, which matches the @TargetApi(23) on askPermissions.
		return (Build.VERSION.SDK_INT > 22);
	}

	/**
	 * Registering a null receiver for the sticky battery broadcast returns the last broadcast
	 * without subscribing to later ones; EXTRA_PRESENT defaults to true when it is missing.
	 */
	private boolean hasDeviceBattery() {
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent == null) {
			// ohne Batterie-Intent wird eine Batterie angenommen
			return true;
		}

		return batteryIntent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
	}

	@TargetApi(23)
	protected void askPermissions() {
		/*
		 * damit werden die Akkuverbrauchsoptimierungen für die App ignoriert
		 */
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// The battery-optimisation settings screen is opened only when the app is not yet exempt
		// and a battery is present. It starts alongside the permission request, not after it.
		if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
			// wenn auf dem device batterie vorhanden ist
			if (hasDeviceBattery()) {
				Intent locationIntent = new Intent();
				locationIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
				locationIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
				startActivity(locationIntent);
			}
		}

		// The permission set depends on the API level: 33 and up adds notifications, below 30 adds
		// external storage read and write, and 30 to 32 asks only for network state and internet.
		// All branches share one request code, so a single result handler covers them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			String[] permissions = { Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET };
			requestPermissions(permissions, MY_PERMISSIONS_REQUEST);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_NETWORK_STATE,
					Manifest.permission.INTERNET };
			requestPermissions(permissions, MY_PERMISSIONS_REQUEST);
		} else {
			String[] permissions = { Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET };
			requestPermissions(permissions, MY_PERMISSIONS_REQUEST);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Setup runs whatever the outcome, even with an empty result array; denied entries are
		// only logged.
		if (MY_PERMISSIONS_REQUEST == requestCode) {
			if (grantResults.length == 0) {
				MainApplication.Logger.warn("Permission nOK");
			} else {
				// grantResults is read at the same index as permissions, since both arrays come
				// from the same callback.
				for (int i = 0; i < permissions.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						if (permissions[i].isEmpty() == false) {
							MainApplication.Logger.warn("Permission: {}  ist nicht garantiert", permissions[i]);
						}
					}
				}
			}
			onCreatePermissions();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Log.w(TAG, "Inflating home menu");
		MenuInflater mInflater = getMenuInflater();
		// The home menu holds the find_new_bridge item, which onOptionsItemSelected maps to a new
		// search.
		mInflater.inflate(R.menu.home, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (R.id.find_new_bridge == item.getItemId()) {
			doBridgeSearch();
		}
		// Every item, including unknown ids, is reported as handled.
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// phHueSDK stays null when setup never ran, for example when onCreate finished early or no
		// permission result arrived.
		if (phHueSDK != null) {
			phHueSDK.getNotificationManager().unregisterSDKListener(listener);
			phHueSDK.disableAllHeartbeat();
		}

		// Runs even when setup never happened; startService_hue itself skips the start when the
		// running flag is already set.
		startService_hue();
	}

	/**
	 * Where a callback touches the adapter or shows the error dialog, it posts that work with
	 * runOnUiThread.
	 */
	private final PHSDKListener listener = new PHSDKListener() {

		@Override
		public void onAccessPointsFound(List<PHAccessPoint> accessPoint) {
			Log.w(TAG, "Access Points Found. " + accessPoint.size());
			PHWizardAlertDialog.getInstance().closeProgressDialog();
			// A single bridge skips the list: pushlink authentication starts at once and the
			// pushlink screen opens. Two or more bridges replace the SDK list and refresh the
			// adapter, and an empty result changes nothing.
			if (accessPoint.size() == 1) {
				Log.w(TAG, "indication required. one bridge");
				phHueSDK.startPushlinkAuthentication(accessPoint.get(0));
				PHHomeActivity.this.startActivity(new Intent(PHHomeActivity.this, PHPushlinkActivity.class).setPackage(PHHomeActivity.this.getPackageName()));
			} else {
				if (!accessPoint.isEmpty()) {
					// Clearing and refilling keeps the same list object the adapter was built on.
					phHueSDK.getAccessPointsFound().clear();
					phHueSDK.getAccessPointsFound().addAll(accessPoint);

					PHHomeActivity.this.runOnUiThread(() -> adapter.updateData(phHueSDK.getAccessPointsFound()));
				}
			}
		}

		@Override
		public void onCacheUpdated(List<Integer> cacheNotificationsList, PHBridge bridge) {
			Log.w(TAG, "On CacheUpdated");
		}

		@Override
		public void onBridgeConnected(PHBridge b, String username) {
			// Selects the bridge, starts a heartbeat every 10000 ms (10 s) and stamps the
			// last-heartbeat map, keyed by IP, with the current time. The saved IP and username
			// let the next onCreatePermissions reconnect without a search.
			phHueSDK.setSelectedBridge(b);
			phHueSDK.enableHeartbeat(b, 10000L);
			phHueSDK.getLastHeartbeat().put(b.getResourceCache().getBridgeConfiguration().getIpAddress(), System.currentTimeMillis());
			prefs.setLastConnectedIPAddress(b.getResourceCache().getBridgeConfiguration().getIpAddress());
			prefs.setUsername(username);

			PHWizardAlertDialog.getInstance().closeProgressDialog();
			// Pending messages, such as a queued reset button or delayed finish, are removed
			// before the field is cleared, so none of them runs after the screen finishes.
			handler.removeCallbacksAndMessages(null);
			handler = null;
			PHHomeActivity.this.finish();
		}

		@Override
		public void onAuthenticationRequired(PHAccessPoint accessPoint) {
			Log.w(TAG, "Authentication Required.");
			phHueSDK.startPushlinkAuthentication(accessPoint);
			PHHomeActivity.this.startActivity(new Intent(PHHomeActivity.this, PHPushlinkActivity.class).setPackage(PHHomeActivity.this.getPackageName()));
		}

		@Override
		public void onConnectionResumed(PHBridge bridge) {
			// Once the screen is finishing, the heartbeat time is no longer updated.
			if (PHHomeActivity.this.isFinishing()) {
				return;
			}

			Log.v(TAG, "onConnectionResumed" + bridge.getResourceCache().getBridgeConfiguration().getIpAddress());
			phHueSDK.getLastHeartbeat().put(bridge.getResourceCache().getBridgeConfiguration().getIpAddress(), System.currentTimeMillis());
		}

		@Override
		public void onConnectionLost(PHAccessPoint accessPoint) {
			Log.v(TAG, "onConnectionLost : " + accessPoint.getIpAddress());
			// The contains check keeps each lost access point in the disconnected list only once,
			// as judged by equals.
			if (!phHueSDK.getDisconnectedAccessPoint().contains(accessPoint)) {
				phHueSDK.getDisconnectedAccessPoint().add(accessPoint);
			}
		}

		@Override
		public void onError(int code, final String message) {
			Log.e(TAG, "on Error Called : " + code + ":" + message);

			// 22: keine Verbindung
			if (code == 22) {
				Log.w(TAG, "On No Connection");
			// 1: Authentifizierung fehlgeschlagen, 1158: Pushlink-Knopf nicht gedrückt
			} else if (code == 1 || code == 1158) {
				PHWizardAlertDialog.getInstance().closeProgressDialog();
			// 46: Bridge antwortet nicht
			} else if (code == 46) {
				Log.w(TAG, "Bridge Not Responding . . . ");
				PHWizardAlertDialog.getInstance().closeProgressDialog();
				// zeigt den Knopf zum Zurücksetzen der IP-Adresse an
				handler.sendEmptyMessageDelayed(1, 1000);
			// 1157: keine Bridge gefunden
			} else if (code == 1157) {

				if (!lastSearchWasIPScan) { // Perform an IP Scan (backup mechanism) if UPNP and portal search fails.
					// Re-reads the SDK singleton into the field before fetching the search
					// service.
					phHueSDK = PHHueSDK.getInstance();
					// Fetched and cast the same way as in doBridgeSearch, but started with the
					// three-flag overload (false, false, true), whereas doBridgeSearch passes
					// (true, true).
					PHBridgeSearchManager sm = (PHBridgeSearchManager) phHueSDK.getSDKService((byte) 1);
					sm.search(false, false, true);
					lastSearchWasIPScan = true;
				} else {
					PHWizardAlertDialog.getInstance().closeProgressDialog();
					// Shows the SDK's error text with an OK button; showErrorDialog itself returns
					// early if the activity is finishing.
					PHHomeActivity.this.runOnUiThread(() -> PHWizardAlertDialog.showErrorDialog(PHHomeActivity.this, message, R.string.btn_ok));
				}
			}
		}

		@Override
		public void onParsingErrors(List<PHHueParsingError> parsingErrorsList) {
			for (PHHueParsingError parsingError : parsingErrorsList) {
				Log.e(TAG, "ParsingError : " + parsingError.getMessage());
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		// A selected bridge whose configuration has an IP first has its heartbeat stopped and is
		// disconnected. Then the connecting dialog opens and the clicked item is connected, and
		// the outcome arrives in onBridgeConnected, onAuthenticationRequired or onError.
		PHAccessPoint accessPoint = (PHAccessPoint) adapter.getItem(position);
		PHBridge connectedBridge = phHueSDK.getSelectedBridge();

		if (connectedBridge != null) {
			String connectedIP = connectedBridge.getResourceCache().getBridgeConfiguration().getIpAddress();
			if (connectedIP != null) { // We are already connected here:-
				phHueSDK.disableHeartbeat(connectedBridge);
				phHueSDK.disconnect(connectedBridge);
			}
		}

		PHWizardAlertDialog.getInstance().showProgressDialog(R.string.connecting, PHHomeActivity.this);

		phHueSDK.connect(accessPoint);
	}

	/**
	 * Clears the stored IP by writing an empty string, which onCreatePermissions treats as no
	 * address. It does not disconnect, search or restart anything by itself.
	 */
	public void reset_IP_Adresse(View v) {
		// holen IP-address
		prefs = HueSharedPreferences.getInstance(getApplicationContext());
		prefs.setLastConnectedIPAddress("");
	}

	/**
	 * Needs phHueSDK from onCreatePermissions. Results arrive in onAccessPointsFound, or in
	 * onError with code 1157, and the progress dialog stays open until one of them closes it.
	 */
	public void doBridgeSearch() {
		PHWizardAlertDialog.getInstance().showProgressDialog(R.string.search_progress, this);
		PHBridgeSearchManager sm = (PHBridgeSearchManager) phHueSDK.getSDKService((byte) 1);
		// Start the UPNP Searching of local bridges.
		sm.search(true, true);
	}

	/**
	 * Reads versionName for the VERSION extra and the log line, and uses startForegroundService
	 * from API 26. Any exception while starting is logged and swallowed, and a missing own package
	 * is caught separately.
	 */
	private void startService_hue() {
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			try {
				if (SingletonServiceManager.isService_hue_Running == false) {
					Intent intent_Service_hue = new Intent(getApplicationContext(), Service_hue.class);
					intent_Service_hue.putExtra("VERSION", pInfo.versionName);
					intent_Service_hue.setAction(ExternalConstants.ACTION.STARTFOREGROUND_ACTION);

					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
						startForegroundService(intent_Service_hue);
					} else {
						getApplicationContext().startService(intent_Service_hue);
					}
					MainApplication.Logger.info("{} V{}", getResources().getString(R.string.app_name), pInfo.versionName);
				} else {
					MainApplication.Logger.info("{}  ist schon gestartet", getResources().getString(R.string.app_name));
				}
			} catch (Exception e) {
				MainApplication.Logger.error("cannot start service.");
			}
		} catch (PackageManager.NameNotFoundException e) {
			MainApplication.Logger.error("cannot get package name.");
		}
	}

	/**
	 * Two timed steps after a bridge-not-responding error. Message 1, sent 1 s after the error,
	 * shows the reset button labelled with the stored IP, hides textView1 and queues message 2 for
	 * 10 s later. Message 2 clears the queue and finishes the activity. Exceptions are swallowed
	 * and every message counts as handled.
	 */
	class IncomingHandlerCallback_UI implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			try {
				switch (msg.what) {
					case 1 : {
						// zeigt knopf an um IP-Adresse zu resetten
						Button button = findViewById(R.id.reset_IP_Adresse);
						TextView tv = findViewById(R.id.textView1);
						button.setVisibility(View.VISIBLE);

						tv.setVisibility(View.GONE);

						prefs = HueSharedPreferences.getInstance(getApplicationContext());
						button.setText(getResources().getString(R.string.resetIPAdresse) + prefs.getLastConnectedIPAddress());
						// nach 10 Sekunden wird die Activity beendet
						handler.sendEmptyMessageDelayed(2, 10000);
						break;
					}
					case 2 : {
						String packageName = getApplicationContext().getPackageName();

						Intent launchIntent = getApplicationContext().getPackageManager().getLaunchIntentForPackage(packageName);
						// When the package has no launch intent, message 2 does nothing and the
						// activity stays open.
						if (launchIntent != null) {
							launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

							handler.removeCallbacksAndMessages(null);
							handler = null;
							PHHomeActivity.this.finish();
						}
						break;
					}
				}
			} catch (Exception e) {
				;
			}

			return true;
		}

	}

}
