package endpoints;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import kinds.EndpointKind;

/**
 * The web plug-ins that scripts add to the web interface: their text is collected in stream, and
 * buffer is what the server sends. The service creates one per run; stop ends it.
 */
public final class WebPluginBuffer extends Endpoint {
    public static final Object lock = new Object();
    public static ByteArrayOutputStream stream = new ByteArrayOutputStream(0);
    public static ByteBuffer buffer = ByteBuffer.wrap(new byte[0]);
    public static WebPluginBuffer instance;
    public static Handler handler;
    public boolean paused;

    public WebPluginBuffer() {
        super(EndpointKind.Plugins.ordinal());
        // Each new buffer replaces the static instance and handler. The handler posts to the main
        // thread.
        instance = this;
        handler = new Handler(Looper.getMainLooper());
    }

    /** Ends this buffer's run; the reason code is only logged. */
    public void stop(int reason) {
        android.util.Log.v("WebPluginBuffer", "stop " + reason);
        // Only the current instance clears it, so stopping an older buffer keeps a newer run.
        if (instance == this) instance = null;
    }
}
