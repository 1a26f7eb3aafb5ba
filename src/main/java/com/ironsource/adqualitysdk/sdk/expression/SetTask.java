/*
 * When run, sets the payload on the entry stored under key. The lookup happens at run time, so an
 * entry added before the task runs still receives it. If there is no entry or the map is null, it
 * does nothing.
 */
package com.ironsource.adqualitysdk.sdk.expression;

final class SetTask extends Task2 {

    private CacheRegistry owner;
    private String key;
    private boolean force;
    private Payload payload;

    public SetTask(CacheRegistry owner, String key, Payload payload, boolean force) {
        this.owner = owner;
        this.key = key;
        this.payload = payload;
        this.force = force;
    }

    @Override
    public final void run() {
        CacheEntry entry = CacheRegistry.getEntry(owner, key);
        if (entry != null) {
            entry.setPayload(payload);
        }
    }
}
