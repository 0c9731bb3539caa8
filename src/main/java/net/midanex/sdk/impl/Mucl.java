/*
 * Runs the SDK engine between the app and a native media library. The constructor fires
 * INITIALIZING, registers with HapServerConfig, installs the native side and starts a 60-second
 * init timeout. Public methods check their input and forward to native n* methods. The
 * synchronized *CB methods turn numeric codes into Rtcc event-bus events and update the shared
 * status, the call table and the meeting point map. Status moves from INITIALIZING through
 * CONNECTED and AUTHENTICATING to AUTHENTICATED, or to NETWORK_LOST and DISCONNECTING, and goes
 * back to UNDEFINED when destroy finishes on its own thread. A wired-headset receiver keeps the
 * audio route in step with plug events.
 */
package net.midanex.sdk.impl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.midanex.sdk.Call;
import net.midanex.sdk.DataChannel;
import net.midanex.sdk.Logger;
import net.midanex.sdk.MeetingPoint;
import net.midanex.sdk.Presence;
import net.midanex.sdk.Roster;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.RtccEngine;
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
import net.midanex.sdk.exception.RtccUnsupportedOperationException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Only the private constructor creates an instance, and only through create. All callback methods
 * synchronize on this instance, so native events are handled one at a time, and setCurrentCall can
 * wake the callbacks that wait for a call.
 */
public final class Mucl implements RtccEngine {
    /**
     * Gates authenticate and disconnect. It is written by the connection-status callbacks, by the
     * two public methods and by the background thread in destroy, and every change is announced
     * with an EngineStatusEvent.
     */
    private Status status = Status.UNDEFINED;
    /**
     * Maps native call ids to calls. callCB adds an entry when a call is created; the call,
     * conference and getCall lookups return null for an unknown id.
     */
    private final SparseArray<CallImpl> callsById = new SparseArray<CallImpl>();
    /**
     * Keyed by meeting point id. Entries are added by getMeetingPoint and by a config event with
     * param 1 carrying a URL, and removed when a DELETING meeting point reaches DELETED.
     */
    protected final HashMap<String, MeetingPointImpl> meetingPoints = new HashMap<String, MeetingPointImpl>();

    private String appId;
    /**
     * Holds the six-digit token from a SIX_DIGITS authenticate. It is the contact id of calls
     * created with param 65531, and createCallSixDigits refuses to run while it is null.
     */
    private String sixDigitsUid;
    /**
     * Kept so the name can be sent again to native each time an authenticated connection status
     * arrives. disconnect sets it back to null.
     */
    protected String displayName;
    /**
     * Only goToBackground and goToForeground change this flag, and each refuses to repeat its own
     * transition.
     */
    private boolean inBackground;
    /**
     * Set only by the constructor. Any connection-status callback cancels it, and so does
     * disconnect, so it fires only if nothing arrives for 60 seconds.
     */
    private Timer timeoutTimer;

    protected static Logger log = Logger.get(Logger.LoggerType.ENGINE);
    private static Logger nativeLog = Logger.get(Logger.LoggerType.NATIVE);
    /**
     * A key here, even one mapped to null, marks the next call created for that contact to be
     * started right away. createCall("u1") stores u1→null, and callCB later finds
     * containsKey("u1") true with null options.
     */
    protected HashMap<String, Call.StartingOptions> startingOptions = new HashMap<String, Call.StartingOptions>();
    /**
     * Changed through setCurrentCall, which also wakes video and share callbacks that are waiting
     * for a call.
     */
    protected CallImpl currentCall;

