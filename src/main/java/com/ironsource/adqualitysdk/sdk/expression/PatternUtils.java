/*
 * Regex and string helpers that either collect the matches of a pattern in a string or take the
 * first one, optionally across a JSON array of patterns, compare two strings made of integer
 * segments, trim a suffix and check a length. Every matching path goes through findGroupMatches,
 * which compiles the pattern on each call. Some patterns and delimiters are built at run time by
 * unscramble, which reads the shared static table under CharDecoder.lock. Most methods also update
 * the static counters callCounter and tempCounter, whose parity chooses between branches. Their
 * values carry from one call to the next, so a method's branch depends on the calls made before
 * it.
 */
package com.ironsource.adqualitysdk.sdk.expression;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public final class PatternUtils {

    /**
     * Lookup grid read by unscramble, indexed as row * modulus + column.
     */
    private static char[] alphabet = {};

    /**
     * Grid width used by unscramble: a char c splits into row c / modulus and column c % modulus,
     * so with 4 the char 9 is row 2, column 1.
     */
    private static char modulus = 4;

    /**
     * Shared branch counter; it is reassigned as (value + constant) % 128, so it stays in 0..127.
     */
    private static int callCounter = 1;

    private static int tempCounter = 0;

    /**
     * Keeps only the first match or all matches, chosen by the parity of callCounter + 19; for
     * example, callCounter 1 gives 20, which is even, so every match is collected.
     */
    static public List<String> findMatches(String str, String pattern) {
        int step = callCounter + 19;
        tempCounter = step % 128;
        List<String> res = null;
        if (step % 2 != 0) {
            res = findGroupMatches(str, pattern, true);
        } else {
            res = findGroupMatches(str, pattern, false);
        }
        int nextStep = tempCounter + 89;
        callCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            return res;
        }
        // this branch always throws ArithmeticException
        int unused = 12 / 0;
        return res;
    }

    /**
     * Returns -1, 0 or 1 by comparing the integer segments of the two strings, left to right.
     */
    public static int compareVersions(String version1, String version2) {
        int step = tempCounter + 57;
        callCounter = step % 128;
        String cleanRegex = unscramble(7 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                (byte) (KeyEvent.keyCodeFromString("") + 97), "");
        // Each input first loses every substring matching a regex built at run time, then is split
        // on a second run-time regex.
        version1 = version1.replaceAll(cleanRegex.intern(), "");
        String delimRegex = unscramble((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 2,
                (byte) (Color.rgb(0, 0, 0) + 16777335), "");
        String[] parsedVersion1 = version1.split(delimRegex.intern());
        cleanRegex = unscramble((ViewConfiguration.getTapTimeout() >> 16) + 7,
                (byte) (97 - (ViewConfiguration.getFadingEdgeLength() >> 16)), "");
        version2 = version2.replaceAll(cleanRegex.intern(), "");
        delimRegex = unscramble(2 - (ViewConfiguration.getKeyRepeatDelay() >> 16),
                (byte) (ImageFormat.getBitsPerPixel(0) + 120), "");
        String[] parsedVersion2 = version2.split(delimRegex.intern());
        // Skips the common prefix; i ends at the first segment index where the two differ or one
        // runs out.
        int i = 0;
        while (i < parsedVersion1.length && i < parsedVersion2.length) {
            int loopStep = callCounter + 89;
            tempCounter = loopStep % 128;
            if (!parsedVersion1[i].equals(parsedVersion2[i])) {
                break;
            }
            int equalStep = callCounter + 79;
            tempCounter = equalStep % 128;
            i++;
        }

        if (i < parsedVersion1.length) {
            int diffStep = tempCounter + 43;
            callCounter = diffStep % 128;
            if (diffStep % 2 == 0) {
                throw null;
            }
            // The segments are compared as numbers, not text: {1,10} against {1,9} compares 10
            // with 9 and gives 1. Integer.valueOf throws NumberFormatException on a non-numeric
            // segment.
            if (i < parsedVersion2.length) {
                int resultStep = tempCounter + 125;
                callCounter = resultStep % 128;
                int result = Integer.signum(Integer.valueOf(parsedVersion1[i])
                        .compareTo(Integer.valueOf(parsedVersion2[i])));
                if (resultStep % 2 != 0) {
                    return result;
                }
                // this branch always throws ArithmeticException
                int unused = 35 / 0;
                return result;
            }
        }

        // Reached when one array is a prefix of the other, so the longer one wins: {1,2} against
        // {1,2,0} gives -1, and equal arrays give 0.
        return Integer.signum(parsedVersion1.length - parsedVersion2.length);
    }

    static public String stripSuffix(String str, String suffix) {
        int step = callCounter + 27;
        tempCounter = step % 128;
        // Removes suffix.length() chars without checking that str ends with suffix; a suffix
        // longer than str makes substring throw StringIndexOutOfBoundsException.
        String res = str.substring(0, str.length() - suffix.length());
        int nextStep = callCounter + 99;
        tempCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
            return res;
        }
        throw null;
    }

    /**
     * Returns the first captured group, or the whole first match when the pattern has no groups,
     * or null when nothing matches. With isUrlMatch, the pattern is wrapped by normalizeUrl first.
     */
    static public String findFirstMatch(String str, String pattern, boolean isUrlMatch) {
        int step = callCounter + 97;
        tempCounter = step % 128;
        String regex = isUrlMatch ? normalizeUrl(pattern) : pattern;
        List<String> res = findGroupMatches(str, regex, true);
        if (res.size() > 0) {
            int nextStep = tempCounter + 119;
            callCounter = nextStep % 128;
            return res.get(0);
        }
        return null;
    }

    /**
     * Adds a run-time-built prefix when the pattern doesn't start with one marker, and appends a
     * suffix when it doesn't end with another. A null or empty pattern is returned unchanged.
     */
    static private String normalizeUrl(String str) {
        if (!TextUtils.isEmpty(str)) {
            int step = tempCounter + 7;
            callCounter = step % 128;
            String cleanRegex = unscramble(1 - (ViewConfiguration.getScrollBarSize() >> 8),
                    (byte) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 5), "");
            if (!str.startsWith(cleanRegex.intern())) {
                long packedPosition = ExpandableListView.getPackedPositionForGroup(0);
                str = unscramble(8 - (ViewConfiguration.getEdgeSlop() >> 16),
                        (byte) (packedPosition < 0L ? -1 : packedPosition == 0L ? 0 : 1), "") + str;
            }
            cleanRegex = unscramble(1 - TextUtils.getOffsetBefore("", 0),
                    (byte) (76 - View.MeasureSpec.getMode(0)), "");
            if (!str.endsWith(cleanRegex.intern())) {
                float length = PointF.length(0.0F, 0.0F);
                str = str + unscramble(TextUtils.indexOf("", "", 0) + 7,
                        (byte) (111 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1)), "");
                int nextStep = callCounter + 55;
                tempCounter = nextStep % 128;
            }
        }
        return str;
    }

    /**
     * Builds a string of the given length by decoding dict two chars at a time against the
     * alphabet grid. A pair of equal chars is shifted down by scrambledSteps. A pair in one column
     * moves one row up, a pair in one row moves one column left, both wrapping around. Any other
     * pair swaps columns. CharDecoder's static scratch fields are shared, so all of this runs
     * under its lock.
     */
    static private String unscramble(int length, byte scrambledSteps, String dict) {
        String unscrambled;
        synchronized (CharDecoder.lock) {
            char[] dictChars = dict != null ? dict.toCharArray() : null;
            char[] alphabetChars = alphabet;
            int size = modulus;

            char[] unscrambledChars = new char[length];
            // With an odd length, the last char is decoded alone by subtracting scrambledSteps,
            // and length is reduced so the pair loop sees an even count.
            if ((length % 2) != 0) {
                length = length - 1;
                unscrambledChars[length] = (char) (dictChars[length] - scrambledSteps);
            }

            if (length > 1) {
                CharDecoder.index = 0;
                while (CharDecoder.index < length) {
                    CharDecoder.charA = dictChars[CharDecoder.index];
                    CharDecoder.charB = dictChars[CharDecoder.index + 1];

                    if (CharDecoder.charA == CharDecoder.charB) {
                        unscrambledChars[CharDecoder.index] = (char) (CharDecoder.charA - scrambledSteps);
                        unscrambledChars[CharDecoder.index + 1] = (char) (CharDecoder.charB - scrambledSteps);
                    } else {
                        CharDecoder.rowA = CharDecoder.charA / size;
                        CharDecoder.colA = CharDecoder.charA % size;
                        CharDecoder.rowB = CharDecoder.charB / size;
                        CharDecoder.colB = CharDecoder.charB % size;

                        if (CharDecoder.colA == CharDecoder.colB) {
                            // Adding size - 1 before % wraps backwards: with size 4, row 0 becomes
                            // row 3.
                            CharDecoder.rowA = (CharDecoder.rowA + size - 1) % size;
                            CharDecoder.rowB = (CharDecoder.rowB + size - 1) % size;
                            int charPosA = (CharDecoder.rowA * size) + CharDecoder.colA;
                            int charPosB = (CharDecoder.rowB * size) + CharDecoder.colB;
                            unscrambledChars[CharDecoder.index] = alphabetChars[charPosA];
                            unscrambledChars[CharDecoder.index + 1] = alphabetChars[charPosB];
                        } else if (CharDecoder.rowA == CharDecoder.rowB) {
                            CharDecoder.colA = (CharDecoder.colA + size - 1) % size;
                            CharDecoder.colB = (CharDecoder.colB + size - 1) % size;
                            int charPosA = (CharDecoder.rowA * size) + CharDecoder.colA;
                            int charPosB = (CharDecoder.rowB * size) + CharDecoder.colB;
                            unscrambledChars[CharDecoder.index] = alphabetChars[charPosA];
                            unscrambledChars[CharDecoder.index + 1] = alphabetChars[charPosB];
                        } else {
                            // Rectangle case: each char keeps its row and takes the other char's
                            // column.
                            int charPosA = CharDecoder.rowA * size + CharDecoder.colB;
                            int charPosB = CharDecoder.rowB * size + CharDecoder.colA;
                            unscrambledChars[CharDecoder.index] = alphabetChars[charPosA];
                            unscrambledChars[CharDecoder.index + 1] = alphabetChars[charPosB];
                        }
                    }
                    CharDecoder.index += 2;
                }
            }
            unscrambled = new String(unscrambledChars);
        }
        return unscrambled;
    }

    /**
     * Appends every match of each pattern in regexList, in order; optString gives the entry at i
     * as a string. How far i advances depends on the parity of callCounter + 43.
     */
    static public List<String> findMatchesInArray(String str, JSONArray regexList) {
        List<String> res = new ArrayList<>();
        int i = 0;
        while (i < regexList.length()) {
            int step = callCounter + 43;
            tempCounter = step % 128;
            if (step % 2 == 0) {
                res.addAll(findGroupMatches(str, regexList.optString(i), false));
                i++;
            } else {
                res.addAll(findGroupMatches(str, regexList.optString(i), false));
                i += 66;
            }
            int nextStep = tempCounter + 73;
            callCounter = nextStep % 128;
        }
        return res;
    }

    /**
     * Tries each pattern in order through findFirstMatch and returns the first non-null result, or
     * null. The start index is 0 or 1 depending on the parity of tempCounter + 109.
     */
    static public String findFirstInArray(String str, JSONArray regexList, boolean isUrlMatch) {
        int step = tempCounter + 109;
        callCounter = step % 128;
        int i = 0;
        if (step % 2 == 0) {
            i = 1;
        }
        for (; i < regexList.length(); i++) {
            String res = findFirstMatch(str, regexList.optString(i), isUrlMatch);
            if (res != null) {
                int nextStep = tempCounter + 87;
                callCounter = nextStep % 128;
                if (nextStep % 2 != 0) {
                    return res;
                }
                throw null;
            }
        }
        return null;
    }

    /**
     * For each match, adds the whole match when the pattern has no groups, otherwise groups 1..n
     * in order; a group that took no part in the match adds null. With returnFirstMatch, it stops
     * after the first string added: "(a)(b)" on "abab" gives [a] instead of [a, b, a, b]. An
     * invalid pattern throws PatternSyntaxException.
     */
    static private List<String> findGroupMatches(String str, String pattern, boolean returnFirstMatch) {
        List<String> res = new ArrayList<>();
        Matcher m = Pattern.compile(pattern).matcher(str);
        while (m.find()) {
            int step = callCounter + 63;
            tempCounter = step % 128;
            if (m.groupCount() == 0) {
                res.add(m.group());
                if (returnFirstMatch) {
                    // This break leaves the find loop, not just the current match.
                    break;
                }
            } else {
                for (int i = 1; i <= m.groupCount(); i++) {
                    int groupStep = callCounter + 27;
                    tempCounter = groupStep % 128;
                    res.add(m.group(i));
                    if (returnFirstMatch) {
                        int nextStep = tempCounter + 61;
                        callCounter = nextStep % 128;
                        return res;
                    }
                }
            }
        }
        return res;
    }

    /**
     * True only when the whole non-empty string matches a regex built at run time; null or empty
     * gives false.
     */
    static public boolean matchesPattern(String regex) {
        int step = callCounter + 65;
        tempCounter = step % 128;
        if (!TextUtils.isEmpty(regex)) {
            String cleanRegex = unscramble(KeyEvent.getDeadChar(0, 0) + 14,
                    (byte) ((ViewConfiguration.getTouchSlop() >> 8) + 118), "");
            return regex.matches(cleanRegex.intern());
        } else {
            int nextStep = callCounter + 93;
            tempCounter = nextStep % 128;
        }
        return false;
    }

    /**
     * True when the string has between 1 and length chars; null or empty gives false.
     */
    static public boolean isLengthWithin(String string, int length) {
        int step = tempCounter + 73;
        callCounter = step % 128;
        if (!TextUtils.isEmpty(string)) {
            int innerStep = tempCounter + 125;
            callCounter = innerStep % 128;
            if (string.length() > 0 && string.length() <= length) {
                int nextStep = callCounter + 107;
                tempCounter = nextStep % 128;
                if (nextStep % 2 == 0) {
                    return true;
                }
                throw null;
            }
        }
        return false;
    }
}
