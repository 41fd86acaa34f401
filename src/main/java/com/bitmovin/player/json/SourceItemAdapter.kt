/*
 * Converts a source item to and from one JSON object. The media source is written under a key
 * named after its type, and reading rebuilds the item from the first of those keys it finds.
 * Tracks, options and codec priorities go through the context, and DRM configurations go through
 * the private toJson and toDrmConfiguration helpers below. Reading picks the source first, then
 * sets each optional member that is present.
 */
package com.bitmovin.player.json

import com.bitmovin.player.config.drm.ClearKeyConfiguration
import com.bitmovin.player.config.drm.ClearKeyConfigurationEntry
import com.bitmovin.player.config.drm.DRMConfiguration
import com.bitmovin.player.config.drm.DRMSystems
import com.bitmovin.player.config.media.AdaptiveSource
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.ProgressiveSource
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.config.media.SourceOptions
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.config.track.ThumbnailTrack
import com.bitmovin.player.config.vr.VRConfiguration
import com.bitmovin.player.config.vr.VRContentType
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.UUID

/**
 * A source item as one JSON object, its members always in the same order (cast compares the
 * strings): title, description, the source ("dash", "hls" or "smooth" URL, or "progressive" URLs),
 * poster, subtitleTracks, thumbnailTrack, drm, vrContentType, codec priorities and options.
 * Absent values are left out. The labeling configuration is not written.
 */
internal class SourceItemAdapter : JsonSerializer<SourceItem>, JsonDeserializer<SourceItem> {
    override fun serialize(src: SourceItem, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonObject().apply {
            addProperty("title", src.title)
            addProperty("description", src.description)
            // At most one source key is written, chosen by the item's type; any other type writes
            // none, and reading then takes the fallback branch.
            when (src.type) {
                MediaSourceType.DASH -> addProperty("dash", src.dashSource.url)
                MediaSourceType.HLS -> addProperty("hls", src.hlsSource.url)
                MediaSourceType.SMOOTH -> addProperty("smooth", src.smoothSource.url)
                MediaSourceType.PROGRESSIVE -> add("progressive", JsonArray().apply { src.progressiveSources.forEach { add(it.url) } })
                else -> Unit
            }
            // posterPersistent is only written together with a poster; reading defaults it to
            // false.
            src.posterSource?.let {
                addProperty("poster", it.url)
                addProperty("posterPersistent", src.isPosterPersistent)
            }
            // An empty list is left out, and reading an absent member adds no tracks, so both give
            // the same item.
            if (src.subtitleTracks.isNotEmpty()) add("subtitleTracks", context.serialize(src.subtitleTracks.toTypedArray()))
            src.thumbnailTrack?.let { add("thumbnailTrack", context.serialize(it, ThumbnailTrack::class.java)) }
            // DRM configurations are written in the order held and added back in that order by
            // addDRMConfiguration.
            if (src.drmConfigurations.isNotEmpty()) add("drm", JsonArray().apply { src.drmConfigurations.forEach { add(it.toJson()) } })
            // Only the VR content type is written, by enum name, and it is read back with valueOf.
            src.vrConfiguration?.let { addProperty("vrContentType", it.vrContentType.name) }
            src.videoCodecPriority?.let { add("videoCodecPriority", context.serialize(it)) }
            src.audioCodecPriority?.let { add("audioCodecPriority", context.serialize(it)) }
            src.options?.let { add("options", context.serialize(it)) }
        }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): SourceItem {
        val jsonObject = json.asJsonObject
        // Both an absent member and a JSON null give null; any other value goes through asString.
        fun string(key: String) = jsonObject.get(key)?.takeUnless { it.isJsonNull }?.asString
        // Keys are tried in this order, so an object holding both dash and hls is read as DASH. A
        // dash key holding null throws at !!.
        val item = when {
            jsonObject.has("dash") -> SourceItem(AdaptiveSource(string("dash")!!, MediaSourceType.DASH))
            jsonObject.has("hls") -> SourceItem(AdaptiveSource(string("hls")!!, MediaSourceType.HLS))
            jsonObject.has("smooth") -> SourceItem(AdaptiveSource(string("smooth")!!, MediaSourceType.SMOOTH))
            // Each URL in the array becomes one progressive source, in array order.
            jsonObject.has("progressive") -> SourceItem(jsonObject.getAsJsonArray("progressive").map { ProgressiveSource(it.asString) })
            else -> SourceItem(null as String?)
        }
        item.title = string("title")
        item.description = string("description")
        // Called even when there is no poster, then with null and false.
        item.setPosterImage(string("poster"), jsonObject.get("posterPersistent")?.asBoolean ?: false)
        jsonObject.getAsJsonArray("subtitleTracks")?.forEach { item.addSubtitleTrack(context.deserialize(it, SubtitleTrack::class.java)) }
        jsonObject.get("thumbnailTrack")?.let { item.thumbnailTrack = context.deserialize(it, ThumbnailTrack::class.java) }
        jsonObject.getAsJsonArray("drm")?.forEach { item.addDRMConfiguration(it.asJsonObject.toDrmConfiguration()) }
        // valueOf needs the exact enum name, as serialize writes it; any other string throws
        // IllegalArgumentException.
        string("vrContentType")?.let { item.vrConfiguration = VRConfiguration(VRContentType.valueOf(it)) }
        jsonObject.get("videoCodecPriority")?.let { item.videoCodecPriority = context.deserialize(it, Array<String>::class.java) }
        jsonObject.get("audioCodecPriority")?.let { item.audioCodecPriority = context.deserialize(it, Array<String>::class.java) }
        jsonObject.get("options")?.let { item.options = context.deserialize(it, SourceOptions::class.java) }
        return item
    }
}

