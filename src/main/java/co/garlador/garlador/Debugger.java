/*
 * Collects diagnostics for the SDK through one shared instance. It buffers recent warning and
 * debug lines, keeps a per-thread stack of timed actions sampled at configurable rates, and builds
 * reports for caught throwables. Instrumentation calls push a TimedAction, or null when the call
 * is not sampled, onto the calling thread's stack. Tag calls annotate the top of that stack, and
 * ending an action pops it into a bounded queue that debugData drains together with device
 * information. Error reports carry device, disk, heap and trace data and go to a DataSink; if no
 * sink is attached yet, the latest report is held until setDataSink. Sampling rates persist in
 * shared preferences and are reloaded by init.
 */
package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.io.File;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.ThreadLocalRandom;

class Debugger {
    /**
     * Used for sampling only below API 24 (N); newer devices draw from ThreadLocalRandom instead.
     */
    private static final Random random = new Random();
    /**
     * Guards sink and pendingDebugData together, so a report stored while no sink exists cannot
     * slip past attachSink.
     */
    private final Object lock = new Object();
    /**
     * In debug mode, debug lines are recorded, most instrument calls capture every action, and
     * finished actions are logged. It is volatile so every thread sees setEnabled's latest value.
     */
    private static volatile boolean enabled = false;
    static final Debugger instance = new Debugger();
    /**
     * Set by init; while it is null the payload has no "package" entry.
     */
    private static String packageName;

    /**
     * Stays null if init has not run or if the package manager reports no installer; it is put
     * into the payload as is.
     */
    @Nullable
    private static String installerPackage;
    /**
     * Volatile so submitDebugMessage can read it without taking the lock.
     */
    private volatile DataSink sink;
    /**
     * Holds only the latest report made before a sink existed; a newer report replaces an older
     * one.
     */
    private Map<String, Object> pendingDebugData;

    public static void init(@NonNull Context context) {
        try {
            // Rates load first, so a failure in the package lookups below still leaves the
            // persisted rates in use.
            instance.loadRates(context);
            packageName = context.getPackageName();

            PackageManager packageManager = context.getPackageManager();
            installerPackage = packageManager.getInstallerPackageName(packageName);
        } catch (RuntimeException e) {
            reportThrowable(e);
        }
    }

    /**
     * A missing key reads as 0, which means no actions are sampled at that level until a rate is
     * stored.
     */
    private void loadRates(@NonNull Context context) {
        SharedPreferences prefs = ComponentFactory.getInstance(context).getPreferences();
        instrumentationRate = prefs.getInt("Debugger.instrumentationRate", 0);
        hfInstrumentationRate = prefs.getInt("Debugger.hfInstrumentationRate", 0);
        lfInstrumentationRate = prefs.getInt("Debugger.lfInstrumentationRate", 0);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Debugger.enabled = enabled;
        // The flag is also passed to native code, so both sides agree on debug mode.
        JNI.getBridge().setDebug(enabled);
    }

    public static void logWarn(String text, Object... args) {
        instance.recordWarn(text, args);
    }

    /**
     * Warnings are recorded whether or not debug mode is on. If android.util.Log throws a
     * RuntimeException, the line goes to standard output instead. The timestamped copy then joins
     * logQueue, so it appears in later reports as logTrace.
     */
    void recordWarn(String text, Object... args) {
        String message = formatMessage(text, args);

        try {
            Log.w("Garlador", message);
        } catch (RuntimeException e) {
            System.out.println(message);
        }

        synchronized (logQueue) {
            logQueue.add(withTimestamp(message));
        }
    }

    public static void logWarnFormatted(@NonNull String text, Object... args) {
        instance.writeWarn(text, args);
    }

    /**
     * Unlike recordWarn, this has no standard-output fallback and does not add the line to
     * logTrace.
     */
    void writeWarn(@NonNull String text, Object... args) {
        Log.w("Garlador", formatMessage(text, args));
    }

    static void setDataSink(DataSink sink) {
        instance.attachSink(sink);
    }

    /**
     * Taking the lock pairs with handleUncaught, so a pending report is delivered exactly once and
     * then cleared. The sink must be non-null when a report is pending, because onResult is called
     * on it.
     */
    void attachSink(DataSink sink) {
        synchronized (lock) {
            this.sink = sink;
            if (pendingDebugData != null) {
                sink.onResult(pendingDebugData);
                pendingDebugData = null;
            }
        }
    }

