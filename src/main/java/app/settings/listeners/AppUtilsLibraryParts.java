/*
 * Left out of the build (see the README): the members of AppUtils that belong to libraries (Glide,
 * Firebase, Play services Tasks, Rhino's class-file types, the Kotlin standard library, androidx and
 * Material helpers and attribute arrays) and that nothing in the program calls. They were merged
 * into AppUtils and are kept here unchanged; they need those libraries' internals.
 */
package app.settings.listeners;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.WithHint;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.connector.internal.AnalyticsConnectorRegistrar;
import com.ironsource.mediationsdk.sdk.InitializationListener;
import com.garbelio.uied.VerticalSeekBar;
import com.garbelio.webcam.AppContextHolder;
import com.garbelio.webcam.R;
import com.garbelio.webcam.configpages.ScriptInstaller;
import com.garbelio.webcam.utils.PrefStore;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import animation.FloatTarget;
import buffers.ByteBufferHelper;
import bytecode.ConstantTable;
import bytes.ByteArrayResource;
import cache.Cache;
import collections.ArrayCollection;
import collections.ArrayHelpers;
import collections.EmptyList;
import compat.ContextHelper;
import components.ComponentLookup;
import components.ComponentProvider;
import functions.ValueFactory;
import gif.GifImage;
import lazy.LazyValue;
import lazy.SynchronizedLazyValue;
import lifecycle.ListenerHost;
import lifecycle.StartStopListener;
import loading.LoadOptions;
import model.Element;
import platform.Platforms;
import reflection.TypeReference;
import res.ResourceLoader;
import resource.HeldResource;
import runtime.ClassHolder;
import runtime.NullChecks;
import scripts.ScriptPlugin;
import streams.StreamUtils;
import transcode.Transcoder;
import widgets.ButtonWidget;
import widgets.RoundWidget;
import widgets.SeekBarWidget;
import widgets.TextWidget;

/**
 * Holds static helpers for scripts, resources, bytecode types and collections, and also serves as
 * a single stateless implementation of several callback interfaces.
 */
public class AppUtils implements InitializationListener, Transcoder, ListenerHost, ComponentProvider, Continuation {

    /**
     * Styled-attribute lookups index the TypedArray by position in these arrays, so reordering an
     * array changes the indices its readers use.
     */
    public static final int[] DRAWABLE_ATTRS = {
        android.R.attr.dither,
        android.R.attr.visible,
        android.R.attr.variablePadding,
        android.R.attr.constantSize,
        android.R.attr.enterFadeDuration,
        android.R.attr.exitFadeDuration,
    };

    public static final int[] STATE_LIST_ITEM_ATTRS = {
        android.R.attr.id,
        android.R.attr.drawable,
    };

    public static final int[] TRANSITION_ATTRS = {
        android.R.attr.drawable,
        android.R.attr.toId,
        android.R.attr.fromId,
        android.R.attr.reversible,
    };

    public static final int[] ELEVATION_ATTRS = {
        R.attr.elevation,
    };

    public static final int[] CARD_VIEW_ATTRS = {
        android.R.attr.minWidth,
        android.R.attr.minHeight,
        R.attr.cardBackgroundColor,
        R.attr.cardCornerRadius,
        R.attr.cardElevation,
        R.attr.cardMaxElevation,
        R.attr.cardPreventCornerOverlap,
        R.attr.cardUseCompatPadding,
        R.attr.contentPadding,
        R.attr.contentPaddingBottom,
        R.attr.contentPaddingLeft,
        R.attr.contentPaddingRight,
        R.attr.contentPaddingTop,
    };

    /**
     * A shared zero-length array, so callers need not allocate one each time.
     */
    public static final Element[] EMPTY_ARRAY = new Element[0];

    /**
     * The one shared instance for the callback interfaces; the class keeps no instance state.
     */
    public static final AppUtils INSTANCE = new AppUtils();

    public static AppUtils sCurrent;
    public static boolean sCachedFieldLookupDone = false;
    public static Field sCachedField;
    public static boolean sCachedMethodLookupDone = false;
    public static Method sCachedMethod;
    public static Cache sCache;

    /**
     * Compares only the media browse page and page size extras, treating an absent value as -1.
     */
    public static boolean areSamePageOptions(Bundle bundle, Bundle other) {
        // The same reference, including both null, always matches.
        if (bundle == other) {
            return true;
        }
        // A missing bundle matches one that sets neither page nor page size
        if (bundle == null) {
            return other.getInt("android.media.browse.extra.PAGE", -1) == -1
                && other.getInt("android.media.browse.extra.PAGE_SIZE", -1) == -1;
        }
        if (other == null) {
            return bundle.getInt("android.media.browse.extra.PAGE", -1) == -1
                && bundle.getInt("android.media.browse.extra.PAGE_SIZE", -1) == -1;
        }
        // Any other extras in the bundles are not compared.
        return bundle.getInt("android.media.browse.extra.PAGE", -1)
                == other.getInt("android.media.browse.extra.PAGE", -1)
            && bundle.getInt("android.media.browse.extra.PAGE_SIZE", -1)
                == other.getInt("android.media.browse.extra.PAGE_SIZE", -1);
    }

