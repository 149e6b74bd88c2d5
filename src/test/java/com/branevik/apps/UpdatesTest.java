/*
 * Checks the update path without any window. A local HttpServer serves files from a temporary
 * folder, and an AppShell built by hand points its update URL, list name and zip name at that
 * server. Ed25519 keys are generated in the test, so a signature chain can be made under any root
 * name. Updates.published must refuse such chains under built-in names, while
 * UpdateSignature.check is called directly with a root map that the test supplies. Staging writes
 * a zip into the served folder and asks the app's updates object to stage a Build that describes
 * it.
 */
package com.branevik.apps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Updates behind the signature check: the check itself with a root made here, staging with a Build. */
class UpdatesTest {

    /**
     * The heading line every published list in these tests starts with; the first test appends a
     * checksum line to it.
     */
    static final String LIST = "# Up 2.0 2026-12-10T08:00:00Z\n";

    /**
     * The server, served folder and app are all made again before each test, so files one test
     * writes never reach another.
     */
    HttpServer server;
    File served;
    AppShell app;

    @BeforeEach
    void serve() throws IOException {
        // mkdirs makes sure Apps.ROOT exists before the first temp folder is made, and the app
        // home created later relies on that.
        served = Files.createTempDirectory(Apps.mkdirs(Apps.ROOT).toPath(), "updates").toFile();
        // Port 0 takes any free port on the loopback address, and the app's update URL then reads
        // it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
        server.createContext("/", x -> {
            // Maps the request path onto the served folder. A missing file gets 404, and -1 tells
            // HttpServer to send no body, so an empty file is answered with 200 and no body as
            // well.
            File file = new File(served, x.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            x.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            // The body is written only when a length was declared, because after -1 a body may not
            // be sent.
            if (body.length > 0) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        app = new AppShell();
        app.name = "Up";
        app.home = Files.createTempDirectory(Apps.ROOT.toPath(), "uphome").toFile();
        app.conf.setProperty("update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/updates");
        app.conf.setProperty("update.info", "latest.txt");
        app.conf.setProperty("update.zip", "up.zip");
        // The list and zip are looked up under this updates folder, which each test fills.
        Apps.mkdirs(new File(served, "updates"));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /**
     * Each call makes a new pair, so a key from one call cannot verify a signature from another;
     * the wrong-root cases rely on this.
     */
    static KeyPair keys() throws Exception {
        return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    }

    /**
     * Returns the raw signature in Base64, the form the signature file carries.
     */
    static String sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(key);
        signature.update(data);
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** A signature file: the release key declared under the named root and signed by rootKey, the list signed by the release key. */
    static String signatureFile(byte[] list, String root, PrivateKey rootKey, KeyPair release, String from, String to, String extra) throws Exception {
        // The root signs only the declaration lines (key name, public key and valid dates), and
        // the release key signs the list bytes. extra is appended after the sig line to add
        // repeated or stray lines.
        String pub = Base64.getEncoder().encodeToString(release.getPublic().getEncoded());
        String declaration = "key\trelease-1\nkey_public\t" + pub + "\nkey_valid\t" + from + "\t" + to + "\n";
        return "crushapps-update-signature\t1\n" + declaration + "root\t" + root + "\nroot_sig\t"
                + sign(rootKey, declaration.getBytes(StandardCharsets.UTF_8)) + "\nsig\t" + sign(release.getPrivate(), list) + "\n" + extra;
    }

    /**
     * Each refused case makes published throw an IOException. Returning its message lets the tests
     * compare the exact wording.
     */
    String published() {
        return assertThrows(IOException.class, () -> app.updates.published()).getMessage();
    }

    // S10: only the built-in roots are trusted: an unsigned list, an unknown root and another key under a built-in name stop the check
    @Test
    void publishedListMustBeSignedUnderTheBuiltInRoots() throws Exception {
        // The line after the heading is a checksum line: 64 characters, two spaces and the zip
        // name.
        byte[] list = (LIST + "a".repeat(64) + "  up.zip\n").getBytes(StandardCharsets.UTF_8);
        Files.write(new File(served, "updates/latest.txt").toPath(), list);
        assertEquals("the update is not signed", published());
        File sig = new File(served, "updates/latest.txt.sig");
        KeyPair root = keys(), release = keys();
        Files.writeString(sig.toPath(), signatureFile(list, "test-root", root.getPrivate(), release, "2026-01-01", "2027-12-31", ""));
        assertEquals("the update is signed under the root test-root, which this app does not know", published());
        // A root key made here under a built-in root's name passes the name lookup but fails
        // verification against the built-in key.
        Files.writeString(sig.toPath(), signatureFile(list, "branevik-root-2027a", root.getPrivate(), release, "2026-01-01", "2027-12-31", ""));
        assertEquals("the root branevik-root-2027a did not sign the update's release key release-1", published());
        // The list is replaced while the refused signature stays in place. The missing up.zip line
        // is the error reported, so the list's contents are checked before its signature.
        Files.writeString(new File(served, "updates/latest.txt").toPath(), LIST);
        assertEquals("latest.txt on the server does not describe a build with up.zip", published());
    }

    // the chain's rules, with a root map made in the test
    @Test
    void signatureRules() throws Exception {
        KeyPair root = keys(), release = keys();
        Map<String, java.security.PublicKey> roots = Map.of("test-root", root.getPublic());
        byte[] list = LIST.getBytes(StandardCharsets.UTF_8);
        String good = signatureFile(list, "test-root", root.getPrivate(), release, "2026-01-01", "2026-12-31", "");
        // Passes without throwing, because the build time lies inside the release key's dates.
        UpdateSignature.check(list, good, "2026-12-10T08:00:00Z", roots);
        // A build time after the key's last valid date is refused.
        assertTrue(assertThrows(IOException.class, () -> UpdateSignature.check(list, good, "2027-01-02T00:00:00Z", roots))
                .getMessage().startsWith("the update was built 2027-01-02T00:00:00Z, outside its release key's dates"));
        // A second sig line is refused as a repeat, even though everything else in the file is
        // valid.
        assertEquals("the update's signature file repeats sig", assertThrows(IOException.class, () -> UpdateSignature.check(list,
                signatureFile(list, "test-root", root.getPrivate(), release, "2026-01-01", "2026-12-31", "sig\tAAAA\n"), "2026-12-10", roots)).getMessage());
        // The declaration is signed by a key from a fresh pair, so the test root's public key does
        // not verify it.
        assertEquals("the root test-root did not sign the update's release key release-1", assertThrows(IOException.class, () -> UpdateSignature.check(list,
                signatureFile(list, "test-root", keys().getPrivate(), release, "2026-01-01", "2026-12-31", ""), "2026-12-10", roots)).getMessage());
        // Changed list bytes no longer match what the release key signed.
        assertTrue(assertThrows(IOException.class, () -> UpdateSignature.check("# changed".getBytes(StandardCharsets.UTF_8), good, "2026-12-10", roots))
                .getMessage().startsWith("the update's checksums are not the ones"));
        // Text without the header line is not taken as a signature file.
        assertEquals("the update's signature file is not one", assertThrows(IOException.class,
                () -> UpdateSignature.check(list, "key\tx\n", "2026-12-10", roots)).getMessage());
    }

    /**
     * The entries are read as name and content pairs. The i + 1 bound drops an odd trailing name,
     * and ISO_8859_1 writes each char as one byte.
     */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i + 1 < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A null sha256 uses the real digest of the written file, while any other value is passed as
     * given, to force a mismatch. The size is always the zip's byte length.
     */
    boolean stage(byte[] zip, String sha256) throws Exception {
        File file = new File(served, "updates/up.zip");
        Files.write(file.toPath(), zip);
        return app.updates.stage(new Updates.Build("2.0", "2026-12-10T08:00:00Z", sha256 != null ? sha256 : Updates.sha256(file), zip.length));
    }

    // S10: the download is checked against the signed checksum, unpacked, renamed to the app's name and staged as update.new
    @Test
    void stagesAVerifiedDownloadAsUpdateNew() throws Exception {
        File ready = new File(app.home, "update.new");
        byte[] good = zip("app/app.properties", "name=Other\nversion=2.0\n", "app/ui/index.html", "new page");
        // This checksum differs from the file's digest, so nothing is staged.
        assertFalse(stage(good, "0".repeat(64)));
        assertFalse(ready.exists());
        // One entry climbing out with .. refuses the whole zip, leaving no update.new and no file
        // beside the home.
        assertFalse(stage(zip("app/app.properties", "name=Up\n", "../climbing.txt", "x"), null));
        assertFalse(ready.exists());
        assertFalse(new File(app.home.getParentFile(), "climbing.txt").exists());
        // A zip without app/app.properties is refused.
        assertFalse(stage(zip("readme.txt", "no app"), null));
        assertTrue(stage(good, null));
        // The name line is rewritten to the app's own name and the other lines are kept.
        assertEquals("name=Up\nversion=2.0\n", Files.readString(new File(ready, "app/app.properties").toPath()));
        assertEquals("new page", Files.readString(new File(ready, "app/ui/index.html").toPath()));
        // The partial download file is removed once staging succeeds.
        assertFalse(new File(app.home, "update.zip.part").exists());
        // staged records the staged build's time.
        assertEquals("2026-12-10T08:00:00Z", app.updates.staged);
    }
}
