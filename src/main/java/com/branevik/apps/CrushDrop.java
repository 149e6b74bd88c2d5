package com.branevik.apps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * CrushDrop: the BraneVik upload app in the tray. The saved login is typed into the server's own login page
 * in a hidden server layer, the upload view is shown once it is ready, and the window and tray follow the state.
 * Renderer messages arrive through message().
 */
final class CrushDrop implements AppHandler {

    static final String OLD_SECRET = "secureKey"; // the old fixed Cryptr key of saved logins
    static final String KEY_FILE = "crushdrop.key"; // this computer's key, in the user directory
    static final String CHECK_TEXT = "crushdrop-local-key"; // encrypted as secretCheck: the store was written with this computer's key
    static final String PATH_KEY = "crushdropLastUploadPath"; // the last upload path

    final AppShell app;
    final NodeLocalStorage store;
    final Cryptr cryptr; // Cryptr with this computer's key
    AppWindow window;
    Browser server;      // the server layer (the main browser when no second layer exists)
    boolean serverInFront; // which layer is showing: CrushDrop's own page, or the server's page
    /**
     * A connect is running: the server layer stays hidden behind CrushDrop's waiting screen until its page
     * is ready or asks for the user. Set in goToUrl, cleared when the page is revealed or the connect ends.
     */
    boolean connecting;
    /** A reconnect attempt: no failure notification, a failed connect is tried again. */
    boolean isRetrying;
    /** The login has failed: a later report that the upload is not ready is not reported again until a new connect. */
    boolean loginFailed;
    boolean loggedIn;
    /** The upload page is usable. */
    boolean ready;
    /** The host of the server URL being connected, compared case-insensitively. */
    String serverHost = "";
    /** The origin (scheme://host:port) of the server URL being connected. */
    String serverOrigin = "";
    /**
     * The saved login { user, pass } to type into the server's login page once it loads;
     * null once used, or when there is none.
     */
    String[] pendingLogin;
    /** URL and time of the last injection: repeated loads of one URL within 500 ms are injected once. */
    String lastInjectUrl = "";
    long lastInjectAt;
    /**
     * The time of the last Logout click on the page (0 = none) and the URL it was clicked on,
     * and the time of the last automatic login after the session ended.
     */
    long userLogoutAt;
    String userLogoutFrom = "";
    long autoLoginAt;

    /** The connect timeout: no page in time is a failed login. */
    final Runnable verificationTimeout = () -> loginFailed("incorrect server setup");
    /** A waiting reconnect, if any. */
    Runnable retry;
    /** A server connect has been started: from then on the server layer's pages are handled. */
    boolean serverSession;
    /** The login fill got nowhere in time: the server's page is shown. */
    final Runnable revealLogin = () -> {
        if (connecting) {
            revealServer("login page: no answer from the page after 12 s");
        }
    };
    /** The page did not leave within 8 s of a Logout click: the server layer is left anyway. */
    final Runnable logoutFallback = () -> {
        if (this.userLogoutAt != 0L) {
            System.out.println("server: Logout clicked, the page did not leave within 8 s");
            logoutDone();
        }
    };

    CrushDrop(AppShell app) {
        this.app = app;
        String lsDir = app.conf.getProperty(AppShell.MAC ? "electron.localstorage.mac" : "electron.localstorage.win");
        this.store = new NodeLocalStorage(new File(lsDir.replace("~", System.getProperty("user.home")).replace("$HOME", app.home.getPath())));
        this.cryptr = new Cryptr(localSecret(app.userDir));
        migrateSecret();
        store.set("isTitleClearable", false);
        store.set("appVersion", app.conf.getProperty("version", ""));
    }

    public void init(AppWindow window) {
        this.window = window;
        // attached to the tray unless windowAttachedToTray is "false" (always on macOS)
        boolean attached = AppShell.MAC || !"false".equals(store.get("windowAttachedToTray"));
        app.settings.setProperty("windowAttached", String.valueOf(attached));
        // a saved {x,y} position becomes the windowX/windowY settings
        if (app.settings.getProperty("windowX") == null && (Object) store.get("windowPosition") instanceof String wp
                && Json.parse(wp) instanceof Map<?, ?> pos && pos.get("x") != null) {
            app.settings.setProperty("windowX", String.valueOf(((Number) pos.get("x")).intValue()));
            app.settings.setProperty("windowY", String.valueOf(((Number) pos.get("y")).intValue()));
        }
        app.saveSettings();
        // a second browser layer carries the server's pages
        this.server = window.addLayer();
        if (server != null) {
            server.addLocationListener(LocationListener.changedAdapter(e -> { if (e.top) serverLocationChanged(e.location); }));
            // the page has come up in the server layer
            server.addProgressListener(ProgressListener.completedAdapter(p -> serverLoaded(server.getUrl())));
        } else {
            server = window.browser; // form and server share the one browser
        }
        loggedIn(false);
        applyOnTop();
        window.display.timerExec(500, () -> window.show(false));
    }

    public String startPage() { return "index.html"; }

    // hidden on deactivation only while CrushDrop's own page shows, nothing connects, and dontHideWindow is not set
    public boolean hideOnDeactivate() {
        return !serverInFront && !connecting && !store.flag("dontHideWindow", false);
    }

    // tray click toggles the window; a clearable tray title is cleared a second later
    public boolean trayClick() {
        if (window.shell.isVisible()) hideAll(); else showWindow();
        if (store.flag("isTitleClearable", false)) window.display.timerExec(1000, () -> window.setTrayTitle(""));
        return true;
    }

    public void locationChanged(String url) {}

    // The server layer moved to a login URL that lacks path=: the last upload path is merged in.
    void serverLocationChanged(String u) {
        if (!remote(u)) return;
        String merged = mergeMissingPath(u);
        if (!merged.equals(u)) window.display.asyncExec(() -> server.setUrl(merged));
    }

    // CrushDrop's own page came up: the theme follows the saved value
    public void pageLoaded(String url) {
        if (local(url)) applyTheme(window.browser);
    }

