package org.telegram.ui.Components.voip;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import java.util.concurrent.CountDownLatch;

import androidx.annotation.NonNull;

import org.telegram.messenger.voip.VideoCapturerDevice;
import org.telegram.utils.pip.PipTextureView;
import org.webrtc.EglBase;
import org.webrtc.EglRenderer;
import org.webrtc.GlRectDrawer;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Bridges libwebrtc's {@link EglRenderer} to a {@link PipTextureView}.
 *
 * <p>Lifecycle:
 * <ul>
 *   <li>{@code new PipEglRenderer(view)} initialises the internal {@code EglRenderer}
 *       with the shared EGLBase context (see {@link VideoCapturerDevice#getEglBase()})
 *       and binds the view's SurfaceTexture lifecycle.</li>
 *   <li>{@link #onFrame(VideoFrame)} forwards frames to the {@code EglRenderer}.</li>
 *   <li>{@link #release()} stops the {@code EglRenderer} and clears the surface.</li>
 * </ul>
 */
public final class PipEglRenderer implements VideoSink {

    public final EglRenderer renderer;
    public SurfaceTexture    surface;
    public boolean           released;

    public PipEglRenderer(@NonNull PipTextureView view) {
        renderer = new EglRenderer("pip-egl");
        renderer.init(
            VideoCapturerDevice.getEglBase().getEglBaseContext(),
            EglBase.CONFIG_PLAIN,
            new GlRectDrawer()
        );

        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(@NonNull SurfaceTexture st, int w, int h) {
                attach(st, w, h);
            }
            @Override public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture st, int w, int h) {
                setLayout(w, h);
            }
            @Override public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture st) {
                final CountDownLatch latch = new CountDownLatch(1);
                renderer.releaseEglSurface(latch::countDown);
                ThreadUtils.awaitUninterruptibly(latch);
                if (surface == st) surface = null;
                return true;
            }
            @Override public void onSurfaceTextureUpdated(@NonNull SurfaceTexture st) {
            }
        });
        // Pick up a SurfaceTexture that was already available before the
        // listener was registered.
        SurfaceTexture existing = view.getSurfaceTexture();
        // The listener only reports textures created after registration, so an existing one is
        // attached here.
        if (existing != null && view.hasSurfaceTexture()) {
            attach(existing, view.getWidth(), view.getHeight());
        }
    }

    public final void attach(SurfaceTexture st, int w, int h) {
        // After release, or when the same SurfaceTexture is delivered again, nothing happens. This
        // keeps createEglSurface to one call per texture.
        if (released || surface == st) return;
        surface = st;
        setLayout(w, h);
        renderer.createEglSurface(st);
    }

    public final void setLayout(int w, int h) {
        // Zero or negative sizes leave the ratio unchanged, for example when a pre-existing
        // texture is attached before layout. A 1280x720 surface gives 1.777.
        if (w > 0 && h > 0) {
            renderer.setLayoutAspectRatio(w / (float) h);
        }
    }

    @Override
    public void onFrame(@NonNull VideoFrame frame) {
        // Frames arriving after release are dropped instead of reaching the released renderer.
        if (!released) {
            renderer.onFrame(frame);
        }
    }

    public void release() {
        // Repeated calls are ignored, so the renderer is released once.
        if (released) return;
        released = true;
        renderer.release();
        surface = null;
    }
}
