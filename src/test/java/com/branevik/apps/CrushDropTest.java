/*
 * Drives the app's login, upload, logout, bookmark, theme and tray-menu flows against a local
 * UploadServer and checks what each leaves behind: the encrypted local store, the saved settings,
 * the tray's title and tooltip, the clipboard and the uploaded files. Each test gets a new upload
 * server and user home from serve, starts the app from its repository home with start, and steers
 * it through page scripts, tray menu clicks and the helpers here, polling with until because each
 * step finishes on the UI thread or in a page. Two tests check static login and key rules, partly
 * without starting the app.
 */
package com.branevik.apps;

import static com.branevik.apps.Apps.js;
import static com.branevik.apps.Apps.run;
import static com.branevik.apps.Apps.ui;
import static com.branevik.apps.Apps.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.UploadServer;

/** CrushDrop's jobs, with CrushDrop started from its home as its launcher starts it, logging in to the upload server stand-in. */
class CrushDropTest {

    /**
     * The repository's own app folder, used as it is, not a copy made by Apps.home.
     */
    static final File HOME = new File(Apps.REPO, "apps/crushdrop");

    AppShell app;
    UploadServer upload;
    /**
     * A new user home for each test, so the store under .config/CrushDrop and the key under
     * .CrushDrop start empty unless a test writes them first.
     */
    File user;
    /**
     * Read by fillAndConnect each time; failedConnectsShowWhy points it at an unreachable port and
     * then back.
     */
    String server;

    @BeforeEach
    void serve() throws Exception {
        // Two accounts as name:password pairs, with uploads going to a new temporary folder under
        // target/apps.
        upload = new UploadServer("alice:secret,bob:pw", Files.createTempDirectory(Apps.mkdirs(Apps.ROOT).toPath(), "uploads").toFile());
        // Port 0 takes a free port; upload.port() gives the one in use.
        upload.start(0);
        server = "http://127.0.0.1:" + upload.port();
        user = Apps.userHome();
    }

    @AfterEach
    void stop() {
        // Apps.stop does nothing when app is null, as in migrateSecretDropsAnotherKeysStore, which
        // never starts it.
        Apps.stop(app);
        upload.stop();
    }

    CrushDrop drop() {
        return (CrushDrop) app.handler;
    }

    /**
     * A new reader on the folder the app writes, made on each call so that every check reads what
     * the app stored after its last step.
     */
    NodeLocalStorage oldStore() {
        return new NodeLocalStorage(new File(user, ".config/CrushDrop/Local Storage"));
    }

    /**
     * Runs the script in the server layer, not in the main page that js uses.
     */
    Object serverJs(String script) {
        return ui(app, () -> drop().server.evaluate(script));
    }

    /**
     * Start returns once the page has loaded; the form can show a little later, hence the extra
     * wait for a visible shell and a shown login element.
     */
    void start() throws Exception {
        app = Apps.start(HOME, user);
        until("the login form", () -> ui(app, () -> app.window.shell.isVisible())
                && Boolean.TRUE.equals(js(app, "return !document.getElementById('login').hidden")), 5000);
    }

    /**
     * The values go into single-quoted script literals as they are, so they must contain no quote
     * or backslash.
     */
    void fillAndConnect(String name, String password, String path) {
        js(app, "field('url').value = '" + server + "'; field('username').value = '" + name + "'; field('password').value = '"
                + password + "'; field('path').value = '" + path + "'; field('login').requestSubmit(); return 1;");
    }

    /**
     * Both flags are read on the UI thread; the 20 s allows for the full login round trip to the
     * upload server.
     */
    void untilReady() {
        until("ready to upload", () -> ui(app, () -> drop().ready && drop().serverInFront), 20000);
    }

    /**
     * The server layer must be out of front and the main page must be index.html with its form
     * shown, so that a half-finished page change does not pass.
     */
    void untilForm() {
        until("back on the form", () -> ui(app, () -> !drop().serverInFront) && Boolean.TRUE.equals(js(app,
                "return location.pathname === '/index.html' && document.readyState === 'complete' && !document.getElementById('login').hidden")), 15000);
    }

