/*
 * Full-screen video player that plays one stream chosen from intent extras, with analytics, cast
 * support and playback metrics. onCreate wires up the view, player, analytics collector and event
 * listeners once; init then reads the extras and loadSource loads the stream. onNewIntent repeats
 * init and loadSource on the same player after detaching analytics. The listeners forward player
 * events to the metrics object when init set one up, start playback on ready when autoPlay was
 * requested, and save the chosen audio language in the activity's preferences. A static instance
 * lets the JavaScript module ask whether the player is open and close it.
 */
package com.fenlelio.player.bitmovin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bitmovin.analytics.BitmovinAnalyticsConfig;
import com.bitmovin.analytics.bitmovin.player.BitmovinPlayerCollector;
import com.bitmovin.analytics.enums.PlayerType;
import com.bitmovin.player.BitmovinPlayer;
import com.bitmovin.player.BitmovinPlayerView;
import com.bitmovin.player.api.event.listener.OnAudioAddedListener;
import com.bitmovin.player.api.event.listener.OnAudioChangedListener;
import com.bitmovin.player.api.event.listener.OnPausedListener;
import com.bitmovin.player.api.event.listener.OnPlayListener;
import com.bitmovin.player.api.event.listener.OnReadyListener;
import com.bitmovin.player.api.event.listener.OnSourceLoadedListener;
import com.bitmovin.player.api.event.listener.OnStallEndedListener;
import com.bitmovin.player.api.event.listener.OnStallStartedListener;
import com.bitmovin.player.api.event.listener.OnVideoPlaybackQualityChangedListener;
import com.bitmovin.player.cast.BitmovinCastManager;
import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.media.SourceConfiguration;
import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.config.quality.VideoQuality;
import com.bitmovin.player.config.track.AudioTrack;
import com.bitmovin.player.ui.DefaultFullscreenHandler;
import com.fenlelio.GolTv.R;
import com.paisanoscreando.lsdmetrics.LSDMetrics;

import org.apache.commons.lang3.StringUtils;

public class BitmovinPlayerActivity extends AppCompatActivity {

    public static final String EXTRA_CONTENT_ID = "CONTENT_ID";
    public static final String EXTRA_DASH_URL = "SOURCE_DASH_URL";
    public static final String EXTRA_HLS_URL = "SOURCE_HLS_URL";
    public static final String EXTRA_TITLE = "SOURCE_TITLE";
    public static final String EXTRA_DESCRIPTION = "SOURCE_DESCRIPTION";
    public static final String EXTRA_POSTER = "SOURCE_POSTER";
    public static final String EXTRA_AUTO_PLAY = "AUTO_PLAY";
    public static final String EXTRA_THUMBNAIL_TRACK_URL = "THUMBNAIL_TRACK_URL";
    public static final String EXTRA_RECEIVER_STYLESHEET_URL = "RECEIVER_STYLESHEET_URL";
    public static final String EXTRA_EMAIL = "EMAIL";
    public static final String EXTRA_EYE_ACCOUNT_ID = "eye_account_id";
    public static final String EXTRA_EYE_TITLE = "eye_title";

    /**
     * Audio language preferred until an audio change has been saved; it is matched
     * case-insensitively against added tracks.
     */
    private static final String DEFAULT_LANGUAGE = "es";
    private static final String LANGUAGE_KEY = "language";

    /**
     * Set in onCreate and cleared in close() and in the onDestroy of the activity it holds. The
     * isOpen and close methods read it.
     */
    private static BitmovinPlayerActivity instance;

    private String TAG = this.getClass().toString();

    private BitmovinPlayerView bitmovinPlayerView;
    private BitmovinPlayer bitmovinPlayer;

    private BitmovinAnalyticsConfig bitmovinAnalyticsConfig;
    private BitmovinPlayerCollector analyticsCollector;

    private String contentId;
    private String dashUrl;
    private String hlsUrl;
    private String title;
    private String description;
    private String thumbnailTrackUrl;
    private String poster;
    private String receiverStylesheetUrl;
    /**
     * Read by the ready listener at event time, so each intent's value applies to the source it
     * loads.
     */
    private boolean autoPlay = false;
    private String email;
    private String eyeAccountId;
    private String eyeTitle;

    private LSDMetrics metrics;

    /**
     * Language of the last audio track chosen. init loads it from preferences and the
     * audio-changed listener updates it.
     */
    private String language = DEFAULT_LANGUAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set early, but isOpen reports true only once bitmovinPlayerView is assigned below.
        instance = this;

        setContentView(R.layout.activity_bitmovin_player);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Hands this activity to the cast manager singleton as its current context.
        BitmovinCastManager.getInstance().updateContext(this);

        bitmovinPlayerView = findViewById(R.id.bitmovinPlayerView);
        bitmovinPlayer = bitmovinPlayerView.getPlayer();

