package com.branevik.apps;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Starts apps the way the launcher does (AppShell.run with crushapps.home), each with a user home
 * of its own under target/, so that the instance lock and the user folder are new each time.
 */
final class Apps {

    static final File ROOT = new File("target/apps").getAbsoluteFile();
    static final File REPO = new File("").getAbsoluteFile();

    /** GTK takes a new Display only on the thread of the last one: every app of the tests runs on this one. */
    static final ExecutorService UI = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "apps");
        thread.setDaemon(true);
        return thread;
    });

    private Apps() {}

    /** A new app home: app/app.properties with the given lines, the tray icon, and ui files as name, text pairs. */
    static File home(String properties, String... ui) throws IOException {
        File home = Files.createTempDirectory(mkdirs(ROOT).toPath(), "home").toFile();
        File app = mkdirs(new File(home, "app"));
        Files.writeString(new File(app, "app.properties").toPath(), properties);
        Files.copy(new File(REPO, "apps/crushdrop/app/tray.png").toPath(), new File(app, "tray.png").toPath());
        for (int i = 0; i + 1 < ui.length; i += 2) {
            File file = new File(app, "ui/" + ui[i]);
            mkdirs(file.getParentFile());
            Files.writeString(file.toPath(), ui[i + 1]);
        }
        return home;
    }

    static File mkdirs(File dir) {
        dir.mkdirs();
        return dir;
    }

    /** A new user home. */
    static File userHome() throws IOException {
        return Files.createTempDirectory(mkdirs(ROOT).toPath(), "user").toFile();
    }

    static AppShell start(File home, String... args) throws Exception {
        return start(home, userHome(), args);
    }

    /** Runs the app from its home as its launcher would, on the one UI thread, until its window's page has loaded. */
    static AppShell start(File home, File userHome, String... args) throws Exception {
        System.setProperty("user.home", userHome.getPath());
        System.setProperty("crushapps.home", home.getPath());
        PrintStream out = System.out, err = System.err;
        AppShell app = new AppShell();
        AtomicReference<Throwable> failure = new AtomicReference<>();
        UI.execute(() -> {
            try {
                app.run(args);
            } catch (Throwable e) {
                failure.set(e);
            }
        });
        until("the app's page loads", () -> failure.get() != null || (app.window != null && app.window.browser != null
                && loaded(app)), 20000);
        // the log stays in output.log; the test's own output goes back to the console
        System.setOut(out);
        System.setErr(err);
        if (failure.get() != null) fail("the app did not start", failure.get());
        return app;
    }

    static boolean loaded(AppShell app) {
        return loaded(app, "");
    }

    /** Whether the main page, at a path ending so, has loaded and has the bridge. */
    static boolean loaded(AppShell app, String path) {
        try {
            return Boolean.TRUE.equals(js(app, "return location.protocol === 'http:' && location.pathname.endsWith(" + Json.quote(path)
                    + ") && document.readyState === 'complete' && !!window.ipcRenderer"));
        } catch (RuntimeException e) {
            return false; // between pages
        }
    }

    /** Ends the app's event loop, as quitting would without ending the JVM. */
    static void stop(AppShell app) {
        if (app == null || app.window == null || app.window.display == null || app.window.display.isDisposed()) return;
        app.window.display.asyncExec(() -> app.window.display.dispose());
        until("the app ends", app.window.display::isDisposed, 10000);
    }

    /** The value of the task on the app's UI thread. */
    static <T> T ui(AppShell app, Supplier<T> task) {
        AtomicReference<T> result = new AtomicReference<>();
        app.window.display.syncExec(() -> result.set(task.get()));
        return result.get();
    }

    static void run(AppShell app, Runnable task) {
        app.window.display.syncExec(task);
    }

    /** Runs a script in the main page and returns its value. */
    static Object js(AppShell app, String script) {
        return ui(app, () -> app.window.browser.evaluate(script));
    }

    /** One raw HTTP request to 127.0.0.1:port (raw, so that any Host can be sent); the status line's code and the body. */
    static String[] http(int port, String method, String path, String headers, String body) throws IOException {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            byte[] content = body.getBytes(StandardCharsets.UTF_8);
            socket.getOutputStream().write((method + " " + path + " HTTP/1.1\r\n" + (headers.contains("Host:") ? "" : "Host: 127.0.0.1:" + port + "\r\n")
                    + headers + "Content-Length: " + content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().write(content);
            String reply = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int split = reply.indexOf("\r\n\r\n");
            return new String[] { reply.substring(9, 12), split < 0 ? "" : reply.substring(split + 4) };
        }
    }

    /** Starts the app of the home through the repository's launcher, linked into the home, with the given user home. */
    static Process launch(File home, File userHome, String... args) throws IOException {
        File launcher = new File(home, "launcher");
        if (!launcher.exists()) Files.createSymbolicLink(launcher.toPath(), new File(REPO, "apps/crushdrop/launcher").toPath());
        List<String> command = new ArrayList<>(List.of(launcher.getPath()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("JAVA_OPTS", "-Duser.home=" + userHome.getPath());
        return builder.start();
    }

    static void until(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail(what + ": not within " + millis + " ms");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
