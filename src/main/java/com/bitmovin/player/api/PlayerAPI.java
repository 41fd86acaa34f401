package com.bitmovin.player.api;

import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.Thumbnail;
import com.bitmovin.player.config.advertising.AdItem;
import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration;
import com.bitmovin.player.config.media.SourceConfiguration;
import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.config.quality.AudioQuality;
import com.bitmovin.player.config.quality.VideoQuality;
import com.bitmovin.player.config.track.AudioTrack;
import com.bitmovin.player.config.track.SubtitleTrack;
import com.bitmovin.player.config.track.SubtitleTrackController;
import com.bitmovin.player.config.vr.Vector3;
import com.bitmovin.player.config.vr.ViewingDirection;
import com.bitmovin.player.vr.VrRenderer;
import com.bitmovin.player.vr.orientation.OrientationProvider;

/**
 * Contains methods which control and query player behaviour
 */
public interface PlayerAPI {
    /**
     * Moves the viewingDirection of the current player perspective.
     * Use the viewingDirection parameter to specify the absolute polar viewingDirection
     * coordinates.
     * This method will called automatically on device rotation or touch events if the
     * touch and/or gyroscope controls are enabled.
     *
     * @param viewingDirection the new viewing direction as polar viewingDirection
     * coordinates
     */
    @Deprecated
    void moveViewingDirection(Vector3 viewingDirection);

    /**
     * Sets the absolute viewingDirection of the current player perspective.
     * Use the viewingDirection parameter to specify the absolute polar viewingDirection
     * coordinates.
     * This method will called automatically on device rotation or touch events if the
     * touch and/or gyroscope controls are enabled.
     *
     * @param viewingDirection the new viewing direction as polar viewingDirection
     * coordinates
     */
    @Deprecated
    void setViewingDirection(ViewingDirection viewingDirection);

    /**
     * Returns the current viewing direction of the VR perspective.
     *
     * @return returns the viewing as polar coordinates
     */
    @Deprecated
    ViewingDirection getViewingDirection();

    /**
     * Enables stereo mode to render into two separate views (eye textures) which
     * gives a 3D effect.
     *
     * @param stereo true to enable stereo mode, otherwise false
     */
    @Deprecated
    void setStereo(boolean stereo);

    /**
     * Returns whether stereo mode is enabled or disabled.
     *
     * @return true if stereo mode is enabled, otherwise false
     */
    @Deprecated
    boolean isStereo();

    /**
     * Enables touch controls for the VR perspective.
     */
    @Deprecated
    void enableTouchControl();

    /**
     * Disables touch controls for the VR perspective.
     */
    @Deprecated
    void disableTouchControl();

    /**
     * Returns whether the touch control is enabled or not.
     * @return true if the the touch controls are enabled, otherwise false
     */
    @Deprecated
    boolean isTouchControlEnabled();

    /**
     * Enables gyroscope controls for the VR perspective.
     */
    @Deprecated
    void enableGyroscope();

    /**
     * Disables gyroscope controls for the VR perspective.
     */
    @Deprecated
    void disableGyroscope();

    /**
     * Returns whether the gyroscopic control is enabled or not.
     * @return true if the the gyroscopic controls are enabled, otherwise false
     */
    @Deprecated
    boolean isGyroscopeEnabled();

    /**
     * Registers a new renderer to be used for the VR rendering. This replaces all previous renderer
     * and destroys all resources of the previous renderer.
     * @param vrRenderer a {@link VrRenderer} instance which is used in the rendering
     */
    @Deprecated
    void setVrRenderer(VrRenderer vrRenderer);

    /**
     * Changes the target latency of the current stream for DASH streams only.
     * If the target latency is outside the current min and max buffer limits the target
     * latency will be set downwards or upwards resptively.
     * @param targetLatency target latency in seconds
     */
    @Deprecated
    void setTargetLatency(double targetLatency);

    /**
     * Returns the target latency for DASH streams
     * @return the target latency in seconds
     */
    @Deprecated
    double getTargetLatency();

    /**
     * Returns the current latency of a DASH stream. For non-live streams and non-DASH stream the
     * value is always zero.
     * @return the current latency in seconds
     */
    @Deprecated
    double getLatency();

    /**
     * Sets the {@link OrientationProvider} to be used for touch input.
     * @param orientationProvider  the {@link OrientationProvider} to be used for touch input
     */
    @Deprecated
    void setTouchOrientationProvider(OrientationProvider orientationProvider);

    /**
     * Returns the {@link OrientationProvider} which is currently
     * used for touch input.
     * @return the {@link OrientationProvider} which is currently
     * used for touch input
     */
    @Deprecated
    OrientationProvider getTouchOrientationProvider();

