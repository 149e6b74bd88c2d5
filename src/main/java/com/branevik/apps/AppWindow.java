/*
 * Builds and runs the native window that hosts the app's web page, served from the local page
 * server, in an SWT Browser, with a tray panel, menus, dialogs and notifications around it. run
 * creates the Display, shell, browser, menus and tray in that order, loads the page and then spins
 * the event loop until the display is disposed. Pages talk to the window through the crushappsSend
 * browser function: calls from pages off the app's own origin are limited to a fixed channel set,
 * synchronous calls are answered directly through the handler, and the rest are queued to
 * onMessage on the UI thread. Tray drawing shares trayBase, trayData1/2 and trayTitle, which
 * drawTray combines into the shown image. Methods that other threads call go through async or sync
 * so that widgets are only touched on the UI thread.
 */
package com.branevik.apps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageDataProvider;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolTip;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;
import org.eclipse.swt.widgets.Widget;

/**
 * The native window around the web page: an SWT Browser with the page server's
 * address, a tray icon with its menu, the edit menu, file dialogs, notifications
 * and the message bridge for pages that know crushappsSend.
 */
final class AppWindow {
    /**
     * The owning app object: the source of conf, settings, pageServer, updates and the quit path.
     */
    final AppShell app;
    /**
     * Fixed when the window is constructed; it decides panel versus window behavior in
     * createShell, createMenus and show.
     */
    final boolean tray;
    /**
     * The default start page; it is also launched in the system browser whenever no embedded
     * browser exists.
     */
    final String pageUrl;

    /**
     * Created in run; it is null before then, and async and sync do nothing while it is null or
     * disposed.
     */
    Display display;
    Shell shell;
    /**
     * Null when no browser engine could be created; every method that uses it checks for that
     * first.
     */
    Browser browser;
    /**
     * Null for non-tray apps and when the platform has no system tray, so the tray methods return
     * early.
     */
    TrayItem trayItem;
    Menu trayMenu;
    /**
     * Replaced each time fillTrayMenu runs, and null while a handler's own menu is shown; setVersion
     * writes to whichever item is current.
     */
    MenuItem versionItem;
    MenuItem statusItem;
    /** Every MenuItem that can open the log folder; enabled once the page names its log. */
    final List<MenuItem> logItems = new ArrayList<>();
    /** The tray/app "Start with Login" item; every copy is updated when one changes. */
    final List<MenuItem> loginItems = new ArrayList<>();
    /** The log path, sent by the page. */
    volatile String logPath;
    /** The client's own server address; open-server menu paths are resolved against it. */
    volatile String serverUrl;
    /** True while a modal dialog is up: the window must not hide. */
    boolean dialogOpen;
    /** True while show places the panel, so the move it causes is not stored as the user's. */
    boolean placing;
    /** The wait for the menu bar icon's position, its start time (0 = no wait). */
    long iconWaitSince;
    /**
     * True while a single 100 ms retry timer is queued in show, so repeated calls do not stack
     * timers.
     */
    boolean iconWaitPending;

    /** A handler supplied by the app's launcher, if any; null for default behavior. */
    AppHandler handler;
    /** Runs once after the next page load. */
    final List<Runnable> afterLoad = new ArrayList<>();
    /**
     * The untitled tray image owned by this window; loadTrayIcon and drawTray dispose it only once
     * the tray item no longer shows it.
     */
    Image trayBase;
    /** Pixel data of the 1x and 2x tray pictures; the titled tray is composed from them. */
    ImageData trayData1;
    /**
     * Null when no usable 2x file is configured; titledTray then scales trayData1 to double size
     * instead.
     */
    ImageData trayData2;
    /**
     * Never null: setTrayTitle maps null to "". An empty title shows the plain trayBase.
     */
    String trayTitle = "";

    /**
     * Only reads the configuration; no widget is created until run.
     */
    AppWindow(AppShell app) {
        this.app = app;
        this.tray = app.trayApp();
        // The page is served from the local page server.
        this.pageUrl = app.pageServer.origin() + "/" + app.conf.getProperty("page", "index.html");
    }

    /**
     * Makes the calling thread the SWT UI thread and blocks in the event loop until the display is
     * disposed.
     */
    void run() {
        // Called before the Display is created so that the name applies to it.
        Display.setAppName(app.name);
        display = new Display();
        // A tray app runs as a menu bar app.
        if (AppShell.MAC && tray) MacSupport.menuBarApp();
        // Assigned before createShell because installBridge, reached through pageBrowser, reads
        // handler.pageScript() while it builds the bridge script.
        handler = app.handler;
        createShell();
        createMenus();
        // The handler is initialized only after the shell, browser and menus exist, so it can
        // change them.
        if (handler != null) handler.init(this);

        // Quitting (Cmd-Q) goes through requestQuit.
        display.addListener(SWT.Close, e -> {
            // Cancelling the default close lets requestQuit ask for confirmation before app.quit
            // runs.
            e.doit = false;
            requestQuit();
        });
        // The application menu's About item.
        Menu systemMenu = display.getSystemMenu();
        // Tray apps do not hook the About item; only window apps react to it.
        if (systemMenu != null && !tray)
            for (MenuItem item : systemMenu.getItems())
                if (item.getID() == SWT.ID_ABOUT)
                    item.addListener(SWT.Selection, e -> about());

        // Without a browser there is nothing to load here; the page opens in the system browser
        // further down.
        if (browser != null) loadPage();
        // setVersion queues its work with asyncExec, so the menu text changes only once the event
        // loop below runs.
        if (!app.version.isEmpty()) setVersion(app.version, null);

        if (!tray) {
            shell.open();
            // No embedded browser: the page opens in the default system browser instead.
            if (browser == null) Program.launch(pageUrl);
        } else if (Boolean.getBoolean("crushapps.show")) {
            // The crushapps.show system property forces the panel open at start, placed as if the
            // user had clicked the tray icon.
            show(true);
        } else if (AppShell.LINUX && !LoginItem.startedAtLogin()) {
            // On Linux the window opens at start, except when started at login.
            show(false);
        }
        // Command-line runs never check for updates.
        if (app.updates.configured() && !app.cmdRun()) {
            // 20 seconds after startup, then once a day.
            display.timerExec(20000, () -> app.updates.check(true));
            // Schedules the first daily check 24 hours from now; the 20 second check above runs
            // independently of it.
            dailyUpdateCheck();
        }

        while (!display.isDisposed()) {
            // Sleeps while no events are pending, so an idle app does not spin the CPU.
            if (!display.readAndDispatch()) display.sleep();
        }
    }

