package com.bitmovin.player.config.service;

import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.media.SourceConfiguration;
import com.bitmovin.player.core.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds the current player and source configuration. getConfiguration and the id, label and device name
 * getters are non-null. The source configuration and source tag may be null.
 */
public interface ConfigurationSource extends Component {
    @NotNull
    public PlayerConfiguration getConfiguration();

    public void setConfiguration(@NotNull PlayerConfiguration config);

    public void setSourceConfiguration(@Nullable SourceConfiguration config);

    @NotNull
    public String[] getVideoCodecPriority();

    @NotNull
    public String getSourceId();

    public double getVolume();

    @NotNull
    public String[] getAudioCodecPriority();

    public double getPlaybackRate();

    @Nullable
    public String getSourceTag();

    public boolean isTunneledPlaybackEnabled();

    public double getMinTimeShiftBufferDepth();

    @NotNull
    public String getLabel();

    public int getInitialBitrate();

    public boolean isRemoteControlEnabled();

    @NotNull
    public String getDeviceName();

    @Nullable
    public SourceConfiguration getSourceConfiguration();
}