    /**
     * Sets the {@link OrientationProvider} to be used for gyroscopic input.
     * @param orientationProvider  the {@link OrientationProvider} to be used for form gyroscopic
     * input
     */
    @Deprecated
    void setGyroscopicOrientationProvider(OrientationProvider orientationProvider);

    /**
     * Returns the {@link OrientationProvider} which is currently
     * used for gyroscopic input.
     * @return the {@link OrientationProvider} which is currently
     * used for gyroscopic input
     */
    @Deprecated
    OrientationProvider getGyroscopicOrientationProvider();

    /**
     * Defines the threshold between the old and new viewing direction before
     * an onViewingDirectionChange event is fired.
     * @param threshold the minimum difference between the old and new viewing direction
     * in degrees
     */
    @Deprecated
    void setViewingDirectionChangeThreshold(double threshold);

    /**
     * Returns the threshold of the onViewingDirectionChange event.
     * @return the threshold of the onViewingDirectionChange event
     */
    @Deprecated
    double getViewingDirectionChangeThreshold();

    /**
     * The minimum time interval to be added between two consecutive
     * onViewingDirectionChange events. Time is measured in seconds.
     * @param seconds minimum time interval between two consecutive onViewingDirectionChange events
     */
    @Deprecated
    void setViewingDirectionChangeEventInterval(double seconds);

    /**
     * Returns the minimum time interval to be added between two consecutive
     * onViewingDirectionChange events. Time is measured in seconds.
     * @return minimum time interval between two consecutive onViewingDirectionChange events
     */
    @Deprecated
    double getViewingDirectionChangeEventInterval();

    /**
     * Returns the video buffer length in seconds
     * @return the video buffer length in seconds
     */
    @Deprecated
    double getVideoBufferLength();

    /**
     * Returns the audio buffer length in seconds
     * @return the audio buffer length in seconds
     */
    @Deprecated
    double getAudioBufferLength();

    /**
     * Returns the CatchupConfiguration that is currently in use. The value is {@code null}
     * if no value was set or Catch-up has been disabled.
     * @return the CatchupConfiguration that is currently in use
     */
    @Nullable
    @Deprecated
    LowLatencySynchronizationConfiguration getCatchupConfiguration();

    /**
     * Catch-up live synchronization means that buffered media data up to the live edge is played
     * back with an increased playback speed; data outside a specified range can be skipped to catch
     * up with the live stream.
     * For advanced Catch-up configuration a {@link LowLatencySynchronizationConfiguration} has to
     * be provided. The provided configuration defines parameter for synchronization.
     * <p>
     * See the documentation of {@link LowLatencySynchronizationConfiguration} for more details.
     * <p>
     * To disable Catch-up, set the configuration to {@code null}
     *
     * @param configuration the configuration to be used for synchronization
     */
    @SuppressWarnings("unused")
    @Deprecated
    void setCatchupConfiguration(LowLatencySynchronizationConfiguration configuration);

    /**
     * Returns the {@link LowLatencySynchronizationConfiguration} that is currently in use. The
     * value is {@code null} if no value was set or Fallback has been disabled.
     * @return the {@link LowLatencySynchronizationConfiguration} that is currently in use
     */
    @Nullable
    @Deprecated
    LowLatencySynchronizationConfiguration getFallbackConfiguration();

    /**
     * Fallback live synchronization means that when playback falls too far back from the live edge,
     * the player drops the current buffer, and jumps to a new live position with the playout speed
     * set back to normal again; data can be lost as a result of the jump.
     * For advanced Fallback configuration a {@link LowLatencySynchronizationConfiguration} has to
     * be provided. The provided configuration defines parameters for the synchronization.
     * <p>
     * See the documentation of {@link LowLatencySynchronizationConfiguration} for more details.
     * <p>
     * To disable Fallback, set the configuration to {@code null}
     *
     * @param configuration the configuration to be used for synchronization
     */
    @SuppressWarnings("unused")
    @Deprecated
    void setFallbackConfiguration(LowLatencySynchronizationConfiguration configuration);

    /**
     * Returns the LowLatencyApi to interact with low latency phase.
     *
     * @return the LowLatencyApi
     */
    LowLatencyApi getLowLatency();

    /**
     * Returns the VrApi to interact with the vr related API.
     * @return the VrApi
     */
    VrApi getVr();

    /**
     * Returns the BufferApi to interact with the buffer related API.
     * @return the BufferApi
     */
    BufferApi getBuffer();

    /**
     * Sets up the player with the given configuration.
     * @param playerConfiguration the configuration of the player
     */
    void setup(PlayerConfiguration playerConfiguration);

    /**
     * Provides the URL or local file path of the video to play
     *
     * @param sourceConfiguration the configuration of the source to load
     */
    @Deprecated
    void load(SourceConfiguration sourceConfiguration);

