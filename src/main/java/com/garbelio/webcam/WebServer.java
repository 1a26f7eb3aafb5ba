/*
 * Android service that, when started with a launcher intent, registers recorder and web plugin
 * endpoints, holds a wifi lock and runs in the foreground with a notification. On each start it
 * also adds a small overlay window with a preview surface and a status label, then starts the
 * server through Interop; onDestroy undoes these steps. State is shared through statics guarded by
 * lock: instance, bgView, and updateToken. attachStreamer binds a streamer to the overlay surface
 * and restarts a 2-second status loop, and updateToken ends older loops. onCreate also relaunches
 * Rolling after a detected crash.
 */
package com.garbelio.webcam;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.garbelio.webcam.utils.BackgroundTasks;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.ScreenBrightness;

/**
 * This service starts everything else. It starts the http server, among other
 * things.
 */
public class WebServer extends android.app.Service {
	/**
	 * Set true at the end of onStart and false in onDestroy.
	 */
	public static boolean isRunning;
	/**
	 * The overlay window; null while none exists or when creating it failed.
	 */
	public static BackgroundLayout bgView;
	/**
	 * Set by the constructor and cleared in onDestroy under lock; attachStreamer returns early
	 * when it is null.
	 */
	public static WebServer instance;
	public OrientationEventListener orientationListener;
	/**
	 * True only while a streamer is attached to a surface holder; surface callbacks forward
	 * holders only then, and it moves the overlay on screen in createLayoutParams.
	 */
	public boolean hasSurface;
	public endpoints.Streamer streamer;
	public endpoints.Recorder recorder;
	public endpoints.WebPluginBuffer endpoint;
	public WindowManager mWM;
	public NotificationManagerCompat notifier;
	public String wifiLockTag = "WebCam Service";
	public WifiManager.WifiLock wifiLock = null;
	
	public static Object lock = new Object();

	/**
	 * Replaced on every attachStreamer call, so an older StatusUpdater sees a mismatch and stops
	 * rescheduling itself.
	 */
	public static Object updateToken = new Object();

	public static int overlayWindowType;
	
	static {
		// Up to API 25 the phone priority type is used; from API 26 overlays must use
		// TYPE_APPLICATION_OVERLAY.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
			overlayWindowType = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
		else
			overlayWindowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
	}
	
	public WebServer() {
		super();
		instance = this;
	}

	/**
	 * A horizontal row holding a square preview, sized to the label's text height, followed by the
	 * status label.
	 */
	public final class BackgroundLayout extends LinearLayout {
		public TextView label;
		public BackgroundSurfaceView preview;
		
		public BackgroundLayout(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
			
			label = new TextView(context);
			label.setBackgroundColor(Color.BLACK);
			label.setTextColor(Color.LTGRAY);
			label.setText(R.string.ipwebcam_monitoring);
			// Measuring with an unspecified spec yields the text's natural height, which sets the
			// preview's square size.
			label.measure(0, 0);
			label.getMeasuredWidth();
			int textHeight = label.getMeasuredHeight();
			
			preview = new BackgroundSurfaceView(context, textHeight, textHeight);
			addView(preview);
			addView(label);
		}
		
		@Override
		public final void onMeasure(int msw, int msh)
		{
			super.onMeasure(msw, msh);			
		}
	}
	
	public final class BackgroundSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
		public final int measuredWidth;
		public final int measuredHeight;
		public SurfaceHolder holder;
		
		public BackgroundSurfaceView(Context context, int width, int height)
		{
			super(context);
			this.measuredWidth = width;
			this.measuredHeight = height;
			holder = this.getHolder();
			if (holder != null) {
				holder.addCallback(this);
				// Push buffers is the surface type camera preview needed on old API levels; later
				// levels ignore it.
				holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		}

		@Override
		public final void onMeasure(int msw, int msh) 
		{
			super.onMeasure(msw, msh);
			// Overrides whatever the parent asked for, so the surface always keeps the size given
			// to the constructor.
			setMeasuredDimension(measuredWidth, measuredHeight);
		}

		@Override
		public final void surfaceChanged(SurfaceHolder repHolder, int format,
				int width, int height) {
			// Keeps the newest holder so a later attachStreamer can use it, but forwards it to the
			// streamer only while one is attached.
			synchronized (lock) {
				if (hasSurface) {
					this.holder = repHolder;
					repHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					streamer.setPreviewHolder(this.holder);
				}
			}
		}

		@Override
		public final void surfaceCreated(SurfaceHolder repHolder) {
			synchronized (lock) {
				if (hasSurface) {
					streamer.setPreviewHolder(repHolder);				
				}
			}
		}

		@Override
		public final void surfaceDestroyed(SurfaceHolder repHolder) {
		}
		
	}

