/*
 * Activity that runs while the camera server is up. onCreate builds the action table, server
 * endpoint, camera thread, sensors, views, scripts and the foreground web service. stopRolling
 * tears these down in a fixed order. Two background tasks poll client counts, battery data and
 * free storage, and feed sensors, the native layer and on-screen captions. Buttons and a swipeable
 * custom layout turn input into numeric action codes for runAction or into camera setting changes
 * sent through the server. Client counts are exchanged under lock, and some UI work is posted to
 * handlers.
 */
package com.garbelio.webcam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.navigation.AppLog;

import com.garbelio.uied.dragdrop.CenteredAbsoluteLayout;
import com.garbelio.webcam.configpages.CloudStreamingConfiguration;
import com.garbelio.webcam.configpages.PermissionsConfiguration;
import com.garbelio.webcam.script.TimedEvent;
import com.garbelio.webcam.utils.ActivityHelper;
import com.garbelio.webcam.utils.CamOverlay;
import com.garbelio.webcam.utils.CamPreview;
import com.garbelio.webcam.utils.CameraSettings;
import com.garbelio.webcam.utils.Cheats;
import com.garbelio.webcam.utils.Dimensions;
import com.garbelio.webcam.utils.InactivityMonitor;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.PreviewParent;
import com.garbelio.webcam.utils.SensorAlerts;
import com.garbelio.webcam.utils.SensorReader;
import com.garbelio.webcam.utils.CameraFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import actions.ActionCodec;
import actions.ActionSpec;
import compat.ReceiverCompat;
import endpoints.PauseRunnable;
import endpoints.ServerEndpoint;
import endpoints.StorageEndpoint;
import endpoints.WebPluginBuffer;
import kinds.EndpointKind;
import options.Column;
import options.OptionTable;
import app.settings.listeners.AppUtils;
import scripts.ScriptPlugin;
import scripting.ScriptRunner;

/**
 * Main screen shown while the camera server is running.
 */
