package org.telegram.utils.pip;

// An action button of the system picture-in-picture window.
public final class PipAction {

    public final int id;
    public final int iconRes;
    public final String title;
    public final boolean enabled;

    public PipAction(int id, int iconRes, String title, boolean enabled) {
        this.id = id;
        this.iconRes = iconRes;
        this.title = title;
        this.enabled = enabled;
    }
}
