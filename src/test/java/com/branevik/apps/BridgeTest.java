/*
 * Checks the bridge between pages and the window in both directions. The window's emit reaches a
 * page listener, also after the bridge script runs a second time. The own page's send and sendSync
 * reach the app, directly and, once crushappsSend is removed, through the page server. A page of
 * another origin, loaded into the server layer, gets answers on some channels but not others. The
 * app starts as its launcher starts it, and stop ends its display and the extra HTTP server after
 * each test.
 */
package com.branevik.apps;

import static com.branevik.apps.Apps.js;
import static com.branevik.apps.Apps.run;
import static com.branevik.apps.Apps.ui;
import static com.branevik.apps.Apps.until;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;
import org.eclipse.swt.browser.Browser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The page bridge in CrushDrop's window, as its launcher starts it: both layers, both ways. */
class BridgeTest {

    /**
     * Set by the test and ended in stop; Apps.stop returns at once when it is still null.
     */
    AppShell app;
    /**
     * Made only partway through the test, so it stays null if the test fails earlier.
     */
    HttpServer other;

    @AfterEach
    void stop() {
        Apps.stop(app);
        if (other != null) other.stop(0);
    }

    @Test
    void pagesTalkToTheWindowThroughTheBridge() throws Exception {
        app = Apps.start(new File(Apps.REPO, "apps/crushdrop"));
        // the window's emit reaches the page's listener, also after the bridge runs again
        String bridge;
        // The same bridge script the window uses, read from beside AppWindow; it is evaluated
        // again at the step below to show that listeners already registered survive a second run.
        try (InputStream in = AppWindow.class.getResourceAsStream("crushapps-bridge.js")) {
            bridge = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        js(app, "ipcRenderer.on('echo', function (event, a, b) { window.got = a + b; }); return 1;");
        run(app, () -> app.window.emit("echo", "x", 1));
        // The listener joins its two arguments, so "x" and 1 give "x1"; the value is polled
        // because the emit is not awaited.
        until("the listener gets the emit", () -> "x1".equals(js(app, "return window.got")), 5000);
        // Clearing window.got means the next check can pass only through the new emit.
        js(app, bridge + "; window.got = ''; return 1;");
        run(app, () -> app.window.emit("echo", "y", 2));
        until("the listener is kept", () -> "y2".equals(js(app, "return window.got")), 5000);

        // own page: send reaches onMessage, sendSync is answered by the handler
        assertEquals("light", js(app, "return ipcRenderer.sendSync('get-ui-theme-sync')"));
        js(app, "ipcRenderer.send('set-local-version', '5.5'); return 1;");
        // send gives no reply, so the field is polled until the message has been handled.
        until("send arrives", () -> "5.5".equals(app.localVersion), 5000);
        // without crushappsSend the message goes to the page server with the token
        js(app, "window.crushappsSend = undefined; ipcRenderer.send('set-local-version', '6.6'); return 1;");
        // Same message with the direct path removed; only the changed value, 6.6, shows that this
        // route was taken.
        until("the page server's send arrives", () -> "6.6".equals(app.localVersion), 5000);

        // a page of another origin: remote channels only
        other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        // Serves one fixed page whose body text, 'other', tells it apart from whatever the layer
        // showed before.
        other.createContext("/", x -> {
            byte[] page = "<html><body>other</body></html>".getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/html");
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        other.start();
        // The app's second Browser layer, where the other origin's page is loaded.
        Browser layer = ((CrushDrop) app.handler).server;
        run(app, () -> layer.setUrl("http://127.0.0.1:" + other.getAddress().getPort() + "/"));
        // All three must hold, so the check cannot pass on the previous page or before the bridge
        // is in place.
        until("the other page has the bridge", () -> Boolean.TRUE.equals(ui(app, () -> layer.evaluate(
                "return document.readyState === 'complete' && !!window.ipcRenderer && document.body.textContent === 'other'"))), 10000);
        assertEquals("light", ui(app, () -> layer.evaluate("return ipcRenderer.sendSync('get-ui-theme-sync')")));
        // A channel the other origin is not given: it answers null, while the theme channel above
        // still answers.
        assertEquals(null, ui(app, () -> layer.evaluate("return ipcRenderer.sendSync('crushapps-secret')")));
        ui(app, () -> layer.evaluate("ipcRenderer.send('set-local-version', '9'); return 1;"));
        js(app, "ipcRenderer.send('set-server-url', 'after'); return 1;");
        // Waiting for a later message from the own page gives the other page's earlier send time
        // to arrive.
        until("the own page's next message", () -> "after".equals(app.window.serverUrl), 5000);
        // Still the value from the own page, so the other origin's '9' was not applied.
        assertEquals("6.6", app.localVersion);
    }
}