        // Setup Bitmovin Analytics
        try {
            // License keys come from manifest meta-data. If the package lookup fails, both
            // analytics fields stay null and init, onNewIntent and onDestroy skip analytics.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            String bitmovinAnalyticsLicenseKey = metaData.getString("BITMOVIN_ANALYTICS_LICENSE_KEY");
            String bitmovinPlayerLicenseKey = metaData.getString("BITMOVIN_PLAYER_LICENSE_KEY");
            bitmovinAnalyticsConfig = new BitmovinAnalyticsConfig(
                    bitmovinAnalyticsLicenseKey,
                    bitmovinPlayerLicenseKey
            );
            bitmovinAnalyticsConfig.setPlayerType(PlayerType.BITMOVIN);
            analyticsCollector = new BitmovinPlayerCollector(
                    bitmovinAnalyticsConfig,
                    getApplicationContext()
            );
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not initialize analytics collector", e);
        }

        DefaultFullscreenHandler fullscreenHandler = new DefaultFullscreenHandler(
                this,
                bitmovinPlayerView
        );
        bitmovinPlayerView.setFullscreenHandler(fullscreenHandler);

        // Listeners are added once, before any source loads, so they also serve sources loaded
        // later from onNewIntent.
        addEventListeners();

        // init must run before setupPlayer because the player configuration uses the
        // receiverStylesheetUrl read from the extras.
        init(getIntent());

