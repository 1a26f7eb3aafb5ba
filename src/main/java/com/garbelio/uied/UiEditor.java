/*
 * An editor screen for arranging on-screen controls. It first opens the default camera only to
 * read its parameters into an option table, releases it, then builds the layout on the thread that
 * created the activity. Three fixed buttons (add, delete, settings) form a strip that starts
 * hidden past a screen edge. A drag on the layout picks an edge; PanState slides the strip in as
 * the finger moves, and SnapAnimation settles it open or shut on release. Controls are read from a
 * spec string, either the stored preference or the static savedLayout. They are written back on
 * destroy, or to the preference when the user chooses to save at the back key.
 */
package com.garbelio.uied;

import app.settings.listeners.AppUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.navigation.AppLog;

import actions.ActionCodec;
import actions.ActionSpec;
import app.settings.listeners.DismissDialogListener;
import serial.Codec;
import serial.Loadable;
import serial.Tokenizer;

import com.garbelio.uied.dragdrop.CenteredAbsoluteLayout;
import com.garbelio.uied.dragdrop.DragDropLayout;
import com.garbelio.uied.editors.ControlEditor;
import com.garbelio.uied.editors.UiSettings;
import com.garbelio.webcam.R;
import com.garbelio.webcam.utils.ActivityHelper;
import com.garbelio.webcam.utils.CameraController;
import com.garbelio.webcam.utils.CameraFactory;
import com.garbelio.webcam.utils.PrefStore;

import views.DragDropListener;
import views.DropListener;
import views.LoadableView;

import controls.ControlButton;
import controls.ControlWidget;

import options.Column;
import options.OptionTable;

import mathutil.MathHelper;

/**
 * Activity whose static fields carry the edited layout between instances; every UI field stays
 * null if the camera callback reports an error, because the layout is only built in
 * onCameraOpened.
 */
public class UiEditor extends Activity {

	/* static members, so the edited layout outlives a single editor instance. */
	public static boolean useDefaultLayout = true;
	/**
	 * Spec string written by onDestroy while useDefaultLayout is false and read by the next
	 * onCreate. The back-key dialog sets useDefaultLayout to true, so onDestroy then empties this
	 * and the next editor reads the preference instead.
	 */
	public static String savedLayout = "";
	
    /**
     * Filled in onCameraOpened and sent encoded to ControlEditor when a control is dropped on the
     * add button.
     */
    public OptionTable cameraParams; // camera settings.
    // the controls.
	public View[] controlViews;
	/**
	 * Same order as controlViews (0 add, 1 delete, 2 settings); index 0 is the reference both
	 * PanState.getOffset and scrollTo use for the strip position.
	 */
	public CenteredAbsoluteLayout.LayoutParams[] controlParams; // and their params.
	public DragDropLayout layoutView;
	public ControlButton deleteButton, addButton;
	public Drawable addIcon, editIcon;
	
	/**
	 * Half the screen size in pixels; loadControls places a control here when its options have no
	 * x or y.
	 */
	public int centerX, centerY;
	
	// variables used by the drag handler
	public int dragDirection = -1; // drag direction.
	/**
	 * Given in dp and turned into pixels once the layout is built; with a density of 2, 50 dp
	 * becomes 100 pixels.
	 */
	public float dragThreshold = 50f; // pixels for detecting drag motion.
	/**
	 * These starting values are replaced by 160, 80 and 30 dp converted to pixels before any drag
	 * can happen.
	 */
	public int buttonWidth = 400, buttonHeight = 80, iconSize = 50;
	/**
	 * Built at field initialisation, so its starting extent is the unconverted buttonHeight of 80.
	 */
	public PanState panState = new PanState(); // track state of a panning movement.
	public AlphaAnimation blinkAnimation; // blinker.
	/**
	 * Non-null only while the hint image is in the layout; opening the strip past half removes it.
	 */
	public ImageView handHint = null; 
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Placeholder content until the camera callback swaps in the DragDropLayout.
		setContentView(R.layout.ui_editor);

		// set a blink animation.
		blinkAnimation = new AlphaAnimation(1, 0.3f);
		// Four repeats in reverse mode fade to 0.3 and back, 400 ms per pass.
		blinkAnimation.setRepeatCount(4);
		blinkAnimation.setDuration(400);
		blinkAnimation.setRepeatMode(Animation.REVERSE);

