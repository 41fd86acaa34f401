package com.bitmovin.player.core.playback;

/**
 * State of the player licence check.
 */
public enum LicenseStatus {
  PENDING,
  GRANTED,
  DENIED
}