    void createShell() {
        // Tray panels stay on top unless window.ontop is false.
        boolean onTop = !"false".equals(app.conf.getProperty("window.ontop"));
        int style;
        if (!tray) {
            // Resizable, with minimize and maximize.
            style = SWT.CLOSE | SWT.TITLE | SWT.MIN | SWT.MAX | SWT.RESIZE;
        } else if (AppShell.MAC) {
            // Borderless: the web page draws the panel itself.
            style = SWT.NO_TRIM | (onTop ? SWT.ON_TOP : 0);
        } else if (AppShell.LINUX) {
            // A normal resizable window.
            style = SWT.TITLE | SWT.MIN | SWT.CLOSE | SWT.RESIZE;
        } else {
            // A titled panel with a close button; minimizing is opt-in.
            style = SWT.TITLE | SWT.CLOSE
                    | (onTop ? SWT.ON_TOP : 0)
                    | ("true".equals(app.conf.getProperty("window.minimizable")) ? SWT.MIN : 0);
        }
        // The style bits chosen above are fixed once the Shell is created; changing them later
        // would need a new shell.
        shell = new Shell(display, style);
        shell.setText(app.name);
        shell.setLayout(new FillLayout());
        Image icon = image(app.conf.getProperty("window.icon"));
        if (icon != null) shell.setImage(icon);
        // Per-platform heights; window.height is the fallback.
        String height = app.conf.getProperty(AppShell.MAC ? "window.height.mac" : "window.height.win",
                app.conf.getProperty("window.height", "420"));
        // On Linux the first lookup uses the window.height.win key, because only macOS picks the
        // .mac key, and window.height.linux then overrides it. For example, with only
        // window.height=500 set, Linux gets 500; with nothing set every platform gets 420.
        if (AppShell.LINUX) height = app.conf.getProperty("window.height.linux", height);
        // A non-numeric width or height in the configuration makes parseInt throw, and createShell
        // stops here.
        shell.setSize(Integer.parseInt(app.conf.getProperty("window.width", "400")),
                Integer.parseInt(height));

        if (AppShell.WINDOWS)
            System.setProperty("org.eclipse.swt.browser.EdgeDataDir", new File(app.userDir, "webview").getPath());
        // May be null; the rest of the class then falls back to launching pageUrl externally.
        browser = pageBrowser(shell);
        if (browser != null) {
            browser.addLocationListener(LocationListener.changedAdapter(e -> {
                // Only top-level navigations are reported; changes inside frames are ignored.
                if (e.top && handler != null) handler.locationChanged(e.location);
            }));
        }

        shell.addListener(SWT.Close, e -> {
            // Closing a tray panel only hides it, which keeps the page and its state alive;
            // closing a window app goes through requestQuit.
            e.doit = false;
            if (tray) shell.setVisible(false);
            else requestQuit();
        });
        // Clicking anywhere else hides the panel.
        if (tray && AppShell.MAC) shell.addListener(SWT.Deactivate, e -> {
            // dialogOpen stops the panel from hiding while a MessageBox or file dialog has taken
            // focus away from it.
            if (!dialogOpen && (handler == null || handler.hideOnDeactivate())) shell.setVisible(false);
        });
        // Remembers where the user moved the panel, unless it is attached to the tray.
        if (tray && AppShell.WINDOWS) shell.addListener(SWT.Move, e -> {
            // A panel attached to the tray keeps computed positions, so its moves are not stored,
            // nor are the positions show computes.
            if (placing || "true".equals(app.settings.getProperty("windowAttached"))) return;
            Point p = shell.getLocation();
            app.settings.setProperty("windowX", String.valueOf(p.x));
            app.settings.setProperty("windowY", String.valueOf(p.y));
            // Settings are written on every move event, not only when the drag ends.
            app.saveSettings();
        });
    }

    /** A page browser with the message bridge and new-window handling; null when no browser is available. */
    Browser pageBrowser(Shell shell) {
        // Both the main browser and every layer from addLayer are built here, so they all get the
        // bridge and the new-window rule.
        Browser browser;
        try {
            // Edge (WebView2) on Windows.
            browser = new Browser(shell, AppShell.WINDOWS ? SWT.EDGE : SWT.NONE);
        } catch (SWTError e) {
            // An SWTError means no browser engine is available; the stack trace is printed and
            // callers get null.
            e.printStackTrace();
            return null;
        }
        // The bridge is installed before any URL is set, so the first page load already sees it.
        installBridge(browser);
        // New windows are never shown: web addresses open in the system browser
        // and the child window is disposed.
        browser.addOpenWindowListener(e -> {
            // This child shell is never opened; it exists only to host a browser that catches the
            // new window's first navigation.
            Shell child = new Shell(display);
            Browser inner = new Browser(child, AppShell.WINDOWS ? SWT.EDGE : SWT.NONE);
            inner.addLocationListener(LocationListener.changingAdapter(ev -> {
                // Every navigation in the child is cancelled; its first location decides what
                // happens, and the child is disposed later through asyncExec rather than inside
                // its own event.
                ev.doit = false;
                if (webAddress(ev.location)) Program.launch(ev.location);
                else if (ev.location != null && !ev.location.startsWith("about:"))
                    System.out.println("new window not opened (not a web address)");
                display.asyncExec(child::dispose);
            }));
            // Hands the hidden browser to SWT as the target of the new-window request.
            e.browser = inner;
        });
        return browser;
    }

    /** The only channels a page other than the app's own may send. */
    static final Set<String> REMOTE_CHANNELS = Set.of(
            "page-error", "share-link", "copy-url", "user-logged-out", "quit-app",
            "loginsuccess", "loginerror", "bookmark-error", "ready-to-upload",
            "upload-progress", "upload-failed", "upload-canceled", "loggedout",
            "connected", "disconnected", "showWindow", "hideWindow", "toggle-view",
            "close", "open-file-select", "close-file-select",
            "get-ui-theme-sync", "get-detached-aot-sync", "refreshUIElectron",
            "logoutElectron", "crushdrop-logout", "crushdrop-login-show",
            "crushdrop-theme", "update-tray", "dev-tools");
    /**
     * The last theme that followTheme saw; it flips when Display.isSystemDarkTheme() stops
     * matching it.
     */
    boolean trayDark;

    /** Whether the page's address is this shell's own origin. */
    boolean ownPage(Browser browser) {
        String url;
        // getUrl can throw during navigation or teardown; that case counts as not the app's own
        // page, as do a null or disposed browser.
        try { url = browser == null || browser.isDisposed() ? null : browser.getUrl(); }
        catch (RuntimeException e) { url = null; }
        return ownUrl(url, app.pageServer.origin());
    }

    /** The separator check keeps "127.0.0.1:4000" from matching "127.0.0.1:40001". */
    static boolean ownUrl(String url, String origin) {
        // An empty origin matches nothing, so a server without an origin never treats a page as
        // its own.
        if (url == null || origin == null || origin.isEmpty()) return false;
        if (url.equals(origin)) return true;
        // The length check guarantees that charAt below has a character to read at
        // origin.length().
        if (!url.startsWith(origin) || url.length() <= origin.length()) return false;
        char boundary = url.charAt(origin.length());
        // For example, origin + "/x", origin + "?a" and origin + "#top" all match, while origin +
        // "1" fails because the character after the origin is '1'.
        return boundary == '/' || boundary == '?' || boundary == '#';
    }

    /** Whether the address is an http, https or mailto address. */
    static boolean webAddress(String url) {
        if (url == null) return false;
        String lower = url.trim().toLowerCase(java.util.Locale.ROOT);
        return lower.startsWith("https://") || lower.startsWith("http://")
                || lower.startsWith("mailto:");
    }

    /** Only a folder (not a .app bundle) or an existing .log/.txt file of this
     * computer may be opened. */
    static boolean openablePath(String path) {
        if (path == null || path.trim().isEmpty() || path.contains("://")) return false;
        File file = new File(path);
        String name = file.getName().toLowerCase(java.util.Locale.ROOT);
        // The name is lower-cased first, so "Tool.APP" is refused as well as "Tool.app".
        if (file.isDirectory()) return !name.endsWith(".app");
        // Only files that already exist qualify; a .log path to a missing file returns false.
        return file.isFile() && (name.endsWith(".log") || name.endsWith(".txt"));
    }

