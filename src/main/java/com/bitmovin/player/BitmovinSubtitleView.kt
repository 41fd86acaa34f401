/*
 * Draws player subtitle cues through an inner subtitle view that this view wraps. Cue enter and
 * exit events add and remove entries in a map from player cues to converted ExoPlayer cues. After
 * each change, the whole set is pushed to the inner view. setPlayer moves the five listeners from
 * the old player to the new one and clears the shown cues. Source load, source unload and player
 * errors also reset the display, and the style setters pass straight through.
 */
package com.bitmovin.player

import android.content.Context
import android.util.AttributeSet
import com.bitmovin.player.api.event.listener.OnCueEnterListener
import com.bitmovin.player.api.event.listener.OnCueExitListener
import com.bitmovin.player.api.event.listener.OnErrorListener
import com.bitmovin.player.api.event.listener.OnSourceLoadListener
import com.bitmovin.player.api.event.listener.OnSourceUnloadedListener
import com.bitmovin.player.config.track.Cue
import com.bitmovin.player.util.CueConverter
import com.google.android.exoplayer2.ui.CaptionStyleCompat

/**
 * The BitmovinSubtitleView displays subtitle cues on top of the player's view.
 */
class BitmovinSubtitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : SubtitleRendererView(context, attrs) {

    /**
     * The player whose listeners are attached; it is null while detached.
     */
    private var player: BitmovinPlayer? = null
    /**
     * Every cue and style call is sent to this inner view, which init binds to this view.
     */
    private val subtitleView = SubtitleViewFactory.create(context, attrs)
    /**
     * The map is keyed by the player cue so an exit event finds its converted cue. Entering an
     * equal cue again replaces the entry instead of adding a duplicate.
     */
    private val cues: MutableMap<Cue, com.google.android.exoplayer2.text.Cue> = mutableMapOf()

    /**
     * Old listeners are removed before new ones are added. Passing null only detaches and clears;
     * passing the same player removes and then re-adds its listeners.
     */
    override fun setPlayer(bitmovinPlayer: BitmovinPlayer?) {
        this.player?.apply {
            removeEventListener(cueExitListener)
            removeEventListener(cueEnterListener)
            removeEventListener(sourceLoadListener)
            removeEventListener(sourceUnloadedListener)
            removeEventListener(errorListener)
        }

        // Without this, cues from the previous player would stay on screen.
        clearCues()

        bitmovinPlayer?.apply {
            addEventListener(cueExitListener)
            addEventListener(cueEnterListener)
            addEventListener(sourceLoadListener)
            addEventListener(sourceUnloadedListener)
            addEventListener(errorListener)
        }

        // The player is stored last so the next call detaches from this one.
        this.player = bitmovinPlayer
    }

    override fun setStyle(style: CaptionStyleCompat) {
        subtitleView.setStyle(style)
    }

    override fun setApplyEmbeddedStyles(applyEmbeddedStyles: Boolean) {
        subtitleView.setApplyEmbeddedStyles(applyEmbeddedStyles)
    }

    override fun setApplyEmbeddedFontSizes(applyEmbeddedFontSizes: Boolean) {
        subtitleView.setApplyEmbeddedFontSizes(applyEmbeddedFontSizes)
    }

    override fun setUserDefaultStyle() {
        subtitleView.setUserDefaultStyle()
    }

    override fun setUserDefaultTextSize() {
        subtitleView.setUserDefaultTextSize()
    }

    override fun setFixedTextSize(unit: Int, size: Float) {
        subtitleView.setFixedTextSize(unit, size)
    }

    override fun setFractionalTextSize(fractionOfHeight: Float) {
        subtitleView.setFractionalTextSize(fractionOfHeight)
    }

    override fun setFractionalTextSize(fractionOfHeight: Float, ignorePadding: Boolean) {
        subtitleView.setFractionalTextSize(fractionOfHeight, ignorePadding)
    }

    override fun setBottomPaddingFraction(bottomPaddingFraction: Float) {
        subtitleView.setBottomPaddingFraction(bottomPaddingFraction)
    }

    /**
     * Each cue is converted once, when it enters, and reused on every redraw.
     */
    private fun addCue(cue: Cue) {
        cues[cue] = CueConverter.CastUtils.createExoPlayerCueFromBitmovinCue(cue)
        updateCues()
    }

    private fun clearCues() {
        cues.clear()
        subtitleView.setCues(null)
    }

    private fun removeCue(cue: Cue) {
        cues.remove(cue)
        updateCues()
    }

    private fun updateCues() {
        // The full current set is sent as a fresh list in map insertion order.
        subtitleView.setCues(cues.values.toMutableList())
    }

    private val cueEnterListener = OnCueEnterListener { event ->
        addCue(event.cue)
    }

    private val cueExitListener = OnCueExitListener { event ->
        removeCue(event.cue)
    }

    /**
     * Any player error detaches this view, including this listener, and blanks the cues.
     */
    private val errorListener = OnErrorListener {
        setPlayer(null)
    }

    private val sourceUnloadedListener = OnSourceUnloadedListener {
        clearCues()
    }

    /**
     * Both load and unload clear, so cues from an old source never show over a new one.
     */
    private val sourceLoadListener = OnSourceLoadListener {
        clearCues()
    }

    /**
     * This runs after the fields above are initialized, so subtitleView already exists here.
     */
    init {
        SubtitleViewFactory.bind(this, subtitleView)
    }
}
