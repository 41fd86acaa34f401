/*
 * Lets callers read a backend's playback position and live time-shift state, and read or change
 * the low-latency targets it steers by, as one player component with the start, stop and running
 * check of Component.
 */
package com.bitmovin.player.cast.timing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bitmovin.player.config.live.LowLatencySynchronizationConfiguration;
import com.bitmovin.player.core.PlayerComponent2;
import com.bitmovin.player.core.media.PlaybackControl;

/**
 * Playback times of a player backend, in seconds, and its live latency settings.
 */
public interface TimeService extends PlayerComponent2 {
    double getCurrentTime();

    double getDuration();

    double getMaxTimeShift();

    double getTimeShift();

    void setPlaybackService(@NonNull PlaybackControl playbackService);

    double getTargetLatency();

    void setTargetLatency(double targetLatency);

    /**
     * Null means no catch-up settings are held; a LowLatencyConfiguration defaults the catch-up
     * playback rate to 1.2 and the fallback rate to 0.95.
     */
    @Nullable
    LowLatencySynchronizationConfiguration getCatchupConfiguration();

    void setCatchupConfiguration(@Nullable LowLatencySynchronizationConfiguration configuration);

    @Nullable
    LowLatencySynchronizationConfiguration getFallbackConfiguration();

    void setFallbackConfiguration(@Nullable LowLatencySynchronizationConfiguration configuration);

    double getLatency();
}