    public static boolean hasSource(MotionEvent event, int source) {
        // True only when every bit of the given source is present in the event's source.
        return (source & event.getSource()) == source;
    }

    /**
     * If min is greater than max, min wins.
     */
    public static int clamp(int value, int min, int max) {
        // For example, clamp(5, 1, 3) is 3 and clamp(5, 10, 0) is 10.
        return min > value ? min : value < max ? value : max;
    }

    /**
     * The low byte is the type tag and the bits above it are the constant table index.
     */
    public static final String getObjectTypeName(int i, ConstantTable constants) {
        // Any tag other than 7 throws instead of returning a name.
        if ((i & 255) != 7) {
            throw new IllegalArgumentException("expecting object type");
        }
        return (String) constants.getEntry(i >>> 8);
    }

    /**
     * The ranges are half-open: 200 to 299 here, 300 to 399 for redirect, 100 to 199 for
     * informational.
     */
    public static boolean isSuccess(int i) {
        return i >= 200 && i < 300;
    }

    public static boolean isRedirect(int i) {
        return i >= 300 && i < 400;
    }

    public static boolean isInformational(int i) {
        return i >= 100 && i < 200;
    }

    /**
     * Same 2xx range as isSuccess.
     */
    public static boolean isSuccessStatus(int i) {
        return i >= 200 && i < 300;
    }

    /**
     * Gzips the stream into the file; the input stream is left open for the caller.
     */
    public static void compressStreamToFile(InputStream inputStream, File file) throws IOException {
        byte[] buffer = new byte[8192];
        GZIPOutputStream outputStream = null;
        try {
            // FileOutputStream creates or truncates the file before any input is read.
            outputStream = new GZIPOutputStream(new FileOutputStream(file));
            while (true) {
                int read = inputStream.read(buffer);
                // A read of zero is also treated as end of input.
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            // finish writes the gzip trailer before the stream is closed.
            outputStream.finish();
        } finally {
            // Closing the gzip stream also closes the file stream under it.
            StreamUtils.closeQuietly(outputStream);
        }
    }

    public static boolean isDoubleOrLongType(int i) {
        // Tags 3 and 4 are the ones describeVerificationType names double and long.
        return i == 3 || i == 4;
    }

    @Override
    public void addListener(StartStopListener listener) {
        // The listener is started at once and removal does nothing, so no stop is ever sent.
        listener.onStart();
    }

    @Override
    public void removeListener(StartStopListener listener) {
    }

    /**
     * Fills in a missing hint from the nearest ancestor that carries one; an existing hint is left
     * as is.
     */
    public static InputConnection setHintFromParent(InputConnection inputConnection, EditorInfo editorInfo, View view) {
        // Once the connection is non-null, editorInfo must not be null.
        if (inputConnection == null || editorInfo.hintText != null) {
            return inputConnection;
        }
        View hintView = null;
        // The walk stops at the first parent that is not a View, such as the view root.
        for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
            if (parent instanceof WithHint) {
                hintView = (View) parent;
                break;
            }
        }
        if (hintView != null) {
            editorInfo.hintText = ((WithHint) hintView).getHint();
        }
        return inputConnection;
    }

    public static void playAnimatorsTogether(AnimatorSet animatorSet, List items) {
        // Every item must be an Animator or the cast fails. An empty list still gets a zero-length
        // filler animator.
        int count = items.size();
        long playTime = 0L;
        for (int i = 0; i < count; i++) {
            Animator anim = (Animator) items.get(i);
            // For example, a delay of 100 plus a duration of 300, next to 0 plus 250, gives 400.
            playTime = Math.max(playTime, anim.getStartDelay() + anim.getDuration());
        }
        // An empty animator that spans the longest child keeps the set running for the full time
        ValueAnimator anim = ValueAnimator.ofInt(0, 0);
        anim.setDuration(playTime);
        // Adding to the caller's list changes it; the list must be mutable.
        items.add(0, anim);
        animatorSet.playTogether(items);
    }

