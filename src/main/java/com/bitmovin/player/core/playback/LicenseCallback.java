package com.bitmovin.player.core.playback;

/**
 * Receives the licensing server's answer.
 */
public interface LicenseCallback {
  void onResult(LicenseResult licenseResult);
}
