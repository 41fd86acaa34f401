package com.bitmovin.player.datasource;

import com.bitmovin.player.config.network.HttpRequestType;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import org.jetbrains.annotations.NotNull;

/**
 * Extends HttpDataSource.Factory so callers can obtain an HttpDataSource built for a specific HTTP
 * request type.
 */
public interface RequestHttpDataSourceFactory extends HttpDataSource.Factory {
    @NotNull
    HttpDataSource createHttpDataSource(@NotNull HttpRequestType type);
}
