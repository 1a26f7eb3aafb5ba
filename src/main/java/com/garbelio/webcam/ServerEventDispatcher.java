/*
 * Receives native server callbacks and fans each one out to the script listeners currently held by
 * the host. Every callback first calls loadListeners, which refreshes the shared listeners field
 * from the host's scriptList; when that list is null, void callbacks return and the ByteBuffer
 * callbacks answer 0 in a 4-byte buffer. Request, response and auth callbacks wrap the native
 * handle in an object, pass it to each listener and close it afterwards. Motion and audio alerts
 * update SensorAlerts before the list check, so sensor state changes even with no scripts loaded.
 */
package com.garbelio.webcam;

import bridge.NativeCallbacks;

import com.garbelio.webcam.script.AuthRequest;
import com.garbelio.webcam.script.ServerRequest;
import com.garbelio.webcam.script.ServerResponse;
import com.garbelio.webcam.utils.SensorAlerts;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class ServerEventDispatcher extends NativeCallbacks {
    /**
     * Overwritten on every callback by loadListeners and cast to ScriptEventListener elements at
     * each loop, so it always holds the last scriptList read.
     */
    public ArrayList listeners;
    /**
     * loadListeners casts this to Rolling, so a host of any other SettingsMarker type throws
     * ClassCastException on the first callback.
     */
    public final SettingsMarker host;

    public ServerEventDispatcher(SettingsMarker host) {
        super(2);
        this.host = host;
    }

    @Override
    public final void onStart() {
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.run();
        }
    }

    @Override
    public final void onRequest(long req) {
        if (!loadListeners()) {
            return;
        }
        ServerRequest serverRequest = new ServerRequest(req);
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.onRequest(serverRequest);
        }
        // Closed only after every listener has seen it, so listeners must not keep using the
        // request once onRequest returns.
        serverRequest.close();
    }

    @Override
    public final void onEvent(String name, int state, long id) {
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            // Only state == 1 counts as true; any other value, such as 2, gives false.
            boolean flag = true;
            if (state != 1) {
                flag = false;
            }
            listener.onEvent(name, flag, id);
        }
    }

    @Override
    public final void onTimer(long id) {
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.onTimer(id);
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
        return (listeners = ((Rolling) host).scriptList) != null;
    }

    @Override
    public final void onAudioAlert(int on) {
        SensorAlerts.setSensorActive(SensorAlerts.audioSensor, on != 0);
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.setSoundDetection(on != 0);
        }
    }

    @Override
    public final ByteBuffer onAuth(long req, String user, String pass) {
        if (!loadListeners()) {
            return Interop.prepareBuffer(4).putInt(0);
        }
        AuthRequest authRequest = new AuthRequest(req, user, pass);
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            try {
                // Blocks the calling thread on each listener's latch in turn; an interrupt is
                // printed and the loop moves on to the next listener without waiting further.
                listener.requestAuth(authRequest).await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        authRequest.close();
        // Access is read after close and answered as 1 for granted, 0 otherwise.
        int hasAccess = authRequest.getHasAccess() ? 1 : 0;
        return Interop.prepareBuffer(4).putInt(hasAccess);
    }

    @Override
    public final ByteBuffer onAuthDetailed(long req, String method, String uri, String nonce, String nc, String cnonce,
            String qop, String response, String user) {
        if (!loadListeners()) {
            return Interop.prepareBuffer(4).putInt(0);
        }
        AuthRequest authRequest = new AuthRequest(req, method, uri, nonce, nc, cnonce, qop, response, user);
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
    public final ByteBuffer onResponse(long req) {
        boolean loaded = loadListeners();
        int answered = 0;
        if (!loaded) {
            return Interop.prepareBuffer(4).putInt(0);
        }
        ServerResponse serverResponse = new ServerResponse(req);
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            // The first listener returning true claims the response: with three listeners where
            // the second returns true, the third is never called and 1 is returned.
            if (listener.handleResponse(serverResponse)) {
                answered = 1;
                break;
            }
        }
        serverResponse.close();
        return Interop.prepareBuffer(4).putInt(answered);
    }

    @Override
    public final void onMotionAlert(int on) {
        SensorAlerts.setSensorActive(SensorAlerts.motionSensor, on != 0);
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.setMotionDetection(on != 0);
        }
    }

    @Override
    public final void onMessage(String message) {
        if (!loadListeners()) {
            return;
        }
        for (ScriptEventListener listener : (ArrayList<ScriptEventListener>) listeners) {
            listener.onMessage(message);
        }
    }

    /**
     * Stopping does nothing here and leaves the listeners field as it was.
     */
    @Override
    public final void onStop() {}
}
