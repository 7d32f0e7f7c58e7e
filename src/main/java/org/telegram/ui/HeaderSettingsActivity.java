/*
 * Settings screen for choosing the header done button's color style (accent or glass) and shape
 * (icon or text), with a live preview in this screen's own action bar. fillItems builds radio rows
 * whose checks come from the stored settings. onClick saves the picked value, rebuilds the preview
 * button and refreshes the list so the checks follow. A separate toggle only switches the preview
 * button's active state and is never saved.
 */
package org.telegram.ui;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.SimpleActionBarDoneButton;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.utils.settings.SharedSettings;

public class HeaderSettingsActivity extends UniversalFragment {

    @Override
    public View createView(Context context) {
        setHasOwnBackground(true);
        fragmentView = super.createView(context);

        listView.setSections();
        listView.setSectionsDrawBackground(true);

        // Runs only after the base view is built, because it uses simpleActionBar.
        createPreviewButton();

        return fragmentView;
    }

    // Recreates the done button so it reflects the current style and shape settings
    public final void createPreviewButton() {
        // Removing first keeps a single done button. The new one is made active or inactive
        // without animation, unlike the animated toggle in onClick.
        simpleActionBar.removeDoneButton();
        simpleActionBar.createDoneButton(
                1,
                LocaleController.getString(R.string.Save)
        ).setActive(previewHasChanges, false);
    }

    @Override
    public RecyclerListView getListViewForSimpleGlass() {
        return listView;
    }

    @Override
    public boolean useSimpleActionBar() {
        return true;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.HeaderSettings);
    }

    /**
     * Starts true, so the preview opens active. It lives only in this fragment and resets each
     * time the screen is created.
     */
    private boolean previewHasChanges = true;

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // Only the radio whose value equals the stored setting is checked. For example, a stored
        // GLASS checks id 10 and leaves 11 unchecked.
        SimpleActionBarDoneButton.Style currentStyle = SharedSettings.headerDoneButtonStyle.get();
        SimpleActionBarDoneButton.Shape currentShape = SharedSettings.headerDoneButtonShape.get();

        items.add(UItem.asHeader(LocaleController.getString(R.string.HeaderDoneButtonColor)));
        // The ids 10, 11, 20, 21 and 30 are what onClick branches on, so they must match there.
        items.add(UItem.asRadio(11, LocaleController.getString(R.string.HeaderDoneButtonColorAccent))
                .setChecked(currentStyle == SimpleActionBarDoneButton.Style.ACCENT)
        );
        items.add(UItem.asRadio(10, LocaleController.getString(R.string.HeaderDoneButtonColorGlass))
                .setChecked(currentStyle == SimpleActionBarDoneButton.Style.GLASS)
        );
        items.add(UItem.asShadow(LocaleController.getString(R.string.HeaderDoneButtonColorInfo)));

        items.add(UItem.asHeader(LocaleController.getString(R.string.HeaderDoneButtonShape)));
        items.add(UItem.asRadio(20, LocaleController.getString(R.string.HeaderDoneButtonShapeIcon))
                .setChecked(currentShape == SimpleActionBarDoneButton.Shape.ICON)
        );
        items.add(UItem.asRadio(21, LocaleController.getString(R.string.HeaderDoneButtonShapeText))
                .setChecked(currentShape == SimpleActionBarDoneButton.Shape.TEXT)
        );
        items.add(UItem.asShadow(null));

        items.add(UItem.asHeader(LocaleController.getString(R.string.HeaderDoneButtonPreview)));
        items.add(UItem.asCheck(30, LocaleController.getString(R.string.HeaderDoneButtonPreviewChanges))
                .setChecked(previewHasChanges)
        );
        items.add(UItem.asShadow(LocaleController.getString(R.string.HeaderDoneButtonPreviewInfo)));
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
        int id = item.id;
        // Id 10 maps to GLASS and 11 to ACCENT, even though the accent row is listed first.
        if (id == 10 || id == 11) {
            // Click Color
            SharedSettings.headerDoneButtonStyle.set(
                    id == 10 ? SimpleActionBarDoneButton.Style.GLASS : SimpleActionBarDoneButton.Style.ACCENT
            );
            createPreviewButton();
        } else if (id == 20 || id == 21) {
            // Click Shape
            SharedSettings.headerDoneButtonShape.set(
                    id == 21 ? SimpleActionBarDoneButton.Shape.TEXT : SimpleActionBarDoneButton.Shape.ICON
            );
            createPreviewButton();
        } else if (id == 30) {
            // The existing button is updated in place with animation, not rebuilt, since style and
            // shape are unchanged.
            previewHasChanges = !previewHasChanges;
            simpleActionBar.getDoneButton().setActive(previewHasChanges, true);
        } else {
            // Headers, shadows and any other ids return early, so there is no list refresh.
            return;
        }

        // Rebuilds the rows through fillItems, so the radio checks and the toggle reflect the new
        // values.
        listView.adapter.update(true);
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        // Long clicks are not consumed.
        return false;
    }
}
