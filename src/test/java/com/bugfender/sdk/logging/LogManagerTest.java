/*
 * Each test gets a fresh server and temporary folder, builds managers on them through
 * LogManagerExample.create, and checks what lands on disk or at the server. A second create on the
 * same folder plays the next app session, and awaitReady(n) waits for the n-th status request. The
 * tests run on real time: await polls for about five seconds, and one test sleeps ten seconds for
 * a start-up timer.
 */
package com.bugfender.sdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bugfender.sdk.internal.logging.config.Config;
import com.bugfender.sdk.internal.logging.model.KeyValueEntry;
import com.bugfender.sdk.internal.logging.model.LogEntry;
import com.bugfender.sdk.internal.logging.resources.Resources;
import com.bugfender.stub.LogServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Plain JUnit: LogManager with its real file store, HTTP sender and timers against the log
 * server stand-in, in a temporary folder.
 */
public class LogManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LogServer server;
    private File folder;
    private LogManager manager;

    @Before
    public void setUp() throws Exception {
        server = LogServer.start(0);
        folder = tmp.newFolder();
    }

    /**
     * setUp starts one server per test, and a test may replace it, so this stops whichever server
     * is current.
     */
    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storesLinesInArrivalOrderWithCallerLocation() throws Exception {
        // Holding the status answer keeps the first two lines waiting; the expected list below
        // shows they are still stored first, in call order.
        server.holdStatus();
        manager = create(true);
        // not initialised while the device status is held back
        debug("one"); int l1 = line();
        warning("two"); int l2 = line();
        server.releaseStatus();
        awaitReady(1);
        error("three"); int l3 = line();
        manager.logRaw(7, "raw", "Raw.java", LogEntry.Level.W, "T", "four");

        List<String> stored = new ArrayList<>();
        for (String json : Files.readAllLines(new File(session(-1), "logs").toPath())) {
            JSONObject e = new JSONObject(json);
            stored.add(e.getString("message") + " " + e.getInt("level") + " " + e.getString("method")
                    + " " + e.getString("file") + ":" + e.getInt("line"));
        }
        String here = " storesLinesInArrivalOrderWithCallerLocation LogManagerTest.java:";
        // Levels are stored as numbers, D 0, W 1 and E 2, so the raw W line reads 1 and keeps its
        // own method, file and line.
        assertEquals(List.of("one 0" + here + l1, "two 1" + here + l2, "three 2" + here + l3,
                "four 1 raw Raw.java:7"), stored);
    }

    @Test
    public void storesLinesWhenTheServerCannotBeReachedAtStart() throws Exception {
        // With no server, no status ever arrives. Yet after half a second the held-back line and
        // the later one are both in the newest session's plain logs file.
        server.stop();
        manager = create(true);
        manager.logDebug("T", "held back");
        Thread.sleep(500);
        manager.logDebug("T", "stored");
        assertEquals(2, Files.readAllLines(new File(session(-1), "logs").toPath()).size());
    }

    @Test
    public void sendsTheRunningSessionsLinesAtStartUp() throws Exception {
        manager = create(true);
        awaitReady(1);
        manager.logDebug("T", "running");
        // The start-up timer fires 10 seconds after the manager was built.
        Thread.sleep(10000);
        await(() -> server.logs().size() == 1);
        assertEquals("running", server.logs().get(0).getString("message"));
    }

    @Test
    public void nextSessionSendsStoredLogsAndIssuesWhenSettingsAndServerAllow() throws Exception {
        manager = create(true);
        awaitReady(1);
        manager.logDebug("T", "old");
        manager.reportIssue("Crash", "at start");

        // A second manager on the same folder is the next session. At its start-up it sends the
        // first session's log and issue batches, and the files are deleted once the server has
        // taken them.
        manager = create(true);
        await(() -> server.logs().size() == 1 && server.issues().size() == 1);
        assertEquals("old", server.logs().get(0).getString("message"));
        assertEquals("Crash", server.issues().get(0).getString("title"));
        await(() -> batches().isEmpty());
    }

    @Test
    public void sendsNothingWhenSettingsDisabled() throws Exception {
        manager = create(false);
        awaitReady(1);
        manager.logDebug("T", "old");
        manager.reportIssue("Crash", "at start");

        manager = create(false);
        awaitReady(2);
        manager.resume();
        manager.setForceSend(true);
        Thread.sleep(300);
        assertTrue(server.logs().isEmpty() && server.issues().isEmpty());
        // The first session's logs and issues batches are still on disk.
        assertEquals(2, batches().size());
    }

    @Test
    public void forceSendSendsAlthoughServerSaysNo() throws Exception {
        // Here the server turns sending off while settings allow it, so the second session sends
        // nothing until setForceSend.
        server.setSendEnabled(false);
        manager = create(true);
        awaitReady(1);
        manager.logDebug("T", "old");

        manager = create(true);
        awaitReady(2);
        assertTrue(server.logs().isEmpty());
        manager.logDebug("T", "forced");
        manager.reportIssue("Crash", "forced");
        manager.setForceSend(true);
        await(() -> server.logs().size() == 1 && server.issues().size() == 1);
        assertEquals("forced", server.logs().get(0).getString("message"));
    }

    @Test
    public void keepsBatchesTheServerDidNotTakeUntilALaterSend() throws Exception {
        manager = create(true);
        awaitReady(1);
        manager.logDebug("T", "kept");
        // With the server stopped, the forced send cannot reach it and its batch stays on disk. A
        // new manager on a restarted server later sends the batch and deletes the file.
        server.stop();
        manager.setForceSend(true);
        Thread.sleep(500);
        assertEquals(1, batches().size());

        // The new server may listen elsewhere; create reads server.url() on each call, so the next
        // manager targets it.
        server = LogServer.start(0);
        manager = create(true);
        await(() -> server.logs().size() == 1 && batches().isEmpty());
        assertEquals("kept", server.logs().get(0).getString("message"));
    }

    @Test
    public void setsAndRemovesDeviceKeyValuesOnServer() throws Exception {
        manager = create(true);
        awaitReady(1);
        manager.setDeviceKeyValue(new KeyValueEntry<>("plan", "gold"));
        manager.setDeviceKeyValue(new KeyValueEntry<>("visits", 3));
        await(() -> server.keyValues(LogManagerExample.DEVICE_ID).size() == 2);
        manager.removeDeviceKeyValue("plan");
        await(() -> server.keyValues(LogManagerExample.DEVICE_ID).equals(Map.of("visits", 3)));
    }

    @Test
    public void deviceKeyValueSetBeforeTheDeviceIsKnownReachesTheServer() throws Exception {
        // The init thread names the device for its status request only once the key-value is set.
        CompletableFuture<Void> keyValueSet = new CompletableFuture<>();
        Thread test = Thread.currentThread();
        manager = new LogManager("example-app-key", new Config(folder), new Resources(server.url()),
                () -> "example-token", () -> true, new LogManagerExample.Phone() {
                    @Override
                    public String getInstallId() {
                        // Only other threads block here, so building the manager and
                        // setDeviceKeyValue run freely on this thread. Meanwhile the init thread
                        // waits for the key-value before its status request.
                        if (Thread.currentThread() != test) {
                            keyValueSet.join();
                        }
                        return super.getInstallId();
                    }
                });
        manager.setDeviceKeyValue(new KeyValueEntry<>("plan", "gold"));
        keyValueSet.complete(null);
        await(() -> server.keyValues(LogManagerExample.DEVICE_ID).equals(Map.of("plan", "gold")));
    }

    @Test
    public void maxStorageSizeBoundsWhatStaysStored() throws Exception {
        manager = create(false);
        awaitReady(1);
        for (int i = 0; i < 100; i++) {
            manager.logDebug("T", "first session line " + i);
        }
        // The next sessions check the limit at start-up, right after the device status arrives.
        manager = create(false);
        // The limit is set before the status arrives, so this session's start-up check uses 0; the
        // oldest batch file still exists afterwards.
        manager.setMaxStorageSize(0);
        awaitReady(2);
        manager.logDebug("T", "second session");
        File first = batches().get(0);
        assertTrue(first.exists());

        long beforeThird = size();
        manager = create(false);
        // beforeThird is the folder total measured before the third manager is built. For example,
        // 10000 bytes with a 3000-byte first batch gives a limit of 9000, and afterwards only the
        // second session's batches remain.
        manager.setMaxStorageSize(beforeThird - first.length() + 2000);
        awaitReady(3);
        assertEquals(List.of(session(1)), batches().stream().map(File::getParentFile).collect(Collectors.toList()));
    }

    // Like the library's public facade over an internal d/w/e: the location stored is the
    // facade's caller.
    private void debug(String message) { d(message); }
    private void d(String message) { manager.logDebug("T", message); }
    private void warning(String message) { w(message); }
    private void w(String message) { manager.logWarning("T", message); }
    private void error(String message) { e(message); }
    private void e(String message) { manager.logError("T", message); }

    /**
     * Frame 0 is line() itself, so frame 1 is the caller's line; each call shares a source line
     * with the logging call it records.
     */
    private static int line() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    private LogManager create(boolean settingsEnabled) {
        return LogManagerExample.create(folder, server.url(), () -> settingsEnabled);
    }

    /**
     * Status requests are counted across every manager on this server, so the n-th session waits
     * for n, then pauses 300 ms more.
     */
    private void awaitReady(int statusRequests) throws Exception {
        await(() -> server.statusRequests() >= statusRequests);
        Thread.sleep(300);
    }

    /**
     * Polls every 100 ms up to 50 times, about five seconds, then asserts once more, so a timeout
     * fails the test.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Session folders are sorted by name and a negative index counts from the end, so -1 is the
     * last, the one the tests treat as running.
     */
    private File session(int index) {
        File[] sessions = folder.listFiles(File::isDirectory);
        Arrays.sort(sessions);
        return sessions[index < 0 ? sessions.length + index : index];
    }

    /**
     * Matches names ending .logs or .issues anywhere under the folder, which leaves out a
     * session's plain logs file, and sorts them by path.
     */
    private List<File> batches() {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.map(Path::toFile).filter(f -> f.getName().matches(".*\\.(logs|issues)"))
                    .sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Total bytes of all files under the folder.
     */
    private long size() throws Exception {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            return files.map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
        }
    }

}
