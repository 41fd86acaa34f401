/*
 * Exercises the player's HTTP data sources against a local JDK HttpServer that logs each request
 * path with its X-Token header. The server answers /old.mpd with a 302 to /new.mpd, /missing with
 * 404, and any other path with the five bytes of hello. chain() builds the layered factory tagged
 * MANIFEST_DASH and gathers each DownloadMetric the listener reports. Tests check that a
 * preprocess callback can rewrite URL and headers and that a Widevine licence request keeps its
 * headers through it. They also check that metrics record type, status, size, completion and
 * redirect target.
 */
package com.bitmovin.player.datasource

import com.bitmovin.player.config.drm.WidevineConfiguration
import com.bitmovin.player.config.network.HttpRequest
import com.bitmovin.player.config.network.HttpRequestType
import com.bitmovin.player.config.network.NetworkConfiguration
import com.bitmovin.player.config.network.PreprocessHttpRequestCallback
import com.bitmovin.player.util.helper.DrmCallbacks
import com.fenlelio.hosts.StandInLicenceServer
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.drm.ExoMediaDrm
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture

/** The player's HTTP chain (metrics → preprocessing → redirect-tracking HTTP) against a local server. */
@RunWith(RobolectricTestRunner::class)
class HttpChainTest {
    private val seen = mutableListOf<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            seen += "${exchange.requestURI} ${exchange.requestHeaders.getFirst("X-Token")}"
            when (exchange.requestURI.path) {
                "/old.mpd" -> exchange.responseHeaders.add("Location", "/new.mpd").also { exchange.sendResponseHeaders(302, -1) }
                "/missing" -> exchange.sendResponseHeaders(404, -1)
                else -> exchange.sendResponseHeaders(200, 5).also { exchange.responseBody.write("hello".toByteArray()) }
            }
            // Closing here ends the exchange on every branch, including the bodiless ones.
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val metrics = mutableListOf<DownloadMetric>()

    @After
    fun stop() = server.stop(0)

    private fun chain(networkConfiguration: NetworkConfiguration? = null) = ListenerHttpDataSourceFactory(
        HttpRequestType.MANIFEST_DASH,
        NetworkHttpDataSourceFactory(
            HttpRequestType.MANIFEST_DASH,
            DefaultHttpDataSourceFactory("test", null, 8000, 8000, false, true),
            networkConfiguration,
        ),
    ) { _, metric -> metrics += metric }

    /**
     * Opens, reads to the end and decodes UTF-8. The source is closed in finally even when open
     * throws, as it does for the 404.
     */
    private fun load(source: MetricsHttpDataSource, url: String): String = try {
        source.open(DataSpec(android.net.Uri.parse(url)))
        Util.fromUtf8Bytes(Util.readToEnd(source))
    } finally {
        source.close()
    }

    @Test
    fun preprocessCallbackRewritesTheRequestWithItsType() {
        val types = mutableListOf<HttpRequestType>()
        val configuration = NetworkConfiguration().apply {
            preprocessHttpRequestCallback = object : PreprocessHttpRequestCallback {
                // Swaps a.mpd for b.mpd and adds X-Token t1 to the existing headers; the !!
                // expects the chain to pass a non-null header map.
                override fun preprocessHttpRequest(type: HttpRequestType, request: HttpRequest) = CompletableFuture.completedFuture(
                    HttpRequest(request.url.replace("a.mpd", "b.mpd"), request.headers!!.apply { put("X-Token", "t1") }, null, "GET")
                ).also { types += type }
            }
        }
        assertEquals("hello", load(chain(configuration).createDataSource() as MetricsHttpDataSource, "$base/a.mpd"))
        // The server logged only the rewritten path, so the original a.mpd request was never sent.
        assertEquals(listOf("/b.mpd t1"), seen)
        assertEquals(listOf(HttpRequestType.MANIFEST_DASH), types)
    }

    @Test
    fun widevineLicenceRequestKeepsItsHeadersThroughThePreprocessCallback() = StandInLicenceServer().use { licenceServer ->
        val seenHeaders = mutableListOf<String>()
        val configuration = NetworkConfiguration().apply {
            preprocessHttpRequestCallback = object : PreprocessHttpRequestCallback {
                override fun preprocessHttpRequest(type: HttpRequestType, request: HttpRequest) =
                    CompletableFuture.completedFuture(request).also { seenHeaders += "$type ${request.method} ${request.headers?.get("X-Customer")}" }
            }
        }
        val drm = WidevineConfiguration(licenceServer.url).apply { httpHeaders = mutableMapOf("X-Customer" to "c1") }
        // Once executeKeyRequest returns, the licence server is expected to have received exactly
        // one request.
        DrmCallbacks.createCallback(drm, "test", null, configuration).executeKeyRequest(C.WIDEVINE_UUID, ExoMediaDrm.KeyRequest("k".toByteArray(), ""))
        // The callback sees the Widevine licence type, the POST method and the header set on the
        // DRM configuration.
        assertEquals(listOf("${HttpRequestType.DRM_LICENSE_WIDEVINE} POST c1"), seenHeaders)
        val headers = licenceServer.received.single().headers
        assertEquals("c1", headers.getFirst("X-Customer"))
        // The licence request also carries application/octet-stream as its content type alongside
        // the customer header.
        assertEquals("application/octet-stream", headers.getFirst("Content-Type"))
    }

    @Test
    fun metricsCarryTypeStatusSizeAndRedirect() {
        val source = chain().createDataSource() as MetricsHttpDataSource
        assertEquals("hello", load(source, "$base/old.mpd"))
        // The redirect produces a single metric, not one per hop.
        val metric = metrics.single()
        assertEquals(HttpRequestType.MANIFEST_DASH, metric.requestType)
        // Status 200 and length 5 describe the final response at /new.mpd.
        assertEquals(200, metric.responseCode)
        assertEquals(5L, metric.contentLength)
        assertTrue(metric.isCompleted)
        // The casts walk down the layers: the metrics source wraps a preprocessing source, which
        // wraps the redirect-tracking one, and any other nesting fails here.
        val redirecting = (source.upstream as PreprocessingHttpDataSource).upstream as RedirectTrackingHttpDataSource
        assertEquals("$base/new.mpd", redirecting.getRedirectedUri(android.net.Uri.parse("$base/old.mpd")).toString())

        // runCatching absorbs the failure from opening a 404, so the metric it leaves can still be
        // checked.
        runCatching { load(chain().createDataSource() as MetricsHttpDataSource, "$base/missing") }
        assertEquals(404, metrics.last().responseCode)
        // A 404 leaves its metric marked not completed.
        assertFalse(metrics.last().isCompleted)

        // Used alone, outside chain(), the two-argument DefaultHttpDataSourceFactory still opens
        // a.mpd and reports 200.
        val plain = DefaultHttpDataSourceFactory("test", null).createDataSource()
        plain.open(DataSpec(android.net.Uri.parse("$base/a.mpd")))
        assertEquals(200, plain.responseCode)
        plain.close()
    }
}
