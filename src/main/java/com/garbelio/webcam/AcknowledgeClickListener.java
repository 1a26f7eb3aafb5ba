/*
 * Empty dialog button handler; pressing the button only lets the dialog close.
 */
package com.garbelio.webcam;

import android.content.DialogInterface;

public 
final 
class AcknowledgeClickListener implements DialogInterface.OnClickListener {
	@Override public final void onClick(DialogInterface dialog, int which) {
	}	
}
