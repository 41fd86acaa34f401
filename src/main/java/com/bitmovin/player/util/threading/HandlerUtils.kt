package com.bitmovin.player.util.threading

import android.os.Handler

object HandlerUtils {
    /**
     * Posts [runnable] to [handler]; it runs later on the handler's thread, never inline.
     */
    @JvmStatic
    fun runOnHandler(handler: Handler, runnable: Runnable) {
        handler.post(runnable)
    }
}
