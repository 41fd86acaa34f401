// Stand-in for a cast device and the receiver app on it (the device can't be had here). A test plugs one in; it is then
// reported by ShadowCastContext, a session starts when the user picks it in the device chooser, and it answers the
// media client (ShadowRemoteMediaClient) and the custom message channel (StandInCastSession) like a receiver: it
// plays the loaded media, keeps time, volume, subtitle and audio, and reports its state. A test that plugs one in
// unplugs it.
package com.fenlelio.hosts;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class StandInCastReceiver {

    static StandInCastReceiver device;
    static final List<CastStateListener> stateListeners = new ArrayList<>();
    static final List<SessionManagerListener> sessionListeners = new ArrayList<>();

    CastSession session;
    final RemoteMediaClient mediaClient = Shadow.newInstanceOf(RemoteMediaClient.class);
    final List<RemoteMediaClient.Callback> clientCallbacks = new ArrayList<>();
    final List<Cast.Listener> castListeners = new ArrayList<>();
    String channelNamespace;
    Cast.MessageReceivedCallback channel;

    /** What the receiver was asked to do, in order ("load", "play", "seek 30.0", "setSubtitle sub-en"...). */
    public final List<String> commands = new ArrayList<>();
    public MediaInfo media;
    public boolean playing;
    public double position;
    public double volume = 1;
    public boolean muted;
    public String subtitleId;
    public String audioId;
    private final JSONArray subtitleTracks = new JSONArray();
    /** The audio tracks of the stream it plays (a test puts them in). */
    public final JSONArray audioTracks = new JSONArray();

    public static StandInCastReceiver plugIn() {
        device = new StandInCastReceiver();
        notifyState();
        return device;
    }

    public static void unplug() {
        device = null;
        stateListeners.clear();
        sessionListeners.clear();
    }

    static int castState() {
        if (device == null) return CastState.NO_DEVICES_AVAILABLE;
        return device.session == null ? CastState.NOT_CONNECTED : CastState.CONNECTED;
    }

    private static void notifyState() {
        for (CastStateListener listener : new ArrayList<>(stateListeners)) listener.onCastStateChanged(castState());
    }

    /** The user picks this device in the chooser: the receiver app starts and a session with it. */
    @SuppressWarnings("unchecked")
    public void pick() {
        session = StandInCastSession.create();
        for (SessionManagerListener listener : new ArrayList<>(sessionListeners)) listener.onSessionStarting(session);
        notifyState();
        for (SessionManagerListener listener : new ArrayList<>(sessionListeners)) listener.onSessionStarted(session, "stand-in");
    }

    /** The device is switched off: a session with it ends, and no cast device is found any more. */
    public void switchOff() {
        end();
        device = null;
        notifyState();
    }

    @SuppressWarnings("unchecked")
    void end() {
        if (session == null) return;
        CastSession ended = session;
        for (SessionManagerListener listener : new ArrayList<>(sessionListeners)) listener.onSessionEnding(ended);
        session = null;
        media = null;
        playing = false;
        channel = null;
        notifyState();
        for (SessionManagerListener listener : new ArrayList<>(sessionListeners)) listener.onSessionEnded(ended, 0);
    }

    /** The receiver plays on for the given seconds (its own controls), then reports its state. */
    public void playFor(double seconds) {
        playing = true;
        position += seconds;
        report();
    }

    void load(MediaInfo mediaInfo, boolean autoplay, double startSeconds) {
        commands.add("load");
        media = mediaInfo;
        playing = autoplay;
        position = startSeconds;
        try {
            // A V2 receiver reads the source (and its start offset) from the content id.
            JSONObject source = new JSONObject(mediaInfo.getContentId());
            JSONArray tracks = source.optJSONArray("subtitleTracks");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                subtitleTracks.put(tracks.get(i));
                send(1, new JSONObject().put("name", "onSubtitleAdded")
                        .put("data", new JSONObject().put("subtitleTrack", tracks.get(i))));
            }
            position = source.getJSONObject("options").optDouble("startOffset", startSeconds);
        } catch (JSONException notV2) {
            // A CAF receiver takes the media as it is.
        }
        report();
    }

    void control(String command, double value) {
        commands.add(Double.isNaN(value) ? command : command + " " + value);
        if (command.equals("play")) playing = true;
        if (command.equals("pause")) playing = false;
        if (command.equals("seek")) position = value;
        if (command.equals("stop")) media = null;
        if (command.equals("volume")) volume = value;
        if (command.equals("mute")) muted = value != 0;
        if (command.startsWith("volume") || command.equals("mute")) {
            for (Cast.Listener listener : new ArrayList<>(castListeners)) listener.onVolumeChanged();
        }
        report();
    }

    /** A message on the custom channel: a method call (type 1) or the sender's configuration (type 2). */
    void onMessage(String message) {
        try {
            onMethodCall(new JSONObject(message).getJSONObject("data"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void onMethodCall(JSONObject data) throws JSONException {
        JSONArray args = data.optJSONArray("args");
        String name = data.getString("name");
        commands.add(args == null || args.length() == 0 ? name : name + " " + args.get(0));
        if (name.equals("setSubtitle")) subtitleId = args.optString(0, null);
        if (name.equals("setAudio")) audioId = args.optString(0, null);
        if (name.equals("removeSubtitle")) {
            for (int i = 0; i < subtitleTracks.length(); i++) {
                if (!subtitleTracks.getJSONObject(i).optString("id").equals(args.optString(0))) continue;
                send(1, new JSONObject().put("name", "onSubtitleRemoved")
                        .put("data", new JSONObject().put("subtitleTrack", subtitleTracks.remove(i))));
                break;
            }
        }
        if (name.equals("getAvailableSubtitles") || name.equals("getAvailableAudio")) {
            send(2, new JSONObject().put("methodCall", new JSONObject().put("name", name))
                    .put("data", name.endsWith("Audio") ? audioTracks : subtitleTracks));
        }
        report();
    }

    MediaStatus status() {
        if (media == null) return null;
        return new MediaStatus.Builder().setMediaInfo(media).setStreamPosition((long) (position * 1000))
                .setPlayerState(playing ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED)
                .setStreamVolume(volume).setIsMute(muted).build();
    }

    /** Reports the state: on the custom channel (V2 receiver) and to the media client's callbacks (CAF). */
    private void report() {
        if (media == null) return;
        try {
            send(0, new JSONObject().put("isReady", true).put("isPlaying", playing).put("isMuted", muted)
                    .put("getVolume", (int) (volume * 100)).put("getCurrentTime", position)
                    .put("getDuration", Math.max(0, media.getStreamDuration()) / 1000.0)
                    .putOpt("getSubtitle", track(subtitleTracks, subtitleId)).putOpt("getAudio", track(audioTracks, audioId)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (RemoteMediaClient.Callback callback : new ArrayList<>(clientCallbacks)) callback.onStatusUpdated();
    }

    private static JSONObject track(JSONArray tracks, String id) throws JSONException {
        for (int i = 0; i < tracks.length(); i++) {
            if (tracks.getJSONObject(i).optString("id").equals(id)) return tracks.getJSONObject(i);
        }
        return null;
    }

    private void send(int type, JSONObject payload) throws JSONException {
        if (channel != null) {
            channel.onMessageReceived(castDevice(), channelNamespace,
                    new JSONObject().put("type", type).put("payload", payload).toString());
        }
    }

    static CastDevice castDevice() {
        try {
            Constructor<CastDevice> constructor = CastDevice.class.getDeclaredConstructor(String.class, String.class,
                    String.class, String.class, String.class, int.class, List.class, int.class, int.class, String.class,
                    String.class, int.class, String.class, byte[].class, String.class, boolean.class);
            constructor.setAccessible(true);
            return constructor.newInstance("stand-in", "127.0.0.1", "Stand-in receiver", "Stand-in", "1", 8009,
                    new ArrayList<WebImage>(), 4, 0, null, null, 0, null, null, null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
