package com.garbelio.webcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ProviderInfo;
import android.os.IBinder;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.navigation.AppLog;

import com.garbelio.ipwebcamftp.TaskerAction;
import com.garbelio.ipwebcamftp.activities.DropboxFileworksAuth;
import com.garbelio.ipwebcamftp.activities.EmailFileworksAuth;
import com.garbelio.ipwebcamftp.activities.FtpFileworksAuth;
import com.garbelio.ipwebcamftp.activities.SdCardFileworksAuth;
import com.garbelio.ipwebcamftp.activities.SftpFileworksAuth;
import com.garbelio.ipwebcamftp.services.FtpService;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.garbelio.ipwebcamftp.services.SftpService;
import com.garbelio.ipwebcamftp.services.TaskerService;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Before;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import dropbox.DropboxStandIn;
import endpoints.StorageEndpoint;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import fileworks.ZipArchive;
import fileworks.ZipEntryStream;
import fileworks.ZipFolder;
import support.SshKeys;
import util.TokenEncoder;

/** Each upload service puts a file on its server on 127.0.0.1, and refuses a token of another type. */
@RunWith(RobolectricTestRunner.class)
public class UploaderServicesTest {
    /**
     * A new folder for each test, deleted after it, so two tests can both ask for "sftp" or
     * "dropbox" without clashing.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindServices() throws Exception {
        ServiceBinder.bindAll(app);
    }

    /** Binds the service as a client does and connects it with the token. */
    ZipFolder connect(String serviceClass, String token) throws Exception {
        // An array, because the anonymous connection cannot assign a local; its callback fills
        // element 0.
        final IBinder[] binder = new IBinder[1];
        app.bindService(new Intent().setClassName(app.getPackageName(), serviceClass), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper. Until the looper is idled,
        // binder[0] is still null and the line below has nothing to wrap.
        shadowOf(Looper.getMainLooper()).idle();
        // A refused token gives null here; the tests below offer another uploader's token and
        // assert null.
        return ZipArchive.Stub.asInterface(binder[0]).connect(token);
    }

    /**
     * Opens a setup screen, types the values into the fields with the given hints and taps OK: the
     * screen returns the service and the token, which the test then binds and connects with.
     */
    ZipFolder setUp(Class<? extends Activity> screen, Object... hintsAndValues) throws Exception {
        // setup() runs the screen through create, start and resume, so its fields and OK button
        // exist before they are typed into.
        return setUp(Robolectric.buildActivity(screen).setup().get(), hintsAndValues);
    }

    ZipFolder setUp(Activity screen, Object... hintsAndValues) throws Exception {
        Intent result = ok(screen, hintsAndValues);
        // Kept so a test can later offer this same token to a different service class.
        lastToken = result.getStringExtra("com.garbelio.fileworks.TOKEN");
        return connect(result.getStringExtra("com.garbelio.fileworks.SERVICE_CLASS"), lastToken);
    }

    /** Types into a setup screen's fields and taps OK: its result. */
    Intent ok(Activity activity, Object... hintsAndValues) {
        // Pairs of hint then value: ("port", 2121) types "2121" into the field hinted "port". An
        // odd count throws on the missing value.
        for (int i = 0; i < hintsAndValues.length; i += 2) {
            // A hint that matches no field gives null, and the test fails here with a
            // NullPointerException.
            field(activity.getWindow().getDecorView(), hintsAndValues[i].toString()).setText(hintsAndValues[i + 1].toString());
        }
        activity.findViewById(R.id.button_ok).performClick();
        // OK must close the screen with a result. A form that stays open fails here.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(app.getPackageName(), result.getStringExtra("com.garbelio.fileworks.SERVICE_PACKAGE"));
        assertEquals(activity.getTitle(), result.getStringExtra("com.garbelio.fileworks.BLURB"));
        return result;
    }

    String lastToken;

    /**
     * Depth-first search of the view tree for the first EditText whose hint equals the text, or
     * null when there is none. String.valueOf turns a missing hint into "null" instead of
     * throwing.
     */
    static EditText field(View view, String hint) {
        if (view instanceof EditText && hint.equals(String.valueOf(((EditText) view).getHint()))) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * path and mode go to open unchanged. A name, when given, is set before any byte is written.
     * One write call must take the whole array, or the length assert fails.
     */
    static void write(ZipFolder zip, String[] path, int mode, String name, byte[] bytes) throws Exception {
        ZipEntryStream s = zip.open(path, mode);
        assertNotNull(s);
        if (name != null) s.setName(name);
        assertEquals(bytes.length, s.write(bytes, 0, bytes.length));
        s.close();
    }

    /** An SFTP server on 127.0.0.1 serving root, which lets in user "cam" with the app's key only. */
    static SshServer sftpServer(File root) throws IOException {
        SshServer sshd = SshServer.setUpDefaultServer();
        // Loopback only. Port 0 lets the system pick a free port, which getPort reads back after
        // start.
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Only user "cam" with the key from SshKeys gets in.
        sshd.setPublickeyAuthenticator((user, key, session) -> {
            try {
                // The key is kept as Base64 of a public-key line. It is decoded and parsed again
                // at each login attempt.
                String line = new String(Base64.decode(SshKeys.publicKey.get(), Base64.NO_WRAP), StandardCharsets.UTF_8);
                return "cam".equals(user) && KeyUtils.compareKeys(key, PublicKeyEntry.parsePublicKeyEntry(line.trim())
                        .resolvePublicKey(null, null, PublicKeyEntryResolver.FAILING));
            } catch (Exception e) {
                // A key that cannot be parsed or compared refuses the login instead of throwing
                // inside the server.
                return false;
            }
        });
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // root is the whole file system the client sees, so dir "up" lands in root/up.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        return sshd;
    }

    @Test
    public void sftpUploadsWithTheAppsKeyAndRefusesAnotherType() throws Exception {
        File root = folder.newFolder("sftp");
        new File(root, "up").mkdir();
        SshServer sshd = sftpServer(root);
        try {
            ZipFolder zip = setUp(SftpFileworksAuth.class, "host", "127.0.0.1", "port", sshd.getPort(), "user", "cam", "dir", "up");
            assertNotNull(zip);
            byte[] clip = "first clip".getBytes(StandardCharsets.UTF_8);
            write(zip, new String[] {"a.mp4"}, 6, null, clip);
            // disconnect must report true once the file is complete on the server.
            assertTrue(zip.disconnect());
            // the folder connects again for the next file
            write(zip, new String[] {"b.mp4"}, 6, null, clip);
            assertTrue(zip.disconnect());
            // The files are read only after both disconnects, when both are closed.
            assertArrayEquals(clip, Files.readAllBytes(new File(root, "up/a.mp4").toPath()));
            assertArrayEquals(clip, Files.readAllBytes(new File(root, "up/b.mp4").toPath()));

            // a token of another uploader is refused
            assertNull(connect(SftpService.class.getName(), TokenEncoder.encode("[{\"tt\":\"ftp\"}]")));
        } finally {
            sshd.stop(true);
        }
    }

    @Test
    public void ftpUploadsToTheServersFolder() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 0 picks a free port. getServerControlPort gives the real one only after start.
        ftp.setServerControlPort(0);
        // Home "/" makes dir "up" resolve to "/up" in the fake file system.
        ftp.addUserAccount(new UserAccount("cam", "pw", "/"));
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        // The fake file system holds only what is added, so "/up" must be there to take the
        // uploads.
        fs.add(new DirectoryEntry("/up"));
        ftp.setFileSystem(fs);
        ftp.start();
        try {
            ZipFolder zip = setUp(FtpFileworksAuth.class, "host", "127.0.0.1", "port", ftp.getServerControlPort(),
                    "user", "cam", "password", "pw", "dir", "up");
            byte[] clip = "ftp clip".getBytes(StandardCharsets.UTF_8);
            write(zip, new String[] {"a.mp4"}, 6, null, clip);
            assertTrue(zip.disconnect());
            write(zip, new String[] {"b.mp4"}, 6, null, clip);
            assertTrue(zip.disconnect());
            for (String name : new String[] {"/up/a.mp4", "/up/b.mp4"}) {
                // The fake file system keeps its files in memory, not on disk, so they are read
                // back through its entries.
                try (java.io.InputStream in = ((FileEntry) fs.getEntry(name)).createInputStream()) {
                    assertArrayEquals(clip, AppLog.readAll(in));
                }
            }
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void aTurnedSetupScreenShowsOneFormReturnsWhatIsTypedThereAndAsksForAFolderOnce() {
        // recreate() rebuilds the screen as on a turn of the device. One fragment after it means
        // the form was not added a second time.
        FtpFileworksAuth screen = Robolectric.buildActivity(FtpFileworksAuth.class).setup().recreate().get();
        assertEquals(1, screen.getSupportFragmentManager().getFragments().size());
        // The token comes from the recreated screen, so what is typed after the turn must reach
        // it.
        String token = ok(screen, "host", "cam.example").getStringExtra("com.garbelio.fileworks.TOKEN");
        assertTrue(TokenEncoder.decode(token).contains("\"host\":\"cam.example\""));

        ActivityController<SdCardFileworksAuth> sdCard = Robolectric.buildActivity(SdCardFileworksAuth.class).setup();
        // setup itself starts the folder picker.
        assertNotNull(shadowOf(sdCard.get()).getNextStartedActivity());
        sdCard.recreate();
        // getNextStartedActivity takes intents off one queue. So exactly one more start follows
        // the recreate, and the null below shows there was no second one.
        assertNotNull(shadowOf(sdCard.get()).getNextStartedActivity());
        assertNull(shadowOf(sdCard.get()).getNextStartedActivity());
    }

    @Test
    public void emailSendsTheFilesWithSubjectAndMessageAtDisconnect() throws Exception {
        // A dynamic port avoids a clash with anything already listening on the fixed test port.
        GreenMail mail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
        mail.start();
        try {
            ZipFolder zip = setUp(EmailFileworksAuth.class, "host", "127.0.0.1", "port", mail.getSmtp().getPort(),
                    "from", "cam@example.org", "to", "me@example.org");
            byte[] clip = "mailed clip".getBytes(StandardCharsets.UTF_8);
            // The path ["rec", "a.mp4"] arrives as an attachment named only "a.mp4", as checked
            // below.
            write(zip, new String[] {"rec", "a.mp4"}, 6, null, clip);
            // An empty path with a name gives a text: "subject" becomes the subject, and "message"
            // becomes the first body part.
            write(zip, new String[0], 2, "subject", "Motion".getBytes(StandardCharsets.UTF_8));
            write(zip, new String[0], 2, "message", "At the door".getBytes(StandardCharsets.UTF_8));
            // Nothing is sent while writing; the mail goes out only at disconnect.
            assertEquals(0, mail.getReceivedMessages().length);
            assertTrue(zip.disconnect());
            MimeMessage[] got = mail.getReceivedMessages();
            assertEquals(1, got.length);
            assertEquals("Motion", got[0].getSubject());
            MimeMultipart parts = (MimeMultipart) got[0].getContent();
            assertEquals("At the door", parts.getBodyPart(0).getContent());
            assertEquals("a.mp4", parts.getBodyPart(1).getFileName());
            assertArrayEquals(clip, AppLog.readAll(parts.getBodyPart(1).getInputStream()));
            // another uploader's token is refused
            assertNull(connect(FtpService.class.getName(), lastToken));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void dropboxUploadsWithItsKeyAndAWrongKeyFails() throws Exception {
        File kept = folder.newFolder("dropbox");
        DropboxStandIn dropbox = new DropboxStandIn(kept, "k1", 0);
        try {
            ZipFolder zip = setUp(DropboxFileworksAuth.class, "key", "k1", "dir", "cam", "url", dropbox.address());
            byte[] clip = "dropbox clip".getBytes(StandardCharsets.UTF_8);
            write(zip, new String[] {"a.mp4"}, 6, null, clip);
            assertTrue(zip.disconnect());
            // The typed dir "cam" becomes the subfolder under kept.
            assertArrayEquals(clip, Files.readAllBytes(new File(kept, "cam/a.mp4").toPath()));

            zip = setUp(DropboxFileworksAuth.class, "key", "k2", "url", dropbox.address());
            write(zip, new String[] {"b.mp4"}, 6, null, clip);
            // The wrong key shows only at disconnect, which returns false. The write before it
            // does not fail.
            assertFalse(zip.disconnect());
            // No dir is typed this time, so the check looks at the top of kept.
            assertFalse(new File(kept, "b.mp4").exists());
        } finally {
            dropbox.stop();
        }
    }

    @Test
    public void scriptUploadsARecordingThroughTheSftpUploader() throws Exception {
        File root = folder.newFolder("sftp");
        SshServer sshd = sftpServer(root);
        ScriptsTest scripts = new ScriptsTest();
        try {
            AppContextHolder.context = app;
            // The script names 'rec.mp4' without a folder, so the file is put into the storage
            // root where that name finds it.
            File storage = StorageEndpoint.defaultRoot(app);
            storage.mkdirs();
            byte[] clip = "recorded clip".getBytes(StandardCharsets.UTF_8);
            Files.write(new File(storage, "rec.mp4").toPath(), clip);
            // A token built by hand, without a setup screen. It has no "dir", so clip.mp4 is
            // awaited at the SFTP root.
            String sftp = TokenEncoder.encode("[{\"tt\":\"sftp\",\"host\":\"127.0.0.1\",\"port\":" + sshd.getPort() + ",\"user\":\"cam\"}]");
            // The uploader is named by package and service class, as a setup result would name it.
            // target renames rec.mp4 to clip.mp4.
            scripts.startWith("ipwebcam.create_uploader('[{\"package\":\"" + app.getPackageName()
                    + "\",\"klass\":\"" + SftpService.class.getName() + "\",\"uploaderBlurb\":\"SFTP\"}]', function(archive) {\n"
                    + "  ipwebcam.upload(archive, '" + sftp + "', [{file: 'rec.mp4', target: 'clip.mp4', metadata: {cam: 'door'}}],\n"
                    + "    null, null);\n"
                    + "});\n", "", "");
            // The upload runs in the background after startWith returns, so the file is awaited
            // instead of read at once.
            assertArrives(clip, new File(root, "clip.mp4"));
        } finally {
            scripts.stop();
            sshd.stop(true);
        }
    }

    /** Waits up to 30 s, running the main looper, for the file to hold the bytes uploaded in the background. */
    static void assertArrives(byte[] bytes, File file) throws Exception {
        // The file may be seen half written. Waiting for the full length before comparing avoids
        // reading a partial upload.
        waitFor(() -> file.length() >= bytes.length);
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
    }

    /** Waits up to 30 s, running the main looper, until done holds. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // 1500 rounds of 20 ms make the 30 s. A timeout fails nothing by itself; the assert that
        // follows does.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Idling lets main-thread callbacks, such as service connections, run while the
            // background work goes on.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void taskerActionChoosesAnUploaderAndItsBundleFiresAnUpload() throws Exception {
        File kept = folder.newFolder("dropbox");
        DropboxStandIn dropbox = new DropboxStandIn(kept, "k1", 0);
        try {
            byte[] clip = "tasker clip".getBytes(StandardCharsets.UTF_8);
            File rec = folder.newFile("rec.mp4");
            Files.write(rec.toPath(), clip);
            TaskerAction action = Robolectric.buildActivity(TaskerAction.class).setup().get();
            View screen = action.getWindow().getDecorView();
            // no uploader chosen yet
            action.findViewById(R.id.button_ok).performClick();
            assertFalse(action.isFinishing());
            assertEquals(app.getString(R.string.not_configured), ShadowToast.getTextOfLatestToast());

            AppHost.clickButton(screen, app.getString(R.string.choose_uploader));
            shadowOf(Looper.getMainLooper()).idle();
            // Item index 3 must open DropboxFileworksAuth, as the next assert checks. Reordering
            // the list breaks this.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
            Intent setup = shadowOf(action).getNextStartedActivity();
            assertEquals(DropboxFileworksAuth.class.getName(), setup.getComponent().getClassName());
            // Built from the started intent, so the setup screen sees what the action passed to
            // it.
            Activity auth = Robolectric.buildActivity(DropboxFileworksAuth.class, setup).setup().get();
            // The setup screen's OK result goes back to the action as an activity result.
            shadowOf(action).receiveResult(setup, Activity.RESULT_OK, ok(auth, "key", "k1", "url", dropbox.address()));
            field(screen, app.getString(R.string.upload_file)).setText(rec.getPath());
            // A target with a folder: "door/clip.mp4" is expected at kept/door/clip.mp4.
            field(screen, app.getString(R.string.target_name)).setText("door/clip.mp4");
            action.findViewById(R.id.button_ok).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(action).getResultCode());
            Intent edited = shadowOf(action).getResultIntent();
            assertEquals(app.getString(R.string.dropbox_uploader), edited.getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"));

            // Tasker fires the action with the saved bundle
            app.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING").setPackage(app.getPackageName())
                    .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", edited.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE")));
            // Idling delivers the broadcast. Its receiver starts TaskerService, which Robolectric
            // records instead of running, so the service is built and started by hand below.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();
            // startCommand(0, 1) passes flags 0 and start id 1.
            TaskerService service = Robolectric.buildService(TaskerService.class, started).create().startCommand(0, 1).get();
            // the service stops itself only once the upload is over and the uploader unbound
            waitFor(() -> shadowOf(service).isStoppedBySelf());
            assertArrayEquals(clip, Files.readAllBytes(new File(kept, "door/clip.mp4").toPath()));
            // Exactly one connection is left unbound at the end.
            assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        } finally {
            dropbox.stop();
        }
    }

    @Test
    public void sdCardScreenPicksAFolderWhereItsServiceWrites() throws Exception {
        // root is static, so it is set before the provider is created and before any document is
        // asked for.
        FolderDocumentsProvider.root = folder.newFolder("tree");
        ProviderInfo info = new ProviderInfo();
        info.authority = "test.documents";
        info.exported = info.grantUriPermissions = true;
        // Access needs MANAGE_DOCUMENTS, as the platform requires of a documents provider.
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Registers the provider under "test.documents", the authority of the tree picked below.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);

        Activity screen = Robolectric.buildActivity(SdCardFileworksAuth.class).setup().get();
        Button ok = screen.findViewById(R.id.button_ok);
        // OK stays disabled until a folder is picked.
        assertFalse(ok.isEnabled());
        // the storage permission is held (from Android 13 on none is asked), then the folder picker opens
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The picker comes wrapped in a chooser; the real intent is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Cancelling the picker shows the cancel text in the status. choose_folder then asks
        // again.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.cancelled_by_user), SdCardFileworksAuth.statusText.getText().toString());
        AppHost.clickButton(screen.getWindow().getDecorView(), app.getString(R.string.choose_folder));
        chooser = shadowOf(screen).getNextStartedActivity();
        // The tree's document id is "cam". The check at the end expects the upload directly in the
        // provider's root.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.documents", "cam")));
        assertTrue(ok.isEnabled());
        // No fields are typed; OK is tapped with the picked folder only.
        ZipFolder zip = setUp(screen);
        byte[] clip = "tree clip".getBytes(StandardCharsets.UTF_8);
        write(zip, new String[] {"a.mp4"}, 6, null, clip);
        assertTrue(zip.disconnect());
        assertArrayEquals(clip, Files.readAllBytes(new File(FolderDocumentsProvider.root, "a.mp4").toPath()));
    }

    @Test
    public void cancelReturnsNoUploader() {
        Activity screen = Robolectric.buildActivity(FtpFileworksAuth.class).setup().get();
        screen.findViewById(R.id.button_cancel).performClick();
        assertTrue(screen.isFinishing());
        // Cancel must close the screen with RESULT_CANCELED, not OK.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