    static void setInstrumentationRate(int rate) {
        instance.storeInstrumentationRate(rate);
    }

    /**
     * The preference is written only when the value changes, and apply() commits it
     * asynchronously. The field is set even if the write throws, so the new rate applies to this
     * process either way.
     */
    void storeInstrumentationRate(int rate) {
        try {
            if (instrumentationRate != rate) {
                ComponentFactory.getInstance().getPreferences().edit().
                        putInt("Debugger.instrumentationRate", rate).apply();
            }
        } catch (RuntimeException e) {
            reportThrowable(e);
        }
        instrumentationRate = rate;
    }

    static void setHfInstrumentationRate(int rate) {
        instance.storeHfRate(rate);
    }

    /**
     * Same pattern as storeInstrumentationRate, for the high-frequency key.
     */
    private void storeHfRate(int rate) {
        try {
            if (hfInstrumentationRate != rate) {
                ComponentFactory.getInstance().getPreferences().edit().
                        putInt("Debugger.hfInstrumentationRate", rate).apply();
            }
        } catch (RuntimeException e) {
            reportThrowable(e);
        }
        hfInstrumentationRate = rate;
    }

    static void setLfInstrumentationRate(int rate) {
        instance.storeLfRate(rate);
    }

    /**
     * Same pattern as storeInstrumentationRate, for the low-frequency key.
     */
    private void storeLfRate(int rate) {
        try {
            if (lfInstrumentationRate != rate) {
                ComponentFactory.getInstance().getPreferences().edit().
                        putInt("Debugger.lfInstrumentationRate", rate).apply();
            }
        } catch (RuntimeException e) {
            reportThrowable(e);
        }
        lfInstrumentationRate = rate;
    }

    public static void logDebug(String text) {
        instance.recordDebug(text);
    }

    void recordDebug(String text) {
        if (!enabled) {
            return;
        }

        // %.4096s cuts the text to at most 4096 characters and puts the thread name in front of
        // it.
        String message = String.format("Thread %s: %.4096s", currentThreadName(), text);

        logDebugTag("Garlador", message);

        synchronized (logQueue) {
            logQueue.add(withTimestamp(message));
        }
    }

    public static void logDebugFormatted(String format, Object... args) {
        instance.recordDebugFormatted(format, args);
    }

    void recordDebugFormatted(String format, Object... args) {
        // The check comes before formatting, so disabled debug calls do no formatting work.
        if (!enabled) {
            return;
        }

        recordDebug(formatMessage(format, args));
    }

    private static String formatMessage(String text, Object... args) {
        // With no arguments the text is returned as is, so a literal % sign passes through. A bad
        // format is reported and the raw text is returned instead.
        if (args == null || args.length <= 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            reportThrowable(e);
            return text;
        }
    }

    /**
     * Both queues are built with capacity 50 and feed logTrace and callTrace. Each is locked on
     * itself whenever it is written or copied.
     */
    private final BoundedQueue<String> logQueue = new BoundedQueue<>(50);
    private final BoundedQueue<String> callQueue = new BoundedQueue<>(50);

    /**
     * The line is logged under its own tag without a timestamp. It is queued with raw epoch
     * milliseconds and a space in front, not the seconds.millis form that logQueue uses.
     */
    void logAction(@NonNull TimedAction action) {
        StringBuilder builder = new StringBuilder(75);
        builder.append("Thread ").append(action.threadName).append(": ");
        action.appendTo(builder);

        logDebugTag("GarladorCanonical", builder.toString());

        prependTimestamp(builder);
        String message = builder.toString();

        synchronized (callQueue) {
            callQueue.add(message);
        }
    }

    private static void logDebugTag(String tag, String message) {
        try {
            Log.d(tag, message);
        } catch (RuntimeException e) {
            System.out.println(message);
        }
    }

    /**
     * Walks the cause chain, writing each throwable's toString and its frames, with "Caused by: "
     * before every cause. Suppressed exceptions are not included.
     */
    static String stackTraceOf(Throwable throwable) {
        StringBuilder builder = new StringBuilder(throwable.toString() + "\n");
        StackTraceElement[] elements = throwable.getStackTrace();

        for (StackTraceElement e: elements) {
            builder.append("\t at ").append(e.toString()).append("\n");
        }

        while (throwable.getCause() != null) {
            throwable = throwable.getCause();

            builder.append("Caused by: ").append(throwable.toString()).append("\n");

            elements = throwable.getStackTrace();

            for (StackTraceElement e: elements) {
                builder.append("\t at ").append(e.toString()).append("\n");
            }
        }

        return builder.toString();
    }