        setupPlayer();
        loadSource();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (analyticsCollector != null) {
            // Detached before init, which sets the config for the new content and attaches the
            // player again.
            analyticsCollector.detachPlayer();
        }
        // setupPlayer is not called again, so the player keeps the receiver stylesheet from the
        // intent that created the activity.
        init(intent);
        loadSource();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each lifecycle step is forwarded to the player view so it can start, resume, pause, stop
        // and release in step with the activity.
        bitmovinPlayerView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        bitmovinPlayerView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        bitmovinPlayerView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        bitmovinPlayerView.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bitmovinPlayerView.onDestroy();
        // Clears the static field only if it still points here, so destroying an older instance
        // does not hide a newer one.
        if (instance == this) {
            instance = null;
        }
        if (analyticsCollector != null) {
            analyticsCollector.detachPlayer();
        }
    }

    private void init(Intent intent) {
        contentId = intent.getStringExtra(EXTRA_CONTENT_ID);
        dashUrl = intent.getStringExtra(EXTRA_DASH_URL);
        hlsUrl = intent.getStringExtra(EXTRA_HLS_URL);
        title = intent.getStringExtra(EXTRA_TITLE);
        description = intent.getStringExtra(EXTRA_DESCRIPTION);
        thumbnailTrackUrl = intent.getStringExtra(EXTRA_THUMBNAIL_TRACK_URL);
        receiverStylesheetUrl = intent.getStringExtra(EXTRA_RECEIVER_STYLESHEET_URL);
        poster = intent.getStringExtra(EXTRA_POSTER);
        autoPlay = intent.getBooleanExtra(EXTRA_AUTO_PLAY, false);
        email = intent.getStringExtra(EXTRA_EMAIL);
        eyeAccountId = intent.getStringExtra(EXTRA_EYE_ACCOUNT_ID);
        eyeTitle = intent.getStringExtra(EXTRA_EYE_TITLE);

        // getPreferences is scoped to this activity, so the saved language carries across every
        // launch of the player.
        language = getPreferences(Context.MODE_PRIVATE).getString(LANGUAGE_KEY, DEFAULT_LANGUAGE);

        // Metrics setup needs a numeric account id. A non-numeric id is logged and setup is
        // skipped. Without setup the stream has no metrics.
        metrics = null;
        // Example: an id of "123" gives itemId 123 and metrics on the DASH URL, or on the HLS URL
        // when the DASH one is blank. An id of "12a" throws, is logged, and metrics stays null, so
        // every listener skips it.
        if (StringUtils.isNotEmpty(eyeAccountId)) {
            try {
                int itemId = Integer.parseInt(eyeAccountId);
                String streamingUrl = StringUtils.isNotBlank(dashUrl) ? dashUrl : hlsUrl;

                metrics = LSDMetrics.init(this, itemId, eyeTitle);
                metrics.setStreamingUrl(streamingUrl);
            } catch (NumberFormatException e) {
                Log.e(TAG, "Invalid eye channel account id: " + eyeAccountId, e);
            }
        }

        // Initialize analytics
        if (bitmovinAnalyticsConfig != null) {
            bitmovinAnalyticsConfig.setTitle(title);
            bitmovinAnalyticsConfig.setVideoId(contentId);
            bitmovinAnalyticsConfig.setCustomUserId(email);
            bitmovinAnalyticsConfig.setCustomData1(eyeAccountId);
            bitmovinAnalyticsConfig.setCustomData2(eyeTitle);
        }
        if (analyticsCollector != null) {
            analyticsCollector.attachPlayer(bitmovinPlayer);
        }
    }

    protected void setupPlayer() {
        PlayerConfiguration playerConfig = new PlayerConfiguration();
        playerConfig.getRemoteControlConfiguration().setReceiverStylesheetUrl(receiverStylesheetUrl);

        // Disable autoplay; playback is started on ready when requested.
        playerConfig.getPlaybackConfiguration().setAutoplayEnabled(false);

        bitmovinPlayer.setup(playerConfig);
    }

    private void loadSource() {
        SourceConfiguration sourceConfig = new SourceConfiguration();

        // DASH is preferred, and HLS is used only when the DASH URL is null, empty or whitespace.
        // If both are blank, an empty source configuration is loaded.
        if (StringUtils.isNotBlank(dashUrl)) {
            sourceConfig.addSourceItem(createSourceItem(this.dashUrl));
        } else if (StringUtils.isNotBlank(hlsUrl)){
            sourceConfig.addSourceItem(createSourceItem(this.hlsUrl));
        }

        bitmovinPlayer.load(sourceConfig);
    }

    private void addEventListeners() {
        final BitmovinPlayerActivity activity = this;

        bitmovinPlayer.addEventListener((OnAudioAddedListener) event -> {
            AudioTrack track = event.getAudioTrack();
            // An added track whose language matches the remembered one is selected at once.
            // StringUtils.equalsIgnoreCase also treats two nulls as equal.
            if (StringUtils.equalsIgnoreCase(track.getLanguage(), activity.language)) {
                activity.bitmovinPlayer.setAudio(track.getId());
            }
        });

        bitmovinPlayer.addEventListener((OnAudioChangedListener) event -> {
            // Saving the new track's language makes later added-track events and later launches
            // prefer it. apply writes in the background.
            activity.language = event.getNewAudioTrack().getLanguage();

            SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
            editor.putString(LANGUAGE_KEY, activity.language);
            editor.apply();
        });

        bitmovinPlayer.addEventListener((OnSourceLoadedListener) event -> {
            if (activity.metrics != null) {
                activity.metrics.loading();
            }
        });

        bitmovinPlayer.addEventListener((OnReadyListener) event -> {
            if (activity.metrics != null) {
                activity.metrics.ready();
            }
            // autoplay is disabled in setupPlayer, so this is the only place playback starts on
            // its own.
            if (autoPlay) {
                activity.bitmovinPlayer.play();
            }
        });

        bitmovinPlayer.addEventListener((OnPlayListener) event -> {
            if (activity.metrics != null) {
                activity.metrics.play();
            }
        });

        bitmovinPlayer.addEventListener((OnPausedListener) event -> {
            if (activity.metrics != null) {
                activity.metrics.pause();
            }
        });

        bitmovinPlayer.addEventListener((OnStallStartedListener) event -> {
            if (activity.metrics != null) {
                activity.metrics.buffering();
            }
        });

        bitmovinPlayer.addEventListener((OnStallEndedListener) event -> {
            if (activity.metrics != null) {
                activity.metrics.stopBuffering();
            }
        });

        bitmovinPlayer.addEventListener((OnVideoPlaybackQualityChangedListener) event -> {
            if (activity.metrics != null) {
                VideoQuality quality = event.getNewVideoQuality();
                // A quality change may carry no new quality, and then the last reported bitrate is
                // left as it was.
                if (quality != null) {
                    activity.metrics.setBitrate(quality.getBitrate());
                }
            }
        });
    }

    /**
     * Optional metadata is set only when it is not blank, so an empty extra leaves the item's
     * default in place.
     */
    private SourceItem createSourceItem(String sourceUrl) {
        SourceItem sourceItem = new SourceItem(sourceUrl);
        if (StringUtils.isNotBlank(title)) {
            sourceItem.setTitle(title);
        }
        if (StringUtils.isNotBlank(description)) {
            sourceItem.setDescription(description);
        }
        if (StringUtils.isNotBlank(poster)) {
            sourceItem.setPosterSource(poster);
        }
        if (StringUtils.isNotBlank(thumbnailTrackUrl)) {
            sourceItem.setThumbnailTrack(thumbnailTrackUrl);
        }
        return sourceItem;
    }

    public static Boolean isOpen() {
        // False before onCreate assigns the player view, after close, and after the current
        // instance is destroyed.
        return instance != null && instance.bitmovinPlayerView != null;
    }

    public static void close() {
        if (instance != null) {
            // finish does not destroy the activity at once. Clearing the field here makes isOpen
            // report false right away, and onDestroy later finds a different value and leaves it
            // alone.
            instance.finish();
            instance = null;
        }
    }

}
