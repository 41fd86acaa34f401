/*
 * Wraps an HttpDataSource and forwards each call to it, while recording one DownloadMetric per
 * open, read and close cycle. open() creates the metric from the request type, URL and start time,
 * and stores the response code. read() adds the bytes loaded. Any exception from upstream marks
 * the metric unsuccessful before it is rethrown. close() stamps the end time and passes the metric
 * to the listener, so open() has to run before read() or close().
 */
package com.bitmovin.player.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.bitmovin.player.config.network.HttpRequestType;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.util.List;
import java.util.Map;

/**
 * An {@link HttpDataSource} that dispatches the {@link MetricsListener} callback after the upstream DataSource
 * has been closed.
 */
public class MetricsHttpDataSource implements HttpDataSource {
    private final HttpRequestType requestType;
    private final HttpDataSource upstream;

    private MetricsListener listener;

    /**
     * Replaced on each open(), so one metric covers exactly one cycle and earlier metrics belong
     * to the listener.
     */
    private DownloadMetric metrics;

    public MetricsHttpDataSource(HttpRequestType requestType, HttpDataSource upstream,
                                 @Nullable MetricsListener listener) {
        this.requestType = requestType;
        this.upstream = upstream;
        this.listener = listener;
    }

    /**
     * @return the upstream DataSource
     */
    public HttpDataSource getUpstream() {
        return upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public void clearAllRequestProperties() {
        upstream.clearAllRequestProperties();
    }

    @Override
    public void clearRequestProperty(String name) {
        upstream.clearRequestProperty(name);
    }

    @Override
    public void close() throws HttpDataSourceException {
        // The finally block runs whether upstream close succeeds or throws, so the listener hears
        // about failed closes too, with success already cleared.
        try {
            upstream.close();
        } catch (Exception e) {
            metrics.setSuccessful(false);
            throw e;
        } finally {
            metrics.setEndTime(System.currentTimeMillis());

            if (listener != null) {
                listener.onMetric(this, metrics);
            }
        }

    }

    @Override
    public int getResponseCode() {
        return upstream.getResponseCode();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override
    @Nullable
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // The URL comes from the requested DataSpec, not from upstream.getUri(), so it is the
        // address that was asked for.
        metrics = new DownloadMetric(requestType, dataSpec.uri.toString(), System.currentTimeMillis());

        try {
            long openResult = upstream.open(dataSpec);

            // Negative codes from upstream are stored as 0; for example -1 becomes 0.
            int code = Math.max(0, upstream.getResponseCode());
            metrics.setResponseCode(code);
            return openResult;
        } catch (InvalidResponseCodeException e) {
            metrics.setSuccessful(false);
            metrics.setResponseCode(e.responseCode);
            throw e;
        } catch (Exception e) {
            metrics.setSuccessful(false);
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws HttpDataSourceException {
        try {
            int result = upstream.read(buffer, offset, length);
            // At end of input upstream returns a negative result, which adds 0 bytes; a read of
            // 4096 bytes adds 4096.
            metrics.addBytesLoaded(Math.max(result, 0));
            return result;
        } catch (Exception e) {
            metrics.setSuccessful(false);
            throw e;
        }
    }

    @Override
    public void setRequestProperty(String name, String value) {
        upstream.setRequestProperty(name, value);
    }

    /**
     * Receives the data source and its finished metric from close().
     */
    public interface MetricsListener {
        void onMetric(MetricsHttpDataSource dataSource, DownloadMetric metric);
    }
}
