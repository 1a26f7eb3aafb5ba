package endpoints;

/**
 * Posted on WebPluginBuffer.handler when the server screen goes to the background (true) or comes
 * back (false).
 */
public final class PauseRunnable implements Runnable {
    public final boolean pause;

    public PauseRunnable(boolean pause) {
        this.pause = pause;
    }

    @Override
    public void run() {
        // The instance is read when the runnable runs, not when it is posted. With none, nothing
        // changes.
        WebPluginBuffer plugin = WebPluginBuffer.instance;
        if (plugin != null) plugin.paused = pause;
    }
}
