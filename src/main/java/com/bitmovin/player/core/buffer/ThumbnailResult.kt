/*
 * Holds the outcome of one thumbnail load: either the parsed thumbnails or the warning to report,
 * which callers handle exhaustively with when.
 */
package com.bitmovin.player.core.buffer

import com.bitmovin.player.api.event.data.WarningEvent
import com.bitmovin.player.config.Thumbnail

internal sealed class ThumbnailResult {
    data class Success(val thumbnails: List<Thumbnail>) : ThumbnailResult()
    data class Failure(val warning: WarningEvent) : ThumbnailResult()
}
