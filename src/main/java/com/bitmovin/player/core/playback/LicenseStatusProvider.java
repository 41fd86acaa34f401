/*
 * Player component that reports the current license status.
 */
package com.bitmovin.player.core.playback;

import com.bitmovin.player.core.PlayerComponent2;

public interface LicenseStatusProvider extends PlayerComponent2 {
  LicenseStatus getLicenseStatus();
}
