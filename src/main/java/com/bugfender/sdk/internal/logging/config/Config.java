/*
 * Holds the folder given at construction, which FileTaskHandler and NetworkSender both read as the
 * root of all stored sessions.
 */
package com.bugfender.sdk.internal.logging.config;

import java.io.File;

public class Config {

    private final File folder;

    /**
     * @param folder where the logs and issues are stored until they are sent
     */
    public Config(File folder) {
        this.folder = folder;
    }

    public File getFolder() {
        return folder;
    }

}