    // The server's page came up in the server layer.
    void serverLoaded(String url) {
        // only pages of a started server session count
        if (!serverSession || !remote(url)) return;
        if (userLogoutDone(url)) {
            log(url, "Logout: the page has logged out");
            logoutDone();
            return;
        }
        // back on the server's login page with no Logout clicked and no login waiting: the session ended
        if (ready && pendingLogin == null && loginPage(url) && origin(url).equalsIgnoreCase(serverOrigin)) {
            sessionLost(url);
            return;
        }
        // a saved login waits and this is the server's login page: it is typed in behind the waiting screen
        boolean autoLogin = pendingLogin != null && loginPage(url) && origin(url).equalsIgnoreCase(serverOrigin);
        injectSRC(url);
        if (autoLogin) {
            log(url, "login page: CrushDrop logs in behind its waiting screen");
            progress("Signing in\u2026");
            // the page is shown if the login gets nowhere within 12 s
            window.display.timerExec(12000, revealLogin);
            fillLogin(pendingLogin[0], pendingLogin[1]);
            pendingLogin = null;
        } else {
            window.display.timerExec(-1, revealLogin);
            // a page of the server past its login page: the saved login is not typed in any more
            if (!loginPage(url) && host(url).equalsIgnoreCase(serverHost)) pendingLogin = null;
            if (!host(url).equalsIgnoreCase(serverHost))
                revealServer(where(url) + ": a page of another host (a sign-in provider?)");
            else if (loginPage(url))
                revealServer(where(url) + ": login page with no login to type in");
            else if (ready) log(url, "page loaded");
        }
        applyUploadPath();
        // the page has answered: the connect timeout and a waiting retry are cleared
        window.display.timerExec(-1, verificationTimeout);
        if (retry != null) window.display.timerExec(-1, retry);
        // the first page of the server past its login page: ready to upload
        if (!ready && !url.contains("login.html") && host(url).equalsIgnoreCase(serverHost)) readyToUpload(true);
    }

    public Object message(String ch, List<Object> args, boolean sync) {
        String a0 = Json.string(args, 0);
        switch (ch) {
            // --- theme and window state
            case "get-ui-theme-sync": return theme();
            case "get-detached-aot-sync": return !"false".equals(store.get("detachedAlwaysOnTop"));
            // --- bookmarks
            case "get-bookmarks": return bookmarks();
            case "delete-bookmark": saveBookmarks(without(bookmarks(), Json.field(args, 0, "uuid"))); return "";
            // --- crushapps-cryptr: the renderer's encryption, with this computer's key
            case "crushapps-cryptr": {
                String text = Json.string(args, 2);
                if (text == null) return ""; // nothing to en- or decrypt
                try { return "decrypt".equals(a0) ? cryptr.decrypt(text) : cryptr.encrypt(text); }
                catch (RuntimeException e) { System.out.println("crushapps-cryptr: " + e); return ""; }
            }
            case "crushapps-secret": return "local"; // the key itself stays in Java
            // --- login and bookmark flow
            case "get-url": getUrl(); return null;
            case "go-to-url": // a connect the user starts goes to the login page: the chosen login replaces a session the server holds
                if ("true".equals(Json.string(args, 1))) { isRetrying = false; cancelTimers(); a0 = loginUrl(a0); }
                goToUrl(a0); return null;
            case "save-url": persistPath(a0); store.set("url", cryptr.encrypt(onOldKey() ? withoutPassword(a0) : a0)); return null;
            case "loginsuccess":
                if (!isRetrying && !window.shell.isVisible()) window.notify("Success", "Logged in");
                loggedIn(true); return null;
            case "loginerror": case "bookmark-error":
                window.display.timerExec(-1, verificationTimeout);
                loginFailed(Json.field(args, 0, "message")); loggedIn(false); return null;
            case "ready-to-upload": readyToUpload(truthy(Json.field(args, 0, "status"))); return null;
            case "upload-progress": { String perc = Json.field(args, 0, "perc"); if (perc != null && truthy(perc)) title(Math.round(Double.parseDouble(perc)) + "%", false); break; }
            case "share-link": {
                title("ok", true);
                String url = Json.field(args, 0, "url");
                boolean hasUrl = url != null && !url.isEmpty();
                if (hasUrl) window.setClipboard(url);
                if (hasUrl || truthy(Json.field(args, 0, "message")))
                    window.notify("Success", "File is uploaded and sharing url is copied to the clipboard");
                break;
            }
            case "copy-url":
                if (a0 != null && !a0.isEmpty()) { window.setClipboard(a0); window.notify("Success", "Sharing url is copied to the clipboard"); }
                break;
            case "upload-failed": title("error", true); window.notify("Error", Json.field(args, 0, "message")); break;
            case "upload-canceled": title("", true); break;
            case "loggedout":
                // the page reports a logout: a reconnect, with the page's scripts put back in
                if (truthy(Json.field(args, 0, "flag"))) {
                    isRetrying = true;
                    injectSRC(server.getUrl());
                }
                break;
            case "user-logged-out":
                loggedIn(false);
                String url = savedUrl(); // the stored login: log the user back in
                if (url != null) {
                    isRetrying = true; reconnecting(); goToUrl(loginUrl(url));
                }
                break;

            // --- one-way state notifications
            case "connected": loggedIn(true); break;
            case "disconnected": loggedIn(false); break;
            case "showWindow": window.display.timerExec(50, this::showWindow); break;
            case "hideWindow": case "toggle-view": case "close": hideAll(); break;
            case "open-file-select": window.setOnTop(window.shell, false); break; // the native picker dialog has to stack over the window
            case "close-file-select": applyOnTop(); break; // the picker is gone, the preference is back
            case "refreshUIElectron": server.refresh(); break;

            case "logoutElectron": loggedOut(); break; // the server's own logout event

            // The renderer saw the page's Logout clicked: back to CrushDrop's form at once. The server layer is
            // left once the page has logged out, or after 8 s at the latest.
            case "crushdrop-logout":
                System.out.println("page: Logout clicked");
                userLogoutAt = System.currentTimeMillis();
                userLogoutFrom = server.getUrl();
                store.set("status", false);
                store.remove(PATH_KEY);
                window.display.asyncExec(() -> { loggedIn(false); showForm(); });
                window.display.timerExec(8000, logoutFallback);
                break;

            // The renderer's watch on the waiting login page has given up: the page is shown to the user.
            case "crushdrop-login-show": if (connecting) revealServer("login page: " + a0); break;

            // The page's own light/dark toggle: stored like the tray's theme item.
            case "crushdrop-theme":
                if (("light".equals(a0) || "dark".equals(a0)) && !a0.equals(theme())) {
                    System.out.println("page: theme " + a0);
                    store.set("uiDataTheme", a0);
                    applyTheme(window.browser);
                }
                break;

            // --- ignored
            case "update-tray": case "dev-tools": return null;

            // --- navigation between CrushDrop's pages
            case "quit-app": app.quit(); return null;
            case "go-to-login": {
                leaveServer();
                open(window.local("index.html"));
                // the bookmark is handed over once the new page has loaded
                Map<String, Object> b = bookmark(a0);
                if (b != null) window.afterNextLoad(() -> window.emit("set-login", b));
                return null;
            }
            case "go-to-bookmark":
                open(window.local("bookmark/bookmark.html"));
                return null;
            case "add-new-bookmark":
                open(window.local("bookmark/new-bookmark.html"));
                return null;
            case "back-from-new-bookmark":
                open(a0);
                return null;
            case "save-bookmark": {
                List<Map<String, Object>> list = bookmarks();
                String uuid = Json.field(args, 0, "uuid");
                if ("edit".equals(Json.field(args, 0, "action"))) list = without(list, uuid);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("uuid", uuid);
                String bookmark = Json.field(args, 0, "bookmark");
                entry.put("bookmark", onOldKey() ? bookmarkWithoutPassword(cryptr, bookmark) : bookmark); // without the local key no password is saved
                list.add(0, entry);
                saveBookmarks(list);
                open(Json.field(args, 0, "url"));
                return null;
            }
            case "edit-bookmark": {
                Map<String, Object> b = bookmark(Json.field(args, 0, "uuid"));
                open(window.local("bookmark/new-bookmark.html"));
                if (b != null) window.afterNextLoad(() -> window.emit("set-bookmark", b));
                return null;
            }
            default: return UNHANDLED;
        }
        return null;
    }

