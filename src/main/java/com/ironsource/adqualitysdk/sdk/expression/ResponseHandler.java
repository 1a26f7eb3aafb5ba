package com.ironsource.adqualitysdk.sdk.expression;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import org.json.JSONObject;

final class ResponseHandler implements ResponseListener {

    // Branch counters; only read to update each other.
    private static int mixIndex;
    private static int mixState = 1;
    private static char xorKey = '\u0005';
    private static char[] encodedTable = {};
    private static char[] decodedTable = {};

    public final AdCallback callback;
    public final Context appContext;
    public final AdRequestManager.RequestOwner owner;

    public ResponseHandler(AdRequestManager.RequestOwner owner, Context context, AdCallback callback) {
        this.owner = owner;
        this.appContext = context;
        this.callback = callback;
    }

    @Override
    public final void onResponse(Response response) {
        try {
            int code = response.getStatus().getCode();
            String message = response.getStatus().getMessage();
            if ((code < 200 ? (char) 31 : 16) == 31 || (code > 299 ? (char) '?' : '$') == '?') {
                onFailure(response, message);
                return;
            }

            JSONObject responseJson = response.getJson();
            if (responseJson.optBoolean(scramble((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 3, (byte) (-16777099 - Color.rgb(0, 0, 0)), "").intern())) {
                mixState = (mixIndex + 97) % 128;
                SdkCore.getInstance().refresh();
            }

            int tagLength = 12 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24);
            long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
            Logger2.logJson(scramble(tagLength, (byte) (25 - (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1)), "").intern(), unscramble("", true, new int[]{}).intern(), responseJson);
            JSONObject storedJson = JsonUtils.copy(responseJson);

            long currentExpiry = storedJson.optLong(scramble(Color.red(0) + 4, (byte) (106 - (byte) KeyEvent.getModifierMetaStateMask()), "").intern(), 0L);
            owner.setExpiry(currentExpiry);

            storedJson.remove(unscramble("", true, new int[]{}).intern());

            AdRequestManager.RequestOwner.getStorage(owner).store(scramble(13 - (ViewConfiguration.getDoubleTapTimeout() >> 16), (byte) (29 - View.MeasureSpec.getMode(0)), "").intern(), storedJson.toString(), null);

            responseJson.put(scramble(2 - TextUtils.getOffsetBefore("", 0), (byte) (81 - TextUtils.lastIndexOf("", '0', 0, 0)), "").intern(), SdkInfo.getVersion());
            responseJson.put(unscramble("", false, new int[]{}).intern(), SdkInfo.getBuildNumber());

            AdRequestManager.RequestOwner.attachDetails(responseJson, response.getDetails());
            owner.applyConfig(responseJson);
            mixIndex = (mixState + 59) % 128;
        } catch (Exception e) {
            ErrorReporter.report(scramble(View.MeasureSpec.makeMeasureSpec(0, 0) + 12, (byte) (TextUtils.lastIndexOf("", '0', 0) + 27), "").intern(), unscramble("", true, new int[]{}).intern(), e, false, true);
        }

        AdRequestManager.RequestOwner.finishRequest(owner);
        postRetry(owner.getRefreshDelay());
    }

    @Override
    public final void onFailure(Response response, String str) {
        mixIndex = (mixState + 9) % 128;
        int code = -1;

        if ((response != null ? (char) 'L' : 7) != 7) {
            mixState = (mixIndex + 41) % 128;
            code = response.getStatus().getCode();
            mixIndex = (mixState + 65) % 128;
        }

        String tag = scramble(34 - (ViewConfiguration.getPressedStateDuration() >> 16), (byte) (KeyEvent.keyCodeFromString("") + 93), "").intern();
        Logger2.log(scramble(12 - TextUtils.indexOf("", ""), (byte) (26 - TextUtils.indexOf("", "")), "").intern(), tag + code);

        // Any failure other than 403 schedules another attempt.
        if ((code != 403 ? '\b' : 15) != 15) {
            postRetry(owner.getFailureRetryDelay());
            mixIndex = (mixState + 27) % 128;
        }
    }

    private void postRetry(int i) {
        synchronized (owner) {
            if (AdRequestManager.RequestOwner.getListener(owner) != null) {
                TaskPoster.postDelayed(new RetryTask(this), i);
            }
        }
    }

