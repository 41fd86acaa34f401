/*
 * Checks how SourceItem derives its stream type from a URL. It also checks that a SourceItem
 * survives a JsonConverter round trip and that a SourceConfiguration survives a Parcel round trip.
 * The nested DRM settings and the start offset must come through intact.
 */
package com.bitmovin.player.config.media

import android.os.Parcel
import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.track.SubtitleTrack
import com.bitmovin.player.json.JsonConverter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SourceItemTest {
    @Test
    fun theStreamTypeFollowsFromTheUrl() {
        // The test expects DASH for an upper-case .MPD extension followed by a query string, with
        // the URL kept unchanged as the DASH source.
        val dash = SourceItem("https://cdn.test/live/stream.MPD?token=1")
        assertEquals(MediaSourceType.DASH, dash.type)
        assertEquals("https://cdn.test/live/stream.MPD?token=1", dash.dashSource.url)
        assertNull(dash.hlsSource)
        // A fragment after .m3u8 still gives HLS, and both .ism/Manifest and .isml give Smooth.
        assertEquals(MediaSourceType.HLS, SourceItem("https://cdn.test/master.m3u8#t=3").type)
        assertEquals(MediaSourceType.SMOOTH, SourceItem("https://cdn.test/video.ism/Manifest").type)
        assertEquals(MediaSourceType.SMOOTH, SourceItem("https://cdn.test/video.isml").type)
        // The ism path segment in front of clip.mp4 does not make this source Smooth. The test
        // expects progressive type, with the full URL as the single progressive source.
        val progressive = SourceItem("https://cdn.test/ism/clip.mp4")
        assertEquals(MediaSourceType.PROGRESSIVE, progressive.type)
        assertEquals(listOf("https://cdn.test/ism/clip.mp4"), progressive.progressiveSources.map { it.url })
        // Casting null to String? selects the String constructor; a null URL yields a null type.
        assertNull(SourceItem(null as String?).type)
    }

    @Test
    fun aSourceItemSurvivesAJsonRoundTrip() {
        val item = SourceItem("https://cdn.test/a.m3u8").apply {
            title = "Title"
            setPosterImage("https://cdn.test/p.png", true)
            setThumbnailTrack("https://cdn.test/thumbs.vtt")
            addSubtitleTrack(SubtitleTrack("https://cdn.test/es.vtt", "text/vtt", "Español", "es-1", true, "es", false))
            addDRMConfiguration(WidevineConfiguration("https://drm.test/license").apply { httpHeaders = mutableMapOf("x-token" to "t") })
            videoCodecPriority = arrayOf("hevc", "avc")
        }
        // The round trip is checked twice. First the read item is serialised again and the two
        // JSON strings compared. Then the poster, subtitle, thumbnail and Widevine fields are
        // checked one by one.
        val json = JsonConverter.getInstance().toJson(item)

        val read = JsonConverter.getInstance().fromJson(json, SourceItem::class.java)

        assertEquals(json, JsonConverter.getInstance().toJson(read))
        assertEquals(MediaSourceType.HLS, read.type)
        assertEquals("https://cdn.test/p.png", read.posterSource.url)
        assertEquals("es", read.subtitleTracks.single().language)
        assertEquals("https://cdn.test/thumbs.vtt", read.thumbnailTrack.url)
        val drm = read.getDrmConfiguration(WidevineConfiguration.UUID)!!
        assertEquals("https://drm.test/license", drm.licenseUrl)
        // The DRM headers come back as a map with the one entry that was set.
        assertEquals(mapOf("x-token" to "t"), drm.httpHeaders)
    }

    @Test
    @Suppress("DEPRECATION")
    fun aSourceConfigurationSurvivesAParcelWithItsStartOffsetAndLicenceRenewal() {
        val configuration = SourceConfiguration().apply {
            startOffset = -5.5
            startOffsetTimelineReference = TimelineReferencePoint.End
            addSourceItem(SourceItem("https://cdn.test/a.mpd").apply {
                addDRMConfiguration(WidevineConfiguration("https://drm.test/license").apply { isLicenseRenewable = false })
            })
        }
        val parcel = Parcel.obtain()
        // The configuration is written as a Parcelable and the position rewound to 0, so the read
        // starts at the first written byte.
        parcel.writeParcelable(configuration, 0)
        parcel.setDataPosition(0)

        val read = parcel.readParcelable<SourceConfiguration>(SourceConfiguration::class.java.classLoader)!!

        // No bytes left over means the reader consumed exactly what the writer produced, so the
        // two agree on the field layout.
        assertEquals(0, parcel.dataAvail())
        // A negative offset of -5.5 with an End reference must come back unchanged.
        assertEquals(-5.5, read.startOffset, 0.0)
        assertEquals(TimelineReferencePoint.End, read.startOffsetTimelineReference)
        // The false isLicenseRenewable flag survives even though it sits inside the first item's
        // Widevine configuration.
        assertFalse(read.firstSourceItem!!.getDrmConfiguration(WidevineConfiguration.UUID)!!.isLicenseRenewable)
        parcel.recycle()
    }
}
