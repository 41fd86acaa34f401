package com.bitmovin.player.datasource;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.util.HashMap;
import java.util.Map;

/**
 * An HttpDataSource that allows redirect-tracking and later rewriting of a URI based on observed redirects.
 * When enabled, the redirects the underlying DefaultHttpDataSource followed are recorded.
 */
public class RedirectTrackingHttpDataSource extends DefaultHttpDataSource {
    private boolean rewriteEnabled = false;
    /**
     * Updated by each open() that succeeds, whether rewriting is enabled or not.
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
            return dataSpec.withUri(redirectedUri);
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

    /**
     * If rewriting is enabled, this method rewrites the given DataSpec based on observed redirects. If
     * the URI has not yet been encountered and/or recorded, the returned DataSpec will use the
     * original URI from the given DataSpec.
     */
    @Override
    public long open(DataSpec dataSpec) throws HttpDataSourceException {
        // With rewriting on, a URI already redirected is opened at its last known target, skipping
        // the earlier hops.
        long openResult = super.open(rewriteEnabled ? rewriteSpec(dataSpec) : dataSpec);
        lastResponseCode = super.getResponseCode();
        // The connection follows the redirects itself; its final URI tells where they led.
        if (rewriteEnabled) {
            Uri finalUri = getUri();
            if (finalUri != null && !finalUri.equals(dataSpec.uri)) {
                recordRedirect(dataSpec.uri, finalUri);
            }
        }
        return openResult;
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
}