    /**
     * Provides the URL or local file path of the video to play
     * @param sourceItem the source to load
     */
    void load(@NonNull SourceItem sourceItem);

    /**
     * Prepares a source for playback
     */
    void preload();

    /**
     * Starts playback of the current stream
     */
    void play();

    /**
     * Set the ViewGroup to be filled with the necessary Views if using the default UI for displaying
     * Advertisements. Currently has to be called once prior to scheduling an {@link AdItem}.
     * @param adViewGroup ViewGroup that will be set as root view for the default UI
     */
    void setAdViewGroup(ViewGroup adViewGroup);

    /**
     * Schedule an advertisement that should be loaded and played back at a defined position.
     *
     * @param adItem Configuration of type {@link com.bitmovin.player.config.advertising.AdItem}
     * describing the advertisement to add
     */
    void scheduleAd(AdItem adItem);

    /**
     * Skips to the end of the current Advertisement, should a callback be attached to
     * {@link com.bitmovin.player.api.event.Event#AD_MANIFEST_LOADED}. Should this be attached to
     * the corresponding callback it will be called after that event has triggered and skip the
     * advertisement if it is allowed to be skipped
     */
    void skipAd();

    /**
     * Pauses playback of the current stream
     */
    void pause();

    /**
     * Performs a time shift of <em>offset</em> seconds from current playback position.
     * A negative value shifts towards beginning, a positive value towards the end.
     *
     * This method applies only to Live Streams with limited DVR window.
     *
     * @param offset time to shift from current playback position in seconds
     */
    void timeShift(double offset);

    /**
     * Seek to position in stream.
     *
     * @param time the position to seek to in seconds
     */
    void seek(double time);

    /**
     * Returns the player configuration that has been set in the setup method of the wrapping app.
     * @return the player configuration that has been set in the setup method of the wrapping app
     */
    PlayerConfiguration getConfig();

    /**
     * Sets the playback speed of the media source. This method feasible only for VoD media sources.
     * If the method is invoked with a value less or equal to zero, it will have no effect but will
     * print an error message.
     *
     * @param playbackSpeed media source playback speed
     */
    void setPlaybackSpeed(float playbackSpeed);

    /**
     * Returns the current playback speed of the media source.
     *
     * @return media source playback speed
     */
    float getPlaybackSpeed();

    /**
     * Returns the timeshift offset (negative delta from the live edge in seconds).
     * If the returned value is 0, it means we are at live edge.
     */
    double getTimeShift();

    /**
     * Returnes the amount of time (in seconds) which can be timeshifted to the past.
     * This value is 0 for live stream without DVR window, it is also equal 0 for VoD streams.
     */
    double getMaxTimeShift();

    /**
     * Returns the current playback position in seconds.
     * @return the current playback position in seconds
     */
    double getCurrentTime();

    /**
     * Returns the duration of the current stream in seconds
     * @return the duration of the current stream in seconds
     */
    double getDuration();

    /**
     * Set the volume of the player
     * Volume ranges from 0 (off) to 100 (max). Values below 0 and above 100 are clamped.
     *
     * @param volume absolute volume in percent
     */
    void setVolume(int volume);

    /**
     * Returns the current volume setting of the player.
     * @return the current volume setting of the player
     */
    int getVolume();

    /**
     * Mute this player (set volume to zero).
     */
    void mute();

    /**
     * Unmute this player (undo mute).
     */
    void unmute();

    /**
     * Returns whether this player is muted.
     * @return true if this player is muted
     */
    boolean isMuted();

    /**
     * Set a surface for video rendering output (e.g. a backing surface from a TextureView or
     * SurfaceView).
     * @param surface the surface
     */
    void setSurface(Surface surface);

    /**
     * Set a surface holder for video rendering output (e.g. a surface holder from a SurfaceView).
     * @param surfaceHolder the surface holder
     */
    void setSurface(SurfaceHolder surfaceHolder);

    /**
     * Returns whether playback is currently paused.
     * @return true if playback is currently paused
     */
    boolean isPaused();

    /**
     * This property shows if the player actively renders video frames on the screen. This may
     * differ from 'isPaused()' for example when an app goes into background.
     * @return true if actively playing
     */
    boolean isPlaying();

    /**
     * Returns whether the video currently stalled.
     * @return true if the video currently stalled, false otherwise
     */
    boolean isStalled();

    /**
     * Returns whether the player is playing live content or not.
     * @return true if the player is playing live content, otherwise false
     */
    boolean isLive();

    /**
     * Returns whether the player is playing AdItem content or not.
     * @return true if the player is playing AdItem content, otherwise false
     */
    boolean isAd();

    /**
     * Ends playback of the current stream and unloads Advertisement and Metadata
     */
    void unload();

