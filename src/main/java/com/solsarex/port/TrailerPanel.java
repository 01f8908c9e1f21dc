/*
 * Shows a looping raw video resource inside a rounded, clipped panel, under an overlay that draws
 * frame marks, a blinking LIVE badge and a sound button. Playback needs both a resumed state and a
 * surface: the TextureView callback opens the player if resume already ran, and resume opens it if
 * the surface already exists, so either order works. pause and surface destruction release the
 * MediaPlayer outright, so each resume that finds no player builds a new one that starts from the
 * beginning. The sound flag is shared: the overlay button flips it, applySound pushes it into the
 * player, and Listener hears each button toggle.
 */
package com.solsarex.port;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

public class TrailerPanel extends FrameLayout {
    public interface Listener { void onSound(boolean on); }

    private final TextureView texture;
    private final int rawId;
    private final float density;
    /**
     * paused starts true, so nothing plays until resume is called.
     */
    private boolean sound, paused = true;
    private MediaPlayer player;
    private Surface surface;
    private int videoW, videoH;
    private Listener listener;

    public TrailerPanel(Context c, int rawId, boolean withSound, boolean withVideo) {
        super(c);
        this.rawId = rawId;
        sound = withSound;
        density = c.getResources().getDisplayMetrics().density;
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ 0xFF2A2024, 0xFF0A0B0E }));
        // Without video there is no TextureView, surface stays null and open is never reached; the
        // sound button then only changes the flag and the icon.
        texture = withVideo ? new TextureView(c) : null;
        if (texture != null) {
            texture.setOpaque(false);
            addView(texture,
                    new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                    surface = new Surface(s);
                    if (!paused) open();
                }

                public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {
                    fit();
                }

                public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                    release();
                    if (surface != null) surface.release();
                    surface = null;
                    // Returning true lets the TextureView release the SurfaceTexture itself; the
                    // player is released before the Surface it renders into.
                    return true;
                }

                public void onSurfaceTextureUpdated(SurfaceTexture s) {}
            });
        }
        addView(new Overlay(c),
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline o) {
                o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), 12 * density);
            }
        });
        setClipToOutline(true);
    }

    public void setListener(Listener l) { listener = l; }

    private void applySound() {
        // Sets 0.8 on both channels when sound is on and 0 when muted, so muting keeps the player
        // running.
        if (player != null) player.setVolume(sound ? 0.8f : 0f, sound ? 0.8f : 0f);
    }

    /**
     * Center-crop: the TextureView stretches video to its bounds, and this matrix undoes the
     * stretch and scales to cover. For a 400 by 300 view and 1920 by 1080 video, scale is
     * max(0.208, 0.278) = 0.278, giving 533 by 300, so x is scaled by 1.333 about the centre and
     * about 67 px are cut from each side.
     */
    private void fit() {
        // Skipped until both video and view sizes are known; the size callbacks call it again.
        if (texture == null || videoW == 0 || videoH == 0) return;
        float vw = texture.getWidth(), vh = texture.getHeight();
        if (vw == 0 || vh == 0) return;
        float scale = Math.max(vw / videoW, vh / videoH);
        Matrix m = new Matrix();
        m.setScale(videoW * scale / vw, videoH * scale / vh, vw / 2f, vh / 2f);
        texture.setTransform(m);
    }

    private void open() {
        // Dropping any previous player keeps at most one alive.
        release();
        try {
            AssetFileDescriptor fd = getResources().openRawResourceFd(rawId);
            player = new MediaPlayer();
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            player.setSurface(surface);
            player.setLooping(true);
            applySound();
            player.setOnVideoSizeChangedListener((p, vw, vh) -> {
                videoW = vw;
                videoH = vh;
                fit();
            });
            // Playback starts only when asynchronous preparation finishes, so open returns before
            // anything plays.
            player.setOnPreparedListener(MediaPlayer::start);
            // An error drops the player and returning true marks it handled; with player null, a
            // later resume reopens.
            player.setOnErrorListener((p, what, extra) -> {
                release();
                return true;
            });
            player.prepareAsync();
        } catch (Exception e) {
            release();
        }
    }

    private void release() {
        if (player != null) {
            try { player.release(); } catch (Exception ignored) {}
            player = null;
        }
    }

    public void pause() {
        paused = true;
        // Releases rather than pausing, so the playback position is discarded.
        release();
    }

    public void resume() {
        paused = false;
        // With no surface yet, nothing opens here; the TextureView callback opens later because
        // paused is now false.
        if (player == null && surface != null) open();
        else if (player != null) player.start();
    }

    /**
     * Transparent layer added after the TextureView so it draws on top; it repaints every 600 ms
     * and owns the sound button hit area.
     */
    private final class Overlay extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF(), soundBox = new RectF();
        private final Path path = new Path();

        Overlay(Context c) {
            super(c);
            text.setTypeface(ThemeStyle.black());
        }

        @Override protected void onDraw(Canvas g) {
            float width = getWidth(), height = getHeight(), d = density;
            paint.setColor(0xFFFFFFFF);
            // Vertical shade with stops at 0, 0.22, 0.45 and 1 of the height; the shader is
            // cleared right after so later fills are flat.
            paint.setShader(new LinearGradient(0, 0, 0, height,
                    new int[]{ 0x55000000, 0x00000000, 0x00000000, 0xE60B0612 },
                    new float[]{ 0f, 0.22f, 0.45f, 1f }, Shader.TileMode.CLAMP));
            g.drawRect(0, 0, width, height, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(5 * d);
            paint.setColor(0xFF0A1530);
            // Two nested rounded borders inset 2.5 and 5.5 dp with radii 11 and 8 dp, inside the
            // panel's 12 dp outline clip; the 5 dp stroke centred 2.5 dp in reaches the edge.
            r.set(2.5f * d, 2.5f * d, width - 2.5f * d, height - 2.5f * d);
            g.drawRoundRect(r, 11 * d, 11 * d, paint);
            paint.setStrokeWidth(1.2f * d);
            paint.setColor(0x66F4F8FF);
            r.set(5.5f * d, 5.5f * d, width - 5.5f * d, height - 5.5f * d);
            g.drawRoundRect(r, 8 * d, 8 * d, paint);
            paint.setStrokeWidth(2.4f * d);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setColor(ThemeStyle.fade(ThemeStyle.LIME, 0.85f));
            // Corner marks 12 dp in: single 22 dp uprights rising from 30% of the height on both
            // sides, and L brackets in both bottom corners.
            float b = 12 * d, len = 22 * d, y = height * 0.3f;
            g.drawLine(b, y, b, y - len, paint);
            g.drawLine(width - b, y, width - b, y - len, paint);
            g.drawLine(b, height - b, b + len, height - b, paint);
            g.drawLine(b, height - b, b, height - b - len, paint);
            g.drawLine(width - b, height - b, width - b - len, height - b, paint);
            g.drawLine(width - b, height - b, width - b, height - b - len, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
            paint.setStyle(Paint.Style.FILL);
            text.setTextSize(10 * d);
            // The pill holds 18 dp for the dot and its gap, the word, and 8 dp of right padding;
            // it spans 12 to 32 dp vertically.
            float pillWidth = 18 * d + text.measureText("LIVE") + 8 * d;
            r.set(b, b, b + pillWidth, 32 * d);
            paint.setColor(0xB30A0C0F);
            g.drawRoundRect(r, 10 * d, 10 * d, paint);
            // The dot alternates every 600 ms of wall-clock time, matching the redraw posted at
            // the end.
            boolean blink = (System.currentTimeMillis() / 600) % 2 == 0;
            paint.setColor(blink ? 0xFFFF3B3B : 0x66C8101C);
            g.drawCircle(r.left + 10 * d, r.centerY(), 3.5f * d, paint);
            text.setColor(ThemeStyle.TEXT);
            // Subtracting half of ascent plus descent centres the text vertically on the pill.
            g.drawText("LIVE", r.left + 18 * d, r.centerY() - (text.descent() + text.ascent()) / 2, text);
            float speaker = 30 * d;
            // A 30 dp circle 12 dp from the right and 10 dp from the top; its bounds are kept for
            // hit testing.
            soundBox.set(width - b - speaker, 10 * d, width - b, 10 * d + speaker);
            paint.setColor(0xB30A0C0F);
            g.drawOval(soundBox, paint);
            paint.setColor(ThemeStyle.TEXT);
            // The speaker glyph sits 3 dp left of centre to leave room for the wave or the cross.
            float cx = soundBox.centerX() - 3 * d;
            float cy = soundBox.centerY();
            path.reset();
            path.moveTo(cx - 7 * d, cy - 3.5f * d);
            path.lineTo(cx - 3 * d, cy - 3.5f * d);
            path.lineTo(cx + 2 * d, cy - 7.5f * d);
            path.lineTo(cx + 2 * d, cy + 7.5f * d);
            path.lineTo(cx - 3 * d, cy + 3.5f * d);
            path.lineTo(cx - 7 * d, cy + 3.5f * d);
            path.close();
            g.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f * d);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (sound)
                g.drawArc(cx - 2 * d, cy - 6 * d, cx + 8 * d, cy + 6 * d, -50, 100, false, paint);
            else {
                float x1 = cx + 5 * d, x2 = cx + 11 * d, h = 4 * d;
                g.drawLine(x1, cy - h, x2, cy + h, paint);
                g.drawLine(x2, cy - h, x1, cy + h, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // Schedules the next repaint unconditionally, so the overlay keeps redrawing every 600
            // ms.
            postInvalidateDelayed(600);
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            // Claims the gesture only when the press starts on the sound button; returning false
            // elsewhere leaves the rest of that gesture to other views.
            if (e.getAction() == MotionEvent.ACTION_DOWN) return soundBox.contains(e.getX(), e.getY());
            // Toggles only if the release is still inside the button.
            if (e.getAction() == MotionEvent.ACTION_UP && soundBox.contains(e.getX(), e.getY())) {
                sound = !sound;
                applySound();
                invalidate();
                if (listener != null) listener.onSound(sound);
                return true;
            }
            return false;
        }
    }
}
