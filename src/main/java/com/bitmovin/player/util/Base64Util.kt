/*
 * Encodes bytes as Base64 on one line, with no line breaks.
 */
package com.bitmovin.player.util

import android.util.Base64

object Base64Util {
    @JvmStatic
    fun encode(data: ByteArray): String = Base64.encodeToString(data, Base64.NO_WRAP)
}
