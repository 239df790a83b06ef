/*
 * Reads a FlexLM-style license file, gathers its INCREMENT and FEATURE entries into pools, and
 * writes the file back with sort values filled in per group of same-named pools. parse joins
 * backslash-continued lines and sends each feature entry to processFeature, which files it into a
 * Pool by Feature.Key; groupPools gathers pools by feature name, and process orders each group and
 * assigns missing sorts. pools and groups are rebuilt by each process call, while licenseChanged
 * stays true once any call changes a line.
 */
package tools.flexlm.licenseparser;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

public class LicenseProcessor {

    public static final int VENDOR_STRING_POOL = 1;

    public static final int NAMED_BEFORE_FLOATING = 2;

    public static final String SORT_EDITED_BY_OPEN = "# Sort Edited by OpenLM at ";

    private final boolean vendorStringPool;

    private final boolean namedBeforeFloating;

    private final Map<Feature.Key, Pool> pools = new HashMap<>();

    private final Map<Pool.Group, List<Pool>> groups = new HashMap<>();

    private boolean licenseChanged = false;

    /**
     * Options are bit flags; for example 2 sets namedBeforeFloating only, and 3, used by the
     * default constructor, sets both.
     */
    public LicenseProcessor(int options) {
        this.vendorStringPool = (options & VENDOR_STRING_POOL) == VENDOR_STRING_POOL;
        this.namedBeforeFloating = (options & NAMED_BEFORE_FLOATING) == NAMED_BEFORE_FLOATING;
    }

    public LicenseProcessor() {
        this(VENDOR_STRING_POOL | NAMED_BEFORE_FLOATING);
    }
    
    /**
     * Returns the distinct asset_info values of all pools in the file, in no defined order; pools
     * without asset info together add one null entry.
     */
    public static List<String> extractAssets(String path) throws IOException, ParseException {
        Set<String> assets = new HashSet<>();
        try (Reader reader = new FileReader(path)) {
            LicenseProcessor processor = new LicenseProcessor();
            processor.parse(reader);
            for (Pool pool: processor.pools.values()) {
                assets.add(pool.asset_info);
            }
        }
        return new ArrayList<>(assets);
    }

    public void process(Reader in, Writer out, List<String> assetOrder) throws ParseException, IOException {
        // clear old data
        this.pools.clear();
        this.groups.clear();

        List<StringBuilder> lines = parse(in);

        groupPools();

        for(List<Pool> group: groups.values()) {
            if(group.size() < 2) {
                continue;
            }
            Collections.sort(group, new PoolComparator(assetOrder));
            if(!namedBeforeFloating) {
                // When NAMED_BEFORE_FLOATING is off, the group is used in the reverse of the
                // comparator's order.
                Collections.reverse(group);
            }
            // collect existing INCREMENT line sort values and make a list
            // so the number assigned to the pools won't collide with existing numbers
            Set<String> existingSorts = new HashSet<>();
            for(Pool pool: group) {
                String sort = pool.getSort();
                if(sort != null) {
                    existingSorts.add(sort);
                }
            }

            // Numbers start just above 90 and rise only when the asset changes, skipping values
            // already used in the group; pools that already have a sort keep it and leave the
            // counter alone. Example: unsorted pools with assets A, A, B, plus one pool sorted 92:
            // the first A gets 91, the second A also 91, and B skips 92 and gets 93.
            int i = 90;
            String lastAsset = null;
            for(Pool pool: group) {
                String sort = pool.getSort();
                if(sort == null) {
                    String asset = pool.getAssetInfo();
                    // Consecutive unsorted pools with the same asset share one number; the first
                    // unsorted pool, and any pool after one with a null asset, always takes a new
                    // number.
                    if(lastAsset == null || ! lastAsset.equals(asset)) {
                        do {
                            i++;
                        } while (existingSorts.contains(String.valueOf(i)));
                    }
                    lastAsset = asset;
                    sort = String.valueOf(i);
                }
                if(pool.applySort(sort)) {
                    licenseChanged = true;
                }
            }
        }

        // A fresh marker line with the current date is written first, and older marker lines are
        // dropped below, so repeated runs keep a single marker.
        out.write(SORT_EDITED_BY_OPEN);
        String dateString = SimpleDateFormat.getDateTimeInstance().format(new Date());
        out.write(dateString);
        out.write(System.lineSeparator());
        for (StringBuilder sb : lines) {
            if (sb.lastIndexOf(SORT_EDITED_BY_OPEN) > -1) {
                continue;
            }
            out.write(sb.toString());
        }
        out.flush();
    }

