package y5;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.garbelio.webcam.script.EventHandler;

import fileworks.ZipArchive;
import scripting.ScriptRunner;

/**
 * A script's connection to an uploader service: once bound, the script's handler gets the
 * service's archive (for ipwebcam.upload) on the script thread.
 */
public final class UploaderServiceConnection implements ServiceConnection {
    final ScriptRunner ctx;
    final Uploader.ConnectionListener listener;
    final EventHandler done;

    public UploaderServiceConnection(ScriptRunner ctx, Uploader.ConnectionListener listener, EventHandler done) {
        this.ctx = ctx;
        this.listener = listener;
        this.done = done;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // asInterface wraps the binder, whether the service runs in this process or another.
        final ZipArchive archive = ZipArchive.Stub.asInterface(service);
        // Android calls this on the main thread, so the listener hears of the connection there.
        listener.connected();
        // Without a handler only the listener is told; otherwise the archive is handed over on the
        // script thread.
        if (done != null) ctx.runOnScriptThread(new Runnable() {
            @Override
            public void run() {
                ctx.call(done, archive);
            }
        });
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Android calls this when the service's process goes away; the binding stays and can
        // connect again.
        listener.disconnected();
    }
}
