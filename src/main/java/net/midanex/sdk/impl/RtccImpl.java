/*
 * Acts as the process-wide engine singleton that drives a native real-time communication library
 * and turns its callbacks into events on Rtcc.eventBus(). initialize() checks permissions and
 * creates the one instance. The constructor sets up the native side and arms a 60 second init
 * timeout. The native side then reports progress through the jni_* callbacks, which move status
 * through INITIALIZING, CONNECTED, AUTHENTICATING and AUTHENTICATED, or end in destroy().
 * authenticate() is only accepted once CONNECTED has been reported. Calls, meeting points and
 * pending call options live in maps keyed by native ids, which disconnect() empties, while audio
 * routing is shared between the headset and Bluetooth receivers, setAudioRoute() and AudioModule.
 */
package net.midanex.sdk.impl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.midanex.sdk.Acd;
import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannel;
import net.midanex.sdk.Logger;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Presence;
import net.midanex.sdk.Roster;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;
import net.midanex.sdk.Stats;
import net.midanex.sdk.Utils;
import net.midanex.sdk.event.acd.AcdQueueEvent;
import net.midanex.sdk.event.acd.AcdReadyEvent;
import net.midanex.sdk.event.call.AudioRouteEvent;
import net.midanex.sdk.event.call.CreatedEvent;
import net.midanex.sdk.event.call.PointerEvent;
import net.midanex.sdk.event.datachannel.DataChannelAckEvent;
import net.midanex.sdk.event.datachannel.DataChannelInBandEvent;
import net.midanex.sdk.event.datachannel.DataChannelOutOfBandEvent;
import net.midanex.sdk.event.global.AuthenticatedEvent;
import net.midanex.sdk.event.global.ConnectedEvent;
import net.midanex.sdk.event.global.DataChannelEvent;
import net.midanex.sdk.event.global.EngineStatusEvent;
import net.midanex.sdk.event.global.RegistrationEvent;
import net.midanex.sdk.event.global.StatusEvent;
import net.midanex.sdk.event.meetingpoint.ErrorEvent;
import net.midanex.sdk.event.meetingpoint.LockModeEvent;
import net.midanex.sdk.event.meetingpoint.RequestEvent;
import net.midanex.sdk.event.presence.PresenceRequestEvent;
import net.midanex.sdk.event.presence.PresenceUpdateEvent;
import net.midanex.sdk.event.roster.RosterEvent;
import net.midanex.sdk.exception.RtccPermissionRequiredException;
import net.midanex.sdk.exception.RtccRuntimeException;

/**
 * The jni_* callbacks and the state-changing API methods are synchronized on the instance, so a
 * native callback and a caller thread never run inside them at the same time. wait() and
 * notifyAll() on the same monitor link setCurrentCall() with the video and share callbacks.
 */
public final class RtccImpl implements RtccEngine {

	/**
	 * Set by the constructor and cleared by the destroy() worker thread. It is volatile so that
	 * getInstance() and getStatus() on other threads see the latest value.
	 */
	private static volatile RtccImpl instance;
	protected static Logger   engineLog  = Logger.get(Logger.LoggerType.ENGINE);
	private static Logger     nativeLog  = Logger.get(Logger.LoggerType.NATIVE);
	/**
	 * initialize() throws unless every one of these is granted. BLUETOOTH is not in the set; it
	 * only gates the Bluetooth receiver and SCO handling.
	 */
	private static Set<String> requiredPermissions = new HashSet<>(Arrays.asList("android.permission.INTERNET", "android.permission.RECORD_AUDIO", "android.permission.CAMERA",
			"android.permission.MODIFY_AUDIO_SETTINGS"));
	/**
	 * Taken from deep-link query parameters in initialize(). getHapUrl() prefers the hap_host and
	 * hap_path extras over these values.
	 */
	private static String hapHost;
	private static String hapPath;

	private String appId;
	Context appContext;
	private Status status = Status.UNDEFINED;
	protected UserType userType;
	private boolean inBackground;

	/**
	 * Calls keyed by the native call id that jni_callCB receives. Entries are added on NEW_CALL
	 * and are all dropped by disconnect().
	 */
	private final SparseArray<CallImpl> calls = new SparseArray<CallImpl>();
	/**
	 * Meeting points keyed by meeting point id. They are added by getMeetingPoint(), by CREATED
	 * configs and by control messages for unknown ids, and removed on DELETED.
	 */
	protected final HashMap<String, MeetingPointImpl> meetingPoints = new HashMap<String, MeetingPointImpl>();

	protected final SparseArray<Bitmap> jni_videoBitmaps = new SparseArray<Bitmap>();
	protected Bitmap jni_screenShareBitmap;

	protected CallImpl currentCall;
	protected String displayName;

	/**
	 * Starting options stored by createCall() until a NEW_CALL arrives with the same key. The key
	 * is the contact uid, or the pin for six-digit users. A null value still marks the call as
	 * app-initiated.
	 */
	protected HashMap<String, Call.StartingOptions> pendingCallOptions = new HashMap<>();

	/**
	 * Calls disconnect() if no connection status arrives within 60 s of construction. Any status
	 * callback, or disconnect() itself, cancels it.
	 */
	private Timer initTimer;

