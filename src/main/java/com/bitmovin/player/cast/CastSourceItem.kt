/*
 * Wraps a SourceItem to build the Cast MediaInfo that loads it. It also checks whether a
 * receiver's content id refers to this same source. Both operations branch on receiver version and
 * use CastHelper's content id rules, so ids are compared in the form they were sent.
 */
package com.bitmovin.player.cast

import com.bitmovin.player.cast.CastHelper.toJsonObject
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.media.TimelineReferencePoint
import com.bitmovin.player.json.JsonConverter
import com.bitmovin.player.util.SourceItemUtils
import com.google.android.gms.cast.MediaInfo
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class CastSourceItem(
    private val sourceItem: SourceItem,
) {

    fun createMediaInfo(
        googleCastReceiverVersion: GoogleCastReceiverVersion,
        startOffset: Double,
        startOffsetTimelineReference: TimelineReferencePoint?,
    ): MediaInfo {
        // The stream type is always buffered. Custom data is set only when toCustomData returns
        // non-null, which happens only for V3.
        return MediaInfo.Builder(
            CastHelper.createContentId(sourceItem, googleCastReceiverVersion, startOffset, startOffsetTimelineReference),
        )
            .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
            .setContentType(CastHelper.toContentType(sourceItem, googleCastReceiverVersion))
            .setMetadata(CastHelper.toMediaMetadata(sourceItem))
            .apply { CastHelper.toCustomData(sourceItem, googleCastReceiverVersion).toJsonObject()?.let(::setCustomData) }
            .build()
    }

    /**
     * For V2 both sides are re-serialized as JSON with their options removed, so a different start
     * offset still matches. Content that is not a JSON object, or an exception while parsing,
     * gives false. For V3 the content ids are compared directly as strings.
     */
    fun matchesContentId(googleCastReceiverVersion: GoogleCastReceiverVersion, contentId: String?) =
        when (googleCastReceiverVersion) {
            GoogleCastReceiverVersion.V2 -> {
                try {
                    val playerSourceItem = JsonConverter.getInstance().toJsonTree(sourceItem).asJsonObject
                    val castSourceItem = JsonParser().parse(contentId).asJsonObject

                    playerSourceItem.stripOptions()
                    castSourceItem.stripOptions()

                    val playerSourceItemString = JsonConverter.getInstance().toJson(playerSourceItem)
                    val castSourceItemString = JsonConverter.getInstance().toJson(castSourceItem)
                    playerSourceItemString == castSourceItemString
                } catch (e: Exception) {
                    false
                }
            }
            GoogleCastReceiverVersion.V3 -> {
                SourceItemUtils.getContentId(sourceItem) == contentId
            }
        }

    private fun JsonObject.stripOptions() {
        if (has("options")) remove("options")
    }
}
