/*
 * Gson-serialized body of one analytics report; SessionAnalytics fills key, domain and platform
 * from its configuration source, while type and version are fixed values written with every
 * report.
 */
package com.bitmovin.player.analytics;

import com.google.gson.annotations.SerializedName;

public class AnalyticsPayload {
  @SerializedName("key") private String key;
  @SerializedName("platform") private String platform;
  @SerializedName("domain") private String domain;
  @SerializedName("type") private final String type = "android";
  /**
   * Boxed so it stays null unless setTimestamp is called; reports sent by sendReportOnce carry no
   * timestamp.
   */
  @SerializedName("timestamp") private Long timestamp;
  @SerializedName("version") private final String version = "2.57.0";

  public String getDomain() {
    return domain;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public Long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(long timestamp) {
    this.timestamp = timestamp;
  }
}