	protected AudioManager audioManager;
	protected Call.AudioRoute audioRoute;
	/**
	 * Follows wired headset plug events, but only while neither Bluetooth A2DP nor SCO is active,
	 * so the wire never takes over a Bluetooth route.
	 */
	private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, final Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
				// The state extra is 0 for unplugged and 1 for plugged. A missing extra gives -1,
				// which falls to the empty default.
				switch (intent.getIntExtra("state", -1)) {
					case 0:
						engineLog.i("Wired Headset is unplugged");
						// Unplugging falls back to speaker only if the wired headset was the
						// active route.
						if (audioRoute == Call.AudioRoute.HEADSET && !audioManager.isBluetoothA2dpOn() && !audioManager.isBluetoothScoOn()) {
							setAudioRoute(Call.AudioRoute.SPEAKER);
						}
						break;
					case 1:
						engineLog.i("Wired Headset is plugged");
						if (audioRoute != Call.AudioRoute.HEADSET && !audioManager.isBluetoothA2dpOn() && !audioManager.isBluetoothScoOn()) {
							setAudioRoute(Call.AudioRoute.HEADSET);
						}
						break;
					default:
				}
			}
		}
	};
	/**
	 * True only between a completed native audio start and the following stop in AudioModule.
	 * updateAudioState() does nothing while it is false.
	 */
	private boolean       audioStarted;
	/**
	 * Set by bluetoothReceiver. updateAudioState() uses it to start SCO even when A2DP is off.
	 */
	protected boolean     bluetoothHeadsetConnected;
	/**
	 * Registered only when the BLUETOOTH permission is granted. destroy() makes the same check
	 * before unregistering, so the two calls stay paired.
	 */
	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice bluetoothDevice = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
			int prevState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", -1);
			int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);

			// Only connection state changes are handled. Connecting always switches to the headset
			// route, while disconnecting drops to speaker only when the headset route was active.
			switch (action) {
				case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
					switch (state) {
						case BluetoothHeadset.STATE_DISCONNECTED:
							engineLog.i("Bluetooth Headset disconnected from: " + (bluetoothDevice == null ? "" : (" device: " + bluetoothDevice.getName())));
							bluetoothHeadsetConnected = false;
							if (audioRoute == Call.AudioRoute.HEADSET) {
								setAudioRoute(Call.AudioRoute.SPEAKER);
							}
							break;
						case BluetoothHeadset.STATE_CONNECTED:
							engineLog.i("Bluetooth Headset connected to: " + (bluetoothDevice == null ? "" : (" device: " + bluetoothDevice.getName())));
							bluetoothHeadsetConnected = true;
							setAudioRoute(Call.AudioRoute.HEADSET);
							break;
						default:
							engineLog.i("Bluetooth Headset connection state changed from " + prevState + " to " + state);
					}
					break;
			}
		}
	};

	private final RosterImpl      rosterImpl;
	private final DataChannelImpl dataChannelImpl;
	private final PresenceImpl    presenceImpl;
	private final AcdImpl         acdImpl;
	private final UtilsImpl   utilsImpl;
	private final StatsImpl   statsImpl;
	private AudioModule audioModule;

	/**
	 * Presence results arrive one entry per callback. These maps gather each batch until its last
	 * index, with roster and non-roster batches kept apart.
	 */
	private Map<String, Integer> presenceStatuses = new HashMap<>();
	private Map<String, Integer> rosterPresenceStatuses = new HashMap<>();

	static {
		// Runs once when the class is first used, so the native library is loaded before any
		// native method can be called. A load failure is rethrown as RtccRuntimeException.
		try {
			engineLog.i("Loading Rtcc native library `%s` for process pid=%d", "Rtcc-6.3.5", android.os.Process.myPid());
			System.loadLibrary("Rtcc-6.3.5");
		} catch (UnsatisfiedLinkError e) {
			throw new RtccRuntimeException("Unable to load native library");
		}
	}

	public static RtccEngine getInstance() {
		return instance;
	}

	/**
	 * Reports UNDEFINED before initialize() and again after destroy() has cleared the instance.
	 */
	public static Status getStatus() {
		if (instance == null) {
			return Status.UNDEFINED;
		} else {
			return instance.status;
		}
	}

	/**
	 * Checks permissions, applies deep-link HAP overrides and creates the engine once. When an
	 * instance already exists, a later call only acts on new HAP parameters.
	 */
	public static synchronized void initialize(final String appId, Context context) {
		engineLog.d("initialize(appId=%s)", appId);

		if(context == null) {
			engineLog.e("context must not be null");
			return;
		}

		// All missing permissions are gathered before throwing, so the exception lists them
		// together, one per line.
		boolean failure = false;
		final StringBuilder missingPermissions = new StringBuilder();
		for (final String permission : requiredPermissions) {
			if (!hasPermission(context, permission)) {
				failure = true;
				missingPermissions.append("\n").append(permission);
			}
		}
		if (failure) {
			throw new RtccPermissionRequiredException("The RtccEngine requires the following permissions in your AndroidManifest.xml file:" + missingPermissions.toString());
		}

		// Only an Activity context carries a launching intent whose data URI can set hap_host,
		// hap_path and verbose. The statics are overwritten even when both parameters are absent,
		// which resets them to null.
		if (context instanceof Activity) {
			Uri data = ((Activity) context).getIntent().getData();
			if (data != null) {
				final String host = data.getQueryParameter("hap_host");
				final String path = data.getQueryParameter("hap_path");
				final boolean verbose = Boolean.valueOf(data.getQueryParameter("verbose"));
				RtccImpl.hapHost = host;
				RtccImpl.hapPath = path;
				// A new HAP cannot be applied to a running engine. The launch intent, with the
				// same data, is scheduled through AlarmManager 100 ms ahead, and then the process
				// is killed, so the next start initializes with the new values.
				if (!TextUtils.isEmpty(host) || !TextUtils.isEmpty(path)) {
					if (instance != null) {
						engineLog.w("Updating HAP, restarting application...");
						Intent newIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
						newIntent.setData(data);
						PendingIntent intent = PendingIntent.getActivity(context, 1111, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
						android.os.Process.killProcess(android.os.Process.myPid());
					} else {
						engineLog.d("Updating HAP: %s", getHapUrl());
						if (verbose) {
							Toast.makeText(context, "HAP: " + getHapUrl(), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
		// The constructor stores itself into instance, so no assignment is needed here.
		if (instance == null) {
			new RtccImpl(appId, context);
		}
	}

	/**
	 * Checks the grant recorded for the package. A null context counts as not granted.
	 */
	private static boolean hasPermission(final Context context, final String permission) {
		return context != null && context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Runs startup in a fixed order. It fires INITIALIZING, builds the helper modules, detects the
	 * audio route, registers the receivers and arms the init timeout. Only then does it publish
	 * the instance, call nInstall() and send device and app details to the native side.
	 */
	@SuppressLint("InlinedApi")
	private RtccImpl(final String appId, Context context) {
		engineLog.i("Initializing Rtcc SDK %s  with appId=%s", Rtcc.getVersionSDK(), appId);
		if(context == null) {
			nCallSendVideoFrameARGB(0, null, 0, 0);
		}
		this.appContext = context.getApplicationContext();
		status = Status.INITIALIZING;
		Rtcc.eventBus().fire(new EngineStatusEvent(status));
		this.appId = appId;
		this.rosterImpl = new RosterImpl(this);
		this.presenceImpl = new PresenceImpl(this);
		this.acdImpl = new AcdImpl(this);
		this.dataChannelImpl = new DataChannelImpl(this);
		this.utilsImpl = new UtilsImpl(this);
		this.statsImpl = new StatsImpl(this);

		// detect initial AudioRoute
		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		// Starts on the headset route if a wire, A2DP or SCO is already active, otherwise on
		// speaker. Speakerphone is set to match before any receiver event can arrive.
		audioRoute = audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn() ? Call.AudioRoute.HEADSET : Call.AudioRoute.SPEAKER;
		audioManager.setSpeakerphoneOn(audioRoute == Call.AudioRoute.SPEAKER);
		appContext.registerReceiver(headsetReceiver, new IntentFilter(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? AudioManager.ACTION_HEADSET_PLUG : Intent.ACTION_HEADSET_PLUG));
		audioModule = new AudioModule(this);
		if (hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
			appContext.registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED));
		}

		// Clears any earlier timer before arming a new 60 s one whose expiry calls disconnect().
		this.cancelInitTimeout();
		this.initTimer = new Timer();
		this.initTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				engineLog.e("Init timeout");
				RtccImpl.this.disconnect();
			}
		}, 60000);

		instance = this; // NOT safe, RtccImpl is not fully instantiated
		// Passes the SDK version parts, the build number and the current native logger level to
		// the native side.
		nInstall(6, 3, 5, "881", nativeLog.getLevel());

		String osVersion = Build.VERSION.RELEASE;
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// The device name is the model alone when the model already begins with the manufacturer,
		// otherwise manufacturer then model, so the manufacturer is not repeated.
		String name = model.startsWith(manufacturer) ? CommonUtils.capitalize(model) : CommonUtils.capitalize(manufacturer) + " " + model;
		String details = "6.3.5:881|939|" + CommonUtils.getVersionName(appContext) + ":" + CommonUtils.getVersionCode(appContext);
		nSetStartupDetails(osVersion, name, details);
		String data = context instanceof Activity ? ((Activity)context).getIntent().getDataString() : null;
		// The fixed HAP base is stripped so that only the host and path part is passed. With
		// neither override set, getHapUrl() ends in hub/, and that is what remains.
		nSetOssData(appContext.getPackageName(), data, getHapUrl().replace("https://hap{#}.voicehub.example/", ""));
		// Keeps the native log level in step with later changes to the native logger's level.
		nativeLog.setLoggerLevelListener(new Logger.LoggerLevelListener() {
			@Override
			public void onLoggerLevelChanged(Logger logger, Logger.LoggerLevel level) {
				nSetLoggerLevel(level.value);
			}
		});
	}

	private native void nInstall(int major, int minor, int revision, String sdk, int logLevel);
	private native void nSetStartupDetails(String platformVersion, String deviceModel, String appVersion);
	private native void nSetOssData(String packageName, String data, String domain);

	/**
	 * Rewraps token into a new UserType of the same subtype, so for six-digit and external users
	 * the token serves as the pin or uid. Any other type, including null, ends at the null check
	 * of the overload below.
	 */
	@Override public final synchronized void authenticate(Context context, String token, UserType type) {
		if(type instanceof UserType.Internal) {
			authenticate(UserType.internal(token));
		}
		else if(type instanceof UserType.SixDigits) {
			authenticate(UserType.sixDigits(token));
		}
		else if(type instanceof UserType.External) {
			authenticate(UserType.external(token));
		}
		else {
			authenticate(null);
		}
	}

	/**
	 * Only valid while status is CONNECTED. AUTHENTICATED and NETWORK_LOST are refused as already
	 * authenticated, and other states as not connected. Credentials are checked locally first;
	 * then status moves to AUTHENTICATING and the native result comes back through the connection
	 * status callbacks.
	 */
	@Override public final synchronized void authenticate(UserType userType) {
		if(status == Status.AUTHENTICATED || status == Status.NETWORK_LOST) {
			engineLog.e("Rtcc is already " + Status.AUTHENTICATED);
			return;
		}
		if(status != Status.CONNECTED) {
			engineLog.e("Rtcc needs to be " + Status.CONNECTED + " but is " + status);
			return;
		}
		if(userType == null) {
			engineLog.e("userType must not be null");
			return;
		}
		else if(userType instanceof UserType.Internal) {
			String error = null;
			String token = ((UserType.Internal)userType).token;
			if(TextUtils.isEmpty(token)) error = "token";
			if(error != null) {
				engineLog.e(error + " must not be empty");
				return;
			}
		}
		else if(userType instanceof UserType.SixDigits) {
			String error = null;
			String pin = ((UserType.SixDigits)userType).pin;
			// The pin must be exactly six digits: "123456" passes, while "12345" and "12a456" are
			// refused.
			if(TextUtils.isEmpty(pin) || !TextUtils.isDigitsOnly(pin) || pin.length() != 6) error = "pin must be 6 digits length";
			if(error != null) {
				engineLog.e(error);
				return;
			}
		}
		else if(userType instanceof UserType.External) {
			String error = null;
			String uid = ((UserType.External)userType).uid;
			if(TextUtils.isEmpty(uid)) error = "uid";
			if(error != null) {
				engineLog.e(error + " must not be empty");
				return;
			}
		}
		else {
			engineLog.e("`" + userType.getClass().getName() + "` class is invalid for a userType");
			return;
		}

		// device category sent to the server, chosen from the smallest screen width in dp
		DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
		// Example: 1080x1920 px at density 3.0 is 360x640 dp, with a smallest width of 360, so the
		// device counts as PHONE. Any smallest width of 600 dp or more gives TABLET.
		float widthDp = dm.widthPixels / dm.density;
		float heightDp = dm.heightPixels / dm.density;
		float smallestScreenWidthDp = Math.min(widthDp, heightDp);
		int deviceType;
		if (smallestScreenWidthDp >= 720) deviceType = CommonUtils.DeviceType.TABLET;
		else if (smallestScreenWidthDp >= 600) deviceType = CommonUtils.DeviceType.TABLET;
		else deviceType = CommonUtils.DeviceType.PHONE;

		// get installId
		int installId = 0;
		// A stored id of 0 counts as missing. A new id is drawn from 1 to 32768, because
		// nextInt(32768) gives 0 to 32767 and 1 is added. A saved id is therefore never 0 and
		// stays the same across launches.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
		if(preferences.contains("INSTALL_ID")) {
			installId = preferences.getInt("INSTALL_ID", 0);
		}
		if (installId == 0) {
			installId = new SecureRandom().nextInt(32768) + 1;
			preferences.edit().putInt("INSTALL_ID", installId).apply();
		}

		engineLog.d("authenticate(appId=%s, userType=%s, deviceType=%s, installId=%d)", appId, userType.toString(), CommonUtils.constantNameOrHex(deviceType, CommonUtils.DeviceType.class), installId);
		// Status and userType are set before the native call, so the login callbacks find the
		// pending user.
		status = Status.AUTHENTICATING;
		this.userType = userType;
		Rtcc.eventBus().fire(new EngineStatusEvent(status));
		if(userType instanceof UserType.Internal) {
			nAuthenticateInternal(appId, ((UserType.Internal) userType).token, deviceType, installId);
		}
		else if(userType instanceof UserType.SixDigits) {
			nAuthenticateSixDigits(appId, ((UserType.SixDigits) userType).pin, ((UserType.SixDigits)userType).suffix, deviceType, installId);
		}
		else if(userType instanceof UserType.External) {
			nAuthenticateExternal(appId, ((UserType.External) userType).uid, ((UserType.External)userType).suffix, deviceType, installId);
		}
	}

	private native void nAuthenticateInternal(String appId, String token, int deviceType, int installId);
	private native void nAuthenticateExternal(String appId, String uid, String suffix, int deviceType, int installId);
	private native void nAuthenticateSixDigits(String appId, String pin, String suffix, int deviceType, int installId);

	/**
	 * Empties calls, meeting points and pending options, then calls nDisconnect(). A second call
	 * while DISCONNECTING is ignored.
	 */
	@Override public final synchronized void disconnect() {
		engineLog.d("disconnect() from state: %s", status);
		if(status == Status.DISCONNECTING) {
			engineLog.e("Rtcc is already " + Status.DISCONNECTING);
			return;
		}

		this.cancelInitTimeout();

		// Computed before status changes. Only an AUTHENTICATED session waits for the native
		// DISCONNECTED report; in every other state destroy(false) runs at once.
		final boolean silent = status != Status.AUTHENTICATED;

		this.displayName = null;
		this.pendingCallOptions.clear();
		this.calls.clear();
		this.meetingPoints.clear();

		status = Status.DISCONNECTING;
		Rtcc.eventBus().fire(new EngineStatusEvent(status));
		nDisconnect();
		if (silent) {
			destroy(false);
		}
		// otherwise destroy(false) runs once the connection status callback reports the disconnection
	}

	private native void nDisconnect();

	/**
	 * Extras are held in Rtcc.extras and cleared by destroy(). getHapUrl() reads hap_host and
	 * hap_path from them, and downloadHap() stores ip there.
	 */
	@Override public final void putExtra(String k, Object v) {
		Rtcc.extras.put(k, v);
	}

	@Override public final Object getExtra(String k) {
		return Rtcc.extras.get(k);
	}

	protected final native int  nCallGetVideoFrame();
	protected final native int  nCallGetShareFrame();
	protected final native void nBrutalDisconnect();
	protected final native void nDestroy();
	protected final native void nSetLoggerLevel(int level);

	public final native void nCallSendVideoFrameARGB(int callId, Bitmap bitmap, int rotation, int screenOrientation);
	public final native void nCallSendVideoFrameYUV(int callId, byte[] bytes, int width, int height, int rotation);

	private static native void nStartAudio(int frequency, int frameLength);
	private static native void nStopAudio();

	private native void nVideoOverrideEncodingParameters(int maxFps, int maxBitrate, int resolutionDivider);
	private native void nVideoOverrideEncodingParametersAdvanced(int encoderComplexity, int encoderBitrate, int encoderAllocation);

	/**
	 * Releases Java-side state synchronously, then runs nDestroy() on a new thread. Only after
	 * nDestroy() returns does that thread clear instance, set UNDEFINED and, unless silent, fire
	 * ConnectedEvent CLOSED. Until then, getInstance() still returns this object.
	 */
	private void destroy(boolean silent) {
		engineLog.d("destroy(%b)", silent);
		Rtcc.extras.clear();
		appId = null;
		userType = null;
		if (appContext != null) {
			try {
				// Unregistering can throw, for example for a receiver that is not registered.
				// Failures are only logged, so the rest of the teardown still runs.
				appContext.unregisterReceiver(headsetReceiver);
			} catch (Exception e) {
				engineLog.e("Unable to unregister Headset Receiver", e);
			}
			try {
				if (hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
					appContext.unregisterReceiver(bluetoothReceiver);
				}
			} catch (Exception e) {
				engineLog.e("Unable to unregister Bluetooth Headset Receiver", e);
			}
			appContext = null;
		}
		audioModule = null;
		(new Thread(new Runnable() {
			@Override
			public void run() {
				nDestroy();
				instance = null;
				RtccImpl.this.status = Status.UNDEFINED;
				Rtcc.eventBus().fire(new EngineStatusEvent(RtccImpl.this.status));
				if(!silent) {
					Rtcc.eventBus().fire(new ConnectedEvent(ConnectedEvent.Error.CLOSED));
				}
			}
		})).start();
	}

	/**
	 * Returns the HAP text for the native side. The server with {#} replaced by 1 is tried first,
	 * and the one with 2 only if the first throws. Returns null when both fail.
	 */
	protected static String jni_getHap() {
		String url = getHapUrl();
		String hap1 = url.replace("{#}", "1");
		String hap2 = url.replace("{#}", "2");
		try{
			return downloadHap(hap1);
		}catch(Exception e){
			engineLog.e("Error downloadHap(%s) %s", hap1, e.getMessage());
			try{
				return downloadHap(hap2);
			}catch(Exception e1){
				engineLog.e("Error downloadHap(%s) %s", hap2, e1.getMessage());
			}
			return null;
		}
	}

	/**
	 * Extras override the deep-link statics. With no host and no path, the default hub path is
	 * used; a path alone is appended after hub; a host takes the place of hub. Example: host "x"
	 * and path "/y" give the base followed by x/y, and a trailing slash is added when missing.
	 */
	private static String getHapUrl() {
		String hapHost = Rtcc.extras.containsKey("hap_host") ? (String) Rtcc.extras.get("hap_host") : RtccImpl.hapHost;
		String hapPath = Rtcc.extras.containsKey("hap_path") ? (String) Rtcc.extras.get("hap_path") : RtccImpl.hapPath;
		String url;
		if (TextUtils.isEmpty(hapHost)) {
			if (TextUtils.isEmpty(hapPath)) url = "https://hap{#}.voicehub.example/hub";
			else url = "https://hap{#}.voicehub.example/hub" + hapPath;
		} else {
			if (TextUtils.isEmpty(hapPath)) url = "https://hap{#}.voicehub.example/" + hapHost;
			else url = "https://hap{#}.voicehub.example/" + hapHost + hapPath;
		}
		if(!url.endsWith("/")) {
			url = url + "/";
		}
		return url;
	}

	/**
	 * Performs a GET with a 15 s connect timeout and a 10 s read timeout, and joins the response
	 * lines without separators. When the body contains a local element with an addr attribute,
	 * that value is saved as the ip extra. The finally block closes the reader, stream and
	 * connection, and exceptions propagate to jni_getHap().
	 */
	private static String downloadHap(String url) throws Exception {
		engineLog.d("downloadHap(%s)", url);
		InputStream input = null;
		HttpURLConnection connection = null;
		InputStreamReader reader = null;
		BufferedReader buffer = null;
		StringBuilder builder = new StringBuilder();
		String result;
		try {
			connection = (HttpURLConnection) (new URL(url)).openConnection();
			connection.setReadTimeout(10000);
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			input = connection.getInputStream();
			reader = new InputStreamReader(input, "UTF-8");
			buffer = new BufferedReader(reader);
			String inputLine;
			while ((inputLine = buffer.readLine()) != null) {
				builder.append(inputLine);
			}
			result = builder.toString();
			String str = result == null ? null : result.replaceAll("\n", " ");
			engineLog.d(TextUtils.isEmpty(str) ? "Empty HAP" : str);
			if (!TextUtils.isEmpty(str)) {
				Pattern ptn = Pattern.compile("<local addr=\"(.*)\"/>");
				Matcher mch = ptn.matcher(str);
				if (mch.find())
					try {
						instance.putExtra("ip", mch.group(1));
					}
					catch (IllegalStateException e) {
						// no match group available, the local address is simply not stored
					}
			}
		}
		finally {
			if (buffer != null) buffer.close();
			if (reader != null) reader.close();
			if (input != null) input.close();
			if (connection != null) connection.disconnect();
		}
		return result;
	}

	/**
	 * Picks an IPv4 address for the native side: a wlan* interface wins over rmnet*, and within
	 * each kind the last address found is kept. Other interfaces are ignored, and the loopback
	 * address is returned when nothing matches or enumeration fails.
	 */
	protected static String jni_getLocalIp() {
		Inet4Address wlanAddress = null;
		Inet4Address mobileAddress = null;
		try {
			for (final Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				final NetworkInterface intf = en.nextElement();
				final String name = intf.getName();
				if (TextUtils.isEmpty(name)) continue;
				for (final Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					final InetAddress inetAddress = enumIpAddr.nextElement();
					if (inetAddress instanceof Inet4Address) {
						if (name.startsWith("wlan")) {
							wlanAddress = (Inet4Address) inetAddress;
						} else if (name.startsWith("rmnet")) {
							mobileAddress = (Inet4Address) inetAddress;
						}
					}
				}
			}
		} catch (SocketException e) {
			engineLog.e("getLocalIp()", e);
		}
		if (wlanAddress != null) {
			return wlanAddress.getHostAddress();
		} else if (mobileAddress != null) {
			return mobileAddress.getHostAddress();
		} else {
			return "127.0.0.1";
		}
	}

	/**
	 * The timer is cancelled once and set to null, so later calls do nothing.
	 */
	private void cancelInitTimeout() {
		if (initTimer != null) {
			initTimer.cancel();
			initTimer = null;
		}
	}

	// called from native
	protected final synchronized void jni_eventCB(int cmd, int param, String data) {
		// Dispatches global native events. Connection statuses go to eventCBConnectionStatus(). A
		// refused login returns to CONNECTED with no user, so authenticate() can be called again.
		// STATUS fires StatusEvent with data and with param != 0 as its flag.
		engineLog.d("eventCB(cmd=%s, param=%s, uid=%s)", CommonUtils.constantNameOrHex(cmd, CommonUtils.EventConstants.class), CommonUtils.constantNameOrHex(param, CommonUtils.EventConstants.ConnectionStatus.class), data);
		switch (cmd) {
		case CommonUtils.EventConstants.CONNECTION_STATUS:
			// param is a connection status
			eventCBConnectionStatus(param, data);
			break;
		case CommonUtils.EventConstants.LOGIN_REFUSED:
			// login refused
			Rtcc.eventBus().fire(new AuthenticatedEvent(AuthenticatedEvent.Error.BAD_CREDENTIALS));
			status = Status.CONNECTED;
			userType = null;
			Rtcc.eventBus().fire(new EngineStatusEvent(status));
			break;
		case CommonUtils.EventConstants.STATUS:
			Rtcc.eventBus().fire(new StatusEvent(data, param != 0));
			break;
		default:
			engineLog.e("eventCB: Unknown cmd %x", cmd);
			break;
		}
	}

	/**
	 * Any connection status ends the init timeout. DISCONNECTED is read against the current
	 * status: during INITIALIZING it is a network error followed by a silent teardown, and during
	 * AUTHENTICATING it falls back to CONNECTED. When AUTHENTICATED it becomes NETWORK_LOST, and
	 * during DISCONNECTING it completes the teardown that disconnect() started.
	 */
	private void eventCBConnectionStatus(int cmd, String data) {
		engineLog.d("%s -> %s (%s)", status, CommonUtils.constantNameOrHex(cmd, CommonUtils.EventConstants.ConnectionStatus.class), data);
		cancelInitTimeout();
		switch (cmd) {
			case CommonUtils.EventConstants.ConnectionStatus.DISCONNECTED:
				switch (status) {
				case INITIALIZING:
					Rtcc.eventBus().fire(new ConnectedEvent(ConnectedEvent.Error.NETWORK_ERROR));
					destroy(true);
					break;
				case AUTHENTICATING:
					status = Status.CONNECTED;
					this.userType = null;
					Rtcc.eventBus().fire(new EngineStatusEvent(status));
					Rtcc.eventBus().fire(new ConnectedEvent(ConnectedEvent.Error.NETWORK_ERROR));
					break;
				case AUTHENTICATED:
					status = Status.NETWORK_LOST;
					Rtcc.eventBus().fire(new EngineStatusEvent(status));
					Rtcc.eventBus().fire(new AuthenticatedEvent(AuthenticatedEvent.Error.NETWORK_LOST));
					break;
				case DISCONNECTING:
					destroy(false);
					break;
				default:
					break;
				}
				break;
			case CommonUtils.EventConstants.ConnectionStatus.AUTHENTICATION_ERROR:
				Rtcc.eventBus().fire(new AuthenticatedEvent(AuthenticatedEvent.Error.NETWORK_ERROR));
				break;
			case CommonUtils.EventConstants.ConnectionStatus.IGNORED:
				// do nothing
				break;
			// A failed or refused connection reports NETWORK_ERROR and then tears down, so
			// initialize() must run again before the engine can be used.
			case CommonUtils.EventConstants.ConnectionStatus.CONNECTION_FAILED:
			case CommonUtils.EventConstants.ConnectionStatus.CONNECTION_REFUSED:
				Rtcc.eventBus().fire(new ConnectedEvent(ConnectedEvent.Error.NETWORK_ERROR));
				destroy(true);
				break;
			case CommonUtils.EventConstants.ConnectionStatus.CONNECTED:
				status = Status.CONNECTED;
				Rtcc.eventBus().fire(new EngineStatusEvent(status));
				Rtcc.eventBus().fire(new ConnectedEvent(null));
				break;
			case CommonUtils.EventConstants.ConnectionStatus.AUTHENTICATED:
				// The status events fire only on the transition, so a repeated AUTHENTICATED
				// report only refreshes the display name. A report that arrives during
				// NETWORK_LOST does count as a transition and fires them.
				if (status != Status.AUTHENTICATED) {
					status = Status.AUTHENTICATED;
					Rtcc.eventBus().fire(new EngineStatusEvent(status));
					Rtcc.eventBus().fire(new AuthenticatedEvent(null));
				}
				// A non-empty name from the server replaces the local one. Otherwise, a name set
				// earlier through setDisplayName() is sent to the native side again.
				if (!TextUtils.isEmpty(data)) {
					displayName = data;
				}
				if (displayName != null) {
					nSetDisplayName(displayName);
				}
				break;
			case CommonUtils.EventConstants.ConnectionStatus.SIP_REFUSED:
				Rtcc.eventBus().fire(new AuthenticatedEvent(AuthenticatedEvent.Error.SIP_NOK));
				this.userType = null;
				status = Status.CONNECTED;
				Rtcc.eventBus().fire(new EngineStatusEvent(status));
				break;
			default:
				engineLog.e("eventCBConnectionStatus: Unknown connection status %x", cmd);
				break;
		}
	}

	// called from native
	protected final synchronized void jni_callCB(int cmd, int callId, int param, String sParam) {
		// Handles per-call native events. Status and SIP id updates apply only to known call ids,
		// and NEW_CALL builds and registers the CallImpl.
		engineLog.d("callCB(cmd=%s, callId=%d, iParam=%s, sParam=%s", CommonUtils.constantNameOrHex(cmd, CommonUtils.CallConstants.class), callId, CommonUtils.constantNameOrHex(param, CommonUtils.CallConstants.class), sParam);
		switch(cmd) {
		case CommonUtils.CallConstants.CALL_STATUS:
			// call status update
			CallImpl call = calls.get(callId);
			if (call != null) {
				call.setCallStatus(param);
			} break;
		case CommonUtils.CallConstants.CALL_DETAIL:
			// call detail update
			CallImpl detailedCall = calls.get(callId);
			if (detailedCall != null) {
				detailedCall.setSipId(sParam);
			} break;
		case CommonUtils.CallConstants.NEW_CALL:
			// new call
			String id = sParam;
			// For a six-digit user, the lookup key is the pin, the same key that createCall()
			// stored for such users.
			if (userType instanceof UserType.SixDigits && param == CommonUtils.CallConstants.SIX_DIGITS) {
				id = ((UserType.SixDigits)userType).pin;
			}
			Call.StartingOptions startingOptions = pendingCallOptions.get(id);
			// Checks containsKey rather than testing for null, because createCall() may store null
			// options. Such a call is still app-initiated and is started with plain START.
			boolean isAppInitiated = pendingCallOptions.containsKey(id);
			final CallImpl newCall = new CallImpl(this, callId, id, param, startingOptions, isAppInitiated);
			calls.put(callId, newCall);
			// A one-to-one call gets its remote party as participant 0, with the same id.
			// Conference participants come later through jni_conferenceCB.
			if(!newCall.isConference()) {
				newCall.participants.put(0, new ContactImpl(0, id, false, newCall));
			}
			Rtcc.eventBus().fire(new CreatedEvent(newCall));
			// The pending entry is consumed. An HD profile control, when requested, is always sent
			// before the start control. STARTNOVIDEO is chosen only when options exist and have
			// video disabled.
			if(isAppInitiated) {
				pendingCallOptions.remove(id);
				if (startingOptions != null && startingOptions.videoProfile == Call.VideoProfile.HD) {
					newCall.sendCallControl(CallImpl.CallControl.PROFILEHD);
				}
				newCall.sendCallControl(startingOptions != null && !startingOptions.videoEnabled ? CallImpl.CallControl.STARTNOVIDEO : CallImpl.CallControl.START);
			} break;
		default:
			engineLog.e("callCB: Unknown cmd %x", cmd);
			break;
		}
	}

	// called from native
	protected final synchronized void jni_audioCB(boolean isStart) {
		// Native start and stop requests are passed to AudioModule, which runs the native audio
		// calls on its own threads.
		engineLog.d("audioCB(start=%b)", isStart);
		if (isStart) {
			audioModule.onStart();
		} else {
			audioModule.onStop();
		}
	}

	// called from native
	protected final synchronized void jni_audioFrequencyCB(int audioFrequency) {
		// Frequency and frame length are only stored here. They are used by the next nStartAudio()
		// in AudioModule.onStart().
		engineLog.d("audioFrequencyCB(frequency=%d)", audioFrequency);
		audioModule.setFrequency(audioFrequency);
	}

	// called from native
	protected final synchronized void jni_audioFrameLengthCB(int audioFrameLength) {
		engineLog.d("audioFrameLengthCB(frameLength=%d)", audioFrameLength);
		audioModule.setFrameLength(audioFrameLength);
	}

	// called from native
	protected final synchronized void jni_videoCB(int cmd, int param) {
		engineLog.d("videoCB(cmd=%s, param=%s)", CommonUtils.constantNameOrHex(cmd, CommonUtils.CallConstants.class), CommonUtils.constantNameOrHex(param, CommonUtils.CallConstants.class));
		// A video event can arrive before the call is made current. wait() releases this monitor
		// for up to 2 s so that setCurrentCall() can run and call notifyAll(). If there is still
		// no current call after that, the event is dropped.
		if (currentCall == null) {
			synchronized (this) {
				try {
					this.wait(2000);
				} catch (InterruptedException e) {
					// do nothing
				}
				if (currentCall == null) {
					engineLog.e("Got video callback while no current call.");
					return;
				}
			}
		}
		switch (cmd) {
		case CommonUtils.CallConstants.VIDEO_PROFILE_CHANGED:
			// outgoing video resolution changed
			Call.VideoProfile profile = (param == CommonUtils.CallConstants.VIDEO_PROFILE_HD) ? Call.VideoProfile.HD : Call.VideoProfile.SD;
			currentCall.changeOutVideoProfile(profile);
			break;
		case CommonUtils.CallConstants.VIDEO_START:
			startStopVideo(true, param);
			break;
		case CommonUtils.CallConstants.VIDEO_STOP:
			startStopVideo(false, param);
			break;
		default:
			engineLog.e("videoCB: Unknown cmd %x", cmd);
			break;
		}
	}

	// called from native
	protected final synchronized void jni_shareCB(int cmd, int param) {
		engineLog.i("shareCB(cmd=%s, param=%s)", CommonUtils.constantNameOrHex(cmd, CommonUtils.CallConstants.class), CommonUtils.constantNameOrHex(param, VideoDirection.class));

		// Uses the same 2 s wait for setCurrentCall() as jni_videoCB, and drops the event if no
		// call became current.
		if (currentCall == null) {
			synchronized (this) {
				try {
					this.wait(2000);
				} catch (InterruptedException e) {
					// do nothing
				}
				if (currentCall == null) {
					engineLog.e("Got share callback while no current call.");
					return;
				}
			}
		}

		switch (cmd) {
		case CommonUtils.CallConstants.SHARE_START:
			startStopScreenShare(true, param);
			break;
		case CommonUtils.CallConstants.SHARE_STOP:
			startStopScreenShare(false, param);
			break;
		default:
			engineLog.e("shareCB: Unknown cmd %x", cmd);
			break;
		}
	}

	// called from native
	protected final synchronized void jni_conferenceCB(int cmd, int callId, Object data) {
		engineLog.d("conferenceCB(cmd=%s, callId=%s)", CommonUtils.constantNameOrHex(cmd, CommonUtils.CallConstants.class), callId);

		// Events for unknown call ids are dropped before data is cast.
		CallImpl call = this.calls.get(callId);
		if (call == null) {
			engineLog.e("The call doesn't exist");
			return;
		}

		// The runtime type of data follows cmd. ContactImpl[] replaces all participants, int[] is
		// the floor list of contact ids, and a single ContactImpl updates one participant.
		switch (cmd) {
		case CommonUtils.CallConstants.PARTICIPANTS:
			// replacing all participants in the call
			ContactImpl[] updatedContacts = (ContactImpl[]) data;
			call.updateParticipants(updatedContacts);
			break;
		case CommonUtils.CallConstants.FLOOR_LIST:
			// updating the floor list
			int[] cids = (int[]) data;
			call.updateFloorList(cids);
			break;
		case CommonUtils.CallConstants.PARTICIPANT:
			// updating one participant
			ContactImpl contact = (ContactImpl) data;
			call.updateParticipant(contact);
			break;
		default:
			engineLog.e("conferenceCB: Unknown cmd %x", cmd);
			break;
		}
	}

	// called from native
	protected final synchronized void jni_meetingpointCB(int cmd, int param, Object data) {
		// Handles meeting point CONFIG replies, which arrive in answer to create, fetch, update
		// and delete requests, and CONTROL messages for hosting, join requests and lock modes.
		// Both kinds fire meeting point events.
		engineLog.d("meetingpointCB(cmd=%s)", CommonUtils.constantNameOrHex(cmd, CommonUtils.MeetingPointConstants.class));
		switch (cmd) {
		case CommonUtils.MeetingPointConstants.CONFIG:
			engineLog.d("meetingpointCBConfig(param=%s)", CommonUtils.constantNameOrHex(param, MeetingPointConfigCommand.class));

			// Bit 0x80 marks a server error, and the low bits carry its code. Example: param 0x83
			// gives error 3, which is reported as an ErrorEvent without a meeting point.
			if ((param & 0x80) == 0x80) { // SERVER ERROR
				int error = param & ~0x80;
				engineLog.e(data + " --> " + CommonUtils.constantNameOrHex(error, MeetingPointConfigCommand.class));
				Rtcc.eventBus().fire(new ErrorEvent(null, CommonUtils.MeetingPointConstants.CONFIG, error, data == null ? null : data.toString()));
				return;
			}

			if (data == null) {
				engineLog.e("data is null");
				return;
			}

			MeetingPointImpl meetingPoint;
			// A CREATED url makes a new hosted meeting point stored under its id. Any other url or
			// details must match a meeting point already in the map.
			if (data instanceof MeetingPointUrl) {
				MeetingPointUrl url = (MeetingPointUrl) data;
				if (param == MeetingPointConfigCommand.CREATED) {
					meetingPoint = new MeetingPointImpl(this);
					meetingPoint.host = true;
					meetingPoint.applyUrl(url);
					meetingPoints.put(meetingPoint.meetingPointId, meetingPoint);
				} else {
					meetingPoint = meetingPoints.get(url.meetingPointId);
				}
			} else if (data instanceof MeetingPointDetails) {
				MeetingPointDetails details = (MeetingPointDetails) data;
				meetingPoint = meetingPoints.get(details.meetingPointId);
			} else {
				engineLog.e("data is of a wrong type: " + data.getClass().toString());
				return;
			}

			if (meetingPoint == null) {
				engineLog.e("meetingPoint is null");
				return;
			}

			// The command is read against the meeting point's state. CREATED and UPDATED store the
			// url and request details; URL only stores the url. DETAILS completes the pending
			// operation: it returns to IDLE and fires CREATED, DETAILS or UPDATED, according to
			// the state it leaves.
			switch (meetingPoint.state) {
			case IDLE:
				engineLog.e("Receiving meetingpoint config in IDLE -> %s", CommonUtils.constantNameOrHex(param, MeetingPointConfigCommand.class));
				break;
			case CREATING:
				switch (param) {
				case MeetingPointConfigCommand.CREATED:
					meetingPoint.applyUrl((MeetingPointUrl) data);
					meetingPoint.fetchDetails();
					break;
				case MeetingPointConfigCommand.URL:
					meetingPoint.applyUrl((MeetingPointUrl) data);
					break;
				case MeetingPointConfigCommand.DETAILS:
					meetingPoint.applyDetails((MeetingPointDetails) data);
					meetingPoint.state = MeetingPoint.State.IDLE;
					Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.CREATED));
					break;
				default:
					engineLog.e("wrong param %s in CREATING", CommonUtils.constantNameOrHex(param, MeetingPointConfigCommand.class));
				}
				break;
			case FETCHING:
				switch (param) {
				case MeetingPointConfigCommand.URL:
					meetingPoint.applyUrl((MeetingPointUrl) data);
					break;
				case MeetingPointConfigCommand.DETAILS:
					meetingPoint.applyDetails((MeetingPointDetails) data);
					meetingPoint.state = MeetingPoint.State.IDLE;
					Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.DETAILS));
					break;
				default:
					engineLog.e("wrong param %s in FETCHING", CommonUtils.constantNameOrHex(param, MeetingPointConfigCommand.class));
				}
				break;
			case UPDATING:
				switch (param) {
				case MeetingPointConfigCommand.UPDATED:
					meetingPoint.applyUrl((MeetingPointUrl) data);
					meetingPoint.fetchDetails();
					break;
				case MeetingPointConfigCommand.URL:
					meetingPoint.applyUrl((MeetingPointUrl) data);
					break;
				case MeetingPointConfigCommand.DETAILS:
					meetingPoint.applyDetails((MeetingPointDetails) data);
					meetingPoint.state = MeetingPoint.State.IDLE;
					Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.UPDATED));
					break;
				default:
					engineLog.e("wrong param %s in UPDATING", CommonUtils.constantNameOrHex(param, MeetingPointConfigCommand.class));
				}
				break;
			case DELETING:
				switch (param) {
				case MeetingPointConfigCommand.DELETED:
					// The entry is removed after the DELETED event fires, so a later
					// getMeetingPoint() with the same id creates a new IDLE one.
					meetingPoint.state = MeetingPoint.State.DELETED;
					Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.DELETED));
					meetingPoints.remove(meetingPoint.meetingPointId);
					break;
				default:
					engineLog.e("wrong param %s in DELETING", CommonUtils.constantNameOrHex(param, MeetingPointConfigCommand.class));
				}
				break;
			}
			break;
		case CommonUtils.MeetingPointConstants.CONTROL:
			engineLog.d("meetingpointCBControl(param=%s)", CommonUtils.constantNameOrHex(param, MeetingPointControlCommand.class));

			// Uses the same 0x80 error bit as CONFIG, with the remaining bits as the error code.
			if ((param & 0x80) == 0x80) { // SERVER ERROR
				int error = param & ~0x80;
				engineLog.e(data + " --> " + CommonUtils.constantNameOrHex(error, MeetingPointControlCommand.class));
				Rtcc.eventBus().fire(new ErrorEvent(null, CommonUtils.MeetingPointConstants.CONTROL, error, data == null ? null : data.toString()));
				return;
			}

			if (data == null) {
				engineLog.e("data is null");
				return;
			}

			if (data instanceof MeetingPointControl) {
				MeetingPointControl control = (MeetingPointControl) data;
				meetingPoint = meetingPoints.get(control.meetingPointId);
				// A control message for an unknown id creates a guest meeting point in IDLE, so
				// that requests and invitations for it can be reported.
				if (meetingPoint == null) {
					meetingPoint = new MeetingPointImpl(this);
					meetingPoint.host = false;
					meetingPoint.applyControl(control);
					meetingPoint.state = MeetingPoint.State.IDLE;
					meetingPoints.put(meetingPoint.meetingPointId, meetingPoint);
				}
				switch (param) {
				case MeetingPointControlCommand.HOSTED:
					meetingPoint.hosted = true;
					Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.HOSTED));
					break;
				case MeetingPointControlCommand.STOPPED:
					meetingPoint.hosted = false;
					Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.STOPPED));
					break;
				case MeetingPointControlCommand.JOINING:
					// The request is reported as JOINING when this side is the host, and as
					// PENDING otherwise.
					if (meetingPoint.host) {
						Rtcc.eventBus().fire(new RequestEvent(meetingPoint, RequestEvent.Type.JOINING, control.uid, control.displayName));
					}
					else {
						Rtcc.eventBus().fire(new RequestEvent(meetingPoint, RequestEvent.Type.PENDING, control.uid, control.displayName));
					}
					break;
				case MeetingPointControlCommand.ACCEPTED:
					Rtcc.eventBus().fire(new RequestEvent(meetingPoint, RequestEvent.Type.ACCEPTED, control.uid, control.displayName));
					break;
				case MeetingPointControlCommand.DENIED:
					Rtcc.eventBus().fire(new RequestEvent(meetingPoint, RequestEvent.Type.DENIED, control.uid, control.displayName));
					break;
				case MeetingPointControlCommand.CANCELLED:
					Rtcc.eventBus().fire(new RequestEvent(meetingPoint, RequestEvent.Type.CANCELLED, control.uid, control.displayName));
					break;
				case MeetingPointControlCommand.INVITED:
					Rtcc.eventBus().fire(new RequestEvent(meetingPoint, RequestEvent.Type.INVITED, control.uid, control.displayName));
					break;
				case MeetingPointControlCommand.LOCK:
					meetingPoint.mode = MeetingPoint.Mode.LOCK;
					Rtcc.eventBus().fire(new LockModeEvent(meetingPoint, MeetingPoint.Mode.LOCK));
					break;
				case MeetingPointControlCommand.AUTO_ACCEPT:
					meetingPoint.mode = MeetingPoint.Mode.AUTO_ACCEPT;
					Rtcc.eventBus().fire(new LockModeEvent(meetingPoint, MeetingPoint.Mode.AUTO_ACCEPT));
					break;
				case MeetingPointControlCommand.DEFAULT:
					meetingPoint.mode = MeetingPoint.Mode.DEFAULT;
					Rtcc.eventBus().fire(new LockModeEvent(meetingPoint, MeetingPoint.Mode.DEFAULT));
					break;
				}
			} else {
				engineLog.e("data is of a wrong type: " + data.getClass().toString());
			}
			break;
		default:
			engineLog.e("meetingpointCB: Unknown cmd %x", cmd);
			break;
		}
	}

	// called from native
	protected final synchronized void jni_dataChannelCB(int cmd, int param, String displayName, int senderId, byte[] data) {
		// Fires a generic DataChannelEvent with the sender and payload; cmd and param are only
		// logged.
		engineLog.d("dataChannelCB(cmd=%x, param=%x, senderDisplayName=%s senderId=%d)", cmd, param, displayName, senderId);

		Rtcc.eventBus().fire(new DataChannelEvent(displayName, senderId, data));
	}

	// called from native
	protected final synchronized void jni_inbandDataChannelCB(byte[] data) {
		// In-band data is dropped when there is no current call. Otherwise it goes to the
		// six-argument callback as an IN_BAND command.
		engineLog.d("inbandDataChannelCB(payload=%s)", data == null ? -1 : data.length);
		if (currentCall == null) {
			return;
		}
		jni_dataChannelCB(DataChannelCommand.IN_BAND, 0, 0, 0, null, data);
	}

	// called from native
	protected final synchronized void jni_pointerCB(float x, float y, int state) {
		engineLog.d("pointerCB(x=%.4f, y=%.4f, flag=%d)", x, y, state);

		// Pointer positions are reported only for the current call.
		if (currentCall == null) {
			return;
		}

		Rtcc.eventBus().fire(new PointerEvent(currentCall, x, y, state));
	}

	@Override public final void getStatus(String contact) {
		engineLog.d("DEPRECATED method! getStatus(uid=%s)", contact);

		if(contact == null) {
			engineLog.e("uid must not be null");
			return;
		}

		nGetStatus(contact);
	}

	private native void nGetStatus(String contact);

	@Override public final void createCall(String contact) {
		createCall(contact, null);
	}

	/**
	 * Does nothing until a user has been authenticated. The options are stored under the key that
	 * NEW_CALL will look up, then the native create call is chosen by user type and uidType. A
	 * six-digit user always calls its own pin and ignores contact.
	 */
	@Override public final synchronized void createCall(String contact, Call.StartingOptions options) {

		if(userType == null) return;

		if(userType instanceof UserType.SixDigits) {
			String pin = ((UserType.SixDigits)userType).pin;
			engineLog.d("createCall(pin=%s, options=%s)", pin, options);
			pendingCallOptions.put(pin, options);
			nCreateCallSixDigits(pin);
		}
		else {
			engineLog.d("createCall(uid=%s, options=%s)", contact, options);
			if(contact == null) {
				engineLog.e("uid must not be null");
				return;
			}
			pendingCallOptions.put(contact, options);
			// Without options, the uid is treated as internal. An unknown uidType is only logged,
			// and no native call is made.
			int uidType = options == null ? Call.StartingOptions.UID_TYPE_INTERNAL : options.uidType;
			switch (uidType) {
				case Call.StartingOptions.UID_TYPE_INTERNAL:
					nCreateCall(contact);
					break;
				case Call.StartingOptions.UID_TYPE_EXTERNAL:
					nCreateCallExternal(contact);
					break;
				default:
					engineLog.e("callType must be a valid value");
					break;
			}
		}
	}

	private native void nCreateCall(String contact);
	private native void nCreateCallExternal(String contact);
	private native void nCreateCallSixDigits(String pin);

	/**
	 * Both six-digit variants pass a null contact. The six-digit path ignores contact, but for any
	 * other user type the null is refused.
	 */
	@Override public final void createCallSixDigits() {
		createCall(null);
	}

	@Override public final void createCallSixDigits(Call.StartingOptions options) {
		createCall(null, options);
	}

	@Override
	public final void createMeetingPoint(MeetingPoint.Builder builder) {
		engineLog.d("createMeetingPoint(builder=%s)", builder);

		if(builder == null) {
			engineLog.e("builder must not be null");
			return;
		}

		int type;
		// Builder types map to the native codes 0, 1 and 2, and an unknown type sends nothing. The
		// reply arrives as a CONFIG CREATED callback in jni_meetingpointCB.
		switch(builder.getType()) {
			case PERMANENT: type = 0; break;
			case SCHEDULED: type = 1; break;
			case ADHOC: type = 2; break;
			default: return;
		}

		nMeetingPointCreate(type, builder.getTitle(), builder.getLocation(), builder.getStartTime(), builder.getEndTime());
	}

	private native void nMeetingPointCreate(int type, String title, String location, int start, int end);

	@Override public final MeetingPoint getMeetingPoint(String meetingPointId) {
		return getMeetingPoint(meetingPointId, false);
	}

	/**
	 * Returns the cached meeting point, or caches a new IDLE one. host is applied only when the
	 * entry is created, so an existing entry keeps its original role.
	 */
	@Override public final MeetingPoint getMeetingPoint(String meetingPointId, boolean host) {
		engineLog.d("getMeetingPoint(mpid=%s, asHost=%b)", meetingPointId, host);
		if(TextUtils.isEmpty(meetingPointId)) {
			engineLog.e("mpid must not be null nor empty!");
			return null;
		}
		MeetingPointImpl meetingPoint = meetingPoints.get(meetingPointId);
		if(meetingPoint == null) {
			meetingPoint = new MeetingPointImpl(this);
			meetingPoint.meetingPointId = meetingPointId;
			meetingPoint.host = host;
			meetingPoint.state = MeetingPoint.State.IDLE;
			meetingPoints.put(meetingPointId, meetingPoint);
		}
		return meetingPoint;
	}

	/**
	 * Returns null for unknown ids, which includes every call after disconnect() has emptied the
	 * map.
	 */
	@Override public final Call getCall(int callId) {
		return calls.get(callId);
	}

	@Override public final Call getCurrentCall() {
		return currentCall; // can be null
	}

	@Override public final String getDisplayName() {
		return displayName; // can be null
	}

	/**
	 * The name is kept locally so that eventCBConnectionStatus() can send it again whenever
	 * AUTHENTICATED is reported.
	 */
	@Override public final void setDisplayName(String displayName) {
		engineLog.d("setDisplayName(name=%s)", displayName);

		if(displayName == null) {
			engineLog.e("name must not be null");
			return;
		}

		this.displayName = displayName;
		nSetDisplayName(displayName);
	}

	private native void nSetDisplayName(String displayName);

	/**
	 * The flag blocks a repeated call. When a call is current, nBrutalDisconnect() follows
	 * nGoToBackground().
	 */
	@Override public final void goToBackground() {
		engineLog.d("goToBackground()");

		if(inBackground) {
			engineLog.e("Rtcc is already in background!");
			return;
		}

		inBackground = true;

		if(currentCall != null) {
			nGoToBackground();
			nBrutalDisconnect();
		}
		else {
			nGoToBackground();
		}
	}

	private native void nGoToBackground();

	/**
	 * Clears the flag set by goToBackground(). A call made while already in the foreground is only
	 * logged.
	 */
	@Override public final void goToForeground() {
		engineLog.d("goToForeground()");

		if(!inBackground) {
			engineLog.e("Rtcc is already in foreground!");
			return;
		}

		inBackground = false;
		nGoToForeground();
	}

	private native void nGoToForeground();

	@Override public final boolean isInBackground() {
		return inBackground;
	}

	@Override public final String getVersionFull(Context context) {
		return Rtcc.getVersionFull(context);
	}

	@Override public final void overrideEncodingParameters(int maxFramerate, int maxBitrate, int sizeDivider) {
		engineLog.d("overrideEncodingParameters(maxFps=%d, maxBitrate=%d, resolutionDivider=%d)", maxFramerate, maxBitrate, sizeDivider);
		nVideoOverrideEncodingParameters(maxFramerate, maxBitrate, sizeDivider);
	}

	@Override public final void overrideEncodingParametersAdvanced(int complexity, int bitrate, int allocation) {
		engineLog.d("overrideEncodingParametersAdvanced(encoderComplexity=%d, encoderBitrate=%d, encoderAllocation=%d)", complexity, bitrate, allocation);
		nVideoOverrideEncodingParametersAdvanced(complexity, bitrate, allocation);
	}

	/**
	 * The payload goes to dataChannelImpl.send() with 0 as its second argument. False is returned
	 * whatever the outcome.
	 */
	@Override public final boolean sendDataToContact(byte[] data, String contact) {
		engineLog.w("DEPRECATED method! sendDataToContact(data=%d, contact=%s)", (data == null ? -1 : data.length), contact);
		dataChannelImpl.send(data, 0, contact);
		return false;
	}

	/**
	 * Only logs. Nothing is sent, and false is returned.
	 */
	@Override public final boolean replyDataToContact(byte[] data, int contact) {
		engineLog.w("DEPRECATED method! nReplyDCMessage(data=%d, id=%d)", (data == null ? -1 : data.length), contact);
		return false;
	}

	@Override public final Roster roster() {
		return rosterImpl;
	}

	@Override public final Presence presence() {
		return presenceImpl;
	}

	@Override public final Acd acd() {
		return acdImpl;
	}

	@Override public final DataChannel dataChannel() {
		return dataChannelImpl;
	}

	@Override public final Utils utils() {
		return utilsImpl;
	}

	@Override
	public final Stats stats() {
		return statsImpl;
	}

	// Calling this forces the static initializer to run, which loads the native library.
	public static void warmUp() {
	}

	/**
	 * Wakes the video and share callbacks that wait up to 2 s for a current call.
	 */
	protected final void setCurrentCall(CallImpl call) {
		synchronized (this) {
			currentCall = call;
			this.notifyAll();
		}
	}

	// called from native
	protected final synchronized void jni_dataChannelCB(int cmd, int id, int flag, int sendId, String displayName, byte[] data) {
		engineLog.d("dataChannelCB(cmd=%s, id=%d, flag=%d, parameter=%d, uid=%s)", CommonUtils.constantNameOrHex(cmd, DataChannelCommand.class), id, flag, sendId,displayName);
		// Maps native data channel commands to typed events. Unknown commands fire nothing.
		switch (cmd) {
			case DataChannelCommand.OUT_OF_BAND:
				Rtcc.eventBus().fire(new DataChannelOutOfBandEvent(dataChannelImpl, id, displayName, data));
				break;
			case DataChannelCommand.ACK:
				Rtcc.eventBus().fire(new DataChannelAckEvent(id, flag, displayName));
				break;
			case DataChannelCommand.IN_BAND:
				Rtcc.eventBus().fire(new DataChannelInBandEvent(data));
				break;
		}
	}

	protected final synchronized void jni_userRegistrationCB(int cmd, int rosterLength) {
		engineLog.d("userRegistrationCB(status=%s, length=%d)", CommonUtils.constantNameOrHex(cmd, RegistrationStatus.class), rosterLength);
		// Unknown registration codes fire nothing.
		switch (cmd) {
			case RegistrationStatus.UNREGISTERED:
				Rtcc.eventBus().fire(new RegistrationEvent(RegistrationEvent.Status.UNREGISTERED, rosterLength));
				break;
			case RegistrationStatus.REGISTERED:
				Rtcc.eventBus().fire(new RegistrationEvent(RegistrationEvent.Status.REGISTERED, rosterLength));
				break;
			case RegistrationStatus.ALREADY_REGISTERED:
				Rtcc.eventBus().fire(new RegistrationEvent(RegistrationEvent.Status.ALREADY_REGISTERED, rosterLength));
				break;
		}
	}

	/**
	 * The ACD and roster callbacks pass their native values straight into events and change no
	 * engine state.
	 */
	protected final synchronized void jni_acdQueueCB(int index, int length) {
		engineLog.d("acdPositionCB(index=%d, length=%d)", index, length);
		Rtcc.eventBus().fire(new AcdQueueEvent(index, length));
	}

	protected final synchronized void jni_acdReadyCB(String uid) {
		engineLog.d("acdReadyCB(uid=%s)", uid);
		Rtcc.eventBus().fire(new AcdReadyEvent(uid));
	}

	protected final synchronized void jni_rosterCB(int delta, int size) {
		engineLog.d("rosterCB(delta=%d, rosterLength=%d)", delta, size);
		Rtcc.eventBus().fire(new RosterEvent(delta, size));
	}

	/**
	 * A positive length marks one entry of a batch. Entries are stored by uid until index equals
	 * length - 1; then the whole map is fired and emptied. Example: with length 3, the event fires
	 * on the call with index 2 and carries three uids. A length of 0 or less is a single live
	 * update.
	 */
	protected final synchronized void jni_presenceCB(int index, int value, int length, String uid, boolean isRoster) {
		engineLog.d("presenceCB(index=%d, value=%d, length=%d, uid=%s, isRoster=%b)", index, value, length, uid, isRoster);

		if (length > 0) {
			if (isRoster) {
				rosterPresenceStatuses.put(uid, value);
			} else {
				presenceStatuses.put(uid, value);
			}
			if (index == length - 1) {
				Rtcc.eventBus().fire(new PresenceRequestEvent(isRoster ? rosterPresenceStatuses : presenceStatuses, isRoster));
				if (isRoster) {
					rosterPresenceStatuses.clear();
				} else {
					presenceStatuses.clear();
				}
			}
		} else {
			Rtcc.eventBus().fire(new PresenceUpdateEvent(uid, value));
		}
	}

	/**
	 * BOTH updates sending and receiving; SEND or RECEIVE updates only that side.
	 */
	private void startStopVideo(boolean start, int direction) {
		engineLog.d("startStopVideo(isOn=%b, param=%s)", start, CommonUtils.constantNameOrHex(direction, VideoDirection.class));

		if (currentCall == null) {
			return;
		}

		if (direction == VideoDirection.SEND || direction == VideoDirection.BOTH) {
			currentCall.setSendingVideo(start);
		}
		if (direction == VideoDirection.RECEIVE || direction == VideoDirection.BOTH) {
			currentCall.setReceivingVideo(start);
		}
	}

	/**
	 * SEND toggles outgoing screen sharing and RECEIVE toggles incoming screen sharing on the
	 * current call.
	 */
	private void startStopScreenShare(boolean start, int direction) {
		engineLog.d("startStopScreenShare(isOn=%b, param=%s)", start, CommonUtils.constantNameOrHex(direction, VideoDirection.class));

		if (currentCall == null) {
			return;
		}

		if (direction == VideoDirection.BOTH) {
			engineLog.e("Screen Share in BOTH direction is not implemented yet");
			return;
		}
		if (direction == VideoDirection.SEND) {
			currentCall.setSendingScreenShare(start);
		}
		if (direction == VideoDirection.RECEIVE) {
			currentCall.setReceivingScreenShare(start);
		}
	}

	public final Call.AudioRoute getAudioRoute() {
		return audioRoute;
	}

	/**
	 * The route is stored even before audio starts, and AudioModule applies it once audio is
	 * running. AudioRouteEvent fires only when a call is current.
	 */
	protected final void setAudioRoute(Call.AudioRoute audioRoute) {
		this.audioRoute = audioRoute;
		this.updateAudioState();
		if (currentCall != null) {
			Rtcc.eventBus().fire(new AudioRouteEvent(currentCall, this.audioRoute));
		}
	}

	/**
	 * Applies audioRoute to the platform only while native audio runs. The headset route turns
	 * speakerphone off and, if A2DP is on or a Bluetooth headset is connected, starts SCO on a
	 * worker thread. Any other route stops SCO and turns speakerphone on only for SPEAKER.
	 */
	private void updateAudioState() {
		engineLog.d("updateAudioState() isStarted:" + audioStarted + " route: " + audioRoute + " A2dpOn: " + audioManager.isBluetoothA2dpOn() + " ScoOn: " + audioManager.isBluetoothScoOn());
		if (!audioStarted) return;
		if (audioRoute == Call.AudioRoute.HEADSET) {
			audioManager.setSpeakerphoneOn(false);
			if (audioManager.isBluetoothA2dpOn() || bluetoothHeadsetConnected) {
				engineLog.d("startBluetoothSco()");
				if (hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
					Thread bluetoothThread = new Thread(new Runnable() {
						private int retryCount = 0;
						private final RtccImpl rtcc = RtccImpl.this;

						@Override
						public void run() {
							// Makes up to 22 attempts one second apart. retryCount runs from 0 to
							// 21, and the loop breaks once SCO is on or the count passes 20.
							do {
								try {
									engineLog.d("startBluetoothSco() retry:" + retryCount);
									rtcc.audioManager.startBluetoothSco();
								} catch (Exception e) {
									e.printStackTrace();
								}
								if (rtcc.audioManager.isBluetoothScoOn() || retryCount > 20) {
									break;
								}
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								retryCount++;
							} while (true);
						}
					});
					bluetoothThread.setName("AsyncStartBluetoothScoThread");
					bluetoothThread.start();
				}
			}
		} else {
			engineLog.d("stopBluetoothSco()");
			if (hasPermission(appContext, Manifest.permission.BLUETOOTH)) {
				try {
					audioManager.stopBluetoothSco();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			if (audioRoute == Call.AudioRoute.SPEAKER) {
				audioManager.setSpeakerphoneOn(true);
			} else {
				audioManager.setSpeakerphoneOn(false);
			}
		}
	}

	/**
	 * Runs native audio start and stop as a four-state machine guarded by the AudioModule class
	 * lock. A stop that arrives while STARTING sets stopPending, and a start that arrives while
	 * STOPPING sets restartPending. The worker thread that finishes the running step then carries
	 * out the queued opposite step, so native start and stop never overlap.
	 */
	public static class AudioModule {
		private int frequency;
		private int frameLength;
		private AudioState state = AudioState.STOPPED;
		private boolean restartPending;
		private boolean stopPending;
		private final RtccImpl rtcc;
		private Thread startThread;
		private Thread stopThread;

		protected AudioModule(RtccImpl rtcc) {
			this.rtcc = rtcc;
		}

		public final void setFrameLength(int frameLength) {
			synchronized (AudioModule.class) {
				this.frameLength = frameLength;
			}
		}

		public final void setFrequency(int frequency) {
			synchronized (AudioModule.class) {
				this.frequency = frequency;
			}
		}

		/**
		 * From STOPPED, moves to STARTING and runs nStartAudio() on a new thread. STARTING and
		 * STARTED ignore the request, and STOPPING queues it.
		 */
		public final void onStart() {
			synchronized (AudioModule.class) {
				Log.d("AudioModule", "onStart()");
				switch (state) {
					case STOPPING:
						restartPending = true;
						break;
					case STARTING:
					case STARTED:
						Log.d("AudioModule", "already " + state);
						break;
					case STOPPED:
						state = AudioState.STARTING;
						startThread = new Thread(new Runnable() {
							@Override
							public void run() {
								RtccImpl.nStartAudio(frequency, frameLength);
								Log.d("AudioModule", "started");
								synchronized (AudioModule.class) {
									state = AudioState.STARTED;
									restartPending = false;
									startThread = null;
								}
								// audioStarted must be true before updateAudioState(), which
								// returns early otherwise. Focus is requested for the voice call
								// stream, and the communication mode is set only when that focus
								// is granted.
								rtcc.audioStarted = true;
								int audioFocus = rtcc.audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
								if (audioFocus != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
									engineLog.e("Unable to request Audio Focus: " + audioFocus);
								} else {
									rtcc.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
								}
								rtcc.updateAudioState();
								synchronized (AudioModule.class) {
									// A stop requested during startup runs now. The class lock is
									// reentrant, so calling onStop() while holding it is allowed.
									if (stopPending) onStop();
								}
							}
						});
						startThread.start();
						break;
				}
			}
		}

		/**
		 * Mirrors onStart(). STARTED moves to STOPPING and stops native audio on a new thread;
		 * STARTING queues the stop; STOPPING and STOPPED ignore it.
		 */
		public final void onStop() {
			synchronized (AudioModule.class) {
				Log.d("AudioModule", "onStop()");
				switch (state) {
					case STARTED:
						state = AudioState.STOPPING;
						stopThread = new Thread(new Runnable() {
							@Override
							public void run() {
								RtccImpl.nStopAudio();
								Log.d("AudioModule", "stopped");
								synchronized (AudioModule.class) {
									state = AudioState.STOPPED;
									stopPending = false;
									stopThread = null;
								}
								rtcc.audioStarted = false;
								// The audio mode goes back to normal and focus is abandoned only
								// after the native stop has returned.
								rtcc.audioManager.setMode(AudioManager.MODE_NORMAL);
								int abandonAudioResult = rtcc.audioManager.abandonAudioFocus(null);
								if (abandonAudioResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
									engineLog.e("Unable to abandon Audio Focus: " + abandonAudioResult);
								}
								rtcc.updateAudioState();
								synchronized (AudioModule.class) {
									// A start that arrived while stopping runs now, under the same
									// reentrant lock.
									if (restartPending) onStart();
								}
							}
						});
						stopThread.start();
						break;
					case STARTING:
						stopPending = true;
						break;
					case STOPPING:
					case STOPPED:
						Log.d("AudioModule", "already " + state);
						break;
				}
			}
		}

		/**
		 * STARTING and STOPPING cover the time the worker threads spend in the native start and
		 * stop calls.
		 */
		enum AudioState {
			STARTING, STARTED, STOPPING, STOPPED
		}
	}


}
