package com.garbelio.webcam;

/*
 * STAND-IN for the program's native server library (its JNI bridge Interop), which cannot be had.
 * A small Java HTTP server that does what the Java side needs on this machine:
 *  - startServer listens on 127.0.0.1 at the Port setting, stopServer closes it and its clients;
 *  - a login set in PrefStore (Login/Password) is asked for (Basic or Digest, realm "IP Webcam");
 *    credentials it doesn't know go to the NativeCallbacks upcall onAuth/onAuthDetailed;
 *  - requests go to the script callbacks (onRequest, onResponse through ServerRequest/ServerResponse)
 *    once activateScriptFlag(1) is set, then to the built-in paths: "/" (index), "/shot.jpg" (the
 *    latest frame from frameData, as JPEG), "/photo.jpg" (the latest photoData), "/video" (MJPEG);
 *  - shootSavePhoto asks the camera (ServerEndpoint.takePhoto) for a photo; photoData keeps it and
 *    saves it as JPEG under photo/ in the storage (the recordings folder);
 *  - getClientCount counts the connected video clients;
 *  - the callbacks hear onStart and the "webSecurityInitializing" event at start, onClose and
 *    onStop at stop;
 *  - onResponse is asked only for a request that a script claimed in onRequest (gave it an id of
 *    its own through changeRequestId); the others go on to the built-in paths.
 *  - recordVideoToggle/recordVideoStop record the frames as H.264 in MP4 files through the served
 *    JCodec (VideoRecorder). The files hold VIDEO ONLY: no AAC encoder is served.
 *  - frameData compares each frame with the one before for motion detection, audioData takes the
 *    PCM's loudness for sound detection (AlertDetector);
 *  - "/audio.wav" streams the PCM from audioData as WAV while AudioMode has audio; getClientCount
 *    counts its clients as the audio clients.
 */

import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import com.garbelio.webcam.utils.PrefStore;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import bridge.NativeCallbacks;
import endpoints.Endpoint;
import endpoints.Recorder;
import endpoints.ServerEndpoint;
import endpoints.StorageEndpoint;
import kinds.EndpointKind;

public final class Interop {
    static final String TAG = "Interop";
    static final String REALM = "IP Webcam";

    private Interop() {
    }

    /* ---- endpoints ---- */

    static final Map<Integer, Endpoint> endpoints = new ConcurrentHashMap<>();

    public static void registerEndpoint(Endpoint e) {
        endpoints.put(e.type, e);
    }

    public static void unregisterEndpoint(Endpoint e) {
        endpoints.remove(e.type, e);
    }

    public static Endpoint getEndpoint(EndpointKind kind) {
        return endpoints.get(kind.ordinal());
    }

    static NativeCallbacks callbacks() {
        return (NativeCallbacks) endpoints.get(EndpointKind.Callbacks.ordinal());
    }

