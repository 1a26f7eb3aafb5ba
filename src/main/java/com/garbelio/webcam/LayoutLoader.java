/*
 * Builds the custom control overlay from the stored CustomInterface layout string and wires each
 * widget to camera and app state. run() reads the token stream as name and body pairs, creates a
 * widget for each name through AppUtils, places it at its x/y in customLayout, and fills Rolling's
 * shared listeners list and its four drawer lists. It then works out each drawer's offset and
 * reach from the positions of its widgets. Only after that does it hook the server's camera
 * listener and state callback to Rolling.
 */
package com.garbelio.webcam;

import android.view.View;
import android.widget.TextView;

import com.garbelio.uied.VerticalSeekBar;
import com.garbelio.uied.dragdrop.CenteredAbsoluteLayout;
import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.CameraSettings;

import controls.ControlButton;
import actions.ActionCodec;
import actions.ActionSpec;
import options.OptionTable;
import serial.Loadable;
import serial.Tokenizer;
import app.settings.listeners.AppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes its results straight into fields of the given Rolling, replacing any listeners and drawer
 * lists built before.
 */
public final class LayoutLoader implements Runnable {
	public final Rolling rolling;
	
	public LayoutLoader(Rolling rolling) {
		this.rolling = rolling;
	}

	@Override
	public final void run() {
		// getWidth and getHeight return 0 until the layout has been laid out, so running earlier
		// would put the default position at 0,0.
		rolling.centerX = rolling.customLayout.getWidth() / 2;
		rolling.centerY = rolling.customLayout.getHeight() / 2;
		
		rolling.listeners = new ArrayList<>();
		// Drawer lists are indexed 0 bottom, 1 top, 2 right, 3 left, matching both the drawer
		// switch and the distance loop below.
		rolling.columnViews = new ArrayList[4];
		for (int i = 0; i < rolling.columnViews.length; ++i) { 
			rolling.columnViews[i] = new ArrayList<View>(); 
		}
		Tokenizer scanner = Tokenizer.of(
				PrefStore.getString(PrefStore.StringKey.CustomInterface)
		);
		while (true) {
			scanner.next();
			// token type 3 marks the end of the layout definition
			if (scanner.type == 3) break;
			String viewName = scanner.getName();
			scanner.next();
			// The second token is the widget's option body; x and y default to the layout centre,
			// so a widget with no position lands in the middle.
			final ActionSpec opts = ActionSpec.of(ActionCodec.decode(scanner.getBody()));
			final int x = opts.getInt("x", rolling.centerX);
			final int y = opts.getInt("y", rolling.centerY);
			
			// A null widget skips all further setup, so its options are read and then dropped.
			final View view = AppUtils.createWidgetForType(rolling, viewName, true);
			if (view != null)
				{ 
			view.setSoundEffectsEnabled(false);
			view.setVisibility(View.VISIBLE); 
			CenteredAbsoluteLayout.LayoutParams layout = new CenteredAbsoluteLayout.LayoutParams(0, 0,
					x, y);
			view.setLayoutParams(layout);
			rolling.customLayout.addView(view, layout);
			
			// Every non-null widget must implement Loadable, or this cast throws and stops the
			// rest of the layout from loading.
			final Loadable wc = (Loadable) view;
			wc.load(opts);
			// A drawer value other than the four names puts the widget in no drawer.
			String drawer = opts.getString("drawer", "none");
			if (drawer.equals("top")) {
				rolling.columnViews[1].add(view);
			} else if (drawer.equals("left")) {
				rolling.columnViews[3].add(view);
			} else if (drawer.equals("bottom")) {
				rolling.columnViews[0].add(view);
			} else if (drawer.equals("right")) {
				rolling.columnViews[2].add(view);				
			}
			final String action = opts.getString(
					"action",
					""
			);
			
			if (view instanceof TextView) {
				final TextView textView = (TextView) view;
				String text = opts.getString(
						"caption",
						""
				);
				// A caption containing a %( placeholder is handed to a TemplateTextBinder kept in
				// listeners, instead of being set once here.
				if (!text.contains("%(")) {
					textView.setText(text);
				} else {
					rolling.listeners.add(
							new TemplateTextBinder(rolling, 
									rolling, 
									text, 
									textView
							));
				}
			}

			if (view instanceof VerticalSeekBar) {
				final VerticalSeekBar vskb = (VerticalSeekBar) view;
				// Only range-type camera controls are wired up; any other seek bar gets neither a
				// change listener nor a click listener.
				if (action.equals("camera_action")) {
					String controlType = opts.getString("camera_action",
							"range");
					if (controlType.equals("range")) {
						String camSetting = opts.getString("cam_setting",
								"");
						int index = rolling.settingsActions.indexOf(
								camSetting, CameraSettings.nameColumn);
						// A cam_setting name not found in settingsActions hides the bar.
						if (index < 0) {
							vskb.setVisibility(View.GONE);
						} else {
							final CameraControl.Mode listeningMode = (CameraControl.Mode) rolling.settingsActions
									.get(index, CameraSettings.modeColumn);
							if (index != -1) {
								final OptionTable range = (OptionTable) rolling.settingsActions
										.get(index, CameraSettings.valuesColumn);
								if (range != null) {
									final SeekBarValueBinder sbvb = 
											new SeekBarValueBinder(rolling,
											vskb, listeningMode, rolling);
									// Seek positions map one to one onto option indices: a 5-entry
									// range gives max 4, so positions 0 to 4.
									vskb.setMax(range.size() - 1);
									final SeekBarChangeHandler camCl;
									camCl = new SeekBarChangeHandler(rolling,
											vskb, range, listeningMode, sbvb);
									vskb.setOnVSeekBarChangeListener(camCl);

									rolling.listeners.add(sbvb);
								}
							}
						}
					}
				}
			} else {
				// Every widget that is not a seek bar gets a click listener built from its
				// options, even when action is empty.
				View.OnClickListener listener = 
						rolling.createActionListener(rolling, opts);
				view.setOnClickListener(listener);
			}

			if (view instanceof ControlButton) {
				final ControlButton vwcb = (ControlButton) view;
				// A btn_type of focus or rec adds a binder to listeners; any other value adds
				// none.
				if ("focus".equals(opts.getString("btn_type", ""))) {
					rolling.listeners.add(new FocusingBinder(vwcb));
				} else if ("rec".equals(opts.getString("btn_type", ""))) {
						rolling.listeners.add(new RecordButtonBinding(vwcb));
				}
			}
			}
		}

		// measure how far each drawer's widgets reach into the layout
		int width = rolling.customLayout.getWidth();
		int height = rolling.customLayout.getHeight();
		for (int i = 0; i < 4; ++i) {
			List<View> rows = rolling.columnViews[i];
			// A drawer with no widgets keeps -999999 as its max.
			int maxDrawer = -999999;
			for (View view : rows) {
				int distance = 0;
				CenteredAbsoluteLayout.LayoutParams vlp = 
						(CenteredAbsoluteLayout.LayoutParams)
						view.getLayoutParams();
				// Top and left distances are measured from the top or left edge, bottom and right
				// from the far edge, using the widget's centre coordinate and half its size.
				if (i == 1) {
					distance = vlp.y + vlp.height / 2;
				} else if (i == 0) {
					distance = height - vlp.y + vlp.height / 2;
				} else if (i == 3) {
					distance = vlp.x + vlp.width / 2;					
				} else if (i == 2) {
					distance = width - vlp.x + vlp.width / 2;
				}
				if (distance > maxDrawer) maxDrawer = distance;
			}
			// Top and left drawers start offset by their full reach, while bottom and right start
			// at 0; columnMin is 0 for all four.
			if (i == 1 || i == 3) { 
				rolling.columnOffset[i] = maxDrawer;
				rolling.columnMax[i] = maxDrawer;
			} else {
				rolling.columnOffset[i] = 0;
				rolling.columnMax[i] = maxDrawer;				
			}
			rolling.columnMin[i] = 0;
		}
		
		// Connected last, once every binder has been added to listeners.
		rolling.server.camera.listener = rolling.notifyVideo;
		rolling.server.setStateCallback(new RollingCallbackAdapter(rolling));
	}
}
