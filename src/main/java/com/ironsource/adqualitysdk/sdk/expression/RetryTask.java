/*
 * Calls fetch again on the handler's owner with the stored context and callback and false;
 * ResponseHandler posts this task with a delay.
 */
package com.ironsource.adqualitysdk.sdk.expression;

final class RetryTask extends Task2 {

    private ResponseHandler outerCallback;

    public RetryTask(ResponseHandler outerCallback) {
        this.outerCallback = outerCallback;
    }

    @Override
    public final void run() {
        outerCallback.owner.fetch(outerCallback.appContext, outerCallback.callback, false);
    }
}
