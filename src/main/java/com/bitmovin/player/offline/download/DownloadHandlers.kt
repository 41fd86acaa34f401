package com.bitmovin.player.offline.download

import android.content.Context
import android.net.Uri
import com.bitmovin.player.config.media.SourceItem
import com.bitmovin.player.download.DownloadHelperFactory
import com.bitmovin.player.offline.OfflineContent
import com.bitmovin.player.offline.download.dash.DashTrackGroupMapper
import com.bitmovin.player.offline.download.dash.DashTrackGroupMapping
import com.bitmovin.player.offline.options.OfflineContentOptions
import com.bitmovin.player.offline.storage.StreamKeyTrackIdentifier
import com.bitmovin.player.offline.storage.TrackIdentifier
import com.bitmovin.player.util.SourceMimeType
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.StreamKey
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist
import com.google.android.exoplayer2.upstream.DataSource

/**
 * A helper that prepares [uri] through [dataSourceFactory] (the content's cache) as a [mimeType] stream.
 * The handlers below are called from the base constructor, before their own fields exist, so they keep none
 * that these need.
 */
private fun createHelper(uri: Uri, mimeType: String?, dataSourceFactory: DataSource.Factory?): DownloadHelper {
    val request = DownloadRequest.Builder(uri.toString(), uri).setMimeType(mimeType).build()
    return DownloadHelperFactory.createDownloadHelper(
        request.toMediaItem(),
        if (mimeType == null) null else DownloadHelper.createMediaSource(request, dataSourceFactory!!),
        DownloadHelper.DEFAULT_TRACK_SELECTOR_PARAMETERS_WITHOUT_CONTEXT,
        emptyArray()
    )
}

/**
 * What the handlers share: the helper prepares the source URI as a stream of the handler's MIME type
 * (none for a progressive file), and a track's stream key is the one its identifier holds.
 */
internal abstract class SourceDownloadHandler(content: OfflineContent, userAgent: String, context: Context, flags: Int) :
    OfflineDownloadHandler(content, userAgent, context, flags) {
    override fun createDownloadHelper(cacheDataSourceFactory: DataSource.Factory?) =
        createHelper(sourceUri, getMimeType(), cacheDataSourceFactory)

    override fun toStreamKey(streamKeyIdentifier: TrackIdentifier<*>?): StreamKey? =
        (streamKeyIdentifier as? StreamKeyTrackIdentifier)?.key
}

internal class DashDownloadHandler(content: OfflineContent, userAgent: String, context: Context, flags: Int) :
    SourceDownloadHandler(content, userAgent, context, flags) {
    private var mapping: DashTrackGroupMapping? = null

    override fun createSourceUri(sourceItem: SourceItem?): Uri = Uri.parse(sourceItem!!.dashSource.url)
    override fun getMimeType() = SourceMimeType.Dash.mimeType

    /** The stream key of a DASH track names its adaptation set; groups past the adaptation sets keep their index. */
    override fun mapGroupIndex(groupIndex: Int, trackIndex: Int): Int {
        val groups = (mapping ?: DashTrackGroupMapper()
            .buildTrackGroupMapping((downloadHelper.manifest as DashManifest).getPeriod(0)).also { mapping = it })
            .adaptationSetIndicesPerTrackGroup
        return groups.getOrNull(groupIndex)?.first() ?: groupIndex
    }
}

internal class HlsDownloadHandler(content: OfflineContent, userAgent: String, context: Context, flags: Int) :
    SourceDownloadHandler(content, userAgent, context, flags) {
    override fun createSourceUri(sourceItem: SourceItem?): Uri = Uri.parse(sourceItem!!.hlsSource.url)
    override fun getMimeType() = SourceMimeType.Hls.mimeType

    /** HLS stream keys name the playlist's variant, audio or subtitle list. */
    override fun mapGroupIndex(groupIndex: Int, trackIndex: Int): Int =
        when (getTrackType(downloadHelper.getTrackGroups(0)[groupIndex].getFormat(trackIndex))) {
            C.TRACK_TYPE_AUDIO -> HlsMasterPlaylist.GROUP_INDEX_AUDIO
            C.TRACK_TYPE_TEXT -> HlsMasterPlaylist.GROUP_INDEX_SUBTITLE
            else -> HlsMasterPlaylist.GROUP_INDEX_VARIANT
        }
}

internal class SmoothDownloadHandler(content: OfflineContent, userAgent: String, context: Context, flags: Int) :
    SourceDownloadHandler(content, userAgent, context, flags) {
    override fun createSourceUri(sourceItem: SourceItem?): Uri = Uri.parse(sourceItem!!.smoothSource.url)
    override fun getMimeType() = SourceMimeType.SmoothStreaming.mimeType
}

/**
 * A progressive file is one download, tracked under the key (0, 0, 0).
 */
internal class ProgressiveDownloadHandler(content: OfflineContent, userAgent: String, context: Context, flags: Int) :
    SourceDownloadHandler(content, userAgent, context, flags) {
    override fun createSourceUri(sourceItem: SourceItem?): Uri = Uri.parse(sourceItem!!.progressiveSources.first().url)
    override fun getMimeType(): String? = null

    override fun buildOptions(): OfflineContentOptions {
        check(isPrepared) { "DownloadHandler not prepared" }
        return DownloadUtils.createOptions(getEntryStore().getState(StreamKey(0, 0, 0)), getThumbnailEntry())
    }
}
