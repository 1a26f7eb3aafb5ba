package options;

import androidx.navigation.AppLog;

import settings.TokenCodec;

/** The FTP uploader's settings. */
public class FtpOptions extends TokenForm {
    public static final Column<String> TYPE = AppLog.stringColumn();
    public static final Column<String> HOST = AppLog.stringColumn();
    public static final Column<Integer> PORT = AppLog.numberColumn();
    public static final Column<String> USER = AppLog.stringColumn();
    public static final Column<String> PASSWORD = AppLog.stringColumn();
    public static final Column<String> BASE_DIR = AppLog.stringColumn();
    /**
     * Triples of token name, column and default. Defaults are port 21 and the login "anonymous".
     */
    public static final OptionTable schema = OptionTable.create(null, new Object[] {
            "tt", TYPE, "ftp",
            "host", HOST, "",
            "port", PORT, 21,
            "user", USER, "anonymous",
            "password", PASSWORD, "",
            "dir", BASE_DIR, "",
    }, TokenCodec.SCHEMA);

    public FtpOptions() {
        super(schema);
    }
}
