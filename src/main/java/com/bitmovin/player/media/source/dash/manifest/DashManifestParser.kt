package com.bitmovin.player.media.source.dash.manifest

import android.net.Uri
import android.os.SystemClock
import com.bitmovin.player.media.source.dash.BitmovinDashMediaSource.DashMediaSourceTimeDelegate
import com.google.android.exoplayer2.source.dash.manifest.DashManifest
import com.google.android.exoplayer2.source.dash.manifest.Period
import com.google.android.exoplayer2.source.dash.manifest.ProgramInformation
import com.google.android.exoplayer2.source.dash.manifest.ServiceDescriptionElement
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The player's MPD parser: ExoPlayer's DASH manifest parser. With a time delegate, a dynamic
 * manifest gets the delegate's time as its UTCTiming, which ExoPlayer's DashMediaSource takes as
 * the clock of the live stream.
 */
class DashManifestParser(private val timeDelegate: DashMediaSourceTimeDelegate? = null) :
    com.google.android.exoplayer2.source.dash.manifest.DashManifestParser() {
    private var firstManifest = true

    override fun buildMediaPresentationDescription(
        availabilityStartTime: Long, durationMs: Long, minBufferTimeMs: Long, dynamic: Boolean, minUpdateTimeMs: Long,
        timeShiftBufferDepthMs: Long, suggestedPresentationDelayMs: Long, publishTimeMs: Long,
        programInformation: ProgramInformation?, utcTiming: UtcTimingElement?, serviceDescription: ServiceDescriptionElement?,
        location: Uri?, periods: List<Period>,
    ): DashManifest = super.buildMediaPresentationDescription(
        availabilityStartTime, durationMs, minBufferTimeMs, dynamic, minUpdateTimeMs, timeShiftBufferDepthMs,
        suggestedPresentationDelayMs, publishTimeMs, programInformation,
        // The delegate gives the offset of its time from elapsed realtime. ExoPlayer keeps the clock of a source's
        // first manifest, so that one waits for a synchronization still running.
        timeDelegate?.takeIf { dynamic }?.also { if (firstManifest) it.awaitSynchronization(); firstManifest = false }
            ?.let { UtcTimingElement("urn:mpeg:dash:utc:direct:2014", xsDateTime(it)) } ?: utcTiming,
        serviceDescription, location, periods,
    )

    private fun xsDateTime(timeDelegate: DashMediaSourceTimeDelegate) =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(timeDelegate.getCurrentTimeMs() + SystemClock.elapsedRealtime()))
}
