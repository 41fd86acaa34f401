package com.bitmovin.player.cast;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bitmovin.player.cast.data.MetadataMessage;
import com.bitmovin.player.cast.data.MetadataMessageKt;
import com.bitmovin.player.cast.listener.SessionListener;
import com.bitmovin.player.json.JsonConverter;
import com.bitmovin.player.util.cast.CastSessionUtil;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Central instance for cast related tasks.
 * Make sure to call initialize() before first use.
 * Call updateContext() before any other use.
 */
public class BitmovinCastManager {
    /**
     * Set once by the first effective initialize call. getInstance creates it with default
     * arguments if it is still null.
     */
    private static BitmovinCastManager instance;

    /**
     * Stays null until updateContext runs. sendMessage checks for this and throws
     * IllegalStateException.
     */
    private CastContext castContext;

    private String applicationId;
    private String messageNamespace;
    private GoogleCastReceiverVersion googleCastReceiverVersion;
    private Class controllerActivityClass;

    /**
     * Rebuilt on every updateContext, so the picker dialog always uses the most recently supplied
     * context.
     */
    private CastDialogController castRouteManager;

    /**
     * CopyOnWriteArrayList lets callbacks be added or removed while dispatchMessage iterates. Each
     * iteration works on a snapshot of the list.
     */
    private List<Cast.MessageReceivedCallback> messageReceivedCallbacks;

    /**
     * Starts as "no devices", so isCastAvailable reports false until setupCastContext reads the
     * real state.
     */
    private int castState = CastState.NO_DEVICES_AVAILABLE;

    /**
     * These listeners are kept in fields so the same instance is passed to both the remove and add
     * calls in setupCastContext. A new method reference on each call would not match the earlier
     * registration.
     */
    private Cast.MessageReceivedCallback messageCallback = this::dispatchMessage;

    private CastStateListener castStateListener = this::setCastState;

