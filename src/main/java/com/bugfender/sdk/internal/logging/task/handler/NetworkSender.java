/*
 * Runs the sending tasks against the log server and the batch files on disk. Every task goes
 * through one single-thread executor, so tasks run in the order they were submitted, and a task
 * queued from inside another runs after it. Session folders and batches are ordered by name;
 * FileTaskHandler names both by zero-padded millis, so name order is time order. The device is
 * remembered in a volatile field once a task supplies it, and key-values are kept in memory so
 * they can be sent again.
 */
package com.bugfender.sdk.internal.logging.task.handler;

import com.bugfender.sdk.internal.logging.config.Config;
import com.bugfender.sdk.internal.logging.error.Failure;
import com.bugfender.sdk.internal.logging.function.Supplier;
import com.bugfender.sdk.internal.logging.model.DeviceInfo;
import com.bugfender.sdk.internal.logging.model.DeviceStatus;
import com.bugfender.sdk.internal.logging.model.KeyValueEntry;
import com.bugfender.sdk.internal.logging.resources.Resources;
import com.bugfender.sdk.internal.logging.task.Task;
import com.bugfender.sdk.logging.ResultCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Talks to the log server (JSON over HTTP, the token in the Authorization header) and sends the
 * batches FileTaskHandler closed under the Config's folder. Tasks run one at a time, in order, on
 * a daemon thread; a future fails with the IOException when the server cannot be reached or
 * refuses, and a batch is deleted only once the server took it.
 */
public class NetworkSender implements TaskHandler.Sender {

    /**
     * Applies separately to connecting and to each read, so any single wait fails after 15
     * seconds.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Resources resources;
    private final File folder;
    private final Supplier<String> tokenSupplier;
    /**
     * A daemon thread does not keep the JVM alive, so tasks still queued when the process exits
     * are not run.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Bugfender sender");
        thread.setDaemon(true);
        return thread;
    });

    // Key-values set in this session, sent again by SEND_ALL_DEVICE_KEY_VALUE, and by the first
    // DEVICE_STATUS when they were set before the device was known.
    private final Map<String, Object> keyValues = new ConcurrentHashMap<>();
    // The device the key-values belong to, known from the first task that names it.
    private volatile DeviceInfo device;

    public NetworkSender(Resources resources, Config config, Supplier<String> tokenSupplier) {
        this.resources = resources;
        this.folder = config.getFolder();
        this.tokenSupplier = tokenSupplier;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Future<T> send(final Task<?> task) {
        // An exception thrown by run reaches Future.get wrapped in an ExecutionException; the
        // result is a DeviceStatus for DEVICE_STATUS and a Boolean for the other types.
        return (Future<T>) executor.submit(() -> run(task));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void send(final Task<?> task, final ResultCallback<T> callback) {
        // Both callbacks run on the sender thread; onFailure receives the exception wrapped in a
        // Failure, while an exception thrown by onSuccess itself is not passed to onFailure.
        executor.execute(() -> {
            T result;
            try {
                result = (T) run(task);
            } catch (Exception e) {
                callback.onFailure(new Failure<>(e));
                return;
            }
            callback.onSuccess(result);
        });
    }

    @Override
    public <T> Future<T> send(Task<?> task, DeviceInfo deviceInfo) {
        // Set on the caller's thread before the task is queued, so the queued task and every task
        // queued after it see this device.
        device = deviceInfo;
        return send(task);
    }

    private Object run(Task<?> task) throws IOException, JSONException {
        switch (task.getType()) {
            case DEVICE_STATUS:
                if (device == null && !keyValues.isEmpty()) {
                    // Key-values set before any task named the device were only kept; they go next.
                    executor.submit(() -> sendKeyValues(new JSONObject(keyValues)));
                }
                // Set before the request is made, so the device stays known even when the status
                // request fails.
                device = (DeviceInfo) task.getValue();
                JSONObject status = post(Resources.DEVICE_STATUS, device.toJson());
                // Missing fields read as false and 0, and an empty reply parses to an empty
                // object, so that case gives the default status.
                return new DeviceStatus.Builder(DeviceStatus.DEFAULT)
                        .setSendEnabled(status.optBoolean("sendEnabled"))
                        .setLatestSdkVersion(status.optInt("latestSdkVersion"))
                        .build();
            case SEND_LOGS:
                // Only closed batches are sent, so the open logs file stays in place; the result
                // is false when no session folder exists.
                return sendBatches(currentSession(), FileTaskHandler.LOGS);
            case SEND_ISSUES:
                return sendBatches(currentSession(), FileTaskHandler.ISSUES);
            case SEND_OLD_INFORMATION:
                // Covers every session except the newest; the first failing request throws out of
                // the loop and leaves its batch, and all later ones, for another try.
                for (File session : oldSessions()) {
                    sendBatches(session, FileTaskHandler.LOGS);
                    sendBatches(session, FileTaskHandler.ISSUES);
                    String[] left = session.list();
                    // When the single remaining entry is session.json, both deletes succeed;
                    // File.delete fails on a folder that still holds anything, so such a folder is
                    // kept.
                    if (left != null && left.length == 1) {
                        new File(session, FileTaskHandler.SESSION_FILE).delete();
                        session.delete();
                    }
                }
                return true;
            case CHECK_MAX_STORAGE_SIZE:
                // The value is the byte limit as a Long, and the result tells whether the stored
                // data now fits within it.
                return trimStorage((Long) task.getValue());
            case SET_DEVICE_KEY_VALUE:
                KeyValueEntry<?> entry = (KeyValueEntry<?>) task.getValue();
                // Stored before anything else, so the value can be sent again later even when the
                // device is unknown now or the request fails; ConcurrentHashMap rejects a null key
                // or value with a NullPointerException, which fails the task.
                keyValues.put(entry.getKey(), entry.getValue());
                // Without a known device nothing is posted and the result is false; the value then
                // waits for the first DEVICE_STATUS or for SEND_ALL_DEVICE_KEY_VALUE.
                return device != null && sendKeyValues(new JSONObject().put(entry.getKey(), entry.getValue()));
            case REMOVE_DEVICE_KEY_VALUE:
                String key = (String) task.getValue();
                // Removed locally before the request, so a later resend of all key-values leaves
                // it out even when this request fails.
                keyValues.remove(key);
                post(Resources.KEY_VALUES_REMOVE, new JSONObject()
                        .put("device", device.toJson())
                        .put("keys", new JSONArray().put(key)));
                return true;
            case SEND_ALL_DEVICE_KEY_VALUE:
                // Posts the whole map in one request, built from the entries present at this
                // moment.
                return sendKeyValues(new JSONObject(keyValues));
            default:
                throw new IllegalArgumentException("Not a sending task: " + task.getType());
        }
    }

    private boolean sendKeyValues(JSONObject values) throws IOException, JSONException {
        // The body has the device under "device" and the values under "values"; success means post
        // returned without throwing.
        post(Resources.KEY_VALUES, new JSONObject().put("device", device.toJson()).put("values", values));
        return true;
    }

    private boolean sendBatches(File session, String kind) throws IOException, JSONException {
        if (session == null) {
            return false;
        }
        // Read once per call and sent unchanged as "session" with every batch of this kind.
        JSONObject sessionInfo = new JSONObject(read(new File(session, FileTaskHandler.SESSION_FILE)));
        for (File batch : batches(session, kind)) {
            JSONArray entries = new JSONArray();
            // An empty batch file yields a single empty string, which the check skips, so an empty
            // entries array is still posted.
            for (String line : read(batch).split("\n")) {
                if (!line.isEmpty()) {
                    entries.put(new JSONObject(line));
                }
            }
            // The kind picks both the endpoint and the member name: "logs" goes to Resources.LOGS,
            // and anything else to Resources.ISSUES.
            String path = kind.equals(FileTaskHandler.LOGS) ? Resources.LOGS : Resources.ISSUES;
            post(path, new JSONObject().put("session", sessionInfo).put(kind, entries));
            // Reached only after post has returned, so a refused or failed request leaves the
            // batch on disk for a later try.
            batch.delete();
        }
        return true;
    }

    /**
     * Deletes the oldest batches until everything stored fits in maxBytes.
     */
    private boolean trimStorage(long maxBytes) {
        List<File> all = new ArrayList<>();
        for (File session : sessions()) {
            all.addAll(batches(session, FileTaskHandler.LOGS));
            all.addAll(batches(session, FileTaskHandler.ISSUES));
        }
        // Sorted by file name alone, across all sessions, so the batch closed earliest goes first
        // whichever folder holds it.
        all.sort(Comparator.comparing(File::getName));
        // Counts everything under the folder, including session.json and open files, which this
        // method never deletes, so the result can still be false after every batch is gone.
        long total = size(folder);
        for (File batch : all) {
            if (total <= maxBytes) {
                break;
            }
            // Example: a total of 1200 with a limit of 1000 and batches of 300 and 500; the first
            // batch is deleted, the total becomes 900, and the loop stops with true.
            total -= batch.length();
            batch.delete();
        }
        return total <= maxBytes;
    }