    // --- login flow -------------------------------------------------------

    /**
     * Renderer get-url, answered by an event: got-url with the saved URL of a logged-in session,
     * otherwise invalid-url with the login form values taken out of it.
     */
    void getUrl() {
        String url = savedUrl();
        if (store.flag("status", false)) {
            window.emit("got-url", mergeMissingPath(url != null ? url : ""));
        } else {
            Map<String, Object> msg = new LinkedHashMap<>();
            if (url != null && url.indexOf('?') > 0) {
                Map<String, String> q = params(url);
                msg.put("username", decode(q.get("u")));
                msg.put("password", decode(q.get("p")));
                msg.put("url", url.substring(0, url.indexOf('?')));
                msg.put("path", decode(q.get("path")));
            }
            window.emit("invalid-url", msg);
        }
    }

    /**
     * The connect: one of CrushDrop's pages is opened directly; a server URL is probed first and then
     * loaded in the server layer behind CrushDrop's waiting screen.
     */
    void goToUrl(String url) {
        if (url == null) return;
        // CrushDrop's own pages
        if (url.startsWith("file:") || local(url)) { cancelTimers(); connecting = false; open(url); return; }
        userLogoutAt = 0; // a new connect: a Logout click no longer waits for its page to leave
        window.display.timerExec(-1, logoutFallback);
        // the last upload path is merged into a login URL that lacks it; u= and p= are taken out of the URL
        // and typed into the login page instead
        LoginTarget target = splitLogin(mergeMissingPath(url));
        String page = target.url;
        serverSession = true; serverHost = host(page); serverOrigin = origin(page);
        pendingLogin = target.user != null && !target.user.isEmpty() && target.pass != null
                ? new String[] { target.user, target.pass } : null;
        // a new connect supersedes the timers of the last one, and its failure is reported anew
        cancelTimers();
        loginFailed = false;
        window.display.timerExec(120000, verificationTimeout); // the connect gives up after two minutes
        if (page.contains("WebInterface/login.html")) {
            // a login page URL: the window is shown
            window.display.timerExec(50, this::showWindow);
        }
        connecting = true; // CrushDrop's waiting screen stays in front until the server's page is ready
        showOwn();
        // the server is probed off the UI thread before its page is loaded
        new Thread(() -> {
            String error = reachable(page);
            window.async(() -> {
                if (error == null) server.setUrl(page); else loadFailed(url, error);
            });
        }, "server check").start();
    }

    record LoginTarget(String url, String user, String pass) {}

    /**
     * Takes u= and p= out of the query and the fragment of a URL; the rest of the URL stays.
     */
    static LoginTarget splitLogin(String url) {
        int hash = url.indexOf('#');
        String urlNoFragment = hash < 0 ? url : url.substring(0, hash);
        int q = urlNoFragment.indexOf('?');
        String user = null, pass = null;
        List<String> query = new ArrayList<>(), fragment = new ArrayList<>();
        for (int loc = 0; loc < 2; loc++) {
            String[] parts = (loc == 0 ? q < 0 ? "" : urlNoFragment.substring(q + 1)
                                       : hash < 0 ? "" : url.substring(hash + 1)).split("&");
            for (String part : parts) {
                if (part.isEmpty()) continue;
                if (part.startsWith("u=")) user = decode(part.substring(2));
                else if (part.startsWith("p=")) pass = decode(part.substring(2));
                else (loc == 0 ? query : fragment).add(part);
            }
        }
        String clean = (q < 0 ? urlNoFragment : urlNoFragment.substring(0, q))
                + (query.isEmpty() ? "" : "?" + String.join("&", query))
                + (fragment.isEmpty() ? "" : "#" + String.join("&", fragment));
        return new LoginTarget(clean, user, pass);
    }

    /**
     * The server's login pages: /WebInterface/login.html, /WebInterface/new-ui/login.html and
     * /WebInterface/Files/login.html (case-insensitive, query and fragment ignored).
     */
    static boolean loginPage(String url) {
        try {
            String path = URI.create(url).getPath();
            return path != null && path.matches("(?i)/WebInterface/(new-ui/|Files/)?login\\.html");
        } catch (IllegalArgumentException e) { return false; }
    }

    /** scheme://host:port, empty if the URL does not parse. */
    static String origin(String url) {
        try {
            URI uri = URI.create(url);
            if (uri.getScheme() == null || uri.getHost() == null) return "";
            String scheme = uri.getScheme().toLowerCase();
            int port = uri.getPort() >= 0 ? uri.getPort() : scheme.equals("https") ? 443 : 80;
            return scheme + "://" + uri.getHost().toLowerCase() + ":" + port;
        } catch (IllegalArgumentException e) { return ""; }
    }

    /**
     * Types the saved login into the server's login form and submits it. Hidden or invisible fields are
     * never typed into; whenever the page asks for the user, shows a captcha or stays on the login page,
     * the renderer is told (crushdrop-login-show) so the page can be shown.
     */
    void fillLogin(String user, String pass) {
        window.display.asyncExec(() -> { if (!server.isDisposed())
            server.execute(FILL_LOGIN + "(" + Json.quote(user) + "," + Json.quote(pass) + ");"); });
    }

