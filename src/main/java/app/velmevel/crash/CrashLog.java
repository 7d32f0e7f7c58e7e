package app.velmevel.crash;

import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.velmevel.plugins.PluginsController;
import app.velmevel.plugins.xposed.XposedHooks;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.lsposed.hiddenapibypass.HiddenApiBypass;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.UserConfig;
import org.telegram.ui.LaunchActivity;

import tw.nekomimi.nekogram.utils.AndroidUtil;

/**
 * Stores the last crash trace in {@code filesDir} and, for out-of-memory
 * errors, a JSON summary that is reported to Crashlytics on the next start.
 */
public abstract class CrashLog {

	/**
	 * Classes whose live instance counts are added to out-of-memory reports.
	 */
	public static final String[] COUNTED_CLASSES = {
			"org.telegram.ui.ActionBar.BaseFragment",
			"org.telegram.ui.ChatActivity",
			"android.app.Dialog",
			"android.view.View",
			"org.telegram.ui.Cells.ChatMessageCell",
			"org.telegram.messenger.MessageObject",
			"org.telegram.tgnet.TLRPC$Message",
			"org.telegram.tgnet.TLObject",
			"java.lang.String",
			"org.telegram.messenger.ImageReceiver",
			"android.graphics.Bitmap",
			"android.text.StaticLayout",
			"org.telegram.ui.Components.RLottieDrawable",
			"org.telegram.ui.Components.AnimatedEmojiDrawable",
			"com.chaquo.python.PyObject",
			"java.lang.ref.FinalizerReference",
	};

	public static File file(Context context) {
		return new File(context.getFilesDir(), "last_crash.txt");
	}

	public static File outOfMemoryFile(Context context) {
		return new File(context.getFilesDir(), "last_oom.json");
	}

	/**
	 * @param thread    the thread the throwable came from, or null.
	 * @param throwable what it threw. No-op when it is null.
	 */
	public static void record(@Nullable Thread thread, @Nullable Throwable throwable) {
		// Nothing can be stored before the application context exists.
		var context = ApplicationLoader.applicationContext;
		if (context == null || throwable == null) {
			return;
		}

		// Declared outside the try so the summary is still saved when building or writing the
		// trace fails after the memory state was collected.
		JSONObject oom = null;
		try {
			var sw = new StringWriter();
			throwable.printStackTrace(new PrintWriter(sw));

			var trace = new StringBuilder();
			trace.append("velmevel 13.2.1 ()\n");

			trace.append("Android ").append(Build.VERSION.RELEASE)
					.append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");

			trace.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');

			trace.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())).append('\n');

			if (thread != null) {
				trace.append("thread: ").append(thread.getName()).append('\n');
			}

			// Memory state is only collected for out-of-memory crashes.
			if (isOutOfMemory(throwable)) {
				oom = new JSONObject();
				appendMemoryState(trace, oom);
			}

			trace.append('\n').append(sw);

			var dump = trace.toString();
			// Cap the stored trace at 64K chars.
			if (dump.length() > 64 * 1024) {
				dump = dump.substring(0, 64 * 1024);
			}

