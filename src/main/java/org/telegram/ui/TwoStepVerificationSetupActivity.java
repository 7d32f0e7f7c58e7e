/*
 * Shows a settings screen titled with the two-step verification string, holding a single shadow
 * row of its info text. Taps on rows do nothing, and a long press returns false so it is not
 * consumed. The constructor keeps the step and the current password state in public final fields
 * that callers can read; none of the shown methods read them.
 */
package org.telegram.ui;

import android.view.View;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;

// Plain stand-in for setting up two-step verification, the account's sign-in security, which is
// not rebuilt here (type: the step; password: the current state).
public class TwoStepVerificationSetupActivity extends UniversalFragment {

    public final int type;
    public final Object password;

    public TwoStepVerificationSetupActivity(int type, Object password) {
        this.type = type;
        this.password = password;
    }

    @Override
    public CharSequence getTitle() {
        return LocaleController.getString(R.string.TwoStepVerification);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        items.add(UItem.asShadow(LocaleController.getString(R.string.TwoStepVerificationInfo)));
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }
}
