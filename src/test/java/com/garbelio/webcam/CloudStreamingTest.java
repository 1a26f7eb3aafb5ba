package com.garbelio.webcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;

import com.garbelio.webcam.configpages.CloudStreamingConfiguration;
import com.garbelio.webcam.utils.PrefStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import javax.net.ssl.HttpsURLConnection;

import zentarix.ZentarixServer;

/**
 * Robolectric tests of the cloud streaming page against a local ZentarixServer. The server is
 * shared by the whole class and keeps its accounts, so each test signs up with an email of its
 * own.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudStreamingTest {
    /** One stand-in for the class; each test uses its own login. */
    static ZentarixServer cloud;
    CloudStreamingConfiguration page;

    @Before
    public void openPageOnTheStandIn() throws Exception {
        // Created once and kept across tests, so accounts and devices from earlier tests stay on
        // it.
        if (cloud == null) cloud = new ZentarixServer();
        // Points the app's HTTPS connections at the server's client context. This must be set
        // before any request, or the app's calls would not accept the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(cloud.clientContext.getSocketFactory());
        // a device's id, which the registration sends and Robolectric leaves unset
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // Robolectric gives every test fresh preferences, so the server address is written again
        // before each test.
        page = SettingsPages2Test.open(R.string.cloud_streaming_configuration);
        PrefStore.setString(PrefStore.StringKey.ZentarixServer, cloud.address());
    }

    /**
     * Clearing the static field lets the next class that uses it create a new server.
     */
    @AfterClass
    public static void stopStandIn() {
        cloud.stop();
        cloud = null;
    }

    static AlertDialog shown() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Taps the button with that text on the dialog shown. */
    void tap(int text) {
        // Looks at the positive and negative buttons only. If neither has the text, nothing is
        // tapped and the next assertion fails instead.
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE }) {
            Button button = shown().getButton(which);
            if (page.getString(text).contentEquals(button.getText())) button.performClick();
        }
        // Runs the work the click posted, such as the next dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the account entry, then the row of the account menu. */
    void account(int row) {
        SettingsPages2Test.find(page, R.string.zentarix_login_email).performClick();
        // The account menu is either a plain list dialog or a custom view holding a ListView. Both
        // kinds are handled.
        if (shown().getListView() != null) shadowOf(shown()).clickOnItem(row);
        else shadowOf((ListView) shadowOf(shown()).getView()).performItemClick(row);
    }

    /** Fills the form shown, taps its button and waits for the server's answers. */
    void submit(String email, String password) throws InterruptedException {
        AlertDialog form = shown();
        ((EditText) form.findViewById(R.id.edtLogin)).setText(email);
        ((EditText) form.findViewById(R.id.edtPassword)).setText(password);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server answers off the main thread. The loop polls up to 400 × 25 ms, about 10 s,
        // idling the looper each round until no progress dialog shows. A timeout does not fail
        // here; the caller's next check does.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (!(latest instanceof ProgressDialog) || !latest.isShowing()) break;
            Thread.sleep(25);
        }
    }

    /** Creates the account through the page: it logs in and registers the device. */
    void createAccount(String email) throws InterruptedException {
        account(0);
        submit(email, "secret");
        // This Yes stores the suggested size: bitrate 1200000 and 7 fps, as the tests below check.
        tap(R.string.yes); // the suggested video size
        assertEquals(page.getString(R.string.zentarix_ready_to_stream), shadowOf(shown()).getTitle().toString());
        tap(R.string.ok);
    }

    @Test
    public void createdAccountLogsInAndAWrongPasswordIsRefused() throws Exception {
        createAccount("ann@example.com");
        assertTrue(PrefStore.getBool(PrefStore.BoolKey.ZentarixValid));
        assertEquals("ann@example.com", PrefStore.getString(PrefStore.StringKey.ZentarixEmail));
        assertFalse(PrefStore.getString(PrefStore.StringKey.ZentarixUid).isEmpty());
        assertEquals(1200000, PrefStore.getInt(PrefStore.IntKey.VideoBitrate)); // the size check's Yes
        // Row 0 creates an account while logged out and logs out while logged in.
        account(0); // log out
        assertFalse(PrefStore.getBool(PrefStore.BoolKey.ZentarixValid));
        account(1);
        submit("ann@example.com", "guess");
        assertEquals(page.getString(R.string.cloud_login_failed),
                ((TextView) shown().findViewById(R.id.txtError)).getText().toString());
        assertFalse(PrefStore.getBool(PrefStore.BoolKey.ZentarixValid));
    }

    @Test
    public void theClouds7FpsShowsAs7InTheFpsLimitAndTypedFpsAreStoredInThousandths() throws Exception {
        createAccount("dan@example.com"); // its Yes stores the cloud's 7 fps
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        settings.SettingsScreen camera = SettingsPages2Test.open(R.string.video_preferences);
        EditTextPreference fps = (EditTextPreference) SettingsPages2Test.find(camera, R.string.fps_limit);
        assertEquals("7", fps.getSummary().toString());
        assertEquals("7", fps.getText()); // what its dialog shows
        SettingsPagesTest.enter(fps, "15");
        assertEquals(15000, PrefStore.getInt(PrefStore.IntKey.Fps));
        assertEquals("15", fps.getSummary().toString());
    }

    @Test
    public void takenDeviceNameGetsTheNextNumber() throws Exception {
        createAccount("bob@example.com");
        String first = PrefStore.getString(PrefStore.StringKey.ZentarixUid);
        account(0); // log out
        account(0);
        submit("bob@example.com", "secret");
        assertEquals(page.getString(R.string.cloud_account_already_exists),
                ((TextView) shown().findViewById(R.id.txtError)).getText().toString());
        // Switches to the login form with the email and password kept. submit still fills them
        // again.
        shown().getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); // "Log in?" keeps what was typed
        shadowOf(Looper.getMainLooper()).idle();
        submit("bob@example.com", "secret");
        tap(R.string.ok);
        // The device title is the app name plus " — IP Webcam". A second device under the same
        // account with that title gets " [2]".
        String title = PrefStore.getAppName() + " \u2014 IP Webcam";
        assertEquals(java.util.Set.of(title, title + " [2]"), cloud.devices.get("bob@example.com"));
        // The second login registers another device, so the stored uid changes.
        assertFalse(first.equals(PrefStore.getString(PrefStore.StringKey.ZentarixUid)));
    }

    @Test
    public void malformedEmailIsAskedForAgain() throws Exception {
        account(1);
        submit("bob.example.com", "secret");
        assertEquals(page.getString(R.string.wrong_email), ((TextView) shown().findViewById(R.id.txtError)).getText().toString());
        // A malformed email keeps the form open with the typed text left in place.
        assertEquals("bob.example.com", ((EditText) shown().findViewById(R.id.edtLogin)).getText().toString());
    }

    @Test
    public void faqAnswerReturnsToTheQuestions() {
        SettingsPages2Test.find(page, R.string.cloud_faq).performClick();
        AlertDialog questions = shown();
        assertEquals(7, shadowOf(questions).getItems().length);
        shadowOf(questions).clickOnItem(0);
        assertEquals(page.getString(R.string.zentarix_faq_1_desc), shadowOf(shown()).getMessage().toString());
        tap(R.string.ok);
        // OK on an answer goes back to the list, which starts with the first question again.
        assertEquals(page.getString(R.string.zentarix_faq_1), shadowOf(shown()).getItems()[0].toString());
    }

    @Test
    public void enabledStreamingShowsOnTheServerScreen() throws Exception {
        createAccount("carol@example.com");
        CheckBoxPreference enabled = (CheckBoxPreference) SettingsPages2Test.find(page, R.string.cloud_streaming_active);
        assertTrue(enabled.isChecked());
        // Two clicks turn streaming off and then back on, and the preference follows each one.
        enabled.performClick();
        assertFalse(PrefStore.getBool(PrefStore.BoolKey.ZentarixEnabled));
        enabled.performClick();
        assertTrue(PrefStore.getBool(PrefStore.BoolKey.ZentarixEnabled));
        ServerScreenTest server = new ServerScreenTest();
        server.start("", "");
        try {
            TextView ips = server.rolling.findViewById(R.id.ipsTV);
            // The cloud link is the last line of the address list.
            assertTrue(ips.getText().toString().endsWith("\nhttp://zentarix.com/my"));
            server.rolling.findViewById(R.id.helpBtn).performClick();
            shadowOf((ListView) shadowOf(shown()).getView()).performItemClick(0); // the cloud row
            // The message's $ACCOUNT placeholder holds the logged-in email.
            assertEquals(page.getString(R.string.connect_using_zentarix_enabled).replace("$ACCOUNT", "carol@example.com"),
                    shadowOf(shown()).getMessage().toString());
        } finally {
            server.stop();
        }
    }
}
