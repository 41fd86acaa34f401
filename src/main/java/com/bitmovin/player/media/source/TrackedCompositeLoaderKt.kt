package com.bitmovin.player.media.source

import com.google.android.exoplayer2.source.SequenceableLoader

/**
 * Grouping of loaders by type happens in the loader's init block.
 */
fun create(loaders: Array<out SequenceableLoader>): TrackedCompositeLoader {
    return TrackedCompositeLoader(loaders)
}