	public static class BgVideoLayoutParams extends WindowManager.LayoutParams {
		public BgVideoLayoutParams(int w, int h, int type) {
			super(w, h, type);
		}

		/**
		 * The window is not focusable or touchable, so it never takes input, and no-limits lets
		 * the offsets place it off screen; the type passed to super is then replaced by
		 * overlayWindowType.
		 */
		public BgVideoLayoutParams(int offx, int offy, int width, int height) {
			super(WindowManager.LayoutParams.TYPE_PRIORITY_PHONE, 
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
					WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, 
				PixelFormat.TRANSPARENT);
			
			type = overlayWindowType;
			
			x = offx;
			y = offy;
			this.width = width;
			this.height = height;
		}
		
		public BgVideoLayoutParams() {
			this(0, 0, 100, 100);
		}
	}
	
	/**
	 * Uses instance, so it must only run while the service exists. By default the offsets -32766
	 * and 32766 push the window off screen; with camera true and DisplayCameraOverlay set, x is 0
	 * and y is -(heightPixels/2 - height), for example 1920 and 40 give -(960 - 40) = -920.
	 */
	public static BgVideoLayoutParams createLayoutParams(View view,
			boolean camera) {
		if (view == null) {
			return null;
		}
		if (instance.mWM == null) {
			instance.mWM = (WindowManager) instance
					.getSystemService(WINDOW_SERVICE);
		}
		DisplayMetrics metrics = new DisplayMetrics();
		instance.mWM.getDefaultDisplay().getMetrics(metrics);

		int xoff = -32766, yoff = 32766;
		// Measuring with unspecified specs gives the view's natural size, used as the window size.
		view.measure(0, 0);
		int width = view.getMeasuredWidth();
		int height = view.getMeasuredHeight();

		if (camera && PrefStore.getBool(PrefStore.BoolKey.DisplayCameraOverlay)) {
			xoff = 0;
			int turnHeight = (metrics.heightPixels / 2);
			yoff = -(turnHeight - height);
		}
		return new BgVideoLayoutParams(xoff, yoff, width, height);
	}

	/**
	 * Every 2000 ms, while its token is current and bgView exists, posts a WebServerStatusUpdater
	 * with the label text: more than 5000 ms since CameraThread.openTimestamp shows the
	 * unable-to-open message. For example, 6000 ms gives that message and 3000 ms gives
	 * monitoring.
	 */
	public final class StatusUpdater implements Runnable {
		public int lastState = -1;
		public final Object expectedToken;
		public StatusUpdater(Object expectedToken) {
			this.expectedToken = expectedToken;
		}
		
		@Override
		public final void run() {
			// check if this StatusUpdater is expired
			if (updateToken != expectedToken) {
				return;
			}
			// show whether the camera could be opened in time
			if (bgView != null) {
				int newState;
				// Compared against elapsedRealtime, so openTimestamp must come from the same
				// clock.
				long waitTime = SystemClock.elapsedRealtime() - CameraThread.openTimestamp;
				if (waitTime > 5000) {
					newState = R.string.unable_to_open_camera;
				} else {
					newState = R.string.ipwebcam_monitoring;
				}
				View label = bgView;
				if (label != null) {
					label.post(new WebServerStatusUpdater(
							this, newState));
				}
				// Reschedules itself; the chain ends when bgView is gone or updateToken has
				// changed.
				bgView.postDelayed(this, 2000);
			}
		}
	}
	
	/**
	 * Stores the streamer even when there is no overlay. Attaching sets hasSurface only when the
	 * preview already has a holder, while detaching always clears it. It then relayouts the window
	 * and, when a surface is in use, starts a new status loop.
	 */
	public static void attachStreamer(boolean attach, endpoints.Streamer pstreamer) {
		synchronized (lock) {
			if (instance == null) return;
			instance.streamer = pstreamer;
			View bgLayout = bgView;
			if (bgLayout == null) return;
			if (attach) {
				BackgroundSurfaceView preview = ((BackgroundLayout) bgLayout).preview;
				if (preview.holder != null) {
					pstreamer.setPreviewHolder(preview.holder);
					instance.hasSurface = true;
				}
			} else {
				instance.hasSurface = false;				
			}
			
			// update window layout
			if (instance.mWM != null && bgView != null) {
				instance.mWM.updateViewLayout(bgView, createLayoutParams(
						bgView, instance.hasSurface));
				boolean state = instance.hasSurface;
				Object createToken = new Object();
				// A fresh token makes any loop started earlier stop at its next run.
				updateToken = createToken;
				if (state && bgView != null)
					bgView.postDelayed(instance.new StatusUpdater(createToken),
							2000);
			}
		}
	}
	