    protected AudioManager audioManager;
    protected Call.AudioRoute audioRoute;
    private Context appContext;
    /**
     * Reacts only to headset-plug broadcasts. A state of 0 turns the speakerphone on and 1 turns
     * it off. A missing extra reads as -1 and, like any other value, matches no case and changes
     * nothing. An AudioRouteEvent is fired only while a current call exists.
     */
    private BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AudioManager.ACTION_HEADSET_PLUG)) {
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        log.i("Wired Headset is unplugged");
                        audioManager.setSpeakerphoneOn(true);

                        audioRoute = Call.AudioRoute.SPEAKER;
                        if (currentCall != null) {
                            Rtcc.eventBus().fire(new AudioRouteEvent(currentCall, audioRoute));
                        }
                        break;
                    case 1:
                        log.i("Wired Headset is plugged");
                        audioManager.setSpeakerphoneOn(false);

                        audioRoute = Call.AudioRoute.HEADSET;
                        if (currentCall != null) {
                            Rtcc.eventBus().fire(new AudioRouteEvent(currentCall, audioRoute));
                        }
                        break;
                }
            }
        }
    };

    /**
     * Gives package classes the status without the synchronized public methods.
     */
    protected final Status getEngineStatus() {
        return status;
    }

    /**
     * The new instance is not kept here; the constructor passes itself to
     * HapServerConfig.setEngine.
     */
    protected static void create(String appId, final Context context) {
        new Mucl(appId, context);
    }

    private final RosterImpl       roster;              // never null
    private final DataChannelImpl  dataChannel;         // never null
    private final PresenceImpl     presence;            // never null
    /**
     * Collects one presence batch for non-roster requests in presenceCB until the last index
     * arrives. The roster map below is kept apart so the two kinds of batch never mix.
     */
    private Map<String, Integer> presenceStatuses = new HashMap<String, Integer>();
    private Map<String, Integer> rosterPresenceStatuses = new HashMap<String, Integer>();
    protected Bitmap screenShareBitmap;
    protected SparseArray<Bitmap> videoBitmaps = new SparseArray<Bitmap>();

    /**
     * The order matters: INITIALIZING is announced first, and the roster, presence and
     * data-channel helpers exist before any native call, so callbacks that arrive during nInstall
     * find them set.
     */
    private Mucl(String appId, final Context context) {
        log.i("Initializing Rtcc SDK %s  with appId=%s", Rtcc.getVersionSDK(), appId);
        status = Status.INITIALIZING;
        Rtcc.eventBus().fire(new EngineStatusEvent(status));
        this.appId = appId;

        this.roster = new RosterImpl(this);
        this.presence = new PresenceImpl(this);
        this.dataChannel = new DataChannelImpl(this);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The first route comes from the current headset state. setAudioRoute also sets the
        // speakerphone, so audio starts in step with the hardware.
        setAudioRoute(audioManager.isWiredHeadsetOn() ? Call.AudioRoute.HEADSET : Call.AudioRoute.SPEAKER);
        // Registered on the application context, so the receiver is not bound to the lifetime of a
        // passed Activity; destroy unregisters it.
        appContext = context.getApplicationContext();
        appContext.registerReceiver(headsetReceiver, new IntentFilter(AudioManager.ACTION_HEADSET_PLUG));

        final Mucl mucl = this;
        // The Timer runs its task on its own thread. If no connection-status callback cancels it
        // within 60000 ms, it logs and calls the synchronized disconnect, which tears down at once
        // because the status is not AUTHENTICATED.
        mucl.cancelTimeout();
        mucl.timeoutTimer = new Timer();
        mucl.timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mucl.log.e("Init timeout");
                mucl.disconnect();
            }
        }, 60000);

        // The engine is registered before nInstall; destroy clears this registration.
        HapServerConfig.setEngine(this);
        // The current native log level is passed at install time; the listener registered below
        // forwards later changes.
        nInstall(5, 4, 730, nativeLog.getLevel());
        String osVersion = Build.VERSION.RELEASE;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already starts with the manufacturer name, only the model is used. For
        // maker "maker" and model "M1" the name is capitalize("maker") + " M1"; for model "maker
        // M1" it is capitalize("maker M1").
        String deviceName = model.startsWith(manufacturer) ? CommandNames.capitalize(model) : CommandNames.capitalize(manufacturer) + " " + model;
        // Runs after nInstall, so the native version query comes after installation.
        String versionFull = getVersionFull(context);
        nSetStartupDetails(osVersion, deviceName, versionFull);
        String packageName = context.getPackageName();
        // Only an Activity gives launch-intent data; an application or service context sends null.
        String data = (context instanceof Activity) ? (((Activity) context).getIntent().getDataString()) : null;
        // Every occurrence of the template prefix is removed and only the rest is sent; a URL
        // without that prefix is sent unchanged.
        nSetOssData(packageName, data, HapServerConfig.getHapUrl().replace("http://hap{#}.service.example/", ""));
        nativeLog.setLoggerLevelListener(new Logger.LoggerLevelListener() {
            @Override
            public void onLoggerLevelChanged(Logger logger, Logger.LoggerLevel loggerLevel) {
                mucl.nSetLoggerLevel(loggerLevel.value);
            }
        });
    }

    @Override
    public final synchronized void authenticate(Context context, String token, UserType userType) {
        if (context == null) {
            log.e("context must not be null");
            return;
        }
        if (token == null) {
            log.e("token must not be null");
            return;
        }
        if (userType == UserType.SIX_DIGITS) {
            if (token.length() != 6) {
                log.e("token must be of length 6 when using SIX_DIGITS");
                return;
            }
            if (!TextUtils.isDigitsOnly(token)) {
                log.e("token must be digits only when using SIX_DIGITS");
                return;
            }
        }
        if (userType == null) {
            log.e("userType must not be null");
            return;
        }
        if (status == Status.AUTHENTICATED || status == Status.NETWORK_LOST) {
            log.e("Rtcc is already " + Status.AUTHENTICATED);
            return;
        }
        if (status != Status.CONNECTED) {
            log.e("Rtcc needs to be " + Status.CONNECTED + " but is " + status);
            return;
        }

        // Both values are worked out on each call. The install id is stored in preferences, so it
        // stays the same across calls and restarts.
        final int deviceType = computeDeviceType(context);
        final int installId = computeInstallId(context);

        // The token is replaced by a mask so the log never holds it.
        log.d("authenticate(appId=%s, token=%s, userType=%s, deviceType=%s, installId=%d)",
                appId, "***", userType, CommandNames.nameOf(deviceType, CommandNames.DeviceTypes.class), installId);

        status = Status.AUTHENTICATING;
        Rtcc.eventBus().fire(new EngineStatusEvent(status));
        // Only a SIX_DIGITS login overwrites the stored uid; other user types leave an earlier
        // value in place.
        if (userType == UserType.SIX_DIGITS) {
            this.sixDigitsUid = token;
        }

        // INTERNAL is sent as 0, EXTERNAL as 1 and SIX_DIGITS as 6. The value -1 would be sent
        // only for a user type not listed in the switch.
        int userTypeToSend = -1;
        switch (userType) {
            case INTERNAL:
                userTypeToSend = 0;
                break;
            case EXTERNAL:
                userTypeToSend = 1;
                break;
            case SIX_DIGITS:
                userTypeToSend = 6;
                break;
        }
        nAuthenticate(appId, token, userTypeToSend, deviceType, installId);
    }

    @Override
    public final synchronized void disconnect() {
        log.d("disconnect() from state: %s", status);
        if (status == Status.DISCONNECTING) {
            log.e("Rtcc is already " + Status.DISCONNECTING);
            return;
        }
        cancelTimeout();
        // Captured before status becomes DISCONNECTING. From AUTHENTICATED, teardown waits until
        // the connection-status event reaches the DISCONNECTING branch, which calls
        // destroy(false). From any other state, teardown starts right away.
        boolean disconnectIntoDisconnect = status != Status.AUTHENTICATED;
        // Clearing pending starting options means a call created later for those contacts is not
        // started automatically.
        displayName = null;
        startingOptions.clear();
        status = Status.DISCONNECTING;
        Rtcc.eventBus().fire(new EngineStatusEvent(status));
        nDisconnect();
        if (disconnectIntoDisconnect) {
            destroy(false);
        }
    }
    /**
     * The receiver is unregistered on the calling thread, and appContext is set to null so a
     * second destroy skips it. notifyClosed=false makes the thread fire ConnectedEvent CLOSED
     * after the engine is torn down. The network-error paths pass true because they have already
     * fired an error event.
     */
    private void destroy(final boolean notifyClosed) {
        log.d("destroy(%b)", notifyClosed);
        if (appContext != null) {
            appContext.unregisterReceiver(headsetReceiver);
            appContext = null;
        }
        // Runs on a new thread, so a synchronized callback that calls destroy returns without
        // waiting for nDestroy. The status goes back to UNDEFINED and the engine registration is
        // cleared only after nDestroy returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                nDestroy();
                status = Status.UNDEFINED;
                HapServerConfig.setEngine(null);
                Rtcc.eventBus().fire(new EngineStatusEvent(status));
                if (!notifyClosed) {
                    Rtcc.eventBus().fire(new ConnectedEvent(ConnectedEvent.Error.CLOSED));
                }
            }
        }).start();
    }
    protected final String download() {
        String url = HapServerConfig.getHapUrl();
        String hap1 = url.replace("{#}", "1");
        String hap2 = url.replace("{#}", "2");
        try {
            return downloadHap(hap1);
        } catch (IOException e) {
            log.e("Error downloadHap(%s) %s", hap1, e.getMessage());
            try {
                return downloadHap(hap2);
            } catch (IOException e2) {
                log.e("Error downloadHap(%s) %s", hap2, e2.getMessage());
                return null;
            }
        }
    }
    /**
     * A new client is made for each call, and its connection manager is shut down in finally, even
     * on failure. BasicResponseHandler throws an IOException subclass for HTTP statuses of 300 and
     * above, so error replies also lead download to the second host.
     */
    private static String downloadHap(String url) throws IOException {
        log.d("downloadHap(%s)", url);
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(url);
        ResponseHandler<String> handler = new BasicResponseHandler();
        String response;
        try {
            response = httpClient.execute(httpGet, handler);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        // Newlines are replaced so the whole response fits on one log line.
        log.d(response == null ? "" : response.replaceAll("\n", " "));
        return response;
    }
    /**
     * Can be called again at any time; after the first call the field is null and later calls do
     * nothing.
     */
    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }
    /**
     * Dispatches by cmd. 4608 reports bad credentials and puts the status back to CONNECTED, which
     * is the only state authenticate accepts, so the app can try again. 5376 fires a StatusEvent
     * whose flag is true for any non-zero param. Unknown commands are logged in hex.
     */
    protected final synchronized void eventCB(int cmd, int param, String uid) {
        log.d("eventCB(cmd=%s, param=%s, uid=%s)",
                CommandNames.nameOf(cmd, CommandNames.ClientEvents.class), CommandNames.nameOf(param, CommandNames.ClientEvents.ConnectionStatus.class), uid);
        switch (cmd) {
            case 4352:
                eventCBConnectionStatus(param);
                break;
            case 4608:
                Rtcc.eventBus().fire(new AuthenticatedEvent(AuthenticatedEvent.Error.BAD_CREDENTIALS));
                status = Status.CONNECTED;
                Rtcc.eventBus().fire(new EngineStatusEvent(status));
                break;
            case 5376:
                Rtcc.eventBus().fire(new StatusEvent(uid, param != 0));
                break;
            default:
                log.e("eventCB: Unknown cmd %x", cmd);
                break;
        }
    }
    /**
     * The init timeout is cancelled for every code, unknown ones included, before the switch.
     */
    private void eventCBConnectionStatus(int param) {
        log.d("%s -> %s", status, CommandNames.nameOf(param, CommandNames.ClientEvents.ConnectionStatus.class));
        cancelTimeout();
        switch (param) {
            // This code is ignored; the cancel above is its only effect.
            case 4448:
                return;
            case 4544:
                // Only the first arrival sets AUTHENTICATED and fires the events. The display name
                // is sent again on every arrival, so a name set earlier is applied after each
                // reconnection.
                if (status != Status.AUTHENTICATED) {
                    status = Status.AUTHENTICATED;
                    Rtcc.eventBus().fire(new EngineStatusEvent(status));
                    Rtcc.eventBus().fire(new AuthenticatedEvent(null));
                }
                if (displayName != null) {
                    nSetDisplayName(displayName);
                }
                return;
            case 4368:
                // What this code does depends on the status. INITIALIZING reports a network error
                // and tears down. AUTHENTICATING falls back to CONNECTED. AUTHENTICATED becomes
                // NETWORK_LOST. DISCONNECTING finishes a disconnect that started from
                // AUTHENTICATED. Any other status ignores it.
                switch (status) {
                    case INITIALIZING:
                        Rtcc.eventBus().fire(new ConnectedEvent(ConnectedEvent.Error.NETWORK_ERROR));
                        destroy(true);
                        return;
                    case AUTHENTICATING:
                        status = Status.CONNECTED;
                        Rtcc.eventBus().fire(new EngineStatusEvent(status));
                        Rtcc.eventBus().fire(new ConnectedEvent(ConnectedEvent.Error.NETWORK_ERROR));
                        return;
                    case AUTHENTICATED:
                        status = Status.NETWORK_LOST;
                        Rtcc.eventBus().fire(new EngineStatusEvent(status));
                        Rtcc.eventBus().fire(new AuthenticatedEvent(AuthenticatedEvent.Error.NETWORK_LOST));
                        return;
                    case DISCONNECTING:
                        destroy(false);
                        return;
                    default:
                        return;
                }
            case 4545:
                // After the SIP failure the status goes back to CONNECTED, so authenticate can be
                // called again.
                Rtcc.eventBus().fire(new AuthenticatedEvent(AuthenticatedEvent.Error.SIP_NOK));
                status = Status.CONNECTED;
                Rtcc.eventBus().fire(new EngineStatusEvent(status));
                return;
            case 4432:
                // Only fires the error; the status stays as it is.
                Rtcc.eventBus().fire(new AuthenticatedEvent(AuthenticatedEvent.Error.NETWORK_ERROR));
                return;
            case 4515:
            case 4516:
                Rtcc.eventBus().fire(new ConnectedEvent(ConnectedEvent.Error.NETWORK_ERROR));
                // The error event has already fired, so destroy is told not to add CLOSED.
                destroy(true);
                return;
            case 4519:
                // The ConnectedEvent carries no error, unlike the failure branches.
                status = Status.CONNECTED;
                Rtcc.eventBus().fire(new EngineStatusEvent(status));
                Rtcc.eventBus().fire(new ConnectedEvent(null));
                return;
            default:
                log.e("eventCBConnectionStatus: Unknown connection status %x", param);
                return;
        }
    }
    /**
     * 24832 creates a call. Param 65531 takes the contact id from the stored six-digit uid rather
     * than from sParam. The call is registered and announced, and is then started only if
     * createCall or createCallSixDigits left a starting-options key for that contact. 28928 and
     * 29440 are passed to an existing call, and unknown call ids are ignored.
     */
    protected final synchronized void callCB(int cmd, int callId, int param, String sParam) {
        log.d("callCB(cmd=%s, callId=%d, iParam=%s, sParam=%s",
                CommandNames.nameOf(cmd, CommandNames.CallEvents.class), callId, CommandNames.nameOf(param, CommandNames.CallEvents.class), sParam);
        switch (cmd) {
            case 24832: {
                String contactId;
                if (param == 65531) {
                    contactId = sixDigitsUid;
                }
                else {
                	contactId = sParam;
                }
                final CallImpl call;
                final Call.StartingOptions options = startingOptions.get(contactId);
                boolean autoAccept = startingOptions.containsKey(contactId);
                call = new CallImpl(this, callId, contactId, param, options, autoAccept);
                callsById.put(callId, call);
                // A one-to-one call gets its remote contact at index 0 here; a conference call
                // gets its contacts later through conferenceCB.
                if (!call.isConference()) {
                    call.contacts.put(0, new ContactImpl(0, contactId, false, call));
                }
                // CreatedEvent fires before any start action, so listeners see the call before it
                // starts.
                Rtcc.eventBus().fire(new CreatedEvent(call));
                if (autoAccept) {
                    // The key is removed so a later call with the same contact does not start on
                    // its own.
                    startingOptions.remove(contactId);

                    // With an HD profile the PROFILEHD action runs before START. Options with
                    // videoEnabled false use STARTNOVIDEO; null options use a plain START.
                    if (options != null && options.videoProfile == Call.VideoProfile.HD) {
                        call.performAction(CallImpl.Action.PROFILEHD);
                    }
                    call.performAction(options != null && !options.videoEnabled ? CallImpl.Action.STARTNOVIDEO : CallImpl.Action.START);
                }
                break;
            }
            case 28928: {
                final CallImpl call = callsById.get(callId);
                if (call != null) {
                    call.updateStatus(param);
                }
                break;
            }
            case 29440: {
                final CallImpl call = callsById.get(callId);
                if (call != null) {
                    call.handleStringEvent(sParam);
                }
                break;
            }
            default:
                log.e("callCB: Unknown cmd %x", cmd);
                break;
        }
    }
    /**
     * If no call is current yet, this waits up to 2 seconds. Because the method is synchronized,
     * wait releases the monitor, so setCurrentCall can run and its notifyAll wakes this thread. An
     * interrupt only ends the wait early. Commands 37424 and 37440 start and stop video; 37392
     * sets HD only for param 41219 and SD for any other value.
     */
    protected final synchronized void videoCB(int cmd, int param) {
        log.d("videoCB(cmd=%s, param=%s)",
                CommandNames.nameOf(cmd, CommandNames.CallEvents.class), CommandNames.nameOf(param, CommandNames.CallEvents.class));
        if (currentCall == null) {
            synchronized (this) {
                try {
                    wait(2000);
                } catch (InterruptedException e) {
                }
            }
            if (currentCall == null) {
                log.e("Got video callback while no current call.");
                return;
            }
        }
        switch (cmd) {
            case 37424:
                startStopVideo(true, param);
                break;
            case 37440:
                startStopVideo(false, param);
                break;
            // Profile
            case 37392:
                currentCall.setVideoProfile(param == 41219 ? Call.VideoProfile.HD : Call.VideoProfile.SD);
                break;
            default:
                log.e("videoCB: Unknown cmd %x", cmd);
        }
    }
    /**
     * Waits for a current call in the same way as videoCB, then hands 37635 and 37636 to
     * startStopScreenShare as start and stop.
     */
    protected final synchronized void shareCB(int cmd, int param) {
        log.i("shareCB(cmd=%s, param=%s)",
                CommandNames.nameOf(cmd, CommandNames.CallEvents.class), CommandNames.nameOf(param, VideoParams.class));
        if (currentCall == null) {
            synchronized (this) {
                try {
                    wait(2000);
                } catch (InterruptedException e) {
                }
            }
            if (currentCall == null) {
                log.e("Got share callback while no current call.");
                return;
            }
        }
        switch (cmd) {
            case 37635:
                startStopScreenShare(true, param);
                break;
            case 37636:
                startStopScreenShare(false, param);
                break;
            default:
                log.e("shareCB: Unknown cmd %x", cmd);
        }
    }
    /**
     * The type of data depends on cmd: an int array for 29184, a ContactImpl array for 29185 and
     * one ContactImpl for 29186. Events for an unknown call id are logged and dropped.
     */
    protected final synchronized void conferenceCB(int cmd, int callId, Object data) {
        log.d("conferenceCB(cmd=%s, callId=%s)",
                CommandNames.nameOf(cmd, CommandNames.CallEvents.class), callId);
        CallImpl call = callsById.get(callId);
        if (call == null) {
            log.e("The call doesn't exist");
            return;
        }

        switch (cmd) {
            case 29184:
                call.updateParticipants((int[]) data);
                break;
            case 29185:
                call.addContacts((ContactImpl[]) data);
                break;
            case 29186:
                call.updateContact((ContactImpl) data);
                break;
            default:
                log.e("conferenceCB: Unknown cmd %x", cmd);
                break;
        }
    }
    /**
     * Config events go to the create, fetch, update and delete state machine; control events go to
     * hosting, lock-mode and request notifications.
     */
    protected final synchronized void meetingpointCB(int cmd, int param, Object data) {
        log.d("meetingpointCB(cmd=%s)", CommandNames.nameOf(cmd, CommandNames.MeetingPointEvents.class));
        switch (cmd) {
            case 12288:
                meetingpointCBConfig(param, data);
                break;
            case 12304:
                meetingpointCBControl(param, data);
                break;
            default:
                log.e("meetingpointCB: Unknown cmd %x", cmd);
                break;
        }
    }
    /**
     * Bit 0x80 marks an error: it is cleared, and an ErrorEvent is fired with the remaining code,
     * so 0x85 is reported as 5. Other events need a MeetingPointControl. Codes not listed in the
     * switch are ignored without a log.
     */
    private void meetingpointCBControl(int param, Object data) {
        log.d("meetingpointCBControl(param=%s)", CommandNames.nameOf(param, MeetingPointControlParams.class));
        if ((param & 0x80) != 0) {
            param &= ~0x80;
            log.e(data + " --> " + CommandNames.nameOf(param, MeetingPointControlParams.class));
            Rtcc.eventBus().fire(new ErrorEvent(null, 12304, param, data == null ? null : data.toString()));
            return;
        }
        if (data == null) {
            log.e("data is null");
            return;
        }
        if (!(data instanceof MeetingPointControl)) {
            log.e("data is of a wrong type: " + data.getClass().toString());
            return;
        }
        MeetingPointControl meetingPointControl = (MeetingPointControl) data;
        MeetingPointImpl meetingPoint = meetingPoints.get(meetingPointControl.id);
        if (meetingPoint == null) {
            log.e("meetingPoint is null");
            // A meeting point not in the map is built just for these events and is not stored, so
            // each event for that id builds a new non-host object.
            meetingPoint = new MeetingPointImpl(this);
            meetingPoint.isHost = false;
            meetingPoint.applyControl(meetingPointControl);
        }
        switch (param) {
            case 1:
                meetingPoint.hosted = true;
                Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.HOSTED));
                break;
            case 5:
                meetingPoint.hosted = false;
                Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.STOPPED));
                break;
            case 8:
                Rtcc.eventBus().fire(new LockModeEvent(meetingPoint, MeetingPoint.Mode.LOCK));
                break;
            case 9:
                Rtcc.eventBus().fire(new LockModeEvent(meetingPoint, MeetingPoint.Mode.AUTO_ACCEPT));
                break;
            case 10:
                Rtcc.eventBus().fire(new LockModeEvent(meetingPoint, MeetingPoint.Mode.DEFAULT));
                break;
            case 6:
                RequestEvent requestEvent;
                // The same code means JOINING to the host and PENDING to anyone else.
                if (meetingPoint.isHost) {
                    requestEvent = new RequestEvent(meetingPoint, RequestEvent.Type.JOINING, meetingPointControl.userId, meetingPointControl.displayName);
                } else {
                    requestEvent = new RequestEvent(meetingPoint, RequestEvent.Type.PENDING, meetingPointControl.userId, meetingPointControl.displayName);
                }
                Rtcc.eventBus().fire(requestEvent);
                break;
            case 3:
                Rtcc.eventBus().fire(new RequestEvent(meetingPoint, RequestEvent.Type.DENIED, meetingPointControl.userId, meetingPointControl.displayName));
                break;
            case 7:
                Rtcc.eventBus().fire(new RequestEvent(meetingPoint, RequestEvent.Type.INVITED, meetingPointControl.userId, meetingPointControl.displayName));
                break;
            case 4:
                Rtcc.eventBus().fire(new RequestEvent(meetingPoint, RequestEvent.Type.CANCELLED, meetingPointControl.userId, meetingPointControl.displayName));
                break;
            case 2:
                Rtcc.eventBus().fire(new RequestEvent(meetingPoint, RequestEvent.Type.ACCEPTED, meetingPointControl.userId, meetingPointControl.displayName));
                break;
        }
    }
    /**
     * Uses the same 0x80 error flag as the control path. A MeetingPointUrl with param 1 creates
     * and stores a new host meeting point; any other URL or MeetingPointDetails must match a
     * stored id. Then the meeting point's state decides which params are accepted.
     */
    private void meetingpointCBConfig(int param, Object data) {
        log.d("meetingpointCBConfig(param=%s)", CommandNames.nameOf(param, MeetingPointParams.class));
        if ((param & 0x80) != 0) {
            param &= ~0x80;
            log.e(data + " --> " + CommandNames.nameOf(param, MeetingPointParams.class));
            Rtcc.eventBus().fire(new ErrorEvent(null, 12288, param, data == null ? null : data.toString()));
            return;
        }
        if (data == null) {
            log.e("data is null");
            return;
        }
        MeetingPointImpl meetingPoint;
        if (data instanceof MeetingPointUrl) {
            MeetingPointUrl meetingPointUrl = (MeetingPointUrl)data;
            if (param == 1) {
                meetingPoint = new MeetingPointImpl(this);
                meetingPoint.isHost = true;
                meetingPoint.applyUrl(meetingPointUrl);
                meetingPoints.put(meetingPoint.id, meetingPoint);
            } else {
                meetingPoint = this.meetingPoints.get(meetingPointUrl.id);
            }
        } else if (data instanceof MeetingPointDetails) {
            MeetingPointDetails meetingPointDetails = (MeetingPointDetails)data;
            meetingPoint = this.meetingPoints.get(meetingPointDetails.id);
        } else {
            log.e("data is of a wrong type: " + data.getClass().toString());
            return;
        }
        if (meetingPoint == null) {
            log.e("meetingPoint is null");
            return;
        }
        // Every cast below matches its param: 1, 2 and 3 carry a MeetingPointUrl, and 5 carries
        // MeetingPointDetails. Params 5 and 4 end a pending operation, setting IDLE or DELETED and
        // firing a StatusEvent. Params 1 and 2 apply the URL and then fetch details. In IDLE every
        // config event is only logged.
        switch (meetingPoint.state) {
            case FETCHING: {
                switch (param) {
                    case 3:
                        meetingPoint.applyUrl((MeetingPointUrl) data);
                        break;
                    case 5:
                        meetingPoint.applyDetails((MeetingPointDetails) data);
                        meetingPoint.state = MeetingPoint.State.IDLE;
                        Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.DETAILS));
                        break;
                    default:
                        log.e("wrong param %s in FETCHING", CommandNames.nameOf(param, MeetingPointParams.class));
                        break;
                }
                break;
            }
            case UPDATING:
                switch (param) {
                    case 5:
                        meetingPoint.applyDetails((MeetingPointDetails) data);
                        meetingPoint.state = MeetingPoint.State.IDLE;
                        Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.UPDATED));
                        break;
                    case 3:
                        meetingPoint.applyUrl((MeetingPointUrl) data);
                        break;
                    case 2:
                        meetingPoint.applyUrl((MeetingPointUrl) data);
                        meetingPoint.fetchDetails();
                        break;
                    default:
                        log.e("wrong param %s in UPDATING", CommandNames.nameOf(param, MeetingPointParams.class));
                        break;
                }
                break;
            case CREATING:
                switch (param) {
                    case 1:
                        meetingPoint.applyUrl((MeetingPointUrl) data);
                        meetingPoint.fetchDetails();
                        break;
                    case 3:
                        meetingPoint.applyUrl((MeetingPointUrl) data);
                        break;
                    case 5:
                        meetingPoint.applyDetails((MeetingPointDetails) data);
                        meetingPoint.state = MeetingPoint.State.IDLE;
                        Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.CREATED));
                        break;
                    default:
                        log.e("wrong param %s in CREATING", CommandNames.nameOf(param, MeetingPointParams.class));
                        break;
                }
                break;
            case IDLE:
                log.e("Receiving meetingpoint config in IDLE -> %s", CommandNames.nameOf(param, MeetingPointParams.class));
                return;
            case DELETING: {
                switch (param) {
                    case 4: {
                        meetingPoint.state = MeetingPoint.State.DELETED;
                        Rtcc.eventBus().fire(new net.midanex.sdk.event.meetingpoint.StatusEvent(meetingPoint, net.midanex.sdk.event.meetingpoint.StatusEvent.Type.DELETED));
                        // The entry is removed after the DELETED event fires. A later
                        // getMeetingPoint with the same code then makes a fresh IDLE placeholder.
                        meetingPoints.remove(meetingPoint.id);
                        break;
                    }
                    default:
                        log.e("wrong param %s in DELETING", CommandNames.nameOf(param, MeetingPointParams.class));
                        break;
                }
                break;
            }
        }
    }
    /**
     * Fires a DataChannelEvent whatever cmd and param are; those two only appear in the log.
     */
    protected final synchronized void dataChannelCB(int cmd, int param, String senderId, int fileSize, byte[] bytes) {
        log.d("dataChannelCB(cmd=%x, param=%x, senderDisplayName=%s senderId=%d)", cmd, param, senderId, fileSize);
        Rtcc.eventBus().fire(new DataChannelEvent(senderId, fileSize, bytes));
    }
    /**
     * Dropped unless a call is current. Otherwise it goes to the six-argument overload as in-band
     * command 8208 with zero ids and no uid. A null payload logs length -1.
     */
    protected final synchronized void inbandDataChannelCB(byte[] pointer) {
        log.d("inbandDataChannelCB(payload=%s)", pointer == null ? -1 : pointer.length);
        if (currentCall == null) {
            return;
        }
        dataChannelCB(8208, 0, 0, 0, null, pointer);
    }
    /**
     * Pointer events are only fired against the current call and are dropped when there is none.
     */
    protected final synchronized void pointerCB(float pointerX, float pointerY, int click) {
        log.d("pointerCB(x=%.4f, y=%.4f, flag=%d)", pointerX, pointerY, click);
        if (currentCall == null) {
            return;
        }
        Rtcc.eventBus().fire(new PointerEvent(currentCall, pointerX, pointerY, click));
    }
    /**
     * 8192 fires an out-of-band event with the data channel, id, uid and payload. 8208 fires an
     * in-band event with only the payload. 8240 fires an acknowledgment with id, flag and uid. Any
     * other command is ignored without a log.
     */
    protected final synchronized void dataChannelCB(int cmd, int id, int flag, int parameter, String uid, byte[] payload) {
        log.d("dataChannelCB(cmd=%s, id=%d, flag=%d, parameter=%d, uid=%s)",
                CommandNames.nameOf(cmd, DataChannelCommands.class), id, flag, parameter, uid);
        switch (cmd) {
            case 8192:
                Rtcc.eventBus().fire(new DataChannelOutOfBandEvent(dataChannel, id, uid, payload));
                break;
            case 8208:
                Rtcc.eventBus().fire(new DataChannelInBandEvent(payload));
                break;
            case 8240:
                Rtcc.eventBus().fire(new DataChannelAckEvent(id, flag, uid));
                break;
            default:
                break;
        }
    }
    /**
     * The parameter named status hides the engine status field inside this method, so the field is
     * not read or changed here. Codes 0, 1 and 2 map to registration statuses, and val is passed
     * on unchanged.
     */
    protected final synchronized void userRegistrationCB(int status, int val) {
        log.d("userRegistrationCB(status=%s, length=%d)", CommandNames.nameOf(status, RegistrationStatusCodes.class), val);
        switch (status) {
            case 0:
                Rtcc.eventBus().fire(new RegistrationEvent(RegistrationEvent.Status.UNREGISTERED, val));
                break;
            case 1:
                Rtcc.eventBus().fire(new RegistrationEvent(RegistrationEvent.Status.REGISTERED, val));
                break;
            case 2:
                Rtcc.eventBus().fire(new RegistrationEvent(RegistrationEvent.Status.ALREADY_REGISTERED, val));
                break;
            default:
                break;
        }
    }
    protected final synchronized void rosterCB(int delta, int rosterLength) {
        log.d("rosterCB(delta=%d, rosterLength=%d)", delta, rosterLength);
        Rtcc.eventBus().fire(new RosterEvent(delta, rosterLength));
    }
    /**
     * A length above zero means entry pindex of a batch of that size. Entries build up in the map
     * for their kind until pindex equals length-1, then one request event fires and the map is
     * cleared. For a batch of 3, the event fires at index 2. A repeated uid keeps its last value.
     * A length of zero or less fires a single update instead.
     */
    protected final synchronized void presenceCB(int pindex, int pstate, int length, String uid, boolean isRoster) {
        log.d("presenceCB(index=%d, value=%d, length=%d, uid=%s, isRoster=%b)", pindex, pstate, length, uid, isRoster);
        if (length > 0) {
            if (isRoster) {
                rosterPresenceStatuses.put(uid, pstate);
            } else {
                presenceStatuses.put(uid, pstate);
            }
            if (pindex == length -1) {
                if (isRoster) {
                    Rtcc.eventBus().fire(new PresenceRequestEvent(rosterPresenceStatuses, true));
                    rosterPresenceStatuses.clear();
                } else {
                    Rtcc.eventBus().fire(new PresenceRequestEvent(presenceStatuses, false));
                    presenceStatuses.clear();
                }
            }
        } else {
            Rtcc.eventBus().fire(new PresenceUpdateEvent(uid, pstate));
        }
    }

    /**
     * notifyAll wakes any videoCB or shareCB waiting for a call. Passing null clears the current
     * call.
     */
    protected final void setCurrentCall(CallImpl currentCall) {
        synchronized (this) {
            this.currentCall = currentCall;
            notifyAll();
        }
    }
    /**
     * 37377 changes sending, 37378 changes receiving and 37379 changes both, which is why the two
     * checks are separate ifs.
     */
    private void startStopVideo(boolean started, int param) {
        log.d("startStopVideo(isOn=%b, param=%s)", started, CommandNames.nameOf(param, VideoParams.class));
        if (currentCall == null) {
            return;
        }
        if (param == 37377 || param == 37379) {
            currentCall.onVideoSend(started);
        }
        if (param == 37378 || param == 37379) {
            currentCall.onVideoReceive(started);
        }
    }
    /**
     * Unlike video, 37379 is refused with a log, so only one direction at a time is passed to the
     * call.
     */
    private void startStopScreenShare(boolean started, int param) {
        log.d("startStopScreenShare(isOn=%b, param=%s)", started, CommandNames.nameOf(param, VideoParams.class));
        if (currentCall == null) {
            return;
        }
        if (param == 37379) {
            log.e("Screen Share in BOTH direction is not implemented yet");
            return;
        }
        if (param == 37377) {
            currentCall.onShareSend(started);
        }
        if (param == 37378) {
            currentCall.onShareReceive(started);
        }
    }

    public final Call.AudioRoute getAudioRoute() {
        return audioRoute;
    }

    /**
     * The speakerphone is on only for SPEAKER; HEADSET or any other route turns it off.
     */
    public final void setAudioRoute(Call.AudioRoute audioRoute) {
        this.audioRoute = audioRoute;
        this.audioManager.setSpeakerphoneOn(this.audioRoute == Call.AudioRoute.SPEAKER);
    }

    /**
     * The speaker state for the current route is set again right after the mode change.
     */
    public final void setAudioMode(int audioMode) {
        audioManager.setMode(audioMode);
        audioManager.setSpeakerphoneOn(audioRoute == Call.AudioRoute.SPEAKER);
    }

    @Override
    public final void getStatus(String uid) {
        // A null uid only logs; otherwise the request is passed to native.
        log.d("DEPRECATED method! getStatus(uid=%s)", uid);
        if (uid == null) {
            log.e("uid must not be null");
            return;
        }
        nGetStatus(uid);
    }
    @Override
    public final void createCall(String userId) {
        createCall(userId, null);
    }
    /**
     * The options are stored before the native request, so callCB finds them when the call is
     * created. Null options still leave a key, so the call starts with a plain START.
     */
    @Override
    public final synchronized void createCall(String userId, Call.StartingOptions options) {
        log.d("createCall(uid=%s, options=%s)", userId, options);
        if (userId == null) {
            log.e("uid must not be null");
            return;
        }
        startingOptions.put(userId, options);
        nCreateCall(userId);
    }
    @Override
    public final void createCallSixDigits() {
        createCallSixDigits(null);
    }
    /**
     * Works only after a SIX_DIGITS authenticate has stored the uid; the options are keyed by that
     * uid, which callCB uses for param 65531.
     */
    @Override
    public final synchronized void createCallSixDigits(Call.StartingOptions options) {
        log.d("createCallSixDigits(options=%s)", options);
        if (sixDigitsUid == null) {
            log.e("userType must be SIX_DIGITS");
            return;
        }
        startingOptions.put(sixDigitsUid, options);
        nCreateCallSixDigits(sixDigitsUid);
    }
    @Override
    public final void createMeetingPoint(MeetingPoint.Builder meetingPoint) {
        log.d("createMeetingPoint(builder=%s)", meetingPoint);
        if (meetingPoint == null) {
            log.e("builder must not be null");
            return;
        }
        switch (meetingPoint.getType()) {
            case SCHEDULED:
            case PERMANENT: {
                int meetingPointType = 0;
                switch (meetingPoint.getType()) {
                    case PERMANENT:
                        meetingPointType = 0;
                        break;
                    case SCHEDULED:
                        meetingPointType = 1;
                        break;
                    case ADHOC:
                        meetingPointType = 2;
                        break;
                }
                nMeetingPointCreate(meetingPointType,
                        meetingPoint.getTitle(),
                        meetingPoint.getLocation(),
                        meetingPoint.getStartTime(),
                        meetingPoint.getEndTime());
                break;
            }
            case ADHOC:
                throw new RtccUnsupportedOperationException(MeetingPoint.Type.ADHOC + " is not yet supported");
        }
    }
    @Override
    public final MeetingPoint getMeetingPoint(String code) {
        return getMeetingPoint(code, false);
    }
    @Override
    public final MeetingPoint getMeetingPoint(String code, boolean host) {
        log.d("getMeetingPoint(mpid=%s, asHost=%b)", code, host);
        if (TextUtils.isEmpty(code)) {
            log.e("mpid must not be null nor empty!");
            return null;
        }
        MeetingPointImpl meetingPoint = this.meetingPoints.get(code);
        if (meetingPoint == null) {
            meetingPoint = new MeetingPointImpl(this);
            meetingPoint.id = code;
            meetingPoint.isHost = host;
            meetingPoint.state = MeetingPoint.State.IDLE;
            this.meetingPoints.put(code, meetingPoint);
        }
        return meetingPoint;
    }
    @Override
    public final Call getCall(int callId) {
        return callsById.get(callId);
    }
    @Override
    public final Call getCurrentCall() {
        return currentCall;
    }
    @Override
    public final String getDisplayName() {
        return displayName;
    }
    @Override
    public final void setDisplayName(String displayName) {
        log.d("setDisplayName(name=%s)", displayName);
        if (displayName == null) {
            log.e("name must not be null");
            return;
        }
        this.displayName = displayName;
        nSetDisplayName(displayName);
    }
    @Override
    public final void goToBackground() {
        log.d("goToBackground()");
        if (inBackground) {
            log.e("Rtcc is already in background!");
            return;
        }
        inBackground = true;
        if (currentCall != null) {
            nGoToBackground();
            nBrutalDisconnect();
        } else {
            nGoToBackground();
        }
    }
    @Override
    public final void goToForeground() {
        log.d("goToForeground()");
        if (!inBackground) {
            log.e("Rtcc is already in foreground!");
            return;
        }
        inBackground = false;
        nGoToForeground();
    }
    @Override
    public final boolean isInBackground() {
        return inBackground;
    }
    @Override
    public final String getVersionFull(Context context) {
        return Rtcc.getVersionSDK() + ":" + nGetVersionMucl();
    }
    @Override
    public final void overrideEncodingParameters(int maxFps, int maxBitrate, int residual) {
        log.d("overrideEncodingParameters(maxFps=%d, maxBitrate=%d, resolutionDivider=%d)", maxFps, maxBitrate, residual);
        nVideoOverrideEncodingParameters(maxFps, maxBitrate, residual);
    }
    @Override
    public final void overrideEncodingParametersAdvanced(int speed, int diff, int scale) {
        log.d("overrideEncodingParametersAdvanced(encoderComplexity=%d, encoderBitrate=%d, encoderAllocation=%d)", speed, diff, scale);
        nVideoOverrideEncodingParametersAdvanced(speed, diff, scale);
    }
    @Override
    public final boolean sendDataToContact(byte[] data, String uid) {
        log.w("DEPRECATED method! sendDataToContact(data=%d, contact=%s)", (data == null) ? -1 : data.length, uid);
        dataChannel.send(data, 0, uid);
        return false;
    }

    @Override
    public final boolean replyDataToContact(byte[] data, int i) {
        log.w("DEPRECATED method! nReplyDCMessage(data=%d, id=%d)", (data == null) ? -1 : data.length, i);
        return false;
    }
    @Override
    public final Roster roster() {
        return this.roster;
    }
    @Override
    public final Presence presence() {
        return this.presence;
    }
    @Override
    public final DataChannel dataChannel() {
        return this.dataChannel;
    }
    /**
     * A missing or zero stored value makes a new id from 1 to 32768, since nextInt(32768) gives 0
     * to 32767 before the +1. The id is never 0, so 0 can mean unset. apply writes it without
     * blocking.
     */
    private static int computeInstallId(Context context) {
        int installId = 0;
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (defaultSharedPreferences.contains("INSTALL_ID")) {
            installId = defaultSharedPreferences.getInt("INSTALL_ID", 0);
        }
        if (installId == 0) {
            installId = new SecureRandom().nextInt(32768) + 1;
            defaultSharedPreferences.edit().putInt("INSTALL_ID", installId).apply();
        }
        return installId;
    }
    /**
     * The smallest side is measured in density-independent pixels. For example, 1080×1920 px at
     * density 3.0 gives 360, which yields 6, and anything from 600 up yields 5. The -1 start value
     * is always replaced.
     */
    private static int computeDeviceType(Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        float smallestWidth = Math.min(displayMetrics.widthPixels / displayMetrics.density,
                displayMetrics.heightPixels / displayMetrics.density);
        int deviceType = -1;
        if (smallestWidth >= 720) {
            deviceType = 5;
        } else if (smallestWidth >= 600) {
            deviceType = 5;
        } else {
            deviceType = 6;
        }
        return deviceType;
    }
    private native void nInstall(int major, int coreId, int svnVersion, int loggerLevel);
    private native void nSetStartupDetails(String osVersion, String deviceName, String versionFull);
    private native void nSetOssData(String packageName, String data, String url);

    private native void nAuthenticate(String appId, String token, int userType, int deviceType, int installId);
    private native void nSetDisplayName(String displayName);
    private native void nGoToBackground();
    private native void nGoToForeground();
    private native void nGetStatus(String uid);
    private native void nCreateCall(String uid);
    private native void nCreateCallSixDigits(String uid);
    private native void nMeetingPointCreate(int type, String title, String location, int startTime, int endTime);
    /**
     * These frame methods are protected so other classes in the package can call them directly.
     */
    protected final native int nCallGetVideoFrame();
    protected final native int nCallGetShareFrame();
    protected final native void nCallSendVideoFrame(int id, byte[] data, int size, int width, int height);

    private native void nVideoOverrideEncodingParameters(int maxFps, int maxBitrate, int residual);
    private native void nVideoOverrideEncodingParametersAdvanced(int speed, int diff, int scale);
    private native int nGetVersionMucl();
    private native void nDisconnect();

    /**
     * nDestroy runs here only on the thread started by destroy; nBrutalDisconnect also runs from
     * goToBackground when a call is current.
     */
    protected final native void nBrutalDisconnect();
    protected final native void nDestroy();
    protected final native void nSetLoggerLevel(int loggerLevel);


}