			write(file(context), dump);
		} catch (Throwable ignored) {
		}

		// Runs after the trace is written, so the trace is kept even if the summary fails.
		if (oom != null) {
			saveOutOfMemory(context, thread, throwable, oom);
		}
	}

	/**
	 * Returns true if the throwable or any of its causes is an OutOfMemoryError.
	 */
	public static boolean isOutOfMemory(@Nullable Throwable throwable) {
		for (var cur = throwable; cur != null; cur = cur.getCause()) {
			if (cur instanceof OutOfMemoryError) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Appends heap, uptime, plugin, account, screen, thread and hook state to
	 * the trace header and puts the same values into {@code oom}.
	 */
	public static void appendMemoryState(StringBuilder trace, JSONObject oom) {
		// Every source below has its own try, so one failing source does not drop the others.
		try {
			var runtime = Runtime.getRuntime();
			// Bytes to MB, truncated: 268435456 gives 256.
			var heap = (runtime.totalMemory() - runtime.freeMemory()) >> 20;
			var max = runtime.maxMemory() >> 20;
			var native_ = Debug.getNativeHeapAllocatedSize() >> 20;

			trace.append("heap: ").append(heap).append(" / ").append(max)
					.append(" MB, native: ").append(native_).append(" MB\n");
			oom.put("heap_mb", heap).put("heap_max_mb", max).put("native_mb", native_);

			// Minutes since process start. 125 prints as "2 h 5 min".
			var minutes = (SystemClock.elapsedRealtime() - android.os.Process.getStartElapsedRealtime()) / 60000L;
			trace.append("uptime: ").append(minutes / 60)
					.append(" h ").append(minutes % 60).append(" min\n");
			oom.put("uptime_min", minutes);
		} catch (Throwable ignored) {
		}

		try {
			var plugins = PluginsController.peekInstance();
			if (plugins != null) {
				var ids = new StringBuilder();
				var enabled = 0;
				var total = 0;
				for (var plugin : plugins.plugins.values()) {
					total++;
					if (plugin.isEnabled()) {
						enabled++;
						if (ids.length() > 0) ids.append(',');
						ids.append(plugin.getId());
					}
				}
				trace.append("plugins: ").append(enabled).append(" enabled / ").append(total);
				if (ids.length() > 0) trace.append(" (").append(ids).append(')');
				trace.append('\n');

				oom.put("plugins_enabled", enabled).put("plugins_total", total);
				// Capped at 1000 chars.
				oom.put("plugin_ids", ids.length() > 1000 ? ids.substring(0, 1000) : ids.toString());
			}
		} catch (Throwable ignored) {
		}

		try {
			var accounts = 0;
			var data = 0;
			// Only account slots 0 to 9 are scanned.
			for (int i = 0; i < 10; i++) {
				if (UserConfig.getInstance(i).isClientActivated()) {
					accounts++;
					data += MessagesController.getInstance(i).dialogs_dict.size();
				}
			}
			trace.append("accounts: ").append(accounts).append(", dialogs: ").append(data).append('\n');
			oom.put("accounts", accounts).put("dialogs", data);
		} catch (Throwable ignored) {
		}

		try {
			var activity = LaunchActivity.instance != null ?
					LaunchActivity.instance.getActionBarLayout() : null;
			if (activity != null) {
				var screens = activity.getFragmentStack().size();
				trace.append("screens: ").append(screens).append('\n');
				oom.put("screens", screens);
			}
		} catch (Throwable ignored) {
		}

		try {
			var threads = Thread.activeCount();
			var hooks = XposedHooks.activeHookCount();
			trace.append("threads: ").append(threads).append(", hooks: ").append(hooks).append('\n');
			oom.put("threads", threads).put("hooks", hooks);
		} catch (Throwable ignored) {
		}

		appendInstanceCounts(trace, oom);
	}

	/**
	 * Appends live instance counts of {@link #COUNTED_CLASSES} via
	 * {@code VMDebug.countInstancesOfClasses}.
	 */
	public static void appendInstanceCounts(StringBuilder trace, JSONObject oom) {
		try {
			var targets = new ArrayList<Class<?>>(COUNTED_CLASSES.length);
			for (var name : COUNTED_CLASSES) {
				try {
					targets.add(Class.forName(name));
				} catch (Throwable ignored) {
					// Classes that can't be loaded are skipped.
				}
			}

			// Holds only the classes that loaded, so counts[i] pairs with classes[i], not with
			// COUNTED_CLASSES[i].
			var classes = targets.toArray(new Class<?>[0]);

			var dbg = Class.forName("dalvik.system.VMDebug");
			// VMDebug is hidden API; from API 28 it is reached through HiddenApiBypass.
			Method count;
			if (Build.VERSION.SDK_INT >= 28) {
				count = HiddenApiBypass.getDeclaredMethod(dbg,
						"countInstancesOfClasses", Class[].class, boolean.class);
			} else {
				count = dbg.getDeclaredMethod(
						"countInstancesOfClasses", Class[].class, boolean.class);
			}

			// The true argument also counts instances of subclasses, so View includes every view
			// type.
			var counts = (long[]) count.invoke(null, classes, true);
			if (counts == null) return;

			trace.append("objects:");
			for (int i = 0; i < classes.length && i < counts.length; i++) {
				var name = classes[i].getName();
				// The name is cut after the last '.': "org.telegram.tgnet.TLRPC$Message" becomes
				// key "obj_TLRPC$Message".
				name = name.substring(name.lastIndexOf('.') + 1);
				trace.append(i == 0 ? " " : ", ").append(name).append(' ').append(counts[i]);
				oom.put("obj_" + name, counts[i]);
			}
			trace.append('\n');
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Writes the out-of-memory summary, with the message and top of the stack
	 * of the OutOfMemoryError in the chain, to {@link #outOfMemoryFile}.
	 */
	public static void saveOutOfMemory(@NonNull Context context, @Nullable Thread thread, @NonNull Throwable throwable, @NonNull JSONObject oom) {
		// Walks to the first OutOfMemoryError in the chain. If there is none, it ends on the root
		// cause.
		try {
			var cur = throwable;
			while (!(cur instanceof OutOfMemoryError) && cur.getCause() != null) {
				cur = cur.getCause();
			}

			var stack = new StringBuilder();
			for (var frame : cur.getStackTrace()) {
				var line = frame.toString();
				// The stack stays within 1000 chars including newlines and stops at the first
				// frame that does not fit.
				if (stack.length() + line.length() + 1 > 1000) break;
				stack.append(line).append('\n');
			}

			// A null message is stored as "null".
			var message = String.valueOf(cur.getMessage());
			oom.put("message", message.length() > 1000 ? message.substring(0, 1000) : message);
			oom.put("thread", thread != null ? thread.getName() : "");
			oom.put("version", "13.2.1 ()");
			// Seconds, not milliseconds.
			oom.put("time", System.currentTimeMillis() / 1000);
			oom.put("stack", stack.toString());

			write(outOfMemoryFile(context), oom.toString());
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Reports an out-of-memory summary saved by a previous run to Crashlytics
	 * (when enabled), then deletes it.
	 */
	public static void reportOutOfMemory() {
		var context = ApplicationLoader.applicationContext;
		if (context == null) return;

		var file = outOfMemoryFile(context);
		if (!file.exists()) return;

		// The file is deleted afterwards in every case, including when Crashlytics is off or the
		// JSON fails to parse, so a summary is handled once.
		try {
			var raw = read(file);
			if (raw != null && AndroidUtil.shouldEnableCrashlytics()) {
				var oom = new JSONObject(raw);

				var keys = new CustomKeysAndValues.Builder();
				var it = oom.keys();
				while (it.hasNext()) {
					var key = it.next();
					var value = oom.opt(key);
					// Numbers are sent as longs. Every key gets an "oom_" prefix.
					if (value instanceof Number) {
						keys.putLong("oom_" + key, ((Number) value).longValue());
					} else {
						keys.putString("oom_" + key, String.valueOf(value));
					}
				}

				// Synthetic error carrying the saved message with a fixed stack frame.
				var oomError = new OutOfMemoryError(oom.optString("message"));
				oomError.setStackTrace(new StackTraceElement[]{
						new StackTraceElement(CrashLog.class.getName(),
								"heapExhausted", "CrashLog.java", -1)});

				FirebaseCrashlytics.getInstance().recordException(oomError, keys.build());
			}
		} catch (Throwable ignored) {
		}

		file.delete();
	}

	/**
	 * Sets Crashlytics keys for whether hook frames are in the trace and which
	 * plugins are enabled.
	 */
	public static void putCrashlyticsKeys(@Nullable Throwable throwable) {
		try {
			FirebaseCrashlytics.getInstance().setCustomKey("hooked", AndroidUtil.hasHookFrames(throwable));
		} catch (Throwable ignored) {
		}

		try {
			var ids = new StringBuilder();
			var plugins = PluginsController.peekInstance();
			if (plugins != null) {
				for (var plugin : plugins.plugins.values()) {
					if (plugin.isEnabled()) {
						if (ids.length() > 0) ids.append(',');
						ids.append(plugin.getId());
					}
				}
			}
			if (ids.length() > 1000) ids.setLength(1000);
			FirebaseCrashlytics.getInstance().setCustomKey("plugins", ids.toString());
		} catch (Throwable ignored) {
		}
	}

	/**
	 * @return the pending crash trace, or null if there isn't one.
	 */
	@Nullable
	public static String take() {
		var context = ApplicationLoader.applicationContext;
		if (context == null) return null;

		var file = file(context);
		// An empty file counts as no crash.
		if (!file.exists() || file.length() == 0) return null;

		String trace;
		try {
			trace = read(file);
		} catch (Throwable ignored) {
			trace = null;
		}

		// Cleared even when reading failed, so a trace is offered at most once.
		clear();
		return trace;
	}

	public static void clear() {
		var context = ApplicationLoader.applicationContext;
		if (context == null) return;

		try {
			var file = file(context);
			if (file.exists()) file.delete();
		} catch (Throwable ignored) {
		}
	}

	public static String read(File file) throws IOException {
		// The trace is capped in chars, which may take more bytes, so the whole file is read. Zero
		// bytes gives null.
		try (var in = new FileInputStream(file)) {
			var bytes = kotlin.io.ByteStreamsKt.readBytes(in);
			if (bytes.length == 0) return null;
			return new String(bytes, StandardCharsets.UTF_8);
		}
	}

	public static void write(File file, String text) throws IOException {
		// Overwrites any earlier content.
		try (var writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(text);
			writer.flush();
		}
	}
}
