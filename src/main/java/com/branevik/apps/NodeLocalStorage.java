/*
 * Stores string values as UTF-8 files in one directory, one file per key, with the key
 * percent-encoded into the file name. get, set and remove are synchronized on the instance, so
 * they do not interleave. Read and write failures are printed, and a failed read counts as no
 * value.
 */
package com.branevik.apps;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/// A key-value store kept as one file per key in a directory.
final class NodeLocalStorage {
  final File dir;

  NodeLocalStorage(File dir) {
    this.dir = dir;
    // The directory is created up front, so set can write without checking for it.
    dir.mkdirs();
  }

  /**
   * Returns null both for a missing file and for a read failure.
   */
  synchronized String get(String key) {
    File f = file(key);
    try {
      return f.isFile() ? Files.readString(f.toPath(), StandardCharsets.UTF_8) : null;
    } catch (IOException e) {
      System.out.println("localstorage " + key + ": " + e);
      return null;
    }
  }

  synchronized void set(String key, Object value) {
    try {
      // String.valueOf stores a null value as the text "null" and other objects by toString.
      Files.writeString(file(key).toPath(), String.valueOf(value), StandardCharsets.UTF_8);
    } catch (IOException e) {
      System.out.println("localstorage " + key + ": " + e);
    }
  }

  synchronized void remove(String key) {
    file(key).delete();
  }

  /// Whether the stored value is "true", and `fallback` when nothing is
  /// stored.
  boolean flag(String key, boolean fallback) {
    String v = get(key);
    // Surrounding whitespace is ignored, and any stored text other than "true" is false.
    return v == null ? fallback : "true".equals(v.trim());
  }

  /// The key encoded as encodeURIComponent would, so any key makes a
  /// usable file name.
  private File file(String key) {
    // Example: the key "a b/c" becomes "a%20b%2Fc".
    String enc = URLEncoder.encode(key, StandardCharsets.UTF_8)
      .replace("+", "%20").replace("%21", "!").replace("%27", "'")
      .replace("%28", "(").replace("%29", ")").replace("%7E", "~");
    return new File(dir, enc);
  }
}