    // Decodes an obfuscated string literal from decodedTable.
    private static String unscramble(String str, boolean reverse, int[] params) {
        try {
            byte[] bytes;
            if (str != null) {
                bytes = str.getBytes("");
            } else {
                bytes = null;
            }

            synchronized (StringDecoderState.lock) {

                int i = params[0];
                int length = params[1];
                int shiftAmount = params[2];
                int rotation = params[3];
                char[] table = ResponseHandler.decodedTable;
                char[] chars = new char[length];
                System.arraycopy(table, i, chars, 0, length);
                if (bytes != null) {
                    char[] decoded = new char[length];
                    StringDecoderState.index = 0;
                    char c = 0;
                    while (StringDecoderState.index < length) {
                        if (bytes[StringDecoderState.index] == ((byte) 1)) {
                            decoded[StringDecoderState.index] = (char) ((chars[StringDecoderState.index] << 1) + 1 - c);
                        } else {
                            decoded[StringDecoderState.index] = (char) ((chars[StringDecoderState.index] << 1) - c);
                        }
                        c = decoded[StringDecoderState.index];
                        StringDecoderState.index++;
                    }
                    chars = decoded;
                }
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, chars, split, rotation);
                    System.arraycopy(copy, rotation, chars, 0, split);
                }
                if (reverse) {
                    char[] reversed = new char[length];
                    StringDecoderState.index = 0;
                    while (StringDecoderState.index < length) {
                        reversed[StringDecoderState.index] = chars[(length - StringDecoderState.index) - 1];
                        StringDecoderState.index++;
                    }
                    chars = reversed;
                }
                if (shiftAmount > 0) {
                    StringDecoderState.index = 0;
                    while (StringDecoderState.index < length) {
                        chars[StringDecoderState.index] = (char) (chars[StringDecoderState.index] - params[2]);
                        StringDecoderState.index++;
                    }
                }
                return new String(chars);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Decodes an obfuscated string literal by character pairs over encodedTable.
    private static String scramble(int i, byte b, String str) {
        char[] input;
        if (str != null) {
            input = str.toCharArray();
        } else {
            input = null;
        }

        synchronized (CharDecoder.lock) {

            char[] table = ResponseHandler.encodedTable;
            char c = ResponseHandler.xorKey;
            char[] output = new char[i];

            if (i % 2 != 0) {
                i--;
                output[i] = (char) (input[i] - b);
            }

            if (i > 1) {
                CharDecoder.index = 0;
                while (CharDecoder.index < i) {
                    CharDecoder.first = input[CharDecoder.index];
                    CharDecoder.second = input[CharDecoder.index + 1];
                    if (CharDecoder.first == CharDecoder.second) {
                        output[CharDecoder.index] = (char) (CharDecoder.first - b);
                        output[CharDecoder.index + 1] = (char) (CharDecoder.second - b);
                    } else {
                        CharDecoder.firstRow = CharDecoder.first / c;
                        CharDecoder.firstColumn = CharDecoder.first % c;
                        CharDecoder.secondRow = CharDecoder.second / c;
                        CharDecoder.secondColumn = CharDecoder.second % c;
                        if (CharDecoder.firstColumn == CharDecoder.secondColumn) {
                            CharDecoder.firstRow = ((CharDecoder.firstRow + c) - 1) % c;
                            CharDecoder.secondRow = ((CharDecoder.secondRow + c) - 1) % c;
                            int firstIndex = (CharDecoder.firstRow * c) + CharDecoder.firstColumn;
                            int secondIndex = (CharDecoder.secondRow * c) + CharDecoder.secondColumn;
                            output[CharDecoder.index] = table[firstIndex];
                            output[CharDecoder.index + 1] = table[secondIndex];
                        } else if (CharDecoder.firstRow == CharDecoder.secondRow) {
                            CharDecoder.firstColumn = ((CharDecoder.firstColumn + c) - 1) % c;
                            CharDecoder.secondColumn = ((CharDecoder.secondColumn + c) - 1) % c;
                            int firstIndex = (CharDecoder.firstRow * c) + CharDecoder.firstColumn;
                            int secondIndex = (CharDecoder.secondRow * c) + CharDecoder.secondColumn;
                            output[CharDecoder.index] = table[firstIndex];
                            output[CharDecoder.index + 1] = table[secondIndex];
                        } else {
                            int firstIndex = (CharDecoder.firstRow * c) + CharDecoder.secondColumn;
                            int secondIndex = (CharDecoder.secondRow * c) + CharDecoder.firstColumn;
                            output[CharDecoder.index] = table[firstIndex];
                            output[CharDecoder.index + 1] = table[secondIndex];
                        }
                    }
                    CharDecoder.index += 2;
                }
            }
            return new String(output);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