    private long size(File file) {
        // listFiles returns null for a plain file, whose length is then used; for a folder the
        // sizes of its children are summed recursively.
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long total = 0;
        for (File child : children) {
            total += size(child);
        }
        return total;
    }

    // Session folders are named by their start time, so the last one is the running session.
    private List<File> sessions() {
        File[] sessions = folder.listFiles(File::isDirectory);
        // A missing or unreadable folder lists as null and so gives an empty list.
        List<File> list = sessions == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(sessions));
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    private File currentSession() {
        List<File> sessions = sessions();
        return sessions.isEmpty() ? null : sessions.get(sessions.size() - 1);
    }

    private List<File> oldSessions() {
        List<File> sessions = sessions();
        // subList keeps all sessions except the newest, so with zero or one session the result is
        // empty.
        return sessions.isEmpty() ? sessions : sessions.subList(0, sessions.size() - 1);
    }

    private List<File> batches(File session, String kind) {
        // Matches the dot suffix only, so the open logs or issues file, whose name has no dot, is
        // never picked.
        File[] files = session.listFiles((dir, name) -> name.endsWith("." + kind));
        List<File> list = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    private String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private JSONObject post(String path, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(resources.getUrl(path)).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The token is fetched for every request, so a changed token takes effect on the next
            // one.
            connection.setRequestProperty("Authorization", "Bearer " + tokenSupplier.get());
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Integer division accepts 200 to 299; for example, 404 / 100 = 4, so it throws and
            // the caller keeps its data.
            if (code / 100 != 2) {
                throw new IOException("Log server answered " + code + " to " + path);
            }
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read returns -1 at the end of the stream, which ends the loop.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    reply.write(buffer, 0, n);
                }
            }
            String text = reply.toString("UTF-8");
            // An empty 2xx reply counts as an empty object; any other body that is not JSON throws
            // a JSONException.
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // Releases the connection whether the request succeeded or threw.
            connection.disconnect();
        }
    }

}
