package com.bitmovin.player.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * An HttpDataSource that allows redirect-tracking and later rewriting of a URI based on observed redirects.
 * When enabled, redirects are followed here instead of by the underlying DefaultHttpDataSource,
 * so that they can be recorded.
 */
public class RedirectTrackingHttpDataSource extends DefaultHttpDataSource {
    private boolean rewriteEnabled = false;
    /**
     * Updated only by the redirect-following path in makeConnection(). It stays 0 while rewriting
     * is disabled.
     */
    private int lastResponseCode = 0;
    /**
     * Maps the first URI seen to the latest URI it resolved to. Chained hops are collapsed by
     * recordRedirect().
     */
    private Map<Uri, Uri> redirectMap = new HashMap<>();

    public RedirectTrackingHttpDataSource(
        String userAgent,
        int connectTimeoutMillis,
        int readTimeoutMillis,
        boolean allowCrossProtocolRedirects,
        RequestProperties defaultRequestProperties
    ) {
        super(userAgent, connectTimeoutMillis, readTimeoutMillis, allowCrossProtocolRedirects, defaultRequestProperties);
    }


    /**
     * Rewrite a given DataSpec by consulting the redirect map for the rewritten URI.
     *
     * @param dataSpec The original non-rewritten DataSpec.
     * @return A DataSpec with the rewritten URI if the URI is found in the map, or the
     * given DataSpec if there is no such matching URI.
     */
    private DataSpec rewriteSpec(DataSpec dataSpec) {
        Uri redirectedUri = getRedirectedUri(dataSpec.uri);

        if (redirectedUri != null) {
            return SpecRewriter.withUri(dataSpec, redirectedUri);
        }

        return dataSpec;
    }


    /**
     * Return a resolved redirect URI from the redirect map
     * for the given Uri if it exists.
     */
    @Nullable
    public Uri getRedirectedUri(Uri sourceUri) {
        return redirectMap.get(sourceUri);
    }

    /**
     * Return the last-encountered response code for this DataSource.
     */
    @Override
    public int getResponseCode() {
        // Reports the code of the last hop seen, not the superclass's value.
        return lastResponseCode;
    }

    @Override
    protected HttpURLConnection makeConnection(DataSpec dataSpec) throws IOException {
        // With rewriting off, the superclass handles redirects and nothing is recorded.
        if (!rewriteEnabled) {
            return makeDirectConnection(dataSpec);
        }

        URL url = new URL(dataSpec.uri.toString());
        byte[] postBody = dataSpec.httpBody;
        int httpMethod = dataSpec.httpMethod;
        long position = dataSpec.position;
        long length = dataSpec.length;
        boolean allowGzip = dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP);

        int redirectCount = 0;
        // The check uses the value before incrementing, so at most 21 connections are made. After
        // the last one fails the check, the exception reports 22.
        while (redirectCount++ <= 20) {
            // The DataSpec's headers are sent again on every hop.
            Map<String, String> requestParameters = dataSpec.httpRequestHeaders;

            // Redirects are not followed by the connection, so each hop's response and Location
            // can be seen here.
            HttpURLConnection urlConnection = makeUrlConnection(url, httpMethod, postBody, position, length, allowGzip,
                /* followRedirects= */ false, requestParameters);

            int responseCode = urlConnection.getResponseCode();
            lastResponseCode = responseCode;

            // Process redirect if necessary, otherwise return.
            if (responseCode == HttpURLConnection.HTTP_MULT_CHOICE
                || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                || responseCode == HttpURLConnection.HTTP_SEE_OTHER
                || (postBody == null
                && (responseCode == 307
                || responseCode == 308))) {
                // After a 300–303 redirect the body is not sent again. 307 and 308 are followed
                // only when there is no body; otherwise that response is returned as is.
                postBody = null;
                // A missing Location makes resolveRedirect() throw ProtocolException.
                String location = urlConnection.getHeaderField("Location");
                urlConnection.disconnect();

                URL currentUrl = url;
                url =
                    resolveRedirect(currentUrl, location, allowCrossProtocolRedirects);
                // Each hop is recorded. A→B followed by B→C leaves the single entry A→C.
                recordRedirect(Uri.parse(currentUrl.toString()), Uri.parse(url.toString()));
            } else {
                return urlConnection;
            }
        }

