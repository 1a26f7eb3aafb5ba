/*
 * Adapts a Runnable to a dialog button, doing nothing on click when the Runnable is null.
 */
package com.garbelio.webcam.configpages;

import android.content.DialogInterface;

public final class RunnableClickListener implements DialogInterface.OnClickListener
{
	public final Runnable onReady;
    public RunnableClickListener(final Runnable onReady)
    {
        this.onReady = onReady;
    }
    
	@Override
	public void onClick(final DialogInterface dialog, final int which)
	{
		if(onReady != null) onReady.run();
	}
}
