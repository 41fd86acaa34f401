/*
 * Hands out IMA's interfaces as java.lang.reflect.Proxy objects built by stub, whose handlers
 * answer the calls this flow needs and give null, false, zero or an empty array otherwise.
 * requestAds probes the ad tag with a HEAD request on the calling thread. It then posts to the
 * main looper either an error event or a loaded event carrying a new StandInAdsManager. That
 * manager drives the container's VideoAdPlayer on start and turns the player's callbacks for its
 * own media into ad events.
 */
package com.fenlelio.hosts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the IMA SDK's runtime (its web view and Google's ad servers) under Robolectric: a
 * shadow of ImaSdkFactory whose ads loader answers an ad request with one linear ad whose media file
 * is the URL of the ad tag (an error when that URL doesn't answer 200), and whose ads manager plays
 * it on the display container's VideoAdPlayer, reporting IMA's ad events from the player's
 * callbacks. Use with instrumentedPackages = "com.google.ads.interactivemedia.v3.api.ImaSdkFactory".
 */
@Implements(ImaSdkFactory.class)
public class ShadowImaSdkFactory {
    private static final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Each call makes a new factory, unlike IMA, whose getInstance returns one shared factory.
     */
    @Implementation
    public static ImaSdkFactory getInstance() {
        return Shadow.newInstanceOf(ImaSdkFactory.class);
    }

    @Implementation
    protected ImaSdkSettings createImaSdkSettings() {
        // Settings are dropped: setters do nothing and getters give null, false or zero, unlike
        // IMA's settings object, which keeps what is set.
        return stub(ImaSdkSettings.class, null);
    }

    @Implementation
    protected AdsRequest createAdsRequest() {
        Map<String, Object> values = new HashMap<>();
        return stub(AdsRequest.class, (proxy, method, args) -> {
            String name = method.getName();
            if (name.startsWith("set") && args != null && args.length == 1) values.put(name.substring(3), args[0]);
            return name.startsWith("get") ? values.get(name.substring(3)) : null;
        });
    }

    @Implementation
    public static AdDisplayContainer createAdDisplayContainer(ViewGroup container, VideoAdPlayer player) {
        return stub(AdDisplayContainer.class, (proxy, method, args) -> {
            if (method.getName().equals("getPlayer")) return player;
            return method.getName().equals("getAdContainer") ? container : null;
        });
    }

    @Implementation
    protected AdsLoader createAdsLoader(Context context, ImaSdkSettings settings, AdDisplayContainer container) {
        List<AdsLoader.AdsLoadedListener> loaded = new CopyOnWriteArrayList<>();
        List<AdErrorEvent.AdErrorListener> errors = new CopyOnWriteArrayList<>();
        return stub(AdsLoader.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "addAdsLoadedListener": loaded.add((AdsLoader.AdsLoadedListener) args[0]); break;
                case "addAdErrorListener": errors.add((AdErrorEvent.AdErrorListener) args[0]); break;
                case "requestAds":
                    String url = ((AdsRequest) args[0]).getAdTagUrl();
                    boolean found = answers(url);
                    main.post(() -> {
                        if (!found) {
                            AdErrorEvent event = errorEvent(new AdError(AdError.AdErrorType.LOAD,
                                AdError.AdErrorCode.VAST_EMPTY_RESPONSE, "No ad at " + url));
                            for (AdErrorEvent.AdErrorListener l : errors) l.onAdError(event);
                            return;
                        }
                        AdsManager manager = new StandInAdsManager(url, container.getPlayer()).proxy;
                        AdsManagerLoadedEvent event = stub(AdsManagerLoadedEvent.class,
                            (p, m, a) -> m.getName().equals("getAdsManager") ? manager : null);
                        for (AdsLoader.AdsLoadedListener l : loaded) l.onAdsManagerLoaded(event);
                    });
                    break;
                // removeAdsLoadedListener and removeAdErrorListener land here and do nothing, so
                // loader listeners stay registered, unlike IMA, which removes them.
                default: break;
            }
            return null;
        });
    }

    private static boolean answers(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            connection.disconnect();
            return code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static AdErrorEvent errorEvent(AdError error) {
        return stub(AdErrorEvent.class, (p, m, a) -> m.getName().equals("getError") ? error : null);
    }

    /**
     * The ads manager of one linear ad: init announces it, start plays it on the player.
     */
    private static final class StandInAdsManager {
        final AdsManager proxy;
        private final List<AdEvent.AdEventListener> events = new CopyOnWriteArrayList<>();
        private final List<AdErrorEvent.AdErrorListener> errors = new CopyOnWriteArrayList<>();
        private final AdMediaInfo media;
        private final VideoAdPlayer player;
        private final Ad ad;
        private int quartiles = 0;
        private final VideoAdPlayer.VideoAdPlayerCallback callback;

        StandInAdsManager(String url, VideoAdPlayer player) {
            this.media = new AdMediaInfo(url);
            this.player = player;
            this.ad = stub(Ad.class, (p, m, a) -> {
                switch (m.getName()) {
                    case "isLinear": return true;
                    case "getAdId": return "stand-in";
                    case "getAdSystem": return "stand-in";
                    case "getSkipTimeOffset": return -1.0;
                    case "getDuration": return (double) player.getAdProgress().getDuration();
                    default: return null;
                }
            });
            this.callback = stub(VideoAdPlayer.VideoAdPlayerCallback.class, (p, m, a) -> {
                if (a == null || a[0] != media) return null;
                switch (m.getName()) {
                    case "onPlay": fire(AdEvent.AdEventType.STARTED); break;
                    case "onAdProgress": progress((VideoProgressUpdate) a[1]); break;
                    case "onEnded":
                        fire(AdEvent.AdEventType.COMPLETED);
                        fire(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
                        fire(AdEvent.AdEventType.ALL_ADS_COMPLETED);
                        break;
                    case "onError":
                        AdErrorEvent event = errorEvent(new AdError(AdError.AdErrorType.PLAY,
                            AdError.AdErrorCode.UNKNOWN_AD_RESPONSE, "Could not play " + media.getUrl()));
                        for (AdErrorEvent.AdErrorListener l : errors) l.onAdError(event);
                        break;
                    default: break;
                }
                return null;
            });
            this.proxy = stub(AdsManager.class, (p, m, a) -> {
                switch (m.getName()) {
                    case "addAdEventListener": events.add((AdEvent.AdEventListener) a[0]); break;
                    case "removeAdEventListener": events.remove(a[0]); break;
                    case "addAdErrorListener": errors.add((AdErrorEvent.AdErrorListener) a[0]); break;
                    case "removeAdErrorListener": errors.remove(a[0]); break;
                    case "init": fire(AdEvent.AdEventType.LOADED); break;
                    case "start":
                        fire(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
                        player.addCallback(callback);
                        player.loadAd(media, null);
                        player.playAd(media);
                        break;
                    case "pause": player.pauseAd(media); break;
                    case "resume": player.playAd(media); break;
                    case "destroy": player.removeCallback(callback); break;
                    case "getCurrentAd": return ad;
                    default: break;
                }
                return null;
            });
        }

        private void progress(VideoProgressUpdate update) {
            AdEvent.AdEventType[] types = {
                AdEvent.AdEventType.FIRST_QUARTILE, AdEvent.AdEventType.MIDPOINT, AdEvent.AdEventType.THIRD_QUARTILE
            };
            long reached = update.getDurationMs() > 0 ? 4 * update.getCurrentTimeMs() / update.getDurationMs() : 0;
            while (quartiles < Math.min(reached, 3)) fire(types[quartiles++]);
        }

        private void fire(AdEvent.AdEventType type) {
            AdEvent event = stub(AdEvent.class, (p, m, a) -> {
                if (m.getName().equals("getType")) return type;
                return m.getName().equals("getAd") ? ad : null;
            });
            for (AdEvent.AdEventListener l : events) l.onAdEvent(event);
        }
    }

    /**
     * An implementation of an IMA interface whose calls go to the handler; what it leaves null
     * answers the return type's default.
     */
    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) return objectMethod(proxy, method, args);
            Object value = handler == null ? null : handler.invoke(proxy, method, args);
            return value != null ? value : defaultOf(method.getReturnType());
        });
    }

    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            default: return "stand-in " + proxy.getClass().getInterfaces()[0].getSimpleName();
        }
    }

    private static Object defaultOf(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0.0;
        if (type.isArray()) return Array.newInstance(type.getComponentType(), 0);
        return null;
    }
}
