/*
 * Receives server and sensor events from ServerEventDispatcher. handleResponse returns true to
 * claim a response, which stops later listeners; requestAuth returns a latch the dispatcher waits
 * on before it reads the access result.
 */
package com.garbelio.webcam;

import com.garbelio.webcam.script.AuthRequest;
import com.garbelio.webcam.script.ServerRequest;
import com.garbelio.webcam.script.ServerResponse;

import java.util.concurrent.CountDownLatch;

public interface ScriptEventListener {
    boolean handleResponse(ServerResponse response);

    CountDownLatch requestAuth(AuthRequest request);

    void setMotionDetection(boolean enabled);

    void onEvent(String name, boolean flag, long id);

    void onMessage(String message);

    void onTimer(long id);

    void onRequest(ServerRequest request);

    void setSoundDetection(boolean enabled);

    void onClose();

    void run();
}
