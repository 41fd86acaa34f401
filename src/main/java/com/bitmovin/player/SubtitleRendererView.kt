/*
 * Declares, as abstract members of a FrameLayout, the calls a subtitle view must support. These
 * are attaching a BitmovinPlayer or null, and setting caption style through ExoPlayer's
 * CaptionStyleCompat or user defaults. Text size is set as a fixed size or a fraction of the view
 * height, optionally ignoring padding.
 */
package com.bitmovin.player

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.google.android.exoplayer2.ui.CaptionStyleCompat

/**
 * Base of the views that show a player's subtitle cues.
 */
abstract class SubtitleRendererView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    abstract fun setPlayer(bitmovinPlayer: BitmovinPlayer?)

    abstract fun setStyle(style: CaptionStyleCompat)

    abstract fun setApplyEmbeddedStyles(applyEmbeddedStyles: Boolean)

    abstract fun setApplyEmbeddedFontSizes(applyEmbeddedFontSizes: Boolean)

    abstract fun setUserDefaultStyle()

    abstract fun setUserDefaultTextSize()

    abstract fun setFixedTextSize(unit: Int, size: Float)

    abstract fun setFractionalTextSize(fractionOfHeight: Float)

    abstract fun setFractionalTextSize(fractionOfHeight: Float, ignorePadding: Boolean)

    abstract fun setBottomPaddingFraction(bottomPaddingFraction: Float)
}
