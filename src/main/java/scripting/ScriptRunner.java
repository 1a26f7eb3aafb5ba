package scripting;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garbelio.webcam.Rolling;
import com.garbelio.webcam.ScriptEventListener;
import com.garbelio.webcam.script.AuthRequest;
import com.garbelio.webcam.script.EventHandler;
import com.garbelio.webcam.script.IpWebcam;
import com.garbelio.webcam.script.ServerRequest;
import com.garbelio.webcam.script.ServerResponse;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import app.settings.listeners.AppUtils;
import scripts.ScriptPlugin;

/**
 * One enabled script on the server screen: its plugin.js runs with Rhino (interpreted) on the
 * screen's script thread, with the IpWebcam object in its scope as "ipwebcam". What the script
 * registers there is called on the same thread:
 * <ul>
 * <li>paths (handlePath): a request for the path is claimed in onRequest (it gets a new request
 * id), and its response is handed to the path's handler;</li>
 * <li>events (on): "auth" with the AuthRequest (the handler calls setHasAccess), "start",
 * "motion" and "sound" (on/off), "timer" (the id), "message" (the text), "close", "shutdown" and
 * the server's named events (their flag).</li>
 * </ul>
 */
public final class ScriptRunner implements ScriptEventListener {
    static final String TAG = "ScriptRunner";

    public final Rolling activity;
    public final ScriptPlugin script;
    /**
     * onRequest reads this map without posting to the script thread, so it is a concurrent map.
     */
    public final Map<String, EventHandler> pathHandlers = new ConcurrentHashMap<>();
    /**
     * A plain map, so every access synchronizes on it.
     */
    final Map<String, List<EventHandler>> eventHandlers = new HashMap<>();
    /** Requests claimed for a path: request id to the path's handler. */
    final Map<Long, EventHandler> claimed = new ConcurrentHashMap<>();

    /** Rhino in interpreted mode (Android can't load generated classes). */
    final ContextFactory factory = new ContextFactory() {
        @Override
        protected Context makeContext() {
            Context cx = super.makeContext();
            cx.setOptimizationLevel(-1);
            return cx;
        }
    };
    Scriptable scope;

    public ScriptRunner(Rolling activity, ScriptPlugin script) {
        this.activity = activity;
        this.script = script;
        // plugin.js runs on the script thread, so the constructor returns before the script has
        // run; if the post fails, the script never runs.
        runOnScriptThread(new Runnable() {
            @Override
            public void run() {
                start();
            }
        });
    }

    /** The file where the script keeps its settings (load_config, save_config). */
    public static File configFileFor(Rolling activity, String name) {
        // One folder per script, named by the script's name, under the scripts directory.
        return new File(new File(AppUtils.getScriptsDirectory(), name), "config.json");
    }

    /** Runs plugin.js. */
    void start() {
        // Each enterContext must be matched by Context.exit, which the finally block does even
        // when reading or the script fails.
        Context cx = factory.enterContext();
        try (Reader in = new InputStreamReader(new FileInputStream(new File(script.dir, "plugin.js")),
                StandardCharsets.UTF_8)) {
            // If plugin.js can't be opened, this is never reached and scope stays null.
            scope = cx.initStandardObjects();
            ScriptableObject.putProperty(scope, "ipwebcam", Context.javaToJS(new IpWebcam(this), scope));
            cx.evaluateReader(scope, in, script.name + "/plugin.js", 1, null);
        } catch (IOException | RhinoException e) {
            Log.e(TAG, "Script " + script.name + " failed", e);
        } finally {
            Context.exit();
        }
    }

    /**
     * False when the script thread's looper has quit and r will not run.
     */
    public boolean runOnScriptThread(Runnable r) {
        return activity.getScriptHandler().post(r);
    }

