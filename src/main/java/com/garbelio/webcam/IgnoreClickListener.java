/*
 * Dialog button handler that does nothing; the dialog still closes when pressed.
 */
package com.garbelio.webcam;

import android.content.DialogInterface;

public 
final 
class IgnoreClickListener implements DialogInterface.OnClickListener {
	@Override public final void onClick(DialogInterface dialog, int which) {
	}	
}
