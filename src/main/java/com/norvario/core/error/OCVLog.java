/*
 * Also rotates the log file: the first startSession call in a process moves session.log over
 * last_session.log.
 */
package com.norvario.core.error;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

/**
 * Logs errors and keeps them in this session's log file; the previous session's file is kept as
 * the last session log.
 */
public final class OCVLog {
    private static File sessionLog;
    private static File lastSessionLog;

    private OCVLog() {}

    public static synchronized void startSession(File dir) {
        // Later calls, such as one from a recreated activity, keep the current session instead of
        // rotating again.
        if (sessionLog != null)
            return;
        sessionLog = new File(dir, "session.log");
        lastSessionLog = new File(dir, "last_session.log");
        lastSessionLog.delete();
        // The target is deleted first so that renameTo does not fail on an existing file; a
        // missing session.log leaves no last-session log.
        sessionLog.renameTo(lastSessionLog);
    }

    public static synchronized void e(String tag, String message) {
        Log.e(tag, message);
        // Before startSession is called, only Logcat receives the message.
        if (sessionLog == null)
            return;
        try (FileWriter writer = new FileWriter(sessionLog, true)) {
            writer.write(new Date() + " " + tag + ": " + message + "\n");
        } catch (IOException ignored) {
        }
    }

    public static synchronized String lastSession() {
        try {
            return new String(Files.readAllBytes(lastSessionLog.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Also reached before startSession, while lastSessionLog is still null, and when no
            // previous log exists.
            return "";
        }
    }
}
