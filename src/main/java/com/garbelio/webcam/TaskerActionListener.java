/*
 * Click listener that passes its stored action string to TaskerReceiver.performAction and ignores
 * the view argument.
 */
package com.garbelio.webcam;

import android.view.View;

public final 
class TaskerActionListener implements View.OnClickListener {
	
	public final String taskerAction;

	public TaskerActionListener(String taskerAction) {
		
		this.taskerAction = taskerAction;
	}
	
	@Override public final void onClick(View v) {
		TaskerReceiver.performAction(taskerAction);
	}
	
}
