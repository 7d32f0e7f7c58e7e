package org.telegram.ui;

import android.view.View;

import java.util.ArrayList;

import app.velmevel.feed.FeedConfig;
import app.velmevel.feed.ui.FeedCategoryCell;
import app.velmevel.feed.ui.FeedCategoryEditActivity;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

// The account's feed categories, hidden ones too: a tap edits one, its eye hides or shows it.
public class FeedCategoriesActivity extends UniversalFragment {

    private static final int ID_NEW = -1;

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.FeedCategories);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        FeedConfig config = FeedConfig.getInstance(currentAccount);
        for (FeedConfig.Category category : config.getCategories()) {
            items.add(FeedCategoryCell.Factory.of(category.getId(), category, v -> {
                config.setCategoryHidden(category.getId(), !category.isHidden());
                listView.adapter.update(true);
            }));
        }
        items.add(UItem.asButton(ID_NEW, LocaleController.getString(R.string.FeedCategoryNew)));
        items.add(UItem.asShadow(LocaleController.getString(R.string.FeedCategoriesInfo)));
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == ID_NEW) {
            presentFragment(new FeedCategoryEditActivity(0, false));
        } else if (item.object instanceof FeedConfig.Category) {
            // A tap on the eye is the eye's own.
            View eye = view instanceof FeedCategoryCell ? ((FeedCategoryCell) view).visibilityView : null;
            if (eye != null && x >= eye.getLeft() && x < eye.getRight()) {
                return;
            }
            presentFragment(new FeedCategoryEditActivity(((FeedConfig.Category) item.object).getId(), false));
        }
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listView != null) {
            listView.adapter.update(true);
        }
    }
}
