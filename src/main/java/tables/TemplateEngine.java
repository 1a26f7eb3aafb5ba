package tables;

/**
 * Fills a text's "%(name)" placeholders through a Resolver; a name may hold bracketed parts, e.g.
 * "%(camera,zoom)". A placeholder the resolver does not take stays as written.
 */
public final class TemplateEngine {
    public interface Resolver {
        boolean appendValue(String name, StringBuilder sb);
    }

    private TemplateEngine() {
    }

    public static StringBuilder render(String template, Resolver resolver) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < template.length()) {
            int start = template.indexOf("%(", i);
            if (start < 0) break;
            // end starts at the '(' after '%', so depth is 1 there; nested brackets count up and
            // down until it falls back to 0.
            int depth = 0, end = start + 1;
            for (; end < template.length(); end++) {
                char c = template.charAt(end);
                if (c == '(') depth++;
                else if (c == ')' && --depth == 0) break;
            }
            // An unclosed placeholder ends the scan; everything from i is copied as written.
            if (end >= template.length()) break;
            sb.append(template, i, start);
            // The name is what lies between "%(" and the matching ')', e.g. "a(b)c" for
            // "%(a(b)c)".
            if (!resolver.appendValue(template.substring(start + 2, end), sb)) sb.append(template, start, end + 1);
            i = end + 1;
        }
        return sb.append(template.substring(i));
    }
}