        // If we get here we've been redirected more times than are permitted.
        throw new NoRouteToHostException("Too many redirects: " + redirectCount);
    }


    /**
     * If rewriting is enabled, this method rewrites the given DataSpec based on observed redirects. If
     * the URI has not yet been encountered and/or recorded, the returned DataSpec will use the
     * original URI from the given DataSpec.
     */
    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // With rewriting on, a URI already redirected is opened at its last known target, skipping
        // the earlier hops.
        return super.open(rewriteEnabled ? rewriteSpec(dataSpec) : dataSpec);
    }


    /**
     * Record a redirection to the redirect map. If originalUri already exists as a value
     * within the redirect map, the existing redirect is updated to map to the resolvedUri.
     *
     * @param originalUri The original URI.
     * @param resolvedUri The resolved URI.
     */
    private void recordRedirect(Uri originalUri, Uri resolvedUri) {
        // A linear scan. If originalUri is a known target, that entry is moved to the new target:
        // {A→B} plus (B, C) gives {A→C}, and no B entry is added.
        for (Map.Entry<Uri, Uri> uriEntry : redirectMap.entrySet()) {
            if (Util.areEqual(uriEntry.getValue(), originalUri)) {
                uriEntry.setValue(resolvedUri);
                return;
            }
        }

        // An existing key keeps its first resolution: {A→B} plus (A, D) stays {A→B}.
        if (!redirectMap.containsKey(originalUri)) {
            redirectMap.put(originalUri, resolvedUri);
        }
    }

    @VisibleForTesting
    protected HttpURLConnection makeDirectConnection(DataSpec dataSpec) throws IOException {
        return super.makeConnection(dataSpec);
    }

    @VisibleForTesting
    protected HttpURLConnection makeUrlConnection(
        URL url,
        int httpMethod,
        byte[] postBody,
        long position,
        long length,
        boolean allowGzip,
        boolean followRedirects,
        Map<String, String> requestParameters) throws IOException {

        return super.makeConnection(
            url, httpMethod, postBody, position, length, allowGzip, followRedirects, requestParameters
        );
    }

    /**
     * This defaults to false!
     * Enables or disables URI rewriting based on observed redirects encountered in opening a
     * connection.
     *
     * @param rewriteEnabled True if rewriting should be enabled, false if disabled.
     */
    public void setRewriteEnabled(boolean rewriteEnabled) {
        this.rewriteEnabled = rewriteEnabled;
    }

    /**
     * Attempts to extract a redirect location from a response's headers.
     *
     * @param originalUrl The original url.
     * @param location    An optional redirect location.
     * @return The next url.
     * @throws ProtocolException       If the redirect location is missing, uses a protocol that is not
     *                                 HTTP or HTTPS, or is a disallowed cross-protocol redirect.
     * @throws IOException             If the redirect location is invalid.
     */
    private static URL resolveRedirect(URL originalUrl, @Nullable String location, boolean allowCrossProtocolRedirects)
        throws IOException {
        if (location == null) {
            throw new ProtocolException("Null location redirect");
        }
        // Form the new url.
        URL url = new URL(originalUrl, location);
        // Check that the protocol of the new url is supported.
        String protocol = url.getProtocol();
        if (!"https".equals(protocol) && !"http".equals(protocol)) {
            throw new ProtocolException("Unsupported protocol redirect: " + protocol);
        }
        if (!allowCrossProtocolRedirects && !protocol.equals(originalUrl.getProtocol())) {
            throw new ProtocolException("Disallowed cross-protocol redirect ("
                + originalUrl.getProtocol()
                + " to "
                + protocol
                + ")");
        }
        return url;
    }
}
