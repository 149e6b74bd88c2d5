/*
 * Starts real app copies through the Apps helpers and drives them from the test. Each copy gets a
 * fresh home, written from a properties text and page files. ui reads a value from the shell's
 * widgets and run performs an action on them. js returns a script result from the page in the
 * window, and until waits for a condition within a time limit. A test that starts a copy in this
 * JVM stores it in the app field so that stop ends it after the test. Two tests instead launch a
 * separate process and judge it by exit code, printed output and the files it leaves in the home.
 */
package com.branevik.apps;

import static com.branevik.apps.Apps.http;
import static com.branevik.apps.Apps.js;
import static com.branevik.apps.Apps.run;
import static com.branevik.apps.Apps.ui;
import static com.branevik.apps.Apps.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The shell's jobs, each run from AppShell's start with an app home made for the test. */
class ShellTest {

    /**
     * The id on the heading lets js read its text back, which proves the browser shows this page.
     * agentAndPageServer also expects the page server's root to return exactly this text.
     */
    static final String PAGE = "<html><body><h1 id=title>Page</h1></body></html>";

    /**
     * Only tests that start a copy in this JVM set this. restartAppliesTheStagedUpdate leaves it
     * unset because its app runs in a launched process.
     */
    AppShell app;

    /**
     * Runs after every test, failed ones included, so a shell from one test is not still running
     * when the next test starts.
     */
    @AfterEach
    void stop() {
        Apps.stop(app);
    }

    /**
     * Returns labels in menu order. Separators come back as empty strings, as the expected lists
     * in the tests show.
     */
    static List<String> texts(Menu menu) {
        return Arrays.stream(menu.getItems()).map(MenuItem::getText).toList();
    }

    /**
     * Matches by prefix so that rows with text appended, such as a status or version, still match.
     * orElseThrow fails the test when no item starts with the text.
     */
    static MenuItem item(Menu menu, String text) {
        return Arrays.stream(menu.getItems()).filter(i -> i.getText().startsWith(text)).findFirst().orElseThrow();
    }

    /**
     * Fires the Selection listeners directly, without opening the menu. Firing them does not
     * toggle a check item, so the caller sets its selection first, as the login test does.
     */
    static void click(MenuItem item) {
        item.notifyListeners(SWT.Selection, new Event());
    }

    // S1, S3: the page loads from the page server in the window; the log goes to output.log, the last one kept
    @Test
    void startsAnAppWithItsPageAndLog() throws Exception {
        File home = Apps.home("name=ShellStart\nwindow.mode=app\n", "index.html", PAGE);
        // A separate user home gives the app its own per-user folder, .ShellStart, so the log can
        // be seeded and checked there.
        File user = Apps.userHome();
        File folder = Apps.mkdirs(new File(user, ".ShellStart"));
        // Seeds a log from an earlier run, so the start must rotate it to output.old.log rather
        // than overwrite it.
        Files.writeString(new File(folder, "output.log").toPath(), "the last life\n");
        app = Apps.start(home, user);
        // The window must show the page server's origin plus /index.html, so the page is loaded
        // through the local server.
        assertEquals(app.pageServer.origin() + "/index.html", ui(app, () -> app.window.browser.getUrl()));
        assertEquals("Page", js(app, "return document.getElementById('title').textContent"));
        assertEquals("the last life\n", Files.readString(new File(folder, "output.old.log").toPath()));
        // The new log's start line names the home by its canonical path, not by the path as given.
        assertTrue(Files.readString(new File(folder, "output.log").toPath()).contains("ShellStart starting, home " + home.getCanonicalPath()));
        assertTrue(new File(folder, "settings.properties").isFile());
    }

