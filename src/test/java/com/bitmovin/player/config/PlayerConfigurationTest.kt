/*
 * Parses one JSON document with PlayerConfiguration.fromJSON. It checks both the values set in
 * each nested section and the values left in place for keys the JSON omits, including whole
 * sections that are absent.
 */
package com.bitmovin.player.config

import com.bitmovin.player.config.advertising.AdSourceType
import com.bitmovin.player.config.media.MediaSourceType
import com.bitmovin.player.config.media.TimelineReferencePoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerConfigurationTest {
    @Test
    fun fromJsonReadsNestedPartsAndKeepsDefaultsForAbsentOnes() {
        // Each section sets some keys and leaves others out; the assertions below alternate
        // between a key that was set and one that was omitted.
        val configuration = PlayerConfiguration.fromJSON(
            """
            {"key": "k-1",
             "playback": {"autoplay": true, "videoCodecPriority": ["hevc"]},
             "adaptation": {"allowRebuffering": false},
             "live": {"liveEdgeOffset": 4.5, "synchronization": [{"source": "https://time.test/"}]},
             "tweaks": {"timeChangedInterval": 1.0},
             "buffer": {"audioAndVideo": {"forwardDuration": 20.0}},
             "advertising": {"schedule": [{"position": "pre", "sources": [{"type": "ima", "tag": "https://ads.test/vast"}]}]},
             "source": {"items": [{"hls": "https://cdn.test/a.m3u8", "title": "A"}, {"dash": "https://cdn.test/b.mpd"}],
                        "startOffset": 10.0, "startOffsetTimelineReference": "end"}}
            """,
        )

        assertEquals("k-1", configuration.key)
        assertTrue(configuration.playbackConfiguration!!.isAutoplayEnabled)
        // The playback section has no time-shift key, yet time shift reads as enabled.
        assertTrue(configuration.playbackConfiguration!!.isTimeShiftEnabled)
        assertEquals(listOf("hevc"), configuration.playbackConfiguration!!.videoCodecPriority!!.toList())
        assertFalse(configuration.adaptationConfiguration!!.isAllowRebuffering)
        // The adaptation section omits startupBitrate, which reads -1.
        assertEquals(-1, configuration.adaptationConfiguration!!.startupBitrate)
        assertEquals(4.5, configuration.liveConfiguration!!.liveEdgeOffset, 0.0)
        // The live section omits minTimeShiftBufferDepth, which reads -40.0.
        assertEquals(-40.0, configuration.liveConfiguration!!.minTimeShiftBufferDepth, 0.0)
        assertEquals("https://time.test/", configuration.liveConfiguration!!.synchronization.single().source)
        assertEquals(1.0, configuration.tweaksConfiguration!!.timeChangedInterval, 0.0)
        // The tweaks section omits bandwidthEstimateWeightLimit, which reads 2000.
        assertEquals(2000, configuration.tweaksConfiguration!!.bandwidthEstimateWeightLimit)
        assertEquals(20.0, configuration.bufferConfiguration!!.audioAndVideo!!.forwardDuration!!, 0.0)
        val ad = configuration.advertisingConfiguration!!.schedule.single()
        assertEquals(AdSourceType.IMA, ad.sources.single().type)
        // Reading sourceConfiguration raises a deprecation warning, which the annotation silences
        // for this declaration only.
        @Suppress("DEPRECATION")
        val source = configuration.sourceConfiguration!!
        assertEquals(TimelineReferencePoint.End, source.startOffsetTimelineReference)
        assertEquals(10.0, source.startOffset, 0.0)
        // sourceItem is the first of the two items; its hls key gives type HLS, and its title
        // comes with it.
        assertEquals(MediaSourceType.HLS, configuration.sourceItem!!.type)
        assertEquals("A", configuration.sourceItem!!.title)
        // The JSON has no remote-control, network or style section, yet all three are non-null,
        // and cast is enabled.
        assertTrue(configuration.remoteControlConfiguration!!.isCastEnabled)
        assertNotNull(configuration.networkConfiguration)
        assertNotNull(configuration.styleConfiguration)
    }
}
