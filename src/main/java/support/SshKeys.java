package support;

import android.content.SharedPreferences;
import android.util.Base64;

import androidx.preference.PreferenceManager;

import com.garbelio.ipwebcamftp.App;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;

/**
 * The app's own SSH key pair, with which the SFTP uploader logs in: made on first use and kept in
 * the app's preferences. The private key is PEM, the public key an OpenSSH line (for the server's
 * authorized_keys), both in Base64.
 */
public final class SshKeys {
    public static final Key privateKey = new Key("sshPrivateKey");
    public static final Key publicKey = new Key("sshPublicKey");

    public static final class Key {
        final String name;

        Key(String name) {
            this.name = name;
        }

        public String get() {
            // One lock, shared by both keys, so two first calls cannot make two different pairs.
            synchronized (SshKeys.class) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.context);
                // If this key is absent, a new pair is made and both entries are overwritten, the
                // other key included.
                if (!prefs.contains(name)) {
                    try {
                        // An ECDSA pair on a 256-bit curve.
                        KeyPair pair = KeyPair.genKeyPair(new JSch(), KeyPair.ECDSA, 256);
                        ByteArrayOutputStream prv = new ByteArrayOutputStream(), pub = new ByteArrayOutputStream();
                        pair.writePrivateKey(prv);
                        // The comment closing the OpenSSH line is "ipwebcam".
                        pair.writePublicKey(pub, "ipwebcam");
                        // commit writes to disk before returning, so the pair is kept even if the
                        // process ends right after.
                        prefs.edit().putString(privateKey.name, Base64.encodeToString(prv.toByteArray(), Base64.NO_WRAP))
                                .putString(publicKey.name, Base64.encodeToString(pub.toByteArray(), Base64.NO_WRAP))
                                .commit();
                    } catch (JSchException e) {
                        // A failed generation comes out as an unchecked exception, and no key is
                        // stored.
                        throw new IllegalStateException(e);
                    }
                }
                return prefs.getString(name, null);
            }
        }
    }
}
