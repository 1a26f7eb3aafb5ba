package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;

import com.garbelio.webcam.script.TimedEvent;
import com.garbelio.webcam.utils.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.settings.listeners.AppUtils;
import scripting.ScriptRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptsTest {
    /**
     * One server per test, stopped in stop() after each.
     */
    final ServerScreenTest server = new ServerScreenTest();

    /** Installs plugin.js as script "demo", enables it and opens the server screen. */
    void startWith(String pluginJs, String login, String password) throws IOException {
        startWith(pluginJs, "demo", login, password);
    }

    void startWith(String pluginJs, String enabledScripts, String login, String password) throws IOException {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        // The script is always installed as "demo"; only the enabled list decides whether it runs.
        File dir = new File(AppUtils.getScriptsDirectory(), "demo");
        dir.mkdirs();
        write(new File(dir, "plugin.js"), pluginJs);
        write(new File(dir, "description.json"), "{\"name\": \"Demo\"}");
        write(new File(dir, "config.html"), "");
        // Files and enabled list are in place before the server starts.
        PrefStore.setString(PrefStore.StringKey.EnabledScripts, enabledScripts);
        server.start(login, password);
    }

    static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void stop() {
        server.stop();
    }

    static String basic(String user, String password) {
        // NO_WRAP keeps the value on one line; a trailing newline would end the header early.
        return "Basic " + Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    @Test
    public void scriptServesItsPathAndItsTimerRuns() throws Exception {
        startWith("var ticks = 0;\n"
                + "ipwebcam.setTimeout(function() { ticks++; }, 10);\n"
                + "ipwebcam.handlePath('/hello', function(res) {\n"
                + "  res.setContentType('text/plain');\n"
                + "  res.writeResponse('hello ' + res.requestQuery + ' ticks=' + ticks);\n"
                + "});\n", "", "");
        String[] answer = server.get("/hello?you", null);
        // The timer fires after 10 ms but the handler reads ticks at request time, so it asks
        // again up to 50 times, 20 ms apart, about 1 s.
        for (int i = 0; i < 50 && !answer[1].contains("ticks=1"); i++) {
            Thread.sleep(20);
            answer = server.get("/hello?you", null);
        }
        assertEquals("HTTP/1.1 200 OK", answer[0]);
        assertTrue(answer[1], answer[1].contains("Content-Type: text/plain"));
        // The body ends in "\n" because get joins every line with "\n".
        assertTrue(answer[1], answer[1].endsWith("\nhello you ticks=1\n"));
        // the paths the script doesn't serve are the server's own
        assertEquals("HTTP/1.1 200 OK", server.get("/", null)[0]);
        assertEquals("HTTP/1.1 404 Not Found", server.get("/other", null)[0]);
    }

    @Test
    public void timersSetWhileOneShotsFireAreAllKept() throws Exception {
        // allEvents is static, so timers left by other tests are cleared first.
        TimedEvent.cancelAllEvents();
        HandlerThread scriptThread = new HandlerThread("timers");
        scriptThread.start();
        Handler handler = new Handler(scriptThread.getLooper());
        // one-shots queue up while the script thread is busy, then fire while later timers are set
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the script thread until countDown, so the 10000 zero-delay one-shots pile up in
        // its queue.
        handler.post(() -> { try { busy.await(); } catch (InterruptedException e) { } });
        for (int i = 0; i < 10000; i++)
            new TimedEvent(false, 0, handler, arg -> null).bind();
        busy.countDown();
        // These hour-long timers are bound from the test thread while the one-shots fire and leave
        // allEvents, and none fires during the test.
        for (int i = 0; i < 10000; i++)
            new TimedEvent(false, 3600000, handler, arg -> null).bind();
        CountDownLatch fired = new CountDownLatch(1);
        // Posted last, so when it runs every earlier one-shot has fired; exactly the 10000
        // hour-long timers must remain.
        handler.post(fired::countDown);
        assertTrue(fired.await(20, TimeUnit.SECONDS));
        assertEquals(10000, TimedEvent.allEvents.size());
        // Cancelled so the hour-long timers don't outlive the test.
        TimedEvent.cancelAllEvents();
        scriptThread.quit();
    }

    @Test
    public void scriptDecidesLoginsAndAddsUsers() throws IOException {
        // The script's auth handler admits guest/letmein even though the settings login is
        // admin/pw; webSecurityAdd adds viewer/secret on top.
        startWith("ipwebcam.on('auth', function(req) { req.setHasAccess(req.checkAgainst('guest', 'letmein')); });\n"
                + "ipwebcam.webSecurityAdd('IP Webcam', 'viewer', 'secret');\n", "admin", "pw");
        assertEquals("HTTP/1.1 200 OK", server.get("/", basic("guest", "letmein"))[0]);
        assertEquals("HTTP/1.1 401 Unauthorized", server.get("/", basic("guest", "wrong"))[0]);
        assertEquals("HTTP/1.1 200 OK", server.get("/", basic("viewer", "secret"))[0]);
    }

    @Test
    public void serverEventsReachTheScript() throws IOException {
        startWith("var seen = [];\n"
                + "ipwebcam.on('motion', function(on) { seen.push('motion ' + on); });\n"
                + "ipwebcam.on('message', function(m) { seen.push('message ' + m); });\n"
                + "ipwebcam.handlePath('/seen', function(res) { res.writeResponse(seen.join(',')); });\n", "", "");
        ServerEventDispatcher events = server.rolling.endpointRouter;
        // The motion level 1 reaches the script as true, as the expected body shows.
        events.onMotionAlert(1);
        events.onMessage("hi");
        assertTrue(server.get("/seen", null)[1].endsWith("\nmotion true,message hi\n"));
    }

    @Test
    public void scriptRunsScreenActionsAndKeepsItsConfig() throws IOException {
        // uiAction gives false for an unknown action and true for to_background, hence
        // "falsetrue".
        startWith("ipwebcam.save_config('' + ipwebcam.uiAction('no_such_action') + ipwebcam.uiAction('to_background'));\n",
                "", "");
        // The action runs on the main thread; it starts the home screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(server.rolling).getNextStartedActivity();
        assertTrue(String.valueOf(home), home.hasCategory(Intent.CATEGORY_HOME));
        assertEquals("falsetrue", new String(java.nio.file.Files.readAllBytes(
                ScriptRunner.configFileFor(server.rolling, "demo").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void scriptHearsCloseWhenTheServerStops() throws IOException {
        startWith("ipwebcam.on('close', function() { ipwebcam.save_config('closed'); });\n", "", "");
        // Stopped here so the close event is heard before reading the config; stop() runs again
        // after the test.
        server.stop();
        assertEquals("closed", new String(java.nio.file.Files.readAllBytes(
                ScriptRunner.configFileFor(server.rolling, "demo").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFailingScriptHandlerLeavesAnEmptyAnswer() throws IOException {
        startWith("ipwebcam.handlePath('/bad', function(res) { throw 'broken'; });\n", "", "");
        // A handler that throws answers 204 with no body, and the server keeps serving its own
        // paths.
        assertEquals("HTTP/1.1 204 No Content", server.get("/bad", null)[0]);
        assertEquals("HTTP/1.1 200 OK", server.get("/", null)[0]);
    }

    @Test
    public void onlyEnabledScriptsRun() throws IOException {
        // Names must match whole: "demo2" does not enable "demo".
        startWith("ipwebcam.handlePath('/hello', function(res) { res.writeResponse('hello'); });\n", "other,demo2", "", "");
        assertEquals("HTTP/1.1 404 Not Found", server.get("/hello", null)[0]);
    }
}
