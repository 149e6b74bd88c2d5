/*
 * Calls the shared NSApplication through SWT's internal Cocoa classes rather than through any
 * public SWT API.
 */
package com.branevik.apps;

import org.eclipse.swt.internal.cocoa.NSApplication;
import org.eclipse.swt.internal.cocoa.OS;

/// macOS behaviors a menu-bar application requires, reached through SWT's
/// own Cocoa bindings.
final class MacSupport {
  private MacSupport() { }

  /// A status-bar application: activation policy 1 (`Accessory`) runs the
  /// process with no Dock icon.
  static void menuBarApp() {
    NSApplication app = NSApplication.sharedApplication();
    app.setActivationPolicy(1L);
  }

  /// Sends the named action to the first responder, such as a standard
  /// edit action for the focused field.
  static void send(String action) {
    // The selector is registered from the name, such as "copy:". A null target lets Cocoa route
    // the action along the responder chain.
    NSApplication.sharedApplication()
      .sendAction(OS.sel_registerName(action),
        null, null);
  }
}
