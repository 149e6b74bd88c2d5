/*
 * Stand-in for the upload server that CrushDrop logs in to (outside code): a small HTTP server on
 * 127.0.0.1 that serves only what CrushDrop's code reaches. Its login page (#loginForm, #username,
 * #password, #sign-in-button) logs in by XHR with a session cookie and goes on to the upload page;
 * a wrong login shows its message in a [role=alert] element. The upload page holds the frame
 * #fileUploadIframe with #uploadDragAndDropSection (a file input) and #electronAppLogoutButton. An
 * upload is stored in the upload folder, under the upload path CrushDrop hands the page, and
 * reported through window.ipcRenderer as upload-progress, then share-link (or upload-failed); the
 * share URL downloads the file. Logout ends the session and returns to the login page.
 *
 * Usage: java standin.UploadServer <port> <user:password>[,<user:password>...] <upload folder>
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UploadServer {

    final Map<String, String> users = new HashMap<>();
    public final File folder;
    /** session token to user name */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** share id to stored file */
    final Map<String, File> shares = new ConcurrentHashMap<>();
    HttpServer server;

    public UploadServer(String users, File folder) {
        for (String pair : users.split(",")) {
            int colon = pair.indexOf(':');
            if (colon > 0) this.users.put(pair.substring(0, colon), pair.substring(colon + 1));
        }
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: UploadServer <port> <user:password>[,...] <upload folder>");
            System.exit(2);
        }
        UploadServer upload = new UploadServer(args[1], new File(args[2]));
        upload.start(Integer.parseInt(args[0]));
        System.out.println("upload server on http://127.0.0.1:" + upload.port() + "/, files in " + upload.folder);
    }

    public void start(int port) throws IOException {
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 20);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            String user = sessions.get(cookie(x, "CrushAuth"));
            if (path.equals("/WebInterface/login.html")) {
                send(x, 200, "text/html; charset=utf-8", LOGIN_PAGE);
            } else if (path.equals("/WebInterface/login") && x.getRequestMethod().equals("POST")) {
                Map<String, String> form = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String name = form.getOrDefault("username", "");
                if (!users.containsKey(name) || !users.get(name).equals(form.get("password"))) {
                    send(x, 401, "text/plain; charset=utf-8", "Invalid username or password.");
                    return;
                }
                String token = token(16);
                sessions.put(token, name);
                x.getResponseHeaders().add("Set-Cookie", "CrushAuth=" + token + "; Path=/; HttpOnly");
                send(x, 200, "text/plain", "ok");
            } else if (path.startsWith("/share/")) {
                File file = shares.get(path.substring(7));
                if (file == null || !file.isFile()) { send(x, 404, "text/plain", "not found"); return; }
                x.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName().replace("\"", "") + "\"");
                send(x, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else if (user == null) {
                // pages past login lead back to the login page
                if (x.getRequestMethod().equals("POST")) { send(x, 401, "text/plain", "Your session has ended: log in again."); return; }
                x.getResponseHeaders().set("Location", "/WebInterface/login.html");
                send(x, 302, "text/plain", "");
            } else if (path.equals("/WebInterface/logout")) {
                sessions.remove(cookie(x, "CrushAuth"));
                x.getResponseHeaders().set("Location", "/WebInterface/login.html");
                send(x, 302, "text/plain", "");
            } else if (path.equals("/WebInterface/upload.html")) {
                send(x, 200, "text/html; charset=utf-8", UPLOAD_FRAME);
            } else if (path.equals("/WebInterface/upload") && x.getRequestMethod().equals("POST")) {
                upload(x);
            } else if (path.equals("/")) {
                send(x, 200, "text/html; charset=utf-8", UPLOAD_PAGE.replace("$USER", html(user)));
            } else {
                send(x, 404, "text/plain", "not found");
            }
        }
    }

    /** Stores the body as the named file under the upload path and answers the share URL. */
    void upload(HttpExchange x) throws IOException {
        Map<String, String> query = form(x.getRequestURI().getRawQuery());
        String name = new File(query.getOrDefault("name", "")).getName();
        File dir = new File(folder, query.getOrDefault("path", "/")).getCanonicalFile();
        if (name.isEmpty() || name.startsWith(".") || !(dir + File.separator).startsWith(folder.getCanonicalPath() + File.separator)) {
            send(x, 400, "text/plain", "This file name or upload path is not allowed.");
            return;
        }
        dir.mkdirs();
        File file = new File(dir, name);
        Files.copy(x.getRequestBody(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        String id = token(12);
        shares.put(id, file);
        System.out.println("uploaded " + file);
        send(x, 200, "text/plain", "http://127.0.0.1:" + port() + "/share/" + id);
    }

    static String token(int bytes) {
        byte[] random = new byte[bytes];
        new SecureRandom().nextBytes(random);
        return HexFormat.of().formatHex(random);
    }

    static String cookie(HttpExchange x, String name) {
        String header = x.getRequestHeaders().getFirst("Cookie");
        if (header != null)
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) return pair[1];
            }
        return "";
    }

    static Map<String, String> form(String text) {
        Map<String, String> out = new HashMap<>();
        if (text != null)
            for (String part : text.split("&")) {
                String[] pair = part.split("=", 2);
                if (pair.length == 2) out.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8), URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
            }
        return out;
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        send(x, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-store");
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    static final String LOGIN_PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>Login</title></head>
            <body style="font-family: sans-serif; padding: 20px">
            <h1>Upload server</h1>
            <form id="loginForm">
              <p><label>User name <input id="username" name="username"></label></p>
              <p><label>Password <input id="password" name="password" type="password"></label></p>
              <div role="alert" id="message" hidden style="color: #c00"></div>
              <button id="sign-in-button" type="submit">Sign in</button>
            </form>
            <script>
            document.getElementById("loginForm").addEventListener("submit", function (event) {
              event.preventDefault();
              var xhr = new XMLHttpRequest(), message = document.getElementById("message");
              xhr.open("POST", "/WebInterface/login");
              xhr.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
              xhr.onload = function () {
                if (xhr.status === 200) { location.href = "/"; return; }
                message.textContent = xhr.responseText;
                message.hidden = false;
              };
              xhr.send("username=" + encodeURIComponent(document.getElementById("username").value)
                + "&password=" + encodeURIComponent(document.getElementById("password").value));
            });
            </script>
            </body></html>
            """;

    static final String UPLOAD_PAGE = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>Upload</title></head>
            <body style="font-family: sans-serif; padding: 20px">
            <h1>Upload</h1>
            <p>Signed in as $USER</p>
            <iframe id="fileUploadIframe" src="/WebInterface/upload.html" style="width: 100%; height: 260px; border: 1px solid #ccc"></iframe>
            </body></html>
            """;

    static final String UPLOAD_FRAME = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>Upload files</title></head>
            <body style="font-family: sans-serif">
            <section id="uploadDragAndDropSection">
              <p>Choose a file to upload to <span id="path">/</span></p>
              <input id="file" type="file">
              <p id="status"></p>
            </section>
            <button id="electronAppLogoutButton" type="button">Logout</button>
            <script>
            function ipc(channel, value) {
              var renderer = window.ipcRenderer || parent.ipcRenderer;
              if (renderer) renderer.send(channel, value);
            }
            function uploadPath() {
              return parent.__crushdropUploadPath || "/";
            }
            setInterval(function () { document.getElementById("path").textContent = uploadPath(); }, 500);
            var input = document.getElementById("file"), status = document.getElementById("status");
            input.addEventListener("click", function () { ipc("open-file-select"); });
            input.addEventListener("change", function () {
              ipc("close-file-select");
              var file = input.files[0];
              if (!file) return;
              var xhr = new XMLHttpRequest();
              xhr.open("POST", "/WebInterface/upload?path=" + encodeURIComponent(uploadPath()) + "&name=" + encodeURIComponent(file.name));
              xhr.upload.onprogress = function (event) {
                if (event.lengthComputable) ipc("upload-progress", { perc: Math.floor(event.loaded * 100 / event.total) });
              };
              xhr.onload = function () {
                if (xhr.status === 200) {
                  status.textContent = "Uploaded: " + xhr.responseText;
                  ipc("share-link", { url: xhr.responseText });
                } else {
                  status.textContent = xhr.responseText;
                  ipc("upload-failed", { message: xhr.responseText });
                }
              };
              xhr.onerror = function () { ipc("upload-failed", { message: "The upload did not reach the server." }); };
              xhr.send(file);
            });
            document.getElementById("electronAppLogoutButton").addEventListener("click", function () {
              top.location.href = "/WebInterface/logout";
            });
            </script>
            </body></html>
            """;
}
