package com.garbelio.webcam;

import bridge.NativeCallbacks;

import com.garbelio.webcam.script.AuthRequest;
import com.garbelio.webcam.script.ServerRequest;
import com.garbelio.webcam.script.ServerResponse;
import com.garbelio.webcam.utils.SensorAlerts;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Passes native server callbacks on to the script listeners of the Rolling host. With no
 * listeners, events are dropped and the buffer answers are 0.
 */
public final class ServerEventDispatcher extends NativeCallbacks {
    public ArrayList listeners;
    public final SettingsMarker host;

    public ServerEventDispatcher(SettingsMarker host) {
        // 2 is passed on to NativeCallbacks unchanged.
        super(2);
        this.host = host;
    }

    @Override
    public final void onStart() {
        // When the host has no listeners, nothing is called.
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.run();
        }
    }

    @Override
    public final void onRequest(long l) {
        if (!loadListeners()) {
            return;
        }
        // One request wrapper is shared by all listeners and closed after the last one, so
        // listeners must not keep it.
        ServerRequest serverRequest = new ServerRequest(l);
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.onRequest(serverRequest);
        }
        serverRequest.close();
    }

    @Override
    public final void onEvent(String name, int n, long l) {
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            // Only n == 1 counts as true; any other value, such as 2, gives false.
            boolean flag = true;
            if (n != 1) {
                flag = false;
            }
            listener.onEvent(name, flag, l);
        }
    }

    @Override
    public final void onTimer(long l) {
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.onTimer(l);
        }
    }

    @Override
    public final void onClose() {
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.onClose();
        }
    }

    // Picks up the current script listeners from the host; false when there are none
    public final boolean loadListeners() {
        // Read anew on every callback, so listener changes on the host show up at the next event.
        return (listeners = ((Rolling) host).scriptList) != null;
    }

    @Override
    public final void onAudioAlert(int n) {
        // The sensor state is updated even when no script listens.
        SensorAlerts.setSensorActive(SensorAlerts.audioSensor, n != 0);
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.setPreviewEnabled(n != 0);
        }
    }

    @Override
    public final ByteBuffer onAuth(long l, String string, String string2) {
        if (!loadListeners()) {
            return Interop.prepareBuffer(4).putInt(0);
        }
        AuthRequest authRequest = new AuthRequest(l, string, string2);
        // Each listener is waited for in turn, so this native call blocks until every latch is
        // released.
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            try {
                listener.requestAuth(authRequest).await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // The access decision is read after close.
        authRequest.close();
        int hasAccess = authRequest.getHasAccess() ? 1 : 0;
        return Interop.prepareBuffer(4).putInt(hasAccess);
    }

    @Override
    public final ByteBuffer onAuthDetailed(long l, String string, String string2, String string3, String string4,
            String string5, String string6, String string7, String string8) {
        if (!loadListeners()) {
            return Interop.prepareBuffer(4).putInt(0);
        }
        AuthRequest authRequest = new AuthRequest(l, string, string2, string3, string4, string5, string6, string7,
                string8);
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            try {
                listener.requestAuth(authRequest).await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        authRequest.close();
        int hasAccess = authRequest.getHasAccess() ? 1 : 0;
        return Interop.prepareBuffer(4).putInt(hasAccess);
    }

    @Override
    public final ByteBuffer onResponse(long l) {
        boolean loaded = loadListeners();
        int n = 0;
        if (!loaded) {
            return Interop.prepareBuffer(4).putInt(0);
        }
        ServerResponse serverResponse = new ServerResponse(l);
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            if (listener.handleResponse(serverResponse)) {
                n = 1;
                break;
            }
        }
        serverResponse.close();
        return Interop.prepareBuffer(4).putInt(n);
    }

    @Override
    public final void onMotionAlert(int n) {
        // Updates the motion sensor state first, even with no scripts.
        SensorAlerts.setSensorActive(SensorAlerts.motionSensor, n != 0);
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.setMotionDetection(n != 0);
        }
    }

    @Override
    public final void onMessage(String string) {
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.onMessage(string);
        }
    }

    @Override
    public final void onStop() {}
}
