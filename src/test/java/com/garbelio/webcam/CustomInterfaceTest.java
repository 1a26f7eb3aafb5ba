package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.garbelio.uied.UiEditor;
import com.garbelio.uied.dragdrop.CenteredAbsoluteLayout;
import com.garbelio.uied.editors.ControlEditor;
import com.garbelio.webcam.utils.PrefStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import widgets.SeekBarWidget;
import widgets.TextWidget;

/** The pro custom interface: its controls on the server screen, and its editor. */
@RunWith(RobolectricTestRunner.class)
public class CustomInterfaceTest {
    /**
     * Used as a helper to open the camera and server screen. It is stopped after every test.
     */
    final CameraTest camera = new CameraTest();

    @After
    public void stop() {
        // The pro flag is global, so it is cleared here or later tests would run as pro.
        billing.Billing.setOwnedForTest(false);
        camera.stop();
    }

    /** Opens the server screen with the given layout, pro owned or not; the camera opens. */
    CenteredAbsoluteLayout open(String layout, boolean pro) throws Exception {
        // Returns null when pro is not owned, because the server screen then builds no custom
        // layout.
        billing.Billing.setOwnedForTest(pro);
        ConfigurationTest.openMain();
        PrefStore.setBool(PrefStore.BoolKey.UseCustomInterface, true);
        PrefStore.setString(PrefStore.StringKey.CustomInterface, layout);
        camera.startCamera();
        CameraTest.idle(100);
        return camera.screen.rolling.customLayout;
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single event whose down time equals its event time. Each call builds a fresh event.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void layoutShowsItsWidgetsWhoseSliderAndButtonSetTheCamera() throws Exception {
        // Layout syntax is name((key,value)...). A backslash escapes parentheses and commas inside
        // a value. %(camera,setting) shows a camera value and %(connv) the client count.
        CenteredAbsoluteLayout layout = open("seekbar((action,camera_action)(camera_action,range)"
                + "(cam_setting,exposure-compensation)(zoom,4)(x,100)(y,200))"
                + "text((caption,EV %\\(camera\\,exposure-compensation\\) %\\(camera\\,nothing\\) %\\(connv\\))(drawer,left))"
                + "button((caption,EV -3)(action,camera_action)(camera_action,set)(cam_setting,exposure-compensation)(cam_val,-3))", true);
        assertEquals(3, layout.getChildCount());
        SeekBarWidget slider = (SeekBarWidget) layout.getChildAt(0);
        CenteredAbsoluteLayout.LayoutParams at = (CenteredAbsoluteLayout.LayoutParams) slider.getLayoutParams();
        assertEquals(100, at.x);
        assertEquals(200, at.y);
        // x is the control's centre, not its left edge: getLeft() + width / 2 = 100.
        assertEquals(100, slider.getLeft() + slider.getWidth() / 2);
        TextView caption = (TextView) layout.getChildAt(1);
        assertTrue(caption instanceof TextWidget);
        // (drawer,left) puts the caption in columnViews[3].
        assertEquals(caption, camera.screen.rolling.columnViews[3].get(0));
        // the caption renders the camera's current value; an unknown setting is marked
        assertEquals("EV 0 nothing? 0", caption.getText().toString());
        android.hardware.Camera device = ((com.garbelio.webcam.utils.Camera1Controller) camera.screen.rolling.server.camera.camera).camera;
        layout.getChildAt(2).performClick();
        CameraTest.idle(50);
        assertEquals(-3, device.getParameters().getExposureCompensation());
        assertEquals("EV -3 nothing? 0", caption.getText().toString());
        // the slider follows the camera's value: -3 is the fourth of -6..6
        assertEquals(3, slider.getProgress());
        // -6..6: the slider's end is the top value
        assertEquals(12, slider.getMax());
        // Dragging to twice the slider's width, past its end, clamps it to the maximum, so the
        // camera gets 6.
        touch(slider, MotionEvent.ACTION_DOWN, 1, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth() * 2, slider.getHeight() / 2f);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth() * 2, slider.getHeight() / 2f);
        CameraTest.idle(50);
        assertEquals(6, device.getParameters().getExposureCompensation());
        assertEquals("EV 6 nothing? 0", caption.getText().toString());
    }

    @Test
    public void recordButtonStartsARecordingAndShowsItAtOnce() throws Exception {
        controls.ControlButton record = (controls.ControlButton) open("round((btn_type,rec)(action,record_video))", true).getChildAt(0);
        assertFalse(record.recording);
        record.performClick();
        CameraTest.idle(50);
        assertTrue(Interop.recorder != null);
        // no refresh: the recording's start reaches the button as VideoRecording
        assertTrue(record.recording);
        record.performClick();
        CameraTest.idle(50);
        assertNull(Interop.recorder);
        assertFalse(record.recording);
    }

