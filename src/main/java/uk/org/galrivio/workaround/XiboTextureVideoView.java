package uk.org.galrivio.workaround;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

/**
 * A video view on a TextureView with the part of VideoView's API the video widgets use. The video
 * opens once both its URI and the view's surface are there. Like VideoView it keeps the video's
 * aspect ratio inside the size it is given, unless setOverrideOnMeasure(true) makes it fill it.
 */
public class XiboTextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private Uri uri;
    private boolean prepared = false;
    private boolean startRequested = false;
    private int seekWhenPrepared = 0;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private boolean overrideOnMeasure = false;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    public XiboTextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The surface callbacks open and release the player, so the view listens to its own
        // texture.
        setSurfaceTextureListener(this);
    }

    public void setOverrideOnMeasure(boolean overrideOnMeasure) {
        this.overrideOnMeasure = overrideOnMeasure;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    public void setVideoURI(Uri uri) {
        this.uri = uri;
        // This opens the video only if the surface already exists. Otherwise
        // onSurfaceTextureAvailable opens it.
        openVideo();
        requestLayout();
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
        } else {
            // A start asked for before preparation is kept and made in the prepared callback.
            startRequested = true;
        }
    }

    public void seekTo(int msec) {
        if (prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            // Only the latest position is kept until preparation. 0 means no seek.
            seekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        release();
        // Cleared so that a start asked for before this stop does not start the next video.
        startRequested = false;
    }

    private void openVideo() {
        if (uri == null || surface == null) {
            return;
        }
        // Any earlier player is released first, so a new URI or surface replaces what was playing.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            // The video's size is known only now, so the view is measured again to apply its
            // aspect ratio.
            requestLayout();
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(mp);
            }
            // prepared is already true when the listener runs, so its own start() or seekTo() act
            // on the player directly.
            if (seekWhenPrepared > 0) {
                mp.seekTo(seekWhenPrepared);
                seekWhenPrepared = 0;
            }
            if (startRequested) {
                mp.start();
                startRequested = false;
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(mp);
            }
        });
        // Returning false when no listener is set lets MediaPlayer go on to call the completion
        // listener, as it does for unhandled errors.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> onErrorListener != null && onErrorListener.onError(mp, what, extra));
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setSurface(surface);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (onErrorListener != null) {
                onErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Until the video's size is known, both sides come from the parent alone.
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (!overrideOnMeasure && videoWidth > 0 && videoHeight > 0) {
            // Fits the video inside the box: a 1920x1080 video in 1000x1000 gives 1000x562, since
            // the height is the side to shrink.
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is released before the surface it draws into. Returning true lets the
        // TextureView free the SurfaceTexture.
        release();
        surface.release();
        surface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
