package org.telegram.ui.Components.blur3.drawable.color;

// The colours of a glass background: its tint, shadow, top and bottom strokes and outline.
// An override of -1 leaves the drawable's own value.
public interface BlurredBackgroundColorProvider {
    int getShadowColor();

    int getBackgroundColor();

    int getStrokeColorTop();

    int getStrokeColorBottom();

    int getOutlineColor();

    float getOutlineWidth();

    int getOutlineShadowColor();

    float getShadowRadiusOverride();

    float getShadowDyOverride();
}
