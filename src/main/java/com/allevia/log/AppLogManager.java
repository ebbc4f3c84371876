/*
 * A single shared logger whose write prints one entry to standard error: the current instant, the
 * level and the message, then the details on the next line.
 */
package com.allevia.log;

import java.time.Instant;

/**
 * The app's log: each entry goes to standard error.
 */
public final class AppLogManager {
    private static final AppLogManager INSTANCE = new AppLogManager();

    private AppLogManager() {
    }

    public static AppLogManager getInstance() {
        return INSTANCE;
    }

    public void write(LogLevel level, String message, String details) {
        System.err.println(Instant.now() + " " + level + " " + message + "\n" + details);
    }
}
