/*
 * Mirrors a cast receiver's subtitle tracks locally. Commands go out through the CastChannel, and
 * the receiver's answers come back as events to listeners that start registers and stop removes.
 * Those listeners update availableSubtitles and selectedSubtitle and re-dispatch the changes on
 * the local EventEmitter. Receiver tracks whose label differs from TrackLabelFormatter's result
 * are stored as relabelled copies. The list begins as NO_SUBTITLE alone and goes back to that when
 * casting stops.
 */
package com.bitmovin.player.core.ads;

import androidx.annotation.Nullable;

import com.bitmovin.player.api.event.data.CastStoppedEvent;
import com.bitmovin.player.api.event.data.SourceLoadedEvent;
import com.bitmovin.player.api.event.data.SubtitleAddedEvent;
import com.bitmovin.player.api.event.data.SubtitleChangedEvent;
import com.bitmovin.player.api.event.data.SubtitleRemovedEvent;
import com.bitmovin.player.cast.PlayerState;
import com.bitmovin.player.config.track.SubtitleTrack;
import com.bitmovin.player.config.track.Track;
import com.bitmovin.player.core.PlayerComponent;
import com.bitmovin.player.core.cast.CastChannel;
import com.bitmovin.player.config.service.ConfigurationSource;
import com.bitmovin.player.core.events.EventEmitter;
import com.bitmovin.player.events.InternalEventListener;
import com.bitmovin.player.services.cast.event.data.GetAvailableSubtitlesEvent;
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent;
import com.bitmovin.player.util.track.CastUtils;
import com.bitmovin.player.util.track.TrackLabelFormatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SubtitleManager extends PlayerComponent implements SubtitleService {
    private static final Logger LOG = LoggerFactory.getLogger(SubtitleManager.class);

    private CastChannel castChannel;
    private EventEmitter eventDispatcher;
    private ConfigurationSource sourceProvider;

    /**
     * Local view of the receiver's tracks; entries may be relabelled copies of what the receiver
     * sent, so lookups go by id through findTrackById.
     */
    private List<SubtitleTrack> availableSubtitles;
    private SubtitleTrack selectedSubtitle;

    /**
     * Stays false until the first ready player state after construction or after a cast stop;
     * until then, player states do not change the selection.
     */
    private boolean readyNotified = false;

    private final InternalEventListener<SourceLoadedEvent> sourceLoadedListener = this::onSourceLoaded;

    private final InternalEventListener<GetAvailableSubtitlesEvent> availableSubtitlesListener = this::onAvailableSubtitles;

    /**
     * Ignores null tracks, null ids and ids already listed, so a repeated add event for one id
     * yields a single local entry and a single local event.
     */
    private final InternalEventListener<SubtitleAddedEvent> subtitleAddedListener = new InternalEventListener<SubtitleAddedEvent>() {
        @Override
        public void onEvent(SubtitleAddedEvent event) {
            if (event.getSubtitleTrack() == null)
            {
                return;
            }

            final SubtitleTrack track = event.getSubtitleTrack();

            if (track.getId() == null) {
                return;
            }

            if (findTrackById(track.getId()) != null) {
                return;
            }

            final String s = TrackLabelFormatter.formatLabel(sourceProvider.getConfiguration().getSourceItem(), track);

            SubtitleTrack localizedLabelTrack = track;
            if (!s.equals(localizedLabelTrack.getLabel()))
            {
                // The track is rebuilt rather than changed, copying url, id, default flag and
                // language and taking the formatted label.
                localizedLabelTrack = new SubtitleTrack(track.getUrl(), s, track.getId(), track.isDefault(), track.getLanguage());
            }

            availableSubtitles.add(localizedLabelTrack);
            eventDispatcher.dispatchEvent(new SubtitleAddedEvent(localizedLabelTrack));
        }
    };

    private final InternalEventListener<SubtitleRemovedEvent> subtitleRemovedListener = new InternalEventListener<SubtitleRemovedEvent>() {
        @Override
        public void onEvent(SubtitleRemovedEvent event) {
            if (event.getSubtitleTrack() == null)
            {
                return;
            }

            final SubtitleTrack track = event.getSubtitleTrack();

            // Only ids already listed produce a local removal event, which carries the listed track.
            final SubtitleTrack listedTrack = findTrackById(track.getId());
            if (listedTrack == null) {
                return;
            }

            // The listed instance is removed and dispatched, not the event's track, because the
            // stored entry may be a relabelled copy.
            availableSubtitles.remove(listedTrack);
            eventDispatcher.dispatchEvent(new SubtitleRemovedEvent(listedTrack));
        }
    };

    private final InternalEventListener<PlayerStateEvent> playerStateListener = this::onPlayerState;

    private final InternalEventListener<CastStoppedEvent> castStoppedListener = this::onCastStopped;

    /**
     * The selection starts as NO_SUBTITLE and later changes only to a track found in the list,
     * through selectSubtitle or resetSubtitles.
     */
    public SubtitleManager(CastChannel remote, EventEmitter eventDispatcher, ConfigurationSource sourceProvider) {
        this.castChannel = remote;
        this.eventDispatcher = eventDispatcher;
        this.sourceProvider = sourceProvider;
        availableSubtitles = new ArrayList<>();
        selectedSubtitle = NO_SUBTITLE;
        availableSubtitles.add(selectedSubtitle);
    }

    /**
     * Returns to the constructed state; clearing readyNotified makes the next session's first
     * ready state ask the receiver for its tracks again.
     */
    private void resetSubtitles()
    {
        availableSubtitles.clear();
        availableSubtitles.add(NO_SUBTITLE);
        selectedSubtitle = NO_SUBTITLE;
        readyNotified = false;
    }

    /**
     * Only sends the command; the local list changes when the receiver answers with a
     * SubtitleAddedEvent.
     */
    @Override
    public void addSubtitle(SubtitleTrack track) {
        castChannel.sendCommand("addSubtitle", track);
    }

    @Override
    public void start() {
        super.start();

        // Receiver events arrive on the cast channel, while the cast stop comes from the local
        // emitter.
        castChannel.addEventListener(GetAvailableSubtitlesEvent.class, availableSubtitlesListener);
        castChannel.addEventListener(SubtitleAddedEvent.class, subtitleAddedListener);
        castChannel.addEventListener(SubtitleRemovedEvent.class, subtitleRemovedListener);
        castChannel.addEventListener(PlayerStateEvent.class, playerStateListener);
        castChannel.addEventListener(SourceLoadedEvent.class, sourceLoadedListener);

        eventDispatcher.addEventListener(CastStoppedEvent.class, castStoppedListener);
    }

    @Override
    public SubtitleTrack[] getAvailableSubtitles() {
        // Returns a new array, so callers cannot change the list through it.
        return availableSubtitles.toArray(new SubtitleTrack[availableSubtitles.size()]);
    }

    @Override
    public SubtitleTrack getSubtitle() {
        return selectedSubtitle;
    }

    @Override
    public void removeSubtitle(String id) {
        castChannel.sendCommand("removeSubtitle", id);
    }

    /**
     * For example, with "en" selected, setSubtitle("en") or an unlisted id sends nothing. The
     * local selection changes only later, when a player state reports it.
     */
    @Override
    public void setSubtitle(String id) {

        final SubtitleTrack newSubtitle = findTrackById(id);
        if (!isSubtitleChanged(selectedSubtitle, newSubtitle)) {
            return;
        }

        castChannel.sendCommand("setSubtitle", id);
    }

    @Override
    public void stop() {
        // Removes exactly the listeners start added, so a stopped manager no longer reacts to the
        // receiver.
        castChannel.removeEventListener(GetAvailableSubtitlesEvent.class, availableSubtitlesListener);
        castChannel.removeEventListener(SubtitleAddedEvent.class, subtitleAddedListener);
        castChannel.removeEventListener(SubtitleRemovedEvent.class, subtitleRemovedListener);
        castChannel.removeEventListener(PlayerStateEvent.class, playerStateListener);
        castChannel.removeEventListener(SourceLoadedEvent.class, sourceLoadedListener);

        eventDispatcher.removeEventListener(CastStoppedEvent.class, castStoppedListener);

        super.stop();
    }

    /**
     * Driven by receiver player states; unlisted ids and the already selected id produce no
     * SubtitleChangedEvent.
     */
    private void selectSubtitle(final String id) {

        SubtitleTrack newSubtitle = findTrackById(id);
        if (!isSubtitleChanged(selectedSubtitle, newSubtitle)) {
            return;
        }

        final SubtitleTrack previous = selectedSubtitle;
        selectedSubtitle = newSubtitle;

        eventDispatcher.dispatchEvent(new SubtitleChangedEvent(previous, selectedSubtitle));
    }

    private void onSourceLoaded(SourceLoadedEvent event) {
        // The receiver answers with a GetAvailableSubtitlesEvent, which onAvailableSubtitles
        // merges into the list.
        castChannel.sendCommand("getAvailableSubtitles");
    }

    private void onAvailableSubtitles(GetAvailableSubtitlesEvent event) {
        mergeSubtitleTracks(event.getSubtitleTracks());
    }

    private void onPlayerState(PlayerStateEvent event) {
        final PlayerState state = event.getPlayerState();
        if (state == null) {
            return;
        }

        // The first ready state only triggers a request for the receiver's tracks
        if (!readyNotified) {
            if (state.isReady()) {
                readyNotified = true;
                castChannel.sendCommand("getAvailableSubtitles");
            }
            return;
        }

        // Once ready, each state that carries a subtitle brings the local selection in line with
        // the receiver.
        final Track subtitle = state.getSubtitle();
        if (subtitle == null) {
            return;
        }

        selectSubtitle(subtitle.getId());
    }

    /**
     * Example: with the list [NO_SUBTITLE, en, de] and a report of [en, fr], remove ends as
     * [NO_SUBTITLE, de] and add as [fr], so two removal events are followed by one addition. An
     * empty report returns early and keeps the current list. Relabelled tracks are written back
     * into the caller's array.
     */
    private void mergeSubtitleTracks(SubtitleTrack[] subtitleTracks) {
        if (subtitleTracks.length == 0) {
            return;
        }

        // Known tracks that are not reported again end up in remove, unknown reported tracks in add
        ArrayList<SubtitleTrack> remove = new ArrayList<>(availableSubtitles);
        ArrayList<SubtitleTrack> add = new ArrayList<>();

        for (int i = 0; i < subtitleTracks.length; ++i) {
            // A matched known track leaves remove and so stays listed. A second reported track
            // with an already matched id is no longer found there and goes to add.
            if (subtitleTracks[i] == null || removeMatchingTrack(remove, subtitleTracks[i])) {
                continue;
            }

            final String label = TrackLabelFormatter.formatLabel(sourceProvider.getConfiguration().getSourceItem(), subtitleTracks[i]);

            if (!label.equals(subtitleTracks[i].getLabel()))
            {
                subtitleTracks[i] = new SubtitleTrack(subtitleTracks[i].getUrl(), label, subtitleTracks[i].getId(), subtitleTracks[i].isDefault(), subtitleTracks[i].getLanguage());
            }

            add.add(subtitleTracks[i]);
        }

        // When the report matches the list by id, no events are dispatched.
        if (add.size() == 0 && remove.size() == 0) {
            return;
        }

        // All removals are dispatched before any additions.
        for (SubtitleTrack track: remove) {
            availableSubtitles.remove(track);
            eventDispatcher.dispatchEvent(new SubtitleRemovedEvent(track));
        }

        for (SubtitleTrack track: add) {
            availableSubtitles.add(track);
            eventDispatcher.dispatchEvent(new SubtitleAddedEvent(track));
        }
    }

    /**
     * True only for a non-null new track whose id differs from the current one, or when nothing is
     * selected.
     */
    private boolean isSubtitleChanged(@Nullable SubtitleTrack currentSubtitle, @Nullable SubtitleTrack newSubtitle) {
        return newSubtitle != null &&
            (currentSubtitle == null || !CastUtils.areEqual(currentSubtitle.getId(), newSubtitle.getId()));
    }

    /**
     * Linear scan that returns the first listed track with an equal id, or null.
     */
    private SubtitleTrack findTrackById(String id) {
        for (int i = 0; i < availableSubtitles.size(); ++i) {
            if (CastUtils.areEqual(id, availableSubtitles.get(i).getId())) {
                return availableSubtitles.get(i);
            }
        }
        return null;
    }

    private void onCastStopped(final CastStoppedEvent event)
    {
        resetSubtitles();
    }

    /**
     * Removes at most the first track with the candidate's id and reports whether one was found.
     */
    private static <T extends Track> boolean removeMatchingTrack(List<T> list, T candidate) {
        Iterator<T> trackIterator = list.iterator();

        while (trackIterator.hasNext()) {
            T track = trackIterator.next();
            if (CastUtils.areEqual(candidate.getId(), track.getId())) {
                trackIterator.remove();
                return true;
            }
        }

        return false;
    }
}
