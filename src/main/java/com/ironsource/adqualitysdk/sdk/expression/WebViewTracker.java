/*
 * Tracks WebViews for a generic target type, keeping one session per WebView in a weak map and
 * relaying page-start, resource-load, page-URL and bridge-message callbacks as JSON events to the
 * base bridge. track registers a session, a per-WebView callback and a layout listener; layout
 * changes and some bridge callbacks call refresh, which hands the view to the reporter when
 * tracking is enabled and the session is ready. The first session tracked supplies getWebView and
 * the session info attached to session events. init sets the flags and reporter that refresh
 * reads, so it belongs before track; release undoes the listener and callback registrations.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * T is whatever the subclass maps a WebView to through getTarget; that value travels with every
 * event sent from the callbacks.
 */
public abstract class WebViewTracker<T> extends BaseWebBridge implements View.OnLayoutChangeListener {
    /**
     * Weak keys let a collected WebView drop its session; containsKey on this map is also how
     * track and onLayoutChange tell whether a view is tracked.
     */
    private Map<WebView, WebViewSession> sessions = new WeakHashMap<>();
    /**
     * One callback per tracked WebView, kept so release can detach them from the sessions.
     */
    private List<BridgeCallback> listeners = new ArrayList<>();
    /**
     * URL prefixes for resource loads; null or empty lets every resource URL through.
     */
    private List<String> whitelist;
    private EventReporter2 reporter;
    /**
     * The first session created by track; later sessions do not replace it, and only release
     * clears it.
     */
    private WebViewSession session;
    private boolean trackEnabled;
    private boolean logEnabled;
    private String url;
    /**
     * Gates onResourceLoad: while false, no resource events are sent.
     */
    private boolean pageLoaded;

