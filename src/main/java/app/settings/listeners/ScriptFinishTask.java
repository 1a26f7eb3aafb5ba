package app.settings.listeners;

import com.garbelio.webcam.configpages.ScriptConfiguration;

/**
 * Runnable whose run() calls finish() on the held ScriptConfiguration, so it can be passed
 * wherever a deferred task is expected.
 */
public final class ScriptFinishTask implements Runnable {
    public final ScriptConfiguration configuration;

    public ScriptFinishTask(ScriptConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void run() {
        configuration.finish();
    }
}
