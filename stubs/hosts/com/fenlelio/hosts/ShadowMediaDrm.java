package com.fenlelio.hosts;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a device's DRM engine, android.media.MediaDrm (Robolectric shadow; Robolectric has
 * none): opens sessions, makes key requests of their init data ("request <type> <base64>"), takes a
 * licence answer ("licence duration=<s> ..." as StandInLicenceServer gives) as the session's keys,
 * stores offline keys under a key set id (kept for the test run, as a device keeps them) and
 * reports the licence's remaining durations. A key request without init data renews the keys that
 * were restored into the session: it is made of its scope, and the answer becomes the renewed
 * licence of that key set. Any other answer is refused.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    private static final Map<String, String> offlineLicences = new ConcurrentHashMap<>();
    private final Map<String, Integer> keyTypes = new ConcurrentHashMap<>();
    private final Map<String, String> licences = new ConcurrentHashMap<>();
    private final Map<String, String> restoredKeySets = new ConcurrentHashMap<>();
    private int sessions;

    @Implementation
    protected byte[] openSession() {
        return ("session" + ++sessions).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void closeSession(byte[] sessionId) {
        licences.remove(id(sessionId));
        restoredKeySets.remove(id(sessionId));
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] initData, String mimeType, int keyType,
            HashMap<String, String> optionalParameters) {
        keyTypes.put(id(scope), keyType);
        byte[] subject = keyType == MediaDrm.KEY_TYPE_RELEASE || initData == null ? scope : initData;
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData",
                ("request " + keyType + " " + Base64.getEncoder().encodeToString(subject)).getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", keyType == MediaDrm.KEY_TYPE_RELEASE
                ? MediaDrm.KeyRequest.REQUEST_TYPE_RELEASE
                : initData == null ? MediaDrm.KeyRequest.REQUEST_TYPE_RENEWAL : MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        String licence = new String(response, StandardCharsets.UTF_8);
        if (!licence.startsWith("licence ")) {
            throw new DeniedByServerException(licence);
        }
        Integer keyType = keyTypes.get(id(scope));
        String renewedKeySetId = restoredKeySets.get(id(scope));
        if (keyType != null && keyType == MediaDrm.KEY_TYPE_RELEASE) {
            offlineLicences.remove(id(scope));
        } else if (renewedKeySetId != null) {
            offlineLicences.put(renewedKeySetId, licence);
            licences.put(id(scope), licence);
            return renewedKeySetId.getBytes(StandardCharsets.UTF_8);
        } else if (keyType != null && keyType == MediaDrm.KEY_TYPE_OFFLINE) {
            String keySetId = "keyset" + offlineLicences.size() + "-" + System.nanoTime();
            offlineLicences.put(keySetId, licence);
            licences.put(id(scope), licence);
            return keySetId.getBytes(StandardCharsets.UTF_8);
        } else {
            licences.put(id(scope), licence);
        }
        return new byte[0];
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        String licence = offlineLicences.get(id(keySetId));
        if (licence == null) {
            throw new IllegalArgumentException("No keys stored under this key set id");
        }
        licences.put(id(sessionId), licence);
        restoredKeySets.put(id(sessionId), id(keySetId));
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        HashMap<String, String> status = new HashMap<>();
        String licence = licences.get(id(sessionId));
        String duration = licence == null ? "0" : licence.replaceAll("^licence duration=(\\d+).*$", "$1");
        status.put("LicenseDurationRemaining", duration);
        status.put("PlaybackDurationRemaining", duration);
        return status;
    }

    private static String id(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