    @Override
    public HeldResource transcode(HeldResource resource, LoadOptions options) {
        ByteBuffer readOnlyBuffer = ((GifImage) resource.get()).state.loader.decoder.getData().asReadOnlyBuffer();
        ByteBufferHelper.SafeArray safeArray = null;
        AtomicReference bufferRef = ByteBufferHelper.bufferRef;
        if (!readOnlyBuffer.isReadOnly() && readOnlyBuffer.hasArray()) {
            safeArray = new ByteBufferHelper.SafeArray(readOnlyBuffer.array(), readOnlyBuffer.arrayOffset(), readOnlyBuffer.limit());
        }
        // The backing array is used directly only when it covers exactly the data, from offset 0
        // to its full length; otherwise the bytes are copied.
        byte[] bytes = (safeArray == null || safeArray.offset != 0 || safeArray.limit != safeArray.data.length) ? null : readOnlyBuffer.array();
        if (bytes == null) {
            // A duplicate is read so the source buffer's position is not changed.
            ByteBuffer duplicate = readOnlyBuffer.asReadOnlyBuffer();
            // The copy covers index 0 up to the limit, whatever the buffer's current position is.
            bytes = new byte[duplicate.limit()];
            ((Buffer) duplicate).position(0);
            duplicate.get(bytes);
        }
        return new ByteArrayResource(bytes);
    }

    public void applyFirstValue(float f, float f2, FloatTarget target) {
        target.setValue(f);
    }

    /**
     * A resource id is preferred so the loader can resolve it; the typed array's own value is the
     * fallback.
     */
    public static ColorStateList getColorStateListOrResource(Context context, TypedArray typedArray, int i) {
        if (typedArray.hasValue(i)) {
            int resourceId = typedArray.getResourceId(i, 0);
            if (resourceId != 0) {
                ColorStateList colorStateList = ResourceLoader.getColorStateList(context, resourceId);
                if (colorStateList != null) {
                    return colorStateList;
                }
            }
        }
        return typedArray.getColorStateList(i);
    }

    /**
     * The order is the same as in getColorStateListOrResource: the resource id first, then the
     * typed array's own value.
     */
    public static Drawable getDrawableOrResource(Context context, TypedArray typedArray, int i) {
        if (typedArray.hasValue(i)) {
            int resourceId = typedArray.getResourceId(i, 0);
            if (resourceId != 0) {
                Drawable drawable = ResourceLoader.getDrawable(context, resourceId);
                if (drawable != null) {
                    return drawable;
                }
            }
        }
        return typedArray.getDrawable(i);
    }

    /**
     * The first string must be as long as the second or one longer, e.g. "ace" and "bd" give
     * "abcde".
     */
    public static String interleave(String str, String str2) {
        int length = str.length() - str2.length();
        if (length < 0 || length > 1) {
            throw new IllegalArgumentException("Invalid input received");
        }
        StringBuilder sb = new StringBuilder(str.length() + str2.length());
        for (int i = 0; i < str.length(); i++) {
            sb.append(str.charAt(i));
            // This check matters only on the last step, when the first string is one longer.
            if (str2.length() > i) {
                sb.append(str2.charAt(i));
            }
        }
        return sb.toString();
    }

    public static final Class getBoxedJavaClass(TypeReference type) {
        // A TypeReference that is not a ClassHolder fails the cast with ClassCastException.
        NullChecks.checkParameterNotNull(type, "<this>");
        Class javaClass = ((ClassHolder) type).getJavaClass();
        if (!javaClass.isPrimitive()) {
            return javaClass;
        }
        String name = javaClass.getName();
        // The cases are the String hash codes of the primitive names, and equals guards against
        // collisions.
        switch (name.hashCode()) {
            case -1325958191:
                if (name.equals("double")) {
                    return Double.class;
                }
                break;
            case 104431:
                if (name.equals("int")) {
                    return Integer.class;
                }
                break;
            case 3039496:
                if (name.equals("byte")) {
                    return Byte.class;
                }
                break;
            case 3052374:
                if (name.equals("char")) {
                    return Character.class;
                }
                break;
            case 3327612:
                if (name.equals("long")) {
                    return Long.class;
                }
                break;
            case 3625364:
                if (name.equals("void")) {
                    return Void.class;
                }
                break;
            case 64711720:
                if (name.equals("boolean")) {
                    return Boolean.class;
                }
                break;
            case 97526364:
                if (name.equals("float")) {
                    return Float.class;
                }
                break;
            case 109413500:
                if (name.equals("short")) {
                    return Short.class;
                }
                break;
        }
        // Unmatched names fall back to the class itself.
        return javaClass;
    }

    // Object types keep the constant index above the low byte, which holds the tag 7
    public static final int encodeObjectType(int i) {
        // Only the low 16 bits of the index are kept, e.g. index 5 encodes as 0x507.
        return (i & 65535) << 8 | 7;
    }

    public static final int encodeClassName(String str, ConstantTable constants) {
        // Uses the same encoding that getTypeSlotSize gives to descriptors longer than one
        // character.
        return encodeObjectType(constants.addClass(str));
    }

