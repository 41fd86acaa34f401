/*
 * Extends DataSource.Factory with a method that creates a DataSource for a given HTTP request
 * type.
 */
package com.bitmovin.player.datasource;

import com.bitmovin.player.config.network.HttpRequestType;
import com.google.android.exoplayer2.upstream.DataSource;

import org.jetbrains.annotations.NotNull;

public interface RequestDataSourceFactory extends DataSource.Factory {
    @NotNull
    DataSource createDataSource(@NotNull HttpRequestType type);
}