    /**
     * Each call builds a fresh reporter and overwrites all flags; the list is stored as the same
     * object, so later changes to it affect filtering.
     */
    public final void init(String reporterId, List<String> list, boolean trackEnabled, boolean logEnabled, boolean pageLoaded, boolean reporterFlag) {
        this.trackEnabled = trackEnabled;
        this.logEnabled = logEnabled;
        this.reporter = new EventReporter2(reporterId, reporterFlag);
        this.pageLoaded = pageLoaded;
        this.whitelist = list;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            if (view instanceof WebView) {
                WebView webView = (WebView) view;
                if (this.sessions.containsKey(webView)) {
                    refresh(webView);
                }
            }
        } catch (Throwable th) {
            String tag = decodeString("", 16 - View.resolveSize(0, 0)).intern();
            long uptimeMillis = SystemClock.uptimeMillis();
            ErrorReporter.reportException(tag,
                    decodeString("", 24 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1)).intern(), th, false);
        }
    }

    /**
     * Detaches the layout listener and offers every stored callback to every session before
     * emptying both collections; afterwards track can register the same WebViews again.
     */
    public final void release() {
        for (WebView webView : this.sessions.keySet()) {
            webView.removeOnLayoutChangeListener(this);
            WebViewSession webViewSession = this.sessions.get(webView);
            Iterator<BridgeCallback> it = this.listeners.iterator();
            while (it.hasNext()) {
                webViewSession.removeCallback(it.next());
            }
        }
        this.listeners.clear();
        this.session = null;
        this.sessions.clear();
    }

    @Override
    public final void dispatchEvent(JSONObject jSONObject, Object webView, Object target) {
        sendEvent(jSONObject, (WebView) webView, (T) target);
    }

    @Override
    public final void dispatchUpdate(JSONObject jSONObject, Object webView, Object target) {
        cleanEvent(jSONObject, (WebView) webView, (T) target);
    }

    private void cleanEvent(JSONObject jSONObject, WebView webView, T t) {
        jSONObject.remove(BridgeKeys.OMID_JS_INFO);
        // Calls the super method directly; calling the overridden dispatchUpdate would loop back
        // into cleanEvent.
        super.dispatchUpdate(jSONObject, webView, t);
    }

    public final void sendEvent(JSONObject jSONObject, WebView webView, T t) {
        putWindowAttached(jSONObject, webView);
        // Uses super.dispatchEvent for the same reason: the override here calls sendEvent.
        super.dispatchEvent(jSONObject, webView, t);
    }

    /**
     * Records whether the view currently has a window token, meaning it is attached to a window; a
     * null view leaves the object unchanged, and a JSONException just drops the key.
     */
    private static void putWindowAttached(JSONObject jSONObject, WebView webView) {
        try {
            if (webView != null) {
                jSONObject.put(BridgeKeys.WINDOW_ATTACHED, webView.getWindowToken() != null);
            }
        } catch (JSONException unused) {
        }
    }

    /**
     * Builds a fresh callback per tracked WebView; it reads the outer tracker's state through the
     * static accessors below.
     */
    private BridgeCallback createListener() {
        return new BridgeCallback() {
            // Mixed into every character by decodeChars.
            private static long charKey = 1442708777328475616L;
            // Cloned for each decodeBlocks call so prepareKey never changes the shared copy.
            private static int[] blockKey = {};

            @Override // com.ironsource.adqualitysdk.sdk.expression.BridgeCallback
            public void onPageStarted(WebView webView) {
                // A new page load re-runs refresh for that view.
                WebViewTracker.injectBridge(WebViewTracker.this, webView);
            }

            @Override // com.ironsource.adqualitysdk.sdk.expression.BridgeCallback
            public void onResourceLoad(WebView webView, String str, boolean redirect) {
                if (WebViewTracker.isPageLoaded(WebViewTracker.this)) {
                    List whitelist = WebViewTracker.getWhitelist(WebViewTracker.this);
                    boolean allowed = true;
                    if (whitelist != null && !WebViewTracker.getWhitelist(WebViewTracker.this).isEmpty()) {
                        Iterator<String> it = WebViewTracker.getWhitelist(WebViewTracker.this).iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                allowed = false;
                                break;
                            } else if (str.startsWith(it.next())) {
                                break;
                            }
                        }
                        if (!allowed) {
                            return;
                        }
                    }
                    // If a put fails, the error is logged and the partly built event is still sent
                    // below.
                    JSONObject event = new JSONObject();
                    try {
                        event.put(BridgeKeys.RESOURCE_URL, str);
                        event.put(BridgeKeys.RESOURCE_TYPE, decodeChars("", View.MeasureSpec.makeMeasureSpec(0, 0)).intern());
                        // getOriginalUrl can be null, and org.json's put with a null value removes
                        // the key instead of storing it.
                        event.put(BridgeKeys.ORIGINAL_URL, webView.getOriginalUrl());
                        if (redirect) {
                            event.put(BridgeKeys.IS_REDIRECT, true);
                        }
                    } catch (JSONException e) {
                        Logger2.error(decodeBlocks(new int[]{}, 16 - (ViewConfiguration.getScrollBarFadeDuration() >> 16)).intern(),
                                decodeBlocks(new int[]{}, (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 27).intern() + e.getLocalizedMessage());
                    }
                    WebViewTracker webViewTracker = WebViewTracker.this;
                    // Session info comes from the first-tracked session, not from the session of
                    // the view that loaded the resource.
                    webViewTracker.sendSessionEvent(event, webView, WebViewTracker.sessionInfoOf(webViewTracker), WebViewTracker.this.getTarget(webView));
                }
            }

            @Override // com.ironsource.adqualitysdk.sdk.expression.BridgeCallback
            public void onUrlMessage(WebView webView, String str, String message) {
                // Splits at the first '?' (code 63): "cmd?%7B%7D" gives command "cmd" and params
                // "%7B%7D"; with no '?', the whole message is the command and params is empty.
                int indexOf = message.indexOf(63);
                String command = indexOf < 0 ? message : message.substring(0, indexOf);
                String params = indexOf < 0 ? "" : message.substring(message.indexOf(63) + 1);
                // Five command names are checked in turn: refresh the view, send an event, send a
                // session update, send an update without the OMID key, or report a web error; any
                // other command is ignored.
                if (command.equals(decodeChars("", android.os.Process.myTid() >> 22).intern())) {
                    WebViewTracker.injectBridge(WebViewTracker.this, webView);
                    return;
                }
                if (command.equals(decodeChars("", ViewConfiguration.getMaximumFlingVelocity() >> 16).intern())) {
                    WebViewTracker webViewTracker = WebViewTracker.this;
                    webViewTracker.sendEvent(WebViewTracker.parseParams(params), webView, WebViewTracker.this.getTarget(webView));
                } else if (command.equals(decodeBlocks(new int[]{}, 6 - (ViewConfiguration.getFadingEdgeLength() >> 16)).intern())) {
                    JSONObject parsed = WebViewTracker.parseParams(params);
                    WebViewTracker webViewTracker2 = WebViewTracker.this;
                    webViewTracker2.sendSessionUpdate(parsed, webView, WebViewTracker.sessionInfoOf(webViewTracker2), WebViewTracker.this.getTarget(webView));
                } else if (command.equals(decodeBlocks(new int[]{}, 6 - (ViewConfiguration.getKeyRepeatDelay() >> 16)).intern())) {
                    JSONObject parsed = WebViewTracker.parseParams(params);
                    parsed.remove(BridgeKeys.OMID_JS_INFO);
                    WebViewTracker webViewTracker3 = WebViewTracker.this;
                    webViewTracker3.sendUpdate(parsed, webView, webViewTracker3.getTarget(webView));
                } else if (command.equals(decodeChars("", ExpandableListView.getPackedPositionType(0L)).intern())) {
                    JSONObject parsed = WebViewTracker.parseParams(params);
                    int[] errorKeyData = {-1860106304, -1766424526};
                    float minVolume = AudioTrack.getMinVolume();
                    // optString yields an empty string for any of the four fields missing from the
                    // params.
                    ErrorReporter.reportWebError(
                            parsed.optString(decodeBlocks(errorKeyData, 3 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1)).intern()),
                            parsed.optString(decodeBlocks(new int[]{}, 5 - ExpandableListView.getPackedPositionGroup(0L)).intern()),
                            parsed.optString(decodeBlocks(new int[]{}, (ViewConfiguration.getKeyRepeatTimeout() >> 16) + 6).intern()),
                            parsed.optString(decodeBlocks(new int[]{}, ExpandableListView.getPackedPositionGroup(0L) + 5).intern()));
                }
            }

            @Override // com.ironsource.adqualitysdk.sdk.expression.BridgeCallback
            public void reportPageUrl(WebView webView, String str) {
                try {
                    JSONObject pageInfo = new JSONObject();
                    pageInfo.put(BridgeKeys.PAGE_URL, str);
                    pageInfo.put(BridgeKeys.WEB_VIEW_TYPE, BridgeKeys.PAGE_TYPE);
                    JSONObject event = new JSONObject();
                    event.put(BridgeKeys.PAGE, pageInfo);
                    WebViewTracker webViewTracker = WebViewTracker.this;
                    webViewTracker.sendCallbackEvent(event, webView, this, webViewTracker.getTarget(webView));
                } catch (Exception e) {
                    String tag = decodeBlocks(new int[]{}, 15 - ExpandableListView.getPackedPositionChild(0L)).intern();
                    float maxVolume = AudioTrack.getMaxVolume();
                    ErrorReporter.reportException(tag,
                            decodeChars("", 1 - (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1)).intern(), e, false);
                }
            }

            // Decodes an obfuscated string constant stored as pairs of 32-bit blocks.
            private static String decodeBlocks(int[] data, int length) {
                // index, left and right are static and shared, so decoding runs under one lock.
                synchronized (BlockDecoderState.lock) {
                    char[] block = new char[4];
                    // Each pair of ints yields four chars, so data needs an even length and length
                    // may not exceed twice data.length.
                    char[] output = new char[data.length << 1];
                    int[] key = (int[]) blockKey.clone();
                    BlockDecoderState.index = 0;
                    while (true) {
                        int position = BlockDecoderState.index;
                        if (position >= data.length) {
                            return new String(output, 0, length);
                        }
                        block[0] = (char) (data[position] >> 16);
                        block[1] = (char) data[position];
                        block[2] = (char) (data[position + 1] >> 16);
                        position++;
                        block[3] = (char) data[position];
                        // Packs the four 16-bit chars back into two 32-bit halves for the rounds.
                        BlockDecoderState.left = (block[0] << 16) + block[1];
                        BlockDecoderState.right = (block[2] << 16) + block[3];
                        // The key is prepared before and after each block, so every block starts
                        // from the same key state.
                        BlockDecoderState.prepareKey(key);
                        // Each of the 16 rounds XORs left with that round's key word, mixes
                        // feistel(left) into right, then swaps the halves.
                        for (int round = 0; round < 16; round++) {
                            BlockDecoderState.right = BlockDecoderState.feistel(BlockDecoderState.left ^= key[round]) ^ BlockDecoderState.right;
                            int swap = BlockDecoderState.left;
                            BlockDecoderState.left = BlockDecoderState.right;
                            BlockDecoderState.right = swap;
                        }
                        // Undoes the last round's swap before the final XORs with key words 16 and
                        // 17.
                        int swap = BlockDecoderState.left;
                        BlockDecoderState.left = BlockDecoderState.right;
                        BlockDecoderState.right = swap;
                        BlockDecoderState.right = swap ^ key[16];
                        BlockDecoderState.left ^= key[17];
                        int leftHalf = BlockDecoderState.left;
                        block[0] = (char) (leftHalf >>> 16);
                        block[1] = (char) leftHalf;
                        int rightHalf = BlockDecoderState.right;
                        block[2] = (char) (rightHalf >>> 16);
                        block[3] = (char) rightHalf;
                        BlockDecoderState.prepareKey(key);
                        int outIndex = BlockDecoderState.index;
                        output[outIndex << 1] = block[0];
                        output[(outIndex << 1) + 1] = block[1];
                        output[(outIndex << 1) + 2] = block[2];
                        output[(outIndex << 1) + 3] = block[3];
                        // Advances by two ints; outIndex << 1 places their chars, so ints 2 and 3
                        // fill chars 4 to 7.
                        BlockDecoderState.index = outIndex + 2;
                    }
                }
            }

            // Decodes an obfuscated string constant with a rolling XOR over its characters.
            private static String decodeChars(String s, int length) {
                // A null string reaches prepare as a null array.
                char[] input = s != null ? s.toCharArray() : null;
                synchronized (CharDecoderState.lock) {
                    char[] output = CharDecoderState.prepare(charKey, input, length);
                    // The first four chars of the prepared array act as a rolling key and are left
                    // out of the result.
                    CharDecoderState.index = 4;
                    while (true) {
                        int position = CharDecoderState.index;
                        if (position >= output.length) {
                            return new String(output, 4, output.length - 4);
                        }
                        position -= 4;
                        CharDecoderState.offset = position;
                        int current = CharDecoderState.index;
                        // Each char is XORed with one of the four leading chars (index % 4) and
                        // with its offset times charKey truncated to 16 bits; at index 5 the
                        // offset is 1 and the partner is char 1.
                        output[current] = (char) (int) (output[current] ^ output[current % 4] ^ CharDecoderState.offset * charKey);
                        CharDecoderState.index++;
                    }
                }
            }
        };
    }

    public final void track(WebView webView) {
        // Null views and views already tracked are skipped, so repeated calls add no second
        // callback or listener.
        if (webView != null && !this.sessions.containsKey(webView)) {
            WebViewSession webViewSession = WebViewSession.create(webView,
                    decodeString("", KeyEvent.getDeadChar(0, 0) + 9).intern(), this.logEnabled);
            if (this.session == null) {
                this.session = webViewSession;
            }
            // The map entry must exist before refresh, which looks the session up and would fail
            // on a missing one.
            this.sessions.put(webView, webViewSession);
            BridgeCallback createListener = createListener();
            this.listeners.add(createListener);
            webViewSession.addCallback(createListener);
            // Reports the view right away; the layout listener added next covers later size and
            // position changes.
            refresh(webView);
            webView.addOnLayoutChangeListener(this);
        }
    }

    /**
     * The view must be in sessions, or the isReady call fails on a null session.
     */
    private void refresh(WebView webView) {
        WebViewSession webViewSession = this.sessions.get(webView);
        // A hidden view has its session invalidated first, but it is reported either way.
        if (this.trackEnabled && webViewSession.isReady()) {
            if (!ViewUtils.isShown(webView)) {
                webViewSession.invalidate();
            }
            reportView(webView);
        }
    }

    private void reportView(WebView webView) {
        this.reporter.onViewChanged(webView);
    }

    /**
     * A null list does nothing, and duplicates are skipped by track.
     */
    public final void attachAll(List<WebView> list) {
        if (list != null) {
            for (WebView webView : list) {
                track(webView);
            }
        }
    }

    /**
     * Null until something is tracked and again after release.
     */
    private SessionInfo getSessionInfo() {
        WebViewSession webViewSession = this.session;
        if (webViewSession == null) {
            return null;
        }
        return webViewSession.getSessionInfo();
    }

    /**
     * Stored for getUrl, which returns it for any argument; null until set.
     */
    public final void setUrl(String str) {
        this.url = str;
    }

    public final WebView getWebView() {
        WebViewSession webViewSession = this.session;
        if (webViewSession != null) {
            return webViewSession.getWebView();
        }
        return null;
    }

    @Override
    public final String getUrl(Object obj) {
        return this.url;
    }

    /**
     * Static accessors used by the callback in createListener.
     */
    public static boolean isPageLoaded(WebViewTracker webViewTracker) {
        return webViewTracker.pageLoaded;
    }

    public static List getWhitelist(WebViewTracker webViewTracker) {
        return webViewTracker.whitelist;
    }

    public static SessionInfo sessionInfoOf(WebViewTracker webViewTracker) {
        return webViewTracker.getSessionInfo();
    }

    /**
     * Only runs refresh; nothing else happens here.
     */
    public static void injectBridge(WebViewTracker webViewTracker, WebView webView) {
        webViewTracker.refresh(webView);
    }

    public static JSONObject parseParams(String str) {
        return decodeParams(str);
    }

    // Decodes an obfuscated string constant, two characters at a time.
    private static String decodeString(String s, int length) {
        // A null string fails at input.length, and an odd length fails when the second char of the
        // last pair is read; the result is cut to length chars.
        char[] input = s != null ? s.toCharArray() : null;
        synchronized (DecoderStateL.lock) {
            char[] output = new char[input.length];
            DecoderStateL.index = 0;
            char[] pair = new char[2];
            while (true) {
                int position = DecoderStateL.index;
                if (position >= input.length) {
                    return new String(output, 0, length);
                }
                pair[0] = input[position];
                position++;
                pair[1] = input[position];
                // The offset starts at 58224 and drops by 40503 each round, so round two uses
                // 17721; it is an int and goes negative in later rounds.
                int sum = 58224;
                for (int round = 0; round < 16; round++) {
                    // Each round first adjusts the second char using the first with keyC and keyA,
                    // then the first char using the new second with keyD and keyB.
                    pair[1] = (char) (pair[1] - ((pair[0] + sum) ^ ((pair[0] << 4) + keyC) ^ ((pair[0] >>> 5) + keyA)));
                    pair[0] = (char) (pair[0] - ((pair[1] + sum) ^ ((pair[1] << 4) + keyD) ^ ((pair[1] >>> 5) + keyB)));
                    sum -= 40503;
                }
                int outIndex = DecoderStateL.index;
                output[outIndex] = pair[0];
                output[outIndex + 1] = pair[1];
                DecoderStateL.index = outIndex + 2;
            }
        }
    }

    private static JSONObject decodeParams(String str) {
        try {
            // URL-decodes with a charset name from decodeString; an empty result becomes an empty
            // object.
            String dec = URLDecoder.decode(str, decodeString("", 5 - Drawable.resolveOpacity(0, 0)).intern());
            return !TextUtils.isEmpty(dec) ? new JSONObject(dec) : new JSONObject();
        } catch (Exception e) {
            Logger2.errorWithException(decodeString("", 16 - TextUtils.indexOf("", "", 0, 0)).intern(),
                    decodeString("", 18 - (ViewConfiguration.getScrollBarFadeDuration() >> 16)).intern(), e);
            return new JSONObject();
        }
    }

    /**
     * Called on every relayed event to supply the target for that WebView.
     */
    public abstract T getTarget(WebView webView);

    /**
     * The four 16-bit keys read by every decodeString round.
     */
    private static char keyA = '\u6125';
    private static char keyB = '\u3b59';
    private static char keyC = '\ua96c';
    private static char keyD = '\u5e12';
}
