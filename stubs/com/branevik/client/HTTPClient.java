/*
 * Stand-in for the update server's client library (outside code), which Updates loads by name and
 * calls by reflection: the constructor, login, download and logout only. It downloads
 * baseUrl + path over HTTP, with the login as Basic authentication; an HTTP error status becomes
 * an IOException naming the status and the path. Any static HTTP server serving a folder on
 * 127.0.0.1 serves as the update server.
 */
package com.branevik.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Vector;

public class HTTPClient {

    final String baseUrl;
    String authorization;

    /** baseUrl is scheme://host:port/; the other two arguments are not used here. */
    public HTTPClient(String baseUrl, String header, Vector<?> log) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /** Keeps the login for the downloads; an empty user name means no login. */
    public String login(String user, String pass, String clientId) {
        authorization = user == null || user.isEmpty() ? null : "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + (pass == null ? "" : pass)).getBytes(StandardCharsets.UTF_8));
        return "";
    }

    /** The file at path, from byte start to byte end (-1: to its end). */
    public InputStream download(String path, long start, long end, boolean binary) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) URI.create(baseUrl + (path.startsWith("/") ? path : "/" + path))
                .toURL().openConnection();
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        if (start > 0 || end >= 0) connection.setRequestProperty("Range", "bytes=" + start + "-" + (end >= 0 ? end : ""));
        int status = connection.getResponseCode();
        if (status >= 400) throw new IOException("HTTP " + status + " for " + path);
        return connection.getInputStream();
    }

    public void logout() {
        authorization = null;
    }
}