    /**
     * Returns the verification tag for a descriptor. F gives 2, J gives 4, D gives 3, and S, Z, I,
     * B and C give 1; e.g. "J" gives 4, which describeVerificationType names long.
     */
    public static final int getTypeSlotSize(String str, ConstantTable constants) {
        if (str.length() != 1) {
            return encodeObjectType(constants.addClass(str));
        }
        char charAt = str.charAt(0);
        if (charAt == 'F') {
            return 2;
        }
        if (charAt == 'S' || charAt == 'Z' || charAt == 'I') {
            return 1;
        }
        if (charAt == 'J') {
            return 4;
        }
        switch (charAt) {
            case 'B':
            case 'C':
                break;
            case 'D':
                return 3;
            default:
                // Any other single character, such as 'V', throws.
                throw new IllegalArgumentException("bad type");
        }
        return 1;
    }

    /**
     * Names the tag in the low byte; tag 7 also looks up the class name.
     */
    public static final String describeVerificationType(int i, ConstantTable constants) {
        switch (i & 255) {
            case 0:
                return "top";
            case 1:
                return "int";
            case 2:
                return "float";
            case 3:
                return "double";
            case 4:
                return "long";
            case 5:
                return "null";
            case 6:
                return "uninitialized_this";
            default:
                if ((i & 255) == 7) {
                    return getObjectTypeName(i, constants);
                }
                // Tag 8 is named alone, and the bits above it are not read.
                if ((i & 255) == 8) {
                    return "uninitialized";
                }
                throw new IllegalArgumentException("bad type");
        }
    }

    @Override
    public Object provide(ComponentLookup container) {
        return AnalyticsConnectorRegistrar._lambda$getComponents$0(container);
    }

    @Override
    public Object then(Task task) {
        // Always answers null, whatever the task's result.
        return null;
    }

    /**
     * If the close fails while another exception is already in flight, the close failure is added
     * as suppressed unless it is that same exception.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable th) throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable != null) {
            // With no exception in flight, a close failure goes straight to the caller.
            if (th == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable th2) {
                // A Throwable cannot suppress itself; Java's addSuppressed rejects that with
                // IllegalArgumentException.
                if (th != th2) {
                    Platforms.current.addSuppressed(th, th2);
                }
            }
        }
    }

    public static final LazyValue createLazy(ValueFactory initializer) {
        NullChecks.checkParameterNotNull(initializer, "initializer");
        return new SynchronizedLazyValue<>(initializer);
    }

    public static final List singletonListOf(Object obj) {
        // The list is immutable, so add or set on it throws UnsupportedOperationException.
        List<Object> singletonList = Collections.singletonList(obj);
        NullChecks.checkExpressionNotNull(singletonList, "singletonList(element)");
        return singletonList;
    }

    public static final List listOfElements(Object... elements) {
        NullChecks.checkParameterNotNull(elements, "elements");
        // An empty input gives the shared empty list instead of a new one.
        return elements.length > 0 ? ArrayHelpers.asList((Object[]) elements) : EmptyList.INSTANCE;
    }

    /**
     * Sizes a hash map for i entries at load factor 0.75, e.g. 12 gives 17; below 3 it adds one,
     * and negative input is returned unchanged.
     */
    public static final int hashMapCapacity(int i) {
        if (i >= 0) {
            // For example, 3 gives 5 (3 / 0.75 + 1). From 2^30 upward the result is
            // Integer.MAX_VALUE.
            return i < 3 ? i + 1 : i < 1073741824 ? (int) ((i / 0.75f) + 1.0f) : Integer.MAX_VALUE;
        }
        return i;
    }

    /**
     * The result is always a new mutable list.
     */
    public static final List arrayListOf(Object... elements) {
        NullChecks.checkParameterNotNull(elements, "elements");
        if (elements.length == 0) {
            return new ArrayList();
        }
        return new ArrayList(new ArrayCollection(elements, true));
    }

    /**
     * The map must not be empty, or next throws NoSuchElementException.
     */
    public static final Map firstEntryAsMap(Map map) {
        // Only the first entry in the map's iteration order is kept. The result is immutable.
        Map.Entry entry = (Map.Entry) map.entrySet().iterator().next();
        Map<Object, Object> singletonMap = Collections.singletonMap(entry.getKey(), entry.getValue());
        NullChecks.checkExpressionNotNull(singletonMap, "with(entries.iterator().\u2026ingletonMap(key, value) }");
        return singletonMap;
    }

    public static void checkArgument(boolean cond, String message) {
        if (!cond) {
            throw new IllegalArgumentException(message);
        }
    }

    public static Object requireNonNull(Object obj) {
        if (obj == null) {
            throw new NullPointerException("Argument must not be null");
        }
        return obj;
    }

    public static Object checkNotNullInterface(Object obj, String str) {
        if (obj == null) {
            throw new NullPointerException("Null interface");
        }
        return obj;
    }
}
