package y5;

import androidx.navigation.AppLog;

import options.Column;
import options.OptionTable;
import settings.TokenCodec;

/**
 * What a script's create_uploader token names: the uploader service (package and class, as its
 * setup screen returns them) and its name, in the fields of the Tasker action's bundle.
 */
public final class Uploader {
    public static final Column<String> UPLOADER_PACKAGE = AppLog.stringColumn();
    public static final Column<String> UPLOADER_CLASS = AppLog.stringColumn();
    public static final Column<String> UPLOADER_NAME = AppLog.stringColumn();
    /**
     * The field names match TaskerKeys; package and klass default to null, so a token that lacks
     * them decodes with nulls there.
     */
    public static final OptionTable UPLOADER_TOKEN = OptionTable.create(null, new Object[] {
            "package", UPLOADER_PACKAGE, null,
            "klass", UPLOADER_CLASS, null,
            "uploaderBlurb", UPLOADER_NAME, "",
    }, TokenCodec.SCHEMA);

    /** Hears what happens to a script's uploader. */
    public interface ConnectionListener {
        void connected();

        void disconnected();

        void completed(String filename);

        /**
         * errstr is the error's text for that file.
         */
        void error(String filename, String errstr);
    }
}
