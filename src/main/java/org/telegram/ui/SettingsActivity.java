/*
 * Shows a scrolling column of tappable rows, each opening another settings screen or, for the
 * startup folder, a chooser dialog. createView builds every row in order through addRow, which
 * appends to rowsLayout, so rowsLayout must exist before the first addRow. The scan row may ask
 * for the camera; the answer comes back through onRequestPermissionsResultFragment, which retries
 * the scan or explains the refusal.
 */
package org.telegram.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.velmevel.chats.StartupFolder;
import app.velmevel.privacy.BotPrivacyActivity;
import app.velmevel.settings.InlineResultsActivity;
import app.velmevel.settings.PlayerStyleActivity;
import com.dalrobex.messenger.plugins.ui.PluginsActivity;
import com.dalrobex.messenger.preferences.MasquePreferencesActivity;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// The settings list: one row per settings screen.
public class SettingsActivity extends BaseFragment {

    /**
     * Set in createView; addRow appends to it and would throw before then.
     */
    private LinearLayout rowsLayout;

    @Override
    public View createView(Context context) {
        setUpActionBar(LocaleController.getString(R.string.Settings));

        ScrollView scrollView = new ScrollView(context);
        // The gray shows through the 1 px gaps between the white rows, acting as dividers.
        scrollView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        rowsLayout = new LinearLayout(context);
        rowsLayout.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(rowsLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // Rows appear top to bottom in the order of these calls.
        addRow(LocaleController.getString(R.string.StartupFolder), this::showStartupFolderPicker);
        addRow(LocaleController.getString(R.string.OEBotPrivacy), () -> presentFragment(new BotPrivacyActivity()));
        addRow(LocaleController.getString(R.string.OEInlineTitle), () -> presentFragment(new InlineResultsActivity()));
        addRow(LocaleController.getString(R.string.OEPlayerStyleTitle), () -> presentFragment(new PlayerStyleActivity()));
        addRow(LocaleController.getString(R.string.Masque), () -> presentFragment(new MasquePreferencesActivity()));
        addRow(LocaleController.getString(R.string.Plugins), () -> presentFragment(new PluginsActivity()));
        addRow(LocaleController.getString(R.string.HeaderSettings), () -> presentFragment(new HeaderSettingsActivity()));
        addRow(LocaleController.getString(R.string.FeedCategories), () -> presentFragment(new FeedCategoriesActivity()));
        // The QR screen is opened with an empty arguments bundle.
        addRow(LocaleController.getString(R.string.MyQrCode), () -> presentFragment(new org.telegram.ui.QrShare.QrShareActivity(new android.os.Bundle())));
        addRow(LocaleController.getString(R.string.ScanQrCode), () -> org.telegram.ui.QrShare.QrShareActivity.openCameraScanActivity(this));
        addRow(LocaleController.getString(R.string.WalletTitle), () -> presentFragment(new org.telegram.ui.Wallet.WalletActivity()));
        fragmentView = scrollView;
        return fragmentView;
    }

    // The scan sheet asked for the camera: it opens once granted, else an alert says where to grant it.
    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes belong to other flows, and without a parent activity there is
        // nothing to open or to show an alert from.
        if (requestCode != CameraScanActivity.CAMERA_PERMISSION_REQUEST || getParentActivity() == null) return;
        // An empty result, as when the request is cancelled, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            org.telegram.ui.QrShare.QrShareActivity.openCameraScanActivity(this);
        } else {
            org.telegram.ui.QrShare.QrShareActivity.showNoCameraAlert(getParentActivity());
        }
    }

    // All chats, the last opened folder, or one of the account's folders.
    private void showStartupFolderPicker() {
        // The list is read once; the click handler maps indexes against this same list.
        ArrayList<MessagesController.DialogFilter> filters = MessagesController.getInstance(currentAccount).dialogFilters;
        ArrayList<CharSequence> names = new ArrayList<>();
        names.add(LocaleController.getString(R.string.FilterAllChats));
        names.add(LocaleController.getString(R.string.StartupFolderLast));
        for (MessagesController.DialogFilter filter : filters) {
            names.add(filter.name);
        }
        showDialog(new AlertDialog.Builder(getParentActivity())
                .setTitle(LocaleController.getString(R.string.StartupFolder))
                .setItems(names.toArray(new CharSequence[0]), (dialog, which) ->
                        StartupFolder.setMode(currentAccount, which == 0 ? StartupFolder.ALL : which == 1 ? StartupFolder.LAST : filters.get(which - 2).id))
                .create());
    }

    /**
     * Each row is a padded text view whose tap runs onClick; rows share one look and differ only
     * in label and action.
     */
    private void addRow(CharSequence text, Runnable onClick) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        row.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        row.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        row.setPadding(AndroidUtilities.dp(20), AndroidUtilities.dp(14), AndroidUtilities.dp(20), AndroidUtilities.dp(14));
        row.setOnClickListener(v -> onClick.run());
        LinearLayout.LayoutParams params = LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT);
        // A 1 px margin, not dp, keeps the divider one pixel thick on every screen density.
        params.bottomMargin = 1;
        rowsLayout.addView(row, params);
    }
}
