package com.fenlelio.hosts;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for a device's H.264 and AAC decoders under Robolectric: codecs registered with
 * Robolectric's ShadowMediaCodecList / ShadowMediaCodec, so that ExoPlayer's renderers run. The
 * video decoder passes its input through; the audio decoder gives an AAC frame's 1024 samples of
 * silence (16-bit mono), which ShadowClockAudioTrack plays in time.
 */
public final class StandInDecoders {
    private static final int AAC_FRAME_SAMPLES = 1024;

    private StandInDecoders() {
    }

    public static void register() {
        add("video/avc", CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel52);
        add("audio/mp4a-latm", CodecProfileLevel.AACObjectLC, 0);
    }

    private static void add(String mimeType, int profile, int level) {
        String name = "standin." + mimeType;
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mimeType);
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format)
                .setProfileLevels(new CodecProfileLevel[]{profileLevel});
        if (mimeType.startsWith("video/")) {
            capabilities.setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(false)
                .setCapabilities(capabilities.build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(100_000, 100_000, mimeType.startsWith("video/")
                ? (in, out) -> out.put(in)
                : (in, out) -> {
                    if (in.hasRemaining()) out.put(new byte[AAC_FRAME_SAMPLES * 2]);
                    in.position(in.limit());
                }));
    }
}
