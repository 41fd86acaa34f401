/*
 * Builds a TrackedCompositeLoader for each request, applies the reevaluation flag given at
 * construction, and remembers the most recent loader; getCompositeLoader returns null until the
 * first one is built.
 */
package com.bitmovin.player.media.source

import com.google.android.exoplayer2.source.CompositeSequenceableLoaderFactory
import com.google.android.exoplayer2.source.SequenceableLoader

open class TrackedCompositeLoaderFactory(
    private var reevaluationEnabled: Boolean,
) : CompositeSequenceableLoaderFactory {

    private var compositeLoader: TrackedCompositeLoader? = null

    fun getCompositeLoader(): TrackedCompositeLoader? {
        return compositeLoader
    }

    override fun createCompositeSequenceableLoader(vararg loaders: SequenceableLoader): SequenceableLoader {
        return create(loaders).also {
            it.setReevaluationEnabled(reevaluationEnabled)
            compositeLoader = it
        }
    }
}
