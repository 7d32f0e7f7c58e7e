/*
 * Shows a diagnostics screen for the Masque engine: status, version, transport mode, VPN
 * detection, an update notice, and a scrollable log with a copy button. Status and version come
 * from native calls run on a background queue. Their results are stored in fields and shown by
 * asking the adapter to rebuild its rows. Transport, VPN, update and log values are instead read
 * fresh each time fillItems runs. fillItems stores the adapter, and rebind does nothing until that
 * has happened. Taps re-run the native query, rebuild the rows, open an update link, or copy a
 * text report to the clipboard.
 */
package com.dalrobex.messenger.preferences;

import dev.masque.client.Engine;
import dev.masque.client.MasqueTransport;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.Utilities;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;

public class MasquePreferencesActivity extends BasePreferencesActivity {

    /**
     * Row ids that onClick compares against to choose an action, so each must stay distinct.
     */
    private static final int ID_STATUS    = 1;
    private static final int ID_VERSION   = 2;
    private static final int ID_TRANSPORT = 3;
    private static final int ID_VPN       = 4;
    private static final int ID_UPDATE    = 5;
    private static final int ID_COPY      = 6;

    /**
     * Set by fillItems and null before the first fill, so an earlier rebind call is a no-op.
     */
    private UniversalAdapter adapterRef;
    /**
     * Created once and reused on every rebuild, so each rebuild adds the same view instance.
     */
    private MasqueLogView logView;
    /**
     * Empty until the first refresh; fillItems treats empty the same as the loading text when it
     * builds the shadow text.
     */
    private String statusValue = "";
    private String versionValue = "";
    /**
     * Set and cleared only on the UI thread, and true while a native query is pending.
     */
    private boolean refreshing;

    @Override
    public android.view.View createView(android.content.Context context) {
        android.view.View view = super.createView(context);
        // Starts the first native query as soon as the view exists.
        refreshEngineInfo();
        return view;
    }

    private void refreshEngineInfo() {
        // Taps that arrive while a query is pending are ignored, so at most one background task
        // runs at a time.
        if (refreshing) return;
        refreshing = true;
        // The placeholder appears at once, and fillItems recognises this exact string and leaves
        // it out of the shadow text.
        statusValue = LocaleController.getString("Loading", org.telegram.messenger.R.string.Loading);
        rebind();

        // Keeps the native calls off the UI thread. Each call is wrapped on its own, so a failing
        // status query still lets the version be read, and any failure is logged and replaced by
        // the unavailable text.
        Utilities.globalQueue.postRunnable(() -> {
            String status;
            try {
                status = Engine.nativeStatus();
            } catch (Throwable e) {
                FileLog.e(e);
                status = LocaleController.getString("MasqueUnavailable", org.telegram.messenger.R.string.MasqueUnavailable);
            }
            String version;
            try {
                version = Engine.nativeVersion();
            } catch (Throwable e) {
                FileLog.e(e);
                version = LocaleController.getString("MasqueUnavailable", org.telegram.messenger.R.string.MasqueUnavailable);
            }
            final String finalStatus = status;
            final String finalVersion = version;
            // Results are written back on the UI thread, so fillItems never reads a half-updated
            // pair of values.
            AndroidUtilities.runOnUIThread(() -> {
                refreshing = false;
                statusValue = finalStatus;
                versionValue = finalVersion;
                rebind();
            });
        });
    }

    private void rebind() {
        UniversalAdapter a = adapterRef;
        if (a != null) a.update(true);
    }

    /**
     * Caps display values at 30 characters. A longer string keeps its first 29 characters plus an
     * ellipsis, so a 40-character status is shown as 30 characters. Null becomes empty.
     */
    private static String fitValue(String s) {
        if (s == null) return "";
        if (s.length() <= 30) return s;
        return s.substring(0, 29) + "\u2026";
    }

    /**
     * Checks run in priority order: engine down wins over direct fallback, which wins over the
     * tunnel case. Only the tunnel case formats the SOCKS endpoint into the text.
     */
    private String transportValue() {
        if (!MasqueTransport.isEngineUp()) {
            return LocaleController.getString("MasqueTransportDown", org.telegram.messenger.R.string.MasqueTransportDown);
        }
        if (MasqueTransport.isDirectFallback()) {
            return LocaleController.getString("MasqueTransportDirect", org.telegram.messenger.R.string.MasqueTransportDirect);
        }
        String endpoint = MasqueTransport.socksEndpoint();
        return LocaleController.formatString("MasqueTransportTunnel", org.telegram.messenger.R.string.MasqueTransportTunnel, endpoint);
    }

    private String vpnValue() {
        if (MasqueTransport.isVpnDetected()) {
            return LocaleController.getString("MasqueVpnYes", org.telegram.messenger.R.string.MasqueVpnYes);
        }
        return LocaleController.getString("MasqueVpnNo", org.telegram.messenger.R.string.MasqueVpnNo);
    }

    /**
     * A null notice means there is no update. The notice is trimmed here, which is why fillItems
     * adds this row without calling fitValue.
     */
    private String updateValue() {
        String v = MasqueTransport.updateShortNotice();
        if (v != null) return fitValue(v);
        return LocaleController.getString("MasqueUpdateNone", org.telegram.messenger.R.string.MasqueUpdateNone);
    }