	/**
	 * Replaces any existing overlay; any exception leaves bgView null, so later code treats the
	 * overlay as absent.
	 */
	public final void createBgSurface() {
		if (bgView != null) {
			removeBgSurface();
		}
		try {
			androidx.navigation.AppLog.debug("Creating bgSurf");
			mWM = (WindowManager) getSystemService(WINDOW_SERVICE);
			bgView = new BackgroundLayout(this);
			// Starts with camera false, so the window is first placed off screen.
			this.mWM.addView(bgView, createLayoutParams(bgView, false));
		} catch (Exception e) {
			androidx.navigation.AppLog.error(e);
			Log.e("WebServer", "Cannot create bgView", e);
			bgView = null;			
		}
	}
	
	/**
	 * bgView is cleared even when removing the view throws.
	 */
	public final void removeBgSurface() {
		if (bgView != null) {
			try {
				androidx.navigation.AppLog.debug("Removing bgSurf");
				mWM.removeView(bgView);
			} catch (Exception e) {
				androidx.navigation.AppLog.error(e);
			}
			bgView = null;
		}
	}
	
	@Override
	public final void onCreate() {
		Log.v("WebServer", "onCreate");
		new AppContextHolder().setContext(getApplicationContext());
		
		// Rotation changes heightPixels, which the overlay's y offset depends on, so the window is
		// laid out again.
		this.orientationListener  = new OrientationEventListener(this) {
			@Override
			public final void onOrientationChanged(int orientation) {
				if (bgView != null && mWM != null) {
					mWM.updateViewLayout(bgView, createLayoutParams(
							bgView, hasSurface));
				}
			}
		};
		if (orientationListener.canDetectOrientation()) {
			orientationListener.enable();
		}
		
		// attempt to restart crashed activity
		// (only if it isn't running and wasn't intentionally stopped,
		// and ofcourse if it's wanted to be automatically restarted)
		if (!Rolling.started && !PrefStore.getBool(PrefStore.BoolKey.StoppedSuccessfully)) {
			long lastRestart;
			try {
				lastRestart = Long.parseLong(PrefStore.getString(
						PrefStore.StringKey.LastRecoveryAtMillis));
			} catch (RuntimeException e) {
				lastRestart = 0;
			}
			
			if (PrefStore.getBool(PrefStore.BoolKey.RestartOnCrash)) {
				if (System.currentTimeMillis() - lastRestart > 60000) {
					Log.v("WebServer", "Detected crash, trying to restart Rolling");
					PrefStore.putString(
							PrefStore.StringKey.LastRecoveryAtMillis,
							Long.toString(System.currentTimeMillis())
					);

					// Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK.
					Intent intent = new Intent(this, Rolling.class)
							.setAction(Intent.ACTION_MAIN)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
				else {
					Log.v("WebServer", "Previous crash was less than a minute ago, giving up");
				}
			}
		}

		notifier = NotificationManagerCompat.from(this);

        androidx.navigation.AppLog.debug("Creating nchannel");
        // From API 26 notifications need a channel; this id must match the one the foreground
        // notification uses in onStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
		CharSequence name = "Show service status";
		String description = "Show service status";
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel channel = new NotificationChannel("SERVICE_STATUS", name, importance);
		channel.setDescription(description);

		NotificationManager manager = getSystemService(NotificationManager.class);

                if (manager != null) {
			manager.createNotificationChannel(channel);
		}
	}
	}

	@Override
	public final IBinder onBind(Intent i) {
		return null;
	}