    /**
     * No tooltip means no notice yet, given as null.
     */
    String notice() {
        return ui(app, () -> app.window.trayItem.getToolTip() == null ? null : app.window.trayItem.getToolTip().getMessage());
    }

    MenuItem item(Menu menu, String text) {
        return ui(app, () -> ShellTest.item(menu, text));
    }

    Menu submenu(String text) {
        return ui(app, () -> item(trayMenu(), text).getMenu());
    }

    boolean onPage(String path) {
        return Apps.loaded(app, path);
    }

    /**
     * A radio item is selected first because notifyListeners alone does not change the selection.
     */
    void click(MenuItem item) {
        run(app, () -> {
            if ((item.getStyle() & SWT.RADIO) != 0) item.setSelection(true);
            item.notifyListeners(SWT.Selection, new Event());
        });
    }

    /**
     * Runs the MenuDetect listeners as a right click would, then hides the menu so that it does
     * not stay open; its items are then read from trayMenu.
     */
    Menu trayMenu() {
        return ui(app, () -> {
            app.window.trayItem.notifyListeners(SWT.MenuDetect, new Event());
            app.window.trayMenu.setVisible(false);
            return app.window.trayMenu;
        });
    }

    // C1: the store and this computer's key are made, and a login saved under the old fixed key moves to this key
    @Test
    void startMovesTheOldKeysLoginToThisComputersKey() throws Exception {
        // A login under the old fixed key, put in place before the app first runs, so that start
        // has something to move.
        oldStore().set("url", new Cryptr(CrushDrop.OLD_SECRET).encrypt(server + "?u=alice&p=secret"));
        start();
        String key = Files.readString(new File(user, ".CrushDrop/crushdrop.key").toPath());
        // This computer's key: 64 lowercase hex characters.
        assertTrue(key.matches("[0-9a-f]{64}"));
        assertEquals(server + "?u=alice&p=secret", new Cryptr(key).decrypt(oldStore().get("url")));
        // secretCheck holds CHECK_TEXT under the new key, which is how a later start can tell
        // which key the store uses.
        assertEquals(CrushDrop.CHECK_TEXT, new Cryptr(key).decrypt(oldStore().get("secretCheck")));
        assertEquals("1.0.0", oldStore().get("appVersion"));
        assertEquals(app.pageServer.origin() + "/index.html", ui(app, () -> app.window.browser.getUrl()));
        assertEquals("alice", js(app, "return field('username').value"));
        assertTrue(ui(app, () -> app.window.shell.isVisible()));
    }

