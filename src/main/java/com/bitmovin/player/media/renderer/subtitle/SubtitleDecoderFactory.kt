package com.bitmovin.player.media.renderer.subtitle

/** The subtitle decoders of the player's text renderer: ExoPlayer's default selection by MIME type. */
class SubtitleDecoderFactory :
    com.google.android.exoplayer2.text.SubtitleDecoderFactory by com.google.android.exoplayer2.text.SubtitleDecoderFactory.DEFAULT
