/*
 * Plays a video resource on this TextureView, silent and looping, and transforms it to cover the
 * view. The view listens to its own surface: when the surface appears it builds a MediaPlayer and
 * prepares it asynchronously. The prepared listener fits the video and starts it unless pause()
 * came first. The paused and prepared flags are shared between that listener and pause()/resume(),
 * and the player and surface are released when the surface is destroyed.
 */
package com.solsarex.port;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Animated background: plays a raw video resource muted and looping on a TextureView, scaled to
 * cover the view.
 */
final class MxBgVideo extends TextureView implements TextureView.SurfaceTextureListener {
    private static final String TAG = "MxBgVideo";

    private final Uri uri;
    private MediaPlayer player;
    private Surface surface;
    private boolean paused;
    /** start() is only allowed once the player is prepared. */
    private boolean prepared;

    MxBgVideo(Context ctx, int rawRes) {
        super(ctx);
        uri = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + rawRes);
        setSurfaceTextureListener(this);
        // what lies behind shows through while no frame has been drawn.
        setOpaque(false);
    }

    /** Scales the video to cover the whole view, centred, cropping whatever overflows. */
    private void fit(int videoW, int videoH) {
        int w = getWidth(), h = getHeight();
        if (videoW <= 0 || videoH <= 0 || w <= 0 || h <= 0) {
            return;
        }
        // TextureView stretches the frame to the view, so each axis is rescaled to its video size
        // times the larger view-to-video ratio; a 1000x500 view with 1920x1080 video gives cover
        // 0.521 and scales 1.0 and 1.125, cropping the top and bottom.
        float cover = Math.max((float) w / videoW, (float) h / videoH);
        Matrix m = new Matrix();
        m.setScale(videoW * cover / w, videoH * cover / h, w / 2f, h / 2f);
        setTransform(m);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
            // Cleared so resume() never calls start() on a player that has not finished preparing.
            prepared = false;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        surface = new Surface(st);
        try {
            player = new MediaPlayer();
            player.setDataSource(getContext(), uri);
            player.setSurface(surface);
            player.setLooping(true);
            player.setVolume(0f, 0f);
            player.setOnVideoSizeChangedListener((mp, vw, vh) -> fit(vw, vh));
            player.setOnPreparedListener(mp -> {
                fit(mp.getVideoWidth(), mp.getVideoHeight());
                prepared = true;
                // A pause() that arrived during preparation keeps the player stopped until
                // resume().
                if (!paused) {
                    mp.start();
                }
            });
            // Playback starts from the prepared listener once asynchronous preparation completes.
            player.prepareAsync();
        } catch (Exception e) {
            // the background is cosmetic: without it the view simply stays empty.
            Log.w(TAG, "animated background unavailable", e);
            release();
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        release();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        if (player != null) {
            fit(player.getVideoWidth(), player.getVideoHeight());
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    void pause() {
        paused = true;
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    void resume() {
        paused = false;
        // start() is not allowed before preparation completes, so an unprepared player is left for
        // the prepared listener to start.
        if (player != null && prepared && !player.isPlaying()) {
            player.start();
        }
    }
}