    /**
     * Ends every log line with a newline. If the list is null or empty, or reading it throws, the
     * empty-log text is returned instead.
     */
    private String getLogText() {
        StringBuilder sb = new StringBuilder();
        try {
            java.util.List<String> ring = MasqueTransport.logLines();
            if (ring != null) {
                for (String l : ring) sb.append(l).append('\n');
            }
        } catch (Throwable e) {
            FileLog.e(e);
        }
        if (sb.length() == 0) {
            sb.append(LocaleController.getString("MasqueLogEmpty", org.telegram.messenger.R.string.MasqueLogEmpty));
        }
        return sb.toString();
    }

    /**
     * Builds the report as the title, then each label on its own line followed by its value, then
     * a blank line and the log. It uses the stored full status and version, not the 30-character
     * display forms. Any exception is logged and the toast is skipped.
     */
    private void copyDiagnostics() {
        try {
            String title = LocaleController.getString("Masque", org.telegram.messenger.R.string.Masque);
            String statusLabel = LocaleController.getString("MasqueStatus", org.telegram.messenger.R.string.MasqueStatus);
            String versionLabel = LocaleController.getString("MasqueVersion", org.telegram.messenger.R.string.MasqueVersion);
            String logLabel = LocaleController.getString("MasqueLog", org.telegram.messenger.R.string.MasqueLog);
            StringBuilder text = new StringBuilder();
            text.append(title).append('\n');
            text.append(statusLabel).append(":\n").append(statusValue).append('\n');
            text.append(versionLabel).append(":\n").append(versionValue).append('\n');
            text.append('\n').append(logLabel).append(":\n").append(getLogText());
            android.content.ClipboardManager clipboard =
                    (android.content.ClipboardManager) getParentActivity().getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Masque", text.toString()));
            android.widget.Toast.makeText(getParentActivity(), LocaleController.getString("MasqueCopied", org.telegram.messenger.R.string.MasqueCopied), android.widget.Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // Keeps the adapter so that rebind can trigger later rebuilds.
        adapterRef = adapter;

        items.add(UItem.asButton(ID_STATUS,
                LocaleController.getString("MasqueStatus", org.telegram.messenger.R.string.MasqueStatus),
                fitValue(statusValue)));
        items.add(UItem.asButton(ID_VERSION,
                LocaleController.getString("MasqueVersion", org.telegram.messenger.R.string.MasqueVersion),
                fitValue(versionValue)));
        items.add(UItem.asButton(ID_TRANSPORT,
                LocaleController.getString("MasqueTransport", org.telegram.messenger.R.string.MasqueTransport),
                fitValue(transportValue())));
        items.add(UItem.asButton(ID_VPN,
                LocaleController.getString("MasqueVpn", org.telegram.messenger.R.string.MasqueVpn),
                fitValue(vpnValue())));
        items.add(UItem.asButton(ID_UPDATE,
                LocaleController.getString("MasqueUpdateRow", org.telegram.messenger.R.string.MasqueUpdateRow),
                updateValue()));

        String hint = LocaleController.getString("MasqueStatusHint", org.telegram.messenger.R.string.MasqueStatusHint);
        String loading = LocaleController.getString("Loading", org.telegram.messenger.R.string.Loading);
        // The full status is shown under the hint only once a real result exists. Empty or loading
        // status gives the hint alone.
        String shadow = (statusValue.isEmpty() || statusValue.equals(loading)) ? hint : (hint + "\n\n" + statusValue);
        items.add(UItem.asShadow(shadow));

        items.add(UItem.asHeader(LocaleController.getString("MasqueLog", org.telegram.messenger.R.string.MasqueLog)));
        if (logView == null) {
            logView = new MasqueLogView(getContext());
        }
        // The log is fetched again on every rebuild, so any rebind, such as a transport tap, also
        // refreshes the log.
        logView.setLogText(getLogText());
        items.add(UItem.asCustom(logView));
        items.add(UItem.asButton(ID_COPY,
                LocaleController.getString("MasqueCopyLogs", org.telegram.messenger.R.string.MasqueCopyLogs)));
    }

    @Override
    public void onClick(UItem item, android.view.View view, int position, float x, float y) {
        if (item == null) return;
        int id = item.id;
        // Status and version taps re-run the native query. Transport and VPN taps only rebuild the
        // rows, because those values are read live in fillItems.
        if (id == ID_STATUS || id == ID_VERSION) {
            refreshEngineInfo();
        } else if (id == ID_TRANSPORT || id == ID_VPN) {
            rebind();
        } else if (id == ID_UPDATE) {
            // With a URL, the tap opens it and any launch failure is logged. Without one, the rows
            // are rebuilt so the notice is read again.
            String url = MasqueTransport.getUpdateUrl();
            if (url != null) {
                try {
                    getParentActivity().startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                            android.net.Uri.parse(url)));
                } catch (Exception e) {
                    FileLog.e(e);
                }
            } else {
                rebind();
            }
        } else if (id == ID_COPY) {
            copyDiagnostics();
        }
    }

    @Override
    public java.lang.String getTitle() {
        return LocaleController.getString("Masque", org.telegram.messenger.R.string.Masque);
    }

    /**
     * Shows the log in monospace inside a ScrollView. setFillViewport stretches the text to at
     * least the viewport height when the log is short.
     */
    public static class MasqueLogView extends android.widget.ScrollView {
        private final android.widget.TextView textView;

        public MasqueLogView(android.content.Context context) {
            super(context);
            setFillViewport(true);
            textView = new android.widget.TextView(context);
            textView.setTypeface(android.graphics.Typeface.MONOSPACE);
            textView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 13);
            textView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(10));
            addView(textView, new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT));
        }

        public void setLogText(String text) {
            // The colour is set again on every call, so a theme change shows up at the next
            // rebuild.
            textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            textView.setText(text);
        }
    }
}