/**
 * Headers are written as one object mapping names to values. The keys member is added only for
 * ClearKey, and a missing kid is written by addProperty as JSON null.
 */
private fun DRMConfiguration.toJson() = JsonObject().apply {
    addProperty("uuid", uuid.toString())
    addProperty("licenseUrl", licenseUrl)
    httpHeaders?.let { headers -> add("headers", JsonObject().apply { headers.forEach { (k, v) -> addProperty(k, v) } }) }
    if (this@toJson is ClearKeyConfiguration) {
        add("keys", JsonArray().apply {
            entries.forEach { add(JsonObject().apply { addProperty("key", it.key); addProperty("kid", it.kid) }) }
        })
    }
}

/**
 * ClearKey gets its keys back; any other system goes through the DRM builder, which supports
 * Widevine only and throws for the rest.
 */
private fun JsonObject.toDrmConfiguration(): DRMConfiguration {
    // A missing or malformed uuid throws.
    val uuid = UUID.fromString(get("uuid").asString)
    // The linked map keeps the headers in their JSON order; without a headers member the value is
    // null.
    val headers = getAsJsonObject("headers")?.entrySet()?.associateTo(linkedMapOf()) { it.key to it.value.asString }
    val configuration = if (uuid == DRMSystems.CLEARKEY_UUID) {
        // ClearKey keys are rebuilt from the keys array, which must be present; a null kid stays
        // null.
        ClearKeyConfiguration(*getAsJsonArray("keys").map {
            val key = it.asJsonObject
            ClearKeyConfigurationEntry(key.get("key").asString, key.get("kid")?.takeUnless { kid -> kid.isJsonNull }?.asString)
        }.toTypedArray())
    } else {
        // The licence URL may be absent or null; whether that is accepted is up to the builder.
        DRMConfiguration.Builder(get("licenseUrl")?.takeUnless { it.isJsonNull }?.asString, uuid).build()
    }
    // Headers are set last on either kind, replacing any that the constructor or builder set,
    // possibly with null.
    return configuration.apply { httpHeaders = headers }
}
