/*
 * Schedules script callbacks on an Android Handler, once or repeatedly. Every bound event is kept
 * in the static allEvents list, whose lock also guards bind and cancel, so cancelAllEvents can
 * stop them all.
 */
package com.garbelio.webcam.script;

import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class TimedEvent implements Runnable {
	private final boolean isRecurring;
	private final int timeout;
	private final Handler handler;
	private final EventHandler func;
	private boolean cancelled;
	public EventHandler script;

	public TimedEvent(boolean isRecurring, int timeout, Handler handler, EventHandler func) {
		this.isRecurring = isRecurring;
		this.timeout = timeout;
		this.handler = handler;
		this.func = func;
	}

	static public List<TimedEvent> allEvents = new ArrayList<TimedEvent>();
	static public void cancelAllEvents() {
		synchronized (allEvents) {
			// Iterates over a copy because cancel() removes entries from allEvents.
			ArrayList<TimedEvent> t = new ArrayList<TimedEvent>(allEvents.size());
			for (TimedEvent e : allEvents)
				t.add(e);
			for (TimedEvent e : t)
				e.cancel();
		}
	}

	public void bind() {
		synchronized (allEvents) {
			if (cancelled) return;
			allEvents.add(TimedEvent.this);
			handler.postDelayed(TimedEvent.this, timeout);
		}
	}

	public void cancel() {
		synchronized (allEvents) {
			// Pending Handler posts are not removed; they still fire but return at once on the
			// cancelled flag.
			allEvents.remove(TimedEvent.this);
			cancelled = true;
		}
	}

	@Override
	public void run() {
		if (cancelled)
			return;
		long reenqueueTime = 0;
		// If func runs longer than the period, it runs again at once. With a 100 ms timeout, a
		// call starting at 1000 that ends at 1150 reruns, and the next post is set for 1250.
		do {
			reenqueueTime = SystemClock.uptimeMillis() + timeout;
			func.run(null);
		} while (isRecurring && reenqueueTime < SystemClock.uptimeMillis());
		if (isRecurring) 
			handler.postAtTime(TimedEvent.this, reenqueueTime);
		else
			cancel();
	}
}
