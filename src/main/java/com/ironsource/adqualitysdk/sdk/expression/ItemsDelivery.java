/*
 * Task that passes the list stored at construction to the owning ItemsTask's callback, handing
 * over the stored reference unchanged.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import java.util.List;

final class ItemsDelivery extends Task2 {
    public ItemsDelivery(final ItemsTask task, List<EventPayload> items)
    { this.outer = task;

    this.items = items; }
    
    private ItemsTask outer;
    
    private List<EventPayload> items;
    
    @Override
    public final void run()
    {
        this.outer.callback.onItems(this.items);
    }
}
