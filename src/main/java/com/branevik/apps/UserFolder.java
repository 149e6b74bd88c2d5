/*
 * Chooses the per-user folder where an app keeps its data: Application Support on macOS,
 * LOCALAPPDATA on Windows with APPDATA as a fallback, and a dot folder in the home directory
 * elsewhere. bringOver moves settings and web view data out of the older APPDATA location into the
 * chosen folder, then clears leftovers there.
 */
package com.branevik.apps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class UserFolder {

    static final String PROPERTY = "crushapps.userdir";

    /**
     * Computed once at class load. MAC is tested first in of, so a name matching both tests counts
     * as macOS.
     */
    private static final String OS = System.getProperty("os.name", "").toLowerCase();
    private static final boolean MAC = OS.contains("mac");
    private static final boolean WINDOWS = OS.contains("win");

    private UserFolder() {}

    static File of(String name) {
        String home = System.getProperty("user.home");
        if (MAC) return new File(home, "Library/Application Support/" + name);
        if (WINDOWS) {
            String local = System.getenv("LOCALAPPDATA");
            if (local != null && !local.isEmpty()) return new File(local, name);
            File old = oldWindows(name);
            if (old != null) return old;
        }
        return new File(home, "." + name);
    }

    static File oldWindows(String name) {
        String roaming = System.getenv("APPDATA");
        return WINDOWS && roaming != null && !roaming.isEmpty() ? new File(roaming, name) : null;
    }

    /**
     * Does nothing unless running on Windows with APPDATA naming an existing folder other than the
     * target. An item already present in the target is left in both places. old.delete removes the
     * old folder only if it is empty by then.
     */
    static void bringOver(String name, File folder) {
        File old = oldWindows(name);
        if (old == null || !old.isDirectory() || sameFolder(old, folder)) return;
        for (String file : new String[]{"settings.properties", "webview"}) {
            File from = new File(old, file);
            File to = new File(folder, file);
            if (!from.exists() || to.exists()) continue;
            try {
                Files.move(from.toPath(), to.toPath());
                System.out.println("moved " + from + " to " + to);
            } catch (IOException e) {
                System.out.println("could not move " + from + " to " + to + ": " + e);
            }
        }
        for (String stale : new String[]{"output.log", "output.old.log", "instance.port", "instance.lock"}) new File(old, stale).delete();
        old.delete();
    }

    /**
     * Falls back to plain path equality when canonicalizing fails.
     */
    private static boolean sameFolder(File a, File b) {
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.equals(b);
        }
    }
}