    private static String currentThreadName() {
        return Thread.currentThread().getName();
    }


    static void logException(@NonNull String context, @NonNull Exception e) {
        // The new exception carries the context, the original class name and the message. It keeps
        // the original cause and frames, but the original exception itself is not in its chain.
        Exception reported = new Exception(
                formatMessage("%s: %s: %s", context,
                        e.getClass().getName(), e.getMessage()),
                e.getCause());
        reported.setStackTrace(e.getStackTrace());

        reportThrowable(reported);
    }

    static void reportThrowable(Throwable t) {
        instance.handleUncaught(t, Thread.currentThread());
    }

    /**
     * For a throwable seen on another thread; reportThrowable passes the current thread instead.
     */
    static void reportUncaught(Throwable t, Thread thread) {
        instance.handleUncaught(t, thread);
    }

    void handleUncaught(Throwable t, Thread thread) {
        // The warning also enters logTrace, so the payload built below already contains it.
        // submitError tags the calling thread's open action, not the one belonging to the thread
        // argument.
        logWarn("Caught RuntimeException in thread %s: %s", thread.getName(), stackTraceOf(t));
        submitError(t);
        Map<String, Object> debugData = new HashMap<>();
        debugData.put("text", "Uncaught RuntimeException");

        // The payload is built outside the lock; only the sink check and the delivery run under
        // it.
        Map<String, Object> data = buildDebugPayload();
        data.put("stacktrace", stackTraceOf(t));
        data.put("thread", thread.getName());
        debugData.put("data", data);

        // Checked under the lock that attachSink takes, so data stored here is always flushed.
        synchronized (lock) {
            if (sink == null) {
                logDebug("Not configured for connectivity yet, storing debug data for later");
                pendingDebugData = debugData;
            } else {
                sink.onResult(debugData);
            }
        }

        if (t instanceof WrappedException) {
            // Wrapped exceptions are passed on to the caller after being reported
            throw (WrappedException)t;
        }
    }

    static void submitThrowable(Throwable t) {
        instance.submitError(t);
    }

    void submitError(Throwable t) {
        // Both tags go to the innermost captured action on the calling thread; if none is open
        // they are dropped.
        putString("error", t.getClass().getName());
        putString("errorMessage", t.getMessage());
    }

    static void submitDebugText(String text) {
        instance.submitDebugMessage(text);
    }

    void submitDebugMessage(String text) {
        // Unlike handleUncaught, nothing is kept for later when no sink is attached; the text is
        // discarded after the warning.
        if (sink == null) {
            logWarn(
                    "Not submitting debug data since the SDK hasn't been configured yet, " +
                            "make sure you call Garlador.start() before calling submitDebugData");
            return;
        }

        Map<String, Object> debugData = new HashMap<>();
        debugData.put("text", text);
        debugData.put("data", buildDebugPayload());
        sink.onResult(debugData);
    }

    @NonNull
    synchronized List<TimedAction> drainActions() {
        // Synchronized on this, the same monitor finishAction holds while adding, so no action is
        // added in the middle of a drain.
        List<TimedAction> actions = new ArrayList<>(actionQueue.size());

        while (!actionQueue.isEmpty()) {
            actions.add(actionQueue.pop());
        }

        return actions;
    }

    @Nullable
    static Map<String, Object> debugData() {
        return instance.buildContextPayload();
    }

    @Nullable
    Map<String, Object> buildContextPayload() {
        // Draining empties the queue, so each finished action is returned by at most one call;
        // null means nothing finished since the last call.
        List<TimedAction> actions = drainActions();

        if (actions.isEmpty()) {
            return null;
        }

        Map<String, Object> payload = new HashMap<>();

        Map<String, Object> context = buildDeviceInfo();
        payload.put("context", context);
        payload.put("data", actions);

        return payload;
    }

