package app.velmevel.settings;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import app.velmevel.player.PlayerColors;
import app.velmevel.player.PlayerMiniView;
import app.velmevel.player.PlayerStyle;
import app.velmevel.player.PlayerStyleEditor;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Settings page holding the player style editor in a scroll view; the editor is tinted with the
 * player's colours, from the theme or from the sample cover as the style says.
 */
public class PlayerStyleActivity extends BaseFragment {

    public PlayerStyleEditor editor;

    @Override
    public View createView(Context context) {
        setUpActionBar(LocaleController.getString(R.string.OEPlayerStyleTitle));

        ScrollView scrollView = new ScrollView(context);
        scrollView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        editor = new PlayerStyleEditor(context, colors(), () -> editor.setColors(colors()));
        scrollView.addView(editor, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        fragmentView = scrollView;
        return fragmentView;
    }

    // Settings may have changed elsewhere while this page was away.
    @Override
    public void onResume() {
        super.onResume();
        if (editor != null) {
            editor.refresh();
        }
    }

    public static PlayerColors colors() {
        int seed = PlayerStyle.themeColors() ? Theme.getColor(Theme.key_actionBarDefault) : PlayerMiniView.PREVIEW_COVER;
        return new PlayerColors(seed, Theme.getColor(Theme.key_windowBackgroundWhite), Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
    }
}
