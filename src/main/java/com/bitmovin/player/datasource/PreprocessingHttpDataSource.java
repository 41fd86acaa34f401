package com.bitmovin.player.datasource;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bitmovin.player.config.network.DrmRequest;
import com.bitmovin.player.config.network.HttpRequest;
import com.bitmovin.player.config.network.HttpRequestType;
import com.bitmovin.player.config.network.NetworkConfiguration;
import com.bitmovin.player.config.network.PreprocessHttpResponseLoader;
import com.bitmovin.player.model.drm.DrmData;
import com.bitmovin.player.util.DefaultScopeProvider;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.Assertions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An {@link HttpDataSource} that dispatches the {@link NetworkConfiguration#getPreprocessHttpRequestCallback()}
 * callback and applies the returned request before delegating to the upstream HttpDataSource. It
 * also creates a {@link PreprocessHttpResponseLoader} for responses if the appropriate preprocessHttpResponse()
 * callback is present in {@link NetworkConfiguration}.
 */
public class PreprocessingHttpDataSource implements HttpDataSource {

    private static final Logger logger = LoggerFactory.getLogger(PreprocessingHttpDataSource.class);

    private final HttpDataSource upstream;
    private final HttpRequestType requestType;
    /**
     * Local copy of the headers set through this source, kept in step with upstream so
     * buildRequest() can snapshot them. Always accessed while synchronized on itself.
     */
    private final HttpDataSource.RequestProperties requestProperties;

    @Nullable
    private final NetworkConfiguration networkConfiguration;

    @Nullable
    private PreprocessHttpResponseLoader responseLoader;

    @Nullable
    private byte[] psshData;

    /**
     * Set only when a request callback is configured. Once set, it is the request handed to the
     * response loader in open().
     */
    private HttpRequest preprocessedRequest;

    public PreprocessingHttpDataSource(HttpRequestType requestType, HttpDataSource upstream, @Nullable NetworkConfiguration networkConfiguration) {
        this.requestType = requestType;
        this.upstream = upstream;
        this.networkConfiguration = networkConfiguration;

        this.requestProperties = new RequestProperties();
    }


    /**
     * A convenience method to construct the base HttpRequest used for preprocessing.
     * In the case that a PSSH was set with {@link #setPsshData(byte[])} a {@link DrmRequest}
     * will be constructed instead.
     *
     * @param dataSpec The DataSpec to base the HttpRequest on.
     * @return An internal {@link HttpRequest} instance reflecting the given DataSpec.
     */
    private HttpRequest buildRequest(DataSpec dataSpec) {
        String url = dataSpec.uri.toString();
        // Headers set through this source and the DataSpec's own headers (which win, as upstream
        // sends them), not upstream defaults. The copy is mutable, so that a request callback may
        // edit it in place.
        Map<String, String> headers = new HashMap<>(requestProperties.getSnapshot());
        headers.putAll(dataSpec.httpRequestHeaders);
        byte[] body = dataSpec.httpBody;
        String method = RequestMethodMapper.toMethodName(dataSpec.httpMethod);

        // Return a simple HttpRequest if no PSSH data has been set. Otherwise return a
        // DrmRequest based on the PSSH data that has been set.
        if (this.psshData == null) {
            return new HttpRequest(url, headers, body, method);
        } else {
            // While PSSH data is set, every built request carries it as a PSSH box.
            DrmData drmData = new DrmData(this.psshData, DrmData.Type.PSSH_BOX);
            return new DrmRequest(drmData, url, headers, body, method);
        }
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
        synchronized (requestProperties) {
            requestProperties.clear();
        }
        upstream.clearAllRequestProperties();
    }

    @Override
    public void clearRequestProperty(String name) {
        Assertions.checkNotNull(name);
        synchronized (requestProperties) {
            requestProperties.remove(name);
        }
        upstream.clearRequestProperty(name);
    }

    @Override
    public void close() throws HttpDataSourceException {
        // The loader was built on upstream, so it is closed before upstream.
        if (responseLoader != null) {
            responseLoader.close();
        }
        upstream.close();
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
        Future<HttpRequest> preprocessedRequestFuture = null;
        // Without a request callback the DataSpec goes to upstream unchanged.
        if (networkConfiguration != null && networkConfiguration.getPreprocessHttpRequestCallback() != null) {
            // We keep a reference to the original base request so we have a consistent outgoing
            // request that can be used for preprocessHttpResponse() based on the original DataSpec.
            preprocessedRequest = buildRequest(dataSpec);
            preprocessedRequestFuture = networkConfiguration.getPreprocessHttpRequestCallback().preprocessHttpRequest(requestType, preprocessedRequest);
        }

        if (preprocessedRequestFuture != null) {
            try {
                // Blocks the opening thread until the callback's future completes.
                preprocessedRequest = preprocessedRequestFuture.get();
                dataSpec = applyPreprocessedRequest(dataSpec, preprocessedRequest);
            } catch (InterruptedException | ExecutionException e) {
                // On failure the original DataSpec is opened, and preprocessedRequest still holds
                // the unmodified base request. An interrupt stays flagged for the loading thread.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                logger.error("Could not retrieve preprocessed HTTP request from PreprocessHttpRequestCallback: " +
                    dataSpec.uri, e);
            }
        }

        // the upstream data source handles the actual opening, response preprocessing just needs to
        // intercept the general flow and preprocess the response before delegating reading to
        // responseLoader
        long openResult = upstream.open(dataSpec);

        // HttpResponses for progressive files are not preprocessed
        if (requestType != HttpRequestType.MEDIA_PROGRESSIVE
                && networkConfiguration != null
                && networkConfiguration.getPreprocessHttpResponseCallback() != null) {
            // If the HttpRequest was not built because preprocessHttpRequest()
            // is not in use, we build it here;
            // otherwise we'll use the existing request for our HttpResponseLoader
            HttpRequest requestRef = preprocessedRequest != null ? preprocessedRequest : buildRequest(dataSpec);
            // The loader gets upstream and the length upstream reported. The value from prepare()
            // replaces that length, because the body the caller reads may differ in size.
            responseLoader = new PreprocessHttpResponseLoader(requestRef, networkConfiguration.getPreprocessHttpResponseCallback(), requestType, upstream, new DefaultScopeProvider(new android.os.Handler(android.os.Looper.getMainLooper())), openResult);

            openResult = responseLoader.prepare();
        } else {
            // Cleared so that read() goes to upstream and a loader from an earlier open() is not
            // reused.
            responseLoader = null;
        }

        return openResult;
    }


    /**
     * If there is a PreprocessHttpResponseCallback set in the {@link NetworkConfiguration},
     * then this method will return the data after being piped through the response callback. If the callback
     * isn't set, then {@link #upstream}.read() is used instead.
     */
    @Override
    public int read(@NonNull byte[] bytes, int offset, int length) throws HttpDataSourceException {
        if (responseLoader != null) {
            return responseLoader.read(bytes, offset, length);
        } else {
            return upstream.read(bytes, offset, length);
        }
    }

    @Override
    public void setRequestProperty(String name, String value) {
        Assertions.checkNotNull(name);
        Assertions.checkNotNull(value);
        synchronized (requestProperties) {
            requestProperties.set(name, value);
        }
        upstream.setRequestProperty(name, value);
    }


    /**
     * Applies the given HttpRequest to the given DataSpec by applying its URL, HttpMethod, and HTTP body, and
     * applying the headers to the HttpDataSource.
     *
     * @param originalDataSpec  The DataSpec to use as a base for the resulting DataSpec.
     * @param preprocessedRequest The HttpRequest to use as a base for the resulting DataSpec.
     * @return A DataSpec reflecting the given HttpRequest
     */
    private DataSpec applyPreprocessedRequest(DataSpec originalDataSpec, HttpRequest preprocessedRequest) {
        Uri uri = Uri.parse(preprocessedRequest.getUrl());
        int httpMethod = RequestMethodMapper.toHttpMethod(preprocessedRequest.getMethod());

        // Only the URL, method and body come from the callback. Position, length, key and flags
        // are kept, so range requests stay the same.
        DataSpec dataSpec = new DataSpec(
            uri,
            httpMethod,
            preprocessedRequest.getBody(),
            originalDataSpec.absoluteStreamPosition,
            originalDataSpec.position,
            originalDataSpec.length,
            originalDataSpec.key,
            originalDataSpec.flags
        );

        // Headers are replaced as a whole, so a header the callback removed is not sent. Going
        // through this class's setters keeps the local copy and upstream in step.
        this.clearAllRequestProperties();

        // Null headers mean the request goes out with none of the previously set properties.
        if (preprocessedRequest.getHeaders() != null) {

            for (Map.Entry<String, String> entry : preprocessedRequest.getHeaders().entrySet()) {
                this.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }

        return dataSpec;
    }

    /**
     * Used to set PSSH data that will be used when building a {@link DrmRequest}.
     * While PSSH data is set, a DrmRequest is built instead of a plain HttpRequest.
     *
     * @param psshData Array of bytes representing DRM PSSH data.
     */
    public void setPsshData(@Nullable byte[] psshData) {
        // Passing null switches back to building a plain HttpRequest.
        this.psshData = psshData;
    }
}
