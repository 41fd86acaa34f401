/*
 * Serves a fixed six-byte DASH manifest from a local JDK HttpServer and opens it with ExoPlayer's
 * DefaultHttpDataSource. The open upstream is handed to PreprocessHttpResponseLoader with a
 * callback that records what it sees and returns a copy with a new body. The test calls prepare,
 * read and close in that order. It checks that the callback ran once with type, status and
 * original body, and that the reported length and the bytes read match the replacement.
 */
package com.bitmovin.player.config.network

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.bitmovin.player.util.DefaultScopeProvider
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreprocessHttpResponseLoaderTest {
    /**
     * Port 0 lets the system pick a free port, which the test reads back through
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/manifest.mpd") { exchange ->
            val body = "<MPD/>".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun theCallbackSeesTheWholeResponseAndItsBodyReplacesTheOriginal() {
        val url = "http://127.0.0.1:${server.address.port}/manifest.mpd"
        val upstream = DefaultHttpDataSource.Factory().createDataSource()
        // The upstream is opened before the loader exists, and the length it returns is passed
        // into the loader.
        val length = upstream.open(DataSpec(Uri.parse(url)))
        val seen = mutableListOf<String>()
        val callback = object : PreprocessHttpResponseCallback {
            // The future is already complete, so the loader gets the replacement without waiting
            // on another thread.
            override fun preprocessHttpResponse(type: HttpRequestType, response: HttpResponse) =
                CompletableFuture.completedFuture(
                    response.copy(body = "<MPD type=\"static\"/>".toByteArray()).also { seen += "$type ${response.status} ${String(response.body)}" },
                )
        }
        val request = HttpRequest(url, null, null, "GET")
        val loader = PreprocessHttpResponseLoader(
            request, callback, HttpRequestType.MANIFEST_DASH, upstream, DefaultScopeProvider(Handler(Looper.getMainLooper())), length,
        )

        val newLength = loader.prepare()
        // The 64-byte buffer is larger than the 20-byte replacement, and the test expects one read
        // to return all of it.
        val buffer = ByteArray(64)
        val read = loader.read(buffer, 0, buffer.size)
        loader.close()
        upstream.close()

        assertEquals(listOf("manifest/dash 200 <MPD/>"), seen)
        // 20 is the byte count of <MPD type="static"/>, not the 6 bytes of the original <MPD/>, so
        // prepare reports the replaced body's length.
        assertEquals(20, newLength)
        assertEquals("<MPD type=\"static\"/>", String(buffer, 0, read))
    }
}
