package com.bitmovin.player.core.playback

import com.google.gson.annotations.SerializedName

/**
 * The licensing server's answer: granted with the analytics key, or refused with a message.
 */
class LicenseResult(
    @SerializedName("status") private val status: String? = null,
    @SerializedName("message") private val message: String? = null,
    @SerializedName("analyticsKey") private val analyticsKey: String? = null,
) {
    fun isGranted(): Boolean = status == "granted"

    fun getLicenseKey(): String? = analyticsKey

    fun getErrorMessage(): String = message ?: "License denied"
}
