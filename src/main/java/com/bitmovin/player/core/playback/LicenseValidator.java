/*
 * Requests a player license after a startup delay and records whether it was granted. start
 * schedules requestLicense on the UI handler, and the LicenseService answers through
 * licenseCallback. A grant dispatches LicenseValidatedEvent, while a denial reports an error
 * through the DeficiencyService if that is enabled. The status stays PENDING until a result
 * arrives. When AndroidVersion.isBypassed() is true, the component never starts and
 * getLicenseStatus returns GRANTED.
 */
package com.bitmovin.player.core.playback;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.bitmovin.player.api.event.data.LicenseValidatedEvent;
import com.bitmovin.player.core.PlayerComponent;
import com.bitmovin.player.config.service.ConfigurationSource;
import com.bitmovin.player.core.deficiency.DeficiencyService;
import com.bitmovin.player.core.events.EventEmitter;
import com.bitmovin.player.model.licensing.AnalyticsLicenseData;
import com.bitmovin.player.model.licensing.LicenseData;
import com.bitmovin.player.util.AndroidVersion;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseValidator extends PlayerComponent implements LicenseStatusProvider {
  private final static Logger logger = LoggerFactory.getLogger(LicenseValidator.class);

  @NonNull private final ConfigurationSource playerCore;
  @NonNull private final EventEmitter eventBus;
  @NonNull private final LicenseService licenseService;
  @NonNull private final LicenseAnalytics licenseAnalytics;
  @NonNull private final DeficiencyService errorReporter;
  @NonNull private final Handler handler;
  /**
   * PENDING from construction until the callback sets GRANTED or DENIED; stop does not reset it.
   */
  @NonNull private LicenseStatus licenseStatus;

  public LicenseValidator(@NonNull EventEmitter eventBus, @NonNull ConfigurationSource playerCore,
                          @NonNull DeficiencyService errorReporter, @NonNull LicenseService service,
                          @NonNull Handler uiHandler) {
    this.eventBus = eventBus;
    this.playerCore = playerCore;
    this.errorReporter = errorReporter;
    this.licenseAnalytics = new LicenseAnalytics();
    this.licenseService = service;
    this.handler = uiHandler;

    this.licenseStatus = LicenseStatus.PENDING;
  }

  private void requestLicense() {
    // stop does not remove the delayed post, so this check drops a request whose post fires after
    // stop.
    if (!isActive()) {
      return;
    }

    licenseService.request(licenseCallback, licenseAnalytics);
  }

  @Override
  public void start() {
    if (AndroidVersion.isBypassed()) {
      return;
    }

    super.start();

    int delay = playerCore.getConfiguration().getLicensingConfiguration().getDelay();
    int timeOffset = (int)(playerCore.getVolume() * 1000);

    // The shorter of the configured delay and the offset derived from getVolume() is used; a
    // configured 5000 and getVolume() of 2.5 give 2500 ms.
    delay = Math.min(delay, timeOffset);

    licenseAnalytics.setLabel(playerCore.getLabel());
    licenseAnalytics.setSourceTag(playerCore.getSourceTag());
    licenseAnalytics.setVersion("2.57.0");

    handler.postDelayed(() -> requestLicense(), delay);
  }

  @Override
  public void stop() {
    // Any in-flight request is cancelled; a result that still arrives after stop is ignored by the
    // callback's isActive check.
    licenseService.cancel();

    super.stop();
  }

  @Override
  public LicenseStatus getLicenseStatus() {
    return AndroidVersion.isBypassed() ? LicenseStatus.GRANTED : licenseStatus;
  }

  private LicenseCallback licenseCallback = new LicenseCallback() {
    @Override
    public void onResult(LicenseResult licenseResult) {
      if (!isActive()) return;

      if (licenseResult.isGranted()) {
        licenseStatus = LicenseStatus.GRANTED;

        // The granted key is wrapped as analytics license data and carried to listeners in the
        // LicenseValidatedEvent.
        AnalyticsLicenseData analyticsLicenseData = new AnalyticsLicenseData(licenseResult.getLicenseKey());
        LicenseData licenseData = new LicenseData(analyticsLicenseData);
        eventBus.dispatchEvent(new LicenseValidatedEvent(licenseData));
      } else {
        licenseStatus = LicenseStatus.DENIED;

        // The DENIED status is set even when error reporting is disabled.
        if (!errorReporter.isEnabled()) return;

        errorReporter.report(1016, licenseResult.getErrorMessage(), new String[0]);
      }
    }
  };
}
