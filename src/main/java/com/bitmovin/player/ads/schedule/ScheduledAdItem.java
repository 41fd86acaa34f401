package com.bitmovin.player.ads.schedule;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bitmovin.player.api.event.listener.OnErrorListener;
import com.bitmovin.player.config.advertising.AdItem;
import com.bitmovin.player.config.media.SourceItem;
import com.bitmovin.player.model.advertising.Ad;
import com.bitmovin.player.model.advertising.AdBreak;
import com.bitmovin.player.model.advertising.AdConfiguration;
import com.google.ads.interactivemedia.v3.api.AdsManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An {@link AdItem} in the ad queue: its load status (with listeners), the index of the source of
 * its waterfall being tried, and the ad that was loaded for it.
 */
public class ScheduledAdItem {
    @NonNull private final AdItem adItem;
    @NonNull private final List<AdStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    @NonNull private AdStatus status = AdStatus.NOT_LOADED;
    private int waterfallingIndex = 0;
    @Nullable private Ad ad;
    @Nullable private AdBreak adBreak;
    @Nullable private AdConfiguration configuration;
    @Nullable private OnErrorListener onErrorListener;
    @Nullable private AdsManager adsManager;
    @Nullable private com.google.ads.interactivemedia.v3.api.Ad imaAd;

    public ScheduledAdItem(@NonNull AdItem adItem) {
        this.adItem = adItem;
    }

    @NonNull
    public AdItem getAdItem() {
        return adItem;
    }

    @NonNull
    public AdStatus getStatus() {
        return status;
    }

    /**
     * Sets the status and tells the listeners when it changed.
     */
    public void setStatus(@NonNull AdStatus status) {
        if (this.status == status) {
            return;
        }
        this.status = status;
        for (AdStatusListener listener : statusListeners) {
            listener.onStatusChanged(this, status);
        }
    }

    public void addStatusListener(@NonNull AdStatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(@NonNull AdStatusListener listener) {
        statusListeners.remove(listener);
    }

    public int getWaterfallingIndex() {
        return waterfallingIndex;
    }

    public void setWaterfallingIndex(int waterfallingIndex) {
        this.waterfallingIndex = waterfallingIndex;
    }

    /**
     * Whether a source after the current one is left to try.
     */
    public boolean canWaterfall() {
        return waterfallingIndex < adItem.getSources().length - 1;
    }

    /**
     * The content time in seconds at which the ad is due: "pre" is 0, "post" the end, "x%" a share of
     * the duration and any other value a time in seconds.
     */
    public double resolveTimeOffset(double mediaDuration) {
        String position = adItem.getPosition();
        if (position == null || position.equals("pre")) {
            return 0.0;
        }
        if (position.equals("post")) {
            return mediaDuration;
        }
        try {
            if (position.endsWith("%")) {
                return mediaDuration * Double.parseDouble(position.substring(0, position.length() - 1)) / 100.0;
            }
            return Double.parseDouble(position);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    @Nullable
    public Ad getAd() {
        return ad;
    }

    public void setAd(@Nullable Ad ad) {
        this.ad = ad;
    }

    @Nullable
    public AdBreak getAdBreak() {
        return adBreak;
    }

    public void setAdBreak(@Nullable AdBreak adBreak) {
        this.adBreak = adBreak;
    }

    @Nullable
    public AdConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(@Nullable AdConfiguration configuration) {
        this.configuration = configuration;
    }

    @Nullable
    public OnErrorListener getOnErrorListener() {
        return onErrorListener;
    }

    public void setOnErrorListener(@Nullable OnErrorListener onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    @Nullable
    public AdsManager getAdsManager() {
        return adsManager;
    }

    public void setAdsManager(@Nullable AdsManager adsManager) {
        this.adsManager = adsManager;
    }

    /**
     * Keeps the IMA ad and maps it to the ad model.
     */
    public void setImaAd(@Nullable com.google.ads.interactivemedia.v3.api.Ad imaAd) {
        this.imaAd = imaAd;
        if (imaAd != null) {
            ad = ImaAdMapperKt.toAd(imaAd, null);
        }
    }

    /**
     * Maps the IMA ad again with the media the ad player loaded for it.
     */
    public void applySourceItem(@NonNull SourceItem sourceItem) {
        if (imaAd != null) {
            ad = ImaAdMapperKt.toAd(imaAd, sourceItem);
        }
    }
}
