package com.bitmovin.player.util.extensions

import com.bitmovin.player.config.media.SourceItem
import com.google.android.exoplayer2.offline.StreamKey

/**
 * The stream keys a source item is restricted to; none for a plain (online) source item, which
 * plays all its tracks.
 */
internal fun SourceItem.getStreamKeys(): List<StreamKey>? = null
