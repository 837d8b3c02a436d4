/*
 * Runs the whole logging pipeline once, from start to finish. It starts a local log server and
 * builds a manager over a temporary folder, then writes each kind of entry and key-value change.
 * It prints the files on disk, calls resume, and prints what remains and what the server received.
 * LogManagerTest reuses create and Phone, so their values are what its assertions compare against.
 */
package com.bugfender.sdk.logging;

import com.bugfender.sdk.internal.logging.config.Config;
import com.bugfender.sdk.internal.logging.model.KeyValueEntry;
import com.bugfender.sdk.internal.logging.model.LogEntry;
import com.bugfender.sdk.internal.logging.platform.device.DeviceInfoProvider;
import com.bugfender.sdk.internal.logging.platform.settings.Settings;
import com.bugfender.sdk.internal.logging.resources.Resources;
import com.bugfender.stub.LogServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The README's example: a LogManager built with its own Config, Resources, Settings, token
 * Supplier and DeviceInfoProvider, pointed at the log server stand-in (com.bugfender.stub.LogServer).
 */
public class LogManagerExample {

    /**
     * The device id that Phone reports; the tests look up the server's key-values under it.
     */
    static final String DEVICE_ID = "example-device";

    static LogManager create(File folder, String serverUrl, Settings settings) {
        return new LogManager("example-app-key", new Config(folder), new Resources(serverUrl),
                () -> "example-token", settings, new Phone());
    }

    public static void main(String[] args) throws Exception {
        LogServer server = LogServer.start(0);
        File folder = Files.createTempDirectory("bugfender").toFile();
        LogManager manager = create(folder, server.url(), () -> true);

        // Called directly, logDebug/logWarning/logError store no method, file or line: LogManager
        // takes them from the caller of a d/w/e facade method. logRaw carries its own location.
        manager.logDebug("Example", "logged while the manager initialises: held back until then");
        // Half a second lets initialisation finish before the rest are logged, as the tests also
        // do.
        Thread.sleep(500);
        manager.logWarning("Example", "a warning");
        manager.logError("Example", "an error");
        manager.logRaw(42, "pay", "Checkout.java", LogEntry.Level.D, "Example", "a line with its own location");
        manager.reportIssue("Payment failed", "The card was declined");
        manager.setDeviceKeyValue(new KeyValueEntry<>("plan", "gold"));
        manager.setDeviceKeyValue(new KeyValueEntry<>("visits", 3));
        // Only plan is removed, so visits=3 remains for the device, as the key-value test checks.
        manager.removeDeviceKeyValue("plan");

        System.out.println("== Stored under " + folder);
        print(folder);
        // resume() closes what was stored into batches and sends them; sent batches are deleted.
        manager.resume();
        Thread.sleep(1000);
        System.out.println("== Left on disk after sending");
        print(folder);
        System.out.println("== Received by the log server");
        System.out.println(server.received().toString(2));
        server.stop();
        // Deletes the folder by walking it in reverse path order, so each file or subfolder goes
        // before the folder holding it; File.delete fails on a non-empty folder.
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }

    private static void print(File folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder.toPath())) {
            // The cast makes the sorted stream usable in a for loop; sorting by path prints the
            // sessions in name order.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                System.out.println("-- " + folder.toPath().relativize(file));
                System.out.print(new String(Files.readAllBytes(file), "UTF-8"));
            }
        }
    }

    /**
     * Fixed device details; one test subclasses it to delay getInstallId.
     */
    static class Phone implements DeviceInfoProvider {
        public String getPlatform() { return "Android"; }
        public String getOsVersion() { return "15"; }
        public String getModel() { return "Pixel 9"; }
        public String getLanguage() { return "da"; }
        public String getBrand() { return "google"; }
        public String getManufacturer() { return "Google"; }
        public String getLocale() { return "da_DK"; }
        public String getScreenSize() { return "1080x2424"; }
        public long getTotalStorage() { return 128L << 30; }
        public long getTotalRam() { return 12L << 30; }
        public String getCountry() { return "DK"; }
        public String getDeviceId() { return DEVICE_ID; }
        public String getSerialNumber() { return "SN-1"; }
        public String getInstallId() { return "install-1"; }
    }

}
