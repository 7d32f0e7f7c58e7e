package org.telegram.ui.Components.blur3.drawable.color;

// Glass colours with the widths of the top and bottom strokes.
public interface BlurredBackgroundProvider extends BlurredBackgroundColorProvider {
    float getStrokeWidthTop();

    float getStrokeWidthBottom();
}
