/*
 * Sets the background overlay's label to a status text and, when that text differs from the last
 * one recorded on the StatusUpdater, lays out the overlay window again; it does nothing while no
 * overlay exists.
 */
package com.garbelio.webcam;

import android.view.ViewManager;

public final class WebServerStatusUpdater implements Runnable {
    public final WebServer.StatusUpdater updater;
    public final int textId;

    @Override
    public final void run() {
        WebServer.BackgroundLayout bgView = WebServer.bgView;
        if (bgView == null) {
            return;
        }
        bgView.label.setText(textId);
        // lastState is recorded after the layout call, so repeating the same text id only sets the
        // label and skips updateViewLayout.
        if (updater.lastState != textId) {
            ViewManager windowManager = WebServer.instance.mWM;
            WebServer.BackgroundLayout backgroundLayout = WebServer.bgView;
            windowManager.updateViewLayout(backgroundLayout,
                    WebServer.createLayoutParams(backgroundLayout, WebServer.instance.hasSurface));
        }
        updater.lastState = textId;
    }

    public WebServerStatusUpdater(WebServer.StatusUpdater updater, int textId) {
        this.updater = updater;
        this.textId = textId;
    }
}
