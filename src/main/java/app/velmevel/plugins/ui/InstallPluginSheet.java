/*
 * Shows a bottom sheet for a .plugin file attached to a message. open() downloads the file and
 * parses it with Plugin.read; if that works, the sheet shows the plugin's name, version, author
 * and description with a single button. Whether the id is already installed is decided once, at
 * construction, and picks the button label and the toast wording. Installing copies the file into
 * the plugins folder through PluginsController, shows a toast for success or failure, and
 * dismisses the sheet either way.
 */
package app.velmevel.plugins.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.velmevel.plugins.Plugin;
import app.velmevel.plugins.PluginsController;

import com.dalrobex.messenger.plugins.ui.components.InstallPluginBottomSheet;

import java.io.IOException;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// The sheet that shows a plugin file from a message and installs it into the plugins folder.
public class InstallPluginSheet extends InstallPluginBottomSheet {

    public InstallPluginSheet(Context context, PluginInstallParams params, Plugin plugin) {
        super(context, false);
        this.params = params;
        // This is checked once, here; an install of the same id done elsewhere while the sheet is
        // open does not change it.
        isUpdate = PluginsController.getInstance().plugins.containsKey(plugin.id);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(AndroidUtilities.dp(21), AndroidUtilities.dp(18), AndroidUtilities.dp(21), AndroidUtilities.dp(12));
        TextView nameView = new TextView(context);
        nameView.setText(plugin.getName());
        nameView.setTypeface(Typeface.DEFAULT_BOLD);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        layout.addView(nameView);
        TextView infoView = new TextView(context);
        // The version and author are joined by a middle dot, and the description goes on its own
        // line. A missing field drops out with its separator, so a plugin with none of them leaves
        // this view empty.
        StringBuilder info = new StringBuilder();
        if (plugin.version != null) {
            info.append(LocaleController.formatString(R.string.PluginVersion, plugin.version));
        }
        if (plugin.author != null) {
            info.append(info.length() > 0 ? " · " : "").append(plugin.author);
        }
        if (plugin.description != null) {
            info.append(info.length() > 0 ? "\n" : "").append(plugin.description);
        }
        infoView.setText(info);
        infoView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        infoView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
        layout.addView(infoView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 16));

        // bottomContainer and button are fields of the base sheet, and the button passes clicks to
        // onInstallClick.
        bottomContainer = new LinearLayout(context);
        TextView buttonView = new TextView(context);
        buttonView.setGravity(Gravity.CENTER);
        buttonView.setTypeface(Typeface.DEFAULT_BOLD);
        buttonView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        buttonView.setTextColor(0xffffffff);
        buttonView.setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault));
        buttonView.setOnClickListener(v -> onInstallClick());
        button = buttonView;
        bottomContainer.addView(button, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        layout.addView(bottomContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // This sets the label before the sheet is shown: the update text for an installed id, the
        // install text otherwise.
        applyButtonState(isUpdate);
        setCustomView(layout);
    }

    @Override
    public void applyButtonState(boolean update) {
        ((TextView) button).setText(LocaleController.getString(update ? R.string.PluginUpdate : R.string.PluginInstall));
    }

    @Override
    public void performInstall() {
        int text;
        try {
            // The file is read again here, so it is checked a second time before it replaces an
            // installed copy.
            PluginsController.getInstance().installPlugin(params.toFile());
            text = isUpdate ? R.string.PluginUpdated : R.string.PluginInstalled;
        } catch (IOException e) {
            FileLog.e(e);
            text = R.string.PluginInstallFailed;
        }
        Toast.makeText(getContext(), LocaleController.getString(text), Toast.LENGTH_SHORT).show();
        // The sheet closes after success and failure alike.
        dismiss();
    }

    public static boolean isPluginFile(MessageObject message) {
        // A message counts as a plugin file by the ending of its document's name alone; the
        // contents are checked only when the file is read.
        String name = message.messageOwner.media != null ? FileLoader.getDocumentFileName(message.messageOwner.media.document) : null;
        return name != null && name.endsWith(PluginsController.EXTENSION);
    }

    // Downloads the message's plugin file, then shows the sheet for it.
    public static void open(BaseFragment fragment, MessageObject message) {
        FileLoader.getInstance(UserConfig.selectedAccount).loadFile(message.messageOwner, file -> {
            PluginInstallParams params = PluginInstallParams.of(message);
            // Nothing is shown when the download gave no file, the message yields no install
            // parameters, or the fragment no longer has an activity.
            if (file == null || params == null || fragment.getParentActivity() == null) {
                return;
            }
            Plugin plugin;
            try {
                // Parsing before the sheet is built means a bad file ends in a failure toast
                // instead of a sheet.
                plugin = Plugin.read(params.toFile());
            } catch (IOException e) {
                FileLog.e(e);
                Toast.makeText(fragment.getParentActivity(), LocaleController.getString(R.string.PluginInstallFailed), Toast.LENGTH_SHORT).show();
                return;
            }
            fragment.showDialog(new InstallPluginSheet(fragment.getParentActivity(), params, plugin));
        });
    }
}