    // C2, C4: log in through the form, upload, get the link, and the upload's failure
    @Test
    void logsInAndUploads() throws Exception {
        start();
        fillAndConnect("alice", "secret", "/inbox");
        untilReady();
        assertEquals("CrushDrop: logged in to 127.0.0.1", ui(app, () -> app.window.trayItem.getToolTipText()));
        assertEquals("true", oldStore().get("status"));
        assertEquals("/inbox", oldStore().get(CrushDrop.PATH_KEY));
        // The form's path /inbox is stored in the saved URL encoded as %2Finbox.
        assertEquals(server + "?u=alice&p=secret&path=%2Finbox", drop().savedUrl());
        until("the page has the upload path", () -> "/inbox".equals(serverJs("return window.__crushdropUploadPath")), 5000);

        // Builds a five-byte file a.txt in the iframe's file input and fires change, as a picked
        // file would.
        String pick = "var f = document.getElementById('fileUploadIframe').contentDocument, t = new DataTransfer();"
                + "t.items.add(new File(['hello'], 'a.txt')); var i = f.getElementById('file'); i.files = t.files;"
                + "i.dispatchEvent(new Event('change')); return 1;";
        serverJs(pick);
        // A new Clipboard on each poll, disposed in finally so that none is left open.
        until("the link is on the clipboard", () -> ui(app, () -> {
            Clipboard clipboard = new Clipboard(app.window.display);
            try {
                Object text = clipboard.getContents(TextTransfer.getInstance());
                return text != null && text.toString().startsWith(server + "/share/");
            } finally {
                clipboard.dispose();
            }
        }), 10000);
        assertEquals("hello", Files.readString(new File(upload.folder, "inbox/a.txt").toPath()));
        assertEquals("File is uploaded and sharing url is copied to the clipboard", notice());
        // After the upload the title is ok and the store marks it clearable, which the tray click
        // later relies on.
        assertEquals("ok", ui(app, () -> app.window.trayTitle));
        assertEquals("true", oldStore().get("isTitleClearable"));

        // A progress of 42.4 is shown as the title 42%.
        serverJs("ipcRenderer.send('upload-progress', {perc: 42.4}); return 1;");
        until("the progress title", () -> "42%".equals(ui(app, () -> app.window.trayTitle)), 5000);
        // A path that leaves the upload folder, so the next upload of the same file must fail.
        serverJs("window.__crushdropUploadPath = '../../outside'; return 1;");
        serverJs(pick);
        until("the failure shows", () -> "error".equals(ui(app, () -> app.window.trayTitle)), 10000);
        assertEquals("This file name or upload path is not allowed.", notice());
        // C8: a tray click hides the shown window and clears a clearable title a second later
        run(app, () -> app.window.trayItem.notifyListeners(SWT.Selection, new Event()));
        // The click hides the window that was shown; the clearable title then goes empty a little
        // later.
        assertFalse(ui(app, () -> app.window.shell.isVisible()));
        until("the title is cleared", () -> "".equals(ui(app, () -> app.window.trayTitle)), 5000);
    }

    // C2: an unreachable server brings an error notice and the form back; a wrong login shows the server's page
    @Test
    void failedConnectsShowWhy() throws Exception {
        start();
        // Port 1 is not served here, so the connect fails and gives the unreachable notice.
        server = "http://127.0.0.1:1";
        fillAndConnect("alice", "secret", "/");
        until("the error notice", () -> notice() != null && notice().startsWith("Unable to reach to the specified server"), 20000);
        untilForm();
        assertEquals("http://127.0.0.1:1", js(app, "return field('url').value"));
        server = "http://127.0.0.1:" + upload.port();
        fillAndConnect("alice", "wrong", "/");
        // A wrong password still brings the server's page to the front, with its alert, but ready
        // stays false.
        until("the server's page is shown", () -> ui(app, () -> drop().serverInFront), 20000);
        assertEquals("Invalid username or password.", serverJs("return document.querySelector('[role=alert]').textContent"));
        assertFalse(drop().ready);
    }

    // C3, C5: a saved login connects at start; Logout on the server's page returns to the form; a lost session logs in again once a minute
    @Test
    void savedLoginLogoutAndLostSession() throws Exception {
        // The key and the store are written before start, so the app reads a login encrypted under
        // this key and, with status true, connects at once.
        Files.writeString(Apps.mkdirs(new File(user, ".CrushDrop")).toPath().resolve("crushdrop.key"), "ab".repeat(32));
        oldStore().set("url", new Cryptr("ab".repeat(32)).encrypt(server + "?u=alice&p=secret&path=/docs"));
        oldStore().set("secretCheck", new Cryptr("ab".repeat(32)).encrypt(CrushDrop.CHECK_TEXT));
        oldStore().set("status", true);
        app = Apps.start(HOME, user);
        untilReady();

        // Clearing the server's sessions and reloading makes the session lost; the first loss logs
        // in again, which sets autoLoginAt.
        upload.sessions.clear();
        run(app, () -> drop().server.refresh());
        until("logged in again", () -> ui(app, () -> drop().ready && drop().autoLoginAt > 0 && drop().serverInFront), 20000);
        // A second loss right after the first ends on the form with status false, not with another
        // login.
        upload.sessions.clear();
        run(app, () -> drop().server.refresh());
        untilForm();
        assertEquals("false", oldStore().get("status"));

        // Reconnects with the saved login so that Logout can be tried next.
        run(app, () -> drop().goToUrl(drop().savedUrl()));
        untilReady();
        // The logout button is inside the upload iframe, not in the server page itself.
        serverJs("document.getElementById('fileUploadIframe').contentDocument.getElementById('electronAppLogoutButton').click(); return 1;");
        untilForm();
        until("the server is left", () -> "about:blank".equals(ui(app, () -> drop().server.getUrl())), 10000);
        // The server session ends too, and the stored path is removed.
        assertTrue(upload.sessions.isEmpty());
        assertNull(oldStore().get(CrushDrop.PATH_KEY));
        assertEquals("CrushDrop: not logged in", ui(app, () -> app.window.trayItem.getToolTipText()));
    }