	@Override
	public final void onDestroy() {
		Log.v("WebServer", "onDestroy");
		this.orientationListener.disable();
		synchronized (lock) {

			// Cleared first so a concurrent attachStreamer, which waits on the same lock, returns
			// early.
			instance = null;

			try {
				stopForeground(true);
			} catch (RuntimeException e) {
				Log.e("WebServer", "stopFg", e);
			}
			try {
				notifier.cancel(R.string.app_name);
			} catch (RuntimeException e) {
				Log.e("WebServer", "mNM cancel", e);
			}
			if (PrefStore.getBool(PrefStore.BoolKey.Notification) ||
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Cancels id 42 under the same condition onStart uses to post it.
				notifier.cancel(42);
			}
			if (endpoint != null) {
				// The server is stopped before its endpoint is unregistered.
				Interop.stopServer();
				Interop.unregisterEndpoint(endpoint);
				endpoint = null;
			}
			if (recorder != null) {
				// stop the recorder's capture and its thread
				synchronized (recorder.lock) {
					if (recorder.capture != null) {
						Thread captureThread = recorder.captureThread;
						if (captureThread != null) {
							// The capture thread is interrupted before the capture is stopped and
							// released, all under the recorder's own lock.
							captureThread.interrupt();
						}
						recorder.capture.stop();
						recorder.capture.release();
						recorder.capture = null;
					}
				}
				Interop.unregisterEndpoint(recorder);
				recorder = null;
			}
			removeBgSurface();
			isRunning = false;
			BackgroundTasks.stopAll();
			// Reverses the ScreenBrightness.set(0) done in onStart.
			ScreenBrightness.set(1);
			if (wifiLock != null) {
				wifiLock.release();
				wifiLock = null;
			}
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void onStart(Intent intent, int startId) {
		Log.v("WebServer", "handleCmd");
		synchronized (lock) {
			Log.w("IPWebcam", "Started Service");
			Intent cameraLauncher = null;
			if (intent != null) {
				cameraLauncher = intent.getParcelableExtra("intent");
			}
			if (cameraLauncher != null) {
				// A repeated start keeps the recorder and endpoint it made first, which onDestroy stops.
				if (recorder == null) {
					recorder = new endpoints.Recorder();
					Interop.registerEndpoint(recorder);
					recorder.start();

					endpoint = new endpoints.WebPluginBuffer();
					Interop.registerEndpoint(endpoint);
				}

				ScreenBrightness.set(0);

				/* Acquire a wifi lock */
				WifiManager wm = (WifiManager) getApplicationContext()
						.getSystemService(WIFI_SERVICE);
				if (wm != null) {
					if (wifiLock == null)
						wifiLock = wm.createWifiLock(wifiLockTag);
					// With reference counting off, repeated acquires do not stack and the single
					// release in onDestroy frees the lock.
					wifiLock.setReferenceCounted(false);
					wifiLock.acquire();
				}

				/*
				 * Obtain notification text
				 */
				String notificationText = PrefStore.getNotificationText(this);

				/* Show Notification */
				if (PrefStore.getBool(PrefStore.BoolKey.Notification) ||
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // build pending activity
                final PendingIntent intentPending = PendingIntent.getActivity(
                        this,
                        0,
                        cameraLauncher,
						// flags
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                                PendingIntent.FLAG_IMMUTABLE :
                                0
                );

                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(this, "SERVICE_STATUS");
                builder.setSmallIcon(R.drawable.icon);
                builder.setContentTitle(getString(R.string.app_name));
                builder.setContentText(notificationText);
                builder.setContentIntent(intentPending);
                builder.setChannelId("SERVICE_STATUS");
                Notification fgNotification =
                        builder.build();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
					// From API 30 the foreground type follows AudioMode: 2 gives microphone only,
					// 1 gives camera only, and any other value gives both.
					int audioType = PrefStore.getInt(PrefStore.IntKey.AudioMode);
					int serviceType;
					if (audioType == 2) {
						serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
					} else if (audioType == 1) {
						serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
					} else {
						serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
								| ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
					}
					// Id 42 is the notification onDestroy cancels.
					startForeground(42, fgNotification, serviceType);
				} else {
					startForeground(42, fgNotification);
				}
	
			}
			}

			createBgSurface();
			isRunning = true;

			// 2560 MiB is 2684354560 bytes; only a setting of exactly 4 threads is lowered, and
			// the new value is stored for later runs.
			final long memoryTwoAndAHalfGB = 1024L * 1024 * 2560;
			try {
				ActivityManager aman = (ActivityManager) 
						getSystemService(ACTIVITY_SERVICE);
				if (aman != null) {
					ActivityManager.MemoryInfo minfo = 
							new ActivityManager.MemoryInfo();
					aman.getMemoryInfo(minfo);
					if (PrefStore.getInt(PrefStore.IntKey.EncodingThreads) == 
							4 &&
							minfo.totalMem < memoryTwoAndAHalfGB) {
						// limit encoding threads to two on low-ram devices
						PrefStore.putInt(
								PrefStore.IntKey.EncodingThreads, 
								2
						);
					}
				}
			} catch (RuntimeException e) {
				androidx.navigation.AppLog.error(e);
			}

			/* Start servers */
			androidx.navigation.AppLog.debug("Starting server");
			// Started last, after the endpoints are registered and the overlay exists.
			Interop.startServer();
		}
	}
}