    /** The camera page's entry with the given title, opened from the main screen. */
    static Preference cameraPageEntry(int title) {
        ConfigurationMain main = ConfigurationTest.openMain();
        shadowOf(main.requireActivity().getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        ConfigurationTest.entry(main, R.string.video_preferences).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment host = main.requireActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host);
        PreferenceScreen page = ((androidx.preference.PreferenceFragmentCompat) host.getChildFragmentManager().getPrimaryNavigationFragment()).getPreferenceScreen();
        for (int i = 0; i < page.getPreferenceCount(); i++)
            if (main.getString(title).contentEquals(page.getPreference(i).getTitle())) return page.getPreference(i);
        return null;
    }

    static void drag(View layout, View control, float x, float y) {
        // Drags are handled by the layout, so the gesture starts at the control's centre in the
        // layout's coordinates.
        touch(layout, MotionEvent.ACTION_DOWN, control.getLeft() + control.getWidth() / 2f, control.getTop() + control.getHeight() / 2f);
        touch(layout, MotionEvent.ACTION_MOVE, x, y);
        touch(layout, MotionEvent.ACTION_UP, x, y);
        CameraTest.idle(10);
    }

    static void centre(View view, float[] at) {
        at[0] = view.getLeft() + view.getWidth() / 2f;
        at[1] = view.getTop() + view.getHeight() / 2f;
    }