    // C5: the server's own logout event, user-logged-out reconnecting behind the retry screen, and the tray's Logout
    @Test
    void serverReportedLogouts() throws Exception {
        start();
        fillAndConnect("alice", "secret", "/");
        untilReady();
        serverJs("ipcRenderer.send('logoutElectron'); return 1;");
        untilForm();
        assertEquals("about:blank", ui(app, () -> drop().server.getUrl()));
        // Sent from the main page: the retry screen shows first, then the app connects again with
        // the saved login.
        js(app, "ipcRenderer.send('user-logged-out'); return 1;");
        until("the retry screen", () -> ui(app, () -> app.window.browser.getUrl()).endsWith("/retrying.html"), 5000);
        untilReady();
        // the tray's Logout keeps the server's session: a connect as another user still types in that user's login
        click(item(trayMenu(), "Logout"));
        // The tray's Logout leaves the server session; connecting as the other account must still
        // end signed in as that account, which the page text shows.
        untilForm();
        fillAndConnect("bob", "pw", "/");
        untilReady();
        until("bob's session", () -> "Signed in as bob".equals(serverJs("return document.querySelector('p').textContent")), 5000);
    }

    // C6: bookmarks added, edited, used and deleted through their pages, stored encrypted; the tray's Bookmarks menu connects
    @Test
    void bookmarks() throws Exception {
        start();
        js(app, "document.getElementById('bookmarks').click(); return 1;");
        until("the list", () -> onPage("/bookmark.html") && Boolean.TRUE.equals(js(app, "return !field('empty').hidden")), 5000);
        js(app, "field('add').click(); return 1;");
        until("the bookmark form", () -> onPage("/new-bookmark.html"), 5000);
        js(app, "field('url').value = '" + server + "'; field('username').value = 'bob'; field('password').value = 'secret';"
                + "field('path').value = '/b'; field('bookmark').requestSubmit(); return 1;");
        // Back on the list with exactly one entry after the save.
        until("the list with the bookmark", () -> onPage("/bookmark.html") && Boolean.TRUE.equals(js(app, "return document.querySelectorAll('#list li').length === 1")), 5000);
        List<Map<String, Object>> stored = CrushDrop.readBookmarks(oldStore());
        String uuid = String.valueOf(stored.get(0).get("uuid"));
        // The stored entry is encrypted: the name does not appear in it, and decryptBookmark gives
        // it back.
        assertFalse(String.valueOf(stored.get(0).get("bookmark")).contains("bob"));
        assertEquals("bob", drop().decryptBookmark(stored.get(0).get("bookmark")).get("username"));

        // The second button of an entry edits it.
        js(app, "document.querySelector('#list li button:nth-of-type(2)').click(); return 1;");
        until("the bookmark to edit", () -> onPage("/new-bookmark.html") && "bob".equals(js(app, "return field('username').value")), 5000);
        js(app, "field('username').value = 'alice'; field('bookmark').requestSubmit(); return 1;");
        until("the edited bookmark", () -> onPage("/bookmark.html") && Boolean.TRUE.equals(js(app,
                "return document.querySelector('#list li div').textContent === 'alice @ " + server + "'")), 5000);
        assertEquals(1, CrushDrop.readBookmarks(oldStore()).size());
        // One entry with the same uuid, so the edit replaced the bookmark rather than adding one.
        assertEquals(uuid, String.valueOf(CrushDrop.readBookmarks(oldStore()).get(0).get("uuid")));

        // The first button connects with the bookmark, which also stores its path /b.
        js(app, "document.querySelector('#list li button').click(); return 1;");
        untilReady();
        assertEquals("/b", oldStore().get(CrushDrop.PATH_KEY));

        // from the tray, logged out: the bookmark connects at once
        click(item(trayMenu(), "Back to Login"));
        untilForm();
        // Tray bookmark items are labelled username - server.
        click(item(submenu("Bookmarks"), "alice - " + server));
        untilReady();

        // Add a new bookmark from the tray, then Cancel: back to the server's page
        click(item(submenu("Bookmarks"), "Add a new bookmark"));
        until("the bookmark form", () -> !ui(app, () -> drop().serverInFront) && onPage("/new-bookmark.html"), 5000);
        Thread.sleep(500); // back-url arrives once the page has loaded
        // Cancel goes back to where the form was opened from, here the server's page.
        js(app, "field('cancel').click(); return 1;");
        until("back on the server's page", () -> ui(app, () -> drop().serverInFront), 5000);

        js(app, "ipcRenderer.send('go-to-bookmark'); return 1;");
        until("the list", () -> onPage("/bookmark.html"), 5000);
        // The third button deletes the entry, leaving the list and the store empty.
        js(app, "document.querySelector('#list li button:nth-of-type(3)').click(); return 1;");
        until("the list is empty", () -> onPage("/bookmark.html") && Boolean.TRUE.equals(js(app, "return !field('empty').hidden")), 5000);
        assertTrue(CrushDrop.readBookmarks(oldStore()).isEmpty());
    }

