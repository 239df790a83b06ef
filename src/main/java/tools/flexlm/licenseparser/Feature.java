package tools.flexlm.licenseparser;

import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One INCREMENT or FEATURE line of a FlexLM license file, continued lines included. The values
 * are read from the line's StringBuilder, and applySort writes into that same builder.
 */
public class Feature {

    private static final String[] POSITIONAL = {"feature", "vendor", "feat_version", "exp_date", "num_lic"};

    private final StringBuilder line;

    private final boolean vendorStringPool;

    /**
     * Lower-case names to values without quotes; a keyword without a value maps to "".
     */
    private final Map<String, String> values = new HashMap<>();

    private int sortStart = -1;

    private int sortEnd = -1;

    public Feature(StringBuilder line, boolean vendorStringPool) throws ParseException {
        this.line = line;
        this.vendorStringPool = vendorStringPool;
        parse();
    }

    private void parse() throws ParseException {
        values.clear();
        sortStart = -1;
        int positional = -1; // the first token is INCREMENT or FEATURE
        int i = skipBlanks(0);
        while (i < line.length()) {
            int start = i;
            int eq = -1;
            boolean quoted = false;
            while (i < line.length() && (quoted || !isBlank(i))) {
                char c = line.charAt(i);
                if (c == '"') {
                    quoted = !quoted;
                } else if (c == '=' && eq < 0 && !quoted) {
                    eq = i;
                }
                i++;
            }
            if (quoted) {
                throw new ParseException("Unterminated quote in " + line, start);
            }
            if (eq >= 0) {
                String name = line.substring(start, eq).toLowerCase();
                values.put(name, unquote(line.substring(eq + 1, i)));
                if (name.equals("sort")) {
                    sortStart = eq + 1;
                    sortEnd = i;
                }
            } else if (positional < POSITIONAL.length) {
                if (positional >= 0) {
                    values.put(POSITIONAL[positional], unquote(line.substring(start, i)));
                }
                positional++;
            } else {
                values.put(line.substring(start, i).toLowerCase(), "");
            }
            i = skipBlanks(i);
        }
        if (positional < POSITIONAL.length) {
            throw new ParseException("Missing fields in " + line, 0);
        }
    }

    private int skipBlanks(int i) {
        while (i < line.length() && isBlank(i)) {
            i++;
        }
        return i;
    }

    /**
     * White space, and a '\' that continues the line.
     */
    private boolean isBlank(int i) {
        char c = line.charAt(i);
        if (c != '\\') {
            return Character.isWhitespace(c);
        }
        for (int j = i + 1; j < line.length() && line.charAt(j) != '\n'; j++) {
            if (line.charAt(j) != ' ' && line.charAt(j) != '\t' && line.charAt(j) != '\r') {
                return false;
            }
        }
        return true;
    }

    private static String unquote(String value) {
        return value.replace("\"", "");
    }

    /**
     * @return the value of a positional field (feature, vendor, feat_version, exp_date, num_lic)
     * or of a keyword, the name matched without regard to case; null when absent
     */
    public String getNormalized(String name) {
        return values.get(name.toLowerCase());
    }

    public Key key() {
        return new Key(Arrays.asList(getNormalized("feature"), getNormalized("feat_version"), getNormalized("USER_BASED"),
                getNormalized("asset_info"), vendorStringPool ? getNormalized("VENDOR_STRING") : null));
    }

    /**
     * Sets sort=n, replacing the sort value of the line or adding it at the end of the line.
     *
     * @return whether the line changed
     */
    public boolean applySort(String n) {
        if (n.equals(getNormalized("sort"))) {
            return false;
        }
        if (sortStart >= 0) {
            line.replace(sortStart, sortEnd, n);
        } else {
            int end = line.length();
            while (end > 0 && (line.charAt(end - 1) == '\n' || line.charAt(end - 1) == '\r')) {
                end--;
            }
            line.insert(end, " sort=" + n);
        }
        try {
            parse();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Equal for the lines of one pool.
     */
    public record Key(List<String> values) {
    }
}
