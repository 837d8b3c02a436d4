/*
 * Persists the storage tasks on disk so they can be sent later. INITIALIZE_PERSISTENCE must come
 * first: it closes the open files left by earlier sessions and records the new session folder, and
 * until it succeeds every append returns false. An append adds one JSON line to the open logs or
 * issues file, and the CREATE_TEMP types rename that file into a numbered batch, which
 * NetworkSender then finds by its suffix. Every call is synchronized on the handler, so renames
 * and the batch counter do not interleave across threads.
 */
package com.bugfender.sdk.internal.logging.task.handler;

import com.bugfender.sdk.internal.logging.config.Config;
import com.bugfender.sdk.internal.logging.model.Issue;
import com.bugfender.sdk.internal.logging.model.LogEntry;
import com.bugfender.sdk.internal.logging.model.SessionInfo;
import com.bugfender.sdk.internal.logging.task.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Stores logs and issues under the Config's folder, one folder per session:
 * <pre>
 * &lt;folder&gt;/&lt;session start millis&gt;/session.json   the SessionInfo
 *                                   logs, issues        entries appended so far, one JSON object a line
 *                                   &lt;millis&gt;-&lt;n&gt;.logs  closed batches, ready for NetworkSender
 *                                   &lt;millis&gt;-&lt;n&gt;.issues
 * </pre>
 * The work is done at once on the calling thread; the returned futures are already complete.
 */
public class FileTaskHandler implements TaskHandler {

    public static final String SESSION_FILE = "session.json";
    public static final String LOGS = "logs";
    public static final String ISSUES = "issues";

    private final File folder;
    /**
     * Null until initialize succeeds; append and the CREATE_TEMP cases check it before touching
     * any file.
     */
    private File sessionFolder;
    /**
     * Increases with every close made by this handler, so batches closed in the same millisecond
     * still get distinct names.
     */
    private int batchCount = 0;

    public FileTaskHandler(Config config) {
        this.folder = config.getFolder();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> Future<T> handle(Task<?> task) {
        Boolean done;
        try {
            switch (task.getType()) {
                case INITIALIZE_PERSISTENCE:
                    done = initialize((SessionInfo) task.getValue());
                    break;
                case APPEND_LOG_ENTRY:
                    done = append(LOGS, ((LogEntry) task.getValue()).toJson());
                    break;
                case APPEND_ISSUE:
                    done = append(ISSUES, ((Issue) task.getValue()).toJson());
                    break;
                case CREATE_TEMP_LOGS_ENTRY:
                    done = sessionFolder != null && close(new File(sessionFolder, LOGS));
                    break;
                case CREATE_TEMP_ISSUE:
                    done = sessionFolder != null && close(new File(sessionFolder, ISSUES));
                    break;
                default:
                    throw new IllegalArgumentException("Not a storage task: " + task.getType());
            }
        } catch (IOException | JSONException e) {
            done = false;
        }
        // The unchecked cast holds only for T = Boolean; with any other T, the caller gets a
        // ClassCastException when it reads the result.
        return (Future<T>) CompletableFuture.completedFuture(done);
    }

    /**
     * Closes what earlier sessions left open, then starts this session's folder.
     */
    private boolean initialize(SessionInfo sessionInfo) throws IOException, JSONException {
        // Lists the folders left by earlier sessions, since the new one does not exist yet; their
        // open logs and issues files are renamed into batches so NetworkSender can send them. A
        // null listing, when the folder is missing or unreadable, skips this step.
        File[] sessions = folder.listFiles(File::isDirectory);
        if (sessions != null) {
            for (File session : sessions) {
                close(new File(session, LOGS));
                close(new File(session, ISSUES));
            }
        }
        // Example: timestamp 42 gives the folder 0000000000042; if that exists, 0000000000042-1 is
        // tried, then -2, until a free name is found.
        String name = String.format("%013d", sessionInfo.getTimestamp());
        File session = new File(folder, name);
        for (int i = 1; session.exists(); i++) {
            session = new File(folder, name + "-" + i);
        }
        // mkdirs also creates the root folder when needed; a false result leads to the
        // IOException, which makes handle return false and leaves sessionFolder unchanged.
        if (!session.mkdirs()) {
            throw new IOException("Cannot create " + session);
        }
        write(new File(session, SESSION_FILE), sessionInfo.toJson(), false);
        // Set only after session.json has been written, so appends go only to a folder that has
        // one.
        sessionFolder = session;
        return true;
    }

    private boolean append(String fileName, JSONObject entry) throws IOException {
        if (sessionFolder == null) {
            return false;
        }
        // Opens in append mode. JSONObject.toString is a single line with control characters
        // escaped, so each entry takes exactly one line, which NetworkSender relies on when it
        // splits the file.
        write(new File(sessionFolder, fileName), entry, true);
        return true;
    }

    private void write(File file, JSONObject json, boolean append) throws IOException {
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write((json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    // Renames an open file to a batch named by the time it was closed, so names sort oldest first.
    private boolean close(File open) {
        // With no open file, for example when nothing was appended since the last close, it
        // returns false without using up a batch number.
        if (!open.exists()) {
            return false;
        }
        // Example: millis 42 and count 3 turn "logs" into 0000000000042-0003.logs; the counter
        // advances even when the rename then fails.
        String batch = String.format("%013d-%04d.%s", System.currentTimeMillis(), batchCount++, open.getName());
        // renameTo reports failure as false, and handle passes that value on as the task's result.
        return open.renameTo(new File(open.getParentFile(), batch));
    }

}
