package com.app.dmplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.display2.MediaFiles;

/**
 * The host's part of media playback, which Robolectric leaves to the test: an H.264 decoder in the codec list
 * (it hands the stream's samples on, so the player's own extractor gives the real size and duration), the
 * MediaPlayer's media info for the WAV files in the library (their real duration), and web views that finish
 * loading their pages, since Robolectric's WebView loads none. Used by the start and the tests.
 */
public final class MediaHost {
    /**
     * Weak keys let views the player drops be collected. The map keeps the last URL whose load was
     * finished for each view.
     */
    private static final Map<WebView, String> loaded = new WeakHashMap<>();

    private MediaHost() {
    }

    public static void install(Context context) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        // All four AVC profiles are offered at level 5.2, so H.264 streams of any of these
        // profiles find a decoder.
        CodecProfileLevel[] levels = new CodecProfileLevel[4];
        int[] profiles = {CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCProfileConstrainedBaseline,
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh};
        for (int i = 0; i < levels.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = CodecProfileLevel.AVCLevel52;
        }
        String decoder = "host.avc.decoder";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(decoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(levels).setColorFormats(new int[]{0x7f420888}).build())
                .build());
        // Input and output buffers are 1 MiB (1 << 20 = 1048576 bytes). Each sample is copied to
        // the output unchanged.
        ShadowMediaCodec.addDecoder(decoder, new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // A missing library gives null, which is iterated as no files.
            File[] files = new File(MediaFiles.getLibraryPath(context)).listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (source.equals(DataSource.toDataSource(context, Uri.fromFile(file)))) {
                    try {
                        AudioFileFormat wav = AudioSystem.getAudioFileFormat(file);
                        // The duration in ms is frames * 1000 / frame rate, computed in long. For
                        // example, 88200 frames at 44100 Hz give 2000 ms.
                        return new ShadowMediaPlayer.MediaInfo((int) (wav.getFrameLength() * 1000L / (long) wav.getFormat().getFrameRate()), 0);
                    } catch (Exception e) {
                        // An unreadable file is treated like a source outside the library.
                        return null;
                    }
                }
            }
            return null;
        });
    }

    /** Finishes the load of each web view under the view whose page is new, as a loaded page would. */
    public static void finishPageLoads(View view) {
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            // put returns the previous URL, so onPageFinished fires once per loaded URL, and again
            // only after the view loads a different one.
            if (url != null && !url.equals(loaded.put((WebView) view, url))) {
                shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, url);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                finishPageLoads(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
