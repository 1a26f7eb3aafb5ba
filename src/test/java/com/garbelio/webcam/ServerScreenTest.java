package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.TextView;

import com.garbelio.webcam.utils.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import endpoints.StorageEndpoint;

@RunWith(RobolectricTestRunner.class)
public class ServerScreenTest {
    Rolling rolling;
    /**
     * Kept so tests can pause and resume the screen.
     */
    org.robolectric.android.controller.ActivityController<Rolling> screen;
    ServiceController<WebServer> service;
    int port;

    /** Opens the server screen from the main screen's start entry and runs the service it starts. */
    void start(String login, String password) throws IOException {
        ConfigurationMain main = ConfigurationTest.openMain();
        // Port 0 yields a free port; the socket closes before the server binds the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PrefStore.setInt(PrefStore.IntKey.Port, port);
        PrefStore.setString(PrefStore.StringKey.Login, login);
        PrefStore.setString(PrefStore.StringKey.Password, password);
        ConfigurationTest.entry(main, R.string.start_server).performClick();
        // The start entry opens the server screen, and that screen starts the service.
        Intent open = shadowOf(main.requireActivity()).getNextStartedActivity();
        assertEquals(Rolling.class.getName(), open.getComponent().getClassName());
        screen = Robolectric.buildActivity(Rolling.class, open).setup();
        rolling = screen.get();
        // A script's uploader, bound on the script thread, may come before the server's service.
        Intent started;
        do started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && !WebServer.class.getName().equals(started.getComponent().getClassName()));
        assertEquals(WebServer.class.getName(), started.getComponent().getClassName());
        // Start id 1; a second start command uses 2.
        service = Robolectric.buildService(WebServer.class, started).create().startCommand(0, 1);
        // Runs what the service posted to the main thread while starting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stop() {
        // Only what was started is stopped; WebServer.instance is null once a test has destroyed
        // the service itself, so it isn't destroyed twice.
        if (rolling != null) rolling.stopRolling();
        if (service != null && WebServer.instance != null) service.destroy();
    }

    /** Status line and body of a GET on the server; auth is an Authorization header or null. */
    String[] get(String path, String auth) throws IOException {
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            // A server that hangs fails the test after 5 s instead of blocking it.
            s.setSoTimeout(5000);
            OutputStream out = s.getOutputStream();
            // A blank line ends the request; Authorization is sent only when given.
            out.write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\n"
                    + (auth != null ? "Authorization: " + auth + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String status = in.readLine();
            StringBuilder rest = new StringBuilder();
            // Reads until the server closes; headers, the empty line and body come back joined
            // with "\n", which callers split on "\n\n".
            for (String line; (line = in.readLine()) != null; ) rest.append(line).append('\n');
            return new String[] { status, rest.toString() };
        }
    }

    @Test
    public void startEntryStartsTheServiceAndTheServer() throws IOException {
        start("", "");
        assertTrue(WebServer.isRunning);
        String[] answer = get("/", null);
        assertEquals("HTTP/1.1 200 OK", answer[0]);
        TextView ips = rolling.findViewById(R.id.ipsTV);
        assertTrue(ips.getText().toString().contains(":" + port));
    }

    @Test
    public void urlTextFollowsConnectivityChanges() throws IOException {
        start("", "");
        TextView ips = rolling.findViewById(R.id.ipsTV);
        assertFalse(ips.getText().toString().contains("https://"));
        // The https address shows only once a certificate is set and the connectivity broadcast
        // makes the screen rebuild its text.
        PrefStore.setString(PrefStore.StringKey.HttpsPublicCert, "certificate");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ips.getText().toString().contains("https://"));
    }

    @Test
    public void howToConnectFromMobileDependsOnTheAddressRange() throws Exception {
        android.net.wifi.WifiInfo wifi = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        // A 10.x address, in the local range 10.*.*.*.
        shadowOf(wifi).setInetAddress(java.net.InetAddress.getByName("10.1.2.3"));
        shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        start("", "");
        // a local address can't be reached from a mobile connection
        String expected = "\n" + rolling.getString(R.string.howto_inet_local)
                .replace("$IP", "10.1.2.3").replace("$PORT", String.valueOf(port)).replace("$LOCALRANGE", "10.*.*.*");
        rolling.findViewById(R.id.helpBtn).performClick();
        android.widget.ListView rows = (android.widget.ListView) shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView();
        shadowOf(rows).performItemClick(1); // directly
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0); // from a mobile connection
        assertEquals(expected, shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void startEntryAsksFirstWhileTheServerRuns() throws IOException {
        start("", "");
        ConfigurationMain main = ConfigurationTest.openMain();
        ConfigurationTest.entry(main, R.string.start_server).performClick();
        assertEquals(null, shadowOf(main.requireActivity()).getNextStartedActivity());
        AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(main.requireActivity()).getNextStartedActivity();
        assertEquals(Rolling.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void backgroundKeepsTheServerAndDropsTheAdFrame() throws IOException {
        start("", "");
        // View 42 is the ad frame.
        assertNotNull("self-ad frame for free users", rolling.findViewById(42));
        // With drawing over other apps allowed, pausing keeps the screen and the server.
        org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
        screen.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(rolling.isFinishing());
        assertTrue(endpoints.WebPluginBuffer.instance.paused);
        assertEquals(null, rolling.findViewById(42));
        assertEquals("HTTP/1.1 200 OK", get("/", null)[0]);
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(endpoints.WebPluginBuffer.instance.paused);
        assertNotNull(rolling.findViewById(42));
    }

    @Test
    public void secondStartOfTheServiceLeavesNothingRunningAfterStop() throws IOException {
        // Audio permission granted so the recorder opens its capture.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        start("", "");
        endpoints.Recorder recorder = service.get().recorder;
        android.net.wifi.WifiManager.WifiLock lock = service.get().wifiLock;
        assertNotNull(recorder.capture);
        // A second start of the running service; after destroy the capture must be gone and the
        // wifi lock released.
        service.startCommand(0, 2);
        service.destroy();
        assertEquals(null, recorder.capture);
        assertFalse(lock.isHeld());
    }

    @Test
    public void loginSetInSettingsIsAskedFor() throws IOException {
        start("admin", "secret");
        String[] refused = get("/", null);
        assertEquals("HTTP/1.1 401 Unauthorized", refused[0]);
        // The challenge is Digest, yet a Basic answer is accepted below.
        assertTrue(refused[1].contains("WWW-Authenticate: Digest realm=\"IP Webcam\""));
        String basic = "Basic " + Base64.encodeToString("admin:secret".getBytes(), Base64.NO_WRAP);
        assertEquals("HTTP/1.1 200 OK", get("/", basic)[0]);
        String wrong = "Basic " + Base64.encodeToString("admin:guess".getBytes(), Base64.NO_WRAP);
        assertEquals("HTTP/1.1 401 Unauthorized", get("/", wrong)[0]);
    }

    @Test
    public void stopIsConfirmedThenEndsServiceAndFreesThePort() throws IOException {
        start("", "");
        rolling.findViewById(R.id.actionsBtn).performClick();
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(menu).clickOnItem(1); // Stop: its row has a description, so it asks first
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(rolling.isFinishing());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rolling.isFinishing());
        Intent stopped = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(WebServer.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertFalse(WebServer.isRunning);
        // Binding the same port again shows the server let it go.
        try (ServerSocket again = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            assertEquals(port, again.getLocalPort());
        }
        assertTrue(PrefStore.getBool(PrefStore.BoolKey.StoppedSuccessfully));
    }

    @Test
    public void connectedVideoClientIsCounted() throws Exception {
        start("", "");
        TextView counts = rolling.findViewById(R.id.connectionsTV);
        try (Socket s = new Socket(InetAddress.getByName("127.0.0.1"), port)) {
            s.getOutputStream().write("GET /video HTTP/1.1\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            assertEquals("HTTP/1.1 200 OK", in.readLine());
            String expected = rolling.getString(R.string.conn_template).replace("$VC", "1").replace("$AC", "0");
            // Up to 60 tries of 100 ms, about 6 s, for the count to reach the screen.
            for (int i = 0; i < 60 && !expected.contentEquals(counts.getText()); i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(expected, counts.getText().toString());
        }
    }

    @Test
    public void storageCleanupRemovesTheOldestRemovableFileFirst() throws Exception {
        new AppContextHolder().setContext(RuntimeEnvironment.getApplication());
        // The free-space reserve: 1, read with getFreeSpace as 1 MB.
        PrefStore.setInt(PrefStore.IntKey.VideoFreeSpace, 1);
        File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec");
        // Free space as if the disk held 1 MB + 450 bytes: under the 1 MB reserve until 100 bytes go.
        StorageEndpoint storage = new StorageEndpoint(root) {
            @Override
            public long getFreeSpace() {
                long used = 0;
                for (File f : new File[] { a(), b(), c(), d(), e() }) used += f.length();
                // Five 100-byte files: 1048576 + 450 - 500 = 1048526, under 1 MB; removing one
                // gives 1048626, over, so exactly one file goes.
                return 1024L * 1024L + 450 - used;
            }

            File a() { return new File(root, "2024/a.mp4"); }
            File b() { return new File(root, "2024/b.mp4"); }
            File c() { return new File(root, "c.mp4"); }
            File d() { return new File(root, "photo/d.jpg"); }
            File e() { return new File(root, "2024/keep!.mp4"); }
        };
        // Times 100 s ago, one second apart, set the age order.
        long t = System.currentTimeMillis() - 100000;
        // oldest first: the root file, the photo and the "!" file can't be removed
        write(new File(root, "c.mp4"), t);
        write(new File(root, "photo/d.jpg"), t + 1000);
        write(new File(root, "2024/keep!.mp4"), t + 2000);
        write(new File(root, "2024/a.mp4"), t + 3000);
        write(new File(root, "2024/b.mp4"), t + 4000);
        Interop.registerEndpoint(storage);
        Rolling.StorageCleanupTask task = new Rolling.StorageCleanupTask();
        task.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
        // Up to 5 s for the removal; the task is cancelled afterwards since it may keep going.
        for (int i = 0; i < 50 && new File(root, "2024/a.mp4").exists(); i++) Thread.sleep(100);
        task.cancel(true);
        assertFalse(new File(root, "2024/a.mp4").exists());
        for (String kept : new String[] { "2024/b.mp4", "c.mp4", "photo/d.jpg", "2024/keep!.mp4" })
            assertTrue(kept, new File(root, kept).exists());
    }

    static void write(File f, long mtime) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // 100 bytes each, the size getFreeSpace counts.
            out.write(new byte[100]);
        }
        // Checked because the cleanup order rests on these times.
        assertTrue(f.setLastModified(mtime));
    }
}
