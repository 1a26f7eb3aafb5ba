package options;

import androidx.navigation.s_2;

import settings.TokenCodec;

/** The FTP uploader's settings. */
public class FtpOptions extends TokenForm {
    public static final Column<String> TYPE = s_2.h();
    public static final Column<String> HOST = s_2.h();
    public static final Column<Integer> PORT = s_2.f();
    public static final Column<String> USER = s_2.h();
    public static final Column<String> PASSWORD = s_2.h();
    public static final Column<String> BASE_DIR = s_2.h();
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
