/*
 * Task that reports no results: when run, it calls the owning ItemsTask's callback with a new
 * empty ArrayList.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import java.util.ArrayList;

final class EmptyItemsDelivery extends Task2 {

   public EmptyItemsDelivery(final ItemsTask task)
   {
      this.outer = task;
   }

   private ItemsTask outer;

   @Override
   public final void run()
   {
      this.outer.callback.onItems(new ArrayList());
   }
}
