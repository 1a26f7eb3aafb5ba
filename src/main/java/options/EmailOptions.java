package options;

import androidx.navigation.AppLog;

import settings.TokenCodec;

/** The e-mail uploader's settings: the SMTP server, its login, and the mail's sender and recipient. */
public class EmailOptions extends TokenForm {
    public static final Column<String> TYPE = AppLog.stringColumn();
    public static final Column<String> HOST = AppLog.stringColumn();
    /**
     * Holds Integer values, so its default is the number 25, not a string.
     */
    public static final Column<Integer> PORT = AppLog.numberColumn();
    public static final Column<String> USER = AppLog.stringColumn();
    public static final Column<String> PASSWORD = AppLog.stringColumn();
    public static final Column<String> FROM = AppLog.stringColumn();
    public static final Column<String> TO = AppLog.stringColumn();
    /**
     * Triples of token name, column and default. "email" in TYPE marks the uploader kind, and 25
     * is the default port.
     */
    public static final OptionTable schema = OptionTable.create(null, new Object[] {
            "tt", TYPE, "email",
            "host", HOST, "",
            "port", PORT, 25,
            "user", USER, "",
            "password", PASSWORD, "",
            "from", FROM, "",
            "to", TO, "",
    }, TokenCodec.SCHEMA);

    public EmailOptions() {
        super(schema);
    }
}