    @Test
    public void editorAddsMovesEditsDeletesAndSavesALayoutThatTheServerScreenShows() throws Exception {
        billing.Billing.setOwnedForTest(true);
        Preference entry = cameraPageEntry(R.string.custom_interface_editor);
        entry.performClick();
        Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UiEditor.class.getName(), open.getComponent().getClassName());
        UiEditor editor = Robolectric.buildActivity(UiEditor.class, open).setup().get();
        CameraTest.idle(300);
        // no controls yet: the tutorial offer
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        editor.addButton.performClick();
        // In the add menu, item 4 adds a slider and item 5 a text. Item 3 adds a button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        editor.addButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        CameraTest.idle(10);
        // New controls are appended, so the last two children are the slider and then the text.
        View slider = editor.layoutView.getChildAt(editor.layoutView.getChildCount() - 2);
        View text = editor.layoutView.getChildAt(editor.layoutView.getChildCount() - 1);
        assertTrue(slider instanceof SeekBarWidget);
        // a swipe from the left edge brings in the add, delete and layout buttons
        touch(editor.layoutView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(editor.layoutView, MotionEvent.ACTION_MOVE, 5 + editor.buttonWidth * 2, 5);
        touch(editor.layoutView, MotionEvent.ACTION_UP, 5 + editor.buttonWidth * 2, 5);
        CameraTest.idle(1000);
        float[] add = new float[2], delete = new float[2];
        centre(editor.addButton, add);
        centre(editor.deleteButton, delete);
        // dropped on the add button, the text is edited
        drag(editor.layoutView, text, add[0], add[1]);
        // Dropping a control on the add button opens it in ControlEditor. control_type is 2 for a
        // text and 1 for a button.
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(ControlEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("control_type", 0));
        ControlEditor controlEditor = Robolectric.buildActivity(ControlEditor.class, edit).setup().get();
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) controlEditor.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) form.getChildAt(0)).setText("(caption,Hi\\, there)");
        // The form's last child confirms the edit.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertEquals("Hi, there", ((TextView) text).getText().toString());
        // dropped on the delete button, it is gone
        drag(editor.layoutView, text, delete[0], delete[1]);
        // indexOfChild returns -1 because the text was removed from the layout.
        assertEquals(-1, editor.layoutView.indexOfChild(text));
        // Moves the slider 30 px right and 40 px down from its centre.
        drag(editor.layoutView, slider, slider.getLeft() + slider.getWidth() / 2f + 30, slider.getTop() + slider.getHeight() / 2f + 40);
        CenteredAbsoluteLayout.LayoutParams at = (CenteredAbsoluteLayout.LayoutParams) slider.getLayoutParams();
        // back offers to save
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Item 0 of the back dialog saves.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        String saved = PrefStore.getString(PrefStore.StringKey.CustomInterface);
        // Only the slider is saved, with zoom 5 and its new centre. The text was deleted.
        assertEquals("seekbar((zoom,5)(x," + at.x + ")(y," + at.y + "))", saved);

        // the camera page's switch turns it on for the server screen
        cameraPageEntry(R.string.use_custom_interface).performClick();
        assertTrue(PrefStore.getBool(PrefStore.BoolKey.UseCustomInterface));
        // open writes the saved string back, so the server screen is built from exactly what the
        // editor saved.
        CenteredAbsoluteLayout layout = open(saved, true);
        assertEquals(1, layout.getChildCount());
        CenteredAbsoluteLayout.LayoutParams shown = (CenteredAbsoluteLayout.LayoutParams) layout.getChildAt(0).getLayoutParams();
        assertTrue(layout.getChildAt(0) instanceof SeekBarWidget);
        assertEquals(at.x, shown.x);
        assertEquals(at.y, shown.y);
    }

    @Test
    public void controlDroppedOnAnEditedControlLyingOnTheAddButtonIsEdited() throws Exception {
        billing.Billing.setOwnedForTest(true);
        cameraPageEntry(R.string.custom_interface_editor).performClick();
        Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        UiEditor editor = Robolectric.buildActivity(UiEditor.class, open).setup().get();
        CameraTest.idle(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        editor.addButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        CameraTest.idle(10);
        View button = editor.layoutView.getChildAt(editor.layoutView.getChildCount() - 1);
        touch(editor.layoutView, MotionEvent.ACTION_DOWN, 5, 5);
        touch(editor.layoutView, MotionEvent.ACTION_MOVE, 5 + editor.buttonWidth * 2, 5);
        touch(editor.layoutView, MotionEvent.ACTION_UP, 5 + editor.buttonWidth * 2, 5);
        CameraTest.idle(1000);
        float[] add = new float[2];
        centre(editor.addButton, add);
        // the button control is edited and stays lying on the add button
        drag(editor.layoutView, button, add[0], add[1]);
        Intent edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(1, edit.getIntExtra("control_type", 0));
        ControlEditor controlEditor = Robolectric.buildActivity(ControlEditor.class, edit).setup().get();
        android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) controlEditor.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(form.getChildCount() - 1).performClick();
        // a text dropped there goes past it to the add button
        editor.addButton.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        CameraTest.idle(10);
        // A text dropped on that spot reaches the add button under the button and is edited, not
        // the button.
        drag(editor.layoutView, editor.layoutView.getChildAt(editor.layoutView.getChildCount() - 1), add[0], add[1]);
        edit = shadowOf(editor).getNextStartedActivity();
        assertEquals(ControlEditor.class.getName(), edit.getComponent().getClassName());
        assertEquals(2, edit.getIntExtra("control_type", 0));
    }

    @Test
    public void editorWhoseCameraCannotOpenKeepsTheLayouts() throws Exception {
        billing.Billing.setOwnedForTest(true);
        cameraPageEntry(R.string.custom_interface_editor).performClick();
        Intent open = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Written after the intent is taken but before any editor is built, so every editor below
        // reads it.
        PrefStore.setString(PrefStore.StringKey.CustomInterface, "text((caption,hello))");
        // an editor closed without the back dialog keeps its layout for the next one
        Robolectric.buildActivity(UiEditor.class, open).setup().pause().stop().destroy();
        // savedLayout is static, so it carries from one editor to the next.
        String kept = UiEditor.savedLayout;
        // the chosen USB camera is unplugged: the editor builds no layout
        PrefStore.setString(PrefStore.StringKey.PrimaryCamera, "usb|1|2|0");
        Robolectric.buildActivity(UiEditor.class, open).setup().pause().stop().destroy();
        assertEquals(kept, UiEditor.savedLayout);
        UiEditor editor = Robolectric.buildActivity(UiEditor.class, open).setup().get();
        editor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Saving from this editor writes the kept layout unchanged.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(editor.isFinishing());
        assertEquals("text((caption,hello))", PrefStore.getString(PrefStore.StringKey.CustomInterface));
    }

    @Test
    public void captionFollowsTheVideoClientCount() throws Exception {
        TextView caption = (TextView) open("text((caption,clients %\\(connv\\)))", true).getChildAt(0);
        assertEquals("clients 0", caption.getText().toString());
        // A raw request for /video. Reading one byte waits until the server has answered, so the
        // client is counted. Closing the socket brings the count back to 0.
        try (java.net.Socket s = new java.net.Socket("127.0.0.1", camera.screen.port)) {
            s.getOutputStream().write("GET /video HTTP/1.1\r\n\r\n".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            s.getInputStream().read();
            waitFor(caption, "clients 1");
        }
        waitFor(caption, "clients 0");
    }

    static void waitFor(TextView caption, String text) throws InterruptedException {
        // Polls up to 60 × 100 ms, about 6 s, then asserts anyway.
        for (int i = 0; i < 60 && !text.contentEquals(caption.getText()); i++) {
            Thread.sleep(100);
            CameraTest.idle(10);
        }
        assertEquals(text, caption.getText().toString());
    }

    @Test
    public void withoutProNeitherTheLayoutNorTheEditorEntryWorks() throws Exception {
        cameraPageEntry(R.string.custom_interface_editor).performClick();
        // Without pro, the editor entry starts nothing and shows the pro description instead.
        assertNull(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.pro_desc),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Without pro, this entry is not a checkbox.
        assertTrue(!(cameraPageEntry(R.string.use_custom_interface) instanceof androidx.preference.CheckBoxPreference));
        assertNull(open("text((caption,hello))", false));
        // With no custom layout, the actions button stays visible.
        assertEquals(View.VISIBLE, camera.screen.rolling.findViewById(R.id.actionsBtn).getVisibility());
    }
}
