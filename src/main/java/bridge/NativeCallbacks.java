package bridge;

import com.garbelio.webcam.Interop;

import java.nio.ByteBuffer;

import endpoints.Endpoint;

/**
 * The server's calls back into Java, made from its own threads. The answers of onAuth* and
 * onResponse are 4-byte native-order ints from Interop.prepareBuffer (1 = granted / answered).
 */
public abstract class NativeCallbacks extends Endpoint {
    protected NativeCallbacks(int type) {
        super(type);
    }

    /**
     * These defaults are empty, so a subclass overrides only the events it handles. Each call
     * arrives on a server thread.
     */
    public void onStart() {
    }

    public void onRequest(long req) {
    }

    public void onEvent(String name, int flag, long id) {
    }

    public void onTimer(long id) {
    }

    public void onClose() {
    }

    public void onAudioAlert(int on) {
    }

    public void onMotionAlert(int on) {
    }

    public void onMessage(String message) {
    }

    public void onStop() {
    }

    /**
     * The default answer is 0, so every request is refused until a subclass overrides this.
     */
    public ByteBuffer onAuth(long req, String user, String pass) {
        return Interop.prepareBuffer(4).putInt(0);
    }

    public ByteBuffer onAuthDetailed(long req, String method, String uri, String nonce, String nc, String cnonce,
            String qop, String response, String user) {
        return Interop.prepareBuffer(4).putInt(0);
    }

    /**
     * The default 0 means the request is left unanswered here.
     */
    public ByteBuffer onResponse(long req) {
        return Interop.prepareBuffer(4).putInt(0);
    }
}