		final UiEditor activity = this;
        // Created on the thread running onCreate; posting to it puts all view work there, whatever
        // thread the camera callback arrives on.
        final Handler handler = new Handler();
        final CameraFactory cam = new CameraFactory(this);
        cam.callback = new CameraFactory.CameraCallback() {
			@Override
			public void onError(Exception ex) {
				ActivityHelper.showMessage(getString(R.string.camera_is_used_by_another_app));
			}

			@Override
			public void onCameraOpened(CameraController cameraDevice) {
				// The parameters are also kept in ActivityHelper.cameraSettings, and the camera is
				// released at once because only its settings are needed here.
				UiEditor.this.cameraParams = cameraDevice.getParameters().createSettingsActions(activity);
				ActivityHelper.cameraSettings = cameraParams;
				cameraDevice.release();
				handler.post(new Runnable() {public void run() {

			    	/* initialize the layout. */
			        layoutView = new DragDropLayout(activity);
			        // Replaces the placeholder view; every later addView call targets this layout.
			        setContentView(layoutView);
			        
			        dragThreshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dragThreshold,
			        		getResources().getDisplayMetrics());
			        
			        // Every strip button uses these pixel sizes; scrollTo applies buttonWidth or
			        // buttonHeight along one axis.
			        buttonWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160,
			        		getResources().getDisplayMetrics());
			        buttonHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,
			        		getResources().getDisplayMetrics());
			        iconSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
			        		getResources().getDisplayMetrics());
			        
					/* add a button for deleting controls. */
			        deleteButton = new ControlButton(activity);
					final Drawable deleteIcon = getResources().getDrawable(R.drawable.ic_trashcan_holo);
					if (deleteIcon != null) {
						deleteIcon.setBounds(0, 0, iconSize, iconSize);
					}
	    			deleteButton.setVisibility(View.VISIBLE);
					// Width and height start at 0 and the position is off the top-left corner;
					// scrollTo gives the real size and place once a drag begins.
					CenteredAbsoluteLayout.LayoutParams deleteParams =
							new CenteredAbsoluteLayout.LayoutParams(0, 0, -buttonWidth, -buttonHeight);
					deleteButton.setLayoutParams(deleteParams);
					layoutView.addView(deleteButton, deleteParams);
					deleteButton.setText(R.string.delete);
					deleteButton.setCompoundDrawables(deleteIcon, null, null, null);
					deleteButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A click only shows a message; removal happens when a control is
							// dropped onto this button.
							new AlertDialog.Builder(activity).setMessage(R.string.delete_button)
								.setPositiveButton(R.string.ok, new DismissDialogListener())
								.show();
						}
					});
					
					/* add the "add control" button to the view. */
					addButton = new ControlButton(activity);
					addIcon = getResources().getDrawable(R.drawable.ic_action_new);
					if (addIcon != null) {
						addIcon.setBounds(0, 0, iconSize, iconSize);
					}
					editIcon = getResources().getDrawable(R.drawable.ic_action_edit);
					if (editIcon != null) {
						editIcon.setBounds(0, 0, iconSize, iconSize);
					}
	    			CenteredAbsoluteLayout.LayoutParams addParams =
	    					new CenteredAbsoluteLayout.LayoutParams(0, 0, -buttonWidth, -buttonHeight);
	    			addButton.setVisibility(View.VISIBLE);
	    			addButton.setLayoutParams(addParams);
	    			layoutView.addView(addButton, addParams);
	    			addButton.setText(R.string.add_control);
	    			addButton.setCompoundDrawables(addIcon, null, null, null);
	    			addButton.bringToFront();
	    			
	    			/* drag and drop listener without handlers of its own. */
	    			layoutView.setOnDragDropListener(new DragDropListener() {});
	    			
	    			/* the controls list. */
	    			controlViews = new View[3];
	    			// The array order matters: index 0 is read for the strip offset and is the
	    			// view the snap animation runs on.
	    			controlViews[0] = addButton;
	    			controlViews[1] = deleteButton;
	    			controlViews[2] = new Button(activity);
					Drawable settingsIcon = getResources().getDrawable(R.drawable.ic_action_settings);
					if (settingsIcon != null) {
						settingsIcon.setBounds(0, 0, iconSize, iconSize);
					}
	    			CenteredAbsoluteLayout.LayoutParams settingsParams =
	    					new CenteredAbsoluteLayout.LayoutParams(0, 0, -buttonWidth, -buttonHeight);
	    			controlViews[2].setVisibility(View.VISIBLE);
	    			controlViews[2].setLayoutParams(settingsParams);
	    			layoutView.addView(controlViews[2], settingsParams);
	    			((Button)controlViews[2]).setText(R.string.ui_settings);
	    			((Button)controlViews[2]).setCompoundDrawables(settingsIcon, null, null, null);
	    			controlViews[2].bringToFront();
	    			controlViews[2].setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
				    		// UiSettings gets this activity encoded by Codec under the key "uied".
				    		startActivity(new Intent().setClass(activity, UiSettings.class)
				    				.putExtra("uied", Codec.encode(activity)));
						}});

				    // when a view is dropped onto delete button, remove it.
	    			deleteButton.setDropListener(new DropListener() {
						public void onDrop(View dropped) {
							layoutView.removeView(dropped);
						}});

	    			// show a list of a la carte controls when clicking on add button.
	    			addButton.setOnClickListener(new View.OnClickListener() {
	    				public void onClick(View v) {
	    					// The table maps each list row back to its string resource id, so the
	    					// id of the chosen row picks the control spec.
	    					final Column optionKey = AppLog.resourceColumn();
	    					final OptionTable controlTypeDictionary = OptionTable.create(activity, new Object[] {
	    							R.string.focus_control, R.string.record_video_button, R.string.take_photo_button,
	    							R.string.button, R.string.seeker, R.string.text
	    					}, new Column[] {optionKey});

	    					new AlertDialog.Builder(activity).setItems(controlTypeDictionary.getTextArray(optionKey), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// None of these specs carries x or y, so the new control
									// appears at centerX, centerY.
									final int choice = (Integer) controlTypeDictionary.get(which, optionKey);
									if (choice == R.string.focus_control) {
										loadControls("round((zoom,3))");
									} else if (choice == R.string.record_video_button) {
										loadControls("round((zoom,3)(btn_type,rec))");
									} else if (choice == R.string.take_photo_button) {
										loadControls("round((zoom,3)(btn_type,photo))");
									} else if (choice == R.string.button) {
										loadControls("button((zoom,1.5)(aspect,21))");
									} else if (choice == R.string.seeker) {
										loadControls("seekbar((zoom,5))");
									} else if (choice == R.string.text) {
										loadControls("text()");
									}
								}
							}).show();
	    				}});
	    			
	    			// when a view is dropped on this button, open control editor.
	    			addButton.setDropListener(new DropListener() {
						public void onDrop(final View dropped) {
					    	// control_type is 1 for a ControlWidget and 2 for any other view; the
					    	// view itself and the camera settings go along encoded.
					    	startActivity(new Intent().setAction(Intent.ACTION_MAIN)
					    			.setClass(activity, ControlEditor.class)
					    			.putExtra("control_type", dropped instanceof ControlWidget ? 1 : 2)
					    			.putExtra("control_object", Codec.encode(dropped))
					    			.putExtra("camera_settings", Codec.encode(cameraParams)));
						}});

	    			// collect the layout params of the controls.
	    			controlParams = new CenteredAbsoluteLayout.LayoutParams[controlViews.length];
	    			for (int i = 0; i < controlViews.length; ++i) {
	    				// The cast holds because each strip view was given CenteredAbsoluteLayout
	    				// params above; these are the same objects scrollTo edits.
	    				controlParams[i] = (CenteredAbsoluteLayout.LayoutParams)controlViews[i].getLayoutParams();
	    			}
	    			// The layout is not measured yet when this runs, so the centre is the screen's.
	    			centerX = getResources().getDisplayMetrics().widthPixels / 2;
	    			centerY = getResources().getDisplayMetrics().heightPixels / 2;
	    			
	    			/* add a touch/drag handler for navigation. */
	    			layoutView.setOnTouchListener(new View.OnTouchListener() {
	    				// Reference point of the last handled event; after a direction is chosen
	    				// it moves with every MOVE, so each delta is incremental.
	    				public float downX = 0, downY = 0;
						@Override
						public boolean onTouch(View view, MotionEvent event) {
							// ACTION_MASK strips the pointer-index bits, so a multi-touch event
							// still matches DOWN, MOVE or UP.
							int action = event.getAction() & MotionEvent.ACTION_MASK;
							if (action == MotionEvent.ACTION_DOWN) {
								downX = event.getX();
								downY = event.getY();
								// Clearing animations stops a running SnapAnimation so the finger
								// takes over from its current position.
								for (View v : controlViews) {
									v.clearAnimation();
								}
								return true;
							} else if (action == MotionEvent.ACTION_MOVE) {
								// Deltas are positive when the finger moves left or up.
								float deltaX = downX - event.getX();
								float deltaY = downY - event.getY();
			
								// Until a direction is set, downX and downY stay at the DOWN
								// point, so the delta adds up until it passes the threshold. The
								// vertical test runs second and wins when both pass. With a
								// threshold of 100, a move of 120 right and 30 down gives deltaX
								// -120, so the direction is 2 and the strip comes from the left.
								if (dragDirection == -1) {
									if (Math.abs(deltaX) > dragThreshold) {
										dragDirection = deltaX < 0 ? 2 : 3;
									}
									if (Math.abs(deltaY) > dragThreshold) {
										dragDirection = deltaY < 0 ? 0 : 1;
									}
									if (dragDirection != -1) {
										if (dragDirection == 0 || dragDirection == 1) {
											panState.direction = dragDirection == 0 ? 1 : -1;
											panState.axis = 0;
											// The origin puts the strip centre half a button past
											// the edge the strip enters from: above the top for a
											// downward drag, below the bottom for an upward one.
											panState.origin = panState.direction == 1 ?
													-(buttonHeight / 2) :
													layoutView.getHeight() + buttonHeight / 2;
													panState.extent = buttonHeight;
										} else if (dragDirection == 2 || dragDirection == 3) {
											panState.direction = dragDirection == 2 ? 1 : -1;
											panState.axis = 1;
											panState.origin = panState.direction == 1 ?
													-(buttonWidth / 2):
														layoutView.getWidth() + buttonWidth / 2;
														panState.extent = buttonWidth;
										}
										// trigger pan moving.
										panState.scrollTo(0, true);
									}
								}
								// The unclamped scrollTo adds the incremental delta to the current
								// position. A strip from the top moving with a finger 30 pixels
								// down gets +30 on y.
								if (dragDirection != -1) {
									// pan.
				    				int scrolled = panState.scrollTo((int) (panState.axis == 0 ? (-panState.direction * deltaY) :
				    						(-panState.direction * deltaX)), false);
				    				
				    				// and give an edge pull effect also.
				    				float transX = 0, transY = 0;
				    				// Along the pan axis the pull equals the overshoot scrollTo
				    				// returned; across it, a quarter of the cross delta is used.
				    				if (panState.axis == 0) {
				    					transX = -panState.direction * scrolled;
				    					transY =  (float) (0.25 * deltaX);
				    				} else {
				    					transY = -panState.direction * scrolled;
				    					transX =  (float) (0.25 * deltaY);
				    				}
			    					// Each call picks an edge index from the sign of the shift and
			    					// passes its size relative to the layout width.
			    					layoutView.overscroll(transX < 0? 0 : 1, Math.abs(transX / layoutView.getWidth()));
			    					layoutView.overscroll(transY < 0? 2 : 3, Math.abs(transY / layoutView.getWidth()));
			    					
									// Resetting here makes the next MOVE report only the new
									// movement.
									downX = event.getX();
									downY = event.getY();
								}
								return true;
							} else if (action == MotionEvent.ACTION_UP) {
								// With an extent of 160, an offset of 100 is past 80, so the strip
								// snaps fully open and the hand hint is removed.
								if (panState.getOffset() > panState.extent / 2) {
									controlViews[0].startAnimation(new SnapAnimation(panState.getOffset(), panState.extent));
									if (handHint != null) {
										handHint.setAnimation(null);
										layoutView.removeView(handHint);
										handHint = null;
									}
								} else {
									// Snaps back to offset 0, the hidden origin.
									controlViews[0].startAnimation(new SnapAnimation(panState.getOffset(), 0));
								}
								// release the edge effects.
								if (dragDirection != -1) {
									layoutView.finishScroll();
								}					
								// A strip that snaps closed (up to half out, or pushed back behind
								// its origin) lets the next drag pick a fresh direction; an open
								// strip keeps the current direction.
								if (panState.getOffset() <= panState.extent / 2) {
									dragDirection = -1;
								}
								return true;
							}
							return false;
						}});
	    			
	    			if (UiEditor.useDefaultLayout) {
	    				loadControls(PrefStore.getString(PrefStore.StringKey.CustomInterface));
	    			} else {
	    				loadControls(savedLayout);
	    			}
	    			// from now on, restore from the saved layout:
	    			useDefaultLayout = false;
	    			
	    			// if no controls were rendered yet, show users how to add controls.
	    			boolean hasControls = false;
	            	// Any LoadableView child counts as a placed control; if there is none, the
	            	// hint and tutorial prompt are shown.
	            	for (int i = 0, size = layoutView.getChildCount(); i < size; ++i) {
	            		View v = layoutView.getChildAt(i);
	            		if (v instanceof LoadableView) {
	            			hasControls = true;
	            			break;
	            		}
	            	}
					if (hasControls == false) {
						
						handHint = new ImageView(activity);
						handHint.setImageDrawable(getResources().getDrawable(R.drawable.hand));
						handHint.setVisibility(View.VISIBLE);
						CenteredAbsoluteLayout.LayoutParams hintParams =
								new CenteredAbsoluteLayout.LayoutParams(centerX / 4 , (int) (centerX / 4 * 1.37f), 0, 0);
						handHint.setMaxWidth(centerY / 4);
						handHint.setMaxHeight(centerY / 4);
						handHint.setScaleType(ImageView.ScaleType.FIT_XY);
						// Moves the hint straight down from the screen centre to the bottom edge
						// every 1.5 s, showing a downward swipe.
						Animation hintMovementAnimation = new TranslateAnimation(centerX, centerX, centerY, centerY * 2);
						hintMovementAnimation.setDuration(1500);
						hintMovementAnimation.setInterpolator(new DecelerateInterpolator());
						hintMovementAnimation.setRepeatMode(Animation.RESTART);
						hintMovementAnimation.setRepeatCount(Animation.INFINITE);
						handHint.setAnimation(hintMovementAnimation);
						layoutView.addView(handHint);
						// The params are set after addView, so the view first gets default params
						// and then these.
						handHint.setLayoutParams(hintParams);
						
						new AlertDialog.Builder(activity).setMessage(R.string.do_you_want_to_watch_tutorial)
							.setPositiveButton(R.string.watch_tutorial, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Opens the tutorial page in whatever app handles VIEW
									// intents.
									startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://tiny.cc/gfrzbx")));
								}})
							.setNegativeButton(R.string.not_now, new DismissDialogListener())
							.show();
					}
				}});
			}
        };
		// The whole editor UI depends on this call reaching onCameraOpened.
		cam.openCamera(CameraFactory.defaultCameraId());

	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		// Reached after any destroy; if the back-key dialog just ran, useDefaultLayout is true and
		// the kept layout is cleared.
		if (!UiEditor.useDefaultLayout) {
			// An editor closed before its layout was built keeps the layout kept before.
			if (layoutView != null) savedLayout = serializeControls();
		} else {
			savedLayout = "";
		}
	}
	
	/* add all controls described in parameter into the layout view. */
	public final void loadControls(String spec) {
		// The spec is a run of name(body) entries, the format serializeControls writes.
		final Tokenizer tokenizer = Tokenizer.of(spec);
		while (true) {
			tokenizer.next();
			// no more controls.
			if (tokenizer.type == 3) {
				break;
			}
			// The name token selects the widget type and the following body token holds its
			// options.
			String control = tokenizer.getName();
			tokenizer.next();
			final ActionSpec options = ActionSpec.of(ActionCodec.decode(tokenizer.getBody()));
			// Stored positions come back through x and y; without them the control is centred.
			int x = options.getInt("x", centerX);
			int y = options.getInt("y", centerY);
			// A null widget is skipped, but its tokens have already been read, so the loop goes on
			// with the next entry.
			View view = AppUtils.createWidgetForType(this, control, false);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
				CenteredAbsoluteLayout.LayoutParams params = new CenteredAbsoluteLayout.LayoutParams(0, 0, x, y);
				view.setLayoutParams(params);
				layoutView.addView(view, params);
				// The "running" flag is added to the options before they are handed to the
				// widget's load.
				options.putBoolean("running", true);
				((Loadable)view).load(options);
			}
		}
	}
	
	/* save given controls into a single spec string. */
	public final String serializeControls() {
		final int size = layoutView.getChildCount();
		StringBuilder spec = new StringBuilder();
		// Children are written in layout order, skipping any view that is not a LoadableView.
		for (int i = 0; i < size; ++i) {
			View v = layoutView.getChildAt(i);
			if (v instanceof LoadableView) {
				LoadableView control = (LoadableView)v;
				CenteredAbsoluteLayout.LayoutParams cparams = (CenteredAbsoluteLayout.LayoutParams)
						v.getLayoutParams();
				spec.append(control.getLoadableName()).append("(");
				final ActionSpec options = control.getOptions();
				// save writes the widget's state into its options first; x and y from the layout
				// params then overwrite any stored position, so loadControls puts the control back
				// where it was.
				control.save(options);
				options.putInt("x", cparams.x);
				options.putInt("y", cparams.y);
				spec.append(options.toSpec()).append(")");
			}
		}
		return spec.toString();
	}

	/* shows a confirmation dialog "save or cancel" when back button is pressed. */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and answered with a save/discard list instead of closing at
		// once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			final Column optionKey = AppLog.resourceColumn();
			final OptionTable confirmDialogDictionary = OptionTable.create(this, new Object[] {
					R.string.save_changes, R.string.discard_changes
			}, new Column[] {optionKey});
		
			// As in the add menu, the row index maps to a resource id through the option table.
			new AlertDialog.Builder(this).setItems(confirmDialogDictionary.getTextArray(optionKey), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					final int choice = (Integer) confirmDialogDictionary.get(which, optionKey);
					if (choice == R.string.save_changes) {
						// Without a built layout (the camera could not be opened) the stored one stays.
						if (layoutView != null) PrefStore.putString(PrefStore.StringKey.CustomInterface,
								serializeControls());
						finish();
					} else if (choice == R.string.discard_changes) {
						finish();
					}
					// Either choice makes the next editor read the preference and makes onDestroy
					// empty savedLayout.
					UiEditor.useDefaultLayout = true;
				}
			}).show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}




	
	/* information needed during panning movement. */
	public final class PanState {
		/**
		 * direction is +1 or -1 into the screen; axis 0 pans along y, 1 along x; origin is the
		 * hidden start coordinate; extent is the full travel.
		 */
		public int direction, axis, origin, extent;
		public PanState() {
			direction = -1;
			axis = 0;
			origin = 0;
			extent = buttonHeight;
		}
		/**
		 * Distance of the add button from origin along the pan axis, positive into the screen: 0
		 * is shut, extent is fully open. With origin 1960, direction -1 and y 1880, the offset is
		 * 80.
		 */
		public final int getOffset() {
			final CenteredAbsoluteLayout.LayoutParams params = (CenteredAbsoluteLayout.LayoutParams) controlViews[0].getLayoutParams();
			return (axis == 1 ? (params.x - origin) * direction : (params.y - origin) * direction);
		}
    	
    	/* scroll the controls by given amount.
    	 * returns how far the scroll went past the end of the control strip.
    	 * params:
    	 * 	fromOrigin: scroll distance, from the origin when clamped, else from the current position.
    	 * 	clamped:    scrolled value must be within range of the control strip.
    	 */
    	public final int scrollTo(final int fromOrigin, final boolean clamped) {
    		int pushedOff = 0;
    		final CenteredAbsoluteLayout.LayoutParams firstParam = (CenteredAbsoluteLayout.LayoutParams) controlViews[0].getLayoutParams();
    		if (axis == 1) {
    			for (int i = 0; i < controlViews.length; ++i) {
    				// For a strip moving along x, the buttons are stacked in equal slices of the
    				// height. With a height of 1800, each slice is 600 and the centres are 300,
    				// 900 and 1500.
    				controlParams[i].y = (int) ((i + 0.5) * (layoutView.getHeight() / controlViews.length));
    			}
    			// Clamped mode caps only the upper end, so fromOrigin above extent stops at the
    			// open position. With origin -80, extent 160, direction 1 and fromOrigin 200, the
    			// amount is 80.
    			int amount = clamped ? Math.min(fromOrigin, extent) * direction + origin : firstParam.x + fromOrigin * direction;
    			int stripEnd = origin + extent * direction;
    			// Overshoot past the end of the strip, counted positive in the pan direction and
    			// zero while still inside. With origin -40, extent 80 and direction 1, stripEnd
    			// is 40, so an amount of 65 gives 25 pushed off.
    			pushedOff = Math.max(0, (amount - stripEnd) * direction);
    			// Caps the position at stripEnd in the pan direction: multiplying by direction
    			// turns "furthest" into a plain min for both signs, then multiplying back restores
    			// the sign. With direction -1, origin 900 and extent 80, stripEnd is 820; an
    			// amount of 790 gives min(-790, -820) * -1 = 820.
    			amount = Math.min(amount * direction, stripEnd * direction) * direction;
    			firstParam.x = amount;
    			// line up the controls along the strip and size them.
        		for (CenteredAbsoluteLayout.LayoutParams param : controlParams) {
        			// All buttons share the first one's x, so the strip moves as one column.
        			param.x = firstParam.x;
        			param.width = buttonWidth;
        			param.height = layoutView.getHeight() / controlParams.length;
        		}
    		} else {
    			for (int i = 0; i < controlViews.length; ++i) {
    				// Mirror of the vertical case: a strip moving along y is a row of equal slices
    				// of the width.
    				controlParams[i].x = (int) ((i + 0.5) * (layoutView.getWidth() / controlViews.length));
    			}
    			int amount = clamped ? Math.min(fromOrigin, extent) * direction + origin : firstParam.y + fromOrigin * direction;
    			int stripEnd = origin + extent * direction;
    			pushedOff = Math.max(0, (amount - stripEnd) * direction);
    			amount = Math.min(amount * direction, stripEnd * direction) * direction;
    			firstParam.y = amount;
    			// line up the controls along the strip and size them.
        		for (CenteredAbsoluteLayout.LayoutParams param : controlParams) {
        			param.y = firstParam.y;
        			// Widths come from integer division, so a width of 1000 gives three buttons of
        			// 333 pixels.
        			param.width = layoutView.getWidth() / controlParams.length;
        			param.height = buttonHeight;
        		}
    		}
    		for (int i = 0; i < controlViews.length; ++i) {
				// Setting the edited params again is what makes the layout move and resize the
				// views.
				controlViews[i].setLayoutParams(controlParams[i]);
			}
    		return pushedOff;
    	}
	}
	
	/* an animation for smoothly moving the control strip. */
	public final class SnapAnimation extends Animation {
		/**
		 * Offsets from the strip origin, in pixels, matching getOffset and the clamped scrollTo.
		 */
		public float startValue, endValue;
		
		/**
		 * The strip is driven through PanState here rather than through a view transformation.
		 */
		public SnapAnimation(float startValue, float endValue) {
			this.startValue = startValue;
			this.endValue = endValue;
			setInterpolator(new DecelerateInterpolator());
			// At 0.5 pixels per millisecond, a 160-pixel snap lasts 320 ms, and an equal start and
			// end gives a duration of 0.
			final float speed = 0.5f;
			// distance = speed * duration; -- calculate duration from distance.
			setDuration((long) (Math.abs(endValue - startValue) / speed));
		}

		@Override
		public final void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// The eased value goes to the clamped scrollTo, so every frame places the strip at an
			// absolute offset from origin.
			float moved = MathHelper.interpolate(endValue, startValue, interpolatedTime, startValue);
			panState.scrollTo((int)moved, true);
		}
	}
}
