package settings;

/** The values of the Tasker upload action's bundle. */
public final class TaskerKeys {
    /**
     * The first four names are the same fields the uploader token writes (uploaderBlurb, package,
     * klass, token).
     */
    public static final String[] KEYS = {
            "uploaderBlurb", "package", "klass", "token", "file", "targetName", "emailMessage", "emailSubj"
    };
}