    // S2: a second start asks the running copy to show its window and exits
    @Test
    void aSecondStartShowsTheRunningCopy() throws Exception {
        File home = Apps.home("name=ShellTwice\n", "index.html", PAGE);
        File user = Apps.userHome();
        app = Apps.start(home, user);
        // Hides the window first, so only the second start's request can make it visible again.
        run(app, () -> app.window.shell.setVisible(false));
        // The second copy uses the same home and user home. It must end by itself within a minute
        // with exit code 0 and print the handoff line.
        Process second = Apps.launch(home, user);
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, second.exitValue());
        assertTrue(new String(second.getInputStream().readAllBytes()).contains("ShellTwice is already running; asked it to show its window."));
        until("the window shows", () -> ui(app, () -> app.window.shell.isVisible()), 5000);
    }

    // S4: the first start takes startWithLogin over from the old storage; the menu item writes and removes the autostart entry
    @Test
    void startWithLoginIsCarriedOverAndWritesTheAutostartEntry() throws Exception {
        // The old storage folder is created under the app home in the next lines, and its
        // startWithLogin file holds the value that the first start carries over into
        // settings.properties.
        File home = Apps.home("name=ShellLogin\nelectron.localstorage.win=$HOME/old storage\n", "index.html", PAGE);
        Files.createDirectories(new File(home, "old storage").toPath());
        Files.writeString(new File(home, "old storage/startWithLogin").toPath(), "false\n");
        // The launcher path goes in through a system property, which is JVM-wide, so the finally
        // block clears it and it cannot reach later tests.
        System.setProperty("crushapps.launcher", new File(home, "launcher").getPath());
        try {
            app = Apps.start(home);
            assertFalse(app.startWithLogin());
            assertTrue(Files.readString(new File(app.userDir, "settings.properties").toPath()).contains("startWithLogin=false"));
            // The autostart folder is found through XDG_CONFIG_HOME, so the test environment has
            // to set that variable.
            File entry = new File(System.getenv("XDG_CONFIG_HOME"), "autostart/ShellLogin.desktop");
            MenuItem login = ui(app, () -> item(app.window.shell.getMenuBar().getItem(0).getMenu(), "Start with Login"));
            // setSelection comes before click because notifyListeners alone leaves the check
            // item's state unchanged.
            run(app, () -> { login.setSelection(true); click(login); });
            assertTrue(app.startWithLogin());
            // The entry runs the launcher through env with a login flag, and the launcher path is
            // quoted.
            assertTrue(Files.readString(entry.toPath()).contains("Exec=env CRUSHAPPS_LOGIN=1 \"" + new File(home, "launcher").getPath() + "\"\n"));
            run(app, () -> { login.setSelection(false); click(login); });
            assertFalse(entry.exists());
            // Unchecking deletes the entry file and writes false back to settings.
            assertTrue(Files.readString(new File(app.userDir, "settings.properties").toPath()).contains("startWithLogin=false"));
        } finally {
            System.clearProperty("crushapps.launcher");
        }
    }

    // S5, S6: the agent's version and notifications reach the window; the page server serves and guards the pages
    @Test
    void agentAndPageServer() throws Exception {
        // agent.args gives the agent its version and a pages folder inside the home, which the
        // next lines create and fill.
        File home = Apps.home("name=ShellAgent\nagent.main=standin.Agent\nagent.args=version=2.5.0|pages=$HOME/agent\n",
                "index.html", PAGE, "sub/app.js", "var x;");
        Files.createDirectories(new File(home, "agent").toPath());
        Files.writeString(new File(home, "agent/from-agent.html").toPath(), "agent page");
        app = Apps.start(home);
        until("the agent's version is in the tray menu", () -> ui(app, () -> app.window.versionItem.getText()).equals("Version 2.5.0"), 5000);
        // Sends a growl command to the agent. The message then has to reach the tray tooltip, so
        // that wait allows 15000 rather than 5000.
        app.agent("growl Hello from the agent", 5000);
        until("the notification shows", () -> ui(app, () -> app.window.trayItem.getToolTip() != null
                && "Hello from the agent".equals(app.window.trayItem.getToolTip().getMessage())), 15000);

        int port = app.pageServer.port;
        // The page server's token header is what separates the two sends below: the request
        // without it gets 403 and the request with it gets 204.
        String token = "X-CrushApps-Token: " + app.pageServer.sendToken + "\r\n";
        assertArrayEquals(new String[] { "200", PAGE }, http(port, "GET", "/", "", ""));
        assertEquals("var x;", http(port, "GET", "/sub/app.js", "", "")[1]);
        assertTrue(http(port, "GET", "/crushapps-bridge.js", "", "")[1].contains("window.ipcRenderer"));
        assertTrue(http(port, "GET", "/WebInterface/crush-ui-kit/dist/kit.css", "", "")[1].contains("data-theme"));
        assertEquals("404", http(port, "GET", "/WebInterface/crush-ui-kit/dist/none.css", "", "")[0]);
        // A path that climbs out of the pages folder with .. gets 404, so app.properties cannot be
        // read through the server.
        assertEquals("404", http(port, "GET", "/../app/app.properties", "", "")[0]);
        // A PUT is refused with 405.
        assertEquals("405", http(port, "PUT", "/index.html", "", "")[0]);
        // POST /agent passes the form body to the agent. The status reply is XML carrying the
        // version the agent was started with.
        assertTrue(http(port, "POST", "/agent", "Content-Type: application/x-www-form-urlencoded\r\n", "command=status")[1].contains("<version>2.5.0</version>"));
        // Requests that fail the server's origin checks get 403. These cases are a Host header
        // naming localhost with the port, a foreign Origin, and a cross-site Sec-Fetch-Site even
        // when the token is present.
        assertEquals("403", http(port, "GET", "/", "Host: localhost:" + port + "\r\n", "")[0]);
        assertEquals("403", http(port, "POST", "/agent", "Origin: http://evil.example\r\n", "command=status")[0]);
        assertEquals("403", http(port, "POST", "/crushapps/send?channel=set-local-version", "Sec-Fetch-Site: cross-site\r\n" + token, "[\"1\"]")[0]);
        assertEquals("403", http(port, "POST", "/crushapps/send?channel=set-local-version", "", "[\"1\"]")[0]);
        // 204 only acknowledges the send, so the new local version is waited for with until rather
        // than asserted at once.
        assertEquals("204", http(port, "POST", "/crushapps/send?channel=set-local-version", token, "[\"7.1\"]")[0]);
        until("the sent message arrives", () -> "7.1".equals(app.localVersion), 5000);

        // ui=agent: every page is the agent's
        app.conf.setProperty("ui", "agent");
        // This server is built after ui=agent is set, and it serves only the agent's pages folder,
        // so the app's own index.html is 404 there.
        LocalServer agentPages = new LocalServer(app);
        agentPages.start();
        assertArrayEquals(new String[] { "200", "agent page" }, http(agentPages.port, "GET", "/from-agent.html", "", ""));
        assertEquals("404", http(agentPages.port, "GET", "/index.html", "", "")[0]);
        // a request with a body to a port where no agent answers gets 502
        app.agent("quit", 5000);
        // After the agent quits, port 1 stands for a port where nothing answers. Both servers then
        // reply 502 to a request that has a body.
        app.port = 1;
        assertEquals("502", http(port, "POST", "/agent", "", "command=status")[0]);
        assertEquals("502", http(agentPages.port, "POST", "/from-agent.html", "", "a=b")[0]);
        // This extra server is not stopped with the app, so the test stops it itself. stop(0) does
        // not wait for open exchanges.
        agentPages.server.stop(0);
    }

    // S7, S9: page.onload runs, and the page's messages reach the window app's File menu and About
    @Test
    void pageMessagesReachTheWindow() throws Exception {
        // menu.N entries are a label and an action separated by |. The js: action runs script in
        // the page, and Bad, whose action is nothing, is left out of the File menu. In
        // page.onload, $NAME becomes the app name as a script string, as the title check shows.
        File home = Apps.home("name=ShellWindow\nwindow.mode=app\nversion=3.0\nmenu.1=Title|js:document.title='from the menu'\nmenu.2=Bad|nothing\n"
                + "page.onload=document.title = $NAME\n", "index.html", PAGE);
        app = Apps.start(home);
        until("page.onload runs", () -> "ShellWindow".equals(js(app, "return document.title")), 5000);
        Menu file = ui(app, () -> app.window.shell.getMenuBar().getItem(0).getMenu());
        assertEquals(List.of("Title", "Locate log file", "About", "", "Quit"), ui(app, () -> texts(file)));
        MenuItem locate = ui(app, () -> item(file, "Locate log file"));
        // Locate log file stays disabled until the page reports a log path.
        assertFalse(ui(app, locate::getEnabled));
        // The version is sent with surrounding spaces and read back as 3.0.1, so the value is
        // trimmed.
        js(app, "ipcRenderer.send('set-log-path', '" + app.userDir.getPath() + "/output.log');"
                + "ipcRenderer.send('set-local-version', ' 3.0.1 '); return 1;");
        until("Locate log file is enabled", () -> ui(app, locate::getEnabled), 5000);
        assertEquals("3.0.1", app.localVersion);
        run(app, () -> click(item(file, "Title")));
        until("the menu's script runs", () -> "from the menu".equals(js(app, "return document.title")), 5000);
        // An empty log path disables the item again.
        js(app, "ipcRenderer.send('set-log-path', ''); return 1;");
        until("Locate log file is disabled again", () -> !ui(app, locate::getEnabled), 5000);
    }

    // S8: the tray: icon, status and version rows, custom items, and the update-version and notify messages;
    // a handler's own menu, filled when the menu opens, leaves the page's messages no disposed items to write to
    @Test
    void trayMenuFollowsThePage() throws Exception {
        // tray.status=true adds the Status row. handler names TrayHandler, whose fillTrayMenu
        // replaces the menu's items when the menu is opened.
        File home = Apps.home("name=ShellTray\ntray.icon=tray.png\ntray.status=true\nmenu.1=Open|show\nmenu.2=Log|open-log\n"
                + "handler=com.branevik.apps.TrayHandler\n", "index.html", PAGE);
        app = Apps.start(home);
        assertNotNull(ui(app, () -> app.window.trayItem.getImage()));
        // Until the menu is first opened, the tray menu holds the shell's own rows in this order.
        assertEquals(List.of("Status:", "Open", "Log", "", "Start with Login", "Version", "", "Quit"), ui(app, () -> texts(app.window.trayMenu)));
        js(app, "ipcRenderer.send('update-version', '4.2', 'connected');"
                + "ipcRenderer.send('notify', {title: 'Note', message: 'Hello'}); return 1;");
        until("the version row", () -> ui(app, () -> app.window.versionItem.getText()).equals("Version 4.2"), 5000);
        assertEquals("Status: connected", ui(app, () -> app.window.statusItem.getText()));
        assertEquals("Hello", ui(app, () -> app.window.trayItem.getToolTip().getMessage()));
        run(app, () -> app.window.shell.setVisible(false));
        // A Selection on the tray icon shows the hidden window. TrayHandler.trayClick returns
        // false, so the shell handles the click.
        run(app, () -> app.window.trayItem.notifyListeners(SWT.Selection, new Event()));
        assertTrue(ui(app, () -> app.window.shell.isVisible()));
        js(app, "ipcRenderer.send('hideWindow'); return 1;");
        until("the page hides the window", () -> !ui(app, () -> app.window.shell.isVisible()), 5000);
        // MenuDetect makes TrayHandler refill the menu, which leaves only Own. The status and
        // version rows are then disposed.
        run(app, () -> app.window.trayItem.notifyListeners(SWT.MenuDetect, new Event()));
        run(app, () -> app.window.trayMenu.setVisible(false));
        assertEquals(List.of("Own"), ui(app, () -> texts(app.window.trayMenu)));
        // These messages target the rows that no longer exist. set-local-version comes after them
        // and still arrives, which shows that handling carries on past them.
        js(app, "ipcRenderer.send('set-log-path', '/tmp/output.log'); ipcRenderer.send('update-version', '4.3');"
                + "ipcRenderer.send('set-local-version', '4.3'); return 1;");
        until("the messages after them are handled", () -> "4.3".equals(app.localVersion), 5000);
    }

    // S11: exit 64 makes the launcher start a new copy, which moves the staged update.new into the home first
    @Test
    void restartAppliesTheStagedUpdate() throws Exception {
        // With version=1, RestartHandler writes a copy of app.properties that says version=2 into
        // update.new/app and asks for a restart.
        File home = Apps.home("name=ShellRestart\nversion=1\nhandler=com.branevik.apps.RestartHandler\n", "index.html", PAGE);
        // The restart ends the running copy, so this test launches the app as its own process,
        // allowing 90 seconds for both lives.
        Process process = Apps.launch(home, Apps.userHome());
        assertTrue(process.waitFor(90, TimeUnit.SECONDS));
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.exitValue(), output);
        // The launcher prints the move of update.new, the home no longer holds update.new, and ran
        // holds 2, written by the restarted copy.
        assertTrue(output.contains("update.new moved into"), output);
        assertFalse(new File(home, "update.new").exists());
        assertEquals("2", Files.readString(new File(home, "ran").toPath()));
    }
}
