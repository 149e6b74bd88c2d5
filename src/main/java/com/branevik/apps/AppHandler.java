package com.branevik.apps;

import java.util.List;

import org.eclipse.swt.widgets.Menu;

/**
 * App-specific glue, loaded by name from the "handler" entry of app.properties.
 */
interface AppHandler {

    /** Returned by message() when it should fall back to the default behavior. */
    Object UNHANDLED = new Object();

    /** Called with the app's window. */
    void init(AppWindow host);

    /** Page to load first. */
    String startPage();

    /**
     * Page-to-app bridge. hasCallback tells whether the page waits for an answer.
     * Return UNHANDLED to fall back to the default behavior.
     */
    Object message(String name, List<Object> args, boolean hasCallback);

    /** Optional script for the app's own page. */
    default String pageScript() { return null; }

    /** A page finished loading. */
    void pageLoaded(String url);

    /** The page navigated. */
    void locationChanged(String url);

    /** Extra items for the tray menu. */
    boolean fillTrayMenu(Menu menu);

    /** A tray click; returns true when the click was handled. */
    boolean trayClick();

    /** Whether losing focus hides the window. */
    boolean hideOnDeactivate();
}
