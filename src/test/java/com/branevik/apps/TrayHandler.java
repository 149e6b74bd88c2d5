package com.branevik.apps;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/** A test app's handler that fills the tray menu itself with one item, as CrushDrop fills its own, and leaves the rest to the shell. */
final class TrayHandler implements AppHandler {
    TrayHandler(AppShell app) {}

    public void init(AppWindow host) {}
    public String startPage() { return null; }
    public Object message(String name, List<Object> args, boolean hasCallback) { return UNHANDLED; }
    public void pageLoaded(String url) {}
    public void locationChanged(String url) {}
    public boolean fillTrayMenu(Menu menu) { new MenuItem(menu, SWT.PUSH).setText("Own"); return true; }
    public boolean trayClick() { return false; }
    public boolean hideOnDeactivate() { return true; }
}
