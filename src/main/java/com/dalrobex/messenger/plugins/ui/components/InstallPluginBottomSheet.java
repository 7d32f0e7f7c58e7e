/*
 * Base bottom sheet for installing a plugin file: subclasses supply the install step, and a click
 * reaches it through onInstallClick. PluginInstallParams names the file, built either from a path
 * or from a message's local file through of(), and turns the path back into a File when needed.
 */
package com.dalrobex.messenger.plugins.ui.components;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import java.io.File;

import org.telegram.messenger.FileLoader;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BottomSheet;

public abstract class InstallPluginBottomSheet extends BottomSheet {
    protected boolean isUpdate;
    protected PluginInstallParams params;
    protected LinearLayout bottomContainer;
    protected View button;

    public InstallPluginBottomSheet(Context context, boolean needFocus) {
        super(context, needFocus);
    }

    public abstract void performInstall();

    public void onInstallClick() {
        performInstall();
    }

    /**
     * Empty by default; subclasses override it to restyle the button for an install versus an
     * update.
     */
    public void applyButtonState(boolean update) {
    }

    public static final class PluginInstallParams {
        private final String filePath;
        private boolean trusted;

        public PluginInstallParams(String filePath, boolean trusted) {
            this.filePath = filePath;
            this.trusted = trusted;
        }

        @Nullable
        public static PluginInstallParams of(@Nullable MessageObject messageObject) {
            // Returns null when there is no message or no underlying message record.
            if (messageObject == null || messageObject.messageOwner == null) return null;
            // Resolves the local path with the file loader of the currently selected account.
            File file = FileLoader.getInstance(UserConfig.selectedAccount).getPathToMessage(messageObject.messageOwner);
            // No local path for the message means no params.
            if (file == null) return null;
            // Params built from a message always start with the trusted flag off.
            return new PluginInstallParams(file.getAbsolutePath(), false);
        }

        public String getFilePath() {
            return filePath;
        }

        public boolean getTrusted() {
            return trusted;
        }

        public void setTrusted(boolean trusted) {
            this.trusted = trusted;
        }

        @Nullable
        public File toFile() {
            // A null or empty path yields null instead of a File.
            if (TextUtils.isEmpty(filePath)) return null;
            return new File(filePath);
        }
    }
}
