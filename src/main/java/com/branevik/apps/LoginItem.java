/*
 * Writes or removes a per-user start-at-login entry that runs the launcher named by the
 * crushapps.launcher system property. On macOS it is a LaunchAgent plist, on Windows a Run
 * registry value set through reg, and elsewhere an XDG autostart desktop file. Only the desktop
 * file sets CRUSHAPPS_LOGIN=1, which startedAtLogin reads in the process it starts.
 */
package com.branevik.apps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/// Registering for start-at-login, and recognizing the start it causes.
/// Every branch below points the autostart entry at this process's own
/// launcher.
final class LoginItem {
  private LoginItem() { }

  /// The variable the Linux autostart entry sets.
  static final String LOGIN_VARIABLE = "CRUSHAPPS_LOGIN";

  /// Whether this process is one the registration started.
  static boolean startedAtLogin() { return "1".equals(System.getenv(LOGIN_VARIABLE)); }

  /// Registers this application or removes it. Does nothing when there is
  /// no launcher to register; throws when a write fails.
  static void set(AppShell app, boolean enabled) throws IOException, InterruptedException {
    String launcher = System.getProperty("crushapps.launcher");
    if (launcher == null) return; /// there is no launcher to register
    if (AppShell.MAC) {
      /// A LaunchAgent labelled after the bundle id, when there is one.
      String label = app.conf.getProperty("bundle.id", "com.branevik." + app.name) + ".login";
      File plist = new File(System.getProperty("user.home"),
        "Library/LaunchAgents/" + label + ".plist");
      // Disabling deletes the file and ignores whether it existed.
      if (!enabled) { plist.delete(); return; }
      plist.getParentFile().mkdirs();
      // label and launcher pass through xml before going into string elements.
      Files.writeString(plist.toPath(), ""
        + "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
        + "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n"
        + "<plist version=\"1.0\">\n"
        + "<dict>\n"
        + "\t<key>Label</key>\n"
        + "\t<string>" + xml(label) + "</string>\n"
        + "\t<key>ProgramArguments</key>\n"
        + "\t<array>\n"
        + "\t\t<string>" + xml(launcher) + "</string>\n"
        + "\t</array>\n"
        + "\t<key>RunAtLoad</key>\n"
        + "\t<true/>\n"
        + "\t<key>ProcessType</key>\n"
        + "\t<string>Interactive</string>\n"
        + "</dict>\n"
        + "</plist>\n", StandardCharsets.UTF_8);
    } else if (AppShell.WINDOWS) {
      // The value is the quoted launcher path and /f overwrites without a prompt. waitFor blocks
      // until reg exits, and its output is merged into one stream; a failing reg throws.
      String key = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
      int status = (enabled
        ? new ProcessBuilder("reg", "add", key, "/v", app.name, "/t", "REG_SZ",
            "/d", "\"" + launcher + "\"", "/f")
        : new ProcessBuilder("reg", "delete", key, "/v", app.name, "/f"))
        .redirectErrorStream(true).start().waitFor();
      if (status != 0) throw new IOException("reg exited with " + status);
    } else {
      // Uses XDG_CONFIG_HOME when it is set and non-empty, else ~/.config, and writes
      // autostart/<name>.desktop there.
      String home = System.getenv("XDG_CONFIG_HOME");
      File dir = new File(home != null && !home.isEmpty() ? home
        : System.getProperty("user.home") + "/.config", "autostart");
      File desktop = new File(dir, app.name + ".desktop");
      if (!enabled) { desktop.delete(); return; }
      dir.mkdirs();
      // Exec runs env, so the login variable is set only for the launcher process.
      Files.writeString(desktop.toPath(), ""
        + "[Desktop Entry]\n"
        + "Type=Application\n"
        + "Name=" + app.name + "\n"
        + "Exec=env " + LOGIN_VARIABLE + "=1 " + desktopExec(launcher) + "\n"
        + "Terminal=false\n"
        + "X-GNOME-Autostart-enabled=true\n", StandardCharsets.UTF_8);
    }
  }

  /// Quotes a path for a desktop entry's `Exec=` key: wrapped in double
  /// quotes, with backslash, double quote, backtick and dollar escaped by
  /// a backslash, so a path with spaces stays one argument.
  static String desktopExec(String path) {
    // Example: /opt/My App/run becomes "/opt/My App/run", and a$b becomes "a\$b".
    StringBuilder s = new StringBuilder("\"");
    for (char c : path.toCharArray()) {
      if (c == '\\' || c == '"' || c == '`' || c == '$') s.append('\\');
      s.append(c);
    }
    return s.append('"').toString();
  }

  static String xml(String s) {
    // Escaping & comes first so the entities made by the later replaces are not escaped again;
    // only element text needs these three.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
