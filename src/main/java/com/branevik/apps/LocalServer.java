package com.branevik.apps;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/// The window's page server. It listens on the loopback address only and
/// serves the application's own pages from its `ui` directory, the shared
/// UI kit from the JAR, and the bridge script. Requests for `agent` and,
/// when the agent serves the pages, everything else go on to the agent on
/// this host, so page and agent share one origin.
final class LocalServer {
  final AppShell app;
  final File root;
  /**
   * True only when the conf property ui is exactly "agent". It sends all non-bridge GETs to passOn
   * and makes every other method privileged.
   */
  final boolean agentPages;
  HttpServer server;
  /**
   * Set by start, and 0 before it, so the Host check in handle compares against port 0 until the
   * server is started.
   */
  int port;

  /// Authorizes `crushapps/send`. Thirty-two random bytes, kept only in
  /// this process.
  final String sendToken = newToken();
  /**
   * Hex-encodes 32 bytes from SecureRandom into a 64-character lowercase string; each LocalServer
   * instance gets its own.
   */
  static String newToken() {
    byte[] b = new byte[32];
    new java.security.SecureRandom().nextBytes(b);
    return java.util.HexFormat.of().formatHex(b);
  }

  /**
   * Callers pass header(), which gives "" for an absent header, so a missing token fails on
   * length. MessageDigest.isEqual compares the UTF-8 bytes in a time that does not depend on where
   * they first differ.
   */
  static boolean tokenOk(String provided, String expected) {
    return provided != null
      && java.security.MessageDigest.isEqual(
        provided.getBytes(StandardCharsets.UTF_8),
        expected.getBytes(StandardCharsets.UTF_8));
  }

  /// The shared deployment of the UI kit, answered from the JAR.
  static final String KIT_PATH = "WebInterface/crush-ui-kit/dist/";
  /// Each member is read once and served from memory afterwards.
  static final java.util.Map<String, byte[]> kitCache = new java.util.concurrent.ConcurrentHashMap<>();
  /**
   * Checks the cache first, then loads crush-ui-kit/<name> relative to this class's package. A
   * missing resource returns null and is not cached, so a later request looks again. Two threads
   * missing at once may both read it, and the later put stores the same bytes.
   */
  static byte[] kitFile(String name) throws IOException {
    byte[] hit = kitCache.get(name);
    if (hit != null) return hit;
    try (InputStream in = LocalServer.class.getResourceAsStream("crush-ui-kit/" + name)) {
      if (in == null) return null;
      byte[] b = in.readAllBytes();
      kitCache.put(name, b);
      return b;
    }
  }

  /// Headers carried to the agent and back. Everything else is dropped,
  /// `Cookie`/`Set-Cookie`/`Referer` in particular.
  static final String[] PASS_IN  = { "Content-Type", "X-CrushClient-Token", "If-None-Match" };
  static final String[] PASS_OUT = { "ETag", "Cache-Control", "Content-Security-Policy",
                                     "X-Content-Type-Options", "Referrer-Policy", "X-Frame-Options" };

  /**
   * root is appDir/ui. The ui property is read only here, so changing it takes a new server.
   */
  LocalServer(AppShell app) {
    this.app = app;
    this.root = new File(app.appDir, "ui");
    this.agentPages = "agent".equals(app.conf.getProperty("ui"));
  }

