/*
 * Starts one desktop app from app.properties. It keeps a single running copy through a file lock
 * and a loopback port, sends all output to a log, and loads the user's settings. It can start an
 * agent inside this JVM and poll it over HTTP, then builds the handler, page server and window in
 * that order. The port, version and window fields are read by background threads, hence volatile.
 * singleInstance runs before redirectOutput, so a second copy returns without rotating the running
 * copy's log. restart and quit end the JVM through System.exit.
 */
package com.branevik.apps;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What is shared between apps: read app.properties, make sure only one copy runs, start the
 * agent, wait for it, keep an eye on it, and leave. None of this knows what the app does;
 * the window and the page are owned by {@link AppWindow} and the per-app {@link AppHandler}.
 */
public final class AppShell {

    /** Exit code that asks a supervisor to start a new copy of the app. */
    static final int RESTART = 64;

    /**
     * Any os.name without "mac" or "win" counts as Linux here.
     */
    static final boolean MAC = System.getProperty("os.name", "").toLowerCase().contains("mac");
    static final boolean WINDOWS = System.getProperty("os.name", "").toLowerCase().contains("win");
    static final boolean LINUX = !MAC && !WINDOWS;

    /** The port the agent settled on, published for anything that needs to know. */
    static final String PORT_PROPERTY = "crushmft.agent.port";

    /** app.properties from the app folder. */
    final Properties conf = new Properties();
    /** What the user has changed, what the app remembers. */
    final Properties settings = new Properties();
    File home;
    File appDir;
    File userDir;
    String name;
    /**
     * Written by waitForAgent on the startup thread and read by the keep-alive thread through
     * agent(); stays 0 when no port was ever found.
     */
    volatile int port;
    List<String> appArgs = new ArrayList<>();
    /** Latest version the agent reported. */
    volatile String version = "";
    volatile String localVersion;
    /** The running window, once there is one. */
    volatile AppWindow window;
    LocalServer pageServer;
    AppHandler handler;
    final Updates updates = new Updates(this);
    /**
     * Kept referenced for the whole life of the process; while it is held, later copies get null
     * from tryLock.
     */
    FileLock instanceLock;

    public static void main(String[] args) throws Exception {
        new AppShell().run(args);
    }

    void run(String[] args) throws Exception {
        // Canonical, so the paths logged and handed to the agent through $HOME are absolute;
        // defaults to the working directory.
        home = new File(System.getProperty("crushapps.home", ".")).getCanonicalFile();
        appDir = new File(home, "app");
        // A missing app.properties throws here and ends startup before any lock or log exists.
        try (InputStream input = new FileInputStream(new File(appDir, "app.properties"))) {
            this.conf.load(new InputStreamReader(input, StandardCharsets.UTF_8));
        }
        this.name = this.conf.getProperty("name");
        this.appArgs = Arrays.asList(args);
        this.userDir = UserFolder.of(this.name);
        this.userDir.mkdirs();
        // Published so other code in this JVM can find the user folder without a reference to the
        // shell.
        System.setProperty(UserFolder.PROPERTY, this.userDir.getPath());

        // Only one copy runs; a second copy asks the first one to show its window and then
        // quietly goes away
        if (!singleInstance()) {
            System.out.println(this.name + " is already running; asked it to show its window.");
            return;
        }
        // Only the copy that won the lock gets here, so the running copy's output.log is never
        // moved by a second start.
        redirectOutput();

        System.out.println(this.name + " starting, home " + this.home + ", user folder " + this.userDir
                + ", Java " + System.getProperty("java.version") + ", arguments " + this.appArgs);
        UserFolder.bringOver(this.name, this.userDir);
        loadSettings();

        // Start our own agent, if the app has one
        if (this.conf.getProperty("agent.main") != null) {
            startAgent();
            // Waits up to 30 s; startup goes on whether or not the agent answered, and keep-alive
            // starts either way.
            waitForAgent(30000);
            startKeepAlive();
        }

        // The handler first, then the page server, then the window
        String handlerClass = this.conf.getProperty("handler");
        if (handlerClass != null) {
            // The handler class must have a constructor taking an AppShell; it is built before the
            // page server and window, which are given this shell.
            this.handler = (AppHandler) Class.forName(handlerClass)
                    .getDeclaredConstructor(AppShell.class).newInstance(this);
        }
        this.pageServer = new LocalServer(this);
        this.pageServer.start();

        this.window = new AppWindow(this);
        this.window.run();
    }

