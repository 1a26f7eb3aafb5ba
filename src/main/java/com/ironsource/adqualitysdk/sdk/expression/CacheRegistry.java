/*
 * Keeps a map from entry names to CacheEntry objects and reports whether any entry is still
 * active. The static accessors let the package's task classes read, replace or look up that map.
 * Once the map is set to null, idle reports true and lookups return null.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CacheRegistry {

    public interface Listener extends ViewActivityPair {

    }

    /**
     * setEntries can set this to null, and every method here except addEntry checks for that.
     */
    private Map<String, CacheEntry> entries = new HashMap();

    public CacheRegistry() {
        // The handler is created but not kept.
        new Handler(Looper.getMainLooper());
    }

    public final synchronized boolean idle() {
        if (this.entries == null) {
            return true;
        }
        // Iterates over a copy of the values rather than the live map, and returns false at the
        // first active entry.
        for (CacheEntry next : new ArrayList<>(this.entries.values())) {
            if (next.isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A duplicate name replaces the earlier entry with a fresh one.
     */
    public final void addEntry(String str) {
        this.entries.put(str, new CacheEntry(str));
    }

    /**
     * Returns null when the map is null or the name is unknown.
     */
    public final String getEntryValue(String entryName) {
        Map<String, CacheEntry> entries = this.entries;
        CacheEntry cacheEntry = null;
        if (entries != null) {
            cacheEntry = entries.get(entryName);
        }
        if (cacheEntry != null) {
            return cacheEntry.getValue();
        }
        return null;
    }

    public static Map setEntries(CacheRegistry cacheRegistry, Map entries) {
        cacheRegistry.entries = entries;
        return entries;
    }

    public static Map getEntries(CacheRegistry cacheRegistry) {
        return cacheRegistry.entries;
    }

    public static CacheEntry getEntry(CacheRegistry cacheRegistry, String key) {
        Map<String,CacheEntry> entries = cacheRegistry.entries;
        if (entries != null) {
            return entries.get(key);
        }
        return null;
    }
}