  void start() throws IOException {
    // Port 0 lets the system choose a free port, and 20 is the backlog of queued connections.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 20);
    server.createContext("/", this::handle);
    // Daemon threads let the JVM exit while connections are open; the cached pool adds a thread
    // per concurrent request.
    server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "page server"); t.setDaemon(true); return t;
    }));
    server.start();
    // The actual bound port replaces the 0 passed to create.
    port = server.getAddress().getPort();
  }

  /**
   * Must equal the Host check and the Origin test in handle exactly; a page loaded from
   * localhost:port would fail both.
   */
  String origin() { return "http://127.0.0.1:" + port; }

  /**
   * Read once at class load, from -Dcrushapps.debug=true.
   */
  static final boolean DEBUG = Boolean.getBoolean("crushapps.debug");

  /**
   * Checks run in a fixed order: Host, then privileged paths with their cross-site and token
   * checks, then method, bridge script, agent pages, kit, and last the files under root. try (x)
   * closes the exchange on every return and on exceptions.
   */
  void handle(HttpExchange x) throws IOException {
    if (DEBUG) System.out.println("page server: " + x.getRequestMethod() + " " + x.getRequestURI()
      + " Sec-Fetch-Site " + header(x, "Sec-Fetch-Site") + " Origin " + header(x, "Origin"));
    try (x) {
      /// DNS rebinding: a name that resolves to 127.0.0.1 arrives with a
      /// different Host, so only 127.0.0.1:port exactly is accepted.
      if (!header(x, "Host").equals("127.0.0.1:" + port)) {
        send(x, 403, "text/plain", "wrong host".getBytes()); return;
      }
      // getPath is already percent-decoded, and stripping leading slashes makes "/agent" and
      // "//agent" both "agent".
      String path = x.getRequestURI().getPath().replaceAll("^/+", "");
      // HEAD counts as GET here; send drops the body for HEAD.
      boolean get = x.getRequestMethod().equals("GET") || x.getRequestMethod().equals("HEAD");
      /// What must not be reached from another site: `agent`, the send
      /// endpoint, and, when the agent serves the pages, any request other
      /// than GET or HEAD.
      boolean privileged = path.equals("agent") || path.equals("crushapps/send")
        || (agentPages && !get);
      if (privileged) {
        String sfs = header(x, "Sec-Fetch-Site").toLowerCase(Locale.ROOT);
        String origin = header(x, "Origin");
        if ((!sfs.isEmpty() && !sfs.equals("same-origin") && !sfs.equals("none"))
          || (!origin.isEmpty() && !origin.equals(origin()))) {
          System.out.println("page server refused /" + path
            + ": Sec-Fetch-Site " + sfs + ", Origin " + origin);
          send(x, 403, "text/plain", "cross-site request refused".getBytes());
          return;
        }
        // Only crushapps/send goes past these two lines; the agent-pages non-GET case goes to
        // passOn.
        if (path.equals("agent")) { forward(x); return; }
        if (!path.equals("crushapps/send")) { passOn(x); return; }
        /// The send additionally requires the token.
        if (!tokenOk(header(x, "X-CrushApps-Token"), sendToken)) {
          System.out.println("page server refused /crushapps/send: no or wrong token");
          send(x, 403, "text/plain", "token required".getBytes());
          return;
        }
        /// Hands the body to the window on the given channel. With `sync`,
        /// the window's answer is returned as the reply.
        String channel = query(x, "channel");
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        AppWindow win = app.window;
        // The one-element array lets the lambda store its result. "null" is sent as JSON if
        // nothing was stored when win.sync returns.
        if (win != null && "true".equals(query(x, "sync"))) {
          String[] out = new String[] { "null" };
          // An empty body is sent as "[]", an empty JSON array.
          win.sync(() -> out[0] = win.syncMessage(channel, body.isEmpty() ? "[]" : body));
          send(x, 200, "application/json", out[0].getBytes(StandardCharsets.UTF_8));
          return;
        }
        // With no window the message is dropped, but the reply is still 204.
        if (win != null) win.message(channel, body.isEmpty() ? "[]" : body);
        send(x, 204, "text/plain", new byte[0]);
        return;
      }
      // Everything below serves content, so other methods get 405 here. In agent-pages mode they
      // were already passed on as privileged.
      if (!get) { send(x, 405, "text/plain", new byte[0]); return; }
      /// This framework's own script, served from the JAR.
      if (path.equals("crushapps-bridge.js")) {
        // The name is resolved relative to this class's package in the JAR.
        try (InputStream in = LocalServer.class.getResourceAsStream(path)) {
          send(x, 200, type(path), in.readAllBytes());
        }
        return;
      }
      /// The agent's own pages: this host serves what the agent serves.
      if (agentPages) { passOn(x); return; }
      /// The kit is the framework's shared resource, served straight from
      /// the JAR.
      if (path.startsWith(KIT_PATH)) {
        String name = path.substring(KIT_PATH.length());
        // Only a single name of letters, digits, dot, underscore and hyphen is looked up, so
        // "a/b.js" is 404 without a JAR lookup. Example: ".../dist/kit.css" gives the name
        // "kit.css".
        byte[] body = name.matches("[A-Za-z0-9._-]+") ? kitFile(name) : null;
        if (body == null) { send(x, 404, "text/plain", "not found".getBytes()); return; }
        send(x, 200, type(name), body);
        return;
      }
      // An empty path serves the page property, "index.html" by default. Canonicalizing resolves
      // ".." and symlinks before the prefix test.
      File f = new File(root, path.isEmpty() ? app.conf.getProperty("page", "index.html") : path)
        .getCanonicalFile();
      // The separator suffix keeps a sibling such as ui2 from matching root ui. Root itself and
      // directories are 404.
      if (!f.getPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
        send(x, 404, "text/plain", "not found".getBytes());
        return;
      }
      send(x, 200, type(f.getName()), Files.readAllBytes(f.toPath()));
    }
  }

  /// Forwards a request to the agent's `/agent` endpoint.
  void forward(HttpExchange x) throws IOException {
    // Unlike passOn, this uses the fixed path /agent with the original raw query, copies only
    // Content-Type inward, and returns only the agent's content type.
    String qs = x.getRequestURI().getRawQuery();
    HttpURLConnection c = (HttpURLConnection) URI
      .create("http://127.0.0.1:" + app.port + "/agent" + (qs != null ? "?" + qs : "")).toURL().openConnection();
    c.setRequestMethod(x.getRequestMethod());
    // 5 seconds to connect and 120 seconds to wait for the reply.
    c.setConnectTimeout(5000);
    c.setReadTimeout(120000);
    String ct = header(x, "Content-Type");
    if (!ct.isEmpty()) c.setRequestProperty("Content-Type", ct);
    byte[] body = x.getRequestBody().readAllBytes();
    int code; byte[] resp;
    // Connection refused or a timeout becomes 502 with the exception message.
    try {
      if (body.length > 0) { c.setDoOutput(true); c.getOutputStream().write(body); }
      code = c.getResponseCode();
      // For status 400 and above the body comes from getErrorStream, which can be null; an empty
      // body is sent then.
      try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
        resp = in == null ? new byte[0] : in.readAllBytes();
      }
    } catch (IOException e) { send(x, 502, "text/plain", ("agent not reachable: " + e.getMessage()).getBytes()); return; }
    // The agent's Content-Type is kept, and text/plain is used when it sends none.
    String rct = c.getContentType();
    send(x, code, rct != null ? rct : "text/plain", resp);
  }

  /**
   * Splits the raw query on "&" and returns the URL-decoded value of the first pair whose
   * undecoded name equals key. With no query, no match, or a bare "sync", it returns "". Example:
   * "channel=a%20b&sync=true" with key channel gives "a b".
   */
  static String query(HttpExchange x, String key) {
    String qs = x.getRequestURI().getRawQuery();
    if (qs == null) return "";
    for (String p : qs.split("&")) {
      int e = p.indexOf('=');
      if (e > 0 && p.substring(0, e).equals(key))
        return java.net.URLDecoder.decode(p.substring(e + 1), StandardCharsets.UTF_8);
    }
    return "";
  }

  /// Same path, query, method and body to the agent, with only the
  /// `PASS_IN` headers; `Cookie` is not forwarded. Only the `PASS_OUT`
  /// headers come back.
  void passOn(HttpExchange x) throws IOException {
    String qs = x.getRequestURI().getRawQuery();
    // The raw, still-encoded path is used, so the agent sees the same bytes the page sent.
    HttpURLConnection c = (HttpURLConnection) URI
      .create("http://127.0.0.1:" + app.port + "/" + x.getRequestURI().getRawPath().replaceAll("^/+", "")
        + (qs != null ? "?" + qs : "")).toURL().openConnection();
    c.setRequestMethod(x.getRequestMethod());
    // No caching and no redirect following, so the agent's status, including 3xx, goes back
    // unchanged.
    c.setUseCaches(false);
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(5000);
    c.setReadTimeout(120000);
    for (String h : PASS_IN) {
      String v = header(x, h);
      if (!v.isEmpty()) c.setRequestProperty(h, v);
    }
    byte[] body = x.getRequestBody().readAllBytes();
    int code; byte[] resp;
    try {
      if (body.length > 0) { c.setDoOutput(true); try (var o = c.getOutputStream()) { o.write(body); } }
      code = c.getResponseCode();
      try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
        resp = in == null ? new byte[0] : in.readAllBytes();
      }
    } catch (IOException e) {
      send(x, 502, "text/plain", ("agent not reachable: " + e.getMessage()).getBytes());
      return;
    }
    // send is not used here, so Content-Type is set directly.
    String ct = c.getContentType();
    if (ct != null) x.getResponseHeaders().set("Content-Type", ct);
    for (String h : PASS_OUT) {
      String v = c.getHeaderField(h);
      if (v != null) x.getResponseHeaders().set(h, v);
    }
    // When the agent sends no Cache-Control, no-store is added, the same as in send.
    if (c.getHeaderField("Cache-Control") == null)
      x.getResponseHeaders().set("Cache-Control", "no-store");
    // HEAD, 204, 304 and empty bodies use length -1, meaning no body. Example: a 304 answering
    // If-None-Match passes through bodiless.
    boolean noBody = x.getRequestMethod().equals("HEAD") || code == 204 || code == 304 || resp.length == 0;
    x.sendResponseHeaders(code, noBody ? -1 : resp.length);
    if (!noBody) try (OutputStream o = x.getResponseBody()) { o.write(resp); }
  }

  /**
   * Absent headers become "" and values are trimmed, so callers test isEmpty and never null.
   */
  static String header(HttpExchange x, String name) {
    String v = x.getRequestHeaders().getFirst(name);
    return v == null ? "" : v.trim();
  }

  /**
   * Always replaces Content-Type and sets Cache-Control to no-store.
   */
  static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
    x.getResponseHeaders().set("Content-Type", type);
    x.getResponseHeaders().set("Cache-Control", "no-store");
    /// `HEAD` and empty bodies are sent with no length, so no bytes are
    /// expected after the headers.
    boolean noBody = x.getRequestMethod().equals("HEAD");
    // For HttpExchange, a length of 0 would mean chunked encoding, so an empty body must use -1.
    x.sendResponseHeaders(code, noBody ? -1 : body.length == 0 ? -1 : body.length);
    if (!noBody && body.length > 0) try (OutputStream o = x.getResponseBody()) { o.write(body); }
  }

  /**
   * Matches on the lower-cased extension and falls back to octet-stream. Example: "App.JS" gives
   * text/javascript.
   */
  static String type(String name) {
    String n = name.toLowerCase(Locale.ROOT);
    if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
    if (n.endsWith(".js"))  return "text/javascript; charset=utf-8";
    if (n.endsWith(".css")) return "text/css; charset=utf-8";
    if (n.endsWith(".png")) return "image/png";
    if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
    if (n.endsWith(".gif")) return "image/gif";
    if (n.endsWith(".svg")) return "image/svg+xml";
    if (n.endsWith(".ico")) return "image/x-icon";
    if (n.endsWith(".json") || n.endsWith(".map")) return "application/json";
    if (n.endsWith(".woff")) return "font/woff";
    if (n.endsWith(".woff2")) return "font/woff2";
    if (n.endsWith(".ttf")) return "font/ttf";
    if (n.endsWith(".otf")) return "font/otf";
    if (n.endsWith(".eot")) return "application/vnd.ms-fontobject";
    return "application/octet-stream";
  }
}
