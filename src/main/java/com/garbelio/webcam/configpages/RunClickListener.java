/*
 * Adapts a Runnable to a dialog button; onReady must not be null, since it is run without a check.
 */
package com.garbelio.webcam.configpages;

import android.content.DialogInterface;

public final class RunClickListener implements DialogInterface.OnClickListener
{
    public final Runnable onReady;

    public RunClickListener(final Runnable onReady)
    {
        this.onReady = onReady;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which)
    {
        onReady.run();
    }
}
