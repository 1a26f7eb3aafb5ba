package com.garbelio.webcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.garbelio.ipwebcamftp.services.SftpService;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import fileworks.ZipArchive;
import fileworks.ZipEntryStream;
import fileworks.ZipFolder;
import options.OptionTable;
import settings.Options;
import settings.TokenCodec;
import support.SshKeys;
import util.StateHelper;
import util.TokenEncoder;

/** Each upload service puts a file on its server on 127.0.0.1, and refuses a token of another type. */
@RunWith(RobolectricTestRunner.class)
public class UploaderServicesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bindServices() throws Exception {
        ServiceBinder.bindAll(app);
    }

    /** Binds the service as a client does and connects it with the token. */
    ZipFolder connect(String serviceClass, String token) throws Exception {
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
        shadowOf(Looper.getMainLooper()).idle();
        return ZipArchive.Stub.asInterface(binder[0]).connect(token);
    }

    /** A token of the schema's defaults with the given fields set, as the setup screens make it. */
    static String token(OptionTable schema, Object... fields) throws Exception {
        OptionTable t = OptionTable.create(null, null, TokenCodec.serialize(schema));
        StateHelper.initState(null, t, schema);
        for (int i = 0; i < fields.length; i += 2) t.put(0, (options.Column<Object>) fields[i], fields[i + 1]);
        return TokenEncoder.encode(TokenCodec.readString(t, schema));
    }

    static void write(ZipFolder zip, String[] path, int mode, String name, byte[] bytes) throws Exception {
        ZipEntryStream s = zip.open(path, mode);
        assertNotNull(s);
        if (name != null) s.setName(name);
        assertEquals(bytes.length, s.write(bytes, 0, bytes.length));
        s.close();
    }

    @Test
    public void sftpUploadsWithTheAppsKeyAndRefusesAnotherType() throws Exception {
        File root = folder.newFolder("sftp");
        new File(root, "up").mkdir();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // only the app's own key logs in
        sshd.setPublickeyAuthenticator((user, key, session) -> {
            try {
                String line = new String(Base64.decode(SshKeys.publicKey.get(), Base64.NO_WRAP), StandardCharsets.UTF_8);
                return "cam".equals(user) && KeyUtils.compareKeys(key, PublicKeyEntry.parsePublicKeyEntry(line.trim())
                        .resolvePublicKey(null, null, PublicKeyEntryResolver.FAILING));
            } catch (Exception e) {
                return false;
            }
        });
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
        sshd.start();
        try {
            String token = token(Options.TEMPLATE, Options.HOST, "127.0.0.1", Options.PORT, sshd.getPort(),
                    Options.USER, "cam", Options.BASE_DIR, "up");
            ZipFolder zip = connect(SftpService.class.getName(), token);
            assertNotNull(zip);
            byte[] clip = "first clip".getBytes(StandardCharsets.UTF_8);
            write(zip, new String[] {"a.mp4"}, 6, null, clip);
            assertTrue(zip.disconnect());
            // the folder connects again for the next file
            write(zip, new String[] {"b.mp4"}, 6, null, clip);
            assertTrue(zip.disconnect());
            assertArrayEquals(clip, Files.readAllBytes(new File(root, "up/a.mp4").toPath()));
            assertArrayEquals(clip, Files.readAllBytes(new File(root, "up/b.mp4").toPath()));

            assertNull(connect(SftpService.class.getName(), TokenEncoder.encode("[{\"tt\":\"ftp\"}]")));
        } finally {
            sshd.stop(true);
        }
    }
}