    /** Runs r on the script thread and waits for it; false when the script thread has ended. */
    boolean runAndWait(final Runnable r) {
        Handler h = activity.getScriptHandler();
        // Already on the script thread: r runs directly, because posting and waiting would block
        // the thread on itself.
        if (Looper.myLooper() == h.getLooper()) {
            r.run();
            return true;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // When the post fails, r never runs and nothing is awaited.
        if (!h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    done.countDown();
                }
            }
        })) return false;
        try {
            done.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored for the caller; the method then returns without
            // knowing whether r has run.
            Thread.currentThread().interrupt();
        }
        return true;
    }

    /** Called by the script (IpWebcam.on). */
    public void addEventHandler(String event, EventHandler handler) {
        synchronized (eventHandlers) {
            List<EventHandler> list = eventHandlers.get(event);
            // The first handler of an event creates its list; handlers run in the order they were
            // added, and one added twice runs twice.
            if (list == null) eventHandlers.put(event, list = new ArrayList<>());
            list.add(handler);
        }
    }

    /** Calls the script's handlers of a named event ("shutdown"...) and waits for them. */
    public void dispatch(final String event, final Object arg) {
        // The result is dropped: once the script thread has ended, handlers are simply not called.
        runAndWait(new Runnable() {
            @Override
            public void run() {
                fire(event, arg);
            }
        });
    }

    /** Calls the handlers of an event on this (the script) thread. */
    void fire(String event, Object arg) {
        List<EventHandler> list;
        synchronized (eventHandlers) {
            list = eventHandlers.get(event);
            if (list == null) return;
            // A copy, so a handler can call on() during the loop and script code never runs while
            // the lock is held.
            list = new ArrayList<>(list);
        }
        // Each call catches its own script error, so one failing handler does not stop the next.
        for (EventHandler h : list) call(h, arg);
    }

    /** A script error is logged; the script goes on. */
    public void call(EventHandler h, Object arg) {
        try {
            h.run(arg);
        } catch (RhinoException e) {
            Log.e(TAG, "Script " + script.name + ": " + e.getMessage());
        }
    }

    @Override
    public boolean handleResponse(final ServerResponse response) {
        // Removed, so each claimed request's response goes to the script once; a second response,
        // or one for an unclaimed request, returns false.
        final EventHandler h = claimed.remove(response.getRequestId());
        if (h == null) return false;
        runAndWait(new Runnable() {
            @Override
            public void run() {
                call(h, response);
            }
        });
        return true;
    }

    @Override
    public CountDownLatch requestAuth(final AuthRequest request) {
        // Returned at once; the caller awaits it, and the "auth" handlers call setHasAccess before
        // it is counted down.
        final CountDownLatch decided = new CountDownLatch(1);
        if (!runOnScriptThread(new Runnable() {
            @Override
            public void run() {
                try {
                    fire("auth", request);
                } finally {
                    decided.countDown();
                }
            }
        })) decided.countDown();
        return decided;
    }

    @Override
    public void setMotionDetection(boolean enabled) {
        dispatch("motion", enabled);
    }

    @Override
    public void onEvent(String name, boolean flag, long id) {
        // The server's named events go out under their own name with the flag; the id is dropped.
        dispatch(name, flag);
    }

    @Override
    public void onMessage(String message) {
        dispatch("message", message);
    }

    @Override
    public void onTimer(long id) {
        dispatch("timer", id);
    }

    /** A request for a path the script serves is claimed: it gets an id of its own. */
    @Override
    public void onRequest(ServerRequest request) {
        EventHandler h = pathHandlers.get(request.requestPath);
        if (h == null) return;
        // Taken from the activity's counter, so runners sharing one activity never give out the
        // same id.
        long id = activity.idCounter.addAndGet(1);
        // The handler is in place before the request carries the id, so its response can always be
        // matched.
        claimed.put(id, h);
        request.setRequestId(id);
    }

    @Override
    public void setSoundDetection(boolean enabled) {
        dispatch("sound", enabled);
    }

    @Override
    public void onClose() {
        dispatch("close", null);
    }

    @Override
    public void run() {
        // When called from another thread, start() was posted earlier in the constructor, so
        // plugin.js has run before "start" fires.
        dispatch("start", null);
    }
}
