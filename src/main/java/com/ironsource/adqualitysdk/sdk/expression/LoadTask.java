/*
 * When run, adds a load listener to the entry stored under key. If the name is unknown or the map
 * is null, the listener is dropped without notice.
 */
package com.ironsource.adqualitysdk.sdk.expression;

final class LoadTask extends Task2 {

    private CacheRegistry owner;
    private String key;
    private CacheEntry.LoadListener listener;

    public LoadTask(CacheRegistry owner, String key, CacheEntry.LoadListener listener) {
        this.owner = owner;
        this.key = key;
        this.listener = listener;
    }

    @Override
    public final void run() {
        CacheEntry entry = CacheRegistry.getEntry(owner, key);
        if (entry != null) {
            entry.addLoadListener(listener);
        }
    }
}
