/*
 * Provides the offset between the wall clock and the elapsed-realtime clock. When the SourceProbe
 * holds a synchronized reference, the offset comes from it; otherwise it comes from the device
 * clocks. start reads the synchronization entries from the current configuration and schedules a
 * TimerTask that probes them every ten seconds. Configuration updates received while started
 * replace the stored entries, but the running task keeps the list it was given, so the new entries
 * are used from the next start.
 */
package com.bitmovin.player.core.live;

import android.os.SystemClock;

import androidx.annotation.VisibleForTesting;

import com.bitmovin.player.api.event.data.ConfigurationUpdatedEvent;
import com.bitmovin.player.config.Configuration;
import com.bitmovin.player.config.PlayerConfiguration;
import com.bitmovin.player.config.live.LiveConfiguration;
import com.bitmovin.player.config.live.SynchronizationConfigurationEntry;
import com.bitmovin.player.core.PlayerComponent;
import com.bitmovin.player.config.service.ConfigurationSource;
import com.bitmovin.player.core.events.EventEmitter;
import com.bitmovin.player.events.InternalEventListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class LiveSynchronizer extends PlayerComponent implements ClockSource {

    /** How long a synchronization source has to answer, in milliseconds. */
    private static final int PROBE_TIMEOUT_MS = 2000;

    private ConfigurationSource configurationSource;

    private EventEmitter eventBus;

    /**
     * A copy of the configured list; it stays null until a configuration yields one.
     */
    private List<SynchronizationConfigurationEntry> synchronizationEntries;

    private Timer timer;

    private TimerTask timerTask;

    private SourceProbe sourceProbe;

    private final InternalEventListener<ConfigurationUpdatedEvent> configurationListener = this::onConfigurationUpdated;

    public LiveSynchronizer(EventEmitter eventBus, ConfigurationSource configurationSource) {
        this(eventBus, configurationSource, new SourceProbe());
    }

    public LiveSynchronizer(EventEmitter eventBus, ConfigurationSource configurationSource, SourceProbe sourceProbe) {
        this.eventBus = eventBus;
        this.configurationSource = configurationSource;
        this.sourceProbe = sourceProbe;
    }

    private void onConfigurationUpdated(final ConfigurationUpdatedEvent event) {
        if (!isStarted()) {
            return;
        }

        applyConfiguration(event.getConfiguration());
    }

    private void applyConfiguration(final Configuration config) {
        // Null when the configuration is neither a player nor a live configuration, or has no live
        // part; the previous entries are then kept.
        final List<SynchronizationConfigurationEntry> cfg = extractSynchronization(config);
        if (cfg == null) {
            return;
        }

        synchronizationEntries = new ArrayList<>(cfg);
    }

    /**
     * A cancelled Timer cannot schedule again, so a new one is created through createTimer, which
     * tests can override. With no entries, the timer stays idle.
     */
    private void restartTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = createTimer();

        if (synchronizationEntries == null || synchronizationEntries.isEmpty()) {
            return;
        }

        timerTask = new SynchronizationTask(sourceProbe, synchronizationEntries);
        // The first probe runs immediately, then every 10,000 ms.
        timer.scheduleAtFixedRate(timerTask, 0, 10_000);
    }

    @Override
    public void start() {
        // Entries are loaded before the timer starts so the first run uses the current
        // configuration.
        applyConfiguration(configurationSource.getConfiguration());
        restartTimer();
        eventBus.addEventListener(ConfigurationUpdatedEvent.class, configurationListener);
        super.start();
    }

    @Override
    public long getTimeOffset() {
        // A reference time of 0 counts as "not synchronized".
        long response = sourceProbe.getReferenceTime();

        // Without a synchronized reference, fall back to the device clock
        if (response == 0) {
            // Example: a wall clock of 1,000,000 ms with 400,000 ms elapsed since boot gives
            // 600,000. Adding elapsedRealtime to the offset then yields wall time.
            long currentTime = System.currentTimeMillis();
            long elapsedTime = SystemClock.elapsedRealtime();

            return currentTime - elapsedTime;
        }
        else {
            return sourceProbe.getReferenceTime() - sourceProbe.getReferenceElapsedTime();
        }
    }

    @Override
    public void awaitSynchronization() {
        // Blocks for at most PROBE_TIMEOUT_MS.
        sourceProbe.awaitSynchronization(PROBE_TIMEOUT_MS);
    }

    @Override
    public void stop() {
        eventBus.removeEventListener(ConfigurationUpdatedEvent.class, configurationListener);

        // Cancelling the timer also ends the scheduled synchronization task.
        if (timer != null) {
            timer.cancel();
        }

        super.stop();
    }

    @VisibleForTesting
    public Timer createTimer() {
        return new Timer();
    }

    private static List<SynchronizationConfigurationEntry> extractSynchronization(Configuration config) {
        // A player configuration is unwrapped to its live configuration before the synchronization
        // entries are read.
        if (config instanceof PlayerConfiguration) {
            config = ((PlayerConfiguration)config).getLiveConfiguration();
        }

        if (config instanceof LiveConfiguration) {
            return ((LiveConfiguration)config).getSynchronization();
        }

        return null;
    }

    /**
     * Probes one entry per run. A stable answer keeps probing the same source, and a failure moves
     * to the next one. Example with [A, B] and no earlier success: A fails so index becomes 1, B
     * fails so index becomes 2, then it wraps to 0 and the task cancels. Because stableCount is
     * never reset, a single success anywhere keeps the task running.
     */
    private static class SynchronizationTask extends TimerTask {
        private int index = 0;
        private int stableCount = 0;

        private SourceProbe probe;
        private List<SynchronizationConfigurationEntry> entries;

        SynchronizationTask(final SourceProbe probe, final List<SynchronizationConfigurationEntry> entries) {
            this.probe = probe;
            this.entries = entries;
        }

        @Override
        public void run() {
            final SynchronizationConfigurationEntry entry = entries.get(index);
            final boolean stable = probe.synchronize(entry.getSource(), PROBE_TIMEOUT_MS);
            if (stable) {
                stableCount += 1;
                return;
            }

            index += 1;
            if (index < entries.size()) {
                return;
            }

            // A full round without any successful source stops the task
            index = 0;
            if (stableCount != 0) {
                return;
            }
            cancel();
        }
    }
}
