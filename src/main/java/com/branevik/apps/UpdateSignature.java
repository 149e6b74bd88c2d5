/*
 * Verifies a signed update description through a two-level Ed25519 chain: a built-in root key
 * signs a release key's declaration (its name, public key and validity dates), and that release
 * key signs the update bytes. check parses the tab-separated signature file and rebuilds the exact
 * declaration text the root signed. It then verifies both signatures in turn and requires the
 * build day to fall within the key's dates. Every failure surfaces as an IOException with a
 * readable message, and roots turns a key table into a name-to-key map.
 */
package com.branevik.apps;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class UpdateSignature {

    private static final String HEADER = "crushapps-update-signature\t1";

    /**
     * Each line holds a root name, a tab, and a base64 X.509-encoded Ed25519 public key, in the
     * form roots parses.
     */
    static final String ROOT_KEYS = "branevik-root-2027a\tMCowBQYDK2VwAyEAP9xOTwZQ9xeDjd832R6/mZ/LiWtHIXKJqsPrLrTlwuY=\nbranevik-root-2027b\tMCowBQYDK2VwAyEAV6rBFmPOpybraaQaxxtPSAPUNT41YhyC1pDILROXUG0=\n";

    private UpdateSignature() {}

    /**
     * Lines that are not exactly two tab-separated fields, or that start with '#', are skipped
     * silently, and a later line with the same name replaces an earlier one. A malformed key makes
     * publicKey throw, which fails the whole call.
     */
    static Map<String, PublicKey> roots(String lines) throws Exception {
        Map<String, PublicKey> result = new HashMap<>();
        for (String line : lines.split("\n")) {
            String[] part = line.trim().split("\t");
            if (part.length == 2 && !line.trim().startsWith("#")) result.put(part[0], publicKey(part[1]));
        }
        return result;
    }

    static PublicKey publicKey(String der) throws Exception {
        return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(der.trim())));
    }

    /**
     * Any failure, including bad base64 or a key of the wrong type, returns false instead of
     * throwing, so callers cannot tell a bad signature from a malformed one.
     */
    static boolean verifies(PublicKey key, byte[] data, String base64signature) {
        try {
            Signature check = Signature.getInstance("Ed25519");
            check.initVerify(key);
            check.update(data);
            return check.verify(Base64.getDecoder().decode(base64signature.trim()));
        } catch (Exception e) {
            return false;
        }
    }

    static void check(byte[] updateFile, String signatureFile, String built) throws Exception {
        check(updateFile, signatureFile, built, roots(ROOT_KEYS));
    }

    /**
     * After any empty lines, the file must start with HEADER. Every other nonempty line is a name,
     * a tab and a value, and the value keeps any further tabs. A repeated name is rejected rather
     * than letting one value override another.
     */
    static void check(byte[] updateFile, String signatureFile, String built, Map<String, PublicKey> roots) throws Exception {
        if (signatureFile == null) throw new IOException("the update is not signed");
        Map<String, String> fields = new HashMap<>();
        boolean header = true;
        for (String line : signatureFile.split("\n")) {
            if (line.isEmpty()) continue;
            if (header) {
                if (!line.equals(HEADER)) throw new IOException("the update's signature file is not one");
                header = false;
                continue;
            }
            int tab = line.indexOf('\t');
            if (tab <= 0) throw new IOException("the update's signature file has a line without a name");
            String name = line.substring(0, tab);
            if (fields.containsKey(name)) throw new IOException("the update's signature file repeats " + name);
            fields.put(name, line.substring(tab + 1));
        }
        String key = fields.get("key");
        String keyPublic = fields.get("key_public");
        String keyValid = fields.get("key_valid");
        String root = fields.get("root");
        String rootSignature = fields.get("root_sig");
        String updateSignature = fields.get("sig");
        if (key == null || keyPublic == null || keyValid == null || root == null || rootSignature == null || updateSignature == null) {
            throw new IOException("the update's signature file is incomplete");
        }
        // key_valid must hold exactly two tab-separated values, the first and last allowed day.
        String[] dates = keyValid.split("\t");
        if (dates.length != 2) throw new IOException("the update's release key has no dates");

        PublicKey rootKey = roots.get(root);
        if (rootKey == null) throw new IOException("the update is signed under the root " + root + ", which this app does not know");
        // The root signature covers this rebuilt text, not the raw file lines. Field order in the
        // signature file therefore does not matter, but the three values must match byte for byte.
        String declaration = "key\t" + key + "\nkey_public\t" + keyPublic + "\nkey_valid\t" + dates[0] + "\t" + dates[1] + "\n";
        if (!verifies(rootKey, declaration.getBytes(StandardCharsets.UTF_8), rootSignature))
            throw new IOException("the root " + root + " did not sign the update's release key " + key);
        // The release key signs the raw bytes handed in as updateFile, which Updates passes as the
        // downloaded checksum list.
        if (!verifies(publicKey(keyPublic), updateFile, updateSignature))
            throw new IOException("the update's checksums are not the ones its release key " + key + " signed");
        // Days are compared as strings, which orders correctly only for fixed-width yyyy-mm-dd
        // values. built is cut to its first ten characters, so yyyy-mm-ddThh:mm:ssZ becomes
        // yyyy-mm-dd. A null or short built yields "", which sorts before any nonempty start date
        // and so fails the check.
        String day = built != null && built.length() >= 10 ? built.substring(0, 10) : "";
        if (day.compareTo(dates[0]) < 0 || day.compareTo(dates[1]) > 0)
            throw new IOException("the update was built " + built + ", outside its release key's dates " + dates[0] + " to " + dates[1]);
    }
}
