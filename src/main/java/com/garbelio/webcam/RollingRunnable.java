/*
 * Runs a fixed Rolling action code when executed, so the action can be posted or scheduled.
 */
package com.garbelio.webcam;

public final class RollingRunnable implements Runnable {
    public final Rolling rolling;
    public final int action;

    public RollingRunnable(Rolling rolling, int action) {
        this.rolling = rolling;
        this.action = action;
    }

    @Override
    public final void run() {
        rolling.runAction(action);
    }
}
