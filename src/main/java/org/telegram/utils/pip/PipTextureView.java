package org.telegram.utils.pip;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A TextureView that holds on to its SurfaceTexture across detach and destroy, and passes listener
 * calls on to an outside listener.
 */
public class PipTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    public SurfaceTexture surfaceTexture;
    public SurfaceTextureListener externalListener;
    public Runnable firstFrameCallback;
    /** Timestamp of the held texture when the first-frame callback was set; 0 if there was none. */
    public long firstFrameAfterTimestamp;
    private SurfaceTexture takenSurfaceTexture;

    public PipTextureView(Context context) {
        super(context);
        setOpaque(false);
        // This must be super, because this class's override only stores the outside listener;
        // going through it would make this view its own listener.
        super.setSurfaceTextureListener(this);
    }

    /** Keeps the texture and attaches it to this view. */
    public void adoptSurfaceTexture(@NonNull SurfaceTexture texture) {
        surfaceTexture = texture;
        if (getSurfaceTexture() != texture) {
            setSurfaceTexture(texture);
        }
    }

    @Nullable
    public SurfaceTexture takeSurfaceTexture() {
        // The caller now owns the texture: the view stops holding it and will no longer re-attach
        // it.
        SurfaceTexture texture = surfaceTexture;
        surfaceTexture = null;
        takenSurfaceTexture = texture;
        return texture;
    }

    /** Releases the held {@link SurfaceTexture}, if any. */
    public void releaseSurfaceTexture() {
        SurfaceTexture texture = takeSurfaceTexture();
        if (texture != null) {
            texture.release();
        }
    }

    public boolean hasSurfaceTexture() {
        return surfaceTexture != null;
    }

    /** One-shot: callback runs on the first frame newer than the held texture's current timestamp. */
    public void setFirstFrameCallback(@Nullable Runnable cb) {
        firstFrameCallback = cb;
        SurfaceTexture texture = surfaceTexture;
        // A stored value of 0 means the next frame always fires the callback.
        firstFrameAfterTimestamp = texture != null ? texture.getTimestamp() : 0;
    }

    @Override
    public void onAttachedToWindow() {
        // The held texture is re-attached so the view keeps showing it rather than a new one.
        if (surfaceTexture != null && getSurfaceTexture() != surfaceTexture) {
            setSurfaceTexture(surfaceTexture);
        }
        super.onAttachedToWindow();
    }

    @Override
    public void setSurfaceTextureListener(SurfaceTextureListener listener) {
        externalListener = listener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // A texture the view creates becomes the held one and is kept from then on.
        surfaceTexture = texture;
        if (externalListener != null) {
            externalListener.onSurfaceTextureAvailable(texture, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        if (externalListener != null) {
            externalListener.onSurfaceTextureSizeChanged(texture, width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The held texture is kept alive and re-attached once the view has dropped it.
        if (texture == surfaceTexture) {
            post(() -> {
                // This skips the re-attach if the texture was taken or replaced before the post
                // ran.
                if (surfaceTexture == texture && getSurfaceTexture() == null) {
                    setSurfaceTexture(texture);
                }
            });
            // Returning false tells TextureView not to release the texture.
            return false;
        }
        // For other textures the outside listener decides; with none, true lets the view release
        // it. A texture taken by a caller is never released here.
        return (externalListener == null || externalListener.onSurfaceTextureDestroyed(texture)) && texture != takenSurfaceTexture;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        if (externalListener != null) {
            externalListener.onSurfaceTextureUpdated(texture);
        }
        if (firstFrameCallback != null && (firstFrameAfterTimestamp == 0 || texture.getTimestamp() != firstFrameAfterTimestamp)) {
            Runnable cb = firstFrameCallback;
            // The field is cleared before running, so the callback fires once and may set a new
            // one.
            firstFrameCallback = null;
            cb.run();
        }
    }
}
