package com.bitmovin.player.offline.service

import android.content.Context
import com.bitmovin.player.R
import com.google.android.exoplayer2.scheduler.RequirementsWatcher
import com.google.android.exoplayer2.util.Util

/**
 * What the licence manager and the download controller of one content share.
 */
internal class DownloadEnvironment(context: Context) {
    val context: Context = context.applicationContext
    val userAgent: String = Util.getUserAgent(context, context.getString(R.string.app_name))
}

/** Told by the download registry when the requirements of the downloads change. */
internal interface DownloadServiceHandler {
    fun onRequirementsStateChanged(requirementsWatcher: RequirementsWatcher, notMetRequirements: Int)
}
