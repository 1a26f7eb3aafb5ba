package options;

import androidx.navigation.AppLog;

import settings.TokenCodec;

/**
 * The Dropbox uploader's settings: the access key (kept in {@link #secret} until OK), the folder,
 * and the address of Dropbox's content server.
 */
public class DropboxOptions extends TokenForm {
    public static final Column<String> TYPE = AppLog.stringColumn();
    public static final Column<String> accessKey = AppLog.stringColumn();
    public static final Column<String> BASE_DIR = AppLog.stringColumn();
    public static final Column<String> URL = AppLog.stringColumn();
    /**
     * Triples of token name, column and default. TYPE's "dropbox" marks the uploader kind.
     */
    public static final OptionTable schema = OptionTable.create(null, new Object[] {
            "tt", TYPE, "dropbox",
            "key", accessKey, "",
            "dir", BASE_DIR, "",
            "url", URL, "https://content.dropboxapi.com",
    }, TokenCodec.SCHEMA);

    public static final class Secret {
        public String value = "";
    }

    public final OptionTable token;
    public final Secret secret = new Secret();
    public final String logTag = "DropboxOptions";

    public DropboxOptions() {
        super(schema);
        // token is the same table as settings, not a copy.
        token = settings;
    }

    @Override
    protected void set(Column key, String text) {
        // The access key goes only into secret, not into the table; other columns go to the base.
        if (key == accessKey) secret.value = text;
        else super.set(key, text);
    }
}
