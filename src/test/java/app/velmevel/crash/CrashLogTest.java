/*
 * Tests the crash path. The default uncaught exception handler and CrashLog.record store a trace,
 * and the next start shows it in a dialog, sets Crashlytics keys and reports a saved out-of-memory
 * summary. CrashLog.take hands a stored trace back once, then returns null. The Crashlytics
 * instance here exposes customKeys, exceptions and exceptionKeys for the checks.
 */
package app.velmevel.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import app.velmevel.plugins.PluginsController;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.start.Start;
import org.telegram.ui.LaunchActivity;

@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    @Test
    public void aCrashIsShownOnTheNextStartAndCopied() {
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        // Cleared before the simulated restart so the dialog may appear again in this run.
        CrashReportDialog.shown = false;
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Start.settle(500);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(Start.find(dialog, "java.lang.IllegalStateException: boom"));
        Start.find(dialog, "Copy").performClick();
        ClipboardManager clipboard = (ClipboardManager) ApplicationLoader.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom"));
        // Showing the dialog used up the stored trace.
        assertNull(CrashLog.take());
    }

    @Test
    public void aCrashLeavesCrashlyticsTheHookAndPluginKeysAfterTheRestart() {
        PluginsController.getInstance().setPluginEnabled("reading_time", true);
        IllegalStateException crash = new IllegalStateException("hooked boom");
        // The one frame has a class name that AndroidUtil.hasHookFrames matches; after the restart
        // the hooked key is expected true.
        crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("de.robv.android.xposed.XposedBridge", "invokeHooked", null, 0)});
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // Turned off before the restart, so the plugins key must come from the state saved at
        // crash time, not the current one.
        PluginsController.getInstance().setPluginEnabled("reading_time", false);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Start.settle(500);
        assertEquals(true, FirebaseCrashlytics.getInstance().customKeys.get("hooked"));
        assertEquals("reading_time", FirebaseCrashlytics.getInstance().customKeys.get("plugins"));
    }

    @Test
    public void aLongNonAsciiTraceComesBackWhole() {
        // 40000 characters of two UTF-8 bytes each, 80000 bytes, must come back intact.
        String message = "ж".repeat(40000);
        CrashLog.record(null, new RuntimeException(message));
        String trace = CrashLog.take();
        assertTrue(trace.contains(message));
        assertNull(CrashLog.take());
    }

    @Test
    public void anOutOfMemorySummaryIsReportedOnceOnTheNextStart() {
        // The OutOfMemoryError is only the cause, yet the summary is still written to its file.
        CrashLog.record(Thread.currentThread(), new RuntimeException(new OutOfMemoryError("heap full")));
        assertTrue(CrashLog.take().contains("heap: "));
        assertTrue(CrashLog.outOfMemoryFile(ApplicationLoader.applicationContext).exists());
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        int sent = crashlytics.exceptions.size();
        CrashLog.reportOutOfMemory();
        assertEquals(sent + 1, crashlytics.exceptions.size());
        assertEquals("heap full", crashlytics.exceptions.get(sent).getMessage());
        Map<String, Object> keys = crashlytics.exceptionKeys.get(sent);
        assertEquals("heap full", keys.get("oom_message"));
        // The heap size is kept as a Long.
        assertTrue(keys.get("oom_heap_mb") instanceof Long);
        assertFalse(CrashLog.outOfMemoryFile(ApplicationLoader.applicationContext).exists());
        // The file was deleted by the first report, so this call sends nothing more.
        CrashLog.reportOutOfMemory();
        assertEquals(sent + 1, crashlytics.exceptions.size());
    }
}