    // C7, C8: the theme from the page and from the tray; window rules of the tray menu
    @Test
    void themeAndWindow() throws Exception {
        start();
        // One click turns the starting light theme dark.
        js(app, "field('theme').click(); return 1;");
        until("the dark theme is stored", () -> "dark".equals(oldStore().get("uiDataTheme")), 5000);
        assertEquals("dark", js(app, "return ipcRenderer.sendSync('get-ui-theme-sync')"));
        // The tray sets it back, and the page's data-theme follows.
        click(item(submenu("Theme"), "Light"));
        until("the page is light", () -> "light".equals(js(app, "return document.documentElement.getAttribute('data-theme')")), 5000);
        assertEquals("light", oldStore().get("uiDataTheme"));

        assertTrue(drop().hideOnDeactivate());
        // hideOnDeactivate reads the store on each call, so setting this key turns it off without
        // a restart.
        oldStore().set("dontHideWindow", true);
        assertFalse(drop().hideOnDeactivate());
        Menu menu = trayMenu();
        // Always on top is disabled while the window is attached to the tray.
        assertFalse(ui(app, () -> item(menu, "Always on top").getEnabled()));
        click(item(menu, "Attach to tray"));
        assertEquals("false", oldStore().get("windowAttachedToTray"));
        // Detaching is stored both in the page store and in the app's own settings.
        assertEquals("false", app.settings.getProperty("windowAttached"));
        assertTrue(ui(app, () -> item(trayMenu(), "Always on top").getEnabled()));
        // A stored position that the reset must remove.
        app.settings.setProperty("windowX", "5");
        click(item(trayMenu(), "Reset window position"));
        assertNull(app.settings.getProperty("windowX"));
    }

