package com.garbelio.webcam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;

import com.garbelio.webcam.utils.PrefStore;
import com.garbelio.webcam.utils.SensorStandIn;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.HttpsURLConnection;

import app.settings.listeners.AppUtils;
import zentarix.ZentarixServer;

/**
 * Runs the app under Robolectric, its host here: starts the launcher activity, then runs the
 * main looper in real time until the process is killed. Activities and services the app starts
 * are started as Android would. A line typed on standard input clicks the button or item with
 * that text in the dialog shown, else the entry with that title on the settings page shown ("title#2"
 * the second), else the row or button with that text on the screen; "back" cancels the dialog shown,
 * else goes back. A screen started for a result hands its result back when it finishes. What is
 * shown is listed after each line. In a dialog with a view of its own, a line clicks the list row
 * with that title, and "hint=text" types text into the field with that hint.
 * Started by main(), not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    public static void main(String[] args) {
        // Runs the single test through JUnit so that Robolectric sets up the app; run() never
        // returns.
        JUnitCore.main(AppHost.class.getName());
    }

    /**
     * The stack of activities with the top one first: push and peek both work at the head.
     */
    final ArrayDeque<Activity> activities = new ArrayDeque<>();
    /**
     * One controller per service class name, made on the first start.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * For each activity started for a result, what hands that result to its starter once it
     * finishes.
     */
    final Map<Activity, Runnable> results = new HashMap<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // As on a device whose user allowed what the app asks for.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // A microphone that hears silence in real time, as a device's does: Robolectric's answers at once.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Two bytes per sample, so size bytes last size / (2 * rate) seconds: 16000
                    // bytes at 8000 Hz sleep 1000 ms.
                    Thread.sleep(size * 1000L / (2 * endpoints.Recorder.SAMPLE_RATE));
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and nothing is read, so the recording thread
                    // can stop.
                    Thread.currentThread().interrupt();
                    return 0;
                }
                java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
                return size;
            }
        });
        ServiceBinder.bindAll(app);
        // The launcher activity is created, started and resumed, and becomes the bottom of the
        // stack.
        activities.push(Robolectric.buildActivity(Configuration.class).setup().get());
        // The cloud account server's stand-in, trusted here only; and the id a device has.
        ZentarixServer cloud = new ZentarixServer();
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.clientContext.getSocketFactory());
        PrefStore.setString(PrefStore.StringKey.ZentarixServer, cloud.address());
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        System.out.println("IP Webcam is up: main settings screen shown");
        System.out.println("scripts folder: " + AppUtils.getScriptsDirectory());
        System.out.println("external storage: " + Environment.getExternalStorageDirectory());
        // Lines are read on a thread of their own so that the loop keeps driving the looper while
        // input blocks.
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                // Lines are trimmed; end of input stops the reader but not the loop.
                for (String line; (line = in.readLine()) != null; ) lines.add(line.trim());
            } catch (Exception ignored) {
            }
        });
        // A daemon thread, so a blocked read never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
        long last = System.nanoTime();
        while (true) {
            // About 50 ticks a second.
            Thread.sleep(20);
            long now = System.nanoTime();
            // The main looper moves on by the real time that passed, so posted delays fire as they
            // would on a device.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            // Only the top activity's starts are taken; each activity pushed becomes the top for
            // the next pass.
            for (ShadowActivity.IntentForResult s; !activities.isEmpty()
                    && (s = shadowOf(activities.peek()).getNextStartedActivityForResult()) != null; ) launchStarted(s);
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                // A service that is already running gets the new intent as one more start command,
                // as on Android.
                if (!services.containsKey(name)) {
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                }
                // Flags 0 and start id 1 on every start.
                services.get(name).withIntent(i).startCommand(0, 1);
            }
            // A stopped service is destroyed, as Android does.
            for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
                // A stop without a component removes nothing.
                ServiceController<? extends Service> s = services.remove(i.getComponent() != null
                        ? i.getComponent().getClassName() : null);
                if (s != null) s.destroy();
            }
            // Services that stopped themselves are destroyed and dropped; destroy returns its
            // controller, so the condition holds for each of them.
            services.values().removeIf(s -> shadowOf(s.get()).isStoppedBySelf() && s.destroy() != null);
            popFinished();
            String line = lines.poll();
            // At most one line is handled per tick.
            if (line != null) command(line);
        }
    }

    void launchStarted(ShadowActivity.IntentForResult started) throws ClassNotFoundException {
        Intent intent = started.intent;
        // Android's own pickers have no class here: their stand-in answers them.
        Intent shown = intent.getComponent() == null ? new Intent(intent).setClass(RuntimeEnvironment.getApplication(), SystemPicker.class) : intent;
        Class<? extends Activity> c = Class.forName(shown.getComponent().getClassName()).asSubclass(Activity.class);
        // starter is whatever was on top before this activity is pushed.
        Activity activity = Robolectric.buildActivity(c, shown).setup().get(), starter = activities.peek();
        // Started for a result, it hands its result back to its starter when it finishes.
        if (started.requestCode >= 0) results.put(activity, () -> shadowOf(starter).receiveResult(intent,
                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent()));
        activities.push(activity);
        // Surfaces are created once, at launch, so views added later get none.
        showSurfaces(activity.getWindow().getDecorView());
        System.out.println("opened " + c.getSimpleName());
    }

    void popFinished() {
        // Only finishing activities on top are popped; one finishing lower down waits until those
        // above it are gone.
        while (!activities.isEmpty() && activities.peek().isFinishing()) {
            Runnable result = results.remove(activities.pop());
            // The result is handed over after the pop, so the starter is already on top when it
            // gets it.
            if (result != null) result.run();
        }
    }

    static void clickButton(View view, String text) {
        // Visible buttons only, matched ignoring case; every match is clicked, not only the first.
        if (view instanceof Button && view.isShown() && text.equalsIgnoreCase(((Button) view).getText().toString())) {
            view.performClick();
        } else if (view instanceof ListView) {
            // List rows are matched as in a dialog's own view.
            own(view, text, false);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) clickButton(((ViewGroup) view).getChildAt(i), text);
        }
    }

    static void listButtons(View view) {
        if (view instanceof Button && view.isShown()) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof ListView) {
            own(view, null, true);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) listButtons(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Android creates the surfaces of a shown window; Robolectric leaves that to its host. */
    static void showSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
                // Each callback hears "created", then "changed" with the view's current size.
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) showSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    void command(String line) {
        Activity top = activities.peek();
        // With no activity left, a line does nothing.
        if (top == null) return;
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A shown app dialog comes before a preference dialog when "back" is typed.
        android.app.Dialog shown = dialog != null && dialog.isShowing() ? dialog : preferenceDialog();
        if (line.equals("back") && shown != null) {
            shown.onBackPressed();
        } else if (dialog != null && dialog.isShowing()) {
            // Buttons, then list items, then the custom view are tried, so one line can click more
            // than one thing.
            for (int b : BUTTONS) {
                Button button = dialog.getButton(b);
                if (button != null && button.getVisibility() == View.VISIBLE && line.equalsIgnoreCase(button.getText().toString())) button.performClick();
            }
            CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) {
                if (line.equalsIgnoreCase(items[i].toString())) shadowOf(dialog).clickOnItem(i);
            }
            // The custom view is searched only in a dialog without a list.
            if (items == null) own(dialog.findViewById(android.R.id.custom), line, false);
        } else if (preferenceDialog() != null) {
            // A text entry's dialog takes any line that names no row or button as its text.
            answer(preferenceDialog(), line);
        } else if (line.startsWith("colour ")) {
            // What the camera sees (RRGGBB), for the motion detection.
            SensorStandIn.colour = 0xff000000 | Integer.parseInt(line.substring(7), 16);
        } else if (line.equals("back")) {
            // Down then up, as one key press.
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        } else {
            PreferenceScreen screen = page(top);
            // "title#2" is the second entry with that title.
            String[] title = line.split("#(?=\\d+$)");
            // No number means the first match; "#0" matches nothing, since n never comes back to
            // 0.
            int n = title.length > 1 ? Integer.parseInt(title[1]) : 1;
            for (Preference p : entries(screen, new ArrayList<>())) {
                // The loop goes on after the click, but n reaches 0 only once, so only one entry
                // is clicked.
                if (p.getTitle() != null && title[0].equalsIgnoreCase(p.getTitle().toString()) && --n == 0) p.performClick();
            }
            // Buttons on the screen are searched only when no settings page is shown.
            if (screen == null) clickButton(top.getWindow().getDecorView(), line);
        }
        // Runs the work the line posted, so the listing below shows its effect.
        shadowOf(Looper.getMainLooper()).idle();
        // Activities that the line finished are popped before listing.
        popFinished();
        top = activities.peek();
        PreferenceScreen screen = top == null ? null : page(top);
        System.out.println("on " + (top == null ? "nothing" : top.getClass().getSimpleName()) + ":");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  dialog: " + shadowOf(dialog).getMessage());
            CharSequence[] items = dialog.getListView() == null ? null : shadowOf(dialog).getItems();
            for (int i = 0; items != null && i < items.length; i++) System.out.println("  item: " + items[i]);
            if (items == null) own(dialog.findViewById(android.R.id.custom), null, true);
            for (int b : BUTTONS) {
                Button button = dialog.getButton(b);
                if (button != null && button.getVisibility() == View.VISIBLE) System.out.println("  button: " + button.getText());
            }
        }
        if (preferenceDialog() != null) list(preferenceDialog());
        for (Preference p : entries(screen, new ArrayList<>())) {
            // Checkboxes and switches show [x] or [ ].
            System.out.println("  " + p.getTitle() + (p instanceof TwoStatePreference ? ((TwoStatePreference) p).isChecked() ? " [x]" : " [ ]" : ""));
        }
        // Buttons are listed only for a screen that is no settings page and shows no dialog.
        if (top != null && screen == null && (dialog == null || !dialog.isShowing())) listButtons(top.getWindow().getDecorView());
    }

    /**
     * A dialog's own view: a line "hint=text" types text into the field with that hint, a line
     * with a list row's title clicks that row; or, to list, prints rows, fields and texts.
     */
    static void own(View view, String line, boolean list) {
        // Hidden views and everything inside them are skipped.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListView rows = (ListView) view;
            for (int i = 0; i < rows.getCount(); i++) {
                // Each row is built fresh from the adapter; its title is the row itself when that
                // is a TextView, else its text1 child.
                View row = rows.getAdapter().getView(i, null, rows);
                String title = String.valueOf(((TextView) (row instanceof TextView ? row : row.findViewById(android.R.id.text1))).getText());
                // Check marks are listed only for multiple-choice lists.
                if (list) System.out.println("  item: " + title + (rows.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE ? rows.isItemChecked(i) ? " [x]" : " [ ]" : ""));
                else if (line.equalsIgnoreCase(title)) rows.performItemClick(row, i, rows.getAdapter().getItemId(i));
            }
        } else if (view instanceof EditText) {
            // A field without a hint counts as having the hint "null".
            String hint = String.valueOf(((EditText) view).getHint());
            if (list) System.out.println("  field: " + hint + "=" + ((EditText) view).getText());
            else if (line.toLowerCase().startsWith(hint.toLowerCase() + "=")) ((EditText) view).setText(line.substring(hint.length() + 1));
        } else if (view instanceof TextView) {
            // Buttons are left out here, since the callers list them separately.
            if (list && !(view instanceof Button) && ((TextView) view).length() > 0) System.out.println("  text: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) own(((ViewGroup) view).getChildAt(i), line, list);
        }
    }

    /** The shown dialog of a list or text entry (an androidx dialog). */
    static androidx.appcompat.app.AlertDialog preferenceDialog() {
        // Only the latest dialog counts.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d instanceof androidx.appcompat.app.AlertDialog && d.isShowing() ? (androidx.appcompat.app.AlertDialog) d : null;
    }

    static final int[] BUTTONS = { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL };

    /** Clicks the row or button with that text; else the text goes into the dialog's text field. */
    static void answer(androidx.appcompat.app.AlertDialog dialog, String line) {
        // Rows are tried first; a matching button is then clicked, and the field is left alone.
        own(dialog.getListView(), line, false);
        for (int b : BUTTONS) {
            Button button = dialog.getButton(b);
            if (button != null && button.getVisibility() == View.VISIBLE && line.equalsIgnoreCase(button.getText().toString())) {
                button.performClick();
                return;
            }
        }
        android.widget.EditText edit = dialog.findViewById(android.R.id.edit);
        // The line replaces the field's text; it is taken only once a later line names the
        // dialog's confirming button.
        if (edit != null) edit.setText(line);
    }

    static void list(androidx.appcompat.app.AlertDialog dialog) {
        own(dialog.getListView(), null, true);
        android.widget.EditText edit = dialog.findViewById(android.R.id.edit);
        if (edit != null) System.out.println("  text field: " + edit.getText());
        for (int b : BUTTONS) {
            Button button = dialog.getButton(b);
            if (button != null && button.getVisibility() == View.VISIBLE) System.out.println("  button: " + button.getText());
        }
    }

    /** The entries of a page, those in its categories included. */
    static List<Preference> entries(PreferenceGroup group, List<Preference> all) {
        for (int i = 0; group != null && i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            // Categories are walked into; nested screens are listed as entries and not opened.
            if (p instanceof PreferenceCategory) entries((PreferenceGroup) p, all);
            else all.add(p);
        }
        return all;
    }

    static PreferenceScreen page(Activity activity) {
        if (!(activity instanceof FragmentActivity)) return null;
        // The page shown is the nav host's primary fragment; anything other than a preference
        // fragment gives null.
        Fragment host = ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.nav_host);
        Fragment shown = host == null ? null : host.getChildFragmentManager().getPrimaryNavigationFragment();
        return shown instanceof PreferenceFragmentCompat ? ((PreferenceFragmentCompat) shown).getPreferenceScreen() : null;
    }

    /**
     * STAND-IN for Android's own pickers, which Robolectric lacks: a list screen whose rows are the
     * external storage and its folders (the folder picker, asked through a chooser) or "Silent" and
     * the default sounds by name (the ringtone picker); the row picked is the result, as the system gives it.
     */
    public static class SystemPicker extends ListActivity {
        final List<String> rows = new ArrayList<>();
        final List<Intent> picks = new ArrayList<>();

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            // A chooser wraps the real request in EXTRA_INTENT.
            Intent asked = getIntent().hasExtra(Intent.EXTRA_INTENT) ? getIntent().getParcelableExtra(Intent.EXTRA_INTENT) : getIntent();
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.getAction())) {
                File root = Environment.getExternalStorageDirectory();
                // The empty name is the storage root itself, shown as "/".
                List<String> folders = new ArrayList<>(List.of(""));
                // A root that cannot be listed throws here.
                for (File f : Objects.requireNonNull(root.listFiles())) if (f.isDirectory()) folders.add(f.getName());
                for (String folder : folders) {
                    rows.add("/" + folder);
                    // The flags that were asked for go back with the tree URI.
                    picks.add(new Intent().addFlags(asked.getFlags()).setData(DocumentsContract.buildTreeDocumentUri(
                            "com.android.externalstorage.documents", "primary:" + folder)));
                }
            } else if (RingtoneManager.ACTION_RINGTONE_PICKER.equals(asked.getAction())) {
                // "Silent" is offered only when asked for, and it picks a null URI.
                if (asked.getBooleanExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)) {
                    rows.add("Silent");
                    picks.add(new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
                }
                for (int type : new int[] { RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_ALARM }) {
                    Uri uri = RingtoneManager.getDefaultUri(type);
                    // The player's stand-in plays it for a second.
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, uri),
                            new ShadowMediaPlayer.MediaInfo(1000, 0));
                    // A row's text is the last path segment of its URI.
                    rows.add(uri.getLastPathSegment());
                    picks.add(new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
                }
            }
            setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        }

        @Override
        protected void onListItemClick(ListView list, View row, int position, long id) {
            // Always RESULT_OK; backing out sets no result.
            setResult(RESULT_OK, picks.get(position));
            finish();
        }
    }
}
