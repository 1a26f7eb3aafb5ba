/*
 * Task that, when run, passes the integer stored at construction to the owning CodeTask's callback
 * through onCode.
 */
package com.ironsource.adqualitysdk.sdk.expression;

final class CodeDelivery extends Task2 {
    public CodeDelivery(final CodeTask task, int code) {
        this.outer = task;
        this.code = code;
    }
    
    private CodeTask outer;
    
    private int code;
    
    @Override
    public final void run()
    { this.outer.callback.onCode(this.code); }
}