    /**
     * Registers the receive callback on each newly started session. A session that is already
     * connected when updateContext runs is handled there instead.
     */
    private SessionListener sessionListener = new SessionListener() {
        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            attachMessageCallbacks(session);
        }
    };

    private BitmovinCastManager(String applicationId, String messageNamespace, GoogleCastReceiverVersion version, Class controllerActivity) {
        this.applicationId = applicationId;
        this.messageNamespace = messageNamespace;
        this.controllerActivityClass = controllerActivity;
        googleCastReceiverVersion = version;

        messageReceivedCallbacks = new CopyOnWriteArrayList<>();
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getMessageNamespace() {
        return messageNamespace;
    }

    public void addMessageReceivedCallback(Cast.MessageReceivedCallback callback) {
        messageReceivedCallbacks.add(callback);
    }

    public void removeMessageReceivedCallback(Cast.MessageReceivedCallback callback) {
        messageReceivedCallbacks.remove(callback);
    }

    /**
     * Disconnects any active Cast session.
     */
    public void disconnect() {
        castContext.getSessionManager().endCurrentSession(true);
    }

    /**
     * Shows the cast device picker dialog. All available devices will be listed.
     * @return true if the dialog can be shown and will be shown
     */
    public boolean showDialog() {
        return castRouteManager.showDialog();
    }

    /**
     * Returns true if a cast device is available, false otherwise.
     * @return true if a cast device is available, false otherwise
     */
    public boolean isCastAvailable() {
        return castState != CastState.NO_DEVICES_AVAILABLE;
    }

    /**
     * Returns whether the SDK is connected with receiver application
     * @return true if connected to a receiver
     */
    public boolean isConnected() {
        return castState == CastState.CONNECTED;
    }

    /**
     * Returns whether the SDK is connecting with a receiver application
     * @return true if connecting
     */
    public boolean isConnecting() {
        return castState == CastState.CONNECTING;
    }

    /**
     * Initializes CastManager with a Activity that will be displayed when the Cast Dialog wants to
     * communicate with the Player.
     * This method must be called before any other use.
     * This method should be called early in the life-cycle, e.g. in Application or
     * launcher Activity. This method must be only called once.
     */
    public static void initialize() {
        initialize(ExpandedControllerActivity.class);
    }

    /**
     * Initializes CastManager with the default application of the given receiver version.
     * @param googleCastReceiverVersion Receiver version
     */
    public static void initialize(GoogleCastReceiverVersion googleCastReceiverVersion) {
        initialize(null, googleCastReceiverVersion, null);
    }

    /**
     * Initializes CastManager with a Activity that will be displayed when the Cast Dialog wants to
     * communicate with the Player.
     * This method must be called before any other use.
     * This method should be called early in the life-cycle, e.g. in Application or
     * launcher Activity. This method must be only called once.
     * @param controllerActivity an Activity that will replace the UI
     */
    public static void initialize(Class controllerActivity) {
        initialize(null, GoogleCastReceiverVersion.V2, null, controllerActivity);
    }

    /**
     * Initializes CastManager with a Activity that will be displayed when the Cast Dialog wants to
     * communicate with the Player.
     * This method must be called before any other use.
     * This method should be called early in the life-cycle, e.g. in Application or
     * launcher Activity. This method must be only called once.
     * @param applicationId id of the application to communicate with. Null will use bitmovins default application id
     * @param messageChannel the message channel for custom delivered and received messages
     */
    @Deprecated
    public static void initialize(String applicationId, String messageChannel) {
        initialize(applicationId, GoogleCastReceiverVersion.V2, messageChannel, ExpandedControllerActivity.class);
    }

    /**
     * Initializes CastManager with a Activity that will be displayed when the Cast Dialog wants to
     * communicate with the Player.
     * This method must be called before any other use.
     * This method should be called early in the life-cycle, e.g. in Application or
     * launcher Activity. This method must be only called once.
     * @param applicationId id of the application to communicate with. Null will use bitmovins default application id
     * @param googleCastReceiverVersion Receiver version
     * @param messageChannel the message channel for custom delivered and received messages
     */
    public static void initialize(String applicationId, GoogleCastReceiverVersion googleCastReceiverVersion, String messageChannel) {
        initialize(applicationId, googleCastReceiverVersion, messageChannel, ExpandedControllerActivity.class);
    }

    /**
     * Initializes CastManager with a Activity that will be displayed when the Cast Dialog wants to
     * communicate with the Player.
     * This method must be called before any other use.
     * This method should be called early in the life-cycle, e.g. in Application or
     * launcher Activity. This method must be only called once.
     * @param applicationId id of the application to communicate with. Null will use bitmovins default application id
     * @param messageChannel the message channel for custom delivered and received messages
     * @param controllerActivity an Activity that will replace the UI
     */
    @Deprecated
    synchronized public static void initialize(@Nullable String applicationId, String messageChannel, Class controllerActivity) {
        initialize(applicationId, GoogleCastReceiverVersion.V2, messageChannel, controllerActivity);
    }

    /**
     * Initializes CastManager with a Activity that will be displayed when the Cast Dialog wants to
     * communicate with the Player.
     * This method must be called before any other use.
     * This method should be called early in the life-cycle, e.g. in Application or
     * launcher Activity. This method must be only called once.
     * @param applicationId id of the application to communicate with. Null will use bitmovins default application id
     * @param googleCastReceiverVersion Receiver version
     * @param messageChannel the message channel for custom delivered and received messages
     * @param controllerActivity an Activity that will replace the UI
     */
    synchronized public static void initialize(@Nullable String applicationId, GoogleCastReceiverVersion googleCastReceiverVersion, String messageChannel, Class controllerActivity) {
        // Only the first call has any effect. Later calls return here and their arguments are
        // ignored.
        if (isInitialized()) {
            return;
        }

        String configuredApplicationId = applicationId;
        String configuredMessageChannel = messageChannel;
        GoogleCastReceiverVersion configuredGoogleCastReceiverVersion = googleCastReceiverVersion;

        // The built-in defaults apply only when no application id is given. A caller-supplied id
        // keeps the caller's version and channel, even if the channel is null.
        if (configuredApplicationId == null) {
            // A null version throws NullPointerException here when applicationId is null, because
            // switching on a null enum throws.
            switch (configuredGoogleCastReceiverVersion) {
                case V3:
                    configuredApplicationId = "FFE417E5";
                    configuredMessageChannel = "urn:x-cast:com.bitmovin.player.caf";
                    break;
                // Every version other than V3 gets the V2 defaults, and the stored version is also
                // set to V2.
                case V2:
                default:
                    configuredApplicationId = "3BD10BE7";
                    configuredGoogleCastReceiverVersion = GoogleCastReceiverVersion.V2;
                    configuredMessageChannel = "urn:x-cast:com.bitmovin.player.cast2";
            }
        }

        instance = new BitmovinCastManager(configuredApplicationId, configuredMessageChannel, configuredGoogleCastReceiverVersion, controllerActivity);
    }

    /**
     * Returns whether there is a valid instance of this class available which can be used in the
     * {@link #getInstance} method or not.
     * @return if the instance of this class is initialized or not
     */
    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * An implicit initialize here uses the defaults. Any later initialize call with custom
     * arguments is then ignored.
     */
    public static BitmovinCastManager getInstance() {
        if (instance == null) {
            initialize();
        }

        return instance;
    }

    /**
     * Updates the context of cast manager. Should be called from any activity that can show the
     * cast HUD. This is important to be called in the android lifecycle events like onResume, to
     * ensure that the last Activity is used to refresh the CastContext.
     * Only the current context can show the HUD, calling this multiple times is safe.
     * @param context current least destroyed context.
     */
    public void updateContext(Context context) {
        // This must run first, because the selector set just below comes from castContext.
        setupCastContext(context);

        castRouteManager = new CastDialogController(context);
        castRouteManager.setSelector(castContext.getMergedSelector());

        CastSession currentCastSession = castContext.getSessionManager().getCurrentCastSession();

        if (CastSessionUtil.isConnected(currentCastSession)) {
            //device is already connected and will not call the events
            attachMessageCallbacks(currentCastSession);
        }
    }

    /**
     * Removing each listener before adding it keeps a single registration when updateContext is
     * called repeatedly.
     */
    private void setupCastContext(Context context) {
        castContext = CastContext.getSharedInstance(context);

        //Drop previously set listener
        castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);

        //Attach listener to retrieve new session info
        castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);

        castContext.removeCastStateListener(castStateListener);
        castContext.addCastStateListener(castStateListener);
        // Seeds castState so isCastAvailable, isConnected and isConnecting are meaningful before
        // the first state change arrives.
        castState = castContext.getCastState();
    }

    /**
     * Sends a custom message to the receiver.
     * The BitmovinCastManager must be initialized with a proper message channel during {@link #initialize}
     * @param message the message to send
     * @return true if the message could be sent, false otherwise
     */
    public boolean sendMessage(String message) {
        return sendMessage(message, getMessageNamespace());
    }

    /**
     * A null namespace falls back to the configured one. If that is also null, nothing is sent and
     * the method returns false. The castContext check comes first, so a null message before
     * updateContext raises IllegalStateException.
     */
    public boolean sendMessage(String message, @Nullable String messageNamespace) {
        if (castContext == null) {
            throw new IllegalStateException("updateContext must be called before messages can be send");
        }

        String configuredMessageNamespace = messageNamespace;

        if (message == null) {
            throw new IllegalArgumentException("message might not be null");
        } else if (configuredMessageNamespace == null) {
            configuredMessageNamespace = getMessageNamespace();
        }

        //no message namespace defined -> drop message delivery
        if (configuredMessageNamespace == null) {
            return false;
        }

        CastSession currentCastSession = castContext.getSessionManager().getCurrentCastSession();

        // Returns false when no session is connected. A true result only means the message was
        // handed to the current session.
        if (CastSessionUtil.isConnected(currentCastSession)) {
            currentCastSession.sendMessage(configuredMessageNamespace, message);
            return true;
        }

        return false;
    }

    /**
     * Sends metadata as custom message to the receiver.
     * The BitmovinCastManager must be initialized with a proper message channel during {@link #initialize}
     * @param metadata metadata to be send to the receiver
     * @return true if the metadata could be sent, false otherwise
     */
    public boolean sendMetadata(@NonNull Map<String, ?> metadata) {
        Object messageType;

        // V3 receivers are sent the string type "METADATA", all other versions the number 2. A
        // null version throws in this switch.
        switch (googleCastReceiverVersion) {
            case V3:
                messageType = MetadataMessageKt.TYPE_V3;
                break;
            case V2:
            default:
                messageType = MetadataMessageKt.TYPE_V2;
        }

        MetadataMessage metadataMessage = new MetadataMessage(messageType, metadata);
        return sendMessage(JsonConverter.getInstance().toJson(metadataMessage));
    }

    /**
     * Returns the Activity class that will be used to perform UI interaction.
     * @return the Activity class that will be used to perform UI interaction
     */
    public Class getCastControllerActivityClass() {
        return controllerActivityClass;
    }

    /**
     * @return the configured Google Cast receiver version
     */
    public GoogleCastReceiverVersion getGoogleCastReceiverVersion() {
        return googleCastReceiverVersion;
    }

    /**
     * message callback of cast send messages. Works only if a cast session is active.
     */
    private void attachMessageCallbacks(CastSession castSession) {
        // Always uses the namespace chosen at initialize. Failures are only printed, so session
        // handling continues without receive callbacks.
        try {
            castSession.setMessageReceivedCallbacks(messageNamespace, messageCallback);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Forwards each incoming message to every registered callback, in the order they were added.
     */
    private void dispatchMessage(CastDevice castDevice, String namespace, String message) {
        for (Cast.MessageReceivedCallback messageReceivedCallback : messageReceivedCallbacks) {
            messageReceivedCallback.onMessageReceived(castDevice, namespace, message);
        }
    }

    private void setCastState(int newState) {
        this.castState = newState;
    }
}
