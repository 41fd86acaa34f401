package com.bitmovin.player.util.url

import android.net.Uri

/** Whether this URL and [url] name the same resource (compared as parsed URIs, not as a pattern). */
fun String.matches(url: String): Boolean = Uri.parse(this) == Uri.parse(url)
