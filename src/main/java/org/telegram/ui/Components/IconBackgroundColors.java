package org.telegram.ui.Components;

// The two colours of a settings icon's gradient background, top to bottom.
public enum IconBackgroundColors {
    RED(0xfffe6468, 0xffe9393e),
    GRAY(0xffa5afb8, 0xff8a96a2),
    BLUE(0xff5fb4f7, 0xff3a8fe0);

    public final int top;
    public final int bottom;

    IconBackgroundColors(int top, int bottom) {
        this.top = top;
        this.bottom = bottom;
    }
}
