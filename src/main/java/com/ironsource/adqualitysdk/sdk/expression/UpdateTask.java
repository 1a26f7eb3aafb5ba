/*
 * When run, adds an update listener to the entry stored under key. If the name is unknown or the
 * map is null, nothing is registered.
 */
package com.ironsource.adqualitysdk.sdk.expression;

final class UpdateTask extends Task2 {

    private CacheRegistry owner;
    private String key;
    private CacheEntry.UpdateListener listener;

    public UpdateTask(CacheRegistry owner, String key, CacheEntry.UpdateListener listener) {
        this.owner = owner;
        this.key = key;
        this.listener = listener;
    }

    @Override
    public final void run() {
        CacheEntry entry = CacheRegistry.getEntry(owner, key);
        if (entry != null) {
            entry.addUpdateListener(listener);
        }
    }
}
