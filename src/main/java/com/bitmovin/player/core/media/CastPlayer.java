/*
 * Controls playback on a remote cast receiver and mirrors the receiver's state for the player.
 * Play, pause, seek, mute and volume commands are posted to the cast handler, where each one looks
 * up the current CastSession and does nothing if it is not connected. Playback speed and time
 * shift go out as commands over the CastChannel. Receiver state arrives from the channel as
 * PlayerStateEvent and is kept in playerState; the getters prefer it over the local flags, and its
 * changes become CastPlaying, CastPaused or CastPlaybackFinished events. A CastStateListener
 * raises cast available and unavailable events, and after CastStartedEvent a Cast.Listener keeps
 * volume and mute in step. stop removes the listeners added by start and onCastStarted and clears
 * the state.
 */
package com.bitmovin.player.core.media;

import android.os.Handler;

import com.bitmovin.player.CastLoader;
import com.bitmovin.player.api.event.data.CastAvailableEvent;
import com.bitmovin.player.api.event.data.CastPausedEvent;
import com.bitmovin.player.api.event.data.CastPlaybackFinishedEvent;
import com.bitmovin.player.api.event.data.CastPlayingEvent;
import com.bitmovin.player.api.event.data.CastStartedEvent;
import com.bitmovin.player.api.event.data.CastUnavailableEvent;
import com.bitmovin.player.api.event.data.MutedEvent;
import com.bitmovin.player.api.event.data.UnmutedEvent;
import com.bitmovin.player.cast.PlayerState;
import com.bitmovin.player.config.SeekMode;
import com.bitmovin.player.config.media.TimelineReferencePoint;
import com.bitmovin.player.core.PlayerComponent;
import com.bitmovin.player.core.cast.CastChannel;
import com.bitmovin.player.core.events.EventEmitter;
import com.bitmovin.player.events.InternalEventListener;
import com.bitmovin.player.services.cast.event.data.PlayerStateEvent;
import com.bitmovin.player.util.cast.CastSessionUtil;
import com.bitmovin.player.util.threading.HandlerUtils;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CastPlayer extends PlayerComponent implements PlaybackControl {
    private static final Logger logger = LoggerFactory.getLogger(CastPlayer.class);

    private CastLoader castLoader;
    private CastChannel castBridge;
    private Handler handler;
    private CastContext castContext;
    private EventEmitter eventBus;

    /**
     * Latest state reported by the receiver; it is null before the first PlayerStateEvent and
     * after stop, and then the getters fall back to the local fields or to defaults.
     */
    private PlayerState playerState;
    /**
     * Updated from the session by syncSessionState, not when mute or unmute succeed; those only
     * set it when the session call throws.
     */
    private boolean muted;
    /**
     * Percent; setVolume clamps it to 0–100.
     */
    private int volume = 100;
    /**
     * Records the last play or pause request; it is read only while playerState is null.
     */
    private boolean playing;
    private float playbackSpeed;

    public CastPlayer(CastContext castContext, CastChannel bridge, CastLoader provider, Handler castHandler, EventEmitter emitter) {
        this.castContext = castContext;
        this.castBridge = bridge;
        this.castLoader = provider;
        this.handler = castHandler;
        this.eventBus = emitter;

        resetState();
    }

    private void resetState() {
        muted = false;
        volume = 100;
        playing = false;
        playbackSpeed = 1;
    }

    private void syncSessionState() {
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        if (!CastSessionUtil.isConnected(castSession)) return;

        boolean wasMuted = muted;

        // The session reports volume as a fraction, and the cast truncates, so 0.756 becomes 75.
        volume = (int)(castSession.getVolume() * 100);
        muted = castSession.isMute();

        // Only a change in mute state dispatches MutedEvent or UnmutedEvent, so volume callbacks
        // that do not toggle mute dispatch nothing.
        if (muted != wasMuted) {
            if (muted) {
                eventBus.dispatchEvent(new MutedEvent());
            } else {
                eventBus.dispatchEvent(new UnmutedEvent());
            }
        }
    }

    @Override
    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    @Override
    public int getVolume() {
        return volume;
    }

    @Override
    public int getDroppedFrameCount() {
        return playerState == null ? 0 : playerState.getDroppedFrames();
    }

    @Override
    public boolean isLive() {
        return playerState != null ? playerState.isLive() : false;
    }

    @Override
    public boolean isMuted() {
        return muted;
    }

    @Override
    public boolean isPaused() {
        // With receiver state, paused is simply not playing; without it, paused is the inverse of
        // the flag set by play or pause.
        return playerState != null ? !playerState.isPlaying() : !playing;
    }

    @Override
    public boolean isPlaying() {
        return playerState != null ? playerState.isPlaying() : playing;
    }

    @Override
    public boolean isStalled() {
        return playerState != null ? playerState.isStalled() : false;
    }

    @Override
    public void mute() {
        // The muted field changes only later through the cast listener's onVolumeChanged, so
        // isMuted can still return false right after this call.
        HandlerUtils.runOnHandler(handler, new Runnable() {
            @Override
            public void run() {
                CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                if (!CastSessionUtil.isConnected(castSession)) return;

                try {
                    castSession.setMute(true);
                } catch (IOException e) {
                    logger.debug("Could not mute cast", e);
                    muted = false;
                }
            }
        });
    }

    @Override
    public void pause() {
        // Set before posting so that isPlaying and isPaused reflect the request at once while no
        // receiver state exists.
        playing = false;

        HandlerUtils.runOnHandler(handler, new Runnable() {
            @Override
            public void run() {
                CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                if (!CastSessionUtil.isConnected(castSession)) return;

                RemoteMediaClient client = castSession.getRemoteMediaClient();
                client.pause();
            }
        });
    }

    @Override
    public void play() {
        playing = true;

        HandlerUtils.runOnHandler(handler, new Runnable() {
            @Override
            public void run() {
                CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                if (!CastSessionUtil.isConnected(castSession)) return;

                // When the receiver reports that the stream has ended, play reloads it through
                // castLoader at position 0 relative to TimelineReferencePoint.Start with the
                // current speed, instead of calling play on the media client.
                if (playerState != null && playerState.hasEnded()) {
                    castLoader.load(castSession,true, playbackSpeed, 0,
                            TimelineReferencePoint.Start, true);
                } else {
                    RemoteMediaClient client = castSession.getRemoteMediaClient();
                    client.play();
                }
            }
        });
    }

    @Override
    public void seek(double time) {
        // Live streams are not seeked here; negative times are clamped to 0, and seconds become
        // milliseconds, so 12.5 becomes 12500.
        if (isLive()) return;
        final double timeInSeconds = Math.max(0, time);

        HandlerUtils.runOnHandler(handler, new Runnable() {
            @Override
            public void run() {
                CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                if (!CastSessionUtil.isConnected(castSession)) return;

                RemoteMediaClient client = castSession.getRemoteMediaClient();
                client.seek((long)(timeInSeconds * 1000));
            }
        });
    }

    @Override
    public void setPlaybackSpeed(float s) {
        // Zero and negative speeds are ignored; a valid speed is stored and sent straight over the
        // channel without going through the handler.
        if (s <= 0) return;

        playbackSpeed = s;
        castBridge.sendCommand("setPlaybackSpeed", s);
    }

    /**
     * Seek mode and seek speed have no effect while casting.
     */
    @Override
    public void setSeekMode(@Nullable SeekMode seekMode) { }

    @Override
    public void setSeekSpeed(float speed) { }

    @Override
    public void setVolume(int v) {
        // Clamped, so 150 becomes 100 and -5 becomes 0; the receiver later gets the fraction
        // volume / 100.0.
        volume = Math.min(Math.max(v, 0), 100);

        // Snapshot taken now, because the Runnable runs later on the handler and the field may
        // change before it does.
        final int volume = this.volume;
        HandlerUtils.runOnHandler(handler, new Runnable() {
            @Override
            public void run() {
                CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                if (!CastSessionUtil.isConnected(castSession)) return;

                try {
                    castSession.setVolume(volume / 100.0);
                } catch (IOException e) {
                    logger.debug("Could not set cast volume.", e);
                }

                // Check muted state, unmute if required
                if (isMuted() && CastPlayer.this.volume > 0) {
                    // unmute posts another Runnable to the same handler, so it runs after this one
                    // finishes.
                    unmute();
                }
            }
        });
    }

    @Override
    public void stop() {
        super.stop();

        eventBus.removeEventListener(CastStartedEvent.class, castStartedListener);
        castContext.removeCastStateListener(castStateListener);
        castBridge.removeEventListener(PlayerStateEvent.class, playerStateListener);

        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        // The cast listener is attached only to a connected session in onCastStarted, so it is
        // removed only while a session is still connected.
        if (CastSessionUtil.isConnected(castSession)) {
            castSession.removeCastListener(castListener);
        }
        // Cleared so that the getters fall back to defaults and updatePlayerState treats the next
        // PlayerStateEvent as the first.
        playerState = null;

        resetState();
    }

    @Override
    public void timeShift(double time) {
        if (castBridge.isTimeShiftAvailable()) {
            castBridge.sendCommand("timeShift", time);
        }
    }

    @Override
    public void unmute() {
        HandlerUtils.runOnHandler(handler, new Runnable() {
            @Override
            public void run() {
                CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
                if (!CastSessionUtil.isConnected(castSession)) return;

                try {
                    castSession.setMute(false);
                } catch (IOException e) {
                    logger.debug("Could not unmute cast.", e);
                    muted = true;
                }
            }
        });
    }

    @Override
    public void seekChecked(double time, boolean fromUser) {
        seek(time);
    }

    @Override
    public void start() {
        super.start();

        // Volume is not reset here; it keeps its last value until resetState or syncSessionState
        // changes it.
        playing = false;
        muted = false;
        playbackSpeed = 1;
        eventBus.addEventListener(CastStartedEvent.class, castStartedListener);
        castBridge.addEventListener(PlayerStateEvent.class, playerStateListener);
        castContext.addCastStateListener(castStateListener);
    }

    @Override
    public void timeShiftChecked(double offsetFromLive, boolean fromUser) {
        timeShift(offsetFromLive);
    }

    private void onCastStarted(CastStartedEvent event) {
        // Reset first so that values from an earlier session do not carry over, then read again
        // from the new session if it is connected.
        resetState();
        CastSession castSession = castContext.getSessionManager().getCurrentCastSession();
        if (!CastSessionUtil.isConnected(castSession)) return;

        castSession.addCastListener(castListener);
        syncSessionState();
    }

    private void onPlayerStateEvent(PlayerStateEvent event) {
        updatePlayerState(event.getPlayerState());
    }

    private void updatePlayerState(PlayerState newState) {
        PlayerState oldState = playerState;

        this.playerState = newState;

        // The first state after start or stop dispatches exactly one event matching it: finished,
        // playing or paused.
        if (oldState == null) {
            if (newState.hasEnded()) {
                eventBus.dispatchEvent(new CastPlaybackFinishedEvent());
            } else if (newState.isPlaying()) {
                eventBus.dispatchEvent(new CastPlayingEvent());
            } else {
                eventBus.dispatchEvent(new CastPausedEvent());
            }
        } else if (newState.hasEnded() != oldState.hasEnded() && newState.hasEnded()) {
            eventBus.dispatchEvent(new CastPlaybackFinishedEvent());
        } else if (newState.isPlaying() != oldState.isPlaying()) {
            if (newState.isPlaying()) {
                eventBus.dispatchEvent(new CastPlayingEvent());
            } else {
                eventBus.dispatchEvent(new CastPausedEvent());
            }
        }
    }

    private CastStateListener castStateListener = new CastStateListener() {
        // Starts at NO_DEVICES_AVAILABLE, so the first report of any other state raises
        // CastAvailableEvent.
        private int state = CastState.NO_DEVICES_AVAILABLE;

        @Override
        public void onCastStateChanged(int newState) {
            if (newState == state) return;

            // Only crossing the NO_DEVICES_AVAILABLE boundary dispatches anything: NOT_CONNECTED
            // to CONNECTING is silent, while CONNECTED to NO_DEVICES_AVAILABLE dispatches
            // CastUnavailableEvent.
            if (state == CastState.NO_DEVICES_AVAILABLE
                    && newState != CastState.NO_DEVICES_AVAILABLE) {
                eventBus.dispatchEvent(new CastAvailableEvent());
            } else if (newState == CastState.NO_DEVICES_AVAILABLE) {
                eventBus.dispatchEvent(new CastUnavailableEvent());
            }

            state = newState;
        }
    };

    private final InternalEventListener<CastStartedEvent> castStartedListener = event -> {
        onCastStarted(event);
    };

    /**
     * Attached per session in onCastStarted; volume and mute changes on the receiver arrive here
     * and are read back through syncSessionState.
     */
    private Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onVolumeChanged() {
            syncSessionState();
        }
    };

    private final InternalEventListener<PlayerStateEvent> playerStateListener = event -> {
        onPlayerStateEvent(event);
    };
}
