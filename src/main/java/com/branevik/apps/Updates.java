/*
 * Checks a configured server for a newer app build, downloads and verifies it, and stages it in
 * the app's home folder so a restart can apply it. check and installLatest each run one background
 * job through start, and the busy flag allows only one job at a time. Both call published, which
 * fetches the checksum list and its signature, verifies them with UpdateSignature, and extracts
 * the build stamp, zip checksum and size. stage downloads the zip, compares its SHA-256 with the
 * signed checksum, unpacks it, rewrites the name in app.properties, and atomically moves the
 * result to update.new. Progress and failures go to the app window when one exists.
 */
package com.branevik.apps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Updates {

    /**
     * time is the build stamp in the form yyyy-mm-ddThh:mm:ssZ; size is -1 when the list gives
     * none.
     */
    record Build(String version, String time, String sha256, long size) {}

    interface Task { void run() throws Exception; }

    /**
     * Matches a first line of the form "# <word> <version> <timestamp>", capturing the version and
     * the UTC timestamp.
     */
    static final Pattern HEAD = Pattern.compile("#\\s+\\S+\\s+(\\S+)\\s+(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ)\\s*");
    /**
     * Matches sha256sum-style lines: 64 hex digits, whitespace, an optional '*' binary marker,
     * then the file name.
     */
    static final Pattern SUM = Pattern.compile("([0-9a-fA-F]{64})\\s+\\*?(\\S+)\\s*");
    static final Pattern SIZE = Pattern.compile("#\\s+size\\s+(\\d+)\\s+(\\S+)\\s*");

    final AppShell app;
    /**
     * Set while a job from start runs; compareAndSet in start drops any request that arrives
     * meanwhile.
     */
    final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Build time of the update already moved into update.new, which lets check and installLatest
     * skip a second download and go straight to restarting.
     */
    volatile String staged;


    Updates(AppShell app) { this.app = app; }

    boolean configured() { return app.conf.getProperty("update.url") != null; }


    /**
     * quiet suppresses the messages for errors and for being up to date, but an available update
     * is still offered.
     */
    void check(boolean quiet) {
        start("update check", () -> {
            Build info;
            try {
                info = published();
            } catch (Exception e) {
                System.out.println("update check: " + e);
                if (!quiet) app.window.tell("Check for updates", "Could not check for updates: " + message(e));
                return;
            }
            System.out.println("update check: published " + info.version() + " " + info.time() + ", installed " + app.conf.getProperty("version", "?") + " " + app.conf.getProperty("build", "?"));
            if (!newer(info)) {
                if (!quiet) app.window.tell("Up to date", app.name + " is up to date.\n\nInstalled: " + installed());
                return;
            }
            // When this build is already staged, the download prompt is skipped and only the
            // restart question is asked.
            if (!info.time().equals(staged)) {
                if (!app.window.ask("Application Update", "A new version of " + app.name + " is available.\n\n"
                        + "New: " + describe(info.version(), info.time()) + "\nInstalled: " + installed()
                        + "\n\nDownload and install it?")) return;
                if (!stage(info)) return;
            }
            if (app.window.ask("Restart app", "The new version is downloaded. Restart " + app.name + " now to apply it?")) app.restart();
        });
    }

    void installLatest() {
        start("update install", () -> {
            progress(0, "");
            Build info;
            try {
                info = published();
            } catch (Exception e) {
                System.out.println("update install: " + e);
                failed(e);
                return;
            }
            // Asks nothing: stages unless this build is already staged, shows full progress and
            // restarts after a two-second pause. When staging fails, stage has already reported
            // the error.
            if (!info.time().equals(staged) && !stage(info)) return;
            progress(100, "App will restart now...");
            Thread.sleep(2000);
            app.restart();
        });
    }


    void start(String label, Task job) {
        // Returns silently when no update URL is set, there is no window, or another job is
        // running. busy is cleared in finally, so a job that throws does not block later ones.
        if (!configured() || app.window == null || !busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                busy.set(false);
            }
        }, label).start();
    }

    /**
     * Reads at most 1 MiB of the list and 64 KiB of its signature. A missing signature is only
     * logged here and leaves signature null, which UpdateSignature.check then rejects as unsigned.
     * The HEAD timestamp is passed as the build day to check.
     */
    Build published() throws Exception {
        String info = app.conf.getProperty("update.info");
        String zip = app.conf.getProperty("update.zip");
        byte[] bytes;
        String signature = null;
        try (Site site = new Site()) {
            try (InputStream in = site.download(info)) {
                bytes = in.readNBytes(1024 * 1024);
            }
            try (InputStream in = site.download(info + ".sig")) {
                signature = new String(in.readNBytes(64 * 1024), StandardCharsets.UTF_8);
            } catch (Exception e) {
                System.out.println("update: " + info + ".sig: " + e);
            }
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        Matcher stamp = HEAD.matcher(text.lines().findFirst().orElse(""));
        String checksum = null;
        long size = -1;
        // If several SUM or SIZE lines name the zip, the last one wins.
        for (String line : text.split("\\R")) {
            Matcher sum = SUM.matcher(line);
            if (sum.matches() && sum.group(2).equals(zip)) checksum = sum.group(1);
            Matcher span = SIZE.matcher(line);
            if (span.matches() && span.group(2).equals(zip)) size = Long.parseLong(span.group(1));
        }
        if (!stamp.matches() || checksum == null) throw new IOException(info + " on the server does not describe a build with " + zip);
        UpdateSignature.check(bytes, signature, stamp.group(2));
        return new Build(stamp.group(1), stamp.group(2), checksum, size);
    }

    /**
     * Fixed-form timestamps compare correctly as strings. A missing build property reads as "", so
     * any published build counts as newer.
     */
    boolean newer(Build info) {
        return info.time().compareTo(app.conf.getProperty("build", "")) > 0;
    }

    String installed() {
        return describe(app.conf.getProperty("version", ""), app.conf.getProperty("build", ""));
    }

    static String describe(String version, String time) {
        // Only a 20-character stamp such as yyyy-mm-ddThh:mm:ssZ gets a build suffix, shown as
        // "yyyy-mm-dd hh:mm UTC"; any other value prints just the version.
        return "version " + version + (time.length() == 20 ? ", built " + time.substring(0, 10) + " " + time.substring(11, 16) + " UTC" : "");
    }

    /**
     * Works in update.zip.part and update.part, and renames to update.new only after the checksum,
     * unzip and name rewrite all succeed. The finally removes both temporary items on success and
     * on failure. Returns false after reporting the error.
     */
    boolean stage(Build info) {
        File download = new File(app.home, "update.zip.part");
        File unpacked = new File(app.home, "update.part");
        File ready = new File(app.home, "update.new");
        try {
            progress(0, "");
            try (Site site = new Site()) {
                download(site, app.conf.getProperty("update.zip"), info.size(), download);
            }
            if (!sha256(download).equalsIgnoreCase(info.sha256())) throw new IOException("the download does not match its checksum");
            delete(unpacked);
            unzip(download, unpacked);
            keepName(new File(unpacked, "app/app.properties"));
            delete(ready);
            // With ATOMIC_MOVE, update.new never appears half-copied; on a file system that cannot
            // move atomically, Files.move throws and staging fails.
            Files.move(unpacked.toPath(), ready.toPath(), StandardCopyOption.ATOMIC_MOVE);
            staged = info.time();
            AppWindow window = app.window;
            if (window != null) window.updateDone();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            failed(e);
            return false;
        } finally {
            download.delete();
            try {
                delete(unpacked);
            } catch (IOException e) {
                System.out.println("update: " + e);
            }
        }
    }

    /**
     * Sets every name= line whose value differs to the running app's name. Reading and writing
     * ISO-8859-1 lets every other byte round-trip unchanged. A missing file means the zip is not
     * an update, and staging fails.
     */
    void keepName(File configuration) throws IOException {
        if (!configuration.isFile()) throw new IOException("the download is not an app update");
        List<String> lines = Files.readAllLines(configuration.toPath(), StandardCharsets.ISO_8859_1);
        boolean changed = false;
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith("name=") && !lines.get(i).equals("name=" + app.name)) {
                lines.set(i, "name=" + app.name);
                changed = true;
            }
        }
        if (changed) Files.write(configuration.toPath(), lines, StandardCharsets.ISO_8859_1);
    }


    /**
     * Percent is capped at 99 so the bar only reaches 100 when the caller sets it; for example, 5
     * MB of 10 MB gives 50. With an unknown size (expected of 0 or less) the percent stays 0, so
     * only one progress message is sent. Progress is sent only when the percent changes.
     */
    void download(Site site, String path, long expected, File file) throws Exception {
        long done = 0;
        int last = -1;
        try (InputStream in = site.download(path); OutputStream out = new FileOutputStream(file)) {
            byte[] block = new byte[64 * 1024];
            for (int n; (n = in.read(block)) > 0;) {
                out.write(block, 0, n);
                done += n;
                int percent = expected > 0 ? (int) Math.min(99, done * 100 / expected) : 0;
                if (percent != last) {
                    last = percent;
                    progress(percent, size(done) + " out of " + size(expected));
                }
            }
        }
    }

    /**
     * One logged-in session on the update server, opened by the constructor and logged out by
     * close. The client class is loaded by name and used only through reflection.
     */
    final class Site implements AutoCloseable {

        final Object client;
        final String folder;

        Site() throws Exception {
            URI site = URI.create(app.conf.getProperty("update.url"));
            // folder always ends in '/', so configured file names are appended under the URL's
            // path.
            folder = site.getPath().endsWith("/") ? site.getPath() : site.getPath() + "/";
            client = Class.forName("com.branevik.client.HTTPClient")
                    .getConstructor(String.class, String.class, Vector.class)
                    .newInstance(site.getScheme() + "://" + site.getAuthority() + "/", "update:", null);
            // Credentials default to empty strings when they are not configured.
            call("login", new Class<?>[]{String.class, String.class, String.class}, app.conf.getProperty("update.user", ""), app.conf.getProperty("update.pass", ""), null);
        }

        InputStream download(String path) throws Exception {
            return (InputStream) call("download", new Class<?>[]{String.class, long.class, long.class, boolean.class}, folder + path, 0L, -1L, true);
        }

        @Override
        public void close() {
            try {
                call("logout", new Class<?>[0]);
            } catch (Exception e) {
                System.out.println("update: logout: " + e);
            }
        }

        /**
         * Unwraps InvocationTargetException so callers see the client's own exception, whose
         * message message() then shows to the user.
         */
        Object call(String name, Class<?>[] types, Object... args) throws Exception {
            try {
                return client.getClass().getMethod(name, types).invoke(client, args);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Exception cause) throw cause;
                throw e;
            }
        }
    }


    /**
     * Returns lowercase hex, and stage compares it ignoring case.
     */
    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] block = new byte[64 * 1024];
            for (int n; (n = in.read(block)) > 0;) digest.update(block, 0, n);
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Every entry's canonical path must lie under target, so a name that climbs out, such as
     * "../x", aborts the whole unzip with an IOException. Entries overwrite existing files.
     */
    static void unzip(File zip, File target) throws IOException {
        String root = target.getCanonicalPath() + File.separator;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                File file = new File(target, entry.getName()).getCanonicalFile();
                if (!file.getPath().startsWith(root)) throw new IOException("bad entry " + entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    file.getParentFile().mkdirs();
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Deletes children before their parents by walking in reverse path order; any single failure
     * throws partway through.
     */
    static void delete(File file) throws IOException {
        if (!file.exists()) return;
        try (Stream<Path> walk = Files.walk(file.toPath())) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        }
    }


    /**
     * A negative value means unknown and prints "*"; for example, 1536 gives "1.5 KB".
     * String.format uses the default locale, so the decimal separator can vary.
     */
    static String size(long bytes) {
        if (bytes < 0) return "*";
        if (bytes < 1024) return bytes + " bytes";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        return String.format("%.1f MB", bytes / 1024.0 / 1024);
    }

    static String message(Exception e) { return e.getMessage() != null ? e.getMessage() : e.toString(); }

    /**
     * Reads app.window once, so the null check and the call use the same value.
     */
    void progress(int percent, String text) {
        AppWindow window = app.window;
        if (window != null) window.updateProgress(percent, text);
    }

    void failed(Exception e) {
        AppWindow window = app.window;
        if (window != null) window.updateFailed(message(e));
    }
}