    private void groupPools() {
        for(Pool pool: pools.values()) {
            Pool.Group g = pool.getGroup();
            List<Pool> group = groups.get(g);
            if(group == null) {
                group = new ArrayList<>();
                groups.put(g, group);
            }
            group.add(pool);
        }
    }

    private List<StringBuilder> parse(Reader in) throws ParseException {
        Scanner scanner = new Scanner(in);
        scanner.useDelimiter("\n");
        List<StringBuilder> lines = new ArrayList<>();
        StringBuilder holder = null;
        boolean collectMultiline = false;
        while (scanner.hasNext()) {
            String line = scanner.next();
            boolean incompleteLine = incomplete(line);

            if (collectMultiline) {
                holder.append(line);
            } else {
                holder = new StringBuilder(line);
            }

            // Scanner strips the delimiter, so the newline is restored after every physical line,
            // keeping the line breaks of each joined entry for rewriting.
            holder.append('\n');

            // A continued line with nothing after it ends the entry instead of waiting for more.
            if (incompleteLine && scanner.hasNext()) {
                collectMultiline = true;
                continue;
            } else {
                collectMultiline = false;
            }

            // Only entries whose text starts with INCREMENT or FEATURE become features; all
            // entries, comments included, are kept in order for output.
            if (holder.indexOf("INCREMENT") == 0 || holder.indexOf("FEATURE") == 0) {
                processFeature(holder);
            }

            lines.add(holder);
        }
        return lines;
    }

    /**
     * Tells if the line is continued, i.e. its last '\' is followed only by spaces or '\r'.
     * A '\' followed by other characters is ignored.
     */
    private boolean incomplete(String line) {
        int trailingBackslash = line.lastIndexOf('\\');
        if(trailingBackslash < 0) {
            return false;
        }
        for(int i = trailingBackslash + 1; i < line.length(); i++) {
            if(line.charAt(i) != ' ' && line.charAt(i) != '\r') {
                return false;
            }
        }
        return true;
    }

    public boolean isLicenseChanged() {
        return licenseChanged;
    }

    public boolean isNamedBeforeFloating() {
        for(List<Pool> group: groups.values()) {
            boolean noMoreNamed = false;
            for(Pool pool: group) {
                // Returns false as soon as a NAMED pool follows a FLOATING one in any group's
                // current list order, which is the order left by the last process call; with no
                // groups the result is true.
                if(noMoreNamed && pool.named.equals(Pool.NAMED)) {
                    return false;
                }
                if(pool.named.equals(Pool.FLOATING)) {
                    noMoreNamed = true;
                }
            }
        }
        return true;
    }

    private void processFeature(StringBuilder line) throws ParseException {
        Feature feature = new Feature(line, this.vendorStringPool);

        // Search a Pool
        Feature.Key key = feature.key();
        Pool pool = pools.get(key);
        if (pool == null) {
            pool = new Pool();
            pools.put(key, pool);
        }

        pool.add(feature);
    }

    /**
     * Just for test
     */
    public static void main(String[] args) throws Exception {
        try (Reader in = new BufferedReader(new FileReader("D:\\Work\\OpenLM\\Broker\\!\\license.dat.tttlms9.txt_bef_20190308_sort"))) {
            LicenseProcessor licenseProcessor = new LicenseProcessor();
            try(Writer writer = new OutputStreamWriter(System.out)) {
                licenseProcessor.process(in, writer, null);
            }
            System.out.println();
            System.out.println("License updated: " + licenseProcessor.isLicenseChanged());
        }
    }
}
