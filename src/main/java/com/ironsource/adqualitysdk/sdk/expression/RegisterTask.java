/*
 * Task that, when run, registers its setup task's handler with the ad manager.
 */
package com.ironsource.adqualitysdk.sdk.expression;

final class RegisterTask extends Task2 {
    private HandlerSetupTask owner;

    public RegisterTask(HandlerSetupTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.handler.register();
    }
}
