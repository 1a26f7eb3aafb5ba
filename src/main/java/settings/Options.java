package settings;

import androidx.navigation.AppLog;

import options.Column;
import options.OptionTable;

/** The SFTP uploader's settings: the schema of its token and its columns. */
public final class Options {
    public static final Column<String> TYPE = AppLog.stringColumn();
    public static final Column<String> HOST = AppLog.stringColumn();
    /**
     * An Integer column, so TokenCodec.decode reads the port with getInt.
     */
    public static final Column<Integer> PORT = AppLog.numberColumn();
    public static final Column<String> USER = AppLog.stringColumn();
    public static final Column<String> BASE_DIR = AppLog.stringColumn();
    /**
     * Each row is JSON field, column, default: "tt" defaults to "sftp", the port to 22, the rest
     * to empty.
     */
    public static final OptionTable TEMPLATE = OptionTable.create(null, new Object[] {
            "tt", TYPE, "sftp",
            "host", HOST, "",
            "port", PORT, 22,
            "user", USER, "",
            "dir", BASE_DIR, "",
    }, TokenCodec.SCHEMA);
}
