package uk.org.galrivio.player;

import app.xmds.XmdsManager;

import app.sync.PlaybackRunnable;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.core.DeviceReport;
import app.core.DeviceUtils;
import app.core.RemotePlayer;
import app.display2.AboutScreenDialog;
import app.display2.DelayedAction;
import app.display2.DisplayManager2;
import app.display2.InfoDismissListener;
import app.display2.InfoScreenDialog;
import app.display2.Layout;
import app.display2.MediaFiles;
import app.display2.ImageCache;
import app.display2.OrientationTask;
import app.display2.PlayerListener;
import app.display2.SettingsPasswordDialog;
import app.display2.SystemUiListener;
import app.web.Action;

import com.bratelix.playerlicensetest.AutoUpdater;
import com.bratelix.playerlicensetest.DeviceLinkActivity;
import com.bratelix.playerlicensetest.PlayerLicenseManager;
import com.app.dmplayer.R;
import com.google.common.base.Strings;

import network.NetworkStatus2;

import de.greenrobot.event.EventBus;

import app.storage.DatabaseHelper;
import logging.LogMessage;

import java.util.concurrent.TimeUnit;

import geometry.Bounds;

import org.joda.time.DateTime;

import events.MemoryCriticalEvent;
import events.ServerConfigChangedEvent;
import events.StorageLocationChangedEvent;

import uk.org.galrivio.alarms.HeartBeatReceiver;
import uk.org.galrivio.alarms.LicenceServiceReceiver;
import uk.org.galrivio.alarms.NetworkReceiver;
import uk.org.galrivio.alarms.XmdsServiceReceiver;
import uk.org.galrivio.device.DeviceAdmin;
import uk.org.galrivio.xmds.ErrorReporter;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.wizard.ConfigActivity;
import uk.org.galrivio.wizard.LicenceCheckActivity;
import uk.org.galrivio.wizard.LoadingActivity;
import uk.org.galrivio.xmds.PlayerSettings;
import uk.org.galrivio.xmds.XmdsService;
import uk.org.galrivio.xmds.XmdsSettings;

public class Player extends AppCompatActivity implements PlayerListener {
	/** Tag */
	private static final String TAG = "XFA:Player";
	
	/** Wake Lock */
	public PowerManager.WakeLock wakeLock;
	
	/** Network Receiver */
	public NetworkReceiver networkReceiver;
	
	/** Refresh delay that marks the initial state */
	public static final int initialState = 0;
	public boolean delayedStart = false;
	
	// Low Memory Count
	public int lowMemoryCount = 0;
	
	public boolean infoScreenShown = false;
	
	public InfoScreenDialog infoScreen;

	/** hold the handler for Player tasks */
	public final Handler handler = new Handler();
	
	// refresh scheduling
	public int refreshDelay = (int) TimeUnit.SECONDS.toMillis(1);
	public final PlaybackRunnable refreshRunnable = new PlaybackRunnable(this, 15);

	/** the manager for our layout playback and our overlays */
	public DisplayManager2 displayManager;
	/** the manager passed to the info screen */
	public XmdsManager xmdsManager;

