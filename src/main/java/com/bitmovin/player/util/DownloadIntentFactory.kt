/*
 * Builds explicit intents for a download service class, through one shared instance from
 * getInstance.
 */
package com.bitmovin.player.util

import android.content.Context
import android.content.Intent
import com.bitmovin.player.offline.service.BitmovinDownloadService

/** Builds the intents that start the download service. */
class DownloadIntentFactory private constructor() {
    /**
     * The intent only names the service class; it carries no action or extras.
     */
    fun createIntent(context: Context, serviceClass: Class<out BitmovinDownloadService>): Intent =
        Intent(context, serviceClass)

    companion object {
        private val instance = DownloadIntentFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
