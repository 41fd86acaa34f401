/*
 * Sends one analytics report per playback through an AnalyticsReporter and keeps failed reports as
 * timestamps in SharedPreferences so they can be sent again later. start registers the player
 * event listeners and makes this object the reporter's TimestampListener. PlayingEvent or
 * AdStartedEvent triggers the report, and SourceLoadEvent or PlaybackFinishedEvent re-arm it. When
 * the reporter calls onReportFailed, the payload's timestamp, or the current clock time, is added
 * to the set stored under the "timestamps" key. resendStoredTimestamps empties that set and
 * reports each entry again, and every handler does nothing while the component is inactive.
 */
package com.bitmovin.player.analytics;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bitmovin.player.api.event.data.AdStartedEvent;
import com.bitmovin.player.api.event.data.PlaybackFinishedEvent;
import com.bitmovin.player.api.event.data.PlayingEvent;
import com.bitmovin.player.api.event.data.SourceLoadEvent;
import com.bitmovin.player.core.PlayerComponent;
import com.bitmovin.player.config.service.ConfigurationSource;
import com.bitmovin.player.core.events.EventEmitter;
import com.bitmovin.player.events.InternalEventListener;
import com.bitmovin.player.util.Clock;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionAnalytics extends PlayerComponent implements AnalyticsService, TimestampListener {
  private static final Logger logger = LoggerFactory.getLogger(SessionAnalytics.class);

  private SharedPreferences preferences;
  private EventEmitter eventBus;
  private ConfigurationSource playerCore;
  /**
   * False while a report may still be sent for the current playback; the first sendReportOnce sets
   * it to true, and start, source load and playback finished clear it.
   */
  private AtomicBoolean reportSent;
  private AnalyticsReporter reporter;
  private Clock clock;

  public SessionAnalytics(@NonNull EventEmitter eventBus,
                          @NonNull ConfigurationSource playerCore,
                          @NonNull SharedPreferences preferences,
                          @NonNull AnalyticsReporter reporter,
                          @NonNull Clock clock) {
    this.eventBus = eventBus;
    this.playerCore = playerCore;
    this.preferences = preferences;
    this.reportSent = new AtomicBoolean();
    this.reporter = reporter;
    this.clock = clock;
  }

  private void sendTimestampReport(@Nullable Long timestamp, ConfigurationSource source) {
    AnalyticsPayload data = new AnalyticsPayload();
    data.setKey(source.getSourceTag());
    data.setDomain(source.getLabel());
    data.setPlatform(source.getDeviceName());

    if (timestamp != null) {
      data.setTimestamp(timestamp);
    }

    reporter.report(data);
  }

  private void sendReportOnce() {
    // compareAndSet lets only one caller win, so a PlayingEvent and an AdStartedEvent arriving
    // close together still produce a single report.
    if (!reportSent.compareAndSet(false, true)) {
      return;
    }

    sendTimestampReport(null, playerCore);
  }

  private void sendStoredTimestamps() {
    synchronized (this) {
      Set<String> timestampSet = preferences.getStringSet("timestamps", new HashSet<>());

      // The key is removed before resending so that a report failing again is stored anew through
      // onReportFailed instead of being lost with the old set; storeTimestamp locks the same
      // monitor, and Java monitors are reentrant, so a failure reported synchronously inside this
      // loop does not block.
      preferences.edit().remove("timestamps").apply();
      for (String timestamp : timestampSet) {
        // Entries are the decimal strings written by storeTimestamp, parsed back to Long so the
        // resent payload carries its original timestamp.
        sendTimestampReport(Long.valueOf(timestamp), playerCore);
      }
    }
  }

  @Override
  public void onReportFailed(AnalyticsPayload data) {
    Long timestamp = data.getTimestamp();

    // A payload from sendReportOnce has no timestamp, so the failure time from the clock is stored
    // instead; a resent payload keeps its stored value.
    if (timestamp == null || timestamp <= 0) {
      timestamp = clock.getCurrentTime();
    }

    storeTimestamp(timestamp);
  }

  @Override
  public void start() {
    if (reporter == null) {
      return;
    }

    super.start();
    reporter.setTimestampListener(this);

    // Re-armed on each start so a restarted component reports again on its next playback.
    reportSent.set(false);

    eventBus.addEventListener(PlayingEvent.class, playingListener);
    eventBus.addEventListener(AdStartedEvent.class, adStartedListener);
    eventBus.addEventListener(PlaybackFinishedEvent.class, playbackFinishedListener);
    eventBus.addEventListener(SourceLoadEvent.class, sourceLoadListener);
  }

  @Override
  public void stop() {
    super.stop();

    reporter.setTimestampListener(null);

    eventBus.removeEventListener(PlayingEvent.class, playingListener);
    eventBus.removeEventListener(AdStartedEvent.class, adStartedListener);
    eventBus.removeEventListener(PlaybackFinishedEvent.class, playbackFinishedListener);
    eventBus.removeEventListener(SourceLoadEvent.class, sourceLoadListener);
  }

  @Override
  public void resendStoredTimestamps(AnalyticsPayload ignore) {
    if (!isActive()) {
      return;
    }

    sendStoredTimestamps();
  }

  @SuppressLint("ApplySharedPref")
  private synchronized void storeTimestamp(long timestamp) {
    // Copy the stored set; the instance returned by SharedPreferences must not be modified
    Set<String> timestamps = new HashSet<>(preferences.getStringSet("timestamps", new HashSet<>()));

    // Because this is a set, a timestamp that is already stored is not added a second time.
    timestamps.add(String.valueOf(timestamp));
    // commit writes synchronously, so the new set is persisted before the lock is released; the
    // lint suppression on this method covers this call.
    preferences.edit().putStringSet("timestamps", timestamps).commit();
  }

  private final InternalEventListener<SourceLoadEvent> sourceLoadListener = event -> {
    onSourceLoad(event);
  };

  private final InternalEventListener<PlaybackFinishedEvent> playbackFinishedListener = event -> {
    onPlaybackFinished(event);
  };

  private final InternalEventListener<PlayingEvent> playingListener = event -> {
    onPlaying(event);
  };

  private final InternalEventListener<AdStartedEvent> adStartedListener = event -> {
    onAdStarted(event);
  };

  private void onSourceLoad(SourceLoadEvent event) {
    if (!isActive()) {
      return;
    }

    reportSent.set(false);
  }

  private void onPlaybackFinished(PlaybackFinishedEvent event) {
    if (!isActive()) {
      return;
    }

    reportSent.set(false);
  }

  private void onPlaying(PlayingEvent event) {
    if (!isActive()) {
      return;
    }

    sendReportOnce();
  }

  private void onAdStarted(AdStartedEvent event) {
    if (!isActive()) {
      return;
    }

    sendReportOnce();
  }
}