    static final String FILL_LOGIN = """
            (function (u, p) {
              var tries = 0, captchaWaits = 0, hiddenSeen = 0;
              var ASKS = ".modal.is-active, dialog[open], [role=dialog], [role=alertdialog], [role=alert], .toast-error, .toast-warning";
              var DIALOGS = ".modal.is-active, dialog[open], [role=dialog], [role=alertdialog]";
              function show(why) {
                try {
                  window.ipcRenderer.send("crushdrop-login-show", why);
                } catch (e) {}
              }
              function visible(e) {
                if (!e || !e.getBoundingClientRect) return false;
                var r = e.getBoundingClientRect(), s = window.getComputedStyle(e);
                return r.width > 0 && r.height > 0 && s.visibility !== "hidden" && s.display !== "none";
              }
              function asking(before) {
                var all = document.querySelectorAll(ASKS);
                for (var i = 0; i < all.length; i++) {
                  if (before.indexOf(all[i]) < 0 && visible(all[i]) && (all[i].innerText || "").trim()) return all[i];
                }
                return null;
              }
              function go() {
                var user = document.querySelector("#username, input[name=username]");
                var pass = document.querySelector("#password, input[name=password]");
                var form = pass && (pass.form || document.getElementById("loginForm"));
                var complete = document.readyState === "complete";
                // hidden on purpose (login_page_hide_login_inputs: sign in through a provider): never typed into, even where
                // the page's styles still draw it; shown once it has stayed hidden 300 ms (not only while the page draws)
                if (complete && form && (form.hidden || form.closest("[hidden]"))) {
                  if (++hiddenSeen >= 3) {
                    show("the login fields are hidden: nothing typed in");
                    return;
                  }
                  setTimeout(go, 100);
                  return;
                }
                hiddenSeen = 0;
                if (!(user && pass && form && complete && visible(form) && visible(pass)) && tries++ < 60) {
                  setTimeout(go, 100);
                  return;
                }
                if (!user || !pass || !form) {
                  console.log("CrushDrop: no login form");
                  show("no login form on the page");
                  return;
                }
                if (!visible(form) || !visible(pass)) {
                  show("the login fields are not visible: nothing typed in");
                  return;
                }
                if (window.hasCaptcha || document.querySelector(".g-recaptcha, .h-captcha, iframe[src*=captcha]")) {
                  if (!captchaWaits) show("captcha");
                  if (window.hasCaptcha && !window.captchaToken && captchaWaits++ < 50) {
                    setTimeout(go, 100);
                    return;
                  }
                }
                user.value = u;
                pass.value = p;
                [user, pass].forEach(function (el) {
                  try {
                    el.dispatchEvent(new Event("input", { bubbles: true }));
                    el.dispatchEvent(new Event("change", { bubbles: true }));
                  } catch (e) {}
                });
                var before = [].slice.call(document.querySelectorAll(ASKS));
                var left = false;
                var leaving = function () {
                  left = true;
                };
                window.addEventListener("pagehide", leaving);
                window.addEventListener("beforeunload", leaving);
                // last of all listeners (window, bubbling), and only while this submit is dispatched: should the page's own
                // handler not stop the form's plain submit, this does (it would send the password to the form's action)
                var guard = function (e) {
                  if (e.target === form && !e.defaultPrevented) e.preventDefault();
                };
                window.addEventListener("submit", guard);
                var btn = form.querySelector("#sign-in-button,[type=submit]");
                try {
                  var sent = false;
                  try {
                    if (form.requestSubmit) {
                      if (btn && btn.form === form) form.requestSubmit(btn);
                      else form.requestSubmit();
                      sent = true;
                    }
                  } catch (e) {}
                  if (!sent) {
                    if (btn) btn.click();
                    else form.dispatchEvent(new Event("submit", { bubbles: true, cancelable: true }));
                  }
                } finally {
                  window.removeEventListener("submit", guard);
                }
                var at = Date.now(), seen = null, seenAt = 0;
                (function watch() {
                  if (left) return;
                  var a = asking(before) || (visible(form) ? null : form);
                  if (a !== seen) {
                    seen = a;
                    seenAt = Date.now();
                  }
                  // a dialog at once; a message, or another form, once it has stayed half a second (a page that moves on
                  // right after a message is not stopping)
                  if (seen && ((seen !== form && seen.matches(DIALOGS)) || Date.now() - seenAt > 500)) {
                    show(seen === form ? "the page shows another form" : "the page asks: " + (seen.innerText || "").trim().replace(/\\s+/g, " ").slice(0, 80));
                    return;
                  }
                  if (Date.now() - at > 4000) {
                    show("still on the login page 4 s after sending");
                    return;
                  }
                  setTimeout(watch, 100);
                })();
              }
              setTimeout(go, 1000);
            })""";

    // The server could not be reached: a reconnect is tried again in 5 s, otherwise back to the form.
    void loadFailed(String url, String error) {
        System.out.println("server not reachable: " + error + (isRetrying ? " (retrying)" : ""));
        store.set("status", false);
        cancelTimers();
        connecting = false;
        if (!isRetrying)
            window.notify("Error", "Unable to reach to the specified server. Please check settings. " + error);
        title("error", true);
        if (isRetrying) {
            retry = () -> { isRetrying = false; goToUrl(url); };
            window.display.timerExec(5000, retry);
            open(window.local("retrying.html"));
        } else {
            showForm();
            window.display.timerExec(1000, this::showWindow);
        }
    }

