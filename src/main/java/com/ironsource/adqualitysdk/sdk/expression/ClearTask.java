/*
 * Empties the registry's map and then nulls it. A second run throws NullPointerException, because
 * getEntries then returns null.
 */
package com.ironsource.adqualitysdk.sdk.expression;

final class ClearTask extends Task2 {

    private CacheRegistry owner;

    public ClearTask(CacheRegistry owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        CacheRegistry.getEntries(owner).clear();
        CacheRegistry.setEntries(owner, null);
    }
}
