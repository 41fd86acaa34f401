/*
 * Holds one thumbnail's start and end times, a pixel rectangle (x, y, width, height), its image
 * URI and text.
 */
package com.bitmovin.player.config

import android.net.Uri
import com.bitmovin.player.json.ThumbnailAdapter
import com.google.gson.annotations.JsonAdapter

/**
 * Gson reads and writes this type through ThumbnailAdapter rather than default field mapping.
 */
@JsonAdapter(ThumbnailAdapter::class)
data class Thumbnail(
        val start: Double,
        val end: Double,
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int,
        val uri: Uri,
        val text: String
)
