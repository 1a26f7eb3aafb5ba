/*
 * Turns user drags on a seek bar into camera setting changes, with a short delay. Each user-driven
 * progress is recorded under a lock, and a task posted 5 ms later sends the table entry at that
 * index to the server only if no newer progress has arrived. Touch start and stop toggle the
 * owning binding's userDragging flag.
 */
package com.garbelio.webcam;

import android.widget.SeekBar;

import com.garbelio.webcam.CameraControl.Mode;
import com.garbelio.webcam.Rolling.SeekBarBinding;
import com.garbelio.webcam.utils.CameraSettings;

import options.OptionTable;
import widgets.HostView;

public final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
	public final Rolling rolling;
	public final HostView host;
	public final OptionTable table;
	public final Mode mode;
	public final SeekBarBinding owner;
	public Object lock;
	public int lastProgress;
	
	public SeekBarChangeHandler(Rolling rolling, HostView host, OptionTable table,
			Mode mode, SeekBarBinding owner) {
		this.rolling = rolling;
		this.host = host;
		this.table = table;
		this.mode = mode;
		this.owner = owner;
		this.lock = new Object();
		lastProgress = -1;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, final int progress,
			boolean fromUser) {
		if (!fromUser)
			return;

		synchronized (lock) {
			lastProgress = progress;
		}

		if (progress >= 0) {
			host.postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						// If the user moves to 3 and then to 4 within the delay, the task for 3
						// sees lastProgress 4 and returns early, so only 4 is sent.
						if (lastProgress != progress)
							return;
						// The bounds check guards get when the bar range is larger than the
						// table.
						if (progress < 0
								|| progress > table.size() - 1)
							return;
					}

					rolling.server.setSetting(
							mode,
							(String) table.get(progress,
									CameraSettings.valueColumn));

				}
			}, 5);
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		owner.userDragging = true;
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		owner.userDragging = false;
	}
}
