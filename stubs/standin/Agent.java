/*
 * Stand-in for an app's agent (outside code), which AppShell runs in its own JVM from agent.main
 * with the arguments of agent.args. Settings come as name=value arguments: version=<text> (the
 * version it reports) and pages=<folder> (the pages it serves when ui=agent); other arguments are
 * ignored. It serves HTTP on a free loopback port, published as the system property
 * crushmft.agent.port.
 * POST /agent, form field command:
 *   status             <version>…</version>, and one queued <growl>…</growl> and <launch_url>…</launch_url>
 *   growl <text>       queues a notification
 *   launch_url <url>   queues an address for the system browser
 *   quit               stops the server
 * GET of any other path: the file of that path in the pages folder, 404 when there is none.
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
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class Agent {

    String version = "";
    File pages;
    final Queue<String> growls = new ConcurrentLinkedQueue<>();
    final Queue<String> launches = new ConcurrentLinkedQueue<>();
    HttpServer server;

    public static void main(String[] args) throws IOException {
        Agent agent = new Agent();
        for (String arg : args) {
            if (arg.startsWith("version=")) agent.version = arg.substring(8);
            if (arg.startsWith("pages=")) agent.pages = new File(arg.substring(6));
        }
        agent.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 20);
        agent.server.createContext("/", agent::handle);
        agent.server.start();
        System.setProperty("crushmft.agent.port", String.valueOf(agent.server.getAddress().getPort()));
        System.out.println("agent stand-in on port " + agent.server.getAddress().getPort() + ", version " + agent.version);
    }

    void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            if (path.equals("/agent")) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String command = field(body, "command");
                if (command == null) command = field(x.getRequestURI().getRawQuery(), "command");
                send(x, 200, "text/xml; charset=utf-8", command == null ? "<error>no command</error>" : answer(command));
                return;
            }
            File file = pages == null ? null : new File(pages, path).getCanonicalFile();
            if (file == null || !file.getPath().startsWith(pages.getCanonicalPath() + File.separator) || !file.isFile()) {
                send(x, 404, "text/plain", "not found");
                return;
            }
            String type = Files.probeContentType(file.toPath());
            send(x, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
        }
    }

    String answer(String command) {
        if (command.equals("status")) {
            String growl = growls.poll(), launch = launches.poll();
            return "<version>" + xml(version) + "</version>"
                    + (growl != null ? "<growl>" + xml(growl) + "</growl>" : "")
                    + (launch != null ? "<launch_url>" + xml(launch) + "</launch_url>" : "");
        }
        if (command.startsWith("growl ")) { growls.add(command.substring(6)); return "<ok/>"; }
        if (command.startsWith("launch_url ")) { launches.add(command.substring(11)); return "<ok/>"; }
        if (command.equals("quit")) {
            new Thread(() -> server.stop(1)).start();
            return "<ok/>";
        }
        return "<error>unknown command</error>";
    }

    static String field(String form, String name) {
        if (form == null) return null;
        for (String pair : form.split("&"))
            if (pair.startsWith(name + "=")) return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
        return null;
    }

    static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange x, int code, String type, String text) throws IOException {
        send(x, code, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange x, int code, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
