package com.branevik.apps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.eclipse.swt.widgets.Menu;

/** A test app's handler: version 1 stages version 2 and asks for a restart at once; any other version notes that it ran and quits. */
final class RestartHandler implements AppHandler {
    final AppShell app;

    RestartHandler(AppShell app) { this.app = app; }

    public void init(AppWindow host) {
        try {
            if ("1".equals(app.conf.getProperty("version"))) { // version 2 is staged, as an update leaves it, then the restart
                File staged = new File(app.home, "update.new/app"), conf = new File(app.home, "app/app.properties");
                staged.mkdirs();
                Files.writeString(new File(staged, "app.properties").toPath(), Files.readString(conf.toPath()).replace("version=1", "version=2"));
                app.restart();
            }
            Files.writeString(new File(app.home, "ran").toPath(), app.conf.getProperty("version"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        app.quit();
    }

    public String startPage() { return null; }
    public Object message(String name, List<Object> args, boolean hasCallback) { return UNHANDLED; }
    public void pageLoaded(String url) {}
    public void locationChanged(String url) {}
    public boolean fillTrayMenu(Menu menu) { return false; }
    public boolean trayClick() { return false; }
    public boolean hideOnDeactivate() { return true; }
}
