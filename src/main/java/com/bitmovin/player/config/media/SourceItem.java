/*
 * Holds one playable source and carries it through Android parcels. A public constructor takes a
 * URL, an adaptive source or progressive files and hands it to setAdaptiveSource or
 * setProgressiveSources, which set type and the matching source field; a URL is first sorted by
 * detectType from its path. Title, poster, tracks, DRM configurations, codec priorities and
 * options are set afterwards through setters and add methods. writeToParcel and the protected
 * parcel constructor must handle the same fields in the same order, and CREATOR connects that
 * constructor to Android's parcel machinery.
 */
package com.bitmovin.player.config.media;

import android.os.Parcel;
import android.os.Parcelable;

import com.bitmovin.player.config.drm.DRMConfiguration;
import com.bitmovin.player.config.track.SubtitleTrack;
import com.bitmovin.player.config.track.ThumbnailTrack;
import com.bitmovin.player.config.vr.VRConfiguration;
import com.bitmovin.player.json.SourceItemAdapter;
import com.google.gson.annotations.JsonAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * One playable source: a DASH, HLS or Smooth manifest or progressive files, with its metadata,
 * tracks and DRM configurations. Written in Java so that the source getters read both as
 * nullable and as non-null from Kotlin; a source of another type than {@link #getType()} is null.
 */
@JsonAdapter(SourceItemAdapter.class)
public class SourceItem implements Parcelable {
    /**
     * Stays null when a constructor gets null. The public constructors set at most one of the four
     * source fields below, the one that matches this type, so the others read as null.
     */
    private MediaSourceType type;
    private AdaptiveSource dashSource;
    private AdaptiveSource hlsSource;
    private AdaptiveSource smoothSource;
    private List<ProgressiveSource> progressiveSources;
    private String title;
    private String description;
    private PosterSource posterSource;
    private boolean posterPersistent;
    /**
     * Final and returned as is by the getters, so changes to the returned list change this item;
     * the parcel constructor fills this same list in place.
     */
    private final List<SubtitleTrack> subtitleTracks = new ArrayList<>();
    private final List<DRMConfiguration> drmConfigurations = new ArrayList<>();
    private ThumbnailTrack thumbnailTrack;
    private LabelingConfiguration labelingConfiguration;
    /**
     * These start as fresh instances, so a newly built item returns objects from
     * getVrConfiguration and getOptions; a setter or the parcel constructor may replace them, and
     * the setter accepts null.
     */
    private VRConfiguration vrConfiguration = new VRConfiguration();
    private String[] videoCodecPriority;
    private String[] audioCodecPriority;
    private SourceOptions options = new SourceOptions();

    /**
     * Creates a source item whose type follows from the URL: ".mpd" is DASH, ".m3u8" HLS, a
     * Smooth Streaming manifest (".ism", ".isml" or a path ending in "/Manifest") Smooth, and
     * anything else a progressive file. A null URL gives an item without a type.
     */
    public SourceItem(String url) {
        if (url == null) {
            return;
        }
        MediaSourceType type = detectType(url);
        if (type == MediaSourceType.PROGRESSIVE) {
            setProgressiveSources(Collections.singletonList(new ProgressiveSource(url)));
        } else {
            setAdaptiveSource(new AdaptiveSource(url, type));
        }
    }

    public SourceItem(AdaptiveSource source) {
        if (source != null) {
            setAdaptiveSource(source);
        }
    }

    public SourceItem(ProgressiveSource source) {
        // A null source becomes a null list, which the list constructor ignores, so the item is
        // left without a type.
        this(source == null ? null : Collections.singletonList(source));
    }

    public SourceItem(List<ProgressiveSource> sources) {
        if (sources != null) {
            setProgressiveSources(sources);
        }
    }

    private void setAdaptiveSource(AdaptiveSource source) {
        type = source.getType();
        // An AdaptiveSource of type PROGRESSIVE is refused with an IllegalArgumentException.
        switch (type) {
            case DASH: dashSource = source; break;
            case HLS: hlsSource = source; break;
            case SMOOTH: smoothSource = source; break;
            default: throw new IllegalArgumentException("Not an adaptive type: " + type);
        }
    }

    private void setProgressiveSources(List<ProgressiveSource> sources) {
        type = MediaSourceType.PROGRESSIVE;
        // Copying keeps later changes to the caller's list out of this item and gives a list that
        // can be changed even when an immutable one, such as the singletonList from the URL
        // constructor, is passed.
        progressiveSources = new ArrayList<>(sources);
    }

    private static MediaSourceType detectType(String url) {
        // Only the part before the first '?' or '#' is tested, so "Clip.M3U8?x=1#t" gives
        // "clip.m3u8" and then HLS. Locale.ROOT keeps the lowering independent of the device
        // language.
        String path = url.split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
        if (path.endsWith(".mpd")) {
            return MediaSourceType.DASH;
        }
        if (path.endsWith(".m3u8")) {
            return MediaSourceType.HLS;
        }
        // The DASH and HLS endings are checked first, so "a.ism/b.mpd" is DASH. The pattern must
        // match the whole path: "movie.isml/QualityLevels" is Smooth, and "movie.ismx" falls
        // through to progressive.
        if (path.endsWith("/manifest") || path.matches(".*\\.isml?(/.*)?")) {
            return MediaSourceType.SMOOTH;
        }
        return MediaSourceType.PROGRESSIVE;
    }

    public MediaSourceType getType() { return type; }

    public AdaptiveSource getDashSource() { return dashSource; }

    public AdaptiveSource getHlsSource() { return hlsSource; }

    public AdaptiveSource getSmoothSource() { return smoothSource; }

    public List<ProgressiveSource> getProgressiveSources() { return progressiveSources; }

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public PosterSource getPosterSource() { return posterSource; }

    /**
     * A poster set this way is never persistent.
     */
    public void setPosterSource(String url) { setPosterImage(url, false); }

    /**
     * Sets the poster image; a null URL removes it. A persistent poster stays during playback.
     */
    public void setPosterImage(String url, boolean persistent) {
        // A null URL removes the poster but still stores the given persistent flag.
        posterSource = url == null ? null : new PosterSource(url);
        posterPersistent = persistent;
    }

    public boolean isPosterPersistent() { return posterPersistent; }

    public List<SubtitleTrack> getSubtitleTracks() { return subtitleTracks; }

    public void addSubtitleTrack(SubtitleTrack track) { subtitleTracks.add(track); }

    public List<DRMConfiguration> getDrmConfigurations() { return drmConfigurations; }

    public void addDRMConfiguration(DRMConfiguration configuration) { drmConfigurations.add(configuration); }

    /**
     * @return the first DRM configuration of the given DRM system, or null
     */
    public DRMConfiguration getDrmConfiguration(UUID uuid) {
        // Goes through the list in order of addition, so when two configurations share a UUID the
        // later one is never returned.
        for (DRMConfiguration configuration : drmConfigurations) {
            if (configuration.getUuid().equals(uuid)) {
                return configuration;
            }
        }
        return null;
    }

    public ThumbnailTrack getThumbnailTrack() { return thumbnailTrack; }

    public void setThumbnailTrack(ThumbnailTrack thumbnailTrack) { this.thumbnailTrack = thumbnailTrack; }

    /**
     * A null URL clears the thumbnail track.
     */
    public void setThumbnailTrack(String url) { this.thumbnailTrack = url == null ? null : new ThumbnailTrack(url); }

    public LabelingConfiguration getLabelingConfiguration() { return labelingConfiguration; }

    public void setLabelingConfiguration(LabelingConfiguration labelingConfiguration) { this.labelingConfiguration = labelingConfiguration; }

    public VRConfiguration getVrConfiguration() { return vrConfiguration; }

    public void setVrConfiguration(VRConfiguration vrConfiguration) { this.vrConfiguration = vrConfiguration; }

    public String[] getVideoCodecPriority() { return videoCodecPriority; }

    public void setVideoCodecPriority(String[] videoCodecPriority) { this.videoCodecPriority = videoCodecPriority; }

    public String[] getAudioCodecPriority() { return audioCodecPriority; }

    public void setAudioCodecPriority(String[] audioCodecPriority) { this.audioCodecPriority = audioCodecPriority; }

    public SourceOptions getOptions() { return options; }

    public void setOptions(SourceOptions options) { this.options = options; }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The labeling configuration is not parcelled. Keep the order in step with the parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written as its enum name or as a null string; the parcel constructor turns
        // it back with valueOf.
        dest.writeString(type == null ? null : type.name());
        dest.writeParcelable(dashSource, flags);
        dest.writeParcelable(hlsSource, flags);
        dest.writeParcelable(smoothSource, flags);
        // writeList records each element's class, so the list needs a class loader when it is read
        // back.
        dest.writeList(progressiveSources);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeParcelable(posterSource, flags);
        // The boolean is written as one byte, 1 or 0; the reader treats any non-zero byte as true.
        dest.writeByte((byte) (posterPersistent ? 1 : 0));
        dest.writeTypedList(subtitleTracks);
        // Written as a generic list so that each entry keeps its own subclass, such as
        // WidevineConfiguration, when it is read back.
        dest.writeList(drmConfigurations);
        dest.writeParcelable(thumbnailTrack, flags);
        dest.writeParcelable(vrConfiguration, flags);
        dest.writeStringArray(videoCodecPriority);
        dest.writeStringArray(audioCodecPriority);
        dest.writeParcelable(options, flags);
    }

    /**
     * readArrayList returns a raw list, which is assigned to the typed progressive source list
     * without a check.
     */
    @SuppressWarnings("unchecked")
    protected SourceItem(Parcel in) {
        // One class loader, SourceItem's own, serves every nested readParcelable and list read
        // below.
        ClassLoader loader = SourceItem.class.getClassLoader();
        String typeName = in.readString();
        type = typeName == null ? null : MediaSourceType.valueOf(typeName);
        dashSource = in.readParcelable(loader);
        hlsSource = in.readParcelable(loader);
        smoothSource = in.readParcelable(loader);
        progressiveSources = in.readArrayList(loader);
        title = in.readString();
        description = in.readString();
        posterSource = in.readParcelable(loader);
        posterPersistent = in.readByte() != 0;
        // Reads into the existing final lists, appending to them, instead of creating new lists.
        in.readTypedList(subtitleTracks, SubtitleTrack.CREATOR);
        in.readList(drmConfigurations, loader);
        thumbnailTrack = in.readParcelable(loader);
        vrConfiguration = in.readParcelable(loader);
        videoCodecPriority = in.createStringArray();
        audioCodecPriority = in.createStringArray();
        options = in.readParcelable(loader);
    }

    /**
     * Android finds this public static field by the name CREATOR when it rebuilds a SourceItem
     * from a parcel.
     */
    public static final Creator<SourceItem> CREATOR = new Creator<SourceItem>() {
        @Override
        public SourceItem createFromParcel(Parcel in) {
            return new SourceItem(in);
        }

        @Override
        public SourceItem[] newArray(int size) {
            return new SourceItem[size];
        }
    };
}
