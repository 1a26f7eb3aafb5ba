package settings;

import androidx.navigation.s_2;

import options.Column;
import options.OptionTable;

/** The SFTP uploader's settings: the schema of its token and its columns. */
public final class Options {
    public static final Column<String> TYPE = s_2.h();
    public static final Column<String> HOST = s_2.h();
    public static final Column<Integer> PORT = s_2.f();
    public static final Column<String> USER = s_2.h();
    public static final Column<String> BASE_DIR = s_2.h();
    public static final OptionTable TEMPLATE = OptionTable.create(null, new Object[] {
            "tt", TYPE, "sftp",
            "host", HOST, "",
            "port", PORT, 22,
            "user", USER, "",
            "dir", BASE_DIR, "",
    }, TokenCodec.SCHEMA);
}
