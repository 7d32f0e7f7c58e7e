/*
 * Plain stand-in for the wallet's OpenGL diamond renderer (a GL renderer, not rebuilt here): a
 * TextureView that renders nothing and reports itself never ready, so its owner keeps showing
 * its static diamond image. The pose callback is asked for the pose while not paused.
 */
package org.telegram.ui.Components.Premium.GLIcon;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

public class WalletDiamondTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private final Runnable poseCallback;
    private boolean paused = true;
    public float yaw, pitch;

    public WalletDiamondTextureView(Context context, Runnable poseCallback, int style) {
        super(context);
        this.poseCallback = poseCallback;
        setSurfaceTextureListener(this);
    }

    // Called when the renderer can't run; the stand-in never renders, so it calls it on start.
    public void onRenderError() {
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            poseCallback.run();
            onRenderError();
        }
    }

    public boolean isReady() {
        return false;
    }

    public void setPose(float yaw, float pitch, boolean dragging, boolean zoomed) {
        this.yaw = yaw;
        this.pitch = pitch;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
