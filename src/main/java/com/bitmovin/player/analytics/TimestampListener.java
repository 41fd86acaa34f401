package com.bitmovin.player.analytics;

/**
 * Told by the {@link AnalyticsReporter} how each report ended.
 */
public interface TimestampListener {
  void onReportFailed(AnalyticsPayload data);

  void resendStoredTimestamps(AnalyticsPayload data);
}
