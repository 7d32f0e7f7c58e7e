/*
 * Shows the bot privacy options held in GeneralConfig: a routing switch, an always-ask switch and
 * a row for the account bots use. fillItems reads every value from the config on each build, so
 * onClick only writes the new value and rebuilds. The account row's text comes from
 * BotAccountRouter.configuredAccount, where a negative number means no account is set and a prompt
 * to select one is shown. Choosing an account stores that account's client user id in
 * botPrivacyUserId.
 */
package app.velmevel.privacy;

import android.view.View;

import java.util.ArrayList;

import app.velmevel.general.GeneralConfig;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

// The bot privacy settings: routing on, always ask, and the account bots are opened with.
public class BotPrivacyActivity extends UniversalFragment {

    private static final int ID_ENABLED = 1;
    private static final int ID_ALWAYS_ASK = 2;
    private static final int ID_ACCOUNT = 3;

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.OEBotPrivacy);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asCheck(ID_ENABLED, LocaleController.getString(R.string.OEBotPrivacyEnable)).setChecked(GeneralConfig.botPrivacyEnabled.Bool()));
        items.add(UItem.asCheck(ID_ALWAYS_ASK, LocaleController.getString(R.string.OEBotPrivacyAlwaysAsk)).setChecked(GeneralConfig.botPrivacyAlwaysAsk.Bool()));
        // A negative index, such as -1, means none is configured; the row then shows the select
        // prompt instead of a name.
        int account = BotAccountRouter.configuredAccount();
        items.add(UItem.asButton(ID_ACCOUNT, LocaleController.getString(R.string.OEBotPrivacyAccount), account < 0 ? LocaleController.getString(R.string.OEBotPrivacySelect) : BotAccountRouter.accountName(account)));
        items.add(UItem.asShadow(LocaleController.getString(R.string.OEBotPrivacyInfo)));
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
        if (item.id == ID_ENABLED) {
            GeneralConfig.botPrivacyEnabled.setConfigBool(!GeneralConfig.botPrivacyEnabled.Bool());
        } else if (item.id == ID_ALWAYS_ASK) {
            GeneralConfig.botPrivacyAlwaysAsk.setConfigBool(!GeneralConfig.botPrivacyAlwaysAsk.Bool());
        } else if (item.id == ID_ACCOUNT) {
            // The picker answers later, so the rebuild happens inside its callback; the early
            // return skips the rebuild below, which would only redraw the old value.
            BotAccountRouter.selectAccount(getParentActivity(), BotAccountRouter.accounts(), account -> {
                // What is saved is the chosen account's user id; the account index itself is not
                // stored.
                GeneralConfig.botPrivacyUserId.setConfigLong(UserConfig.getInstance(account).getClientUserId());
                listView.adapter.update(false);
            });
            return;
        }
        listView.adapter.update(false);
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