    public static ByteBuffer prepareBuffer(int size) {
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    /* ---- server ---- */

    static ServerSocket serverSocket;
    static Thread acceptThread;
    static final List<Socket> clients = new ArrayList<>();
    static final AtomicInteger videoClients = new AtomicInteger();
    static final AtomicInteger audioClients = new AtomicInteger();
    static volatile int scriptFlags;
    /** Users added by scripts: user to password. */
    static final Map<String, String> extraUsers = new ConcurrentHashMap<>();
    static final Map<String, String> settings = new ConcurrentHashMap<>();

    public static synchronized void startServer() {
        if (serverSocket != null) return;
        AlertDetector.motion.reset();
        AlertDetector.sound.reset();
        int port = PrefStore.getInt(PrefStore.IntKey.Port);
        try {
            final ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            ss.setReuseAddress(true);
            serverSocket = ss;
            acceptThread = new Thread("Interop accept") {
                @Override
                public void run() {
                    while (!ss.isClosed()) {
                        final Socket s;
                        try {
                            s = ss.accept();
                        } catch (IOException e) {
                            break;
                        }
                        synchronized (clients) {
                            clients.add(s);
                        }
                        new Thread("Interop client") {
                            @Override
                            public void run() {
                                serve(s);
                            }
                        }.start();
                    }
                }
            };
            // scripts add their web users on this event, before the first request is taken
            NativeCallbacks cb = callbacks();
            if (cb != null) {
                cb.onStart();
                cb.onEvent("webSecurityInitializing", 1, 0);
            }
            acceptThread.start();
            Log.i(TAG, "Listening on 127.0.0.1:" + port);
        } catch (IOException | IllegalArgumentException e) { // in use, or no port at all (70000)
            Log.e(TAG, "Cannot listen on " + port, e);
        }
    }

    public static void stopServer() {
        Thread t;
        synchronized (Interop.class) {
            if (serverSocket == null) return;
            try {
                serverSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "close", e);
            }
            serverSocket = null;
            t = acceptThread;
            acceptThread = null;
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
            clients.clear();
        }
        synchronized (frameLock) {
            frame = null;
            frameLock.notifyAll();
        }
        try {
            if (t != null) t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // what the scripts set up (web users, script flags) and the last frame and photo belong to this run
        extraUsers.clear();
        scriptFlags = 0;
        photo = null;
        NativeCallbacks cb = callbacks();
        if (cb != null) {
            cb.onClose();
            cb.onStop();
        }
    }

    public static void getClientCount(byte[] out, int len) {
        ByteBuffer.wrap(out, 0, len).order(ByteOrder.nativeOrder()).putInt(videoClients.get()).putInt(audioClients.get());
    }

    public static void activateScriptFlag(int flag) {
        scriptFlags |= flag;
    }

    /** A server switch (ZentarixActive...) set through ServerEndpoint.setSetting. */
    public static void setSetting(String name, String value) {
        settings.put(name, value);
    }

    /* ---- requests ---- */

    /** One request while it is handed to the callbacks; its pointer is its key in requests. */
    static final class Request {
        String method = "", path = "", query = "", remote = "";
        final LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        long id;
        OutputStream out;
        boolean answered, claimed;
    }

    static final Map<Long, Request> requests = new ConcurrentHashMap<>();
    static final AtomicLong nextRequest = new AtomicLong(1);

    static void serve(Socket s) {
        try {
            s.setSoTimeout(30000);
            InputStream in = s.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            String line = reader.readLine();
            if (line == null) return;
            String[] parts = line.split(" ");
            Request r = new Request();
            r.out = s.getOutputStream();
            r.remote = s.getInetAddress().getHostAddress();
            if (parts.length < 2) {
                answer(r, 400, "Bad Request", "text/plain", "Bad request\n".getBytes());
                return;
            }
            r.method = parts[0];
            String target = parts[1];
            int q = target.indexOf('?');
            r.path = q < 0 ? target : target.substring(0, q);
            r.query = q < 0 ? "" : target.substring(q + 1);
            for (int i = 0; i < 200 && (line = reader.readLine()) != null && !line.isEmpty(); i++) {
                int c = line.indexOf(':');
                if (c > 0) r.headers.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
            }
            long ptr = nextRequest.getAndIncrement();
            r.id = ptr;
            requests.put(ptr, r);
            try {
                if (!authorized(ptr, r)) {
                    challenge(r);
                    return;
                }
                route(ptr, r);
            } finally {
                requests.remove(ptr);
            }
        } catch (IOException e) {
            Log.v(TAG, "client: " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
            }
            synchronized (clients) {
                clients.remove(s);
            }
        }
    }

    static boolean authorized(long ptr, Request r) {
        String login = PrefStore.getString(PrefStore.StringKey.Login);
        if ((login == null || login.isEmpty()) && extraUsers.isEmpty()) return true;
        Map<String, String> users = new LinkedHashMap<>(extraUsers);
        if (login != null && !login.isEmpty()) users.put(login, PrefStore.getString(PrefStore.StringKey.Password));
        String auth = r.headers.get("Authorization");
        if (auth == null) return false;
        NativeCallbacks cb = callbacks();
        if (auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            String pair;
            try {
                pair = new String(Base64.decode(auth.substring(6).trim(), Base64.DEFAULT), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return false;
            }
            int c = pair.indexOf(':');
            if (c < 0) return false;
            String user = pair.substring(0, c), pass = pair.substring(c + 1);
            if (pass.equals(users.get(user))) return true;
            return cb != null && granted(cb.onAuth(ptr, user, pass));
        }
        if (auth.regionMatches(true, 0, "Digest ", 0, 7)) {
            Map<String, String> d = digestFields(auth.substring(7));
            String user = d.get("username"), uri = d.get("uri"), response = d.get("response");
            if (user == null || uri == null || response == null) return false;
            String pass = users.get(user);
            if (pass != null) {
                String a1 = md5(user + ":" + REALM + ":" + pass), a2 = md5(r.method + ":" + uri);
                String expected = md5(a1 + ":" + d.get("nonce") + ":" + d.get("nc") + ":" + d.get("cnonce") + ":"
                        + d.get("qop") + ":" + a2);
                if (expected.equalsIgnoreCase(response)) return true;
            }
            return cb != null && granted(cb.onAuthDetailed(ptr, r.method, uri, d.get("nonce"), d.get("nc"),
                    d.get("cnonce"), d.get("qop"), response, user));
        }
        return false;
    }

    static boolean granted(ByteBuffer answer) {
        return answer != null && answer.getInt(0) == 1;
    }

    static Map<String, String> digestFields(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String part : s.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            int e = part.indexOf('=');
            if (e < 0) continue;
            String v = part.substring(e + 1).trim();
            if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2) v = v.substring(1, v.length() - 1);
            m.put(part.substring(0, e).trim(), v);
        }
        return m;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void challenge(Request r) throws IOException {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String n = Base64.encodeToString(nonce, Base64.NO_WRAP);
        Map<String, String> h = new LinkedHashMap<>();
        h.put("WWW-Authenticate", "Digest realm=\"" + REALM + "\", qop=\"auth\", nonce=\"" + n + "\"");
        write(r, 401, "Unauthorized", "text/plain", h, "Unauthorized\n".getBytes());
    }

    static void route(long ptr, Request r) throws IOException {
        NativeCallbacks cb = callbacks();
        if (cb != null && (scriptFlags & 1) != 0) {
            cb.onRequest(ptr);
            if (r.claimed && (granted(cb.onResponse(ptr)) || r.answered)) return;
        }
        String path = r.path;
        if (path.equals("/")) {
            answer(r, 200, "OK", "text/html", ("<html><body><h1>IP Webcam</h1><ul>"
                    + "<li><a href=\"/shot.jpg\">shot.jpg</a></li><li><a href=\"/photo.jpg\">photo.jpg</a></li>"
                    + "<li><a href=\"/video\">video</a></li></ul></body></html>\n").getBytes());
        } else if (path.equals("/shot.jpg")) {
            byte[] jpeg = frameJpeg();
            if (jpeg == null) answer(r, 503, "Service Unavailable", "text/plain", "No frame yet\n".getBytes());
            else answer(r, 200, "OK", "image/jpeg", jpeg);
        } else if (path.equals("/photo.jpg")) {
            byte[] jpeg = photo;
            if (jpeg == null) answer(r, 404, "Not Found", "text/plain", "No photo yet\n".getBytes());
            else answer(r, 200, "OK", "image/jpeg", jpeg);
        } else if (path.equals("/video")) {
            streamVideo(r);
        } else if (path.equals("/audio.wav")) {
            streamAudio(r);
        } else {
            answer(r, 404, "Not Found", "text/plain", "Not found\n".getBytes());
        }
    }

    static void answer(Request r, int status, String desc, String type, byte[] body) throws IOException {
        write(r, status, desc, type, null, body);
    }

    static void write(Request r, int status, String desc, String type, Map<String, String> more, byte[] body)
            throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 " + status + " " + desc + "\r\nConnection: close\r\n"
                + "Server: IP Webcam Server 0.2\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length + "\r\n");
        if (more != null) for (Map.Entry<String, String> e : more.entrySet()) h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        h.append("\r\n");
        r.out.write(h.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!"HEAD".equals(r.method)) r.out.write(body);
        r.out.flush();
        r.answered = true;
    }