    /** True for apps that live in the tray and can be told to appear. */
    boolean trayApp() {
        // window.mode defaults to "tray"; only the exact value "app" makes a non-tray app.
        return !"app".equals(this.conf.getProperty("window.mode", "tray"));
    }

    /** True when the app was started with arguments. */
    boolean cmdRun() {
        return !this.appArgs.isEmpty();
    }

    /** Everything the app says goes to output.log, one file per life. */
    void redirectOutput() {
        try {
            File out = new File(this.userDir, "output.log");
            File previous = new File(this.userDir, "output.old.log");
            // Keeps exactly one earlier life: the last output.log replaces any older
            // output.old.log.
            if (out.exists()) {
                Files.move(out.toPath(), previous.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // Autoflush, so lines reach the file even when the process ends through System.exit
            // without closing the stream.
            PrintStream stream = new PrintStream(new FileOutputStream(out), true,
                    StandardCharsets.UTF_8);
            System.setOut(stream);
            // stderr shares the stream, so printStackTrace output lands in the same file.
            System.setErr(stream);
        } catch (IOException error) {
            // no log file, no log; the app still runs
            error.printStackTrace();
        }
    }

    /**
     * Only one copy of an app may run. The first to start wins the lock and listens; anything
     * started afterwards finds the lock taken, reads the first copy's port and asks it to show
     * its window, and then goes away.
     */
    boolean singleInstance() throws IOException {
        File portFile = new File(this.userDir, "instance.port");
        // The channel is never closed, so the lock lasts until the JVM exits.
        FileChannel channel = FileChannel.open(new File(this.userDir, "instance.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        this.instanceLock = channel.tryLock();  // held until the JVM dies, which is the point
        if (this.instanceLock == null) {
            // If the port file is missing or not a number, the exception is only logged; this copy
            // still returns false and exits.
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(),
                    Integer.parseInt(Files.readString(portFile.toPath()).trim()))) {
                socket.getOutputStream().write("show\n".getBytes(StandardCharsets.UTF_8));
            } catch (Exception error) {
                System.out.println("Could not reach the running instance: " + error);
            }
            return false;
        }
        // We are the instance; the port goes on disk for anybody else who starts
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Files.writeString(portFile.toPath(), String.valueOf(server.getLocalPort()));
        Thread listener = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    // Reads at most one byte and ignores it; even an immediate end of stream still
                    // shows the window.
                    socket.getInputStream().read();  // anything said means the same thing
                    // While startup is still building the window this is null and the request is
                    // dropped.
                    AppWindow host = this.window;
                    if (host != null) {
                        host.showFromOutside();
                    }
                } catch (IOException error) {
                    System.out.println("instance socket: " + error);
                }
            }
        }, "instance listener");
        // Daemon, so the endless accept loop never keeps the JVM alive on its own.
        listener.setDaemon(true);
        listener.start();
        return true;
    }

    /**
     * The user's settings. On the first start of a tray app, the start-with-login choice is
     * taken over from the old app's storage when there is one.
     */
    void loadSettings() {
        File settingsFile = new File(this.userDir, "settings.properties");
        // An existing file always wins; nothing is carried over after the first start.
        if (settingsFile.exists()) {
            try (InputStream input = new FileInputStream(settingsFile)) {
                this.settings.load(input);
            } catch (IOException error) {
                error.printStackTrace();
            }
            return;
        }
        if (!trayApp()) {
            // Writes an empty settings file, so the next start takes the branch above.
            saveSettings();
            return;
        }
        // A first start for a tray app: bring over what the old app had, where it still has one
        String startWithLogin = this.conf.getProperty("login.default", "true");
        File old = oldLocalStorage("startWithLogin");
        if (old != null && old.exists()) {
            try {
                // Trimmed, then only the exact text "true" turns the option on; an old file
                // holding "false\n" or "yes" turns it off.
                startWithLogin = Files.readString(old.toPath()).trim();
            } catch (IOException error) { error.printStackTrace(); }
        }
        // This also saves the settings file, so the carry-over happens only once.
        setStartWithLogin("true".equals(startWithLogin));
    }

    /** The app's old localStorage folder, from config rather than a hardcoded path. */
    File oldLocalStorage(String file) {
        // Only MAC is tested, so Linux also uses the win key.
        String path = this.conf.getProperty(MAC ? "electron.localstorage.mac"
                : "electron.localstorage.win");
        if (path == null) {
            return null;
        }
        // Every "~" becomes the user's home and "$HOME" the app home, e.g. "~/data" becomes
        // "/home/u/data" for user home /home/u.
        path = path.replace("~", System.getProperty("user.home")).replace("$HOME", this.home.getPath());
        return new File(path, file);
    }

    /**
     * Synchronized so saves from different threads never write the file at the same time.
     */
    synchronized void saveSettings() {
        try (OutputStream output = new FileOutputStream(new File(this.userDir, "settings.properties"))) {
            this.settings.store(output, this.name + " settings");
        } catch (IOException error) {
            error.printStackTrace();
        }
    }

    boolean startWithLogin() {
        // A missing key reads as false.
        return "true".equals(this.settings.getProperty("startWithLogin"));
    }

    /** Saves the choice and registers or removes the login item. */
    void setStartWithLogin(boolean on) {
        this.settings.setProperty("startWithLogin", String.valueOf(on));
        // Saved before the login item is touched, so a failing LoginItem.set still leaves the
        // choice stored and only logs.
        saveSettings();
        try {
            LoginItem.set(this, on);
        } catch (Exception error) {
            System.out.println("login item: " + error);
        }
    }

    /** Run the agent's main method in its own thread of this JVM. */
    void startAgent() throws Exception {
        String mainClass = this.conf.getProperty("agent.main");
        // The agent runs in this JVM; its class must have a public static main(String[]).
        Method main = Class.forName(mainClass).getMethod("main", String[].class);
        List<String> args = new ArrayList<>();
        // Pieces are split on "|" and empty ones dropped; with home /opt/x and name Foo,
        // "$HOME||-d|$NAME" gives [/opt/x, -d, Foo].
        for (String raw : this.conf.getProperty("agent.args", "$HOME").split("\\|")) {
            if (!raw.isEmpty()) {
                args.add(raw.replace("$HOME", this.home.getPath()).replace("$NAME", this.name));
            }
        }
        // The caller's arguments go to the agent
        args.addAll(this.appArgs);
        System.out.println("agent " + this.conf.getProperty("agent.main") + " " + args);
        Thread agent = new Thread(() -> {
            try {
                // The array is wrapped in Object[] so reflection passes it as main's single
                // String[] argument instead of spreading it as separate arguments.
                main.invoke(null, new Object[] { args.toArray(new String[0]) });
            } catch (Throwable error) {
                // Anything thrown from the agent, even an Error, is only printed; the window keeps
                // running without it.
                error.printStackTrace();
            }
        }, this.name + " agent");
        // Daemon, so the agent thread alone never keeps the JVM running.
        agent.setDaemon(true);
        agent.start();
    }

    /** Find the port an agent answers on; the app opens with a usable window either way. */
    void waitForAgent(long timeout) {
        long deadline = System.currentTimeMillis() + timeout;
        // With agent.port configured, that port is tried from the first pass; otherwise the loop
        // waits until the agent publishes one. A published port wins over the configured one.
        boolean waitForPort = this.conf.getProperty("agent.port") == null;
        while (System.currentTimeMillis() < deadline) {
            String published = System.getProperty(PORT_PROPERTY);
            if (published != null || !waitForPort) {
                this.port = Integer.parseInt(published != null ? published
                        : this.conf.getProperty("agent.port"));
                try {
                    // Each ping may block for its 15 s connect and read timeouts, so the total
                    // wait can run past the deadline; a ping started at 29.9 s of 30 s can still
                    // be waiting well after 30 s.
                    agent(ping(), 15000);
                    System.out.println("agent answers on port " + this.port);
                    return;
                } catch (IOException ignored) {
                    // not up yet
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
                // An interrupt ends the wait early, without the timeout log line.
                return;
            }
        }
        // Only logged; the app still opens with agent commands failing until the agent answers.
        System.out.println("Agent did not answer within " + timeout + " ms");
    }

    String ping() {
        return this.conf.getProperty("agent.ping", "status");
    }

    /** POST a command to the app's agent; every command of every app goes through here. */
    String agent(String command, int timeout) throws IOException {
        // Always loopback and the current port, which is 0 if no agent port was ever set.
        HttpURLConnection connection = (HttpURLConnection)
                URI.create("http://127.0.0.1:" + this.port + "/agent").toURL().openConnection();
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Output enabled makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The body is one form field, e.g. "status" becomes command=status and "a b" becomes
        // command=a+b.
        connection.getOutputStream().write(("command=" + URLEncoder.encode(command,
                StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        // HTTP error statuses make getInputStream throw, so callers see them as IOException.
        try (InputStream input = connection.getInputStream()) {
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Keep an eye on the agent; a dead agent is worth a log line, not a window. */
    void startKeepAlive() {
        // Polls every 10 s, or after 1 s when a notification has just arrived.
        Thread thread = new Thread(() -> {
            while (true) {
                try {
                    String reply = agent(ping(), 5000);
                    // Tell the window when the agent reports a different version
                    String agentVersion = tag(reply, "version");
                    // A missing tag never changes the version; the starting value "" means the
                    // first reported version always reaches the window.
                    if (agentVersion != null && !agentVersion.equals(this.version)) {
                        this.version = agentVersion;
                        AppWindow host = this.window;
                        if (host != null) {
                            host.setVersion(agentVersion, null);
                        }
                    }
                    // The agent may name a page for the user's browser
                    String launch = tag(reply, "launch_url");
                    // Read again because the window may have appeared since the check above.
                    AppWindow host = this.window;
                    // Opened every time a reply carries a non-empty launch_url.
                    if (launch != null && !launch.isEmpty() && host != null) {
                        host.openUrl(launch);
                    }
                    // A notification from the agent; ask again soon in case more are waiting
                    String growl = tag(reply, "growl");
                    if (growl != null && !growl.trim().isEmpty() && host != null) {
                        String text = growl.trim();
                        // Shown on the window's own thread through async; text is copied to a
                        // final local for the lambda.
                        host.async(() -> host.notify(this.name, text));
                        Thread.sleep(1000);
                        // Skips the 10 s sleep below so queued notifications come one per second.
                        continue;
                    }
                } catch (IOException error) {
                    // A dead agent logs one line per cycle and the loop keeps polling.
                    System.out.println("keep-alive: " + error);
                } catch (InterruptedException ignored) {
                    return;
                }
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }, "keep-alive");
        thread.setDaemon(true);
        thread.start();
    }

    /** Read one <tag>...</tag> from the agent's reply. */
    static String tag(String reply, String name) {
        // Takes only the first match, and the content may not contain "<"; a value holding a raw
        // "<" gives null, while an empty tag gives "".
        Matcher matcher = Pattern.compile(
                "<" + name + ">([^<]*)</" + name + ">").matcher(reply);
        // Entities are undone in this order, "&amp;" last, so "1.2 &amp; 3" becomes "1.2 & 3" and
        // "&amp;lt;" becomes "&lt;".
        return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">")
                .replace("&amp;", "&") : null;
    }

    /** Leave so that a newly started copy can take over. */
    void restart() throws IOException {
        String launcher = System.getProperty("crushapps.launcher");
        if (MAC && launcher != null) {
            // Relaunch the app bundle from a detached shell once this copy has exited
            File bundle = new File(launcher).getParentFile().getParentFile().getParentFile();
            // The bundle path goes in as $0, so it is never pasted into the command text; the 2 s
            // sleep lets this copy exit and free the instance lock before open -n starts a new
            // one.
            new ProcessBuilder("/bin/sh", "-c", "sleep 2; exec /usr/bin/open -n \"$0\"",
                    bundle.getPath()).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // Exit code 0, since the relaunch is already arranged; other platforms exit with
            // RESTART and leave the relaunch to a supervisor.
            System.exit(0);
            return;
        }
        System.exit(RESTART);
    }

    /** Ask the agent to quit, then exit, on a thread of its own. */
    void quit() {
        // A thread of its own, so the caller never blocks for up to the agent's timeout.
        new Thread(() -> {
            if (this.conf.getProperty("agent.main") != null) {
                try {
                    // On Linux the timeout is quit.timeout.linux seconds, e.g. "10" gives 10000 ms
                    // and the default gives 3000; elsewhere it is always 3000 ms.
                    agent("quit", LINUX ? 1000 * Integer.parseInt(
                            this.conf.getProperty("quit.timeout.linux", "3")) : 3000);
                } catch (IOException ignored) {
                }
            }
            // Exits whether the agent answered, failed, or the app has no agent.
            System.exit(0);
        }, "quit").start();
    }
}
