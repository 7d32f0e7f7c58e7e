package org.telegram.ui.Components.blur3.drawable.color;

// The colours of a glass background: its tint, shadow, top and bottom strokes and outline.
// An override of -1 leaves the drawable's own value; a provider that gives none has no outline.
public interface BlurredBackgroundColorProvider {
    int getShadowColor();

    int getBackgroundColor();

    int getStrokeColorTop();

    int getStrokeColorBottom();

    default int getOutlineColor() {
        return 0;
    }

    default float getOutlineWidth() {
        return 0;
    }

    default int getOutlineShadowColor() {
        return 0;
    }

    default float getShadowRadiusOverride() {
        return -1;
    }

    default float getShadowDyOverride() {
        return -1;
    }
}
