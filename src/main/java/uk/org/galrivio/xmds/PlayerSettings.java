/*
 * Holds the player's configuration as static volatile fields that the rest of the program reads
 * directly or through the getters and predicates here. loadFromPreferences fills them from
 * SharedPreferences using helpers that fall back to a default when a stored value is missing,
 * empty or of the wrong type. Before overwriting selected fields it copies their old values, and
 * afterwards it posts an EventBus event for each group that changed: server, XMR, collect
 * interval, orientation, screenshots, sync, storage, picture settings and power timers. Some
 * values are built from others, such as the XMDS URL, the XMR address, the storage directory and
 * the config hash, so the fields they depend on must be assigned first.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import app.core.DeviceUtils;
import app.core.RemotePlayer;

import sicp.control.PhilipsDisplay;

import events.DisplaySettingsChangedEvent;
import events.ScreenShotIntentEvent;
import events.ScreenShotIntervalChangedEvent;
import events.ScreenShotRequestedEvent;
import events.OrientationChangedEvent;
import events.ServerConfigChangedEvent;
import events.CollectIntervalChangedEvent;
import events.StorageLocationChangedEvent;
import events.SyncConfigChangedEvent;
import events.PowerTimersEvent;
import events.XmrReconfigureEvent;

import de.greenrobot.event.EventBus;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

import uk.org.galrivio.command.Command;
import uk.org.galrivio.log.LogManager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public abstract class PlayerSettings
{
	/**
	 * Shared pattern for timestamps written as date, space, then 24-hour time with seconds.
	 */
	public static final DateTimeFormatter dateTimeFormat = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Set by the first loadFromPreferences call so that later calls return at once unless they
	 * pass force.
	 */
	public static volatile boolean loaded = false;
	public static volatile boolean autoRestart = true;
	/**
	 * Set to true when a load finds a different XMDS URL, server key or hardware key; nothing in
	 * this class sets it back to false.
	 */
	public static volatile boolean serverChanged = false;
	public static volatile boolean startOnBoot = true;
	
	public static volatile boolean blacklistVideo = true;
	public static volatile boolean sendLayoutStatus = false;
	public static volatile boolean screenShotRequested = false;
	public static volatile boolean expireModifiedLayouts = false;
	public static volatile boolean licenceProvidedByCms = false;
	public static volatile boolean installWithAdb = false;
	public static volatile boolean timeSyncFromCms = false;
	public static volatile boolean statsEnabled = true;
	public static volatile boolean useSurfaceVideoView = true;
	public static volatile boolean webCacheEnabled = false;
	public static volatile boolean restartWifiOnConnectionFailure = false;
	public static volatile boolean usingExternalStorage = false;
	public static volatile boolean installWithLoadedLinkLibraries = true;
	public static volatile boolean forceHttps = false;
	public static volatile boolean checkDateTimeOnStart = false;
	public static volatile boolean recordGeoLocation = true;
    public static volatile boolean embeddedServerAllowWan = false;
    public static volatile boolean touchEnabled = false;
    public static volatile boolean adspaceEnabled = false;
    public static volatile boolean preventDisableAdb = false;

	/**
	 * Empty until a load runs; xmdsUrl is derived from it by appending the endpoint path.
	 */
	public static volatile String serverAddress = "";
	public static volatile String xmdsUrl = "";
	public static volatile String serverKey = "";
	public static volatile String hardwareKey = "";
	/**
	 * After a load this holds either the stored name or defaultDisplayName(), never an empty
	 * string.
	 */
	public static volatile String displayName = null;
	public static volatile String emailAddress = null;
	public static volatile String storageDirectory = null;
    public static volatile String settingsPassword = "";
    public static volatile String splashScreenReplacement = "";
    public static volatile String screenDimensions = "";
    public static volatile String statusText = "";
    public static volatile String upgradeWindowStatus = "";
    public static volatile String upgradeMessage = "";
    public static volatile String mediaPath = "";
    public static volatile String screenShotIntent = null;
    public static volatile String webViewPluginState = "";
    /**
     * Cache for getConfigHash; null forces the next call to recompute it from the current URL and
     * keys.
     */
    public static volatile String configHash = null;
    /**
     * Holds a web socket URL, a network address, or the literal "DISABLED" after a load; null only
     * before the first load.
     */
    public static volatile String xmrAddress = null;
    public static volatile String xmrCmsKey = "";
    public static volatile String updateStartWindow = "00:00";
    public static volatile String updateEndWindow = "00:00";
    public static volatile String downloadStartWindow = "00:00";
    public static volatile String downloadEndWindow = "00:00";
    public static volatile String logLevel = "";
    public static volatile String displayTimeZone = null;
    public static volatile String actionBarIntent = "";
    public static volatile String aggregationLevel = "Individual";
    public static volatile String newCmsAddress = null;
    public static volatile String newCmsKey = null;
    public static volatile String videoEngine = "default";
    public static volatile String syncGroup = null;
    public static volatile String multipleVideoDecoders = "default";
    // The ad exchange asked for ads; a placeholder until the display settings name one.
    public static volatile String adspaceExchangeUrl = "https://adspace-exchange.invalid/vast";
	
	/**
	 * Port parsed from the stored XMR network address; -1 means no port was found, which disables
	 * XMR.
	 */
	public static volatile int xmrPort = -1;
	/**
	 * Stored in milliseconds, while the preference holds seconds; the 60000 here only matters as
	 * the "old" value for the first load.
	 */
	public static volatile int collectIntervalMs = 60000;
	/**
	 * Lower bound applied to collectIntervalMs on every load.
	 */
	public static volatile int minCollectIntervalMs = 30000;
    /**
     * -1 is both the starting value and the default when no orientation is stored.
     */
    public static volatile int orientation = -1;
    public static volatile int startOnBootDelay = 60;
    public static volatile int actionBarMode = 1;
    public static volatile int actionBarDisplayDuration = 30;
    public static volatile int maxLogAge = 10;
    public static volatile int screenShotRequestInterval = 0;
    public static volatile int hardwareAccelerateWebViewMode = 2;
    public static volatile int screenShotSize = 0;
    public static volatile int serverPort = 9696;
    public static volatile int syncPublisherPort = 9590;
    public static volatile int maxRegionCount = 0;
    public static volatile int syncSwitchDelay = 750;
    public static volatile int syncVideoPauseDelay = 100;
    /**
     * These picture settings use -1 when no value is stored; a load reports each one that differs
     * from its previous value.
     */
    public static volatile int brightness = -1;
    public static volatile int contrast = -1;
    public static volatile int backlight = -1;
    public static volatile int saturation = -1;
    public static volatile int colourTemperature = -1;
    public static volatile int gammaMode = -1;
    public static volatile int dynamicContrast = -1;
    public static volatile int sicpPort = 5000;
    public static volatile int sonyPort = 20060;

    /**
     * While true, a load parses the timers but posts no PowerTimersEvent.
     */
    public static volatile boolean disableTimerManagement = true;
    public static volatile String timersJson = "";
    /**
     * Raw List filled by deserialisePowerTimers; it is empty rather than null when nothing is
     * stored or the JSON fails to parse.
     */
    public static volatile List powerTimers = new ArrayList<>();
	
	/**
	 * Null until the first load, which replaces it with a list that is never null.
	 */
	public static volatile ArrayList<Command> commands = null;
	/**
	 * Null until the first load, and still null after one if Gson returns null for the stored tags
	 * string.
	 */
	public static volatile ArrayList<GlobalTag> tags = null;
	
	/**
	 * Combines the stored mode with the device helper's verdict. "off" always gives false.
	 * "default" defers to DeviceUtils.getHelper(ctx).isEnabled(). Any other value, such as "on",
	 * gives true.
	 */
	public static boolean isMultipleDecoderAllowed(Context ctx)
	{
		boolean isOff = multipleVideoDecoders.equalsIgnoreCase("off");
		boolean isAuto = multipleVideoDecoders.equalsIgnoreCase("default");
		boolean isDeviceInList = DeviceUtils.getHelper(ctx).isEnabled();
		
		// Example: "default" on a device whose helper reports false gives !false && (!true ||
		// false), which is false.
		return !isOff && (!isAuto || isDeviceInList);
	}
	
	public static boolean isUseSurfaceVideoView()
	{
		return useSurfaceVideoView;
	}
	
	/**
	 * XMR counts as enabled only if the address is non-empty and is not the "DISABLED" marker, in
	 * any letter case.
	 */
	public static boolean isXmrEnabled()
	{
		return !Strings.isNullOrEmpty(xmrAddress) && !xmrAddress.equalsIgnoreCase("DISABLED");
	}
	
	/**
	 * Examples: 1 gives 90, 8 gives 180, 9 gives 270, and 90, 180 or 270 come back unchanged.
	 */
	public static int normaliseRotation(int rotation)
	{
		// Convert an orientation code to a rotation in degrees, degree values are passed through
		switch (rotation)
		{
			case 1:
				return 90;
			case 90:
			case 180:
			case 270:
				return rotation;
			case 8:
				return 180;
			case 9:
				return 270;
			// Every other input, including 0 and negative values, becomes 0 degrees.
			default:
				return 0;
		}
	}
	
	/**
	 * Synchronized, so two loads cannot interleave the capture of old values with the assignment
	 * of new ones. Pass force as true to reread after the preferences change; otherwise only the
	 * first call does anything.
	 */
	public static synchronized void loadFromPreferences(SharedPreferences prefs, Context ctx, boolean force)
	{
		if (PlayerSettings.loaded && !force)
			return;
		
		// Set before reading rather than after, so a second non-forced call returns at once even
		// if this load throws part way through.
		PlayerSettings.loaded = true;

		// Old values are captured before any assignment because the change checks below compare
		// against them.
		String oldXmdsUrl = PlayerSettings.xmdsUrl;
		String oldServerKey = PlayerSettings.serverKey;
		String oldHardwareKey = PlayerSettings.hardwareKey;
		String oldXmrAddress = PlayerSettings.xmrAddress;
		
		PlayerSettings.serverAddress = getStringPreference(prefs, "serverAddress", "");
		// Built from serverAddress, so comparing xmdsUrl in the change check also detects a
		// changed server address.
		PlayerSettings.xmdsUrl = PlayerSettings.serverAddress + "/xmds.php";
		PlayerSettings.serverKey = getStringPreference(prefs, "serverKey", "");
		PlayerSettings.hardwareKey = getStringPreference(prefs, "hardwareKey", "");
		PlayerSettings.newCmsAddress = getStringPreference(prefs, "newCmsAddress", "");
		PlayerSettings.newCmsKey = getStringPreference(prefs, "newCmsKey", "");
		
		// Each boolean read is wrapped because getBoolean throws ClassCastException when the key
		// holds another type; the catch assigns the same default as the call.
		try {
			PlayerSettings.forceHttps = prefs.getBoolean("forceHttps", false);
		} catch (ClassCastException e) {
			PlayerSettings.forceHttps = false;
		}
		
		// These settings need some extra default values
		PlayerSettings.displayName = getStringPreference(prefs, "displayName", "");
		// getStringPreference already maps an empty stored name to "", so this covers both a
		// missing and an empty name.
		if (Strings.isNullOrEmpty(PlayerSettings.displayName))
			PlayerSettings.displayName = defaultDisplayName();
		
		// XMR stays "DISABLED" until the CMS gives an XMR network address with a port at
		// registration. Otherwise the address is taken from the web socket or network address setting.
		xmrPort = Uri.parse(getStringPreference(prefs, "xmrNetworkAddress", "")).getPort();
		// Uri.parse("").getPort() is -1, so an empty setting takes the else branch. An address
		// ending in :9505 gives 9505 and enables XMR.
		if (xmrPort > -1)
		{
			String xmrType = getStringPreference(prefs, "xmrType", "zmq");
			// Any xmrType other than "ws", including the "zmq" default, uses the stored network
			// address as it is.
			if (xmrType.equalsIgnoreCase("ws"))
			{
				String webSocketAddress = getStringPreference(prefs, "xmrWebSocketAddress", "");
				if (Strings.isNullOrEmpty(webSocketAddress))
				{
					// No address given, so derive it from the CMS address
					String webScheme = PlayerSettings.serverAddress.replace("https://", "wss://");
					webScheme = webScheme.replace("http://", "ws://");
					PlayerSettings.xmrAddress = webScheme + "/xmr";
				}
				else
				{
					PlayerSettings.xmrAddress = webSocketAddress;
				}
				// The CMS key is read only for web socket XMR; the ZMQ branch leaves xmrCmsKey at
				// its previous value.
				PlayerSettings.xmrCmsKey = getStringPreference(prefs, "xmrCmsKey", "");
			}
			else // must be ZMQ
			{
				// The whole stored address, scheme and port included, becomes the XMR address.
				PlayerSettings.xmrAddress = getStringPreference(prefs, "xmrNetworkAddress", "");
			}
		}
		else
			PlayerSettings.xmrAddress = "DISABLED";

		// Has the server changed?
		if (!oldXmdsUrl.equals(PlayerSettings.xmdsUrl) || !oldServerKey.equals(PlayerSettings.serverKey) || !oldHardwareKey.equals(PlayerSettings.hardwareKey))
		{
			// On the first load the old values are empty strings, so any stored server or key
			// counts as a change and posts the event.
			PlayerSettings.serverChanged = true;
			// Cleared so getConfigHash hashes the new URL and keys rather than returning the old
			// digest.
			PlayerSettings.configHash = null;
			
			EventBus.getDefault().post(new ServerConfigChangedEvent());
		}

		// Skipped when the old address was null or empty, so the first load, which starts from
		// null, never posts a reconfigure.
		if (!Strings.isNullOrEmpty(oldXmrAddress) && !oldXmrAddress.equals(PlayerSettings.xmrAddress))
		{
			EventBus.getDefault().post(new XmrReconfigureEvent());
		}
		
		// Check for changes in the collect interval
		int oldCollectInterval = PlayerSettings.collectIntervalMs;

		// Seconds are converted to milliseconds; with no stored value this gives 300 * 1000 =
		// 300000.
		PlayerSettings.collectIntervalMs = getIntPreference(prefs, "collectInterval", 300) * 1000;
		// Example: a stored 10 gives 10000, which is raised to the 30000 minimum.
		PlayerSettings.collectIntervalMs = Math.max(PlayerSettings.collectIntervalMs, minCollectIntervalMs);
		
		// On the first load the old value is 60000, so the 300000 default alone is enough to post
		// the event.
		if (oldCollectInterval != PlayerSettings.collectIntervalMs)
			EventBus.getDefault().post(new CollectIntervalChangedEvent());
		
		// Determine the storage location (if we are using it)
		setStorageLocation(ctx, getStringPreference(prefs, "externalStorageLocation", ""));
		
		try {
			PlayerSettings.autoRestart = prefs.getBoolean("autoRestart", true);
		} catch (ClassCastException e) {
			PlayerSettings.autoRestart = true;
		}
		try {
			PlayerSettings.startOnBoot = prefs.getBoolean("startOnBoot", true);
		} catch (ClassCastException e) {
			PlayerSettings.startOnBoot = true;
		}

		// Get the start on boot delay
		PlayerSettings.startOnBootDelay = getIntPreference(prefs, "startOnBootDelay", 60);
		
		// Action bar settings
		PlayerSettings.actionBarMode = getIntPreference(prefs, "actionBarMode", 1);
		PlayerSettings.actionBarDisplayDuration = getIntPreference(prefs, "actionBarDisplayDuration", 30);
		PlayerSettings.actionBarIntent = getStringPreference(prefs, "actionBarIntent", "");
		
		PlayerSettings.maxLogAge = getIntPreference(prefs, "maxLogAge", 10);
		
		PlayerSettings.webViewPluginState = getStringPreference(prefs, "webViewPluginState", "DEMAND");

        PlayerSettings.hardwareAccelerateWebViewMode = getIntPreference(prefs, "hardwareAccelerateWebViewMode", 2);
		
		try {
			PlayerSettings.timeSyncFromCms = prefs.getBoolean("timeSyncFromCms", false);
		} catch (ClassCastException e) {
			PlayerSettings.timeSyncFromCms = false;
		}
		
		try {
			PlayerSettings.statsEnabled = prefs.getBoolean("statsEnabled", true);
		} catch (ClassCastException e) {
			PlayerSettings.statsEnabled = true;
		}
		
		try {
			PlayerSettings.recordGeoLocation = prefs.getBoolean("isRecordGeoLocationOnProofOfPlay", true);
		} catch (ClassCastException e) {
			PlayerSettings.recordGeoLocation = true;
		}
		
		PlayerSettings.aggregationLevel = getStringPreference(prefs, "aggregationLevel", "Individual");
		PlayerSettings.logLevel = getStringPreference(prefs, "logLevel", "error");
		PlayerSettings.displayTimeZone = getStringPreference(prefs, "displayTimeZone", "");
		
		try {
            PlayerSettings.touchEnabled = prefs.getBoolean("isTouchEnabled", false);
		} catch (ClassCastException e) {
            PlayerSettings.touchEnabled = false;
		}

		try {
			PlayerSettings.blacklistVideo = prefs.getBoolean("blacklistVideo", true);
		} catch (ClassCastException e) {
			PlayerSettings.blacklistVideo = true;
		}

		PlayerSettings.emailAddress = getStringPreference(prefs, "emailAddress", "");
        PlayerSettings.settingsPassword = getStringPreference(prefs, "settingsPassword", "");
        PlayerSettings.splashScreenReplacement = getStringPreference(prefs, "splashScreenReplacement", "");

        int previousOrientation = PlayerSettings.orientation;
        PlayerSettings.orientation = getIntPreference(prefs, "orientation", -1);

        if (previousOrientation != PlayerSettings.orientation)
            EventBus.getDefault().post(new OrientationChangedEvent());

        PlayerSettings.screenDimensions = getStringPreference(prefs, "screenDimensions", "");
        
        try {
        	PlayerSettings.sendLayoutStatus = prefs.getBoolean("sendCurrentLayoutAsStatusUpdate", false);
        } catch (ClassCastException e) {
        	PlayerSettings.sendLayoutStatus = false;
        }

		int previousScreenShotInterval = PlayerSettings.screenShotRequestInterval;
		PlayerSettings.screenShotRequestInterval = getIntPreference(prefs, "screenShotRequestInterval", 0);
		
		try {
			PlayerSettings.screenShotRequested = prefs.getBoolean("screenShotRequested", false);
		} catch (ClassCastException e) {
			PlayerSettings.screenShotRequested = false;
		}
		
		// Defaults to null when not set
		PlayerSettings.screenShotIntent = getStringPreference(prefs, "screenShotIntent", null);
		// The preference default of 640 differs from the field's starting value of 0, so a load
		// with no stored size still sets 640.
		PlayerSettings.screenShotSize = getIntPreference(prefs, "screenShotSize", 640);
		
		// Is the old interval different to the new one?
		if (previousScreenShotInterval != PlayerSettings.screenShotRequestInterval)
			EventBus.getDefault().post(new ScreenShotIntervalChangedEvent());
		
		// Is this a direct request?
		if (PlayerSettings.screenShotRequested)
		{
			// A direct request posts both events, in this order, in addition to any interval
			// change event above.
			EventBus.getDefault().post(new ScreenShotRequestedEvent());
			EventBus.getDefault().post(new ScreenShotIntentEvent());
		}
        
        try {
        	PlayerSettings.expireModifiedLayouts = prefs.getBoolean("expireModifiedLayouts", false);
        } catch (ClassCastException e) {
        	PlayerSettings.expireModifiedLayouts = false;
        }
        
        try {
        	PlayerSettings.licenceProvidedByCms = prefs.getBoolean("licenceProvidedByCms", false);
        } catch (ClassCastException e) {
        	PlayerSettings.licenceProvidedByCms = false;
        }
        
        try {
        	PlayerSettings.installWithAdb = prefs.getBoolean("installWithAdb", false);
        } catch (ClassCastException e) {
        	PlayerSettings.installWithAdb = false;
        }

        try {
            PlayerSettings.installWithLoadedLinkLibraries = prefs.getBoolean("installWithLoadedLinkLibraries", true);
        } catch (ClassCastException e) {
            PlayerSettings.installWithLoadedLinkLibraries = true;
        }
        
        PlayerSettings.updateStartWindow = getStringPreference(prefs, "updateStartWindow", "00:00");
        PlayerSettings.updateEndWindow = getStringPreference(prefs, "updateEndWindow", "00:00");
        PlayerSettings.downloadStartWindow = getStringPreference(prefs, "downloadStartWindow", "00:00");
        PlayerSettings.downloadEndWindow = getStringPreference(prefs, "downloadEndWindow", "00:00");

        PlayerSettings.videoEngine = getStringPreference(prefs, "videoEngine", "default");

        try {
            PlayerSettings.useSurfaceVideoView = prefs.getBoolean("useSurfaceVideoView", true);
        } catch (ClassCastException e) {
            PlayerSettings.useSurfaceVideoView = true;
        }
        
        // The field and the key have different names; the stored value is one of the modes tested
        // by isMultipleDecoderAllowed.
        PlayerSettings.multipleVideoDecoders = getStringPreference(prefs, "isUseMultipleVideoDecoders", "default");
        
        try {
        	PlayerSettings.webCacheEnabled = prefs.getBoolean("webCacheEnabled", false);
        } catch (ClassCastException e) {
        	PlayerSettings.webCacheEnabled = false;
        }
        
        try {
        	PlayerSettings.restartWifiOnConnectionFailure = prefs.getBoolean("restartWifiOnConnectionFailure", false);
        } catch (ClassCastException e) {
        	PlayerSettings.restartWifiOnConnectionFailure = false;
        }
        
        // Commands
        PlayerSettings.commands = deserialiseCommands(getStringPreference(prefs, "commands", ""));
        
        // Tags
        PlayerSettings.tags = deserialiseTags(getStringPreference(prefs, "tags", ""));
        
        // Embedded server settings
        PlayerSettings.serverPort = getIntPreference(prefs, "serverPort", 9696);
        
        try {
        	PlayerSettings.embeddedServerAllowWan = prefs.getBoolean("embeddedServerAllowWan", false);
        } catch (ClassCastException e) {
        	PlayerSettings.embeddedServerAllowWan = false;
        }
        
        // Sync settings
        String oldSyncGroup = PlayerSettings.syncGroup;
        int oldSyncPublisherPort = PlayerSettings.syncPublisherPort;
        
        // A null default keeps "no group" as null rather than "", which the change test below and
        // isSyncLead/isSyncFollower rely on.
        PlayerSettings.syncGroup = getStringPreference(prefs, "syncGroup", null);
        PlayerSettings.syncPublisherPort = getIntPreference(prefs, "syncPublisherPort", 9590);
        PlayerSettings.syncSwitchDelay = getIntPreference(prefs, "syncSwitchDelay", 750);
        PlayerSettings.syncVideoPauseDelay = getIntPreference(prefs, "syncVideoPauseDelay", 100);
        
        // A group first set (the old one null) counts as a change too, so the display joins at once. A
        // port change does as well; the old port starts at 9590.
        if ((oldSyncGroup != null ? !oldSyncGroup.equalsIgnoreCase(PlayerSettings.syncGroup) : PlayerSettings.syncGroup != null) || oldSyncPublisherPort != PlayerSettings.syncPublisherPort)
        {
        	// Restart needed
        	SyncConfigChangedEvent syncEvent = new SyncConfigChangedEvent(0);
        	// Constructed with 0 and marked as a restart, so handlers can tell it apart from other
        	// sync events.
        	syncEvent.restart = true;
        	EventBus.getDefault().post(syncEvent);
        }
        
        // The default of 0 is passed through unchanged; this class puts no meaning on it.
        PlayerSettings.maxRegionCount = getIntPreference(prefs, "maxRegionCount", 0);

        try {
        	PlayerSettings.checkDateTimeOnStart = prefs.getBoolean("checkDateTimeOnStart", false);
        } catch (ClassCastException e) {
        	PlayerSettings.checkDateTimeOnStart = false;
        }

        try {
            PlayerSettings.adspaceEnabled = prefs.getBoolean("isAdspaceEnabled", false);
        } catch (ClassCastException e) {
            PlayerSettings.adspaceEnabled = false;
        }
        // The default here matches the field's starting value, so a missing or empty preference
        // leaves the address as it began.
        PlayerSettings.adspaceExchangeUrl = getStringPreference(prefs, "adspaceExchangeUrl", "https://adspace-exchange.invalid/vast");

        try {
            PlayerSettings.preventDisableAdb = prefs.getBoolean("preventDisableAdb", false);
        } catch (ClassCastException e) {
            PlayerSettings.preventDisableAdb = false;
        }

		// The display's local control ports: SICP (Philips) and Simple IP (Sony)
		PlayerSettings.sicpPort = getIntPreference(prefs, "sicpPort", 5000);
		// Read as strings like the other integers, so a non-numeric value falls back to these
		// defaults.
		PlayerSettings.sonyPort = getIntPreference(prefs, "sonyPort", 20060);

		// One event gathers all picture settings; only the fields that changed are copied in, and
		// it is posted once at the end if any changed.
		DisplaySettingsChangedEvent ev = new DisplaySettingsChangedEvent();

		// Example: a first load with a stored brightness of 50 finds -1 to 50, marks the event
		// changed and copies 50 into it.
		int oldBrightness = PlayerSettings.brightness;
		PlayerSettings.brightness = getIntPreference(prefs, "brightness", -1);
		if (oldBrightness != PlayerSettings.brightness) {
			ev.changed = true;
			ev.brightness = PlayerSettings.brightness;
		}

		int oldContrast = PlayerSettings.contrast;
		PlayerSettings.contrast = getIntPreference(prefs, "contrast", -1);
		if (oldContrast != PlayerSettings.contrast) {
			ev.changed = true;
			ev.contrast = PlayerSettings.contrast;
		}

		int oldBacklight = PlayerSettings.backlight;
		PlayerSettings.backlight = getIntPreference(prefs, "backlight", -1);
		if (oldBacklight != PlayerSettings.backlight) {
			ev.changed = true;
			ev.backlight = PlayerSettings.backlight;
		}

		int oldSaturation = PlayerSettings.saturation;
		PlayerSettings.saturation = getIntPreference(prefs, "saturation", -1);
		if (oldSaturation != PlayerSettings.saturation) {
			ev.changed = true;
			ev.saturation = PlayerSettings.saturation;
		}

		int oldColourTemperature = PlayerSettings.colourTemperature;
		PlayerSettings.colourTemperature = getIntPreference(prefs, "colourTemperature", -1);
		if (oldColourTemperature != PlayerSettings.colourTemperature) {
			ev.changed = true;
			ev.colourTemperature = PlayerSettings.colourTemperature;
		}

		int oldGammaMode = PlayerSettings.gammaMode;
		PlayerSettings.gammaMode = getIntPreference(prefs, "gammaMode", -1);
		if (oldGammaMode != PlayerSettings.gammaMode) {
			ev.changed = true;
			ev.gammaMode = PlayerSettings.gammaMode;
		}

		int oldDynamicContrast = PlayerSettings.dynamicContrast;
		PlayerSettings.dynamicContrast = getIntPreference(prefs, "dynamicContrast", -1);
		if (oldDynamicContrast != PlayerSettings.dynamicContrast) {
			ev.changed = true;
			ev.dynamicContrast = PlayerSettings.dynamicContrast;
		}

		// Unchanged picture settings post nothing, so a forced reload with identical values sends
		// no display command.
		if (ev.changed)
			EventBus.getDefault().post(ev);

		// Timers
		boolean oldDisableTimerManagement = PlayerSettings.disableTimerManagement;
		// The old flag is kept so that turning timer management on counts as a schedule change
		// below.
		try {
			PlayerSettings.disableTimerManagement = prefs.getBoolean("disableTimerManagement", true);
		} catch (ClassCastException e) {
			PlayerSettings.disableTimerManagement = true;
		}
		String oldTimersJson = PlayerSettings.timersJson;
		// The raw JSON is kept in a field so the next load can compare it as text.
		PlayerSettings.timersJson = getStringPreference(prefs, "timers", "");
		// Parsed on every load, even while timer management is disabled, so powerTimers always
		// reflects the stored JSON.
		PlayerSettings.powerTimers = deserialisePowerTimers(PlayerSettings.timersJson);
		if (!PlayerSettings.disableTimerManagement) {
			// nullToEmpty on both sides makes a null and an empty timers string compare as equal
			// rather than as a change.
			boolean scheduleChanged = oldDisableTimerManagement != PlayerSettings.disableTimerManagement
				|| !com.google.common.base.Strings.nullToEmpty(oldTimersJson)
					.equals(com.google.common.base.Strings.nullToEmpty(PlayerSettings.timersJson));
			// ISO date such as 2024-03-05; comparing it to the stored date limits the routine
			// re-send to one per calendar day.
			String today = ISODateTimeFormat.date().print(new LocalDate());
			// Read straight from prefs, not through getStringPreference, as a missing date and ""
			// both mean not yet sent today.
			boolean alreadyAssertedToday = today.equals(prefs.getString("lastTimerAssertDate", ""));
			// The timers are sent when they changed or when none have been sent today, whichever
			// comes first.
			if (scheduleChanged || !alreadyAssertedToday) {
				// The date is recorded only on the first send of a day; a change later the same
				// day posts again without rewriting it.
				if (!alreadyAssertedToday)
					prefs.edit().putString("lastTimerAssertDate", today).apply();
				// apply() above writes asynchronously, while the event goes out immediately with
				// the freshly parsed list.
				EventBus.getDefault().post(new PowerTimersEvent(PlayerSettings.powerTimers));
			}
		}
	}

	/**
	 * Updates memory and then commits to disk synchronously, so the key persists before the caller
	 * continues. It clears configHash, as the next load no longer sees the key change, but does not
	 * post ServerConfigChangedEvent itself.
	 */
	public static void setHardwareKey(Context ctx, String hardwareKey)
	{
		PlayerSettings.hardwareKey = hardwareKey;
		PlayerSettings.configHash = null;

		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = appPrefs.edit();

		editor.putString("hardwareKey", hardwareKey);
		editor.commit();
	}

	/**
	 * Uses apply(), so unlike setHardwareKey the value may not yet be on disk when this returns.
	 */
	public static void setPendingUpgradeMd5(Context ctx, String md5)
	{
		SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		appPrefs.edit().putString("pendingUpgradeMd5", md5).apply();
	}

	/**
	 * Chooses the storage directory from a raw location and reports moves between non-empty
	 * directories. An empty location means internal storage. A path that already contains the
	 * package name is used verbatim. Anything else is treated as a volume root and extended to the
	 * app's folder on it.
	 */
	public static void setStorageLocation(Context ctx, String rawLocation)
	{
		String oldStorage = PlayerSettings.storageDirectory;

        // The package name decides both the verbatim-path check and the folder built for an
        // external volume.
        String packageName = XmdsSettings.getPackageName(ctx);

		if (Strings.isNullOrEmpty(rawLocation))
		{
			// No external storage
			PlayerSettings.storageDirectory = ctx.getFilesDir().getAbsolutePath();
		}

		else if (rawLocation.contains(packageName))
		{
			// Storage location has the package name. Just use the location specified
			PlayerSettings.storageDirectory = rawLocation;
		}

		else
		{
			// External storage
            String basePath = rawLocation + "/Android/data/" + packageName + "/files/";
			// Example: a root of /storage/sdcard1 with package a.b gives
			// /storage/sdcard1/Android/data/a.b/files/.
			PlayerSettings.storageDirectory = basePath;
			
			// Create the folder if it doesn't exist
			File library = new File(PlayerSettings.storageDirectory);

            // Pick up files from the legacy directory
            if (!packageName.equals("uk.org.galrivio.client"))
            {
                // Used only when the running package differs from the legacy one, to carry its
                // files across.
                String legacyLocation = rawLocation + "/Android/data/uk.org.galrivio.client/files/";
                File legacyLibrary = new File(legacyLocation);

                // The rename runs only when the new folder does not yet exist, so existing content
                // in the new location is never replaced.
                if (legacyLibrary.exists() && !library.exists()) {
                    // Move it over to the new location
                    legacyLibrary.renameTo(library);
                }
            }
			
			// Creates the folder when neither the rename nor an earlier run produced it, and does
			// nothing if it already exists.
			library.mkdirs();
		}

		// Skipped on the first call, when no directory was set before, so starting up never posts
		// a move.
		if (!Strings.isNullOrEmpty(oldStorage) && !oldStorage.equals(PlayerSettings.storageDirectory))
		{
			StorageLocationChangedEvent ev = new StorageLocationChangedEvent();
			ev.oldLocation = oldStorage;
			ev.newLocation = PlayerSettings.storageDirectory;
			EventBus.getDefault().post(ev);
		}
		
		// Derived by comparison with the internal files path; the external branch adds a trailing
		// slash, so it never equals that path.
		PlayerSettings.usingExternalStorage = !ctx.getFilesDir().getAbsolutePath().equals(PlayerSettings.storageDirectory);
	}
	
	// Retrieve settings stored as a string but representing an int
	public static int getIntPreference(SharedPreferences prefs, String field, int defaultValue)
	{
		try {
			// The value is stored as a string, so the default is passed as a string too. Example:
			// "45" gives 45, while "abc" or a value stored as an int gives the default.
			return Integer.parseInt(prefs.getString(field, defaultValue + ""));
		} catch (ClassCastException e) {
			return defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
	
	public static String getStringPreference(SharedPreferences prefs, String field, String defaultValue)
	{
		try {
			// An empty stored string is treated as missing. Example: screenShotIntent stored as ""
			// comes back as its null default.
			return !Strings.isNullOrEmpty(prefs.getString(field, defaultValue)) ? prefs.getString(field, defaultValue) : defaultValue;
		} catch (ClassCastException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Bad JSON is logged; bad or empty JSON, or a JSON null, gives an empty list rather than an exception.
	 */
	public static ArrayList<Command> deserialiseCommands(String commands)
	{
		try {
			Gson jsonDecoder = new Gson();
			// The type token tells Gson the element type of the list, which the erased ArrayList
			// class alone cannot carry.
			ArrayList<Command> list = jsonDecoder.fromJson(commands, (new CommandListToken()).getType());
			return list != null ? list : new ArrayList<Command>();
		} catch (Exception e) {
			LogManager.getLogger("Configuration").log("deserialiseCommands: unable to deserialize commands, e = %s", e.getMessage());
			
			return new ArrayList<Command>();
		}
	}

	/**
	 * An empty or null string returns an empty list at once, without a parse or a log line.
	 */
	public static List deserialisePowerTimers(String timers) {
		if (Strings.isNullOrEmpty(timers))
			return new ArrayList<>();
		try {
			Gson jsonDecoder = new Gson();
			List list = jsonDecoder.fromJson(timers, (new PowerTimerListToken()).getType());
			// A JSON null literal parses to null and is replaced with an empty list, matching
			// deserialiseCommands.
			return list != null ? list : new ArrayList<>();
		} catch (Exception e) {
			LogManager.getLogger("Configuration").log("deserialisePowerTimers: unable to deserialize timers, e = %s", e.getMessage());
			return new ArrayList<>();
		}
	}

	/**
	 * Unlike the other two parsers, a null result from Gson is returned as is; getTagsJson handles
	 * a null list by answering "{}".
	 */
	public static ArrayList<GlobalTag> deserialiseTags(String tags)
	{
		try {
			Gson jsonDecoder = new Gson();
			return jsonDecoder.fromJson(tags, (new TagListToken()).getType());
		} catch (Exception e) {
			LogManager.getLogger("Configuration").log("deserialiseTags: unable to deserialize tags, e = %s", e.getMessage());
			
			return new ArrayList<GlobalTag>();
		}
	}

    /**
     * Example: model X with serial 123 gives "X-123"; with an empty serial it gives "X Android
     * Player".
     */
    public static String defaultDisplayName()
    {
        if (!Strings.isNullOrEmpty(Build.SERIAL)) {
            return Build.MODEL + "-" + Build.SERIAL;
        } else {
            return Build.MODEL + " Android Player";
        }
    }

    /**
     * Returns the first command whose code matches exactly, case included, and throws
     * NoSuchElementException when none match; commands must have been set by a load first.
     */
    public static Command findCommand(String code)
    {
        for (Command c : commands)
            if (c.code.equals(code))
                return c;

        throw new NoSuchElementException("Command not found");
    }
    
    public static String getDisplayName()
    {
    	return PlayerSettings.displayName;
    }
    
    public static String getUpgradeMessage()
    {
    	return PlayerSettings.upgradeMessage;
    }
    
    public static boolean isAuditOrDebugLogging()
    {
    	return PlayerSettings.logLevel.equals("audit") || PlayerSettings.logLevel.equals("debug");
    }
    
    public static String getLocalServerUrl()
    {
    	return "http://localhost:" + serverPort + "/";
    }
    
    public static Intent buildActionBarIntent()
    {
    	Intent i = new Intent();
    	// The stored value takes the form action|key,value. The split argument is a regex, so the
    	// bar is escaped.
    	String[] intentParts = actionBarIntent.split("\\|");
    	i.setAction(intentParts[0]);

    	// Without a bar the intent carries only the action; an empty setting gives an empty action
    	// string.
    	if (intentParts.length > 1)
    	{
    		// We have extras
    		String[] part = intentParts[1].split(",");
    		// Only the first key and value are used; a part with no comma adds no extra, and text
    		// after a second comma is ignored.
    		if (part.length > 1)
    			i.putExtra(part[0], part[1]);
    	}
    	
    	return i;
    }

	public static String getAggregationLevel() {
		return PlayerSettings.aggregationLevel;
	}

	public static String getConfigHash()
	{
		// Computed lazily as the MD5 hex of the URL and both keys joined. It stays cached until a
		// server change or setHardwareKey clears it.
		if (Strings.isNullOrEmpty(PlayerSettings.configHash))
			PlayerSettings.configHash = Hashing.md5().hashString(xmdsUrl + serverKey + hardwareKey, Charset.defaultCharset()).toString();

		return PlayerSettings.configHash;
	}

	public static int getScreenShotRequestInterval() {
		return PlayerSettings.screenShotRequestInterval;
	}

    public static String getTagsJson()
    {
        if (tags == null)
            return "{}";

        JsonObject builder = new JsonObject();
        // JsonObject.add replaces an existing member, so when two tags share a name the later one
        // wins.
        for (GlobalTag t : tags)
        {
            String value = t.value;
            JsonElement jsonValue;

            if (value == null)
                jsonValue = JsonNull.INSTANCE;
            else
                jsonValue = new JsonPrimitive(value);

            // A null tag value becomes a JSON null rather than being left out, so the name still
            // appears.
            builder.add(t.name, jsonValue);
        }

        return builder.toString();
    }
	
	public static LocalDateTime getUpdateEndTime()
	{
		try
		{
			// Expects HH:mm. Example: "22:30" gives today at 22:30:00.000.
			String[] parts = updateEndWindow.split(":");
			// A missing colon, a non-number or an out-of-range hour or minute throws, and the
			// catch returns midnight today instead.
			return (new LocalDateTime()).withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0);
		}
		catch (Exception e)
		{
			return (new LocalDateTime()).withTime(0, 0, 0, 0);
		}
	}
	
	public static LocalDateTime getUpdateStartTime()
	{
		try
		{
			String[] parts = updateStartWindow.split(":");
			// Uses the same parsing and midnight fallback as getUpdateEndTime, applied to
			// updateStartWindow.
			return (new LocalDateTime().withTime(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), 0, 0));
		}
		catch (Exception e)
		{
			return (new LocalDateTime().withTime(0, 0, 0, 0));
		}
	}
	
	/**
	 * Reports whether now falls in the update window and records a status message as it goes.
	 * Equal times always allow, a start before the end is checked as a same-day range, and
	 * otherwise the window spans midnight.
	 */
	public static boolean isInUpgradeWindow()
	{
		// Both window bounds are built on today's date, so only the time of day matters in the
		// comparisons.
		LocalDateTime now = new LocalDateTime();
    	LocalDateTime startTime = getUpdateStartTime();
    	LocalDateTime endTime = getUpdateEndTime();
    	
    	// Start and end the same means always allowed
		if (startTime.compareTo(endTime) == 0)
		{
			PlayerSettings.upgradeWindowStatus = "Inside Upgrade Window";
			return true;
		}
		
		// Both bounds are exclusive here, so a check made at exactly the start minute, with zero
		// seconds, falls outside.
		if (startTime.isBefore(endTime))
		{
			if (startTime.isBefore(now) && now.isBefore(endTime))
			{
				PlayerSettings.upgradeWindowStatus = "Inside Upgrade Window";
				return true;
			}
		}
		// The window spans midnight
		else if (!endTime.isBefore(now) || !now.isBefore(startTime))
		{
			// Example: for 22:00 to 02:00, 23:00 passes because it is not before the start, 01:00
			// passes because the end is not before it, and 12:00 fails both.
			PlayerSettings.upgradeWindowStatus = "Inside Upgrade Window";
			return true;
		}
		
		// We are not in the upgrade window, update the status message
		DateTimeFormatter df = DateTimeFormat.forPattern("HH:mm");
		// Example message: "Now: 12:00 not between 22:00 and 02:00".
		PlayerSettings.upgradeWindowStatus = "Now: " + df.print(now) + " not between " + df.print(startTime) + " and " + df.print(endTime);
		return false;
	}

	public static String getStatusText()
	{
		return PlayerSettings.statusText;
	}
	
	public static String getXmdsUrl()
	{
		return PlayerSettings.xmdsUrl;
	}
	
	public static String getXmrAddress()
	{
		return PlayerSettings.xmrAddress;
	}

	public static boolean isAdspaceEnabled() {
		return PlayerSettings.adspaceEnabled;
	}

	public static String getMediaPath() {
		return PlayerSettings.mediaPath;
	}

	/**
	 * Only a group named "lead", in any letter case, makes this display the lead.
	 */
	public static boolean isSyncLead() {
		return !Strings.isNullOrEmpty(syncGroup) && syncGroup.equalsIgnoreCase("lead");
	}

	public static boolean isSyncFollower() {
		// Any other non-empty group name makes this display a follower; a null or empty group is
		// neither lead nor follower.
		return !Strings.isNullOrEmpty(syncGroup) && !syncGroup.equalsIgnoreCase("lead");
	}

	public static boolean isAminoWithLegacyPlayer() {
		// True only on Amino hardware when the engine is neither exoplayer nor videoview, so the
		// "default" engine counts.
		return android.os.Build.MANUFACTURER.equalsIgnoreCase("Amino") && (!videoEngine.equalsIgnoreCase("exoplayer") && !videoEngine.equalsIgnoreCase("videoview"));
	}

	public static boolean isExoPlayerEngine(Context context) {
		boolean isDefaultEngine = videoEngine.equalsIgnoreCase("default");
		RemotePlayer helper = DeviceUtils.getHelper(context);
		boolean isPhilips = helper instanceof PhilipsDisplay;
		// && binds tighter than ||, so this means exactly "exoplayer" (case-sensitive), or
		// "default" in any case on a non-Philips helper.
		return videoEngine.equals("exoplayer") || isDefaultEngine && !isPhilips;
	}
}