    /**
     * Registers crushappsSend in the browser, appends the bridge script to the code SWT injects
     * for that function, and adds a check that re-injects it after page loads.
     */
    void installBridge(Browser browser) {
        // crushappsSend(channel, argsJson, synchronous) delivers page messages to the shell.
        BrowserFunction sendFunction = new BrowserFunction(browser, "crushappsSend") {
            @Override
            public Object function(Object[] args) {
                // A missing channel becomes "", which is not a remote channel, so such a call
                // needs the app's own page.
                String channel = args.length > 0 ? String.valueOf(args[0]) : "";
                // Missing or null arguments become the empty JSON array "[]".
                String argsJson = args.length > 1 && args[1] != null ? String.valueOf(args[1]) : "[]";
                // Only a real boolean true makes the call synchronous; a string "true" is handled
                // as asynchronous.
                boolean synchronous = args.length > 2 && Boolean.TRUE.equals(args[2]);
                // Pages other than the app's own may only use the remote channels.
                if (!REMOTE_CHANNELS.contains(channel) && !ownPage(browser)) {
                    System.out.println("page message refused (not the app's own page): " + channel);
                    // A refused synchronous call still returns the JSON text "null", the same
                    // answer syncMessage gives when nothing handles the message.
                    return synchronous ? "null" : null;
                }
                // Synchronous calls are answered within this call through the handler;
                // asynchronous ones are queued to onMessage through message.
                if (synchronous) return syncMessage(channel, argsJson);
                message(channel, argsJson);
                return null;
            }
        };
        // The bridge script, prefixed with the page origin and the send token.
        String bridge;
        try (InputStream in = AppWindow.class.getResourceAsStream("crushapps-bridge.js")) {
            bridge = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // A missing or unreadable bridge resource is wrapped and rethrown; pageBrowser does
            // not catch it, because it only catches SWTError.
            throw new IllegalStateException(e);
        }
        // The origin and send token are assigned as quoted strings before the bridge body, so the
        // bridge can read them when it runs.
        String script = "window.__crushappsPages=" + Json.quote(app.pageServer.origin())
                + ";window.__crushappsToken=" + Json.quote(app.pageServer.sendToken) + ";\n" + bridge;
        // The handler may add its own script.
        String extra = handler != null ? handler.pageScript() : null;
        if (extra != null && !extra.isEmpty()) script = script + "\n" + extra;
        // Stays null when any reflective step fails; no re-check listener is added in that case.
        String injected = null;
        try {
            // Through SWT internals the bridge joins the script injected with crushappsSend.
            Field webBrowserField = Browser.class.getDeclaredField("webBrowser");
            webBrowserField.setAccessible(true);
            Object webBrowser = webBrowserField.get(browser);
            Field functionStringField = BrowserFunction.class.getDeclaredField("functionString");
            functionStringField.setAccessible(true);
            if (AppShell.WINDOWS) {
                // WebView2: the bridge is registered as a script of its own.
                Method method = webBrowser.getClass().getDeclaredMethod("registerFunctionScript", int.class, String.class);
                method.setAccessible(true);
                method.invoke(webBrowser, 0x7FFFFFFE, script);
                // On this path functionString is left unchanged, so the text to re-inject is
                // assembled here from the function string and the script.
                injected = functionStringField.get(sendFunction) + "\n" + script;
            } else {
                // Appending to functionString makes SWT's own injection of crushappsSend carry the
                // bridge script along with it.
                functionStringField.set(sendFunction, functionStringField.get(sendFunction) + "\n" + script);
                injected = (String) functionStringField.get(sendFunction);
                // Off macOS the user script is refreshed with the extended function string.
                if (!AppShell.MAC) {
                    Method method = webBrowser.getClass().getDeclaredMethod("updateUserScript");
                    method.setAccessible(true);
                    method.invoke(webBrowser);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Failure is not fatal: the window still works, with the bridge only where a page
            // includes it itself.
            System.out.println("bridge not injected (pages with the script tag still have it): " + e);
        }
        if (injected == null) return;
        // The wrapper runs the injected code only when crushappsSend is missing or the
        // __crushappsBridge flag is unset, so running it again after the bridge is in place does
        // nothing.
        String supervisor = "if(typeof window.crushappsSend!=='function'||!window.__crushappsBridge){" + injected + "\n}";
        // Reinstalls the bridge whenever a loading page lost it.
        browser.addProgressListener(new ProgressAdapter() {
            // changed fires repeatedly while a page loads and completed fires once at the end;
            // both re-check, so the bridge returns early in a load.
            @Override public void changed(ProgressEvent e) { ensureBridge(browser, supervisor); }
            @Override public void completed(ProgressEvent e) { ensureBridge(browser, supervisor); }
        });
    }

    /** Runs the bridge check script in the page; failures are only logged. */
    static void ensureBridge(Browser browser, String script) {
        // The check runs from progress events, which can arrive while the browser is being
        // disposed.
        if (browser.isDisposed()) return;
        try {
            browser.execute(script);
        } catch (RuntimeException e) {
            // A failing check is logged and not rethrown, so a broken page cannot break progress
            // handling.
            System.out.println("bridge check: " + e);
        }
    }

    /**
     * Adds a second page browser in the same window, stacked below the main one.
     *
     * @return the layered browser, or null when it cannot be created
     */
    Browser addLayer() {
        // Layers gives every child the whole client area, so the browsers sit on top of one
        // another and z-order alone decides which is seen.
        shell.setLayout(new Layers());
        Browser browser = pageBrowser(shell);
        // On failure the Layers layout stays in place; it behaves like FillLayout with a single
        // browser.
        if (browser == null) return null;
        // The new layer goes behind the main browser, so the main page stays visible until
        // showLayer brings the layer forward.
        if (this.browser != null) browser.moveBelow(this.browser);
        // The new child has no bounds until the layout runs again.
        shell.layout(true, true);
        return browser;
    }

    /** Brings a layer to the front and focuses it when the window is visible. */
    void showLayer(Browser layer) {
        // Nothing happens for a missing or disposed layer, or when it is already in front.
        if (layer == null || layer.isDisposed() || front() == layer) return;
        // moveAbove(null) puts the layer at the top of the z-order, so front() returns it from
        // then on.
        layer.moveAbove(null);
        shell.layout(true, true);
        // Focus is only requested while the window is visible; show focuses the front control when
        // the window appears.
        if (shell.isVisible()) layer.setFocus();
    }

    /** The control painted in front. */
    Control front() {
        Control[] children = shell.getChildren();
        // SWT lists children in drawing order with the topmost first; an empty shell returns null.
        return children.length > 0 ? children[0] : null;
    }

    /** Gives every child the whole client area; the topmost one is visible. */
    static final class Layers extends Layout {
        @Override protected Point computeSize(Composite composite, int widthHint, int heightHint, boolean flushCache) {
            Point size = composite.getSize();
            // For example, with both hints at SWT.DEFAULT and a 400x420 shell, this returns (400,
            // 420): the current size, with no preferred size of its own.
            return new Point(widthHint != SWT.DEFAULT ? widthHint : size.x,
                    heightHint != SWT.DEFAULT ? heightHint : size.y);
        }
        @Override protected void layout(Composite composite, boolean flushCache) {
            Rectangle bounds = composite.getClientArea();
            // All children get identical bounds, so none is ever hidden by size; only the z-order
            // decides what is seen.
            for (Control child : composite.getChildren()) child.setBounds(bounds);
        }
    }

    /** A page path on this app's local origin, e.g. local("sub/page.html"). */
    String local(String path) {
        // Leading slashes are stripped, so "sub/p.html", "/sub/p.html" and "//sub/p.html" all
        // become origin + "/sub/p.html".
        return app.pageServer.origin() + "/" + path.replaceAll("^/+", "");
    }

    /**
     * Maps a page file URL to the same file on the local origin. The part after a
     * __crushapps directory is kept, and then the part after the last src directory.
     *
     * @param url the requested location
     * @return the local origin location, or the url itself when it is not a file: URL
     */
    String mapUrl(String url) {
        if (url == null || !url.startsWith("file:")) return url;
        String path = url.replaceFirst("^file:/*", "/");
        int built = path.indexOf("/__crushapps/");
        // The __crushapps cut runs first: "/tmp/__crushapps/a/src/b.html" becomes "/a/src/b.html"
        // and then "/b.html".
        if (built >= 0) path = path.substring(built + "/__crushapps".length());
        int source = path.lastIndexOf("/src/");
        if (source >= 0) path = path.substring(source + "/src".length());
        return local(path);
    }

    void navigate(String url) {
        // Without a browser, navigation requests are dropped.
        if (browser != null) browser.setUrl(mapUrl(url));
    }

    /** Runs once after the next page finishes loading. */
    void afterNextLoad(Runnable task) {
        // Tasks run only from loadPage's completion listener, so they never run when loadPage was
        // not called.
        afterLoad.add(task);
    }

    /** Calls window.crushappsEmit in the page with the channel and arguments. */
    void emit(String channel, Object... args) {
        // Targets the main browser; layers need the two-browser overload.
        emit(browser, channel, args);
    }

    void emit(Browser target, String channel, Object... args) {
        if (target == null || target.isDisposed()) return;
        // The call is guarded by a check for crushappsEmit, so pages without the bridge ignore it;
        // the arguments go through Json.write as one array.
        target.execute("window.crushappsEmit && window.crushappsEmit("
                + Json.quote(channel) + ", " + Json.write(Arrays.asList(args)) + ");");
    }

    void setClipboard(String text) {
        // Must run on the UI thread; the clipboard is disposed right after setting the text.
        Clipboard clipboard = new Clipboard(display);
        clipboard.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
        clipboard.dispose();
    }

    void setTrayIcon(String icon, String icon2x) {
        // The current icon stays when the new one cannot be loaded.
        if (trayItem == null || !loadTrayIcon(icon, icon2x)) return;
        drawTray();
    }

    /**
     * The configured tray icon files; the .dark variants when the system theme
     * is dark and the app has them.
     *
     * @return { 1x file, 2x file }
     */
    String[] trayIconFiles() {
        // The .dark keys are used only when tray.icon.dark is non-empty; both names then gain
        // ".dark", giving "tray.icon.dark" and "tray.icon2x.dark".
        String suffix = Display.isSystemDarkTheme() && !app.conf.getProperty("tray.icon.dark", "").isEmpty()
                ? ".dark" : "";
        return new String[] {
                app.conf.getProperty("tray.icon" + suffix),
                app.conf.getProperty("tray.icon2x" + suffix) };
    }

    /** trayDark mirrors the Display theme; it is checked on an SWT.Settings event
     * and every 2 seconds. */
    void followTheme() {
        // Without a dark icon neither the listener nor the timer is installed.
        if (app.conf.getProperty("tray.icon.dark", "").isEmpty()) return;
        // Records the current theme, so the first check does nothing until the theme changes.
        trayDark = Display.isSystemDarkTheme();
        Runnable check = () -> {
            if (trayItem == null || trayItem.isDisposed()) return;
            if (Display.isSystemDarkTheme() == trayDark) return;
            // trayDark flips even when the icon then fails to load, so a missing dark file is not
            // retried on every tick.
            trayDark = !trayDark;
            String[] files = trayIconFiles();
            System.out.println("tray icon for the " + (trayDark ? "dark" : "light")
                    + " theme: " + files[0]);
            setTrayIcon(files[0], files[1]);
        };
        // The Settings event and the timer run the same check; running it twice is harmless
        // because it compares with trayDark first.
        display.addListener(SWT.Settings, e -> check.run());
        // The timer re-arms itself every 2 seconds and stops for good once the tray item is gone.
        display.timerExec(2000, new Runnable() {
            @Override public void run() {
                if (trayItem == null || trayItem.isDisposed()) return;
                check.run();
                display.timerExec(2000, this);
            }
        });
    }

    /**
     * Loads the 1x and 2x tray pictures into trayBase.
     *
     * @param icon the 1x file
     * @param icon2x the 2x file, or null/empty
     * @return false when the 1x picture is missing or shows nothing; the current one then stays
     */
    boolean loadTrayIcon(String icon, String icon2x) {
        // Both pictures are read before any field changes, so a failed load leaves the current
        // icon and data untouched.
        ImageData one = readIcon(icon);
        ImageData two = readIcon(icon2x);
        if (one == null) {
            System.out.println("tray icon " + icon + " is missing or shows nothing; the current one stays");
            return false;
        }
        Image previous = trayBase;
        trayData1 = one;
        trayData2 = two;
        // At 200% zoom or more the 2x data is used when present, at 100% the 1x data; every other
        // zoom, such as 150%, or 200% without a 2x file, gets null from the provider.
        trayBase = new Image(display, (ImageDataProvider) zoom -> zoom >= 200 && two != null ? two : zoom == 100 ? one : null);
        // The previous picture is disposed only when the tray item no longer shows it.
        if (previous != null && (trayItem == null || trayItem.getImage() != previous)) previous.dispose();
        return true;
    }

    /** Loads one tray picture, or null when its visible pixel count is zero. */
    ImageData readIcon(String name) {
        // Names are resolved against app.appDir; a null, empty or missing name gives null.
        if (name == null || name.isEmpty()) return null;
        File file = new File(app.appDir, name);
        if (!file.isFile()) return null;
        try {
            ImageData data = new ImageData(file.getPath());
            // A picture whose visible pixel count is zero is treated like a missing one.
            return TrayPicture.visiblePixels(data) > 0 ? data : null;
        } catch (RuntimeException e) {
            // Decoding errors are logged and treated like a missing file.
            System.out.println("tray icon " + name + ": " + e);
            return null;
        }
    }

    /** Text drawn next to the tray icon on macOS: "ok" shows a green check,
     * "error" a red mark, any other value the text itself. */
    void setTrayTitle(String title) {
        trayTitle = title == null ? "" : title;
        drawTray();
    }

    /** Sets the tray icon's tooltip. */
    void setTrayToolTip(String tooltip) {
        if (trayItem != null && !trayItem.isDisposed()) trayItem.setToolTipText(tooltip);
    }

    /**
     * Shows trayBase, or on macOS the titled picture when a title is set; the
     * replaced image is disposed unless it is still in use.
     */
    void drawTray() {
        // Nothing is drawn until a base picture has loaded.
        if (trayItem == null || trayBase == null) return;
        Image image = trayBase;
        if (AppShell.MAC && !trayTitle.isEmpty()) {
            // If composing fails, the plain trayBase is shown instead.
            Image titled = titledTray();
            if (titled != null) image = titled;
        }
        Image previous = trayItem.getImage();
        trayItem.setImage(image);
        // The replaced image is disposed unless it is trayBase or the image just set; for example,
        // after switching from "ok" to "", the old titled image is disposed and trayBase stays.
        if (previous != null && previous != trayBase && previous != image) previous.dispose();
    }

    /** The tray icon with the title beside it at 1x and 2x; null when composing
     * fails or shows nothing. */
    Image titledTray() {
        // For example, "ok" becomes a check mark in green and "error" becomes "!" in red.
        String text = trayTitle.equals("ok") ? "\u2714" : trayTitle.equals("error") ? "!" : trayTitle;
        RGB color = trayTitle.equals("ok") ? new RGB(0x34, 0xC7, 0x59)
                : trayTitle.equals("error") ? new RGB(0xFF, 0x3B, 0x30)
                : Display.isSystemDarkTheme() ? new RGB(0xFF, 0xFF, 0xFF) : new RGB(0x00, 0x00, 0x00);
        try {
            // The 1x mask is rendered at zoom 100; the last argument doubles from 3 to 6 for the
            // 2x picture.
            ImageData composed1 = TrayPicture.compose(trayData1, textMask(text, 100), color, 3);
            ImageData composed2 = TrayPicture.compose(trayData2 != null ? trayData2
                    : trayData1.scaledTo(trayData1.width * 2, trayData1.height * 2),
                    textMask(text, 200), color, 6);
            // A banner that composes to nothing visible would hide every
            // future redraw behind one invisible image swap.
            if (TrayPicture.visiblePixels(composed1) == 0 || TrayPicture.visiblePixels(composed2) == 0)
                return null;
            return new Image(display, (ImageDataProvider) zoom -> zoom >= 200 ? composed2 : zoom == 100 ? composed1 : null);
        } catch (RuntimeException e) {
            System.out.println("tray title: " + e);
            return null;
        }
    }

    /** White text on black at the given zoom, used as the title's mask. */
    ImageData textMask(String text, int zoom) {
        // A 1x1 image serves only to get a GC for measuring the text; it is disposed before
        // drawing.
        Image probe = new Image(display, 1, 1);
        GC probeGc = new GC(probe);
        Point extent = probeGc.textExtent(text);
        probeGc.dispose();
        probe.dispose();
        // At least 1x1, so an empty title still gives a valid image.
        int width = Math.max(1, extent.x), height = Math.max(1, extent.y);
        Image canvas = new Image(display, width, height);
        try {
            GC gc = new GC(canvas);
            gc.setBackground(display.getSystemColor(SWT.COLOR_BLACK));
            gc.fillRectangle(0, 0, width, height);
            gc.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
            // The true flag draws with a transparent background over the black fill.
            gc.drawText(text, 0, 0, true);
            gc.dispose();
            // The mask is read at the requested zoom, so the 2x call gets data at the higher
            // resolution.
            return canvas.getImageData(zoom);
        } finally {
            canvas.dispose();
        }
    }

    /** Windows only: makes the shell topmost or not topmost. */
    void setOnTop(Shell target, boolean onTop) {
        // Does nothing off Windows and for a missing or disposed shell.
        if (!AppShell.WINDOWS || target == null || target.isDisposed()) return;
        try {
            // The win32 OS class is reached by reflection, so this code needs no Windows-only
            // class to compile.
            Class<?> os = Class.forName("org.eclipse.swt.internal.win32.OS");
            // Reads the public native handle field of the win32 Shell.
            long hwnd = target.getClass().getField("handle").getLong(target);
            long after = onTop ? -1L : -2L; // HWND_TOPMOST / HWND_NOTOPMOST
            os.getMethod("SetWindowPos", long.class, long.class, int.class, int.class, int.class, int.class, int.class)
                .invoke(null, hwnd, after, 0, 0, 0, 0, 0x0001 | 0x0002 | 0x0010); // SWP_NOSIZE|MOVE|NOACTIVATE
        } catch (ReflectiveOperationException e) {
            // Failures, including errors raised inside SetWindowPos's reflective call, are only
            // logged.
            System.out.println("always on top: " + e);
        }
    }

    void loadPage() {
        // The listener is added before setUrl, so the first load is seen; it then runs on every
        // completed load, not only the first.
        browser.addProgressListener(ProgressListener.completedAdapter(e -> {
            // Copying and clearing before running means a task added by another task waits for the
            // following load instead of changing the list during the loop.
            List<Runnable> once = new ArrayList<>(afterLoad);
            afterLoad.clear();
            for (Runnable task : once) task.run();
            if (handler != null) handler.pageLoaded(browser.getUrl());
            // page.onload runs half a second after the load, with $NAME and $HOME
            // replaced by quoted values.
            String script = app.conf.getProperty("page.onload");
            if (script != null) {
                // For example, a home of C:\data\app becomes the quoted string "C:/data/app"
                // wherever $HOME appears; $NAME becomes the quoted app name.
                String js = script.replace("$NAME", Json.quote(app.name))
                                  .replace("$HOME", Json.quote(app.home.getPath().replace('\\', '/')));
                display.timerExec(500, () -> execute(js));
            }
            // With debugging on, the page state is logged 3 seconds after the load.
            if (LocalServer.DEBUG) {
                // The probe expression comes from the crushapps.probe property, else the
                // CRUSHAPPS_PROBE environment variable, else the empty string literal ''.
                String probe = System.getProperty("crushapps.probe",
                        System.getenv().getOrDefault("CRUSHAPPS_PROBE", "''"));
                display.timerExec(3000, () -> {
                    try {
                        System.out.println("page after 3 s: " + browser.evaluate("return "
                                + "document.readyState + ', jQuery ' + typeof window.jQuery + ', require '"
                                + " + typeof window.require + ', serverURL ' + window.serverURL + ', probe '"
                                + " + (function () { try { return " + probe
                                + "; } catch (e) { return 'error ' + e; } })();"));
                    } catch (RuntimeException error) {
                        System.out.println("page after 3 s: " + error);
                    }
                });
            }
        }));
        String page = handler != null ? handler.startPage() : null;
        // A start page from the handler is resolved on the local origin; otherwise pageUrl is
        // used.
        browser.setUrl(page != null ? local(page) : pageUrl);
    }

    void toggle() {
        // Only macOS hides on toggle; elsewhere a click on a visible window brings it forward
        // again through show.
        if (shell.isVisible() && AppShell.MAC) {
            shell.setVisible(false);
        } else {
            show(true);
        }
    }

    /**
     * @param atCursor true: a tray panel goes to the display under the cursor (or
     *        below its menu bar icon on macOS).
     *        false: on macOS the panel waits up to 3 s for the menu bar icon's
     *        position and appears below it; on Linux it is centered, elsewhere it
     *        goes to the primary display's corner.
     */
    void show(boolean atCursor) {
        // Window apps, and an already visible panel when not placed at the cursor, are only
        // brought forward and not moved.
        if (!tray || (!atCursor && shell.isVisible())) {
            shell.setVisible(true);
            shell.setMinimized(false);
            shell.forceActive();
            Control front = front();
            if (front instanceof Browser) front.setFocus();
            else if (browser == null) Program.launch(pageUrl);
            return;
        }
        Point size = shell.getSize();
        Point cursor = display.getCursorLocation();
        // The primary display's usable area is the default; the branches below may switch to
        // another display.
        Rectangle work = display.getPrimaryMonitor().getClientArea();
        Integer iconX = trayIconX();
        // A cursor in the menu bar marks the icon's position.
        if (iconX == null && AppShell.MAC && cursor.y < monitorArea(cursor.x, cursor).y) iconX = cursor.x;
        // The icon position may not be known yet: retry every 100 ms for up to 3 s.
        if (iconX == null && AppShell.MAC && !atCursor) {
            long now = System.currentTimeMillis();
            // The first call of a wait records when it started; later retries measure the 3
            // seconds from there.
            if (iconWaitSince == 0) iconWaitSince = now;
            if (now - iconWaitSince < 3000) {
                if (!iconWaitPending) {
                    iconWaitPending = true;
                    display.timerExec(100, () -> {
                        iconWaitPending = false;
                        // A retry runs only while the panel is still hidden; if something else
                        // showed it, the retries end.
                        if (!shell.isDisposed() && !shell.isVisible()) show(false);
                    });
                }
                // While waiting, the panel is not shown at all.
                return;
            }
        }
        if (iconWaitSince != 0) {
            System.out.println("window: " + (iconX != null
                    ? "menu bar icon at x " + iconX + " after " + (System.currentTimeMillis() - iconWaitSince) + " ms"
                    : "menu bar icon position still unknown after 3 s: top right corner"));
            // Resetting after the wait means the next hidden show starts a fresh 3 second wait.
            iconWaitSince = 0;
        }
        if (iconX != null) {
            // The panel sits right below its menu bar icon, on the icon's display.
            work = monitorArea(iconX, cursor);
            // The anchor becomes the icon's x at the top of the usable area on the icon's display.
            cursor = new Point(iconX, work.y);
        } else if (atCursor) {
            // The display under the cursor.
            for (Monitor monitor : display.getMonitors())
                if (monitor.getBounds().contains(cursor)) work = monitor.getClientArea();
        } else {
            // For example, with a usable area from x 0 to 1920 and a 400 pixel panel, the anchor x
            // is 1920 - 200 - 8 = 1712, and after the half-width offset below the panel's left
            // edge is 1512, 8 pixels from the right edge.
            cursor = new Point(work.x + work.width - size.x / 2 - 8,
                    AppShell.MAC ? work.y : work.y + work.height);
        }
        int x = cursor.x - size.x / 2;
        // On macOS the panel always sits at the top; elsewhere an anchor in the lower half puts it
        // at the bottom. For example, with height 1040 and a 420 pixel panel, y = 1040 - 420 - 8 =
        // 612.
        int y = AppShell.MAC ? work.y
                : cursor.y > work.y + work.height / 2 ? work.y + work.height - size.y - 8 : work.y + 8;
        if (AppShell.LINUX && !atCursor) {
            // Centered on the screen.
            x = work.x + (work.width - size.x) / 2;
            y = work.y + (work.height - size.y) / 2;
        }
        // Windows: where the user left the panel; the clamp below keeps it in the work area.
        if (AppShell.WINDOWS && app.settings.getProperty("windowX") != null
                && !"true".equals(app.settings.getProperty("windowAttached"))) {
            // The remembered position replaces the computed one; both windowX and windowY are
            // parsed as integers.
            x = Integer.parseInt(app.settings.getProperty("windowX"));
            y = Integer.parseInt(app.settings.getProperty("windowY"));
        }
        // The clamp keeps the whole panel inside the usable area; for example, x 1700 with area
        // width 1920 and panel width 400 becomes min(1700, 1520) = 1520.
        x = Math.max(work.x, Math.min(x, work.x + work.width - size.x));
        y = Math.max(work.y, Math.min(y, work.y + work.height - size.y));
        placing = true;
        shell.setLocation(x, y);
        placing = false;
        shell.setVisible(true);
        shell.setMinimized(false);
        shell.forceActive();
        Control front = front();
        if (front instanceof Browser) front.setFocus();
        else if (browser == null) Program.launch(pageUrl);
    }

    /** macOS: the tray icon's x position through SWT internals, or null when it
     * is unknown or not on a display. */
    Integer trayIconX() {
        // Only macOS is queried, through TrayItem's private getLocation.
        if (!AppShell.MAC || trayItem == null || trayItem.isDisposed()) return null;
        try {
            Method getLocation = TrayItem.class.getDeclaredMethod("getLocation");
            getLocation.setAccessible(true);
            Point position = (Point) getLocation.invoke(trayItem);
            for (Monitor monitor : display.getMonitors()) {
                Rectangle bounds = monitor.getBounds();
                // The x must lie more than 40 pixels right of some display's left edge and inside
                // its width; otherwise the position counts as unknown.
                if (position.x > bounds.x + 40 && position.x < bounds.x + bounds.width) return position.x;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.out.println("tray icon position: " + e);
        }
        return null;
    }

    /** Opens the tray menu; on macOS at the icon. */
    void showTrayMenu() {
        Method method = null;
        // method stays null off macOS or without a tray item, which leads to the generic path
        // below.
        if (AppShell.MAC && trayItem != null && !trayItem.isDisposed()) {
            try {
                method = TrayItem.class.getDeclaredMethod("showMenu", Menu.class);
                method.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                System.out.println("tray menu at the icon: " + e);
            }
        }
        if (method != null) {
            try {
                // Opens the menu attached to the tray icon.
                method.invoke(trayItem, trayMenu);
            } catch (ReflectiveOperationException | RuntimeException e) {
                System.out.println("tray menu at the icon: " + e);
            }
            // Releases the display's reference to the tray menu afterwards.
            try {
                Field field = Display.class.getDeclaredField("trayItemMenu");
                field.setAccessible(true);
                // The display field is cleared only while it still refers to this menu.
                if (field.get(display) == trayMenu) field.set(display, null);
            } catch (ReflectiveOperationException | RuntimeException e) {
                System.out.println("tray menu: " + e);
            }
            return;
        }
        Integer iconX = trayIconX();
        // Off macOS, or when showMenu is unavailable, the menu opens 10 pixels left of the icon at
        // the top of its display when the icon's x is known, else at the default position.
        if (iconX != null) trayMenu.setLocation(iconX - 10, monitorArea(iconX, display.getCursorLocation()).y);
        trayMenu.setVisible(true);
    }

    /** The usable area of a display that spans x: the cursor's display when it
     * does, otherwise the first such display, else the primary display. */
    Rectangle monitorArea(int x, Point cursor) {
        // For example, with two 1920-wide displays at x 0 and 1920, x 2000 selects the second
        // display, unless the cursor is on another display that also spans x.
        Rectangle candidate = null;
        for (Monitor monitor : display.getMonitors()) {
            Rectangle bounds = monitor.getBounds();
            // The test is half-open: x equal to bounds.x + width belongs to the next display.
            if (x < bounds.x || x >= bounds.x + bounds.width) continue;
            if (bounds.contains(cursor)) return monitor.getClientArea();
            if (candidate == null) candidate = monitor.getClientArea();
        }
        return candidate != null ? candidate : display.getPrimaryMonitor().getClientArea();
    }

    /** Shows the window from another thread. */
    void showFromOutside() {
        // Linux centers the panel through show(false); other platforms place it at the cursor or
        // icon.
        async(() -> show(!AppShell.LINUX));
    }

    void createMenus() {
        // Windows tray apps get no menu bar; macOS always gets one, and window apps and the Linux
        // tray window get one too.
        if (AppShell.MAC || !tray || AppShell.LINUX) {
            Menu menuBar = new Menu(shell, SWT.BAR);
            // A File menu for app windows and the Linux tray window; Edit on macOS.
            if (!tray || AppShell.LINUX) {
                MenuItem fileItem = new MenuItem(menuBar, SWT.CASCADE);
                fileItem.setText("File");
                Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
                fileItem.setMenu(fileMenu);
                // The Linux tray window's File menu holds what the tray menu holds elsewhere.
                if (tray) fillLinuxTrayMenu(fileMenu);
                else fillAppMenu(fileMenu);
            }
            // The Edit menu exists only on macOS, for both tray and window apps.
            if (AppShell.MAC) editMenu(menuBar);
            shell.setMenuBar(menuBar);
        }
        // The tray is created after the menu bar, so its pop-up menu joins a fully set-up shell.
        if (tray) createTray();
    }

    /** The app window's File menu; About and Quit only off macOS. */
    void fillAppMenu(Menu fileMenu) {
        customItems(fileMenu);
        // Stays disabled until a set-log-path message brings a non-empty path.
        MenuItem logFolder = item(fileMenu, "Locate log file", () -> openPath(null));
        logFolder.setEnabled(false);
        logItems.add(logFolder);
        updateItems(fileMenu);
        if (!AppShell.MAC) {
            item(fileMenu, "About", this::about);
            new MenuItem(fileMenu, SWT.SEPARATOR);
            // This branch runs only off macOS, so MOD1 here means Ctrl and the shortcut is Ctrl+Q.
            item(fileMenu, "Quit", this::requestQuit).setAccelerator(SWT.MOD1 + 'Q');
        }
    }

    /** The Linux tray window's menu: custom items, start at login, the update
     * items, About and Quit. */
    void fillLinuxTrayMenu(Menu menu) {
        // The separator appears only when at least one custom entry was added.
        if (customItems(menu) > 0) new MenuItem(menu, SWT.SEPARATOR);
        loginItem(menu);
        updateItems(menu);
        item(menu, "About", this::about);
        new MenuItem(menu, SWT.SEPARATOR);
        item(menu, "Quit", this::requestQuit).setAccelerator(SWT.MOD1 + 'Q');
    }

    /** A "Start with Login" check box; all copies stay in sync. */
    void loginItem(Menu menu) {
        MenuItem loginItem = new MenuItem(menu, SWT.CHECK);
        loginItem.setText("Start with Login");
        loginItem.setSelection(app.startWithLogin());
        // Disposed copies, such as items of a rebuilt tray menu, are pruned first so the list does
        // not grow with each rebuild.
        loginItems.removeIf(Widget::isDisposed);
        loginItems.add(loginItem);
        loginItem.addListener(SWT.Selection, e -> {
            // The setting is stored through the app first; then every other live copy mirrors the
            // new check state.
            app.setStartWithLogin(loginItem.getSelection());
            for (MenuItem other : loginItems)
                if (!other.isDisposed()) other.setSelection(loginItem.getSelection());
        });
    }

    void editMenu(Menu menuBar) {
        MenuItem editItem = new MenuItem(menuBar, SWT.CASCADE);
        editItem.setText("Edit");
        Menu editMenu = new Menu(shell, SWT.DROP_DOWN);
        editItem.setMenu(editMenu);
        // The items send the standard Cocoa edit actions.
        item(editMenu, "Undo", () -> MacSupport.send("undo:")).setAccelerator(SWT.MOD1 + 'Z');
        item(editMenu, "Redo", () -> MacSupport.send("redo:")).setAccelerator(SWT.MOD1 + SWT.MOD2 + 'Z');
        new MenuItem(editMenu, SWT.SEPARATOR);
        item(editMenu, "Cut", () -> MacSupport.send("cut:")).setAccelerator(SWT.MOD1 + 'X');
        item(editMenu, "Copy", () -> MacSupport.send("copy:")).setAccelerator(SWT.MOD1 + 'C');
        item(editMenu, "Paste", () -> MacSupport.send("paste:")).setAccelerator(SWT.MOD1 + 'V');
        item(editMenu, "Select All", () -> MacSupport.send("selectAll:")).setAccelerator(SWT.MOD1 + 'A');
    }

    void createTray() {
        Tray systemTray = display.getSystemTray();
        // Without a system tray, trayItem stays null and the tray-related methods return early.
        if (systemTray == null) {
            System.out.println("No system tray");
            return;
        }
        trayItem = new TrayItem(systemTray, SWT.NONE);
        String[] files = trayIconFiles();
        // If the icon fails to load, the tray item has no image until a later setTrayIcon
        // succeeds.
        if (loadTrayIcon(files[0], files[1])) trayItem.setImage(trayBase);
        // Called after trayItem exists, because its timer stops as soon as trayItem is null.
        followTheme();
        trayItem.setToolTipText(app.name);
        trayMenu = new Menu(shell, SWT.POP_UP);

        // A click goes to the handler first; tray.click=menu opens the menu,
        // otherwise the window toggles.
        trayItem.addListener(SWT.Selection, e -> {
            // A handler that returns true consumes the click entirely.
            if (handler != null && handler.trayClick()) return;
            if ("menu".equals(app.conf.getProperty("tray.click"))) showTrayMenu();
            else toggle();
        });
        // With a handler the menu is rebuilt on every open.
        trayItem.addListener(SWT.MenuDetect, e -> {
            // Without a handler, the menu built once at the end of createTray is reused on every
            // open.
            if (handler != null) {
                for (MenuItem item : trayMenu.getItems()) item.dispose();
                // The disposed items leave the list and fields that page messages write to.
                logItems.removeIf(Widget::isDisposed);
                versionItem = statusItem = null;
                // A handler that returns false gets the default items rebuilt in its place.
                if (!handler.fillTrayMenu(trayMenu)) fillTrayMenu();
            }
            trayMenu.setVisible(true);
        });
        fillTrayMenu();
    }

    void fillTrayMenu() {
        // An optional status row, enabled by tray.status.
        statusItem = null;
        if ("true".equals(app.conf.getProperty("tray.status"))) {
            statusItem = new MenuItem(trayMenu, SWT.PUSH);
            statusItem.setText("Status:");
            statusItem.setEnabled(false);
        }
        if (customItems(trayMenu) > 0)
            new MenuItem(trayMenu, SWT.SEPARATOR);
        loginItem(trayMenu);
        // Forgets the remembered panel position.
        if (AppShell.WINDOWS) item(trayMenu, "Reset window position", () -> {
            app.settings.remove("windowX");
            app.settings.remove("windowY");
            app.saveSettings();
            // After forgetting the position, the panel is placed again using the computed
            // defaults.
            show(true);
        });
        updateItems(trayMenu);
        // A rebuilt menu shows plain "Version" until setVersion runs again.
        versionItem = new MenuItem(trayMenu, SWT.PUSH);
        versionItem.setText("Version");
        versionItem.setEnabled(false);
        new MenuItem(trayMenu, SWT.SEPARATOR);
        item(trayMenu, "Quit", this::requestQuit);
    }

    /**
     * Entries menu.1 to menu.20, each "label|action": "show" opens the window,
     * "js:<script>" runs a script in the page, "open-server:<path>" opens a path
     * on the client's server, "open-log" opens the log file.
     *
     * @return the number of added entries
     */
    int customItems(Menu menu) {
        int count = 0;
        // Keys menu.1 to menu.20 are read in order; gaps are allowed, since missing keys are
        // skipped.
        for (int i = 1; i <= 20; i++) {
            String entry = app.conf.getProperty("menu." + i);
            if (entry == null) continue;
            int separator = entry.indexOf('|');
            // The label is the text before the first '|', the action the text after it; for
            // example, "Files|open-server:files/" gives label "Files" and path "files/".
            String label = entry.substring(0, separator);
            String action = entry.substring(separator + 1);
            if (action.equals("show")) {
                item(menu, label, () -> show(true));
            } else if (action.startsWith("js:")) {
                item(menu, label, () -> execute(action.substring(3)));
            } else if (action.startsWith("open-server:")) {
                // A path on the client's server, opened in the default browser.
                item(menu, label, () -> openServer(action.substring(12)));
            } else if (action.equals("open-log")) {
                MenuItem logItem = item(menu, label, () -> openPath(null));
                logItem.setEnabled(false);
                logItems.add(logItem);
            } else {
                System.out.println("unknown menu action " + action);
                // Unknown actions add no item and are not counted.
                continue;
            }
            count++;
        }
        return count;
    }

    /** The manual update items, only when updates are configured. */
    void updateItems(Menu menu) {
        // Without an update configuration, neither item appears.
        if (!app.updates.configured()) return;
        item(menu, "Install latest version (will restart app)", this::installLatest);
        item(menu, "Check for updates", () -> app.updates.check(false));
    }

    MenuItem item(Menu menu, String label, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(label);
        item.addListener(SWT.Selection, e -> action.run());
        // The item is returned so callers can add a shortcut or disable it.
        return item;
    }

    void installLatest() {
        // The window is shown first so that update progress and dialogs are visible.
        show(false);
        app.updates.installLatest();
    }

    void about() {
        // The version sent by the page through set-local-version takes precedence over
        // app.version.
        String version = app.name + " " + (app.localVersion != null ? app.localVersion : app.version);
        // The installed app version is added only when the configuration has a build key.
        if (app.conf.getProperty("build") != null)
            version += "\n\nApp " + app.updates.installed();
        dialog("About", version, SWT.ICON_INFORMATION | SWT.OK);
    }

    void requestQuit() {
        // With quit.confirm, asks first while the page's ping status is true.
        if ("true".equals(app.conf.getProperty("quit.confirm")) && browser != null) {
            Object active = null;
            // The page's answer is forced into a string and is 'false' when the function is
            // missing; an evaluation error leaves active null, so no question is asked.
            try { active = browser.evaluate("return window.getCurPingStatus ? '' + window.getCurPingStatus() : 'false';"); }
            catch (RuntimeException ignore) {}
            if ("true".equals(active)
                    && dialog("Confirm", "Are you sure you want to quit the app?", SWT.ICON_QUESTION | SWT.YES | SWT.NO) != SWT.YES)
                return;
        }
        // The window is hidden before app.quit, so it disappears at once even while shutdown takes
        // longer.
        shell.setVisible(false);
        app.quit();
    }

    void dailyUpdateCheck() {
        // Every 24 hours (86,400,000 ms) it checks and then schedules itself again, so the chain
        // lasts as long as the display.
        display.timerExec(24 * 60 * 60 * 1000, () -> {
            app.updates.check(true);
            dailyUpdateCheck();
        });
    }

    /** Handles a page message on the UI thread. */
    void message(String name, String json) {
        // JSON parsing also happens on the UI thread, together with the handling.
        async(() -> onMessage(name, Json.args(json), json));
    }

    /**
     * Handles a synchronous page message through the handler.
     *
     * @return the result as JSON, "null" when there is no handler answer
     */
    String syncMessage(String name, String json) {
        if (handler == null) return "null";
        Object result = handler.message(name, Json.args(json), true);
        // An UNHANDLED result and a null result both become the JSON text "null".
        return Json.write(result == AppHandler.UNHANDLED ? null : result);
    }

    void onMessage(String name, List<Object> args, String json) {
        String arg0 = Json.string(args, 0);
        // Messages carrying addresses log only their argument count.
        System.out.println("page: " + name + " " + (name.contains("url") || name.contains("bookmark") ? "(" + args.size() + " arguments)" : json));
        // Any handler result other than UNHANDLED ends processing, so a handler can override each
        // default below.
        if (handler != null && handler.message(name, args, false) != AppHandler.UNHANDLED) return;
        switch (name) {
            case "close", "hideWindow":
                // Window apps ignore close and hide requests from the page.
                if (tray) shell.setVisible(false);
                break;
            case "showWindow":
                show(false);
                break;
            // Only web addresses open, in the default browser.
            case "open-url":
                // The trimmed address is launched, matching the trim that webAddress applies in
                // its check.
                if (webAddress(arg0)) Program.launch(arg0.trim());
                else if (arg0 != null) System.out.println("open-url refused: not a web address");
                break;
            case "update-version":
                // The second argument is an optional status shown in the tray menu's status row.
                if (arg0 != null) setVersion(arg0, Json.string(args, 1));
                break;
            case "request-update":
                installLatest();
                break;
            case "set-server-url":
                serverUrl = arg0;
                break;
            case "set-log-path":
                logPath = arg0;
                // A null or empty path disables every log item again.
                for (MenuItem item : logItems) item.setEnabled(arg0 != null && !arg0.isEmpty());
                break;
            case "open-log-path":
                openPath(arg0);
                break;
            case "notify":
                // The title and message are the fields of the first argument's object.
                notify(Json.field(args, 0, "title"), Json.field(args, 0, "message"));
                break;
            case "browse-path":
                // The argument "file" opens a file dialog; anything else opens a folder dialog.
                browse("file".equals(arg0));
                break;
            case "set-local-version":
                app.localVersion = arg0 != null ? arg0.trim() : null;
                break;
            case "client-offline":
                // A command-line run ends with the client.
                if (app.cmdRun()) app.quit();
                break;
            // Page errors are accepted without logging them as ignored.
            case "page-error":
                break;
            default:
                System.out.println("page message ignored: " + name);
        }
    }

    void openPath(String path) {
        // A null or empty path falls back to the log path the page sent earlier.
        String target = path != null && !path.isEmpty() ? path : logPath;
        if (target == null || target.isEmpty()) return;
        if (openablePath(target)) Program.launch(target);
        else System.out.println("open-log-path refused: not a folder or log file of this computer");
    }

    /** Opens a path on the client's server in the default browser; nothing
     * happens until the page has sent the server address. */
    void openServer(String path) {
        // The volatile field is read once, so the check and the launch use the same value.
        String serverUrl = this.serverUrl;
        if (serverUrl == null || serverUrl.isEmpty()) return;
        // A server address that ends with "/" gets the path appended directly; otherwise a "/" is
        // inserted between them.
        Program.launch(serverUrl.endsWith("/") ? serverUrl + path : serverUrl + "/" + path);
    }

    void browse(boolean file) {
        // The flag stays set while the modal dialog is open, so the macOS deactivate listener
        // keeps the panel visible.
        dialogOpen = true;
        String path;
        try {
            path = file ? new FileDialog(shell, SWT.OPEN).open() : new DirectoryDialog(shell).open();
        } finally {
            dialogOpen = false;
        }
        // Cancelling gives null and sends nothing; a chosen path gets forward slashes, as in the
        // $HOME replacement.
        if (path != null) call("js.selectedPath", path.replace('\\', '/'));
    }

    void notify(String title, String message) {
        // An empty or missing message shows nothing; a missing title falls back to the app name.
        if (message == null || message.isEmpty()) return;
        String header = title != null ? title : app.name;
        if (AppShell.MAC) {
            // A notification through osascript: the app name as title, the header as subtitle.
            try {
                // The process is started and not waited for; its output is discarded.
                new ProcessBuilder("/usr/bin/osascript", "-e", "display notification "
                        + appleScript(message) + " with title " + appleScript(app.name)
                        + " subtitle " + appleScript(header))
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            } catch (IOException e) {
                System.out.println("notification: " + e);
            }
        } else if (trayItem != null) {
            // Elsewhere a balloon at the tray icon.
            ToolTip tip = new ToolTip(shell, SWT.BALLOON | SWT.ICON_INFORMATION);
            tip.setText(header);
            tip.setMessage(message);
            trayItem.setToolTip(tip);
            tip.setVisible(true);
        }
    }

    static String appleScript(String text) {
        // Backslashes are escaped before quotes, so the escapes added for quotes are not doubled;
        // for example, a"b becomes "a\"b".
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Shows the version and, when given, the status in the tray menu. */
    void setVersion(String version, String status) {
        // Queued with asyncExec, so any thread may call it; items that do not exist, as in window
        // apps, are skipped.
        async(() -> {
            if (versionItem != null) versionItem.setText("Version " + version);
            if (statusItem != null && status != null) statusItem.setText("Status: " + status);
        });
    }

    /** Opens the address in the default browser. */
    void openUrl(String url) {
        // Queued to the UI thread; the address is not checked here, unlike the open-url message.
        async(() -> Program.launch(url));
    }

    /** Reports download progress to the page's js.updateProgress, or in the window title. */
    void updateProgress(int percent, String message) {
        // With js.updateProgress configured, the page gets the percent as a string; otherwise the
        // title shows it, for example "name - downloading update 45%", back to the plain name at
        // 100.
        if (app.conf.getProperty("js.updateProgress") != null)
            call("js.updateProgress", String.valueOf(percent), message);
        else
            async(() -> shell.setText(percent >= 100 ? app.name : app.name + " - downloading update " + percent + "%"));
    }

    /** Reports a failed update to the page, or resets the title and tells the user. */
    void updateFailed(String reason) {
        // Either the page reports the failure, or the title is reset and a dialog explains it.
        if (app.conf.getProperty("js.updateFailed") != null) call("js.updateFailed", reason);
        else {
            async(() -> shell.setText(app.name));
            tell("Update", "Problem while downloading the latest version: " + reason);
        }
    }

    /** Ends the progress display: js.updateFailed with an empty reason, or the plain title. */
    void updateDone() {
        // An empty reason tells a page that reports progress that the download has ended.
        if (app.conf.getProperty("js.updateFailed") != null) call("js.updateFailed", "");
        else async(() -> shell.setText(app.name));
    }

    void tell(String title, String message) {
        // syncExec blocks the caller until the dialog is dismissed; called on the UI thread, it
        // runs immediately.
        sync(() -> dialog(title, message, SWT.ICON_INFORMATION | SWT.OK));
    }

    boolean ask(String title, String message) {
        // The AtomicBoolean carries the answer out of the lambda; it stays false when the display
        // is already disposed and sync does nothing.
        AtomicBoolean answer = new AtomicBoolean();
        sync(() -> answer.set(dialog(title, message, SWT.ICON_QUESTION | SWT.YES | SWT.NO) == SWT.YES));
        return answer.get();
    }

    int dialog(String title, String message, int style) {
        // A hidden tray window is shown first.
        if (tray && !shell.isVisible()) show(false);
        dialogOpen = true;
        try {
            MessageBox box = new MessageBox(shell, style);
            box.setText(title);
            box.setMessage(message);
            // Returns the SWT id of the button pressed, such as SWT.YES.
            return box.open();
        } finally {
            dialogOpen = false;
        }
    }

    void call(String entry, String... args) {
        String script = app.conf.getProperty(entry);
        // An entry missing from the configuration means the page has no such callback, and nothing
        // runs.
        if (script == null) return;
        StringBuilder js = new StringBuilder("try { ").append(script).append('(');
        for (int i = 0; i < args.length; i++) js.append(i > 0 ? ", " : "").append(Json.quote(args[i]));
        // For example, js.updateProgress=setProgress with "45" and "x" gives try {
        // setProgress("45", "x"); } catch (e) {}, so errors in the page are swallowed.
        js.append("); } catch (e) {}");
        // Queued, so background threads such as update downloads can call this.
        async(() -> execute(js.toString()));
    }

    void execute(String script) {
        // Scripts go to the main browser only, and are dropped when it is missing or disposed.
        if (browser != null && !browser.isDisposed()) browser.execute(script);
    }

    void async(Runnable task) {
        // Once the display is disposed, tasks are dropped without notice.
        if (display != null && !display.isDisposed()) display.asyncExec(task);
    }

    void sync(Runnable task) {
        if (display != null && !display.isDisposed()) display.syncExec(task);
    }

    Image image(String name) {
        if (name == null) return null;
        File file = new File(app.appDir, name);
        // Names are resolved against app.appDir; a missing file gives null, and the shell then
        // keeps its default icon.
        return file.exists() ? new Image(display, file.getPath()) : null;
    }
}
