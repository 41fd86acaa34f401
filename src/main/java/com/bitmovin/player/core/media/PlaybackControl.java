/*
 * Playback operations that a media backend offers to the player: transport, seeking, time shift,
 * speed, volume and mute, plus state queries; CastPlayer implements them by forwarding to a cast
 * receiver.
 */
package com.bitmovin.player.core.media;

import com.bitmovin.player.config.SeekMode;
import com.bitmovin.player.core.PlayerComponent2;

import org.jetbrains.annotations.Nullable;

public interface PlaybackControl extends PlayerComponent2 {
  float getPlaybackSpeed();
  int getVolume();
  int getDroppedFrameCount();
  boolean isLive();
  boolean isMuted();
  boolean isPaused();
  boolean isPlaying();
  boolean isStalled();
  void mute();
  void pause();
  void play();
  void seek(double position);
  void seekChecked(double position, boolean fromUser);
  void setPlaybackSpeed(float speed);
  void setSeekMode(@Nullable SeekMode seekMode);
  void setSeekSpeed(float speed);
  void setVolume(int volume);
  void timeShift(double offsetFromLive);
  void timeShiftChecked(double offsetFromLive, boolean fromUser);
  void unmute();
}
