package com.bitmovin.player.media.source.dash.manifest

/** The player's MPD parser: ExoPlayer's DASH manifest parser. */
class DashManifestParser : com.google.android.exoplayer2.source.dash.manifest.DashManifestParser()
