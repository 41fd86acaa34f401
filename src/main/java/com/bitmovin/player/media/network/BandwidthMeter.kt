/*
 * Estimates bandwidth from ExoPlayer's transfer callbacks. Bytes are counted from the first start
 * of overlapping transfers until each end, and each finished span becomes a rate sample. For one
 * transfer, start, bytes and end must arrive in that order, and non-network transfers are ignored.
 * Each sample updates the median kept in SlidingPercentile and is posted to every registered
 * listener on that listener's handler, and changing the weight limit discards all samples.
 */
package com.bitmovin.player.media.network

import android.os.Handler
import android.os.SystemClock
import com.bitmovin.player.config.TweaksConfiguration
import com.bitmovin.player.datasource.BandwidthEstimator
import com.google.android.exoplayer2.upstream.BandwidthMeter.EventListener
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.TransferListener
import com.google.android.exoplayer2.util.SlidingPercentile
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Estimates the network bandwidth from the transfers it is told of: the median of the recent
 * transfer rates, each weighted by the square root of its bytes, within a sliding weight limit.
 * Until a transfer has been seen, the initial bitrate is the estimate.
 */
class BandwidthMeter :
    com.google.android.exoplayer2.upstream.BandwidthMeter, TransferListener, BandwidthEstimator {
    private val listeners = CopyOnWriteArrayList<Pair<Handler, EventListener>>()
    private var weightLimit = TweaksConfiguration.DEFAULT_BANDWIDTH_ESTIMATE_WEIGHT_LIMIT
    private var percentile = SlidingPercentile(weightLimit)
    private var initialBitrate = 1_000_000L
    /**
     * -1 means there has been no sample since creation or since the last change of the weight
     * limit.
     */
    private var bitrateEstimate = -1L
    /**
     * The number of open network transfers; they all share the bytes and the start time.
     */
    private var streamCount = 0
    private var startMs = 0L
    private var bytes = 0L

    override fun setInitialBitrate(initialBitrate: Long) {
        this.initialBitrate = initialBitrate
    }

    @Synchronized
    override fun setWeightLimit(weightLimit: Int) {
        // Keeping the same limit keeps the existing samples.
        if (weightLimit == this.weightLimit) return
        this.weightLimit = weightLimit
        percentile = SlidingPercentile(weightLimit)
        bitrateEstimate = -1
    }

    @Synchronized
    override fun getBitrateEstimate(): Long = if (bitrateEstimate < 0) initialBitrate else bitrateEstimate

    override fun getTransferListener(): TransferListener = this

    override fun addEventListener(eventHandler: Handler, eventListener: EventListener) {
        listeners.add(eventHandler to eventListener)
    }

    override fun removeEventListener(eventListener: EventListener) {
        listeners.removeAll { it.second == eventListener }
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

    @Synchronized
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        if (!isNetwork) return
        // Only the first of overlapping transfers sets the start time.
        if (streamCount++ == 0) startMs = SystemClock.elapsedRealtime()
    }

    @Synchronized
    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        if (isNetwork) bytes += bytesTransferred
    }

    @Synchronized
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        if (!isNetwork || streamCount == 0) return
        // Measured from the first start, or from the previous end if other transfers stayed open.
        val elapsedMs = (SystemClock.elapsedRealtime() - startMs).toInt()
        // A span under one millisecond adds no sample, but its bytes are still dropped below.
        if (elapsedMs > 0) {
            // Each sample is weighted by the square root of its bytes and holds a rate in bits per
            // second. For example, 250,000 bytes in 500 ms weigh 500 and give 250,000 × 8000 / 500
            // = 4,000,000.
            percentile.addSample(Math.sqrt(bytes.toDouble()).toInt(), bytes * 8000f / elapsedMs)
            bitrateEstimate = percentile.getPercentile(0.5f).toLong()
            // The values are captured before posting, because the fields change with the next
            // transfer.
            val sample = Triple(elapsedMs, bytes, bitrateEstimate)
            listeners.forEach { (handler, listener) ->
                handler.post { listener.onBandwidthSample(sample.first, sample.second, sample.third) }
            }
        }
        // While other transfers stay open, the next span is timed from now; bytes restart at zero
        // either way.
        if (--streamCount > 0) startMs = SystemClock.elapsedRealtime()
        bytes = 0
    }
}