    // the rules the login flow rests on
    @Test
    void loginUrlRules() throws Exception {
        // u=a%20b leaves the query decoded as "a b", p=p%26q leaves the fragment as "p&q", and the
        // path and x=1 stay where they were.
        assertEquals(new CrushDrop.LoginTarget("https://h/WebInterface/login.html?path=%2Fa#x=1", "a b", "p&q"),
                CrushDrop.splitLogin("https://h/WebInterface/login.html?u=a%20b&path=%2Fa#p=p%26q&x=1"));
        // With no credentials both parts are null and the URL is unchanged.
        assertEquals(new CrushDrop.LoginTarget("http://h:8", null, null), CrushDrop.splitLogin("http://h:8"));
        String url = CrushDrop.loginUrl("h.example/?u=a&p=b&path=/x");
        // No scheme gives https, the login page gets path and a numeric x-crushshare in the query,
        // and u and p move to the fragment.
        assertTrue(url.matches("https://h\\.example/WebInterface/login\\.html\\?path=/x&x-crushshare=\\d+#u=a&p=b"), url);
        // An upper-case scheme is kept, and with no credentials no fragment follows.
        assertTrue(CrushDrop.loginUrl("HTTP://h:9").startsWith("HTTP://h:9/WebInterface/login.html?x-crushshare="));
        // Only p=b is removed; the other parameters keep their order.
        assertEquals("https://h/?u=a&path=/x&z", CrushDrop.withoutPassword("https://h/?u=a&p=b&path=/x&z"));
        assertEquals("https://h/", CrushDrop.withoutPassword("https://h/"));

        start();
        oldStore().set(CrushDrop.PATH_KEY, "/last dir");
        // With credentials in the fragment and no path, the stored path is added to the query
        // encoded, so /last dir becomes %2Flast%20dir.
        assertEquals(server + "/WebInterface/login.html?x=1&path=%2Flast%20dir#u=a&p=b", drop().mergeMissingPath(server + "/WebInterface/login.html?x=1#u=a&p=b"));
        // A URL that has its own path keeps it.
        assertEquals(server + "/WebInterface/login.html?u=a&p=b&path=/mine", drop().mergeMissingPath(server + "/WebInterface/login.html?u=a&p=b&path=/mine"));
        // With only u and no password the URL is left as it is.
        assertEquals(server + "/WebInterface/login.html?u=a", drop().mergeMissingPath(server + "/WebInterface/login.html?u=a"));
        String own = app.pageServer.origin() + "/WebInterface/login.html?u=a&p=b";
        // A URL on the page server's origin is never changed.
        assertEquals(own, drop().mergeMissingPath(own));
    }

    // a store written under another computer's key cannot be read: its login and bookmarks are removed
    @Test
    void migrateSecretDropsAnotherKeysStore() throws Exception {
        // A bare store in a temporary folder; no app runs in this test.
        NodeLocalStorage store = new NodeLocalStorage(Files.createTempDirectory(Apps.ROOT.toPath(), "store").toFile());
        Cryptr other = new Cryptr("c".repeat(64)), mine = new Cryptr("d".repeat(64));
        store.set("secretCheck", other.encrypt(CrushDrop.CHECK_TEXT));
        store.set("url", other.encrypt("https://h/?u=a&p=b"));
        store.set("bookmarks", "[]");
        // The check text is under another key, so the login and the bookmarks are dropped and the
        // check is rewritten under this key.
        CrushDrop.migrateSecret(store, mine, false);
        assertNull(store.get("url"));
        assertNull(store.get("bookmarks"));
        assertEquals(CrushDrop.CHECK_TEXT, mine.decrypt(store.get("secretCheck")));
        store.set("url", "kept");
        // Now that the check is under this key, a second run keeps the url.
        CrushDrop.migrateSecret(store, mine, false);
        assertEquals("kept", store.get("url"));
        Cryptr old = new Cryptr(CrushDrop.OLD_SECRET);
        store.remove("secretCheck");
        store.set("bookmarks", "[{\"uuid\":\"1\",\"bookmark\":\"" + old.encrypt("{\"username\":\"a\"}") + "\"}]");
        // With no check text, a bookmark under the old fixed key is re-encrypted under this key.
        CrushDrop.migrateSecret(store, mine, false);
        assertEquals("{\"username\":\"a\"}", mine.decrypt(String.valueOf(CrushDrop.readBookmarks(store).get(0).get("bookmark"))));
    }
}
