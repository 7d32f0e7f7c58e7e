package org.telegram.messenger.utils;

import android.view.View;

// Hides a window's content while something else (the system picture-in-picture view) stands in
// for it, and shows it again after.
public class WindowVisibilityManager {

    public static Controller create(View content) {
        return new Controller(content);
    }

    public static class Controller {

        private View content;

        public Controller(View content) {
            this.content = content;
        }

        public void setHidden(boolean hidden) {
            if (content != null) {
                content.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            }
        }

        public void destroy() {
            setHidden(false);
            content = null;
        }
    }
}
