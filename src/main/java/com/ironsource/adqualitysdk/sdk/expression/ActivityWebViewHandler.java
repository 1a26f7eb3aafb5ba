/*
 * Watches the lifecycle of activities of one configured class and starts or stops WebView tracking
 * for them through the base controller. The constructor parses JSON settings into an AdConfig,
 * gives it to the base controller and schedules a setup task. Each lifecycle callback is wrapped
 * in a Task2 that is either queued or run at once, depending on autoLoad. The task acts only if
 * the activity matches the configured class. It forwards the call to the delegate and updates four
 * shared flags (pending, enabled, active, restoreOnCreate), which decide when load and
 * clearActivity run. The pending flag is kept in the saved-state Bundle, so it survives activity
 * recreation.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivityWebViewHandler extends BaseAdController implements AdActivityListener {
    /**
     * Set to true by the first load and cleared by clearActivity. While it is true, further loads
     * only report the window as attached. It is written into the saved Bundle and read back in
     * onActivityCreated.
     */
    private boolean pending = false;
    /**
     * Set to false on creation and to true on resume. A restored activity whose saved pending flag
     * was true gets it back at once. Both cleanup paths in onActivityStopped and
     * onActivityDestroyed need it to be true.
     */
    private boolean enabled = false;
    /**
     * Set to true after instance state is saved and back to false on resume. While it is true, the
     * finishing-activity cleanup in onActivityStopped is skipped.
     */
    private boolean active = false;
    /**
     * Set to true only between a restored onActivityCreated and the next onActivityResumed. This
     * forces one load call even though pending was restored as true.
     */
    private boolean restoreOnCreate = false;
    /**
     * Character table that decryptString slices. It is filled by initBuffer in the static
     * initializer.
     */
    private static char[] charBuffer;
    /**
     * Bundle key under which the pending flag is saved and restored.
     */
    private static String stateKey;
    /**
     * Stays null until setActivityClass assigns it. While it is null, isTargetActivity returns
     * false, so every lifecycle callback is ignored.
     */
    private Class activityClass;
    private AdConfig config;
    private AdActivityListener delegate;

    public ActivityWebViewHandler(JSONObject settings, AdUnitParams params) {
        super(params);
        loadConfig(settings);
    }

    /**
     * Builds the config, hands it to the base controller and keeps its own reference for the
     * static accessors used by the callback tasks. The setup task is scheduled only after config
     * is assigned.
     */
    public final void loadConfig(JSONObject settings) {
        AdConfig adConfig = new AdConfig(settings);
        setConfig(adConfig);
        this.config = adConfig;

        TaskPoster.schedule(new HandlerSetupTask(this));
    }

    public final void setDelegate(AdActivityListener delegate) {
        this.delegate = delegate;
    }

    /**
     * With autoLoad on, the task is handed to TaskPoster.post; otherwise it runs synchronously on
     * the calling thread. Every lifecycle callback reads and writes the shared flags only inside
     * such a task.
     */
    private void runOrDefer(final Task2 task) {
        if (AdConfig.isAutoLoad(config)) {
            TaskPoster.post(task);
        }
        else {
            TaskPoster.runNow(task);
        }
    }

    @Override
    public final View getView(Object activity) {
        return getContentView((Activity)activity);
    }

    @Override
    public final void injectWebViews(Object activity, List outViews) {
        collectWebViews((Activity)activity, outViews);
    }

    @Override
    public final ViewActivityPair<WebView, Activity> asViewPair() {
        return this;
    }

    /**
     * Returns a new AdStateImpl on every call; no instance is reused.
     */
    @Override
    public final WebViewTracker createState() {
        return new AdStateImpl();
    }

    @Override
    public final void loadUrl(Object activity, String url) {
        load((Activity)activity, url);
    }

    @Override
    public final void detach(Object activity) {
        clearActivity((Activity)activity);
    }

    @Override
    public final void attachActivity(final Activity activity) {

        runOrDefer(new Task2() {
            @Override
            public final void run() {
                if (matchesActivity(ActivityWebViewHandler.this, activity)) {
                    delegateOf(ActivityWebViewHandler.this).attachActivity(activity);
                }
            }
        });
    }

    @Override
    public final void detachActivity(final Activity activity) {

        runOrDefer(new Task2() {
            @Override
            public final void run() {
                if (matchesActivity(ActivityWebViewHandler.this, activity)) {
                    delegateOf(ActivityWebViewHandler.this).detachActivity(activity);
                }
            }
        });
    }

    @Override
    public final void onActivityCreated(final Activity activity, final Bundle savedInstanceState) {

        // Trace for a first launch: the Bundle is null, so pending becomes false and the next
        // resume calls load. For a recreated activity whose saved pending was true, enabled
        // becomes true and restoreOnCreate is set, so the next resume calls load once more. That
        // call takes load's attached branch.
        runOrDefer(new Task2() {
            @Override
            public final void run() {
                if (matchesActivity(ActivityWebViewHandler.this, activity)) {
                    delegateOf(ActivityWebViewHandler.this).onActivityCreated(activity, savedInstanceState);
                    setEnabled(ActivityWebViewHandler.this, false);
                    if (savedInstanceState != null) {
                        setPending(ActivityWebViewHandler.this, savedInstanceState.getBoolean(getStateKey()));
                        if (isPending(ActivityWebViewHandler.this)) {
                            setEnabled(ActivityWebViewHandler.this, true);
                        }
                        setRestoreOnCreate(ActivityWebViewHandler.this, true);
                    } else {
                        setPending(ActivityWebViewHandler.this, false);
                    }
                }
            }
        });
    }

    @Override
    public final void onActivityStarted(final Activity activity) {

        runOrDefer(new Task2() {
            @Override
            public final void run() {
                if (matchesActivity(ActivityWebViewHandler.this, activity)) {
                    delegateOf(ActivityWebViewHandler.this).onActivityStarted(activity);
                }
            }
        });
    }

    @Override
    public final void onActivityResumed(final Activity activity) {

        runOrDefer(new Task2() {
            @Override
            public final void run() {
                // The activity id passed as the url is the hex string of its hashCode. For
                // example, a hashCode of 255 gives "ff".
                if (matchesActivity(ActivityWebViewHandler.this, activity)) {
                    delegateOf(ActivityWebViewHandler.this).onActivityResumed(activity);
                    setActive(ActivityWebViewHandler.this, false);
                    setEnabled(ActivityWebViewHandler.this, true);
                    // Loads on the first resume (pending false) or on the first resume after
                    // restoration. A plain pause and resume with pending true loads nothing, and a
                    // finishing activity is never loaded.
                    if ((!isPending(ActivityWebViewHandler.this) || getRestoreOnCreate(ActivityWebViewHandler.this)) && !activity.isFinishing()) {
                        load(activity, getActivityId(activity));
                    }
                    setRestoreOnCreate(ActivityWebViewHandler.this, false);
                }
            }
        });
    }

    @Override
    public final void onActivityPaused(final Activity activity) {

        runOrDefer(new Task2() {
            @Override
            public final void run() {
                if (matchesActivity(ActivityWebViewHandler.this, activity)) {
                    delegateOf(ActivityWebViewHandler.this).onActivityPaused(activity);
                }
            }
        });
    }

    @Override
    public final void onActivityStopped(final Activity activity) {

        runOrDefer(new Task2() {
            @Override
            public final void run() {
                if (matchesActivity(ActivityWebViewHandler.this, activity)) {
                    delegateOf(ActivityWebViewHandler.this).onActivityStopped(activity);
                    // Cleans up an activity that is finishing without having saved state since its
                    // last resume.
                    if (isEnabled(ActivityWebViewHandler.this) && !isActive(ActivityWebViewHandler.this) && activity.isFinishing()) {
                        clearActivity(activity);
                    }
                }
            }
        });
    }

    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle outState) {

        runOrDefer(new Task2() {
            @Override
            public final void run() {
                if (matchesActivity(ActivityWebViewHandler.this, activity)) {
                    delegateOf(ActivityWebViewHandler.this).onActivitySaveInstanceState(activity, outState);
                    if (outState != null) {
                        // Saves pending so that onActivityCreated of a recreated instance can
                        // restore it. When outState is null, nothing is stored.
                        outState.putBoolean(getStateKey(), isPending(ActivityWebViewHandler.this));
                    }
                    setActive(ActivityWebViewHandler.this, true);
                }
            }
        });
    }

    @Override
    public final void onActivityDestroyed(final Activity activity) {

        runOrDefer(new Task2() {
            @Override
            public final void run() {
                if (matchesActivity(ActivityWebViewHandler.this, activity)) {
                    delegateOf(ActivityWebViewHandler.this).onActivityDestroyed(activity);
                    // Covers a finishing activity that was skipped in onActivityStopped, for
                    // example because it saved state first. It only detaches if a load had
                    // happened.
                    if (isEnabled(ActivityWebViewHandler.this) && isPending(ActivityWebViewHandler.this) && activity.isFinishing()) {
                        clearActivity(activity);
                    }
                }
            }
        });
    }

    /**
     * Adds this handler to the AdManager singleton; destroy removes it again.
     */
    public final void register() {
        AdManager.getInstance().register(this);
    }

    /**
     * pending is set before super.loadUrl, so every later call until clearActivity takes the
     * attached branch instead. In that branch, a failure to build the JSON is only logged.
     * putWindowAttached is still called, then with an empty object.
     */
    public final void load(Activity activity, String url) {
        if (!pending) {
            pending = true;
            super.loadUrl(activity, url);
        } else {
            JSONObject customParams = new JSONObject();
            try {
                customParams.put(EventKeys.ATTACHED, true);
            } catch (JSONException ex) {
                Logger2.e(decryptString(new int[]{}, false, "").intern(),
                        new StringBuilder()
                        .append(decryptString(new int[]{}, true, "").intern())
                        .append(ex.getLocalizedMessage()).toString());
            }
            super.putWindowAttached(customParams, activity, url);
        }
    }

    /**
     * Resets pending after the base detach, so the next qualifying resume loads again.
     */
    public final void clearActivity(Activity activity) {
        super.detach(activity);
        pending = false;
    }

    /**
     * Clears config and delegate and unregisters the handler from AdManager.
     */
    public final void destroy() {
        setConfig(null);
        setDelegate(null);
        AdManager.getInstance().unregister(this);
    }

    private AdActivityListener getDelegate() {

        return delegate;
    }

    /**
     * When visible is true, only the exact configured class matches. Otherwise subclasses match
     * too. For example, with BaseActivity configured, a MainActivity extending it matches only
     * when visible is false.
     */
    private boolean isTargetActivity(Activity activity) {
        Class target = activity.getClass();
        if (activityClass == null) {
            return false;
        }
        return AdConfig.isVisible(config) ? activityClass.equals(target) : activityClass.isAssignableFrom(target);
    }

    private void collectWebViews(Activity activity, List<WebView> outWebViews) {
        // Searches the activity for WebView instances, passing the config's delay, name and
        // excluded list. Matches are added to outWebViews.
        ViewFinder.findViewsInActivity(activity, WebView.class, AdConfig.getDelay(config), AdConfig.getName(config),
                false, false, null, config.excluded, outWebViews);
    }

    private static View getContentView(Activity activity) {
        // Returns the view with the platform content id, the root that holds the activity's own
        // layout.
        return activity.findViewById(android.R.id.content);
    }

    private static String toHexHash(Activity activity) {
        return Integer.toHexString(activity.hashCode());
    }

    public static String getActivityId(Activity activity) {
        return toHexHash(activity);
    }

    public static String getStateKey() {
        return stateKey;
    }

    public static boolean isPending(ActivityWebViewHandler handler) {
        return handler.pending;
    }

    /**
     * Setters in this group return the value they assign and are the access path for the anonymous
     * lifecycle tasks.
     */
    public static boolean setPending(ActivityWebViewHandler handler, boolean pending) {
        handler.pending = pending;
        return pending;
    }

    public static boolean isEnabled(ActivityWebViewHandler handler) {
        return handler.enabled;
    }

    public static boolean setEnabled(ActivityWebViewHandler handler, boolean enabled) {
        handler.enabled = enabled;
        return enabled;
    }

    public static boolean isActive(ActivityWebViewHandler handler) {
        return handler.active;
    }

    public static boolean setActive(ActivityWebViewHandler handler, boolean active) {
        handler.active = active;
        return active;
    }

    public static boolean getRestoreOnCreate(ActivityWebViewHandler handler) {
        return handler.restoreOnCreate;
    }

    public static boolean setRestoreOnCreate(ActivityWebViewHandler handler, boolean restoreOnCreate) {
        handler.restoreOnCreate = restoreOnCreate;
        return restoreOnCreate;
    }

    public static AdConfig getConfig(ActivityWebViewHandler handler) {
        return handler.config;
    }

    /**
     * Only this static method assigns activityClass. Until it is called, no lifecycle callback
     * does anything.
     */
    public static Class setActivityClass(ActivityWebViewHandler handler, Class activityClass) {
        handler.activityClass = activityClass;
        return activityClass;
    }

    public static AdActivityListener delegateOf(ActivityWebViewHandler handler) {
        return handler.getDelegate();
    }

    public static boolean matchesActivity(ActivityWebViewHandler handler, Activity activity) {
        return handler.isTargetActivity(activity);
    }

    static {
        // initBuffer has to run first because decoding stateKey reads charBuffer.
        initBuffer();
        stateKey = decryptString(new int[]{}, false, "").intern();
    }

    public static void initBuffer() {
        charBuffer = new char[]{};
    }

    /**
     * Throws any Throwable without declaring it. The RuntimeException return type lets callers
     * write throw rethrow(t) and satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Decodes a string from a slice of the shared character table.
    private static String decryptString(int[] numbers, boolean b, String string) {
        // Works in stages. It copies a slice of charBuffer from offset and length; when flags are
        // present, it rebuilds each char as twice the stored value plus its flag bit minus the
        // previous result. It then rotates left by rotation, reverses the slice when b is true and
        // finally subtracts delta from every char. For example, "abcde" rotated by 2 becomes
        // "cdeab". Everything runs under a shared lock because the loop index lives in the shared
        // StringDecoderState.
        try {
            byte[] flags = string != null ? string.getBytes("") : null;

            synchronized(StringDecoderState.lock)
            {
                int offset = numbers[0];
                int length = numbers[1];
                int delta = numbers[2];
                int rotation = numbers[3];

                char[] msgArr = charBuffer;
                char[] msgArrTemp = new char[length];
                System.arraycopy(msgArr, offset, msgArrTemp, 0, length);

                if (flags != null) {
                    msgArr = new char[length];
                    StringDecoderState.index = 0;
                    char c = '\0';
                    while (StringDecoderState.index < length) {
                        int index = StringDecoderState.index;
                        if (flags[index] == 1) {
                            msgArr[index] = (char) (((msgArrTemp[index] << 1) + 1) - c);
                        }
                        else {
                            msgArr[index] = (char) ((msgArrTemp[index] << 1) - c);
                        }
                        c = msgArr[index];
                        StringDecoderState.index = index + 1;
                    }

                    msgArrTemp = msgArr;
                }

                if (rotation > 0) {
                    msgArr = new char[length];
                    System.arraycopy(msgArrTemp, 0, msgArr, 0, length);
                    int splitIndex = length - rotation;
                    System.arraycopy(msgArr, 0, msgArrTemp, splitIndex, rotation);
                    System.arraycopy(msgArr, rotation, msgArrTemp, 0, splitIndex);
                }

                if (b) {
                    msgArr = new char[length];
                    StringDecoderState.index = 0;
                    while (StringDecoderState.index < length) {
                        int index = StringDecoderState.index;
                        msgArr[index] = msgArrTemp[length - index - 1];
                        StringDecoderState.index = index + 1;
                    }
                    msgArrTemp = msgArr;
                }

                if (delta > 0) {
                    StringDecoderState.index = 0;
                    while (StringDecoderState.index < length) {
                        int index = StringDecoderState.index;
                        msgArrTemp[index] = (char) (msgArrTemp[index] - numbers[2]);
                        StringDecoderState.index = index + 1;
                    }
                }
                return new String(msgArrTemp);
            }
        } catch(Throwable t){
            throw rethrow(t);
        }
    }

    /**
     * Parsed settings that control matching, view search and callback scheduling. The extra flags
     * are passed to the base config.
     */
    public final class AdConfig extends BaseAdController.BaseConfig {
        /**
         * Subtracted from every character that decryptChars looks up in keyChars.
         */
        private static int shift = 177;
        private static boolean modeA = true;
        private static boolean modeB = true;
        /**
         * keyA to keyD are the four round keys used by decodeText.
         */
        private static char keyA = (char)7947;
        private static char keyB = (char)43238;
        private static char keyC = (char)22548;
        private static char keyD = (char)28919;
        private static char[] keyChars = new char[]{};
        private String url;
        private String name;
        /**
         * Read with a default of -1 when the settings lack the key, and passed on to the WebView
         * search.
         */
        private int delay;
        private boolean visible;
        private boolean autoLoad = false;

        /**
         * Each setting key is decoded before lookup. Missing strings become empty, missing
         * booleans become false except trackable, which defaults to true. params becomes null when
         * its string is empty; otherwise it is split on a decoded separator. required is true if
         * any one of three settings is present or true.
         */
        public AdConfig(JSONObject settings) {
            float length = PointF.length(0.0F, 0.0F);
            setUrl(settings.optString(decodeText("",(length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 14).intern()));
            setName(settings.optString(decodeText("",(int)(19 + Color.green(0) +3)).intern()));
            setDelay(settings.optInt(decodeText("",8 - (byte) KeyEvent.getModifierMetaStateMask()).intern(),-1));
            setVisible(settings.optBoolean(decodeText("",(int)(14 + TextUtils.getOffsetBefore("", 0) + 3)).intern()));
            setAutoLoad(settings.optBoolean(decodeText("",(int)(16 - View.MeasureSpec.getMode(0) + 3)).intern()));
            setTag(settings.optString(decodeText("",(int)(7 + (ViewConfiguration.getTapTimeout() >> 16) + 3)).intern()));
            setParams(TextUtils.isEmpty(settings.optString(decodeText("",(int)(6 - (ViewConfiguration.getDoubleTapTimeout() >> 16) + 3)).intern())) ? null : Arrays.asList(settings.optString(decodeText("",TextUtils.indexOf("", '0', 0) + 10).intern()).split(decryptChars(null, View.resolveSizeAndState(0,0,0) + 127, null, "").intern())));
            setCacheable(settings.optBoolean(decryptChars(null, 127 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24), null, "").intern()));
            long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
            setTrackable(settings.optBoolean(decodeText("",(elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 12).intern(), true));
            setReusable(settings.optBoolean(decryptChars(null, 126 - TextUtils.lastIndexOf("", '0', 0), null, "").intern()));
            setRequired(!TextUtils.isEmpty(settings.optString(decodeText("",10 - ExpandableListView.getPackedPositionType(0L)).intern())) || settings.optBoolean(decodeText("",(int)(13 - View.MeasureSpec.getMode(0) + 3)).intern()) || settings.optBoolean(decryptChars(null, 127 - View.MeasureSpec.getMode(0), null, "").intern()));
            setSecure(settings.optBoolean(decodeText("",(int)(13 + (ViewConfiguration.getScrollBarSize() >> 8) +3)).intern()));
            setLogged(settings.optBoolean(decryptChars(null, 127 - TextUtils.getCapsMode("", 0, 0), null, "").intern()));
            setPersistent(settings.optBoolean(decodeText("",(int)(16 + (ViewConfiguration.getFadingEdgeLength() >> 16) +3)).intern()));
            setCached(settings.optBoolean(decryptChars(null, 127 - Color.blue(0), null, "").intern()));
            setRetry(settings.optBoolean(decodeText("",(int)(7 + ImageFormat.getBitsPerPixel(0) +3)).intern()));
            setExcluded(JsonUtils.toList(settings.optJSONArray(decodeText("",(int)(9 - MotionEvent.axisFromString("") +3)).intern())));
        }

        public static boolean isAutoLoad(AdConfig config) {
            return config.autoLoad;
        }

        public static String getName(AdConfig config) {
            return config.name;
        }

        public static boolean isVisible(AdConfig config) {
            return config.visible;
        }

        public static String getUrl(AdConfig config) {
            return config.url;
        }

        public static int getDelay(AdConfig config) {
            return config.delay;
        }

        private AdConfig setUrl(String url) {
            this.url = url;
            return this;
        }

        private AdConfig setName(String name) {
            this.name = name;
            return this;
        }

        private AdConfig setDelay(int delay) {
            this.delay = delay;
            return this;
        }

        private AdConfig setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        private AdConfig setAutoLoad(boolean autoLoad) {
            this.autoLoad = autoLoad;
            return this;
        }

        // Decodes a string by looking up the given codes, in reverse order, in the character table.
        private static String decryptChars(String msg, int stateKeyStartIdx, int[] key, String stateKey) {
            try {
                // When modeB is set, the first branch returns. It uses the bytes of stateKey, each
                // offset by stateKeyStartIdx, as indexes into keyChars. The other branches use msg
                // chars or the key array minus the start index instead.
                byte[] keyBytes = stateKey != null ? stateKey.getBytes("") : null;
                char[] msgChars = msg != null ? msg.toCharArray() : null;

                synchronized(ByteDecoderState.lock)
                {
                    char[] msgArrTmp = keyChars;
                    int shiftValue = shift;
                    if (modeB) {
                        char[] decoded = new char[ByteDecoderState.length = keyBytes.length];
                        ByteDecoderState.index = 0;
                        while (ByteDecoderState.index < ByteDecoderState.length) {
                            int index = ByteDecoderState.index;
                            // Output position i reads input position length-1-i, so the result
                            // comes out reversed. For example, input bytes [x, y] give y's lookup
                            // first.
                            decoded[index] = (char) (msgArrTmp[keyBytes[ByteDecoderState.length - 1 - index] + stateKeyStartIdx] - shiftValue);
                            ByteDecoderState.index = index + 1;
                        }

                        return new String(decoded);
                    }
                    if (modeA) {
                        char[] decoded = new char[ByteDecoderState.length = msgChars.length];
                        ByteDecoderState.index = 0;
                        while (ByteDecoderState.index < ByteDecoderState.length) {
                            int index = ByteDecoderState.index;
                            decoded[index] = (char) (msgArrTmp[msgChars[ByteDecoderState.length - 1 - index] - stateKeyStartIdx] - shiftValue);
                            ByteDecoderState.index = index + 1;
                        }

                        return new String(decoded);
                    }
                    char[] decoded = new char[ByteDecoderState.length = key.length];
                    ByteDecoderState.index = 0;
                    while (ByteDecoderState.index < ByteDecoderState.length) {
                        int index = ByteDecoderState.index;
                        decoded[index] = (char) (msgArrTmp[key[ByteDecoderState.length - 1 - index] - stateKeyStartIdx] - shiftValue);
                        ByteDecoderState.index = index + 1;
                    }

                    return new String(decoded);
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        // Decodes pairs of characters with 16 rounds of a block cipher and keeps the first msgLen characters.
        private static String decodeText(String msg, int msgLen) {
            // The input length must be even because each step reads a pair. decodedArr has the
            // full input length, and only the first msgLen chars are returned.
            char[] msgArr = null;
            if (msg != null) {
                msgArr = msg.toCharArray();
            }
            synchronized(DecoderStateL.lock)
            {
                char[] decodedArr = new char[msgArr.length];
                DecoderStateL.pos = 0;
                char[] block = new char[2];
                while (DecoderStateL.pos < msgArr.length) {
                    block[0] = msgArr[DecoderStateL.pos];
                    block[1] = msgArr[DecoderStateL.pos + 1];
                    int n1 = 58224;
                    for (int k = 0; k < 16; ++k) {
                        // Each of the 16 rounds undoes one half of the pair using the other half,
                        // two keys and the running round value n1. The first half is updated in
                        // the line after this one.
                        block[1] -= block[0] + n1 ^ ((block[0] << 4) + keyB) ^ ((block[0] >>> 5) + keyA);
                        block[0] -= block[1] + n1 ^ ((block[1] << 4) + keyD) ^ ((block[1] >>> 5) + keyC);
                        // n1 starts at 58224 and drops by 40503 per round, wrapping as an int.
                        n1 -= 40503;
                    }
                    decodedArr[DecoderStateL.pos] = block[0];
                    decodedArr[DecoderStateL.pos + 1] = block[1];
                    DecoderStateL.pos += 2;
                }
                return new String(decodedArr, 0, msgLen);
            }
        }


    }
}
