package serial;

/**
 * Reads a custom interface spec, a list of "name(body)" entries such as
 * "round((zoom,3)(btn_type,rec))text((caption,IP\: %\(ip\)))": each next() gives the name (type 1),
 * then its body (type 2, brackets and escapes kept), and type 3 at the end. A backslash escapes the
 * next character.
 */
public final class Tokenizer {
    public final String spec;
    public int pos;
    public int type;
    public String text = "";

    private Tokenizer(String spec) {
        // A null spec reads as empty, so the first next() gives type 3.
        this.spec = spec == null ? "" : spec;
    }

    public static Tokenizer of(String spec) {
        return new Tokenizer(spec);
    }

    public void next() {
        int start = pos;
        if (pos >= spec.length()) {
            type = 3;
            text = "";
        } else if (spec.charAt(pos) != '(') {
            while (pos < spec.length() && spec.charAt(pos) != '(') pos++;
            type = 1;
            // The name runs to the next "(" or the end and is trimmed; e.g. " round(" gives
            // "round".
            text = spec.substring(start, pos).trim();
        } else {
            int depth = 0;
            for (; pos < spec.length(); pos++) {
                char c = spec.charAt(pos);
                // A backslash skips the next character, so "\(" and "\)" don't change the depth.
                if (c == '\\') pos++;
                else if (c == '(') depth++;
                else if (c == ')' && --depth == 0) break;
            }
            // Steps past the closing ")"; an unbalanced body ends at the end of the spec.
            pos = Math.min(pos + 1, spec.length());
            type = 2;
            // The outer brackets are dropped; e.g. "((zoom,3)(btn_type,rec))" gives
            // "(zoom,3)(btn_type,rec)". A lone "(" at the end gives "".
            text = spec.substring(start + 1, Math.max(start + 1, pos - 1));
        }
    }

    public String getName() {
        return text;
    }

    public String getBody() {
        return text;
    }
}