    static final String BOUNDARY = "Ba4oTvQMY8ew04N8dcnM";

    /** MJPEG: one part per new frame until the client leaves or the server stops. */
    static void streamVideo(Request r) throws IOException {
        videoClients.incrementAndGet();
        try {
            r.out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nServer: IP Webcam Server 0.2\r\n"
                    + "Content-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            r.out.flush();
            r.answered = true;
            long seen = 0;
            while (serverSocket != null) {
                synchronized (frameLock) {
                    if (frameIndex == seen) {
                        try {
                            frameLock.wait(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                    seen = frameIndex;
                }
                byte[] jpeg = frameJpeg();
                if (jpeg == null) continue;
                r.out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                r.out.write(jpeg);
                r.out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
                r.out.flush();
            }
        } finally {
            videoClients.decrementAndGet();
        }
    }

    static final Object audioLock = new Object();
    static byte[] audioBlock;
    static long audioIndex;

    /** WAV of the microphone's PCM, each new block until the client leaves or the server stops. */
    static void streamAudio(Request r) throws IOException {
        if (PrefStore.getInt(PrefStore.IntKey.AudioMode) == 1) {
            answer(r, 404, "Not Found", "text/plain", "Audio is off\n".getBytes());
            return;
        }
        audioClients.incrementAndGet();
        try {
            // a header of unknown length (0xffffffff): 16-bit mono PCM at the Recorder's rate
            int rate = Recorder.SAMPLE_RATE;
            ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2)
                    .putShort((short) 16).put("data".getBytes(StandardCharsets.ISO_8859_1)).putInt(-1);
            r.out.write(("HTTP/1.1 200 OK\r\nConnection: close\r\nServer: IP Webcam Server 0.2\r\n"
                    + "Content-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            r.out.write(wav.array());
            r.out.flush();
            r.answered = true;
            long seen;
            synchronized (audioLock) {
                seen = audioIndex;
            }
            while (serverSocket != null) {
                byte[] block;
                synchronized (audioLock) {
                    if (audioIndex == seen) {
                        try {
                            audioLock.wait(1000);
                        } catch (InterruptedException e) {
                            return;
                        }
                        continue;
                    }
                    seen = audioIndex;
                    block = audioBlock;
                }
                r.out.write(block);
                r.out.flush();
            }
        } finally {
            audioClients.decrementAndGet();
        }
    }

    /* ---- native request access (ServerRequest / ServerResponse) ---- */

    static void copy(String s, byte[] out, int cap) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        int n = Math.min(b.length, cap - 1);
        System.arraycopy(b, 0, out, 0, n);
        out[n] = 0;
    }

    public static long getRequestId(long req) {
        Request r = requests.get(req);
        return r == null ? 0 : r.id;
    }

    public static void changeRequestId(long req, long newId) {
        Request r = requests.get(req);
        if (r != null) {
            r.id = newId;
            r.claimed = true;
        }
    }

    public static int requestGetMethod(long req, byte[] out, int cap) {
        Request r = requests.get(req);
        copy(r == null ? "" : r.method, out, cap);
        return r == null ? 0 : 1;
    }

    public static int requestGetPath(long req, byte[] out, int cap) {
        Request r = requests.get(req);
        copy(r == null ? "" : r.path, out, cap);
        return r == null ? 0 : 1;
    }

    public static int requestGetQuery(long req, byte[] out, int cap) {
        Request r = requests.get(req);
        copy(r == null ? "" : r.query, out, cap);
        return r == null ? 0 : 1;
    }

    public static int requestGetRemoteAddr(long req, byte[] out, int cap) {
        Request r = requests.get(req);
        copy(r == null ? "" : r.remote, out, cap);
        return r == null ? 0 : 1;
    }

    /** 1 and header i's name and value, or 0 past the last header. */
    public static int requestHeaderAccessIndex(long req, int i, byte[] name, int nameCap, byte[] value, int valueCap) {
        Request r = requests.get(req);
        if (r == null || i < 0 || i >= r.headers.size()) return 0;
        Map.Entry<String, String> e = new ArrayList<>(r.headers.entrySet()).get(i);
        copy(e.getKey(), name, nameCap);
        copy(e.getValue(), value, valueCap);
        return 1;
    }

    /** Raw response bytes, status line included; 1 when written. */
    public static int webWriteHttpResponse(long req, byte[] data, int len) {
        Request r = requests.get(req);
        if (r == null) return 0;
        try {
            r.out.write(data, 0, len);
            r.out.flush();
            r.answered = true;
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    /** A user a script adds to the web login (user, password, realm). */
    public static void webAddUserPassword(byte[] user, int userLen, byte[] password, int passwordLen, byte[] realm,
            int realmLen) {
        extraUsers.put(new String(user, 0, userLen, StandardCharsets.UTF_8),
                new String(password, 0, passwordLen, StandardCharsets.UTF_8));
    }

    public static String readStringToNull(byte[] buf) {
        int n = 0;
        while (n < buf.length && buf[n] != 0) n++;
        return new String(buf, 0, n, StandardCharsets.UTF_8);
    }

    public static void sampleDate(byte[] out, int cap) {
        copy(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), out, cap);
    }

    /* ---- overlay label (drawn by the encoder, which this stand-in lacks: kept only) ---- */

    static volatile String label = "";

    public static void setLabel(int dx, int dy, int size, int color, int bg, int angle, byte[] text, int len) {
        label = new String(text, 0, len, StandardCharsets.UTF_8);
    }

    /* ---- files through descriptors ---- */

    static final Map<Long, InputStream> files = new ConcurrentHashMap<>();
    static final AtomicLong nextFile = new AtomicLong(1);

    /** Opens a descriptor's file anew for reading (the caller closes its descriptor); 0 on failure. */
    public static long fdOpen(int fd, byte[] mode, int modeLen) {
        try {
            InputStream in = new FileInputStream("/proc/self/fd/" + fd);
            long h = nextFile.getAndIncrement();
            files.put(h, in);
            return h;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    public static int readBytesFromFile(long fp, byte[] buf, int len) {
        InputStream in = files.get(fp);
        if (in == null) return -1;
        try {
            int n = in.read(buf, 0, len);
            return n < 0 ? 0 : n;
        } catch (IOException e) {
            return -1;
        }
    }

    public static void fdClose(long fp) {
        InputStream in = files.remove(fp);
        if (in != null) try {
            in.close();
        } catch (IOException e) {
        }
    }

    /* ---- frames and photos ---- */

    static final Object frameLock = new Object();
    static byte[] frame;
    static int frameWidth, frameHeight;
    static long frameIndex;
    static volatile byte[] photo;
    static volatile boolean previewActive;
    static volatile int batteryLevel = -1, batteryCharging;

    /** Takes a YUV 4:2:0 frame in any plane layout and keeps it as NV21. */
    public static void frameData(int w, int h, ByteBuffer y, int yRow, ByteBuffer u, int uRow, int uPix, ByteBuffer v,
            int vRow, int vPix, long tsMicros) {
        byte[] nv21 = new byte[w * h * 3 / 2];
        for (int row = 0; row < h; row++)
            for (int col = 0; col < w; col++) nv21[row * w + col] = y.get(row * yRow + col);
        int o = w * h;
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                nv21[o++] = v.get(row * vRow + col * vPix);
                nv21[o++] = u.get(row * uRow + col * uPix);
            }
        }
        synchronized (frameLock) {
            frame = nv21;
            frameWidth = w;
            frameHeight = h;
            frameIndex++;
            frameLock.notifyAll();
        }
        VideoRecorder r = recorder;
        if (r != null) r.frame(nv21, w, h, tsMicros);
        AlertDetector.motion.frame(nv21, w, h, tsMicros / 1000);
    }

    /** The latest frame as JPEG at the Quality setting, or null before the first frame. */
    static byte[] frameJpeg() {
        byte[] f;
        int w, h;
        synchronized (frameLock) {
            f = frame;
            w = frameWidth;
            h = frameHeight;
        }
        if (f == null) return null;
        Bitmap bitmap = Bitmap.createBitmap(argb(f, w, h, w, h), w, h, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, Math.max(1, Math.min(100, PrefStore.getInt(PrefStore.IntKey.Quality))), out);
        bitmap.recycle();
        return out.toByteArray();
    }

    /** An NV21 frame of fw x fh scaled to w x h, as ARGB pixels. */
    static int[] argb(byte[] f, int fw, int fh, int w, int h) {
        int[] px = new int[w * h];
        for (int row = 0; row < h; row++) {
            int sy = row * fh / h;
            for (int col = 0; col < w; col++) {
                int sx = col * fw / w;
                int yy = (f[sy * fw + sx] & 0xff) - 16;
                int c = fw * fh + (sy / 2) * fw + (sx / 2) * 2;
                int vv = (f[c] & 0xff) - 128, uu = (f[c + 1] & 0xff) - 128;
                px[row * w + col] = 0xff000000 | clamp((298 * yy + 409 * vv + 128) >> 8) << 16
                        | clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8) << 8 | clamp((298 * yy + 516 * uu + 128) >> 8);
            }
        }
        return px;
    }

    public static void photoData(int highRes, ByteBuffer jpeg) {
        ByteBuffer b = jpeg.duplicate();
        b.rewind();
        byte[] bytes = new byte[b.remaining()];
        b.get(bytes);
        photo = bytes;
        if (bytes.length > 0) savePhoto(bytes);
    }

    /** A photo restarts the camera: the next frame is not compared with the one before. */
    public static void inhibitMotionDetection() {
        AlertDetector.motion.inhibit();
    }

    public static int getVideoWidth() {
        synchronized (frameLock) {
            return frameWidth;
        }
    }

    public static int getVideoHeight() {
        synchronized (frameLock) {
            return frameHeight;
        }
    }

    public static int getCurrentRotation() {
        return 0;
    }

    public static void setVideoPreviewActive(int active) {
        previewActive = active != 0;
    }

    /** The latest frame scaled to w x h as RGB565; 1 when one was copied. */
    public static int getVideoPreview(byte[] rgb565, int len, int w, int h) {
        byte[] f;
        int fw, fh;
        synchronized (frameLock) {
            f = frame;
            fw = frameWidth;
            fh = frameHeight;
        }
        if (f == null || len < w * h * 2 || w <= 0 || h <= 0) return 0;
        int[] px = argb(f, fw, fh, w, h);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int rgb = (((p >> 16) & 0xff) >> 3) << 11 | (((p >> 8) & 0xff) >> 2) << 5 | (p & 0xff) >> 3;
            rgb565[2 * i] = (byte) rgb;
            rgb565[2 * i + 1] = (byte) (rgb >> 8);
        }
        return 1;
    }

    static int clamp(int x) {
        return x < 0 ? 0 : Math.min(255, x);
    }

    /* ---- actions and status ---- */

    /** Asks the camera for a photo (focused first when asked); photoData saves it. */
    public static void shootSavePhoto(int withAutofocus) {
        Endpoint camera = getEndpoint(EndpointKind.Camera);
        if (camera instanceof endpoints.ServerEndpoint) ((endpoints.ServerEndpoint) camera).takePhoto(withAutofocus == 1);
    }

    /* ---- recording (VideoRecorder) ---- */

    static volatile VideoRecorder recorder;

    /** Starts a recording (circular 1: the circular mode) in the recordings folder, or stops the one running. */
    public static void recordVideoToggle(int circular) {
        synchronized (Interop.class) {
            if (recorder == null) {
                Endpoint e = getEndpoint(EndpointKind.Storage);
                if (e instanceof StorageEndpoint) recorder = new VideoRecorder((StorageEndpoint) e, circular == 1);
                else Log.w(TAG, "no recordings folder");
                ServerEndpoint.recordingChanged(recorder != null);
                return;
            }
        }
        recordVideoStop();
    }

    /** Stops the recording and closes its file. */
    public static void recordVideoStop() {
        VideoRecorder r;
        synchronized (Interop.class) {
            r = recorder;
            recorder = null;
        }
        if (r != null) {
            r.stop();
            ServerEndpoint.recordingChanged(false);
        }
    }

    public static void restartVideosIfNeeded() {
    }

    public static void batteryPercent(int percent, int charging) {
        batteryLevel = percent;
        batteryCharging = charging;
    }

    /** Microphone PCM from endpoints.Recorder: to the audio clients, and its loudness for sound detection. */
    public static void audioData(byte[] pcm, int len) {
        byte[] block = java.util.Arrays.copyOf(pcm, len);
        synchronized (audioLock) {
            audioBlock = block;
            audioIndex++;
            audioLock.notifyAll();
        }
        AlertDetector.sound.pcm(block, len);
    }

    /* ---- photos into the storage (camera part) ---- */

    /** Saves a photo as JPEG under photo/ in the storage (the recordings folder), named by its time. */
    static void savePhoto(byte[] jpeg) {
        Endpoint e = getEndpoint(EndpointKind.Storage);
        if (!(e instanceof StorageEndpoint)) return;
        File dir = new File(((StorageEndpoint) e).root, "photo");
        dir.mkdirs();
        String name = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File f = new File(dir, name + ".jpg");
        for (int i = 2; f.exists(); i++) f = new File(dir, name + "_" + i + ".jpg"); // more in the same second
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(jpeg);
        } catch (IOException ex) {
            Log.e(TAG, "photo", ex);
        }
    }
}
