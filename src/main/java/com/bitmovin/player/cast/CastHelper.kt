/*
 * Turns a SourceItem into the parts of a Cast load request: content id, content type, metadata and
 * custom data, each chosen by receiver version. For V2 the content id is the serialized source
 * item plus start options, the content type is the JSON mime type, and there is no custom data.
 * For V3 the content id and mime type come from SourceItemUtils. The custom data carries only the
 * first DRM configuration, as a CafDrmConfig. CastSourceItem combines these results into one
 * MediaInfo.
 */
package com.bitmovin.player.cast

import android.net.Uri
import com.bitmovin.player.ProtectionSystem
import com.bitmovin.player.cast.data.caf.CafDrmConfig
import com.bitmovin.player.cast.data.caf.MediaInfoCustomData
import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.bitmovin.player.config.drm.DRMConfiguration
import com.bitmovin.player.config.drm.DRMSystems
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.media.TimelineReferencePoint
import com.bitmovin.player.json.JsonConverter
import com.bitmovin.player.util.Base64Util
import com.bitmovin.player.util.ClearKeyUtil
import com.bitmovin.player.util.SourceItemUtils
import com.bitmovin.player.util.SourceMimeType
import com.google.android.exoplayer2.C
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.common.images.WebImage
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject

object CastHelper {

    fun toCustomData(
        sourceItem: SourceItem,
        googleCastReceiverVersion: GoogleCastReceiverVersion,
    ): MediaInfoCustomData? {
        return buildCustomData(sourceItem, googleCastReceiverVersion)
    }

    fun toContentType(
        sourceItem: SourceItem,
        googleCastReceiverVersion: GoogleCastReceiverVersion,
    ): String {
        return buildContentType(sourceItem, googleCastReceiverVersion)
    }

    private fun buildCustomData(
        sourceItem: SourceItem,
        googleCastReceiverVersion: GoogleCastReceiverVersion,
    ): MediaInfoCustomData? {
        // Only V3 receivers get custom data (a V2 content id holds the whole source item), and only
        // the first DRM configuration is sent. A source without DRM still gets custom data, with a
        // null DRM config.
        return when (googleCastReceiverVersion) {
            GoogleCastReceiverVersion.V3 -> {
                // toCafDrmConfig throws here when the first configuration has an unsupported UUID,
                // so building custom data fails for such a source.
                val drmConfig =
                    sourceItem.drmConfigurations.firstOrNull()?.let { drmConfiguration -> toCafDrmConfig(drmConfiguration) }

                MediaInfoCustomData(drmConfig)
            }
            else -> {
                null
            }
        }
    }

    private fun buildContentType(
        sourceItem: SourceItem,
        googleCastReceiverVersion: GoogleCastReceiverVersion,
    ): String {
        // There is no else branch, so the compiler requires these two cases to cover every
        // GoogleCastReceiverVersion.
        return when (googleCastReceiverVersion) {
            GoogleCastReceiverVersion.V2 -> SourceMimeType.Json.mimeType
            GoogleCastReceiverVersion.V3 -> SourceItemUtils.getMimeType(sourceItem)
        }
    }

    fun toMediaMetadata(sourceItem: SourceItem): MediaMetadata {
        return buildMediaMetadata(sourceItem)
    }

    /**
     * The extension is on a nullable receiver, so it can be chained straight after toCustomData.
     * Null custom data gives null.
     */
    fun MediaInfoCustomData?.toJsonObject(): JSONObject? {
        return buildJsonObject()
    }

    private fun MediaInfoCustomData?.buildJsonObject(): JSONObject? {
        // Serializes with JsonConverter and reparses the string into the org.json JSONObject type
        // that MediaInfo custom data takes.
        return this?.let { JSONObject(JsonConverter.getInstance().toJson(it)) }
    }

    private fun buildMediaMetadata(sourceItem: SourceItem): MediaMetadata {
        val mediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC)
        // A missing title or description is stored as an empty string rather than left out.
        mediaMetadata.putString("title", sourceItem.title ?: "")
        mediaMetadata.putString("description", sourceItem.description ?: "")

