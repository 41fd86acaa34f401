/*
 * Supplies the player with custom metadata and text renderers by overriding two builder hooks of
 * ExoPlayer's DefaultRenderersFactory, which calls them while assembling its renderer list. Every
 * metadata renderer reports decoded metadata through the one listener given at construction. Text
 * goes through a subtitle decoder factory from this player package.
 */
package com.bitmovin.player.media.renderer

import android.content.Context
import android.os.Looper
import com.bitmovin.player.exoplayer.metadata.CallbackMetadataDecoderFactory
import com.bitmovin.player.media.renderer.subtitle.SubtitleDecoderFactory
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.Renderer
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.metadata.MetadataDecoderFactory
import com.google.android.exoplayer2.metadata.MetadataOutput
import com.google.android.exoplayer2.metadata.MetadataRenderer
import com.google.android.exoplayer2.text.TextOutput
import com.google.android.exoplayer2.text.TextRenderer

/**
 * [DefaultRenderersFactory] that registers [MetadataRenderer]s using the [CallbackMetadataDecoderFactory].
 *
 * @param metadataListener Passed to each [CallbackMetadataDecoderFactory].
 */
internal class MetadataRenderersFactory(
    context: Context,
    private val metadataListener: (Metadata, timestamp: Double) -> Unit
) : DefaultRenderersFactory(context) {

    companion object {
        /**
         * Number of MetadataRenderer instances appended on each buildMetadataRenderers call, so 5
         * adds five entries to out.
         */
        internal const val METADATA_RENDERER_COUNT = 5
    }

    override fun buildMetadataRenderers(
        context: Context,
        output: MetadataOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>
    ) {
        repeat(METADATA_RENDERER_COUNT) {
            // A fresh decoder factory per iteration wraps the default one, so no two renderers
            // share a factory instance while all report to the same listener.
            val metadataDecoderFactory = CallbackMetadataDecoderFactory(
                MetadataDecoderFactory.DEFAULT,
                metadataListener
            )
            out.add(
                MetadataRenderer(
                    output,
                    outputLooper,
                    metadataDecoderFactory
                )
            )
        }
    }

    /*
     * Registers a single [TextRenderer] that uses our own [SubtitleDecoderFactory]
     * instead of the default one.
     */
    override fun buildTextRenderers(
        context: Context,
        output: TextOutput,
        outputLooper: Looper,
        extensionRendererMode: Int,
        out: ArrayList<Renderer>
    ) {
        // Only this one renderer is appended, so out gets exactly one text renderer from this
        // hook.
        out.add(
            TextRenderer(
                output,
                outputLooper,
                SubtitleDecoderFactory()
            )
        )
    }
}
