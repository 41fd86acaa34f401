/*
 * Exposes the video player activity to JavaScript as the native module named Bitmovin. play packs
 * its arguments into intent extras, using the key constants that BitmovinPlayerActivity reads back
 * in its init method, and then starts that activity. isOpen and close delegate to the activity's
 * static instance tracking.
 */
package com.fenlelio.player.bitmovin;

import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class BitmovinModule extends ReactContextBaseJavaModule {

    public BitmovinModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "Bitmovin";
    }

    @ReactMethod
    public void play(
            String contentId,
            String sourceDashUrl,
            String sourceHlsUrl,
            String sourceTitle,
            String sourceDescription,
            String sourcePoster,
            Boolean autoPlay,
            String thumbnailTrackUrl,
            String receiverStylesheetUrl,
            String email,
            String eyeAccountIdAndTitle,
            ReadableMap options) {
        Context context = getReactApplicationContext();
        Intent intent = new Intent(context, BitmovinPlayerActivity.class);
        // NEW_TASK is needed because the start uses the application context rather than an
        // activity. SINGLE_TOP lets a repeat play reach a player already on top through
        // onNewIntent instead of stacking a second one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(BitmovinPlayerActivity.EXTRA_CONTENT_ID, contentId);
        intent.putExtra(BitmovinPlayerActivity.EXTRA_DASH_URL, sourceDashUrl);
        intent.putExtra(BitmovinPlayerActivity.EXTRA_HLS_URL, sourceHlsUrl);
        intent.putExtra(BitmovinPlayerActivity.EXTRA_TITLE, sourceTitle);
        intent.putExtra(BitmovinPlayerActivity.EXTRA_DESCRIPTION, sourceDescription);
        intent.putExtra(BitmovinPlayerActivity.EXTRA_POSTER, sourcePoster);
        intent.putExtra(BitmovinPlayerActivity.EXTRA_AUTO_PLAY, autoPlay);
        intent.putExtra(BitmovinPlayerActivity.EXTRA_THUMBNAIL_TRACK_URL, thumbnailTrackUrl);
        intent.putExtra(BitmovinPlayerActivity.EXTRA_RECEIVER_STYLESHEET_URL, receiverStylesheetUrl);
        intent.putExtra(BitmovinPlayerActivity.EXTRA_EMAIL, email);
        // The eye extras are taken from options under the keys account_id and title. With null
        // options they are absent, the activity reads them as null, and metrics setup is skipped.
        if (options != null) {
            intent.putExtra(BitmovinPlayerActivity.EXTRA_EYE_ACCOUNT_ID, options.getString("account_id"));
            intent.putExtra(BitmovinPlayerActivity.EXTRA_EYE_TITLE, options.getString("title"));
        }
        context.startActivity(intent);
    }

    @ReactMethod
    public void isOpen(final Promise promise) {
        // Resolves true only while a player activity instance exists and has its player view
        // assigned.
        promise.resolve(BitmovinPlayerActivity.isOpen());
    }

    @ReactMethod
    public void close(final Promise promise) {
        BitmovinPlayerActivity.close();
        promise.resolve(true);
    }

}