    /** The connect probe: null when a server answered on the URL's host and port (status code irrelevant), else the error. */
    static String reachable(String url) {
        try {
            URI uri = URI.create(url);
            HttpURLConnection con = (HttpURLConnection) URI.create(uri.getScheme() + "://" + uri.getRawAuthority() + "/").toURL().openConnection();
            // only reachability is probed, nothing is sent: a self-signed server counts as reachable too
            if (con instanceof HttpsURLConnection https) {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] c, String a) {}
                    public void checkServerTrusted(X509Certificate[] c, String a) {}
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                } }, null);
                https.setSSLSocketFactory(ctx.getSocketFactory());
                https.setHostnameVerifier((h, s) -> true);
            }
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setInstanceFollowRedirects(false);
            con.getResponseCode();
            con.disconnect();
            return null;
        } catch (IOException | IllegalArgumentException | GeneralSecurityException e) {
            return e.getClass().getSimpleName() + " : " + (e.getMessage() != null ? e.getMessage() : "");
        }
    }

    /** The upload is usable (true) or the server is not set up for CrushDrop (false). */
    void readyToUpload(boolean status) {
        // already ready: only the upload path is handed on again
        if (status && ready) { applyUploadPath(); return; }
        if (status) {
            log(server.getUrl(), "logged in");
            ready = true;
            loggedIn(true);
            window.display.timerExec(-1, verificationTimeout);
            store.set("status", true);
            store.set("dontHideWindow", true);
            title("", true);
            if (!isRetrying && !window.shell.isVisible()) window.notify("Success", "CrushDrop is now ready to use");
            isRetrying = false;
            applyUploadPath();
            if (connecting) { // the upload view is waited for behind the waiting screen
                progress("Opening your upload folder\u2026");
                whenUploadViewReady();
            }
        }
        else if (!loginFailed) {
            // not usable: reported as a failed login, once
            store.set("status", true);
            title("", true);
            window.display.timerExec(-1, verificationTimeout);
            loginFailed("incorrect server setup");
        }
    }

    /**
     * Whether the page has logged out after a Logout click: a login page, or another URL than the one
     * Logout was clicked on (fragments ignored).
     */
    boolean userLogoutDone(String url) {
        if (userLogoutAt == 0) return false;
        // a Logout click older than five minutes no longer counts
        if (System.currentTimeMillis() - userLogoutAt > 300000) { userLogoutAt = 0; return false; }
        return loginPage(url) || !url.split("#")[0].equals(userLogoutFrom.split("#")[0]);
    }

    /** The page has logged out after a Logout click: the server layer is left unless a new connect is running. */
    void logoutDone() {
        userLogoutAt = 0;
        window.display.timerExec(-1, logoutFallback);
        if (!connecting) leaveServer();
    }

    /** The server's own logout event: logged out, back to CrushDrop's form. */
    void loggedOut() {
        userLogoutAt = 0;
        window.display.timerExec(-1, logoutFallback);
        pendingLogin = null;
        isRetrying = false;
        cancelTimers();
        loggedIn(false);
        store.set("status", false);
        store.remove(PATH_KEY);
        showForm();
        leaveServer();
    }

    /**
     * The server's login page came back while ready with no Logout clicked: the saved login is used again,
     * at most once a minute; otherwise back to CrushDrop's form, logged out.
     */
    void sessionLost(String url) {
        loggedIn(false);
        String stored = savedUrl();
        long now = System.currentTimeMillis();
        if (stored != null && now - autoLoginAt > 60_000) {
            log(url, "login page again with no Logout: the session ended, logging in again");
            autoLoginAt = now;
            isRetrying = true;
            reconnecting();
            goToUrl(loginUrl(stored));
        } else {
            log(url, "login page again with no Logout: the session ended again within a minute, back to CrushDrop's form");
            cancelTimers();
            store.set("status", false);
            showForm();
            leaveServer();
        }
    }

    /**
     * A failed login: the message is shown and the server's page revealed; "cancelled" goes back to
     * CrushDrop's form instead.
     */
    void loginFailed(String reason) {
        String message = reason == null ? "incorrect server setup" : reason;
        store.set("status", false);
        cancelTimers();
        loginFailed = true;
        if (!message.equals("cancelled")) {
            if (!message.isEmpty()) window.notify("Error", message);
            revealServer("the login failed: " + message);
        } else {
            connecting = false; showForm(); leaveServer();
        }
        isRetrying = false;
    }

    /** Cancels the timers of a connect: the connect timeout, the login reveal and a waiting retry. */
    void cancelTimers() {
        window.display.timerExec(-1, verificationTimeout);
        window.display.timerExec(-1, revealLogin);
        if (retry != null) window.display.timerExec(-1, retry);
    }

    // Marks the server's pages for CrushDrop: the login page also gets a Cancel button; other pages
    // are injected at most once per URL within 500 ms.
    void injectSRC(String url) {
        if (url == null) return;
        if (url.contains("login.html")) {
            server.execute("try{window.$ && $('#btnLogin').before('<a class=\"button crushsync-only\" id=\"cancelDrop\" onclick=\"history.back();return false;\">Cancel</a>');localStorage.setItem(\"crushsync\", \"true\");setTimeout(function () { localStorage.setItem(\"crushsync\", \"true\");window.$ && $(\"body\").addClass(\"crushsync\");}, 1000);}catch(ex){console.log(ex);}");
            return;
        }
        long now = System.currentTimeMillis();
        if (url.equals(lastInjectUrl) && now - lastInjectAt < 500) return;
        lastInjectUrl = url;
        lastInjectAt = now;
        window.display.asyncExec(() -> server.execute("try{window.localizations = window.localizations || {}; localizations.uploadPanel = localizations.uploadPanel || {}; localStorage.setItem(\"crushsync\", \"true\");setTimeout(function () { localStorage.setItem(\"crushsync\", \"true\");window.$ && $(\"body\").addClass(\"crushsync\");}, 1000);setTimeout(function () { localStorage.setItem(\"crushsync\", \"true\");window.$ && $(\"body\").addClass(\"crushsync\");}, 2000);}catch(ex){console.log(ex);}"));
    }

    // --- window and tray ---------------------------------------------------

    /** Shows the window and applies always-on-top. */
    void showWindow() {
        window.show(false);
        applyOnTop();
    }

    void hideAll() {
        window.shell.setVisible(false);
    }

    /** Brings CrushDrop's own layer to the front. */
    void showOwn() {
        serverInFront = false;
        window.showLayer(window.browser);
    }

    /** Ends the connect and shows the server's page; a note, if any, is logged. */
    void revealServer(String note) {
        connecting = false;
        window.display.timerExec(-1, revealLogin);
        if (note != null) System.out.println("server: page shown: " + note);
        if (serverInFront) return;
        serverInFront = true;
        if (server == window.browser) return; // a single layer: nothing to swap
        // the page fades in over 180 ms
        server.execute("(function(){var b=document.body;if(!b)return;b.style.transition='none';b.style.opacity='0';void b.offsetWidth;})();");
        window.showLayer(server);
        server.execute("(function(){var b=document.body;if(!b)return;b.style.transition='opacity 180ms ease-out';b.style.opacity='1';setTimeout(function(){b.style.transition='';b.style.opacity='';},250);})();");
        // the opacity is reset should the fade not have run
        window.display.timerExec(500, () -> { if (!server.isDisposed())
            server.execute("(function(){var b=document.body;if(b&&b.style.opacity==='0'){b.style.transition='';b.style.opacity='';}})();"); });
    }

    /** Back to CrushDrop's login form. */
    void showForm() {
        connecting = false;
        showOwn();
        String cur = window.browser.getUrl();
        if (cur != null && cur.startsWith(window.local("index.html")))
            getUrl();
        else
            window.navigate(window.local("index.html"));
    }

    /** The reconnect screen. */
    void reconnecting() {
        showOwn();
        window.navigate(window.local("retrying.html"));
    }

    /**
     * Opens one of CrushDrop's pages; a server URL only brings the server layer to the front
     * during a server session.
     */
    void open(String url) {
        if (url != null && remote(url)) {
            if (serverSession) revealServer(null);
            return;
        }
        showOwn();
        window.navigate(url);
    }

    void leaveServer() {
        connecting = false;
        if (server != window.browser && !server.isDisposed()) server.setUrl("about:blank");
    }

    /** The progress text of CrushDrop's waiting screen. */
    void progress(String message) {
        window.emit("crushdrop-progress", message);
    }

    /** 'asks' for a dialog outside the upload frame, 'ready' once the upload frame has built its view, else 'wait'. */
    static final String UPLOAD_VIEW = "return (function(){var d=document,f=d.getElementById('fileUploadIframe');var m=d.querySelectorAll('.modal.is-active,[role=alertdialog],dialog[open]');for(var i=0;i<m.length;i++){if(!(f&&m[i].contains(f))&&m[i].offsetParent!==null&&(m[i].innerText||'').trim())return 'asks';}var fd=null;try{fd=f&&f.contentDocument;}catch(e){}if(fd&&fd.readyState==='complete'&&fd.querySelector('#electronAppLogoutButton,#uploadDragAndDropSection'))return 'ready';return 'wait';})();";

    /**
     * Waits behind the waiting screen for the upload view: the page is shown once the view is ready (seen twice),
     * at once if the page asks for the user, and after 6 s at the latest.
     */
    void whenUploadViewReady() {
        int[] readyChecks = { 0 };
        Runnable[] poll = new Runnable[1];
        long deadline = System.currentTimeMillis() + 6000;
        poll[0] = () -> {
            if (!connecting || serverInFront || server.isDisposed()) return;
            String state;
            try {
                state = String.valueOf(server.evaluate(UPLOAD_VIEW));
            } catch (RuntimeException e) { state = "wait"; }
            if (state.equals("asks")) revealServer("upload page: the page asks for the user");
            else if (state.equals("ready") && ++readyChecks[0] >= 2) revealServer(null);
            else if (System.currentTimeMillis() > deadline)
                revealServer("upload page: the upload view was not built within 6 s");
            else window.display.timerExec(100, poll[0]);
        };
        window.display.timerExec(100, poll[0]);
    }

    boolean attached() {
        return AppShell.MAC || !"false".equals(store.get("windowAttachedToTray"));
    }

    /** Always on top only while the window is detached and the detached setting is on. */
    void applyOnTop() {
        boolean onTop = !attached() && !"false".equals(store.get("detachedAlwaysOnTop"));
        window.setOnTop(window.shell, onTop);
    }

    void loggedIn(boolean on) {
        loggedIn = on;
        if (!on) ready = false; // logged out: not ready either
        // tray tooltip: logged in (to host) / not logged in
        String host = on ? host(server.getUrl()) : "";
        window.setTrayToolTip(app.name + (on ? ": logged in" + (host.isEmpty() ? "" : " to " + host) : ": not logged in"));
    }

    static String host(String url) {
        try { String h = url == null ? null : URI.create(url).getHost(); return h == null ? "" : h; }
        catch (IllegalArgumentException e) { return ""; }
    }

    void title(String text, boolean clearable) {
        window.setTrayTitle(text);
        store.set("isTitleClearable", clearable);
    }

    public boolean fillTrayMenu(Menu menu) {
        boolean status = store.flag("status", false);
        MenuItem header = new MenuItem(menu, SWT.PUSH);
        String host = loggedIn ? host(server.getUrl()) : "";
        header.setText(loggedIn ? "Logged in" + (host.isEmpty() ? "" : " to " + host) : "Not logged in");
        header.setEnabled(false);
        new MenuItem(menu, SWT.SEPARATOR);
        if (status)
            window.item(menu, "Logout", () -> { loggedIn(false); store.set("status", false); showForm(); leaveServer(); });
        bookmarksMenu(menu, status);
        if (status) window.item(menu, "Refresh", () -> server.refresh());
        new MenuItem(menu, SWT.SEPARATOR);
        // start with the user's login
        MenuItem boot = new MenuItem(menu, SWT.CHECK);
        boot.setText("Start with Login");
        boot.setSelection(app.startWithLogin());
        boot.addListener(SWT.Selection, e -> {
            app.setStartWithLogin(boot.getSelection());
            store.set("startWithLogin", boot.getSelection());
        });
        // Theme submenu: light and dark, the stored one selected
        {
            MenuItem theme = new MenuItem(menu, SWT.CASCADE);
            theme.setText("Theme");
            Menu sub = new Menu(menu);
            theme.setMenu(sub);
            for (String value : new String[] { "light", "dark" }) {
                MenuItem item = new MenuItem(sub, SWT.RADIO);
                item.setText(value.equals("light") ? "Light" : "Dark");
                item.setSelection(theme().equals(value));
                item.addListener(SWT.Selection, e -> {
                    if (!item.getSelection()) return;
                    store.set("uiDataTheme", value);
                    applyTheme(window.browser);
                    applyTheme(server);
                });
            }
        }
        window.item(menu, "Back to Login", () -> { loggedIn(false); store.set("status", false); showForm(); leaveServer(); showWindow(); });
        window.item(menu, "Reset window position", () -> { store.remove("windowPosition"); app.settings.remove("windowX"); app.settings.remove("windowY"); app.saveSettings(); showWindow(); });
        if (!AppShell.MAC) {
            MenuItem attach = new MenuItem(menu, SWT.CHECK);
            attach.setText("Attach to tray");
            attach.setSelection(attached());
            attach.addListener(SWT.Selection, e -> {
                boolean nowAttached = !attached();
                store.set("windowAttachedToTray", nowAttached);
                app.settings.setProperty("windowAttached", String.valueOf(nowAttached));
                app.saveSettings();
                applyOnTop();
                showWindow();
            });
            // always-on-top applies while detached: the setting sticks, only its effect waits for detaching
            MenuItem aot = new MenuItem(menu, SWT.CHECK);
            aot.setText("Always on top (when detached)");
            aot.setSelection(!"false".equals(store.get("detachedAlwaysOnTop")));
            aot.setEnabled(!attached());
            aot.addListener(SWT.Selection, e -> {
                boolean on = "false".equals(store.get("detachedAlwaysOnTop"));
                store.set("detachedAlwaysOnTop", on);
                applyOnTop();
                window.display.timerExec(80, () -> window.emit("crushdrop-aot-changed", on)); // the page is told the new value
            });
        }
        MenuItem version = new MenuItem(menu, SWT.PUSH);
        version.setText("Version " + app.conf.getProperty("version", ""));
        version.setEnabled(false);
        window.item(menu, "Restart CrushDrop", () -> {
            try { app.restart(); } catch (IOException ex) { System.out.println("restart: " + ex); }
        });
        new MenuItem(menu, SWT.SEPARATOR);
        window.item(menu, "Quit", app::quit);
        return true;
    }

    void bookmarksMenu(Menu menu, boolean loggedOn) {
        List<Map<String, Object>> list = bookmarks();
        Menu parent = menu;
        if (!list.isEmpty()) {
            MenuItem item = new MenuItem(menu, SWT.CASCADE);
            item.setText("Bookmarks");
            parent = new Menu(menu);
            item.setMenu(parent);
            for (Map<String, Object> record : list) {
                Map<String, Object> conf = decryptBookmark(record.get("bookmark"));
                if (conf == null) continue;
                String label = conf.get("username") + " - " + conf.get("url");
                window.item(parent, label, () -> {
                    // a logged-in user has to confirm the switch
                    if (store.flag("status", false)
                            && !window.ask("CrushDrop", "Are you sure you want to switch to " + label + "?")) return;
                    store.set("status", false);
                    loggedIn(false);
                    leaveServer();
                    open(window.local("index.html"));
                    window.afterNextLoad(() -> window.emit("login-from-tray", conf)); // connect with the clicked bookmark's stored login
                });
            }
        }
        window.item(parent, "Add a new bookmark", () -> {
            // remember the location the user is on, so they can get back to the page
            String old = serverInFront ? server.getUrl() : window.browser.getUrl();
            open(window.local("bookmark/new-bookmark.html"));
            window.afterNextLoad(() -> window.emit("back-url", old));
            showWindow();
        });
    }

    // --- persistence -------------------------------------------------------

    /**
     * This computer's key, kept in crushdrop.key in the user directory and made once from 32 random bytes.
     * Should it be neither readable nor writable, the old fixed key is used (see onOldKey).
     */
    static String localSecret(File userDir) {
        File key = new File(userDir, KEY_FILE);
        try {
            if (key.isFile()) { // 64 lowercase hex characters
                String value = Files.readString(key.toPath(), StandardCharsets.UTF_8).trim();
                if (value.matches("[0-9a-f]{64}")) return value;
                System.out.println(KEY_FILE + " unreadable: a new key is made");
            }
            byte[] bytes = new byte[32];
            new SecureRandom().nextBytes(bytes);
            String value = HexFormat.of().formatHex(bytes);
            userDir.mkdirs();
            Path draft = new File(userDir, KEY_FILE + ".new").toPath();
            Files.deleteIfExists(draft);
            if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) // secret: created private, never via umask
                Files.createFile(draft, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
            else Files.createFile(draft);
            Files.writeString(draft, value, StandardCharsets.UTF_8);
            Files.move(draft, key.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return value;
        } catch (IOException | RuntimeException e) {
            System.out.println(KEY_FILE + ": " + e + "; the saved login and bookmarks stay under the old key this time, and no password is saved");
            return OLD_SECRET;
        }
    }

    /** Moves the saved login and bookmarks from the old fixed key to this computer's key. */
    void migrateSecret() {
        migrateSecret(store, cryptr, onOldKey());
    }

    /**
     * Moves url and bookmarks from the old fixed key to the key of cryptr and marks the store with secretCheck.
     * A store marked by another key cannot be read: its url and bookmarks are removed.
     */
    static void migrateSecret(NodeLocalStorage store, Cryptr cryptr, boolean onOld) {
        if (onOld) return; // no local key: nothing to move
        String marker = store.get("secretCheck");
        if (marker != null && !marker.isEmpty()) {
            String text;
            try { text = cryptr.decrypt(marker); } catch (RuntimeException e) { text = null; }
            if (CHECK_TEXT.equals(text)) return; // the store already belongs to this key
            System.out.println("the saved login and bookmarks were saved with another key and cannot be read: removed");
            store.remove("url");
            store.remove("bookmarks");
            store.set("secretCheck", cryptr.encrypt(CHECK_TEXT));
            return;
        }
        Cryptr old = new Cryptr(OLD_SECRET);
        String url = store.get("url");
        String newUrl = null;
        if (url != null && encrypted(url)) newUrl = cryptr.encrypt(old.decrypt(url));
        List<Map<String, Object>> list = readBookmarks(store);
        boolean changed = false;
        for (Map<String, Object> b : list) {
            Object value = b.get("bookmark");
            if (value == null || !encrypted(String.valueOf(value))) continue;
            try { b.put("bookmark", cryptr.encrypt(old.decrypt(String.valueOf(value)))); changed = true; }
            catch (RuntimeException ignored) {} // not readable with the old key: left as it is
        }
        if (newUrl != null) store.set("url", newUrl);
        if (changed) store.set("bookmarks", Json.write(list));
        store.set("secretCheck", cryptr.encrypt(CHECK_TEXT));
        if (newUrl != null || changed)
            System.out.println("the saved login and bookmarks are now encrypted with this computer's key");
    }

    /** Whether a value looks like Cryptr output: even-length hex of at least 32 characters. */
    static boolean encrypted(String value) {
        return value != null && value.length() >= 32 && value.length() % 2 == 0
                && value.matches("[0-9a-fA-F]+");
    }

    /** Whether the old fixed key is in use: then no password is saved. */
    boolean onOldKey() {
        return cryptr.fixedKey(OLD_SECRET);
    }

    /** A login URL without its p= item. */
    static String withoutPassword(String url) {
        if (url == null) return null;
        int q = url.indexOf('?');
        if (q < 0) return url;
        StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
        boolean first = true;
        for (String part : url.substring(q + 1).split("&", -1)) {
            if (part.startsWith("p=")) continue;
            if (!first) sb.append('&');
            sb.append(part);
            first = false;
        }
        System.out.println("crushdrop.key is not in use: the login is saved without its password this time");
        return sb.toString();
    }

    /** An encrypted bookmark without its password; unchanged if it has none or cannot be read. */
    @SuppressWarnings("unchecked")
    static String bookmarkWithoutPassword(Cryptr cryptr, String stored) {
        if (stored == null) return null;
        try {
            Object parsed = Json.parse(cryptr.decrypt(stored));
            if (!(parsed instanceof Map)) return stored;
            Map<String, Object> cfg = new LinkedHashMap<>((Map<String, Object>) parsed);
            if (cfg.remove("password") == null) return stored;
            System.out.println("crushdrop.key is not in use: the bookmark is saved without its password this time");
            return cryptr.encrypt(Json.write(cfg));
        } catch (RuntimeException e) {
            return stored;
        }
    }

    List<Map<String, Object>> bookmarks() {
        return readBookmarks(store);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> readBookmarks(NodeLocalStorage storage) {
        List<Map<String, Object>> list = new ArrayList<>();
        String s = storage.get("bookmarks");
        if (s == null) return list;
        try {
            if (Json.parse(s) instanceof List<?> parsed) {
                for (Object o : parsed) {
                    if (o instanceof Map) list.add((Map<String, Object>) o);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("bookmarks unreadable: " + e);
        }
        return list;
    }

    void saveBookmarks(List<Map<String, Object>> list) {
        store.set("bookmarks", Json.write(list));
    }

    static List<Map<String, Object>> without(List<Map<String, Object>> list, String uuid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> b : list) {
            if (!String.valueOf(b.get("uuid")).equals(uuid)) out.add(b);
        }
        return out;
    }

    Map<String, Object> bookmark(String uuid) {
        if (uuid == null) return null;
        for (Map<String, Object> b : bookmarks()) {
            if (String.valueOf(b.get("uuid")).equals(uuid)) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("uuid", uuid);
                out.put("bookmark", decryptBookmark(b.get("bookmark")));
                return out;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> decryptBookmark(Object value) {
        try {
            Object parsed = Json.parse(cryptr.decrypt(String.valueOf(value)));
            return parsed instanceof Map ? (Map<String, Object>) parsed : null;
        } catch (RuntimeException e) {
            System.out.println("bookmark unreadable: " + e);
            return null;
        }
    }

    /**
     * The login page URL for a saved login: https:// when no scheme is given, u= and p= in the fragment,
     * the other query items kept, and a fresh x-crushshare marker added.
     */
    static String loginUrl(String stored) {
        String url = stored.matches("(?i)^https?://.*") ? stored : "https://" + stored;
        int q = url.indexOf('?');
        String root = (q < 0 ? url : url.substring(0, q)).replaceAll("/+$", "");
        List<String> query = new ArrayList<>(), fragment = new ArrayList<>();
        if (q >= 0) for (String part : url.substring(q + 1).split("#")[0].split("&"))
            if (!part.isEmpty()) {
                if (part.startsWith("u=") || part.startsWith("p=")) fragment.add(part); // credentials move to the fragment
                else query.add(part);
            }
        query.add("x-crushshare=" + System.currentTimeMillis() / 1000);
        return root + "/WebInterface/login.html?" + String.join("&", query)
                + (fragment.isEmpty() ? "" : "#" + String.join("&", fragment));
    }

    /**
     * A server login URL with u= and p= (in the query or the fragment) but no path= gets the last upload path
     * as path=, in front of the fragment.
     */
    String mergeMissingPath(String url) {
        if (url == null || !url.contains("WebInterface/login.html") || !remote(url)) return url;
        Map<String, String> q = params(url);
        if (q.get("path") != null && !q.get("path").trim().isEmpty()) return url;
        int fragment = url.indexOf('#');
        Map<String, String> f = fragment < 0 ? Map.of() : params("?" + url.substring(fragment + 1));
        String u = q.get("u") != null && !q.get("u").isEmpty() ? q.get("u") : f.get("u");
        String p = q.get("p") != null && !q.get("p").isEmpty() ? q.get("p") : f.get("p");
        if (u == null || u.isEmpty() || p == null || p.isEmpty()) return url;
        String path = store.get(PATH_KEY);
        if (path == null || path.isEmpty()) return url;
        String head = fragment < 0 ? url : url.substring(0, fragment), tail = fragment < 0 ? "" : url.substring(fragment);
        return head + (head.indexOf('?') >= 0 ? "&" : "?") + "path=" + encode(path) + tail;
    }

    String savedUrl() {
        String stored = store.get("url");
        if (stored == null || stored.isEmpty()) return null;
        try {
            return cryptr.decrypt(stored);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The path= of a saved login URL is remembered as the last upload path.
    void persistPath(String placedUrl) {
        if (placedUrl == null || placedUrl.indexOf('?') < 0) return;
        String path = params(placedUrl).get("path");
        if (path != null && !path.trim().isEmpty())
            store.set(PATH_KEY, decode(path.trim()));
    }

    /**
     * Hands the last upload path ("/" when none) to the server's page: as a window variable, a document attribute,
     * a message to the upload frame and a crushdrop-upload-path event.
     */
    void applyUploadPath() {
        String stored = store.get(PATH_KEY);
        String path = stored == null || stored.trim().isEmpty() ? "/" : stored.trim();
        String qPath = Json.quote(path);
        window.display.asyncExec(() -> server.execute(
                "try{window.__crushdropUploadPath=" + qPath + ";}catch(_e){}"
                + "try{document.documentElement.setAttribute(\"data-crushdrop-upload-path\"," + qPath + ");}catch(_e){}"
                + "try{var _ifr=document.querySelector(\"#fileUploadIframe\");"
                + "if(_ifr&&_ifr.contentWindow){_ifr.contentWindow.postMessage({key:\"crushdropUploadPath\",value:" + qPath + "},\"*\");}}catch(_e){}"
                + "try{if(typeof window.dispatchEvent===\"function\"){window.dispatchEvent(new CustomEvent(\"crushdrop-upload-path\",{detail:{path:" + qPath + "}}));}}catch(_e){}"));
    }

    // --- theme -------------------------------------------------------------

    String theme() {
        return "dark".equals(store.get("uiDataTheme")) ? "dark" : "light";
    }

    /**
     * Applies the saved theme to a page: CrushDrop's own pages get data-theme on the document and in localStorage;
     * the server's pages also on their w-theme elements, with a themeChanged event and a theme message to the
     * upload and share frames.
     */
    void applyTheme(Browser target) {
        if (target == null || target.isDisposed()) return;
        String q = Json.quote(theme());
        window.display.asyncExec(() -> {
            if (target.isDisposed()) return;
            if (local(target.getUrl())) {
                // CrushDrop's own page
                target.execute("try{document.documentElement.setAttribute(\"data-theme\"," + q + ");}catch(_e){}"
                    + "try{localStorage.setItem(\"data-theme\"," + q + ");}catch(_e){}");
                return;
            }
            // the server's page
            target.execute("(function(t){try{document.documentElement.setAttribute(\"data-theme\",t);}catch(_e){}try{localStorage.setItem(\"data-theme\",t);}catch(_e){}"
                + "try{document.querySelectorAll(\"w-theme\").forEach(function(s){s.setAttribute(\"data-theme\",t);});}catch(_e){}"
                + "try{window.dispatchEvent(new CustomEvent(\"themeChanged\",{detail:{theme:t}}));}catch(_e){}"
                + "[\"#fileUploadIframe\",\"#manageShareIframe\"].forEach(function(q){try{var f=document.querySelector(q);if(f&&f.contentWindow)f.contentWindow.postMessage({key:\"theme\",value:t},window.location.origin);}catch(_e){}});"
                + "})(" + q + ");");
        });
    }

    /** The script for every page, read from crushdrop-pages.js; null if it is missing or unreadable. */
    public String pageScript() {
        try (InputStream in = CrushDrop.class.getResourceAsStream("crushdrop-pages.js")) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.out.println("crushdrop-pages.js: " + e);
            return null;
        }
    }

    // --- url, query, and encoding helpers ----------------------------------

    boolean local(String url) {
        return url == null || url.isEmpty() || url.startsWith("about:")
                || origin(url).equals(origin(app.pageServer.origin()));
    }

    static void log(String url, String text) {
        System.out.println("server: " + text + " (" + where(url) + ")");
    }

    static String where(String url) {
        try {
            URI uri = URI.create(url);
            return origin(url) + (uri.getRawPath() == null ? "" : uri.getRawPath());
        } catch (IllegalArgumentException | NullPointerException e) { return "?"; }
    }

    /** An http(s) page not served by CrushDrop itself. */
    boolean remote(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://")) && !local(url);
    }

    /** A renderer value that is not null, empty, "false", "0" or "null". */
    static boolean truthy(String value) {
        return value != null && !value.isEmpty() && !value.equals("false") && !value.equals("0") && !value.equals("null");
    }

    static Map<String, String> params(String url) {
        Map<String, String> out = new LinkedHashMap<>();
        int i = url.indexOf('?');
        if (i < 0) return out;
        // the fragment is not part of the query; keys are lower-cased, the first one wins
        for (String part : url.substring(i + 1).split("#")[0].split("&")) {
            int eq = part.indexOf('=');
            String k = (eq >= 0 ? part.substring(0, eq) : part).trim().toLowerCase();
            if (k.isEmpty() || out.containsKey(k)) continue;
            out.put(k, eq >= 0 ? part.substring(eq + 1).trim() : "");
        }
        return out;
    }

    static String decode(String value) {
        if (value == null) return "";
        try { return URLDecoder.decode(value, StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return value; }
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
                .replace("%21", "!").replace("%27", "'").replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    }
}