public class Rolling extends Activity 
	implements ServerMarker, PreviewParent, SettingsMarker {

	public static boolean started;
	/**
	 * Assigned from the layout in onCreate; attachPreview, onNewIntent, onStart, onStop and the
	 * battery task use it.
	 */
	public static CamPreview preview;
	/**
	 * Points at the live activity from onCreate until onDestroy clears it.
	 */
	public static Rolling instance;
	/**
	 * onCreate points it at WebServer and adds the launching intent as an extra; stopRolling stops
	 * the service with it.
	 */
	public static Intent serviceIntent = new Intent("com.garbelio.webcam.SERVICE");

	/**
	 * The four columns of actionList are a label resource, a description resource, the code passed
	 * to runAction, and the name that createActionListener looks up.
	 */
	public static final Column<Integer> actionLabelKeyHolder = AppLog.resourceColumn();
	public static final Column<Integer> actionDescKeyHolder = AppLog.resourceColumn();
	public static final Column<Integer> actionCodeKeyHolder = AppLog.numberColumn();
	public static final Column<String> actionNameKeyHolder = AppLog.stringColumn();

	/**
	 * Rows with a null label are left out of the actions dialog and can be reached only by name
	 * through createActionListener.
	 */
	public OptionTable actionList;
	/**
	 * 50 dp converted to pixels in onCreate; a drag must pass this before the touch handler locks
	 * a column.
	 */
	public float scrollThreshold;
	/**
	 * Runners for the enabled bundled plugins; stopRolling sends each one "shutdown".
	 */
	public ArrayList<ScriptRunner> scriptList;
	public HandlerThread scriptThread;
	/**
	 * Created lazily on scriptThread's looper by getScriptHandler.
	 */
	public Handler scriptHandler;
	public StorageCleanupTask storageTask;
	public BatteryStatsTask batteryTask;
	public Handler uiHandler;
	public AppLog logger;
	/**
	 * Added in onResume when frames are enabled and the app is not pro; removed in onPause when
	 * the activity keeps running in the background.
	 */
	public PreviewFrame previewFrameHolder;
	public TextView blackBox;
	public LinearLayout disguiseLayout;
	public WebView webView;
	public TextView connectionsText;
	public TextView ipsText;
	public CamOverlay overlay;
	public ServerEndpoint server;
	public ServerEventDispatcher endpointRouter;
	/**
	 * True only when the custom-interface preference is on and PrefStore.isPro(). In that case the
	 * stock captions and buttons are hidden and customLayout is used.
	 */
	public boolean customInterface;
	public CenteredAbsoluteLayout customLayout;
	public RelativeLayout rootLayout;
	public int centerX;
	public int centerY;
	/**
	 * Four view lists: indexes 0 and 1 scroll vertically, 2 and 3 horizontally. While this is null
	 * the touch handler ignores all input.
	 */
	public ArrayList<View>[] columnViews;
	/**
	 * notifyVideo asks each of these about every settings change; apply runs on them only when at
	 * least one reports a change.
	 */
	public ArrayList<ModeChangeListener<CameraSettings>> listeners;
	/**
	 * Table searched by setting name in createActionListener for the mode and its allowed values.
	 */
	public OptionTable settingsActions;
	public AtomicInteger idCounter = new AtomicInteger(1);
	public AtomicInteger flagCounter = new AtomicInteger(0);
	/**
	 * Flipped by action 8, which mirrors it into the overlay mode, CameraThread.videoPreviewActive
	 * and the native preview flag.
	 */
	public boolean previewActive = false;
	/* Whether the server is running and this activity controls it */
	public boolean running = false;
	/**
	 * Optional intents from the launching intent's extras. firstIntent replaces the help dialogs,
	 * secondIntent replaces the actions dialog, and returnIntent is started by stopRolling before
	 * finish.
	 */
	public Intent firstIntent = null;
	public Intent secondIntent = null;
	public Intent returnIntent = null;
	/**
	 * Per-column scroll limits and current offset, indexed like columnViews; scrollColumn keeps
	 * the offset between min and max.
	 */
	public int[] columnMax = new int[4];
	public int[] columnMin = new int[4];
	public int[] columnOffset = new int[4];

	/**
	 * Builds a one-column table of four string resources and lists their texts.
	 * MoreMenuItemListener maps the picked position back through the same table.
	 */
	public View.OnClickListener moreListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			Column actions = AppLog.resourceColumn();
			OptionTable opts = OptionTable.create(Rolling.this, new Object[] {
					R.string.more_ips,
					R.string.mac_bind,
					R.string.rtsp_urls,
					R.string.https_why_warning
				}, new Column[] { actions });
			
			new AlertDialog.Builder(Rolling.this)
				.setItems(opts.getTextArray(actions), new MoreMenuItemListener(opts, actions, Rolling.this)).show();
		}
	};

	/**
	 * If intent1 was supplied it is started instead of any dialog. Otherwise a two-row list offers
	 * cloud-streaming information or a second dialog that asks whether the viewer uses a mobile
	 * connection or a router.
	 */
	public View.OnClickListener helpListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			final Context ctx = Rolling.this;
			if (null != firstIntent) {
				startActivity(firstIntent);
				return;
			}
			Column opts = AppLog.resourceColumn();
			OptionTable what = OptionTable.create(Rolling.this,
				new Object[] { R.string.how_to_connect_mobile_connection, R.string.how_to_connect_wifi_router },
				new Column[] { opts });
			
			/* Prepare second dialog */
			final AlertDialog.Builder hotspotDialog = new AlertDialog.Builder(Rolling.this)
				.setItems(what.getTextArray(opts), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// The getIp(1, ...) address and the Port setting fill the $IP and $PORT
						// placeholders.
						String ip = PrefStore.getIp(1, Rolling.this), ports
							= String.valueOf(PrefStore.getInt(PrefStore.IntKey.Port));
						int text = R.string.howto_idk;
						String prefix = "idk";
						
						if (ip == null) { ip = "";
							} else {
	
							// lan is 1 for the second item, the router, and 0 for the first, the
							// mobile connection, following the order of the resource ids above.
							int loc = 0, lan = (which == 1) ? 1 : 0;
					
							// loc becomes 1 when the address starts with any listed prefix, and
							// prefix holds the text shown for $LOCALRANGE. Matching is by string
							// start only.
							if (ip.startsWith("192.168.")) {
								loc = 1; prefix = "192.168.*.*"; }
							if (ip.startsWith("10.")) {
								loc = 1; prefix = "10.*.*.*"; }
							if (ip.startsWith("25.")) {
								loc = 1; prefix = "25.*.*.* "
								+ getString(R.string
									.incorrectly_used_uk_dod_address_range); }
							if (ip.startsWith("21.")) {
								loc = 1; prefix = "21.*.*.* "
								+ getString(R.string
									.incorrectly_used_uk_dod_address_range); }
							if (ip.startsWith("22.")) {
								loc = 1; prefix = "22.*.*.* "
								+ getString(R.string
									.incorrectly_used_uk_dod_address_range); }
							if (ip.startsWith("26.")) {
								loc = 1; prefix = "26.*.*.* "
								+ getString(R.string
									.incorrectly_used_uk_dod_address_range); }
							if (ip.startsWith("172.")) {
								loc = 1; prefix = "172.*.*.*";
							}
							if (ip.startsWith("100.")) {
								loc = 1; prefix = "100.*.*.*"
								+ getString(R.string.carrier_grade_nat); }
	
							int choice = ((loc != 0) && lan != 0) ? R.string.howto_lan_local
								   	: R.string.howto_idk;
							choice = ((loc == 0) && lan != 0) ? R.string.howto_lan_inet
									: choice; 
							choice = ((loc == 0) && lan == 0) ? R.string.howto_inet_inet
									: choice;
							choice = ((loc != 0) && lan == 0) ? R.string.howto_inet_local
									: choice;
							
							// An address containing no_ip keeps the howto_idk text; a null address
							// also ends there, with an empty $IP.
							if (!ip.contains("no_ip"))
								text = choice;
						}
						
						String msg = "\n" + getString(text)
							.replace("$IP", ip).replace("$PORT", ports).replace("$LOCALRANGE", prefix); 
	
						new AlertDialog.Builder(Rolling.this).setMessage(msg).
						setPositiveButton(R.string.ok, new IgnoreClickListener()).show();
						
					}});
			
			// The two resource columns become the "title" and "sub" fields of simple_list_item_2
			// through toMaps.
			Column[] columns = { AppLog.resourceColumn(), AppLog.resourceColumn() };
			final String[] fields = new String[] {
				"title", "sub" };
			OptionTable choices = OptionTable.create(Rolling.this,
				new Object[] { R.string.connect_using_zentarix, R.string.connect_using_zentarix_desc,
					R.string.connect_using_local, R.string.connect_using_local_desc },
				columns);
			
			ListView lv = new ListView(ctx); lv.setAdapter(new SimpleAdapter(ctx, 
				choices.toMaps(columns, fields), android.R.layout.simple_list_item_2, 
				fields, new int[] { android.R.id.text1, android.R.id.text2 }));
			
			final AlertDialog dialog = new AlertDialog.Builder(ctx)
				.setView(lv)
				.setTitle(R.string.how_do_you_want_to_connect).create();
			
			// SimpleAdapter uses the row position as its id, so id 0 is the cloud entry and id 1
			// opens the router/mobile dialog prepared above.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public final void onItemClick(AdapterView<?> parent,
						View view, int which, long id) {
					dialog.dismiss();
					
					if (0 == id) {
					
						/* Zentarix dialog */
						
						String msg = PrefStore.getBool(PrefStore.BoolKey.ZentarixEnabled) ?
							(getString(R.string.connect_using_zentarix_enabled)
									.replace("$ACCOUNT", PrefStore
											.getString(PrefStore.StringKey.ZentarixEmail))) :
							(getString(R.string.connect_using_zentarix_disabled));
						
						new AlertDialog.Builder(ctx).setMessage(msg)
							.setPositiveButton(R.string.ok, new AcknowledgeClickListener()) 
							.setNeutralButton(R.string.details, new DialogInterface.OnClickListener() {
								@Override public final void onClick(DialogInterface d, int w) {
									CloudStreamingConfiguration.showFaq(ctx); }}).show();
					}
					if (1 == id)
						hotspotDialog.show();
				}
			});
			dialog.show();
		}
	};

	/**
	 * Client counts written by the battery task under lock; a change in either one triggers
	 * notifyVideo.
	 */
	public int videoClients = 0;
	public int audioClients = 0;
	public Object lock = new Object();
	public String tag = "Rolling";
	/**
	 * Registered in registerReceivers from onStart and unregistered in onStop.
	 */
	public BroadcastReceiver connectivityReceiver;
	public Handler messageHandler;
	/**
	 * Gives each column the one on the other side (0↔1, 2↔3) for the overscroll hand-off in
	 * scrollColumn.
	 */
	public int[] oppositeColumns;
	public View.OnTouchListener touchHandler;
	public boolean handled;
	public CameraThread.ModeListener notifyVideo;
	/**
	 * Passed to server.reopenCamera when a USB device intent arrives in onNewIntent.
	 */
	public boolean restartOnUsb;

	/**
	 * Runs before onCreate, so the receivers, handlers and listeners built here reach the views,
	 * server and tables only when they are invoked later.
	 */
	public Rolling() {
		/* Created but never registered */
		new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				// An empty or missing action extra is ignored. Any other value is decoded to an
				// ActionSpec, and its listener is clicked on the UI thread through ClickRunnable.
				String action = intent.getStringExtra("action"); 
				if (!"".equals(action) && action != null) {
					ActionSpec v = ActionSpec.of(ActionCodec.decode(action)); 
					View.OnClickListener l = createActionListener(context, v); 
					uiHandler.post(new ClickRunnable(l));
				}
			}
		};
		// On a connectivity change the IP caption is refreshed through messageHandler, which is
		// skipped with the custom interface where that caption is hidden. Code 21 then goes to the
		// camera thread.
		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				if (!customInterface)
					messageHandler.sendEmptyMessage(0);
				server.camera.send(21, Rolling.this);
			}
		};
		// Any message, whatever its what value, refreshes the IP caption on the thread whose
		// looper the handler was built with.
		messageHandler = new Handler(new Handler.Callback() {
			@Override
			public final boolean handleMessage(Message msg) {
				updateIpText();
				return true;
			}
		});
		oppositeColumns = new int[] { 1, 0, 3, 2 };
		// Swipe handler for the custom layout. ACTION_DOWN records the start point, the first move
		// past scrollThreshold locks one column, later moves scroll it, and ACTION_UP animates it
		// fully open or closed.
		touchHandler = new View.OnTouchListener() {
			public int column = -1;
			public float lastY = 0.0F;
			public float lastX = 0.0F;

			@Override
			public final boolean onTouch(View view, MotionEvent event) {
				if (columnViews == null) {
					return false;
				}
				// Masking with 0xff drops the pointer-index bits and leaves the bare action code.
				int action = event.getAction() & 0xff;
				if (action == MotionEvent.ACTION_DOWN) {
					lastX = event.getX();
					lastY = event.getY();
					return true;
				}
				if (action == MotionEvent.ACTION_MOVE) {
					float dx = lastX - event.getX();
					float dy = lastY - event.getY();
					if (column == -1) {
						/* Pick the column to scroll from the gesture direction */
						if (Math.abs(dx) > scrollThreshold) {
							// dx is positive when the finger moves left, which picks column 2;
							// moving right picks 3. An empty column falls back to its opposite,
							// and -1 means neither has views.
							column = dx > 0.0F ? 2 : 3;
							if (columnViews[column].size() == 0) {
								column = column == 2 ? 3 : 2;
							}
							if (columnViews[column].size() == 0) {
								column = -1;
							}
						}
						// A vertical move past the threshold overrides a horizontal pick made in
						// the same event.
						if (Math.abs(dy) > scrollThreshold) {
							column = dy > 0.0F ? 0 : 1;
							if (columnViews[column].size() == 0) {
								column = column == 0 ? 1 : 0;
							}
							if (columnViews[column].size() == 0) {
								column = -1;
							}
						}
						// Clearing the first view's animation stops a running ColumnAnimation, so
						// the finger takes over from it.
						if (column != -1 && columnViews[column].size() != 0) {
							columnViews[column].get(0).clearAnimation();
						}
					}
					if (column != -1) {
						// The delta is the negated dx or dy. lastX and lastY advance only once a
						// column is locked, so before that the threshold is measured from the down
						// point.
						int delta = -(column == 1 || column == 0 ? (int) dy : (int) dx);
						scrollColumn(column, delta);
						lastX = event.getX();
						lastY = event.getY();
					}
					return true;
				}
				if (action == MotionEvent.ACTION_UP) {
					if (column != -1 && columnViews[column].size() != 0) {
						// Snap rule: past half of columnMax goes to columnMax, otherwise to 0.
						// Example: max 300 at offset 160 animates 160 → 300.
						int target = columnOffset[column] > columnMax[column] / 2 ? columnMax[column] : 0;
						ColumnAnimation anim = new ColumnAnimation(column, columnOffset[column], target);
						columnViews[column].get(0).startAnimation(anim);
					}
					column = -1;
					customLayout.finishScroll();
				}
				return false;
			}
		};
		handled = false;
		// Settings changes are first offered to every listener; apply then runs for all of them in
		// a single post to customLayout's thread, because this is also called from the battery
		// task's background thread.
		notifyVideo = new CameraThread.ModeListener() {
			@Override
			public final void onSettingsChanged(CameraSettings settings, CameraControl.Mode mode) {
				boolean change = false;
				// The non-short-circuit |= calls onModeChanged on every listener even after one
				// has returned true.
				for (ModeChangeListener<CameraSettings> listener : listeners)
					change |= listener.onModeChanged(settings, mode);
				if (change) customLayout.post(new Runnable() {
					@Override
					public final void run() {
						for (ModeChangeListener<CameraSettings> listener : listeners)
							listener.apply();
					}
				});
			}
		};
		restartOnUsb = true;
	}

	/**
	 * Writes the current preferences to AppLog state. A null resolution is logged as the text
	 * "null", and Protected is true when the login string is non-empty.
	 */
	public static void logSettings() {
		Dimensions videoRes = PrefStore.getResolution(PrefStore.StreamKind.Video);
		AppLog.state("FrameR", videoRes == null ? 
			"null" : videoRes.toString());
		Dimensions photoRes = PrefStore.getResolution(PrefStore.StreamKind.Photo);
		AppLog.state("PhotoR", photoRes != null ? 
			photoRes.toString() : "null");
		AppLog.state("Quality", PrefStore.getInt(PrefStore.IntKey.Quality));
		AppLog.state("EncThreads", PrefStore.getInt(PrefStore.IntKey.EncodingThreads));
		AppLog.state("Threads", PrefStore.getInt(PrefStore.IntKey.Threads));
		AppLog.state("Fps", PrefStore.getInt(PrefStore.IntKey.Fps));
		AppLog.state("Primary", PrefStore.getString(PrefStore.StringKey.PrimaryCamera));
		AppLog.state("Secondary", PrefStore.getString(PrefStore.StringKey.SecondaryCamera));
		AppLog.state("Vformat", PrefStore.getInt(PrefStore.IntKey.VideoFormat));
		AppLog.state("Modet", PrefStore.getBool(PrefStore.BoolKey.MotionDetect));
		AppLog.state("ModetRecord", PrefStore.getBool(PrefStore.BoolKey.MotionRecordVideo));
		AppLog.state("Adet", PrefStore.getBool(PrefStore.BoolKey.AdetDetect));
		AppLog.state("AudioMode", PrefStore.getInt(PrefStore.IntKey.AudioMode));
		AppLog.state("CustomIf", PrefStore.getBool(PrefStore.BoolKey.UseCustomInterface));
		AppLog.state("Sensors", PrefStore.getBool(PrefStore.BoolKey.EnableSensors));
		AppLog.state("Awake", PrefStore.getBool(PrefStore.BoolKey.Awake));
		AppLog.state("Shallow", PrefStore.getBool(PrefStore.BoolKey.ShallowSleep));
		AppLog.state("StopCam", PrefStore.getBool(PrefStore.BoolKey.InactivityDisableCamera));
		AppLog.state("Protected", !"".equals(PrefStore.getString(PrefStore.StringKey.Login)));
		AppLog.state("Zentarix", PrefStore.getBool(PrefStore.BoolKey.ZentarixEnabled));
		AppLog.state("Unsigned", PrefStore.getBool(PrefStore.BoolKey.RunUnsignedScripts));
		AppLog.state("StartCount", PrefStore.getInt(PrefStore.IntKey.StartCount));
	}

	/* Camera stuff */
	@Override
	public final void refreshPreview() {
		// Copies the native preview frame into the overlay bitmap only while the overlay mode is
		// non-zero. A zero videoWidth means the bitmap has not been prepared, so it is prepared
		// before the copy.
		CamOverlay ov = overlay;
		if (ov != null && ov.mode != 0) {
			if (ov.videoWidth == 0)
				ov.prepareBitmap();
			int width = ov.videoWidth;
			if (width != 0) {
				byte[] buffer = ov.buffer;
				/* If the preview fails, attempt refresh */
				if (Interop.getVideoPreview(buffer, buffer.length, width, ov.videoHeight) == 1) {
					Bitmap bitmap = ov.bitmap;
					if (bitmap != null) {
						// Holding the bitmap's monitor excludes other code synchronized on it. The
						// rewind on the next line makes copyPixelsFromBuffer read from the start
						// of the buffer each frame.
						synchronized (bitmap) {
							((Buffer) ov.byteBuffer).rewind();
							ov.bitmap.copyPixelsFromBuffer(ov.byteBuffer);
						}
						ov.postInvalidate();
					}
				} else ov.prepareBitmap();
			}
		}
	}

	/**
	 * Runs one numeric action code. The codes match actionList's code column, from 0 focus to 13
	 * record stop, and any other code does nothing.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public final void runAction(int action) {
		switch (action) {
		
		/* Switch focus */
		case  0:
			server.camera.send(3, null);
			InactivityMonitor.refresh();
			break;
		
		/* Stop application */
		case  1:
			stopRolling(); break;
			
		/* Run in background */
		case  2:
			startActivity(new Intent().setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_HOME)); break;
		// Any exception from toggling the LED is caught, and the action then has no effect.
		case  3: try { server.toggleLed(0, 1); } catch (Exception e) { } break;
		// Toggles a black screen. Showing it sets window brightness to 0 and raises the box above
		// other views; hideBlackBox restores the system brightness.
		case  4:
			if (blackBox.getVisibility() == View.VISIBLE) { hideBlackBox();
				} else {
				WindowManager.LayoutParams lp = getWindow().getAttributes();
				lp.screenBrightness = 0;
				getWindow().setAttributes(lp);
				blackBox.setVisibility(View.VISIBLE); blackBox.bringToFront(); } 
			break;
		case  5: {
			/* Share IP */
			Intent shareIntent = new Intent("android.intent.action.SEND");
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ip_webcam_s_url));
			shareIntent.putExtra(Intent.EXTRA_TEXT, PrefStore.getShareUrl(this));
			startActivity(Intent.createChooser
				(shareIntent, getString(R.string.send_ip_via))); 
			break; }
		case  6: {
			/* Copy IP */
			ClipboardManager clipboard = (ClipboardManager)
				getSystemService(CLIPBOARD_SERVICE);
			String url = PrefStore.getShareUrl(this);
			clipboard.setText(url);
			
			Toast.makeText(this, getString(R.string
				.the_url_has_been_copied_to_clipboard)
				.replace("$URL$", url), Toast.LENGTH_LONG).show();
			break; }
		case  7:
			/* Disguise */
			webView = new WebView(this);
			disguiseLayout.removeAllViews();
			webView.setLayoutParams(new LinearLayout.LayoutParams
				(LinearLayout.LayoutParams.FILL_PARENT, 
					 LinearLayout.LayoutParams.FILL_PARENT));
			disguiseLayout.addView(webView); 
			disguiseLayout.setVisibility(View.VISIBLE);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.requestFocus(View.FOCUS_DOWN);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public final boolean shouldOverrideUrlLoading(WebView view, String url) {
					webView.loadUrl(url);
					return true;
				}
			});
			webView.loadUrl(PrefStore.getString(PrefStore.StringKey.DisguisePage));
			break;
		case  8: { 
			/* Toggle preview */
			previewActive = !previewActive;
			// Overlay mode is 2 while the preview is active and 0 otherwise; refreshPreview copies
			// frames only for a non-zero mode.
			overlay.setMode(previewActive ? 2 : 0);
			int active = previewActive ? 1 : 0;
			CameraThread.videoPreviewActive = active != 0;
			Interop.setVideoPreviewActive(active);
			break; }
		// Codes 9–13 go straight to the native layer with argument 0 or 1. Their rows have no
		// label, so they can be reached only by name through createActionListener.
		case  9: Interop
			.shootSavePhoto(0); break;
		case 10: Interop
			.shootSavePhoto(1); break;
		case 11: Interop
			.recordVideoToggle(0); break;
		case 12: Interop
			.recordVideoToggle(1); break;
		case 13: Interop
			.recordVideoStop();    break;
		default:
			break;
		}
	}

	/**
	 * Turns an ActionSpec into a click listener. A name found in actionList gives a runAction call
	 * with that row's code. "tasker" wraps the tasker_action value. "camera_action" looks up
	 * cam_setting in settingsActions and builds a set, inc or toggle listener. Every other case,
	 * including an unknown setting or sub-action, returns null.
	 */
	public final View.OnClickListener createActionListener(Context ctx, ActionSpec v) {
		String action = v.getString("action", "");
		// take_photo and record_video are rows of actionList, so they are matched here and never
		// reach the camera_action branch.
		int row = actionList.indexOf(action, actionNameKeyHolder);
		// Column actionCodeKeyHolder holds the numeric code that runAction expects.
		if (row != -1) {
			final int code = (Integer) actionList.get(row, actionCodeKeyHolder);
			return new View.OnClickListener() {
				@Override
				public final void onClick(View view) {
					runAction(code);
				}
			};
		}
		if (action.equals("tasker")) {
			String ta = v.get("tasker_action");
			return new TaskerActionListener(ta);
		}
		if (!action.equals("take_photo") && !action.equals("record_video") && action.equals("camera_action")) {
			String a = v.getString("camera_action", "");
			String c = v.getString("cam_setting", "");
			
			int i = settingsActions.indexOf(c, CameraSettings.nameColumn);
			if (i >= 0) {
				final CameraControl.Mode m = (CameraControl.Mode) settingsActions.get(i, CameraSettings.modeColumn);
				if (i != -1) {
					OptionTable opt = (OptionTable) settingsActions.get(i, CameraSettings.valuesColumn);
					if (a.equals("set")) {
						/* Apply setting */
						final String v2 = v.getString("cam_val", "");
						return new View.OnClickListener() {
							@Override
							public final void onClick(View view) {
								server.setSetting(m, v2);
							}
						};
					}
					if (a.equals("inc")) {
						/* Inc value */
						int d = v.getInt("increment", 1);
						// The step defaults to 1, and the listener reads the current settings when
						// clicked, not now.
						return new CameraIncrementListener(this, ctx, m, opt, d);
					}
					if (a.equals("toggle")) {
						/* Toggle value */
						String v1 = v.getString("toggle_first", "");
						String v2 = v.getString("toggle_second", "");
						return new CameraToggleListener(this, ctx, m, v1, v2);
					}
				}
			}
		}
		return null;
	}

	/**
	 * scriptThread must already have been started, as onCreate does, before the first call,
	 * because the handler is bound to its looper.
	 */
	public final Handler getScriptHandler() {
		if (scriptHandler == null) 
			scriptHandler = new Handler(scriptThread.getLooper());
		return scriptHandler;
	}

	/**
	 * Shuts down once; the running flag makes later calls, such as onDestroy after a stop action,
	 * do nothing. The steps run in this order: timed events and tasks, sensors, web plugin,
	 * capture, service, camera code 17, native server, script shutdown notices, script thread,
	 * then finish. StoppedSuccessfully is written last.
	 */
	public final void stopRolling() {
		if (running) {
			CameraFactory.host = null;
			TimedEvent.cancelAllEvents();
			
			// Clearing the flag first also makes the battery task's progress callback cancel the
			// tasks, and makes onPause finish and onStop skip their running-only work.
			running = false;

			/* Cancel tasks */
			Log.v(tag, "Pausing timers");
			cancelTasks();

			Log.v(tag, "Stopping Sensors");
			SensorReader.reset();
			
			WebPluginBuffer plugin = WebPluginBuffer.instance;
			if (plugin != null)
				plugin.stop(0);
			
			Log.v(tag, "Stopping Capture");
			server.stopCapture();
			
			Log.v(tag, "Stopping Service");
			stopService(serviceIntent);
			server.camera.send(17, this);

			// The server stops while the scripts' thread still runs, so that scripts hear "close".
			Interop.stopServer();

			Log.v(tag, "Notifying scripts");
			for (ScriptRunner script : scriptList) 
				 script.dispatch("shutdown", null);

			Log.v(tag, "Quitting scriptHandler");
			// quit ends the looper after the current message; interrupt also breaks any blocking
			// wait on that thread.
			scriptThread.quit();
			scriptThread.interrupt();

			Log.v(tag, "Finishing");
			if (null != returnIntent) startActivity(returnIntent);
			finish();

			PrefStore.setBool(PrefStore.BoolKey.StoppedSuccessfully, true);
		}
	}

	/**
	 * Called from onStart while running. It restarts both background tasks, resets the inactivity
	 * timer, listens for connectivity changes and pins connectionsText to the bottom centre.
	 */
	public final void registerReceivers() {
		startTasks();
		
		InactivityMonitor.refresh();
		
		IntentFilter connFilter = new IntentFilter();
		connFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		ReceiverCompat.registerReceiver(
			this, connectivityReceiver, connFilter, 4);
		
		RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) connectionsText.getLayoutParams();
		rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rl.addRule(RelativeLayout.CENTER_HORIZONTAL); 
	}

	/**
	 * cancel(true) interrupts the task threads: BatteryStatsTask checks isCancelled around its
	 * sleep, and StorageCleanupTask checks it at each pass. Null tasks are skipped.
	 */
	public final void cancelTasks() {
		AsyncTask battery = batteryTask;
		if (battery != null) battery.cancel(true);
		AsyncTask storage = storageTask;
		if (storage != null) storage.cancel(true);
	}
	
	/**
	 * BRIGHTNESS_OVERRIDE_NONE hands screen brightness back to the system setting.
	 */
	public final void hideBlackBox() {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		getWindow().setAttributes(lp);
		blackBox.setVisibility(View.GONE);
	}

	/**
	 * No-op while server is null; otherwise it rebinds the server to the preview's current holder.
	 */
	public final void attachPreview() {
		ServerEndpoint srv = server;
		if (srv != null) {
			preview.getSurfaceView();
			srv.setPreviewHolder(preview.getEffectiveHolder());
		}
	}
	
	/**
	 * Cancelling first means repeated calls, from onCreate and then onStart, leave one task of
	 * each kind. THREAD_POOL_EXECUTOR lets both endless loops run at once instead of queueing on
	 * the serial executor.
	 */
	public final void startTasks() { /* Start tasks */	
		cancelTasks();
		batteryTask = new BatteryStatsTask();
		batteryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		storageTask = new StorageCleanupTask();
		storageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Moves every view of a column by the part of movementOffset that fits between columnMin and
	 * columnMax, and records the new offset. Example for column 1: max 300, offset 280 and a move
	 * of +50 give newOffset 300 and applied 20, and the remaining 30 goes to column 0.
	 */
	public final void scrollColumn(int column, int movementOffset) {
		// Columns 0 and 1 shift y and columns 2 and 3 shift x.
		boolean vertical = (column == 1 || column == 0);
		final List<View> columnItems = columnViews[column];

		int newOffset = columnOffset[column] + movementOffset;
		int applied;
		if (newOffset > columnMax[column]) {
			newOffset = columnMax[column]; 
			applied = newOffset - columnOffset[column];
		} else {
			applied = movementOffset;
		}
		
		if (newOffset < columnMin[column]) {
			newOffset = columnMin[column]; 
			applied = newOffset - columnOffset[column];
		}

		/* Pass the part that did not fit to the opposite column */
		if (movementOffset != applied) { 
			float direction = movementOffset - applied;
			// Columns 1 and 3 hand over when the requested move exceeded what was applied; columns
			// 0 and 2 hand over when it fell short.
			boolean isOppositeSide = (column != 0 && column != 2)
				? movementOffset > applied 
				: movementOffset < applied;
			if (isOppositeSide) {
				// The leftover is passed as a fraction of this column's max; in the example above,
				// 30 / 300 = 0.1.
				customLayout.overscroll(oppositeColumns[column], direction / columnMax[column]);
			}
		}
		columnOffset[column] = newOffset;
		
		for (View i : columnItems) {
			CenteredAbsoluteLayout.LayoutParams lp = (CenteredAbsoluteLayout.LayoutParams)
				i.getLayoutParams();
			
			int previous = vertical ? lp.y : lp.x;
			// applied, not movementOffset, is added, so the views stay in step with the clamped
			// offset.
			int nvo = (previous + applied);
			if (vertical) {
				lp.y = nvo;
			} else {
				lp.x = nvo;
			}
			
			i.setLayoutParams(lp);
		}
	}

	/**
	 * Builds the address caption. When getIp(2) is non-null the lines are labelled IPv4 and IPv6.
	 * An https copy of the URL is added only when an HTTPS public certificate string is set, and
	 * the cloud link is appended when that option is on.
	 */
	public final void updateIpText() {
		String ip = PrefStore.getUrl(1, this);
		String ip4s = ip.replace("http", "https");
		String subnet = PrefStore.getIp(2, this);
		boolean zentarix = PrefStore.getBool(PrefStore.BoolKey.ZentarixEnabled);
		String cert = PrefStore.getString(PrefStore.StringKey.HttpsPublicCert);
		boolean self = !"".equals(cert);
		
		String text = ip;
		if (subnet != null) {
			text = "IPv4: " + ip + (self ? "\nIPv4: " + ip4s : "")
				+ "\nIPv6: " + PrefStore.getUrl(2, this);
		} else if (self) {
			text = ip + "\n" + ip4s;
		}
		
		if (zentarix)
			text = text + "\nhttp://zentarix.com/my";
		
		ipsText.setText(text);
	}

	/**
	 * Builds everything the screen and server need. The order is: settings log and cheats, action
	 * table, server endpoint and dispatcher, sensors, camera thread setup, views and buttons,
	 * preview sizing, script thread and runners, then the web service and background tasks.
	 */
	@Override 
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Stores the application context statically; the virtual sensor tables below read
		// AppContextHolder.context.
		new AppContextHolder().setContext(getApplicationContext());
		AppLog.info(new String[] { tag, "Rolling started" });
		logSettings();
		
		started = true;
		Intent intent = getIntent();
		if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(intent.getAction())) 
			CameraFactory.captureAttachedUsb(intent);
		
		// Cleared here and set true only at the end of stopRolling, so a false value on the next
		// start shows that the last run did not stop through it.
		PrefStore.setBool(PrefStore.BoolKey.StoppedSuccessfully, false);
		
		/* Start logging */
		logger = new AppLog();
		PrefStore.isBeta(this);

		// Optional extras: a single cheat goes through Cheats.run, and each array entry goes
		// through Cheats.runLine, both with argument 2.
		String[] cheats = intent.getStringArrayExtra("cheats");
		String cheat = intent.getStringExtra("cheat");
		if (cheat != null)
			Cheats.run(null, cheat, 2, null);
		if (cheats != null)
			for (String c : cheats)
				Cheats.runLine(c, 2, null);
		
		// Example: at a display density of 2.0, 50 dp becomes 100 px.
		scrollThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
			getResources().getDisplayMetrics());
		
		// Flat array read four values per row in column order: label, description, code, name.
		// Each code equals its row index, and all labelled rows come first, which the actions
		// dialog relies on.
		actionList = OptionTable.create(this, new Object[] { 
				R.string.focus, R.string.focusbtn, 0, "focus",
				R.string.stop, R.string.stopbtn, 1, "stop",
				R.string.run_in_background, R.string.backgroundbtn, 2, "to_background",
				R.string.toggle_led, R.string.ledbtn, 3, "toggle_led", 
				R.string.fade, R.string.fadebtn, 4, "fade",
				R.string.share_ip, null, 5, "share_ip",
				R.string.copy_ip_to_clipboard, null, 6, "copyip",
				R.string.disguise, R.string.disguisebtn, 7, "disguise",
				R.string.video_preview, R.string.video_preview_desc, 8, "toggle_preview", 
				null, null, 9, "take_photo",
				null, null, 10, "take_photo_af",
				null, null, 11, "record_video",
				null, null, 12, "record_video_circular",
				null, null, 13, "record_video_stop",
		}, new Column[] { actionLabelKeyHolder, actionDescKeyHolder, actionCodeKeyHolder, actionNameKeyHolder });
		
		customInterface = PrefStore.getBool(PrefStore.BoolKey.UseCustomInterface) &&
			PrefStore.isPro();

		/* Create components */
		server = new ServerEndpoint(this);
		endpointRouter = new ServerEventDispatcher(this);
		
		InactivityMonitor.start(0);
		AppLog.state("overlay_perm", PermissionsConfiguration.isDrawOverlayAllowed(this));
		// An unwritable storage root only shows a toast that video recording is disabled; startup
		// continues.
		boolean s = server.storage.root.canWrite();
		AppLog.state("storage_perm", s);
		if (!s) Toast.makeText(this, R.string.video_recording_disabled, Toast.LENGTH_LONG).show();
		
		uiHandler = new Handler();
		setResult(RESULT_OK);

		// With the Awake preference the window may show above the lock screen.
		if (PrefStore.getBool(PrefStore.BoolKey.Awake)) getWindow()
			.setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, 
					  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// Rebuilds SensorReader.sensors under its lock. Hardware sensors are keyed by type. The
		// motion and sound groups are added only when those detectors are enabled, but the battery
		// group always is.
		if (PrefStore.getBool(PrefStore.BoolKey.EnableSensors)) {
			SensorReader.reset();
			synchronized (SensorReader.lock) {
				// The preference is in seconds; for example 60 gives 60000 ms.
				SensorReader.retentionMs = PrefStore.getInt(PrefStore.IntKey.SensorRetention) * 1000;
				List disabled = PrefStore.getDisabledSensors();
				SensorReader.sensors = new HashMap<>();
				/* Hardware sensors that are supported and not turned off */
				for (Sensor sensor : SensorReader.availableSensors) {
					Integer type = sensor.getType();
					if (SensorReader.supportedTypes.contains(type) && !disabled.contains(type)) {
						SensorReader.HardwareSensor hardware = new SensorReader.HardwareSensor(sensor);
						SensorReader.sensors.put(type, hardware);
					}
				}
				if (PrefStore.getBool(PrefStore.BoolKey.MotionDetect)) {
					// Each row holds an enabling preference, a sensor id, a name and a unit.
					SensorReader.addVirtual(OptionTable.create(AppContextHolder.context,
						new Object[] { PrefStore.BoolKey.EnableMotionSensor, 1000, "motion", "",
							PrefStore.BoolKey.EnableMotionEventSensor, 1001, "motion_event", "",
							PrefStore.BoolKey.EnableMotionTimeoutSensor, 1002, "motion_active", "" },
						SensorReader.virtualColumns));
				}
				SensorReader.addVirtual(OptionTable.create(AppContextHolder.context,
					new Object[] { PrefStore.BoolKey.EnableBatteryVoltageSensor, 1003, "battery_voltage", "V",
						PrefStore.BoolKey.EnableBatteryPercentSensor, 1004, "battery_level", "%",
						PrefStore.BoolKey.EnableBatteryTemperatureSensor, 1005, "battery_temp", "\u2103",
						PrefStore.BoolKey.EnableBatteryChargingSensor, 1009, "battery_charging", "Connected" },
					SensorReader.virtualColumns));
				if (PrefStore.getBool(PrefStore.BoolKey.AdetDetect)) {
					SensorReader.addVirtual(OptionTable.create(AppContextHolder.context,
						new Object[] { PrefStore.BoolKey.EnableAudioSensor, 1006, "sound", "dB",
							PrefStore.BoolKey.EnableAudioEventSensor, 1007, "sound_event", "",
							PrefStore.BoolKey.EnableAudioTimeoutSensor, 1008, "sound_timeout", "" },
						SensorReader.virtualColumns));
				}
				/* Virtual sensors are registered with ids starting at 1000 */
				for (int i = 0; i < SensorReader.virtualSensors.length; i++) {
					if (SensorReader.virtualSensors[i] != null) {
						SensorReader.sensors.put(i + 1000, SensorReader.virtualSensors[i]);
						SensorReader.VirtualSensor virtual = SensorReader.virtualSensors[i];
						// Each virtual sensor starts with a reading of 0 stamped with the current
						// time.
						virtual.values[0] = 0.0F;
						virtual.push(System.currentTimeMillis(), virtual.values);
					}
				}
			}
		}

		/* Start working */
		running = true;
		server.stopCapture();
		Interop.registerEndpoint(server);
		Interop.registerEndpoint(endpointRouter);
		
		// A CameraThread is created only when the server has none. Either way it gets a new
		// Handler on this thread, and the static pending flags are cleared before code 13 is sent.
		if (server.camera == null) server.camera 
			= new CameraThread(server.context);
		CameraThread camera = server.camera;
		camera.handler = new Handler(camera.callback);
		CameraThread.pendingFocus = false;
		CameraThread.pendingPhoto = false;
		CameraThread.pendingVideo = false;
		CameraThread.videoPreviewActive = false;

		server.camera.send(13, null);

		instance = this;
		setContentView(R.layout.rolling);
		rootLayout = (RelativeLayout) findViewById(R.id.rolling_layout); 
		// Invoked reflectively; any failure, such as the method being absent, is only printed.
		try {
			View.class.getMethod("setSystemUiVisibility", int.class)
				.invoke(rootLayout, View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		ActivityHelper.log("Start Rolling");
		blackBox = (TextView) findViewById(R.id.blackBox);
		disguiseLayout = (LinearLayout)findViewById(R.id.disguise);
		connectionsText = (TextView)findViewById(R.id.connectionsTV);
		ipsText = (TextView)findViewById(R.id.ipsTV);
		final Button actionsBtn = (Button) findViewById(R.id.actionsBtn),
			 helpBtn = (Button) findViewById(R.id.helpBtn),
			 moreBtn = (Button) findViewById(R.id.moreBtn);
		
		// The custom interface hides the stock captions and buttons and lays a full-size
		// CenteredAbsoluteLayout over the root, driven by touchHandler.
		if (customInterface) {
			connectionsText.setVisibility(View.GONE);
			ipsText.setVisibility(View.GONE);
			actionsBtn.setVisibility(View.GONE);
			helpBtn.setVisibility(View.GONE);
			moreBtn.setVisibility(View.GONE);
			
			customLayout = new CenteredAbsoluteLayout(this);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			rootLayout.addView(customLayout, lp);
			customLayout.setLayoutParams(lp);
			customLayout.setOnTouchListener(touchHandler);
		}

		/* Apply additional intent params */

		String caption = intent.getStringExtra("caption1"),
				caption2 = intent.getStringExtra("caption2");
		// hidebtn1 and caption1 apply to the help button; hidebtn2 and caption2 apply to the
		// actions button.
		boolean hidehelp = intent.getBooleanExtra("hidebtn1", false),
				hideActions = intent.getBooleanExtra("hidebtn2", false);

		firstIntent = intent.getParcelableExtra("intent1");
		secondIntent = intent.getParcelableExtra("intent2");
		returnIntent = intent.getParcelableExtra("returnto");
		
		updateIpText();

		blackBox.setClickable(true);
		blackBox.setOnClickListener(new View.OnClickListener() { @Override public final void onClick(View v) {
			hideBlackBox();
		}});

		if (caption2 != null) actionsBtn.setText(caption2);
		if (hideActions) actionsBtn.setVisibility(View.GONE);
		// Unless intent2 was supplied, lists the labelled actionList rows. A row without a
		// description runs at once, a row with one is confirmed first, and row 7, the disguise,
		// asks for the page address.
		actionsBtn.setOnClickListener(new View.OnClickListener() { @Override public final void onClick(View v) {
			if (secondIntent != null) {
				startActivity(secondIntent);
				return;
			}
			/* Generate list of actions that have a title */
			OptionTable table = actionList;
			// Copies whole rows, columns values per row, of the labelled entries into a new table
			// with the same keys.
			List<Object> lst = new ArrayList<Object>();
			for (int i = 0; i < table.size(); i++)
				if (table.get(i, actionLabelKeyHolder) != null)
					for (int k = 0; k < table.columns; k++)
						lst.add(table.values[table.columns * i + k]);
			OptionTable opt = OptionTable.create(table.context, 
				lst.toArray(), table.keys);
			
			new AlertDialog.Builder(Rolling.this)
				.setTitle(R.string.actions)
				.setItems(opt.getTextArray(actionLabelKeyHolder), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// which is a position in the filtered list but is read from actionList;
						// they match because every labelled row comes before the unlabelled ones.
						final int text = (Integer)actionList.get(which, actionCodeKeyHolder);
						
						DialogInterface.OnClickListener proceed = new RollingDialogClickListener(Rolling.this, text);
						
						// pos is the row whose code is text, and because codes equal rows it is
						// the same as which here.
						int pos = actionList.indexOf(text, actionCodeKeyHolder);
						// The positive button hands the edited page address and the action code to
						// DisguisePageDialogListener.
						if (pos == 7) { 
							EditText translator = new EditText(Rolling.this);
							translator.setText(PrefStore.getString(PrefStore.StringKey.DisguisePage));
							String lbl = actionList.getText(pos, actionLabelKeyHolder);
							String msg = actionList.getText(pos, actionDescKeyHolder);
							new AlertDialog.Builder(Rolling.this)
								.setMessage(msg)
								.setTitle(lbl)
								.setView(translator)
								.setPositiveButton(R.string.ok, new DisguisePageDialogListener(
									Rolling.this, translator, text))
								.setNegativeButton(R.string.cancel, new IgnoreClickListener()).create().show();
						} else if (pos == -1 || actionList
								.get(pos, actionDescKeyHolder) == null) {
							runAction(text);
						} else {
							String lbl = actionList.getText(pos, actionLabelKeyHolder),
								msg = actionList.getText(pos, actionDescKeyHolder);
							new AlertDialog.Builder(Rolling.this)
								.setTitle(lbl)
								.setMessage(msg)
								.setPositiveButton(R.string.ok_i_get_it, proceed).create().show();
						}
					}
				})
				.create().show();
		}});
		if (caption != null) helpBtn.setText(caption);
		if (hidehelp) helpBtn.setVisibility(View.GONE);
		helpBtn.setOnClickListener(helpListener);

		moreBtn.setOnClickListener(moreListener);

		/* Initialize preview */
		overlay = (CamOverlay) findViewById(R.id.previewOverlay);
		preview = (CamPreview) findViewById(R.id.previewSurf);
		preview.setParent(this);
		// Posted so the preview's laid-out size is known. The view box shrinks to the video's
		// aspect: for example, 1280x720 video in a 1000x800 view has ratio 1.78, which exceeds
		// 1.25, so h = 1000 / 1.78 ≈ 562.
		preview.post(new Runnable() { @Override public final void run() {
			Dimensions d = PrefStore.getResolution(PrefStore.StreamKind.Video);
			if (d.width > 0 && d.height > 0) {
				int w = preview.getWidth(),
				h = preview.getHeight();
	
				/* Fit the video aspect ratio into the view */
				double ratio = d.width / (double) d.height;
				if (w / (double) h > ratio) {
					w = (int) (h * ratio);
				} else {
					h = (int) (w / ratio);
				}

				ViewGroup.LayoutParams lp = preview.getLayoutParams();
				lp.width = w;
				lp.height = h;
				preview.setLayoutParams(lp);

				/* Scale the overlay as well */
				lp = overlay.getLayoutParams();
				lp.width = w; lp.height = h;
				overlay.setLayoutParams(lp);
				overlay.targetWidth = w;
			}
		} });

		CameraFactory.attach(this);

		/* Start HTTP server as a foreground service */
		serviceIntent = serviceIntent
			.setClass(this, WebServer.class)
			.putExtra("intent", getIntent());
		
		ActivityHelper.log("UI OK");
		
		if (PrefStore.getInt(PrefStore.IntKey.AudioMode) == 2) 
			((ImageView)findViewById(R.id.imgMic)).setVisibility(View.VISIBLE);

		server.camera.send(16, this);
		
		// getScriptHandler later builds its handler on this thread's looper.
		scriptThread = new HandlerThread("scriptHandler");
		scriptThread.start();
		
		// Resets the shared plugin stream to empty under its lock, and the buffer wraps that empty
		// content.
		synchronized (WebPluginBuffer.lock) {
			WebPluginBuffer.stream = new ByteArrayOutputStream(0);
			WebPluginBuffer.buffer = ByteBuffer.wrap(WebPluginBuffer.stream.toByteArray());
		}
		
		scriptList = new ArrayList<ScriptRunner>();
		// Only plugins reporting isEnabled get a ScriptRunner.
		for (ScriptPlugin pc : (List<ScriptPlugin>) AppUtils.installBundledPlugins(this)) 
			if (pc.isEnabled()) 
				scriptList.add(new ScriptRunner(this, pc));
		
		boolean serviceCreated;
		// WebServer.isRunning is read under its lock, so the service is not started twice when the
		// activity is recreated.
		synchronized (WebServer.lock) { serviceCreated = WebServer.isRunning; }
		
		// From API 26 startForegroundService is used to start the service; the log records the
		// returned component.
		if (serviceCreated)
			ActivityHelper.log("Service already started; not starting again");
		else ActivityHelper.log("Service started", String.valueOf(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
					startForegroundService(serviceIntent) : startService(serviceIntent)));
		
		startTasks();
		
		if (PrefStore.getBool(PrefStore.BoolKey.ZentarixEnabled))
			server.setSetting(CameraControl.Mode.ZentarixActive, "on");
	}

	/**
	 * stopRolling does nothing when the activity was already stopped; the endpoints are
	 * unregistered from Interop only after it has run.
	 */
	@Override
	public final void onDestroy() {
		super.onDestroy();
		instance = null;
		stopRolling();
		Interop.unregisterEndpoint(server);
		Interop.unregisterEndpoint(endpointRouter);
	}

	/**
	 * Back first walks the disguise WebView's history, then closes the disguise, and only with no
	 * disguise showing stops the app through action 1. Search runs focus (action 0) but still
	 * returns false.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			LinearLayout dl = (LinearLayout)
				findViewById(R.id.disguise);
			if (dl.getVisibility() == View.VISIBLE 
				&& webView != null) {
				if (webView.canGoBack()) {
					webView.goBack(); return true;
				}
				dl.removeAllViewsInLayout();
				dl.setVisibility(View.GONE); 
				webView = null; return true;
			}
			runAction(1);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH)
			runAction(0);
		return false;
	}

	/**
	 * A USB camera attached while the activity exists reopens the camera with restartOnUsb and
	 * rebinds the preview surface.
	 */
	@Override
	public final void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(intent.getAction())) {
			CameraFactory.captureAttachedUsb(intent);
			server.reopenCamera(restartOnUsb);
			server.setPreviewHolder(preview.getEffectiveHolder());
		}
	}
	
	/**
	 * There are three cases. If finishing or not running, the activity finishes. With overlay
	 * permission, the web plugin is paused and the preview frame is dropped while the server keeps
	 * running. Without permission, it finishes with a toast, but only while the screen is on.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		if (isFinishing() || !running) finish();
		else if (PermissionsConfiguration.isDrawOverlayAllowed(this)) {
			if (WebPluginBuffer.instance != null) {
				final Handler h = WebPluginBuffer.handler;
				if (h != null) h.post(new PauseRunnable(true));
			}
			if (previewFrameHolder != null) {
				rootLayout.removeView(previewFrameHolder);
				previewFrameHolder = null;
			}
		} else {
			PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
			if (pm.isScreenOn()) {
				Toast.makeText(this, R.string.no_permission_to_run_in_background, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	
	/**
	 * Resumes the web plugin and, when frames are enabled and the app is not pro, adds a
	 * PreviewFrame 320 dp wide at the top centre.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		if (WebPluginBuffer.instance != null) {
			final Handler h = WebPluginBuffer.handler;
			if (h != null) h.post(new PauseRunnable(false));
		}
		if (previewFrameHolder == null 
				&& rootLayout != null && !PrefStore.isPro()) {
			previewFrameHolder = AppContextHolder.isFrameEnabled() ? 
				new PreviewFrame(this) : null;
			if (previewFrameHolder != null) {
				Resources resources = getResources();
				if (resources != null) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 320.0F,
							resources.getDisplayMetrics())),
						ViewGroup.LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					previewFrameHolder.setId(42);
					previewFrameHolder.setLayoutParams(params);
					rootLayout.addView(previewFrameHolder, params);
				}
			}
		}
	}

	/**
	 * Skipped once running is false, for example after stopRolling. Otherwise receivers and tasks
	 * restart and the preview leaves background mode.
	 */
	@Override
	public final void onStart() {
		super.onStart();
		if (!running)
			return;
		registerReceivers();
		preview.setBackground(false);
	}
	
	/**
	 * With AlwaysOnTop, leaving the screen while running brings this activity straight back
	 * through REORDER_TO_FRONT.
	 */
	@Override
	public final void onStop() {  
		super.onStop(); 
		unregisterReceiver(connectivityReceiver);
		
		if (!running) return;
		preview.setBackground(true);

		/* Restart Rolling */
		if (PrefStore.getBool(PrefStore.BoolKey.AlwaysOnTop) && running) 
			startActivity(new Intent().setAction(Intent.ACTION_MAIN).
				setClass(this, Rolling.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	/**
	 * Polls every 2 s until cancelled. It reports idle changes, reads the native client counts,
	 * feeds battery readings to the virtual sensors and the native layer, and publishes the counts
	 * plus an active flag to the UI thread.
	 */
	public final class BatteryStatsTask extends AsyncTask {
		public boolean batteryPercentEnabled = false;
		public boolean batteryVoltageEnabled = false;
		public boolean batteryTempEnabled = false;
		public boolean batteryChargingEnabled = false;
		public boolean batteryApiAvailable = false;
		public boolean lastIdle = false;

		/**
		 * Each battery sensor is fed only if its preference is on and the API level check passes.
		 */
		public BatteryStatsTask() {
			batteryApiAvailable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
			batteryPercentEnabled = PrefStore.getBool(PrefStore.BoolKey.EnableBatteryPercentSensor) && batteryApiAvailable;
			batteryVoltageEnabled = PrefStore.getBool(PrefStore.BoolKey.EnableBatteryVoltageSensor) && batteryApiAvailable;
			batteryTempEnabled = PrefStore.getBool(PrefStore.BoolKey.EnableBatteryTemperatureSensor) && batteryApiAvailable;
			batteryChargingEnabled = PrefStore.getBool(PrefStore.BoolKey.EnableBatteryChargingSensor) && batteryApiAvailable;
		}

		/**
		 * Cancellation is checked before and after the sleep. cancel(true) interrupts the sleep,
		 * which lands in the catch and then exits at the second check.
		 */
		@Override
		public final Object doInBackground(Object[] unused) {
			final Integer[] values = new Integer[3];
			final byte[] a = new byte[8];
			final IntentFilter br = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
			
			while (true) {
				if (isCancelled()) return null;
				/* Sleep a bit */
				try { Thread.sleep(2000L); 
				} catch (InterruptedException ie) {
					ie.printStackTrace(); }
				if (isCancelled()) break;
				
				boolean idle = InactivityMonitor.isInactive();
				if (lastIdle != idle) {
					// Only transitions are reported, so TaskerReceiver hears once per change of
					// idle state.
					TaskerReceiver.notifyState(0, idle);
					lastIdle = idle;
				}
				
				// values holds [0] video clients, [1] audio clients, and [2] 1 when active or 0
				// when idle.
				values[2] = idle ? 0 : 1;
				// The native call fills 8 bytes: two ints in native byte order, the video count
				// and then the audio count.
				Interop.getClientCount(a, 8);
				ByteBuffer bb = ByteBuffer
					.wrap(a).order(ByteOrder.nativeOrder());
				values[0] = bb.getInt();
				values[1] = bb.getInt();
				
				if (batteryApiAvailable) { 
					Intent intent = null;
					try { 
						// Registering a null receiver for the sticky ACTION_BATTERY_CHANGED
						// returns the last battery intent without subscribing.
						intent = registerReceiver(null, br);
					} catch (IllegalArgumentException iae) { }

					int plugged0, level0, scale0, temp0, voltage0;
					if (intent != null) {
						plugged0 = intent
							.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
						level0   = intent
							.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
						scale0   = intent
							.getIntExtra(BatteryManager.EXTRA_SCALE, 1);
						temp0    = intent
							.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -9999);
						voltage0 = intent
							.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0); 
						ServerEndpoint.batteryPlugged.set(plugged0);
						ServerEndpoint.batteryLevel.set(level0);
						ServerEndpoint.batteryScale.set(scale0);
						ServerEndpoint.batteryTemperature.set(temp0);
						ServerEndpoint.batteryVoltage.set(voltage0);
					} else {
						// Without an intent the readings become 5000 mV, level 100 of scale 1,
						// unplugged, and temperature -9999, which the temperature sensor skips.
						// The ServerEndpoint values keep what they held.
						voltage0 = 5000;
						level0 = 100;
						plugged0 = 0;
						scale0 = 1;
						temp0 = -9999;
					}
					boolean chargingFixed = plugged0 == BatteryManager.BATTERY_PLUGGED_AC
							|| plugged0 == BatteryManager.BATTERY_PLUGGED_USB
							|| plugged0 == BatteryManager.BATTERY_PLUGGED_WIRELESS; 
					// A zero scale is replaced by 1 to keep the divisions defined. Example: level
					// 45 with scale 100 gives 45.0 %.
					if (scale0 == 0) scale0 = 1; 
					if (batteryPercentEnabled)
						SensorReader.update(1004, level0 * 100.0F / scale0);
					// Millivolts become volts (4200 → 4.2), and temperature in tenths of a degree
					// becomes degrees (315 → 31.5).
					if (batteryVoltageEnabled)
						SensorReader.update(1003, voltage0 / 1000.0F);
					if (batteryTempEnabled && temp0 != -9999)
						SensorReader.update(1005, temp0 / 10.0F);
					if (batteryChargingEnabled)
						SensorReader.update(1009, chargingFixed ? 10.0F : 0.0F);
					// Integer percent: for example 45 * 100 / 100 = 45, with 1 while charging.
					Interop.batteryPercent
						(level0 * 100 / scale0, chargingFixed ? 1 : 0);
					
					if (server.camera != null) Interop.restartVideosIfNeeded();
				}

				boolean changed;
				synchronized (lock) {
					changed = videoClients != values[0] || audioClients != values[1];
					videoClients = values[0];
					audioClients = values[1];
				}
				// New counts reach the custom interface's captions as a camera change does, once
				// its layout is built.
				if (changed && server.camera.listener != null)
					notifyVideo.onSettingsChanged(server.camera.parameters, null);
				
				// Motion and sound alert timeouts are checked on every tick.
				SensorAlerts.checkTimeout(SensorAlerts.motionSensor);
				SensorAlerts.checkTimeout(SensorAlerts.audioSensor);

				publishProgress(new Integer[][] { values });
			}
			
			return null;
		}
		
		/**
		 * Runs on the UI thread. Once running is false it cancels both tasks instead of updating
		 * views; otherwise it fills $VC and $AC in the connections caption and marks the preview
		 * active unless idle.
		 */
		@Override
		public final void onProgressUpdate(Object[] values_) {
			Integer[][] values = (Integer[][])values_;
			super.onProgressUpdate(values);
			if (!running) cancelTasks();
			else {
				Integer[] counts = values[0];
				if (connectionsText != null) { 
					connectionsText.setText(getString(R.string.conn_template)
						.replace("$VC", Integer.toString(counts[0].intValue()))
						.replace("$AC", Integer.toString(counts[1].intValue())));
				}
				
				boolean active = counts[2].intValue() == 1;
				if (preview != null && running)
					preview.setCameraActive(active);	
			}
		}
	}

	/**
	 * Runs only when a storage endpoint is registered. Each pass, 15 s apart, deletes the oldest
	 * eligible files while free space is below the reserve. Thumbnail rows are maintained on
	 * passes 0, 50, 100 and so on.
	 */
	public static final class StorageCleanupTask extends AsyncTask {
		@Override
		public final Object doInBackground(Object[] unused) {
			StorageEndpoint endpoint = (StorageEndpoint) Interop.getEndpoint(EndpointKind.Storage);
			if (endpoint != null) {
				endpoint.useFobStrategy = false;
				endpoint.fobBudget = 72057594037927935L;
				long pass = 0L;
				while (!isCancelled()) {
					/* Remove the oldest files until enough space is free */
					while (true) {
						try {
							// The reserve is in megabytes; for example 500 becomes 524288000
							// bytes.
							long keep = endpoint.reserveMb.value() * 1024L * 1024L;
							long free = endpoint.getFreeSpace();
							boolean low = free < keep;
							// Free space still low and unchanged since the last check means the
							// previous delete freed nothing measurable, so the loop stops rather
							// than deleting more.
							if (low && endpoint.lastFreeSpace == free) {
								Log.i("StorageIf", "Free space not updated, cowardly refusing remove files");
								break;
							}
							endpoint.lastFreeSpace = free;
							Log.i("StorageIf", "Free space: " + Long.toString(free) + ", keeping "
								+ Long.toString(keep) + " free");
							if (!low) {
								break;
							}
							if (endpoint.useFobStrategy) {
								Log.i("StorageIf", "Using fob strategy");
							}
							JSONArray files = endpoint.listFiles();
							long oldest = Long.MAX_VALUE;
							JSONObject victim = null;
							for (int i = 0; i < files.length(); i++) {
								JSONObject file = files.getJSONObject(i);
								String path = file.getString("path");
								String name = file.getString("name");
								// Files with an empty path, under /scripts, /.thumbs or /photo, or
								// with a name containing ! are never candidates; among the rest
								// the smallest mtime is chosen.
								if (!"".equals(path) && !path.startsWith("/scripts")
										&& !path.startsWith("/.thumbs") && !path.startsWith("/photo")
										&& !name.contains("!")) {
									long mtime = Long.parseLong(file.getString("mtime"));
									if (mtime < oldest) {
										victim = file;
										oldest = mtime;
									}
								}
							}
							if (victim == null) {
								Log.i("StorageIf", "Too much space is used, but nothing can be removed");
								break;
							}
							if (endpoint.useFobStrategy) {
								String size = victim.getString("size");
								long bytes;
								if (size != null) {
									try {
										bytes = Long.parseLong(size);
									} catch (Exception e) {
										bytes = 0L;
									}
								} else {
									bytes = 0L;
								}
								Log.i("StorageIf", "Removed fob with sz " + size);
								endpoint.fobBudget += bytes;
							}
							// The thumbnail is removed before the file itself.
							String target = victim.getString("path") + "/" + victim.getString("name");
							endpoint.removeThumbnail(target);
							endpoint.delete(target);
							Log.i("StorageIf", "Removed " + target);
						} catch (FileNotFoundException | JSONException e) {
							Log.e("StorageIf", "Cannot analyze free space", e);
							e.printStackTrace();
							break;
						}
					}
					/* Update thumbnail bookkeeping every 50th pass */
					if (pass % 50L == 0L) {
						JSONArray files = endpoint.listFiles();
						SQLiteDatabase database = endpoint.openThumbDb(true);
						if (database != null) {
							int start = 0;
							thumbs: while (true) {
								if (start < files.length()) {
									// Keys are bound in batches of up to 900 so one statement
									// stays within SQLite's limit on bound parameters.
									int min = Math.min(files.length() - start, 900);
									String[] keys = new String[min];
									for (int k = 0; k < min; k++) {
										try {
											JSONObject file = files.getJSONObject(start + k);
											keys[k] = endpoint.thumbKey(file.getString("path") + "/"
												+ file.getString("name"));
										} catch (JSONException e) {
											e.printStackTrace();
											AppLog.error(e);
											// A bad entry closes the database and leaves the loop,
											// skipping the two final updates.
											database.close();
											break thumbs;
										}
									}
									if (min != 0) {
										// Builds one placeholder per key; for min 3 the text is
										// "(?,?,?)".
										StringBuilder placeholders = new StringBuilder("(");
										for (int k = 1; k < min; k++) {
											placeholders.append("?,");
										}
										placeholders.append("?");
										// Files present now get last_seen set to today and
										// first_missing cleared; rows already marked seen today
										// are left alone.
										database.execSQL("UPDATE thumbs SET last_seen = DATE('now', 'start of day'), first_missing = NULL  WHERE (first_missing NOTNULL  OR last_seen <= DATE('now', 'start of day', '-1 days')) AND path IN "
											+ placeholders.append(")").toString() + ";", keys);
										start += min;
										continue;
									}
								}
								// After all batches, rows unseen for more than 3 days get
								// first_missing set to today, and rows missing for 7 days or more
								// are deleted.
								database.execSQL("UPDATE thumbs SET first_missing = DATE('now', 'start of day') WHERE first_missing ISNULL AND last_seen < DATE('now', 'start of day', '-3 days');");
								database.execSQL("DELETE FROM thumbs WHERE first_missing NOTNULL  AND first_missing <= DATE('now', 'start of day', '-7 days');");
								database.close();
								break;
							}
						}
					}
					pass += 1L;
					try {
						Thread.sleep(15000L);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
	}

	/**
	 * Ties a seek bar to a camera setting through currentValue.
	 */
	public abstract class SeekBarBinding implements ModeChangeListener<CameraSettings> {
		public int currentValue;
		public boolean userDragging = false;
		public SeekBar seekBar;

		public SeekBarBinding(SeekBar seekBar) {
			this.seekBar = seekBar;
		}
		
		/**
		 * Moves the bar to currentValue unless userDragging is set, so a camera update does not
		 * override an active drag.
		 */
		@Override
		public final void apply() {
			if (!userDragging) {
				int progress = seekBar.getProgress();
				if (progress != currentValue) 
					seekBar.setProgress(currentValue);
			}
		}
	}

	/**
	 * Animates a column's offset by feeding scrollColumn, on each frame, the gap between the
	 * interpolated value and the current offset, so clamping and overscroll behave as in a drag.
	 */
	public final class ColumnAnimation extends Animation {
		public float fromValue;
		public float toValue;
		public int column;
		
		/**
		 * Example: animating from 160 to 300 lasts 140 / 0.5 = 280 ms.
		 */
		public ColumnAnimation(int column, float from, float to) { 
			fromValue = from;
			toValue = to;
			this.column = column;
			setInterpolator(new DecelerateInterpolator());
			/* Duration grows with the distance: 0.5 px per millisecond */
			setDuration((long)(Math.abs(toValue - fromValue) / 0.5f));
		}
		
		@Override
		public final void applyTransformation(float it, Transformation t) {
			super.applyTransformation(it, t);
			// imd is this frame's target offset; at it = 1 it equals toValue, subject to the
			// column's limits.
			float imd = (toValue - fromValue) * it + fromValue;
			scrollColumn(column, (int)imd - columnOffset[column]);
		}
	}
}