	@Override
	public final boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN) {
			// we only listen to down events
			return super.dispatchKeyEvent(event);
		}
		LogManager.getLogger(TAG).debug("dispatchKeyEvent: %s (key down)", event.getKeyCode());
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			ActionBar bar = getSupportActionBar();
			if (bar != null) {
				int height = bar.getHeight();
				// In overlay mode the bar can be scrolled off; a hide offset below the bar height
				// means part of it still shows, so the key goes to the menu instead of re-showing
				// the bar.
				if (bar.isHideOnContentScrollEnabled()) {
					// we are in overlay mode, check the offset we have
					if (height == 0 || bar.getHideOffset() < height) {
						// the action bar is visible
						// forward it to the menu
						return super.dispatchKeyEvent(event);
					}
				}
			}
			// show the action bar
			setUiVisibility(true, true);
			// Centre is consumed here so it never reaches the interactive actions below.
			return true;
		}

		// dispatch it to the interactive actions of the display manager.
		if (displayManager != null && displayManager.running) {
			int keyCode = event.getKeyCode();
			Layout layout = displayManager.layoutManager.currentLayout;
			// With no display actions, no overlays and no running layout there is nothing for an
			// action to act on, so the key falls through to the player shortcuts.
			if (displayManager.actions.isEmpty() && displayManager.overlayLayouts.isEmpty()
					&& (layout == null || !layout.isActive())) {
				LogManager.getLogger("XFA:DisplayManager").info("handleOnKeyUpEvent: Ignored as no running Layout");
			} else {
				for (Action action : displayManager.getAllActions()) {
					if (!action.triggerType.equals("keyPress")) {
						continue;
					}
					// map the action's key name onto an Android key code
					int actionKeyCode;
					switch (action.triggerCode) {
						case "Backspace":
							actionKeyCode = KeyEvent.KEYCODE_BACK;
							break;
						case "Numpad0":
							actionKeyCode = KeyEvent.KEYCODE_NUMPAD_0;
							break;
						case "Numpad1":
							actionKeyCode = KeyEvent.KEYCODE_NUMPAD_1;
							break;
						case "Numpad2":
							actionKeyCode = KeyEvent.KEYCODE_NUMPAD_2;
							break;
						case "Numpad3":
							actionKeyCode = KeyEvent.KEYCODE_NUMPAD_3;
							break;
						case "Numpad4":
							actionKeyCode = KeyEvent.KEYCODE_NUMPAD_4;
							break;
						case "Numpad5":
							actionKeyCode = KeyEvent.KEYCODE_NUMPAD_5;
							break;
						case "Numpad6":
							actionKeyCode = KeyEvent.KEYCODE_NUMPAD_6;
							break;
						case "Numpad7":
							actionKeyCode = KeyEvent.KEYCODE_NUMPAD_7;
							break;
						case "Numpad8":
							actionKeyCode = KeyEvent.KEYCODE_NUMPAD_8;
							break;
						case "Numpad9":
							actionKeyCode = KeyEvent.KEYCODE_NUMPAD_9;
							break;
						case "KeyA":
							actionKeyCode = KeyEvent.KEYCODE_A;
							break;
						case "KeyB":
							actionKeyCode = KeyEvent.KEYCODE_B;
							break;
						case "KeyC":
							actionKeyCode = KeyEvent.KEYCODE_C;
							break;
						case "KeyD":
							actionKeyCode = KeyEvent.KEYCODE_D;
							break;
						case "KeyE":
							actionKeyCode = KeyEvent.KEYCODE_E;
							break;
						case "KeyF":
							actionKeyCode = KeyEvent.KEYCODE_F;
							break;
						case "KeyG":
							actionKeyCode = KeyEvent.KEYCODE_G;
							break;
						case "KeyH":
							actionKeyCode = KeyEvent.KEYCODE_H;
							break;
						case "KeyI":
							actionKeyCode = KeyEvent.KEYCODE_I;
							break;
						case "KeyJ":
							actionKeyCode = KeyEvent.KEYCODE_J;
							break;
						case "KeyK":
							actionKeyCode = KeyEvent.KEYCODE_K;
							break;
						case "KeyL":
							actionKeyCode = KeyEvent.KEYCODE_L;
							break;
						case "KeyM":
							actionKeyCode = KeyEvent.KEYCODE_M;
							break;
						case "KeyN":
							actionKeyCode = KeyEvent.KEYCODE_N;
							break;
						case "KeyO":
							actionKeyCode = KeyEvent.KEYCODE_O;
							break;
						case "KeyP":
							actionKeyCode = KeyEvent.KEYCODE_P;
							break;
						case "KeyQ":
							actionKeyCode = KeyEvent.KEYCODE_Q;
							break;
						case "KeyR":
							actionKeyCode = KeyEvent.KEYCODE_R;
							break;
						case "KeyS":
							actionKeyCode = KeyEvent.KEYCODE_S;
							break;
						case "KeyT":
							actionKeyCode = KeyEvent.KEYCODE_T;
							break;
						case "KeyU":
							actionKeyCode = KeyEvent.KEYCODE_U;
							break;
						case "KeyV":
							actionKeyCode = KeyEvent.KEYCODE_V;
							break;
						case "KeyW":
							actionKeyCode = KeyEvent.KEYCODE_W;
							break;
						case "KeyX":
							actionKeyCode = KeyEvent.KEYCODE_X;
							break;
						case "KeyY":
							actionKeyCode = KeyEvent.KEYCODE_Y;
							break;
						case "KeyZ":
							actionKeyCode = KeyEvent.KEYCODE_Z;
							break;
						case "Enter":
							actionKeyCode = KeyEvent.KEYCODE_ENTER;
							break;
						case "Delete":
							actionKeyCode = KeyEvent.KEYCODE_DEL;
							break;
						case "Digit0":
							actionKeyCode = KeyEvent.KEYCODE_0;
							break;
						case "Digit1":
							actionKeyCode = KeyEvent.KEYCODE_1;
							break;
						case "Digit2":
							actionKeyCode = KeyEvent.KEYCODE_2;
							break;
						case "Digit3":
							actionKeyCode = KeyEvent.KEYCODE_3;
							break;
						case "Digit4":
							actionKeyCode = KeyEvent.KEYCODE_4;
							break;
						case "Digit5":
							actionKeyCode = KeyEvent.KEYCODE_5;
							break;
						case "Digit6":
							actionKeyCode = KeyEvent.KEYCODE_6;
							break;
						case "Digit7":
							actionKeyCode = KeyEvent.KEYCODE_7;
							break;
						case "Digit8":
							actionKeyCode = KeyEvent.KEYCODE_8;
							break;
						case "Digit9":
							actionKeyCode = KeyEvent.KEYCODE_9;
							break;
						default:
							// Unknown trigger names get -1, which no real key code matches, so
							// such actions are skipped.
							actionKeyCode = -1;
							break;
					}
					if (actionKeyCode != keyCode) {
						continue;
					}
					// The action runs 20ms later on a fresh handler so it does not execute inside
					// key dispatch; the first matching action wins.
					new Handler().postDelayed(new DelayedAction(action, 2), 20L);
					LogManager.getLogger(TAG).debug("dispatchKeyEvent: handled by an interactive action");
					// then it got dealt with
					return true;
				}
			}
		}

		// otherwise see if it can be handled by us.
		switch(event.getKeyCode()) {
			// These shortcuts apply only when no interactive action claimed the key.
			case KeyEvent.KEYCODE_I:
				// show/ hide the debug window
				toggleInfoScreen();
				return true;
            case KeyEvent.KEYCODE_S:
                // show the hidden setting menu
				openSettings(R.id.settings);

                return true;

			case KeyEvent.KEYCODE_C:
				// show the pin entry
				openConnectWizard(R.id.connectWizard);
				return true;
		}

		// otherwise pass to android.
		return super.dispatchKeyEvent(event);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// only react to the touch down if touch events are required and we are currently showing a layout.
			if (displayManager != null && displayManager.running) {
				if (PlayerSettings.touchEnabled) {
					Layout layout = displayManager.layoutManager.currentLayout;
					if (displayManager.actions.size() <= 0 && displayManager.overlayLayouts.size() <= 0
							&& (layout == null || !layout.isActive())) {
						LogManager.getLogger("XFA:DisplayManager").info("handleTouchEvent: Ignored as no running Layout");
					} else {
						actions:
						for (Action action : displayManager.getAllActions()) {
							if (!action.triggerType.equals("touch")) {
								continue;
							}
							float x = event.getX();
							float y = event.getY();
							Bounds bounds = action.bounds;
							// Bounds of zero width and height mean the whole screen; null bounds
							// never match.
							if (bounds != null && (bounds.width == 0 && bounds.height == 0 || bounds.contains(x, y))) {
								if (action.source.equalsIgnoreCase("widget")) {
									// the touch has to land on the widget the action belongs to
									String widgetId = "" + action.sourceId;
									// A widget action fires only if the touch lands on its widget
									// in the current layout or in one of the overlays.
									if (layout == null || !layout.containsWidget(widgetId, x, y)) {
										boolean onOverlay = false;
										for (Layout overlay : displayManager.overlayLayouts) {
											if (overlay.containsWidget(widgetId, x, y)) {
												onOverlay = true;
												break;
											}
										}
										if (!onOverlay) {
											continue actions;
										}
									}
								}
								// The touch is still passed on so the views underneath see it too.
								new Handler().postDelayed(new DelayedAction(action, 1), 20L);
								// the action handles it, pass it off to the dispatcher
								return super.dispatchTouchEvent(event);
							}
						}
					}
				}
			}

			// otherwise do the default thing
			
			// do the replacements of the actionbar
			if (PlayerSettings.actionBarMode == 2) {
				if (!Strings.isNullOrEmpty(PlayerSettings.actionBarIntent)) {
					try {
						// send the intent
						sendBroadcast(PlayerSettings.buildActionBarIntent());
						return super.dispatchTouchEvent(event);
					} catch (Exception e) {
						ErrorReporter.report(
							new LogMessage(
								getApplicationContext(), 1, "onSystemUiVisibilityChange", "Unable to dispatch action bar intent. E = " + e.getMessage()
							), true);
					}
				}
			}
			// Any other touch down reveals both the action bar and system UI.
			setUiVisibility(true, false);
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Called when the activity is first created.
		LogManager.getLogger(TAG).debug("onCreate");

		// setup some user interface stuff
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			// The custom icon is put on the toolbar before the content view is set.
			bar.setIcon(R.drawable.icon);
			bar.setDisplayShowHomeEnabled(true);
		}
		setContentView(R.layout.main);

		// partial wake lock, the screen is kept on by the window flag
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(
				PowerManager.PARTIAL_WAKE_LOCK, "Player:run");
		// Not reference counted, so one release undoes any number of acquire calls made on each
		// resume.
		wakeLock.setReferenceCounted(false);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// hide the title bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// listen for when the system visibility changes
		View v = findViewById(R.id.main_layout);
		v.setOnSystemUiVisibilityChangeListener(new SystemUiListener(this));
		
		// Read the preferences for the first time
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		// Television detection must be set before settings load, which may depend on it.
		DeviceUtils.isTelevision = getPackageManager().hasSystemFeature("android.hardware.type.television")
				|| getPackageManager().hasSystemFeature("android.software.leanback");
		PlayerSettings.loadFromPreferences(PreferenceManager.getDefaultSharedPreferences(this), getApplicationContext(), false);

		ErrorReporter.init(getApplicationContext());
		// Changes made on the settings screen reach the player while it is stopped behind that screen
		EventBus.getDefault().register(this);
		
		// Call the superclass
		super.onCreate(savedInstanceState);

		AutoUpdater.checkUpdate(this);
	}

	@Override
	public final void onStart()
	{
		LogManager.getLogger(TAG).debug("onStart");
		super.onStart();

		// Timer interval in ms
		// Check interval shouldn't be less than 5 seconds (5000)
		this.refreshDelay = (PlayerSettings.actionBarDisplayDuration > 0 ? (PlayerSettings.actionBarDisplayDuration >= 5 ? PlayerSettings.actionBarDisplayDuration : 5) : PlayerSettings.actionBarDisplayDuration) * 1000;

		setPlayerOrientation(true);
		
		NetworkStatus2.refresh(getApplicationContext());

		// register the network receiver for changes
		if (this.networkReceiver == null) {
			networkReceiver = new NetworkReceiver();
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			getApplicationContext().registerReceiver(networkReceiver, filter);
		}
		
		// turning off adb
		if (DeviceUtils.hasShellAccess() && !PlayerSettings.preventDisableAdb) {
			try {
				DeviceAdmin.runShell(getApplicationContext(),"settings put global adb_enabled 0");
			} catch (Exception e) {
				LogManager.getLogger(TAG).error("onStart: unable to turn of ADB, e = %s", e.getMessage());
			}
		}
		
		// Unconfigured? Trigger configuration wizard
		if (Strings.isNullOrEmpty(PlayerSettings.serverAddress)) {
			// Without a CMS address none of the services or the display manager are started.
			startActivity(new Intent(this, ConfigActivity.class));
		} else {
			// Start the heartbeat activity
			HeartBeatReceiver.scheduleHeartBeat(getApplicationContext(), 300000);
			// Start the XMDSSyncService Intent
			XmdsServiceReceiver.configureAlarm(getApplicationContext());
			// start the licence service
			LicenceServiceReceiver.scheduleCheck(getApplicationContext(), 60);
			// Without a licence the gate is shown, which hands back to the player once the licence client allows play
			if (!PlayerLicenseManager.canPlayFromState(getApplicationContext())) {
				startActivity(new Intent(this, DeviceLinkActivity.class));
				return;
			}

			this.displayManager = new DisplayManager2(this);
			this.xmdsManager = new XmdsManager(getApplicationContext(), displayManager);
			
			if (PlayerSettings.serverChanged) {
				try {
					XmdsSettings.apply(getApplicationContext());
				} catch (Exception e) {
					LogManager.getLogger(TAG).error("onStart: unable to apply the CMS settings, e = %s", e.getMessage());
				}
			}

			LogManager.getLogger(TAG).info("onStart: Application started at %s", new DateTime());
			ErrorReporter.report(new LogMessage(getApplicationContext(), "App Start", "both", null, "Application started"), true);

			// Uptime under 600000ms, ten minutes, is taken to mean the app started on boot.
			if (SystemClock.uptimeMillis() < 600000) {
				ErrorReporter.report(new LogMessage(getApplicationContext(), "Power Cycle", "both", null, "Assumed power cycle, app started on boot"), true);
			}

			// check if the storage is ready
			try {
				MediaFiles.checkStorage();
			} catch (Exception e) {
				LogManager.getLogger(TAG).error("onStart: storage not available, e: %s", e.getMessage());
			}

			if (Strings.isNullOrEmpty(PlayerSettings.hardwareKey)) {
				// Without a device key, playback waits for the loading screen when the remote
				// player still needs loading; otherwise its key is stored.
				if (DeviceUtils.getHelper(getApplicationContext()).isActive()) {
					startActivity(new Intent(this, LoadingActivity.class));
					return;
				} else {
					PlayerSettings.setHardwareKey(getApplicationContext(),  DeviceUtils.getHelper(getApplicationContext()).getSerialNumber());
				}
			}

			try {
				// Start failures are logged, not thrown, so the activity still comes up.
				displayManager.start();
			} catch (Exception e) {
				LogManager.getLogger(TAG).error("onStart: Unable to start display manager, e: %s", e.getMessage());
			}
		}
	}

	@Override
	public final void onStop() {
		LogManager.getLogger(TAG).debug("onStop");
		// stop the display manager, it will get restarted onResume.
		try {
			if (displayManager != null) {
				// The display manager is restarted in onResume if it is not started.
				this.displayManager.stop();
			}
		} catch (Exception e) {
			ErrorReporter.report(new LogMessage(getApplicationContext(), "XFA:Player", "Error stopping Display Manager"), true);
		}
		super.onStop();
	}

	@Override
	public final void onDestroy()
	{
		LogManager.getLogger(TAG).debug("onDestroy");
		EventBus.getDefault().unregister(this);

		// Release the Wake Lock
		if (wakeLock != null)
		{
			if (wakeLock.isHeld())
			{
				try {
					wakeLock.release();
				} catch (Exception e) {}
			}
		}
		
		// unregister the networkReceiver
		if (networkReceiver != null)
		{
			getApplicationContext().unregisterReceiver(networkReceiver);
			networkReceiver = null;
		}
		
		// shutdown the cachedHelper
		synchronized (DeviceUtils.class) {
			if (DeviceUtils.cachedHelper != null) {
				DeviceUtils.cachedHelper.reset();
				DeviceUtils.cachedHelper = null;
			}
		}

		// close the db if it's open.
		try {
			DatabaseHelper dbh = DatabaseHelper.getInstance(getApplicationContext());
			synchronized(dbh) {
				if (dbh.database != null && dbh.database.isOpen()) {
					dbh.database.close();
				}
				// Cleared even when already closed so the next user reopens it.
				dbh.database = null;
			}
		} catch (Exception e) {}
		super.onDestroy();
	}

	@Override
	public final void onResume() {
		LogManager.getLogger(TAG).debug("onResume");
		super.onResume();
		
		// Reacquire the wake lock
		wakeLock.acquire();
		Xibo.notifyActive();

		// start the handlers again after interruption.
		if (this.refreshDelay == Player.initialState) {
			// set to the initial state.
			delayedStart = true;
			setUiVisibility(false, false);

			Xibo.notifyActive();
			// run again in 60s
			handler.postDelayed(refreshRunnable, TimeUnit.SECONDS.toMillis(60));
		}
		else {
			handler.postDelayed(refreshRunnable, refreshDelay);
		}

		try {
			// Covers returning from onStop, which stopped the display manager.
			if (displayManager != null && !displayManager.running) {
				this.displayManager.start();
			}
		} catch (Exception ex) {
			LogManager.getLogger(TAG).error("onResume: Unable to start display manager, e: %s", ex.getMessage());
		}
	}
	
	/*
	 * Menu items
	 */
	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);

		return true;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if(id == R.id.settings) {
			openSettings(id);
		} else if(id == R.id.connectWizard) {
			openConnectWizard(id);
		} else if(id == R.id.status) {
			toggleInfoScreen();
		} else if(id == R.id.about) {
			new AboutScreenDialog(0).show(getFragmentManager(), "AboutScreenDialog");
		} else if(id == R.id.licence_check) {
			if (PlayerSettings.settingsPassword.isEmpty()) {
				// Licence check activity
				startActivity(new Intent(getApplicationContext(), LicenceCheckActivity.class));
			} else {
				SettingsPasswordDialog dialog = new SettingsPasswordDialog(0);
				dialog.menuItemId = id;
				dialog.show(getFragmentManager(), "SettingsPasswordDialog");
			}
		} else if(id == R.id.hide_nav) {
			setUiVisibility(false, false);
		} else if(id == R.id.system_menu) {
			if (PlayerSettings.settingsPassword.isEmpty()) {
				// The heartbeat is rescheduled to 15 minutes while the player leaves for system
				// settings.
				HeartBeatReceiver.scheduleHeartBeat(getApplicationContext(), 15 * 60 * 1000);
				// open up the full android system menu
				startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
			} else {
				SettingsPasswordDialog dialog = new SettingsPasswordDialog(0);
				dialog.menuItemId = id;
				dialog.show(getFragmentManager(), "SettingsPasswordDialog");
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public final void onPause() {
		LogManager.getLogger(TAG).debug("onPause");
		// Release the Wake Lock
		if (wakeLock != null) {
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
		}
		Xibo.current = null;

		// stop the refresh runnable.
		handler.removeCallbacks(refreshRunnable);

		super.onPause();
	}

	@Override
	public final void onTrimMemory(int level) {
		// we react up to a level.
		super.onTrimMemory(level);

		// Image cache is dropped from running-low upward; eviction errors are ignored.
		if (level >= TRIM_MEMORY_RUNNING_LOW) {
			try {
				ImageCache.instance.entries.clear();
			} catch (Exception e) {

			}
		}

		// we should hide the layouts and attempt to restart.
		if (level >= TRIM_MEMORY_COMPLETE) {
			LogManager.getLogger(TAG).error("onTrimMemory: level %s", level);
			ErrorReporter.report("onLowMemory", 1002, 60, "Memory critical - reverting to splash screen");
			// send an event through the event bus.
			EventBus.getDefault().post(new MemoryCriticalEvent());
			return;
		} else if (level >= TRIM_MEMORY_RUNNING_CRITICAL) {
			LogManager.getLogger(TAG).error("onTrimMemory: level %s", level);
		}

		lowMemoryCount++;
		// Every eleventh report logs memory figures and resets the count.
		if (lowMemoryCount > 10) {
			lowMemoryCount = 0;
			DeviceReport report = DeviceReport.getReport(getApplicationContext());
			LogManager.getLogger(TAG).info("onTrimMemory: level %s, total: %s, used: %s, device available: %s, device free: %s", level, report.maxMemory, report.totalMemory, report.availableRam, report.availableSpace);
			ErrorReporter.report("onTrimMemory", 1001, 300, "10 reports of low memory, current free memory is " + report.availableSpace);
		} else {
			LogManager.getLogger(TAG).debug("onTrimMemory: level %s", level);
		}
	}

	// A new CMS address or key is used at once: applied to the XMDS clients, then collected from
	public void onEventAsync(ServerConfigChangedEvent event) {
		XmdsSettings.apply(getApplicationContext());
		startService(new Intent(getApplicationContext(), XmdsService.class));
	}

	// The library follows the storage location, then a collection fetches what did not move
	public void onEventAsync(StorageLocationChangedEvent event) {
		MediaFiles.move(event.oldLocation, event.newLocation);
		startService(new Intent(getApplicationContext(), XmdsService.class));
	}

	public final void toggleInfoScreen() {
		LogManager.getLogger(TAG).debug("toggleInfoScreen: toggle info screen");
		// A dialog already dismissed elsewhere is replaced by a new one rather than toggled off.
		if (infoScreenShown && infoScreen != null) {
			if (!infoScreen.dismissed) {
				infoScreen.dismiss();
				infoScreen = null;
				infoScreenShown = false;
				return;
			}
		}
		// show the screen
		infoScreen = new InfoScreenDialog();
		infoScreen.xmdsManager = xmdsManager;
		infoScreen.dismissListener = new InfoDismissListener(this, 0);
		infoScreen.show(this.getFragmentManager(), "InfoScreenDialog");
		infoScreenShown = true;
	}

	// player orientation change
	public final void setPlayerOrientation(boolean restoreSensor) {
		// Orientation -1 leaves the current orientation as is.
		if (PlayerSettings.orientation == -1) {
			// unspecified, do nothing.
			return;
		}
		
		// see if we can do it in the background.
		RemotePlayer r = DeviceUtils.getHelper(getApplicationContext());
		if (r.isPlaying()) {
			// we have a remote service, do it in the background
			int rotation = PlayerSettings.normaliseRotation(PlayerSettings.orientation);
			LogManager.getLogger(TAG).debug("setPlayerOrientation: OEM supported, %s", rotation);
			// OEM rotation runs after 5000ms through the remote player instead of the activity.
			handler.postDelayed(new OrientationTask(r, rotation, restoreSensor), 5000);
		} else {
			// set on the activity
			LogManager.getLogger(TAG).info("setPlayerOrientation: set on activity");
			// Values 1, 8 and 9 choose portrait, reverse landscape and reverse portrait; any other
			// value gives landscape.
			switch (PlayerSettings.orientation) {
				case 1:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case 8:
					// reverse landscape
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case 9:
					// reverse portrait
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
				default:
					// default landscape.
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
			}
		}
	}

	// handle the ui visibility states.
	public final void setUiVisibility(boolean desired, boolean isActionBarOnly) {
		LogManager.getLogger(TAG).debug("setUiVisibility: desired = %s, isActionBarOnly = %s", desired, isActionBarOnly);

		// show / hide the actionbar
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			// Mode 1 always follows the desired state, even during a delayed start.
			if (PlayerSettings.actionBarMode == 1) {
				if (desired) {
					// we are becoming visible
					if (!bar.isShowing()) {
						bar.show();
					}
				} else {
					// we are hiding
					if (bar.isShowing()) {
						bar.hide();
					}
				}
			} else if ((PlayerSettings.actionBarMode == 0 || PlayerSettings.actionBarMode == 2) && delayedStart) {
				// with mode 0 or 2 we stay hidden during the delayed start
				if (bar.isShowing()) {
					bar.hide();
				}
			} else {
				if (desired) {
					// we are becoming visible
					if (!bar.isShowing()) {
						bar.show();
					}
				} else {
					// we are hiding
					if (bar.isShowing()) {
						bar.hide();
					}
				}
			}
		}
		
		if (!isActionBarOnly) {
			int options;
			if (desired) {
				// no options
				options = 0;
			} else {
				if (PlayerSettings.touchEnabled) {
					// With touch on, immersive mode keeps the hidden navigation from coming back on
					// every touch; only a swipe from the edge shows it.
					options = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
				} else {
					// Without touch only low profile and hidden navigation are set.
					options = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE; // default
				}
			}
			LogManager.getLogger(TAG).debug("setUiVisibility: calling setSystemUiVisibility with %s", options);
			getWindow().getDecorView().setSystemUiVisibility(options);
		}
	}

	public final void openConnectWizard(int menuId) {
		// An empty password opens the target directly; otherwise the password dialog opens it
		// using menuId.
		if (PlayerSettings.settingsPassword.isEmpty()) {
			// wizard
			startActivity(new Intent(getApplicationContext(), ConfigActivity.class));
		} else {
			SettingsPasswordDialog dialog = new SettingsPasswordDialog(0);
			dialog.menuItemId = menuId;
			dialog.show(getFragmentManager(), "SettingsPasswordDialog");
		}
	}

	public final void openSettings(int menuId) {
		if (PlayerSettings.settingsPassword.isEmpty()) {
			// open the settings menu normally
			startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
		} else {
			SettingsPasswordDialog dialog = new SettingsPasswordDialog(0);
			dialog.menuItemId = menuId;
			dialog.show(getFragmentManager(), "SettingsPasswordDialog");
		}
	}
}
