package scripting;

import android.util.Log;

import com.garbelio.webcam.Rolling;
import com.garbelio.webcam.ScriptEventListener;
import com.garbelio.webcam.script.AuthRequest;
import com.garbelio.webcam.script.ServerRequest;
import com.garbelio.webcam.script.ServerResponse;

import java.util.concurrent.CountDownLatch;

/**
 * One enabled script on the server screen, told of the server's events. The script engine (Rhino
 * with the IpWebcam object) is not joined yet: the script's code is not run, so it takes no
 * request, grants no login and handles no event; every call answers at once.
 */
public final class ScriptRunner implements ScriptEventListener {
    public final Rolling activity;
    public final ScriptInfo script;

    public ScriptRunner(Rolling activity, ScriptInfo script) {
        this.activity = activity;
        this.script = script;
        Log.w("ScriptRunner", "Script engine not joined; not running " + script.name);
    }

    /** Sends a named event ("shutdown"...) to the script. */
    public void dispatch(String event, Object arg) {
    }

    @Override
    public boolean handleResponse(ServerResponse response) {
        return false;
    }

    @Override
    public CountDownLatch requestAuth(AuthRequest request) {
        return new CountDownLatch(0);
    }

    @Override
    public void setMotionDetection(boolean enabled) {
    }

    @Override
    public void onEvent(String name, boolean flag, long id) {
    }

    @Override
    public void onMessage(String message) {
    }

    @Override
    public void onTimer(long id) {
    }

    @Override
    public void onRequest(ServerRequest request) {
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void run() {
    }
}