    /**
     * Destroys this player and frees up all resources. Extensive use of this method, i.e. the
     * creation and destruction of many players in a short amount of time, can cause the memory
     * usage to grow.
     */
    void destroy();

    /**
     * Returns the current AudioQuality including codec and other information.
     * @return the current AudioQuality including codec and other information
     */
    AudioQuality getAudioQuality();

    /**
     * Returns the AudioQuality data that has been downloaded and played.
     * @return the AudioQuality data that has been downloaded and played
     */
    AudioQuality getPlaybackAudioData();

    /**
     * Returns the AudioQuality list which represents the current quality representations.
     * These representations vary in quality level.
     * @return the available AudioQuality list
     */
    AudioQuality[] getAvailableAudioQualities();

    /**
     * Sets the AudioQuality for the current stream with the given id. Use getAvailableAudioQualities to retrieve all available
     * AudioQuality and use a id of one of the available {@link AudioQuality} objects as parameter
     * for this method.
     * @param id the id of the AudioQuality
     */
    void setAudioQuality(String id);

    /**
     * Returns the current VideoQuality including codec and other information.
     * @return the current VideoQuality including codec and other information
     */
    VideoQuality getVideoQuality();

    /**
     * Returns the VideoQuality data that has been downloaded and played.
     * @return the VideoQuality data that has been downloaded and played
     */
    VideoQuality getPlaybackVideoData();

    /**
     * Returns the VideoQuality list which represents the current quality representations.
     * These representations vary in quality level.
     * @return the available VideoQuality list
     */
    VideoQuality[] getAvailableVideoQualities();

    /**
     * Sets the VideoQuality for the current stream with the given id. Use getAvailableVideoQualities to retrieve all available
      * VideoQualities and use a id of one of the available {@link VideoQuality} objects as parameter
      * for this method.
     * @param id the id of the VideoQuality
     */
    void setVideoQuality(String id);

    /**
     * Sets the audio adaptation track (aka audio track) of the current stream which has to match
     * one of the ids of the available {@link AudioTrack}s.
     * @param id the id of the AudioTrack
     */
    void setAudio(String id);

    /**
     * Returns the current {@link AudioTrack}.
     * @return the current active audio adaptation track
     */
    AudioTrack getAudio();

    /**
     * Returns a list of all available {@link AudioTrack}s.
     * @return a list of all available audio adaptation tracks
     */
    AudioTrack[] getAvailableAudio();

    /**
     * Adds a new external subtitle track to the available track list.
     * @param track new subtitle track to take into account
     * @return the {@link SubtitleTrackController} of the newly added subtitle track
     */
    @Deprecated
    SubtitleTrackController addSubtitle(SubtitleTrack track);

    /**
     * Sets the subtitle adaptation track (aka subtitle track) of the current stream which has to match
     * one of the ids of the available {@link SubtitleTrack}s.
     * @param id the id of the SubtitleTrack
     */
    void setSubtitle(String id);

    /**
     * Returns the current {@link SubtitleTrack}.
     * @return the current active subtitle adaptation track
     */
    SubtitleTrack getSubtitle();

    /**
     * Returns a list of all available {@link SubtitleTrack}s.
     * @return a list of all available subtitle adaptation tracks
     */
    SubtitleTrack[] getAvailableSubtitles();

    /**
     * Removes a subtitle track (sideloaded or add through addSubtitle()).
     * @param id subtitle id corresponding to the one given in the SubtitleTrack/addSubtitle() call.
     */
    void removeSubtitle(String id);

    /**
     * Returns the number of video frames that has been dropped due to playback lags.
     * @return the number of video frames that has been dropped due to playback lags.
     */
    int getDroppedVideoFrames();

    /**
     * Returns a thumbnail at the given time.
     * @param time the time in seconds
     * @return the thumbnail for the given time. Returns null if there is no thumbnail available.
     */
    Thumbnail getThumbnail(double time);

    /**
     * Sets the max selectable video bit rate for dynamic multi-bitrate streams like HLS and DASH.
     * The {@code maxVideoBitrate} parameter must be higher or equal than the minimum video bit rate
     * of the HLS/DASH playlist. The {@code maxVideoBitrate} parameter will reset the max selectable video
     * quality in the HLS/DASH playlist to
     * the quality that has the same or less bitrate as the value provided. In sane cases this would be the
     * quality whose predefined bitrate is closest to the given value, but in particular there is no guarantee
     * for that, e.g. in case the HLS {@code BANDWIDTH} attributes or the DASH {@code @bandwidth} attributes
     * do not reflect the actual stream bitrate.
     * @param maxVideoBitrate the max selectable video bit rate in kbps
     */
    void setMaxSelectableVideoBitrate(int maxVideoBitrate);
}
