package com.bitmovin.player.cast;

import com.bitmovin.player.util.TimeUtils;
import com.google.android.gms.cast.MediaInfo;

import org.jetbrains.annotations.Nullable;

public final class MediaInfoUtils {

    /**
     * Returns the stream duration in seconds or zero if the info is null or the duration is
     * not set.
     */
    public static final double getStreamDurationSeconds(@Nullable MediaInfo mediaInfo) {
        if (mediaInfo != null) {
            Long duration = mediaInfo.getStreamDuration();
            // Zero and negative durations, including the negative values used for live streams,
            // give 0.0. For example, -1 returns 0.0.
            if (duration.longValue() <= 0L) {
                duration = null;
            }
            if (duration != null) {
                return TimeUtils.toSeconds(duration);
            }
        }
        return 0.0;
    }

    /**
     * Returns true if duration indicates a live stream (stream duration is negative).
     */
    public static final boolean isLiveStream(@Nullable MediaInfo mediaInfo) {
        // A duration of exactly zero is not treated as live.
        return mediaInfo != null && mediaInfo.getStreamDuration() < 0L;
    }
}
