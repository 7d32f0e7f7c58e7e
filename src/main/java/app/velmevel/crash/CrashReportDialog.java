/*
 * Shows the previous run's crash trace once per process, in a dialog. showIfPending takes the
 * trace from CrashLog and schedules show on the UI thread 400 ms later. show optionally places a
 * watchdog startup notice above a scrollable, selectable monospace trace. The Copy button puts the
 * trace on the clipboard and shows a confirmation bulletin.
 */
package app.velmevel.crash;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.velmevel.plugins.PluginsWatchdog;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.LaunchActivity;

/**
 * Shows the pending {@link CrashLog} trace to the user on the next launch.
 * A startup notice from {@link PluginsWatchdog}, if there is one, is shown
 * above the trace.
 */
public abstract class CrashReportDialog {

	/**
	 * Set once the dialog has been scheduled, so it is shown at most once per process.
	 */
	public static boolean shown;

	public static void showIfPending(@Nullable Activity activity) {
		if (shown || activity == null || activity.isFinishing()) {
			return;
		}

		// take deletes the stored file as it reads it, so after this call the trace exists only in
		// this local variable.
		var trace = CrashLog.take();
		if (TextUtils.isEmpty(trace)) {
			// Returns without setting shown, so a later call with no trace does not block a later
			// real report.
			return;
		}

		// Set before the delayed task runs, so calls made during the 400 ms wait do not schedule a
		// second dialog.
		shown = true;
		// Show after a short delay.
		AndroidUtilities.runOnUIThread(() -> show(activity, trace), 400);
	}

	public static void show(@NonNull Activity activity, @NonNull String trace) {
		// Checked again because the activity may finish during the delay. In that case nothing is
		// shown, and the trace was already taken from disk.
		if (activity.isFinishing()) {
			return;
		}

		var traceView = new TextView(activity);
		traceView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		traceView.setTypeface(AndroidUtilities.mono());
		traceView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
		traceView.setText(trace);
		// Lets the user select part of the trace instead of only copying all of it.
		traceView.setTextIsSelectable(true);
		traceView.setPadding(AndroidUtilities.dp(22), AndroidUtilities.dp(4), AndroidUtilities.dp(22), AndroidUtilities.dp(4));

		var scroll = new ScrollView(activity);
		scroll.addView(traceView, LayoutHelper.createFrame(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		var content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);

		var notice = PluginsWatchdog.consumeStartupNotice();
		// The notice view is added only for a non-empty notice. It is added before the scroll
		// view, so it appears above the trace.
		if (!TextUtils.isEmpty(notice)) {
			var noticeView = new TextView(activity);
			noticeView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
			noticeView.setTextColor(Theme.getColor(Theme.key_dialogTextBlack));
			noticeView.setText(notice);
			noticeView.setPadding(AndroidUtilities.dp(24), AndroidUtilities.dp(4), AndroidUtilities.dp(24), AndroidUtilities.dp(12));
			content.addView(noticeView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
		}
		// The scroll area is fixed at 40% of the screen height, converted from pixels to dp. For
		// example, 2400 px at density 3 gives 2400 * 0.4 / 3 = 320.
		content.addView(scroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, (int) (AndroidUtilities.displaySize.y * 0.4f / AndroidUtilities.density)));

		new AlertDialog.Builder(activity)
				.setTitle(LocaleController.getString(R.string.OECrashTitle))
				.setView(content)
				.setPositiveButton(LocaleController.getString(R.string.Copy), (dialog, which) -> {
					copy(activity, trace);
					dialog.dismiss();
				})
				.setNegativeButton(LocaleController.getString(R.string.Close), (dialog, which) -> dialog.dismiss())
				.show();
	}

	public static void copy(@NonNull Context context, @NonNull String trace) {
		try {
			var clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// A null clipboard service copies nothing, but the bulletin below is still shown.
			if (clipboard != null) {
				clipboard.setPrimaryClip(ClipData.newPlainText("velmevel crash", trace));
			}
		} catch (Throwable ignored) {
			// Any exception while copying returns here, so no bulletin appears.
			return;
		}
		// The bulletin needs a fragment to attach to, so it is skipped when there is none.
		if (LaunchActivity.getLastFragment() != null) {
			BulletinFactory.of(LaunchActivity.getLastFragment())
					.createCopyBulletin(LocaleController.getString(R.string.TextCopied))
					.show();
		}
	}
}