        // An image is added only when a poster is set; its url is parsed as given.
        sourceItem.posterSource?.let { poster ->
            val posterUri = Uri.parse(poster.url)
            val webImage = WebImage(posterUri)
            mediaMetadata.addImage(webImage)
        }

        return mediaMetadata
    }

    /**
     * For V2, offset 10.0 with reference End appends options
     * {"startOffset":10.0,"startOffsetTimelineReference":"end"}; a null reference omits only the
     * second key. For V3 both offset arguments are ignored.
     */
    fun createContentId(
        sourceItem: SourceItem,
        googleCastReceiverVersion: GoogleCastReceiverVersion,
        startOffset: Double,
        startOffsetTimelineReference: TimelineReferencePoint?,
    ): String {
        return when (googleCastReceiverVersion) {
            GoogleCastReceiverVersion.V2 -> {
                val sourceItemJsonObject =
                    JsonConverter.getInstance().toJsonTree(sourceItem).asJsonObject
                val optionsJsonObject = JsonObject()
                optionsJsonObject.addProperty("startOffset", startOffset)

                if (startOffsetTimelineReference != null) {
                    when (startOffsetTimelineReference) {
                        TimelineReferencePoint.Start -> {
                            optionsJsonObject.addProperty("startOffsetTimelineReference", "start")
                        }
                        TimelineReferencePoint.End -> {
                            optionsJsonObject.addProperty("startOffsetTimelineReference", "end")
                        }
                    }
                }

                // Replaces any options member already present in the serialized source item.
                // CastSourceItem strips this member again before comparing content ids.
                sourceItemJsonObject.add("options", optionsJsonObject)

                return JsonConverter.getInstance().toJson(sourceItemJsonObject)
            }
            GoogleCastReceiverVersion.V3 -> {
                SourceItemUtils.getContentId(sourceItem)
            }
        }
    }

    /**
     * Only the Widevine, ClearKey and PlayReady UUIDs are accepted; any other throws
     * IllegalArgumentException. ClearKey gets a data URI in place of a license URL, and the other
     * systems use their license URL or an empty string.
     */
    private fun toCafDrmConfig(drmConfiguration: DRMConfiguration): CafDrmConfig {
        val protectionSystem = when (drmConfiguration.uuid) {
            DRMSystems.WIDEVINE_UUID -> {
                ProtectionSystem.Widevine
            }
            DRMSystems.CLEARKEY_UUID -> {
                ProtectionSystem.Clearkey
            }
            C.PLAYREADY_UUID -> {
                ProtectionSystem.Playready
            }
            else -> {
                throw IllegalArgumentException("Unknown DRM system: ${drmConfiguration.uuid}")
            }
        }
        val licenseUrl = if (drmConfiguration is ClearKeyConfiguration) {
            buildClearKeyDataUri(drmConfiguration)
        } else {
            drmConfiguration.licenseUrl ?: ""
        }
        // Drops headers with null keys and turns null values into empty strings. A null map stays
        // null rather than becoming empty.
        val httpHeaders = drmConfiguration.httpHeaders?.filterKeys { it != null }?.mapValues { it.value ?: "" }

        return CafDrmConfig(protectionSystem, licenseUrl, httpHeaders)
    }

    // Encodes the ClearKey entries as a base64 JSON data URI that serves as the license URL
    private fun buildClearKeyDataUri(drmConfiguration: ClearKeyConfiguration): String {
        // Each entry is converted with an empty second argument and collected under "keys", giving
        // {"keys":[...]}. That text is then UTF-8 encoded and base64 encoded.
        val jsonObject = JSONObject()
        val jsonArray = JSONArray()

        drmConfiguration.entries.forEach { entry ->
            jsonArray.put(ClearKeyUtil.toJsonObject(entry, ""))
        }

        jsonObject.put("keys", jsonArray)

        val base64Out = Base64Util.encode(jsonObject.toString().toByteArray(Charsets.UTF_8))
        return "data:application/json;base64,$base64Out"
    }
}
