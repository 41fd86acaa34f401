package com.bitmovin.player

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import com.google.android.exoplayer2.ui.SubtitleView

/**
 * Creates the ExoPlayer view that draws the cues and places it over its parent.
 */
internal object SubtitleViewFactory {
    fun create(context: Context, attrs: AttributeSet?) = SubtitleView(context, attrs)

    fun bind(parent: ViewGroup, subtitleView: SubtitleView) {
        parent.addView(subtitleView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
