/*
 * Turns log calls, issues and device key-values into tasks for a file-backed persistence handler
 * and a network sender, and manages the logging session around them. The constructor starts a
 * background thread that sets up persistence and fetches the device status. Until that thread sets
 * ready, logs and issues wait in a capped in-memory buffer. A startup timer later drains that
 * buffer, creates temp entries and triggers uploads, and a second timer refreshes the device
 * status. The deviceStatus, ready and forceSend fields are shared between caller threads, the init
 * thread and the timer callbacks, and decide whether anything is sent.
 */
package com.bugfender.sdk.logging;

import android.util.Log;

import com.bugfender.config.BuildConfig;
import com.bugfender.sdk.internal.logging.error.Failure;
import com.bugfender.sdk.internal.logging.platform.device.DeviceInfoProvider;
import com.bugfender.sdk.internal.logging.platform.settings.Settings;
import com.bugfender.sdk.internal.logging.function.Supplier;
import com.bugfender.sdk.internal.logging.model.AppInfo;
import com.bugfender.sdk.internal.logging.model.AppKey;
import com.bugfender.sdk.internal.logging.model.DeviceInfo;
import com.bugfender.sdk.internal.logging.model.DeviceStatus;
import com.bugfender.sdk.internal.logging.model.Issue;
import com.bugfender.sdk.internal.logging.model.KeyValueEntry;
import com.bugfender.sdk.internal.logging.model.LogEntry;
import com.bugfender.sdk.internal.logging.model.SessionInfo;
import com.bugfender.sdk.internal.logging.resources.Resources;
import com.bugfender.sdk.internal.logging.config.Config;
import com.bugfender.sdk.internal.logging.task.Task;
import com.bugfender.sdk.internal.logging.task.handler.FileTaskHandler;
import com.bugfender.sdk.internal.logging.task.handler.NetworkSender;
import com.bugfender.sdk.internal.logging.task.handler.TaskHandler;
import com.bugfender.sdk.internal.logging.timer.DefaultTimer;
import com.bugfender.sdk.internal.logging.timer.Timer;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LogManager {

    /**
     * Keys into the map built by getCallerInfo and read by createLogEntry.
     */
    private static final int KEY_METHOD = 0;
    private static final int KEY_FILE = 1;
    private static final int KEY_LINE = 2;

    private static final String TAG = "Bugfender SDK";

    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes; storageSize starts here until setMaxStorageSize changes
     * it.
     */
    public static final long MIN_STORAGE_SIZE = 5 * 1024 * 1024;
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, used when setMaxStorageSize receives 0.
     */
    public static final long DEFAULT_MAX_STORAGE_SIZE = 50 * 1024 * 1024;

    /**
     * Stays null until the init thread or refreshDeviceStatus assigns it, so readers must allow
     * for null.
     */
    private DeviceStatus deviceStatus;

    private final String appKey;
    /**
     * Set only from the persistence init result. It gates the storage check and the upload of old
     * information.
     */
    private boolean initialized = false;
    /**
     * Set once the init thread has its results, even if initialization returned false. From then
     * on dispatchTask sends tasks straight to persistence instead of buffering them.
     */
    private boolean ready = false;
    private boolean forceSend = false;
    private long storageSize = MIN_STORAGE_SIZE;

    private final TaskHandler.Sender sender;

    private final TaskHandler persistence;

    private final Timer startupTimer;
    private final Timer periodicTimer;

    private final DeviceInfoProvider deviceInfo;

    /**
     * A CopyOnWriteArrayList, so flushPendingTasks can remove items while its iterator walks an
     * unchanging snapshot.
     */
    private List<Task> pendingTasks;

    private final Settings settings;

    /**
     * Takes the source location from a stack walk. Date and timeMillis come from one clock read,
     * so they always agree. If no caller is found, the line falls back to the "0" default, which
     * Integer.valueOf turns into 0.
     */
    private LogEntry createLogEntry(LogEntry.Level level, String tag, String message) {
        Map<Integer, String> callerInfo = getCallerInfo();
        Date currentDate = new Date(System.currentTimeMillis());
        return new LogEntry.Builder()
                .setTag(tag)
                .setMessage(message)
                .setMethodName(callerInfo.get(KEY_METHOD))
                .setDate(currentDate)
                .setTimeMillis(currentDate.getTime())
                .setFileName(callerInfo.get(KEY_FILE))
                .setLevel(level.getCode())
                .setLine(Integer.valueOf(callerInfo.get(KEY_LINE)))
                .build();
    }

    private SessionInfo createSessionInfo(String appKey, long timeMillis) {
        return new SessionInfo.Builder()
                .setTimestamp(timeMillis)
                .setAppInfo(new AppInfo(
                        new AppKey(appKey),
                        deviceInfo.getPlatform(),
                        deviceInfo.getOsVersion())
                )
                .setModel(deviceInfo.getModel())
                .setDeviceInfo(createDeviceInfo())
                .setLanguage(deviceInfo.getLanguage())
                .setBrand(deviceInfo.getBrand())
                .setManufacturer(deviceInfo.getManufacturer())
                .setLocale(deviceInfo.getLocale())
                .setScreenSize(deviceInfo.getScreenSize())
                .setTotalStorage(deviceInfo.getTotalStorage())
                .setTotalRam(deviceInfo.getTotalRam())
                .setCountry(deviceInfo.getCountry())
                .setDate(new Date())
                .build();
    }

    /**
     * Builds the handlers and timers first, because startSession is called last and uses all of
     * them.
     */
    public LogManager(String appKey, Config config,
                      Resources resources,
                      Supplier<String> tokenSupplier,
                      Settings settings,
                      DeviceInfoProvider deviceInfo) {

        this.appKey = appKey;
        this.settings = settings;
        this.deviceInfo = deviceInfo;

        this.persistence = new FileTaskHandler(config);
        this.sender = new NetworkSender(resources, config, tokenSupplier);

        this.startupTimer = new DefaultTimer();
        this.periodicTimer = new DefaultTimer();

        this.pendingTasks = new CopyOnWriteArrayList<>();

        this.startSession(appKey);
    }

    private Task toAppendTask(LogEntry logEntry) {
        Task.Payload payload = new Task.Payload<LogEntry>(logEntry);
        return new Task<>(Task.Type.APPEND_LOG_ENTRY, payload);
    }

    /**
     * Runs on its own thread so the constructor does not block on persistence setup or the device
     * status wait of up to 60 seconds.
     */
    private void initialize(final SessionInfo sessionInfo) {
        Thread initThread = new Thread(new Runnable() {
            @Override
            public void run() {
                final Future<Boolean> future = submitInitialize(sessionInfo);
                try {
                    initialized = future.get();
                    try {
                        Future<DeviceStatus> status = requestDeviceStatus();
                        // If the device status does not arrive within 60 seconds, the request fails
                        // or the wait is interrupted, the default status is used.
                        deviceStatus = status.get(60, TimeUnit.SECONDS);
                    } catch (TimeoutException | InterruptedException | ExecutionException e) {
                        deviceStatus = DeviceStatus.DEFAULT;
                    }

                    // Only logs a notice when the server reports a larger SDK version number than
                    // this build's version code.
                    if (BuildConfig.VERSION_CODE < deviceStatus.getLatestSdkVersion()) {
                        Log.d(TAG, "There's a new Bugfender SDK version. Please check bugfender.com.");
                    }
                    // Set before the storage check and the upload, so tasks dispatched from now on
                    // are no longer buffered.
                    ready = true;
                    if (initialized) {
                        checkStorageSize();
                        if (settings.isEnabled() && deviceStatus.isSendEnabled()) {
                            sendOldInformation();
                        }
                    }
                } catch (InterruptedException | ExecutionException e) {
                    // An ExecutionException from the persistence future lands here and leaves ready
                    // false. Tasks then keep buffering up to the 500 cap.
                    e.printStackTrace();
                }
            }
        });
        initThread.start();
    }

    /**
     * When the buffer holds more than 500 tasks, the whole buffer is dropped, not just the oldest
     * entry. For example, the 501st add empties it.
     */
    private void dispatchTask(Task task) {
        if (!ready) {
            pendingTasks.add(task);
            if (pendingTasks.size() > 500) {
                pendingTasks.clear();
            }
        } else {
            // Drains older buffered tasks before handling this one, so persistence receives tasks
            // in call order.
            if (pendingTasks.size() > 0) {
                flushPendingTasks();
            }
            persistence.handle(task);
        }
    }

    private Future<Boolean> submitInitialize(SessionInfo sessionInfo) {
        Task.Payload payload = new Task.Payload<>(sessionInfo);
        Task task = new Task<>(Task.Type.INITIALIZE_PERSISTENCE, payload);
        return persistence.handle(task);
    }

    /**
     * The init thread and both timers start independently, so runStartupTasks may fire before
     * ready or deviceStatus are set.
     */
    private void startSession(String appKey) {
        initialize(createSessionInfo(appKey, System.currentTimeMillis()));
        startupTimer.setListener(new Timer.Listener() {
            @Override
            public void onTimeout() {
                runStartupTasks();
            }
        });
        startupTimer.start();

        periodicTimer.setListener(new Timer.Listener() {
            @Override
            public void onTimeout() {
                refreshDeviceStatus();
            }
        });
        // Passes 5 minutes as 300,000 ms.
        periodicTimer.start(TimeUnit.MINUTES.toMillis(5));
    }

    /**
     * Called by the startup timer. It flushes the buffer only once ready, and creates the temp log
     * and issue entries before any send.
     */
    private void runStartupTasks() {
        if (ready && pendingTasks.size() > 0) {
            flushPendingTasks();
        }
        createTempLogsEntry();
        createTempIssue();

        // A status still null because the init thread has not finished counts as sending not
        // allowed.
        boolean sendAllowed = deviceStatus != null && deviceStatus.isSendEnabled();
        boolean sendEnabled = settings.isEnabled();

        // Equivalent to sendEnabled && (sendAllowed || forceSend). When sending is off, only the
        // storage limit is checked.
        if ((sendEnabled && sendAllowed) || (sendEnabled && forceSend)) {
            sendLogs();
            sendOldInformation();
        } else {
            checkStorageSize();
        }

        // Issues and device key-values depend only on the settings flag, not on the server status
        // or forceSend.
        if (sendEnabled) {
            sendIssues();
            sendAllDeviceKeyValues();
        }
    }

    /**
     * Callback form of the status request. A failure keeps the last known status and falls back to
     * DEFAULT only when none exists yet.
     */
    private void refreshDeviceStatus() {
        Task.Payload payload = new Task.Payload<>(createDeviceInfo());
        Task task = new Task<>(Task.Type.DEVICE_STATUS, payload);
        sender.send(task, new ResultCallback<DeviceStatus>() {
            @Override
            public void onSuccess(DeviceStatus result) {
                deviceStatus = new DeviceStatus.Builder(result).build();
            }

            @Override
            public void onFailure(Failure<?> error) {
                if (deviceStatus == null) {
                    deviceStatus = DeviceStatus.DEFAULT;
                }
            }
        });
    }

    /**
     * Future form, used by the init thread, which waits on it with a timeout.
     */
    private Future<DeviceStatus> requestDeviceStatus() {
        Task.Payload payload = new Task.Payload<>(createDeviceInfo());
        Task task = new Task<>(Task.Type.DEVICE_STATUS, payload);
        return sender.send(task);
    }

    private Future<Boolean> sendOldInformation() {
        Task task = new Task<>(Task.Type.SEND_OLD_INFORMATION, new Task.Payload<>(appKey));
        return sender.send(task);
    }

    private void sendIssues() {
        Task task = new Task<>(Task.Type.SEND_ISSUES, new Task.Payload<>(appKey));
        sender.send(task);
    }

    private void sendLogs() {
        Task task = new Task<>(Task.Type.SEND_LOGS, Task.Payload.EMPTY);
        sender.send(task);
    }

    private void flushPendingTasks() {
        for (Task task : pendingTasks) {
            persistence.handle(task);
            pendingTasks.remove(task);
        }
    }

    private void checkStorageSize() {
        // Sends the current storageSize, so a later setMaxStorageSize call takes effect only at
        // the next check.
        Task.Payload payload = new Task.Payload(storageSize);
        Task task = new Task<Long>(Task.Type.CHECK_MAX_STORAGE_SIZE, payload);
        sender.send(task);
    }

    private void createTempIssue() {
        Task task = new Task<>(Task.Type.CREATE_TEMP_ISSUE, Task.Payload.EMPTY);
        persistence.handle(task);
    }

    private void createTempLogsEntry() {
        Task task = new Task<>(Task.Type.CREATE_TEMP_LOGS_ENTRY, Task.Payload.EMPTY);
        persistence.handle(task);
    }

    /**
     * Device info goes with the task so the sender can identify the device whose values are sent.
     */
    private void sendAllDeviceKeyValues() {
        Task task = new Task<>(Task.Type.SEND_ALL_DEVICE_KEY_VALUE, Task.Payload.EMPTY);
        sender.send(task, createDeviceInfo());
    }

    private DeviceInfo createDeviceInfo() {
        return new DeviceInfo(
                deviceInfo.getDeviceId(),
                deviceInfo.getSerialNumber(),
                deviceInfo.getInstallId(),
                appKey
        );
    }

    // Finds the first d/e/w logging frame and takes the caller two frames above it.
    private Map<Integer, String> getCallerInfo() {
        final Map<Integer, String> callerInfoMap = new HashMap<>(3);
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        final StackTraceElement currentElement;

        callerInfoMap.put(KEY_METHOD, "");
        callerInfoMap.put(KEY_FILE, "");
        callerInfoMap.put(KEY_LINE, String.valueOf(0));

        // Example: frames [getStackTrace, getCallerInfo, createLogEntry, logDebug, d, X, Y] match
        // "d" at i=4. That picks index 6, Y. The method name is matched regardless of letter case.
        for (int i = 0; i < trace.length; i++) {
            StackTraceElement element = trace[i];
            if (element.getMethodName().equalsIgnoreCase("d") ||
                    element.getMethodName().equalsIgnoreCase("e") ||
                    element.getMethodName().equalsIgnoreCase("w")) {
                int index = i + 2;
                // Takes a fresh stack trace from the same method, so it has the same depth as
                // trace.
                currentElement = Thread.currentThread().getStackTrace()[index];
                if (currentElement.getFileName() != null) {
                    // Calls coming through that file record only the method "logcat". File and
                    // line keep their empty and 0 defaults.
                    if (currentElement.getFileName().equalsIgnoreCase("LogcatLoggingManager.java")) {
                        callerInfoMap.put(KEY_METHOD, "logcat");
                    } else {
                        callerInfoMap.put(KEY_METHOD, currentElement.getMethodName());
                        callerInfoMap.put(KEY_FILE, currentElement.getFileName());
                        callerInfoMap.put(KEY_LINE, String.valueOf(currentElement.getLineNumber()));
                    }
                }
                // Only the first matching frame counts. With no match, or with a null file name,
                // all three defaults are returned.
                break;
            }
        }
        return callerInfoMap;
    }

    /**
     * Overrides the server's send flag to true in the shared status. runStartupTasks then allows
     * sending until a status refresh replaces it.
     */
    private void forceSync() {
        deviceStatus = new DeviceStatus.Builder(deviceStatus).setSendEnabled(true).build();
        createTempEntries();
        sendLogs();
        sendIssues();
    }

    private void createTempEntries() {
        createTempLogsEntry();
        createTempIssue();
    }

    /**
     * Does nothing when sending is disabled in settings.
     */
    public void resume() {
        if (settings.isEnabled()) {
            forceSync();
        }
    }

    /**
     * Uses the location the caller supplies, with no stack walk. Date and timeMillis come from two
     * separate clock reads here.
     */
    public void logRaw(int line, String methodName, String fileName, LogEntry.Level level, String tag, String message) {
        LogEntry entry = new LogEntry.Builder()
                .setTag(tag)
                .setMessage(message)
                .setMethodName(methodName)
                .setDate(new Date())
                .setTimeMillis(System.currentTimeMillis())
                .setFileName(fileName)
                .setLevel(level.getCode())
                .setLine(line)
                .build();
        dispatchTask(toAppendTask(entry));
    }

    public void setMaxStorageSize(long newSize) {
        // Only 0 maps to the 50 MiB default. Any other value, including one below
        // MIN_STORAGE_SIZE, is stored as given.
        storageSize = newSize == 0 ? DEFAULT_MAX_STORAGE_SIZE : newSize;
    }

    /**
     * Goes straight to the sender, so it is neither buffered nor held back until ready.
     */
    public <T> void setDeviceKeyValue(KeyValueEntry<T> entry) {
        Task.Payload payload = new Task.Payload<>(entry);
        Task task = new Task<>(Task.Type.SET_DEVICE_KEY_VALUE, payload);
        sender.send(task);
    }

    public void removeDeviceKeyValue(String key) {
        Task.Payload payload = new Task.Payload(key);
        Task task = new Task<String>(Task.Type.REMOVE_DEVICE_KEY_VALUE, payload);
        sender.send(task, createDeviceInfo());
    }

    public void logDebug(String tag, String message) {
        LogEntry entry = createLogEntry(LogEntry.Level.D, tag, message);
        dispatchTask(toAppendTask(entry));
    }

    /**
     * Setting false only stores the flag. Setting true also syncs at once when settings allow it.
     */
    public void setForceSend(boolean flag) {
        forceSend = flag;
        if (forceSend && settings.isEnabled()) {
            forceSync();
        }
    }

    public String getDeviceId() {
        return deviceInfo.getDeviceId();
    }

    public void logWarning(String tag, String message) {
        LogEntry entry = createLogEntry(LogEntry.Level.W, tag, message);
        dispatchTask(toAppendTask(entry));
    }

    public void logError(String tag, String message) {
        LogEntry entry = createLogEntry(LogEntry.Level.E, tag, message);
        dispatchTask(toAppendTask(entry));
    }

    /**
     * Issues go through dispatchTask, so they are buffered and capped like log entries until
     * ready.
     */
    public void reportIssue(String title, String description) {
        Issue issue = new Issue();
        issue.setTitle(title);
        issue.setDescription(description);
        Task.Payload payload = new Task.Payload<>(issue);
        dispatchTask(new Task<>(Task.Type.APPEND_ISSUE, payload));
    }

}
