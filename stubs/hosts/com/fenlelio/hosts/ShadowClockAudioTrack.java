package com.fenlelio.hosts;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * Stand-in for a device's audio output, android.media.AudioTrack (Robolectric shadow): it plays the
 * 16-bit PCM written to it at the speed of the clock and takes no more than its buffer holds.
 * Robolectric's own ShadowAudioTrack counts every written frame as played at once.
 */
@Implements(AudioTrack.class)
public class ShadowClockAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long writtenFrames;
    private long playedBeforeStart;
    private long startedAtMs = -1;

    private synchronized long played() {
        long clock = startedAtMs < 0 ? 0 : (SystemClock.uptimeMillis() - startedAtMs) * track.getSampleRate() / 1000;
        return Math.min(writtenFrames, playedBeforeStart + clock);
    }

    private int frameSize() {
        return track.getChannelCount() * 2;
    }

    /** The bytes of [size] that fit in the buffer beside what is written and not yet played. */
    private int fitting(int size) {
        long free = (track.getBufferSizeInFrames() - (writtenFrames - played())) * frameSize();
        return (int) Math.max(0, Math.min(size, free));
    }

    private synchronized int wrote(int bytes) {
        if (bytes > 0) writtenFrames += bytes / frameSize();
        return bytes;
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Implementation
    protected synchronized void native_start() {
        if (startedAtMs < 0) startedAtMs = SystemClock.uptimeMillis();
    }

    @Implementation
    protected synchronized void native_pause() {
        playedBeforeStart = played();
        startedAtMs = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Override
    @Implementation
    protected synchronized void flush() {
        super.flush();
        writtenFrames = 0;
        playedBeforeStart = 0;
        if (startedAtMs >= 0) startedAtMs = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        return wrote(super.native_write_byte(audioData, offsetInBytes, fitting(sizeInBytes), format, isBlocking));
    }

    @Override
    @Implementation
    protected int native_write_native_bytes(ByteBuffer buffer, int positionInBytes, int sizeInBytes, int format, boolean isBlocking) {
        return wrote(super.native_write_native_bytes(buffer, positionInBytes, fitting(sizeInBytes), format, isBlocking));
    }
}