    /**
     * The keys are hardware, os, vendor, platform, the constant sdkVersion, and, when known,
     * cpuFlags and abi.
     */
    private Map<String, Object> buildDeviceInfo() {
        Map<String, Object> result = new HashMap<>();

        result.put("hardware", Build.MODEL);

        String os = Build.VERSION.RELEASE;
        result.put("os", os);

        String vendor = Build.MANUFACTURER;
        result.put("vendor", vendor);
        result.put("platform", "Android");
        result.put("sdkVersion", "5.0.4");

        // Native CPU flags are fetched once and cached, including a null result, so later calls do
        // not go through JNI again.
        if (!cpuFlagsLoaded) {
            cpuFlags = JNI.getBridge().getCpuFlags();
            cpuFlagsLoaded = true;
        }

        if (cpuFlags != null) {
            result.put("cpuFlags", cpuFlags);
        }

        String abi = primaryAbi();

        if (abi != null) {
            result.put("abi", abi);
        }

        // On big-endian devices the flag is tagged on the calling thread's open action rather than
        // put into this map.
        if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
            tagBoolean("bigEndian", true);
        }

        return result;
    }

    @Nullable
    @SuppressWarnings("deprecation")
    private String primaryAbi() {
        // From API 21 the first supported ABI is the preferred one; the result is null only if
        // that array is empty. Older devices use CPU_ABI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
        } else {
            return Build.CPU_ABI;
        }
    }

    private Map<String, Object> buildDebugPayload() {
        Map<String, Object> data = buildDeviceInfo();

        synchronized (callQueue) {
            // Each trace is copied into an array under its queue's lock, so lines logged later do
            // not change this report.
            data.put("callTrace", callQueue.toArray());
        }

        synchronized (logQueue) {
            data.put("logTrace", logQueue.toArray());
        }

        if (packageName != null) {
            data.put("package", packageName);
        }

        // StatFs byte getters need API 18, so older devices send no diskProperties.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            data.put("diskProperties", buildDiskProperties());
        }

        data.put("installer", installerPackage);
        data.put("availableHeapSpace", availableHeap());

        return data;
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Map<String, Long> buildDiskProperties() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        Map<String, Long> result = new HashMap<>();
        result.put("free", stat.getAvailableBytes());
        result.put("capacity", stat.getTotalBytes());

        Context context = null;
        Garlador garlador = Garlador.getInstance();

        if (garlador != null) {
            context = garlador.getContext();
        }

        if (context == null) {
            return result;
        }

        long storageSize = 0L;
        File filesDir = context.getFilesDir();

        File media = new File(filesDir, "Garlador");
        storageSize += FileUtils.totalSize(media);

        File retries = new File(filesDir, "Garlador-Retry");
        storageSize += FileUtils.totalSize(retries);

        File uploads = new File(filesDir, "Garlador-Upload");
        storageSize += FileUtils.totalSize(uploads);

        // shared_prefs sits beside files in the app's data directory, so it is reached through the
        // parent of filesDir.
        File dataDir = filesDir.getParentFile();
        File prefDir = new File(dataDir, "shared_prefs");
        File[] prefFiles = prefDir.listFiles();

        // listFiles returns null when the directory is missing or unreadable; then no preference
        // sizes are added.
        if (prefFiles != null) {
            for (File file : prefFiles) {
                String name = file.getName();

                if (name.contains("garlador")) {
                    storageSize += file.length();
                }
            }
        }

        result.put("garlador", storageSize);

        return result;
    }

    /**
     * Result is max heap minus the heap in use. For example, max 256 MB, total 64 MB and free 16
     * MB give 48 MB in use and 208 MB available.
     */
    private static long availableHeap() {
        Runtime runtime = Runtime.getRuntime();
        long inUseHeap = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - inUseHeap;
    }

    /**
     * Writes whole seconds, a dot, then the millisecond part padded to three digits. A remainder
     * of 7 becomes ".007" and 45 becomes ".045". The extra 15 characters of capacity leave room
     * for this prefix.
     */
    private static String withTimestamp(String message) {
        long milliseconds = System.currentTimeMillis();

        StringBuilder timestampedMessage = new StringBuilder(message.length() + 15);
        timestampedMessage.append(milliseconds / 1000).append(".");
        long fraction = milliseconds % 1000;

        if (fraction < 10) {
            timestampedMessage.append("00");
        } else if (fraction < 100) {
            timestampedMessage.append("0");
        }

        timestampedMessage.append(fraction).append(" ").append(message);
        return timestampedMessage.toString();
    }

    private static void prependTimestamp(StringBuilder message) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        message.insert(0, timestamp);
        // The space is inserted at the timestamp's length, right after its digits and before the
        // message.
        message.insert(timestamp.length(), " ");
    }

    @AnyThread
    static void instrumentMedium(@NonNull String name) {
        int rate;
        if (enabled) {
            rate = 1;
        } else {
            rate = instance.instrumentationRate;
        }
        instance.pushInstrumentation(name, rate, "medium");
    }

    @AnyThread
    static void instrumentWithRate(@NonNull String name, int rate) {
        int actualRate;
        if (enabled) {
            actualRate = 1;
        } else {
            actualRate = rate;
        }
        instance.pushInstrumentation(name, actualRate, "medium");
    }

    @AnyThread
    static void instrumentHigh(@NonNull String name) {
        instance.pushInstrumentation(name, instance.hfInstrumentationRate, "high");
    }

    @AnyThread
    static void instrumentLow(@NonNull String name) {
        int rate;
        if (enabled) {
            rate = 1;
        } else {
            rate = instance.lfInstrumentationRate;
        }
        instance.pushInstrumentation(name, rate, "low");
    }

    @AnyThread
    static void instrumentHighRate(@NonNull String name) {
        int rate;
        if (enabled) {
            rate = 1;
        } else {
            rate = instance.hfInstrumentationRate;
        }
        instance.pushInstrumentation(name, rate, "high");
    }

    /**
     * Every action pushes onto the thread's stack and must be balanced by endInstrumentation on
     * the same thread. An uncaptured one pushes null, which its end pops without recording.
     */
    @AnyThread
    void pushInstrumentation(@NonNull String name, int rate, @NonNull String priority) {
        // With rate 4, nextInt(4) returns 0 to 3 and the action is captured only on 0, about one
        // call in four. A negative rate reaches nextInt, which throws IllegalArgumentException.
        if (rate == 0) {
            actionStack.get().push(null);
            return;
        }

        boolean shouldCapture;
        if (rate == 1) {
            shouldCapture = true;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                shouldCapture = ThreadLocalRandom.current().nextInt(rate) == 0;
            } else {
                shouldCapture = random.nextInt(rate) == 0;
            }
        }

        if (!shouldCapture) {
            actionStack.get().push(null);
            return;
        }

        TimedAction action = new TimedAction(name, priority);
        Stack<TimedAction> stack = actionStack.get();

        // Depth 8 counts null placeholders too. Reaching it reports a StackOverflowError without
        // throwing it, clears the stack and then pushes the new action. The end calls for the
        // discarded outer actions later find an empty stack and return null.
        if (stack.size() >= 8) {
            action.fields.put("instrumentation-error", "overflow");

            StackOverflowError e =
                    new StackOverflowError("Instrumenting action caused overflow: " + name);

            handleUncaught(e, Thread.currentThread());
            stack.removeAllElements();
        }

        stack.push(action);
        action.fields.put("instrumentationRate", rate);

        if (enabled) {
            action.fields.put("debug", true);
        }

    }

    @Nullable
    static TimedAction currentAction() {
        Stack<TimedAction> stack = instance.actionStack.get();
        if (stack.empty()) {
            return null;
        } else {
            return stack.peek();
        }
    }

    @AnyThread
    static void endInstrumentation() {
        instance.finishAction();
    }

    @AnyThread
    @Nullable
    TimedAction finishAction() {
        Stack<TimedAction> stack = actionStack.get();

        if (stack.isEmpty()) {
            return null;
        }

        TimedAction action = stack.pop();
        if (action == null) {
            return null;
        }
        action.finish();

        if (enabled) {
            logAction(action);
        }

        action.fields.put("date", FileUtils.formatDate(new Date(HawkSigner.getAdjustedTimeMs())));

        synchronized (this) {
            actionQueue.add(action);
        }

        return action;
    }

    /**
     * Times the innermost open action on this thread from the given System.nanoTime() value
     * instead of from when it was opened.
     */
    @AnyThread
    static void setStartTime(long startNanos) {
        // If the top of the stack is a placeholder, currentAction returns null and nothing
        // changes.
        TimedAction action = currentAction();
        if (action != null) {
            action.startNanos = startNanos;
        }
    }

    @AnyThread
    static void recordQueueWait(long startNano) {
        recordElapsedMs("queueWaitMs", startNano);
    }

    @AnyThread
    static void recordElapsedMs(@NonNull String name, long startNano) {
        long endNano = System.nanoTime();
        // Nanoseconds are divided by 1,000,000 to get milliseconds; for example, 2,500,000 ns is
        // tagged as 2.5.
        tagDouble(name, (float)(endNano - startNano) / 1000000f);
    }

    @AnyThread
    static void tagString(@NonNull String name, String value) {
        instance.putString(name, value);
    }

    @AnyThread
    static void tagInt(@NonNull String name, int value) {
        instance.putInt(name, value);
    }

    @AnyThread
    static void tagLong(@NonNull String name, long value) {
        instance.putLong(name, value);
    }

    @AnyThread
    static void tagDouble(@NonNull String name, double value) {
        instance.putDouble(name, value);
    }

    @AnyThread
    static void tagBoolean(@NonNull String name, boolean value) {
        instance.putBoolean(name, value);
    }

    @AnyThread
    static void tagObject(@NonNull String name, Object value) {
        instance.putObject(name, value);
    }

    @AnyThread
    static void tagValue(@NonNull String name, FieldWriter value) {
        instance.putValue(name, value);
    }

    /**
     * One stack of open actions per thread; the tag and instrument calls only ever see the calling
     * thread's stack.
     */
    private final ThreadLocal<Stack<TimedAction>> actionStack = new TraceStackLocal(this);
    private final BoundedQueue<TimedAction> actionQueue = new BoundedQueue<>(50);

    /**
     * Volatile so instrumentation on any thread reads the latest rate that was set or loaded.
     */
    private volatile int instrumentationRate = 0;
    private volatile int hfInstrumentationRate = 0;
    private volatile int lfInstrumentationRate = 0;

    private String cpuFlags = null;
    /**
     * Tells "not fetched yet" apart from a fetched null in cpuFlags.
     */
    private boolean cpuFlagsLoaded = false;

    @AnyThread
    void putString(@NonNull String name, String value) {
        Stack<TimedAction> stack = actionStack.get();

        // Every put method uses this guard: nothing happens with no open action or with a
        // placeholder on top. Otherwise the key on the top action is overwritten.
        if (stack.isEmpty() || stack.peek() == null) {
            return;
        }

        TimedAction action = stack.peek();
        action.fields.put(name, value);
    }

    @AnyThread
    void putInt(@NonNull String name, int value) {
        Stack<TimedAction> stack = actionStack.get();

        if (stack.isEmpty() || stack.peek() == null) {
            return;
        }

        TimedAction action = stack.peek();
        action.fields.put(name, value);
    }

    @AnyThread
    void putLong(@NonNull String name, long value) {
        Stack<TimedAction> stack = actionStack.get();

        if (stack.isEmpty() || stack.peek() == null) {
            return;
        }

        TimedAction action = stack.peek();
        action.fields.put(name, value);
    }

    @AnyThread
    void putDouble(@NonNull String name, double value) {
        Stack<TimedAction> stack = actionStack.get();

        if (stack.isEmpty() || stack.peek() == null) {
            return;
        }

        TimedAction action = stack.peek();
        action.fields.put(name, value);
    }

    @AnyThread
    void putBoolean(@NonNull String name, boolean value) {
        Stack<TimedAction> stack = actionStack.get();

        if (stack.isEmpty() || stack.peek() == null) {
            return;
        }

        TimedAction action = stack.peek();
        action.fields.put(name, value);
    }

    @AnyThread
    void putObject(@NonNull String name, Object value) {
        Stack<TimedAction> stack = actionStack.get();

        if (stack.isEmpty() || stack.peek() == null) {
            return;
        }

        TimedAction action = stack.peek();

        if (value == null) {
            action.fields.put(name, null);
        } else {
            // Stores toString(), so the field holds the value as it was when tagged; null stays
            // null.
            action.fields.put(name, value.toString());
        }
    }

    @AnyThread
    void putValue(@NonNull String name, FieldWriter value) {
        Stack<TimedAction> stack = actionStack.get();

        if (stack.isEmpty() || stack.peek() == null) {
            return;
        }

        TimedAction action = stack.peek();
        // Stores the FieldWriter itself rather than a string.
        action.fields.put(name, value);
    }
}
