package com.bitmovin.player.util

import android.net.Uri
import com.bitmovin.player.config.media.SourceItem

/** The URI of the stream the source item plays ([SourceItemUtils.getContentId]). */
internal fun SourceItem.getUri(): Uri = Uri.parse(SourceItemUtils.getContentId(this))

/** The MIME type of the stream the source item plays ([SourceItemUtils.getMimeType]). */
internal fun SourceItem.getMimeType(): String = SourceItemUtils.getMimeType(this)
