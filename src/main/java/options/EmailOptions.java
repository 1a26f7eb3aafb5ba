package options;

import androidx.navigation.s_2;

import settings.TokenCodec;

/** The e-mail uploader's settings: the SMTP server, its login, and the mail's sender and recipient. */
public class EmailOptions extends TokenForm {
    public static final Column<String> TYPE = s_2.h();
    public static final Column<String> HOST = s_2.h();
    public static final Column<Integer> PORT = s_2.f();
    public static final Column<String> USER = s_2.h();
    public static final Column<String> PASSWORD = s_2.h();
    public static final Column<String> FROM = s_2.h();
    public static final Column<String> TO = s_2.h();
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
