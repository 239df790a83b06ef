/*
 * Collects the features that share one key and sums them up as a feature name, version, named or
 * floating kind and asset, which LicenseProcessor uses to group, order and re-sort pools. Group
 * wraps a pool so that pools compare equal by feature name alone, which lets them be gathered into
 * one list per name.
 */
package tools.flexlm.licenseparser;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Pool {

    public static final Integer NAMED = 0;
    public static final Integer FLOATING = 1;

    private static final String DEFAULT_VERSION = "1.0000";

    /**
     * Features of the Pool.
     *
     * It always consist of one or more values of an INCREMENT line.
     */
    List<Feature> features = new ArrayList<>();

    /**
     * Feature name
     */
    String feature;

    /**
     * Feature version
     */
    String version;

    /**
     * Either NAMED or FLOATING
     */
    Integer named = FLOATING;

    /**
     * Asset info of the pool
     */
    String asset_info;

    /**
     * Set by parseVersion; "2.5" gives 2 and 5, while "3" sets major to 3 and leaves minor at its
     * prior value.
     */
    int majorVersion = 1;
    int minorVersion = 0;

    public void add(Feature feature) {
        this.features.add(feature);

        // Each added feature overwrites name and version, so the pool reports those of its latest
        // feature; named only ever moves to NAMED, and asset_info is replaced only by a non-null
        // value.
        this.feature = feature.getNormalized("feature");

        version = feature.getNormalized("feat_version");
        if(version == null) {
            version = DEFAULT_VERSION;
        }

        parseVersion(version);

        if (feature.getNormalized("USER_BASED") != null) {
            this.named = NAMED;
        }

        String asset_info = feature.getNormalized("asset_info");
        if (asset_info != null) {
            this.asset_info = asset_info;
        }
    }

    private void parseVersion(String version) {
        int dot = version.indexOf('.');
        try {
            if (dot != -1) {
                majorVersion = Integer.parseInt(version.substring(0, dot));
                minorVersion = Integer.parseInt(version.substring(dot + 1));
            } else {
                majorVersion = Integer.parseInt(version);
            }
        } catch (NumberFormatException e) {
            // After a parse failure the fields keep their earlier values, except that major may
            // already be updated when only the minor part is bad.
            Logger.getLogger(this.getClass()).error("Cannot parse version: " + version, e);
        }
    }

    public boolean applySort(String i) {
        boolean sorted = false;
        for(Feature feature: features) {
            // Non-short-circuit | so every feature gets the sort even after one has reported a
            // change.
            sorted = sorted | feature.applySort(i);
        }
        return sorted;
    }

    public Group getGroup() {
        // A new wrapper on each call still works as a map key because Group equality and hash
        // depend only on the feature name.
        return new Group();
    }

    public String getAssetInfo() {
        return asset_info;
    }

    public String getSort() {
        // The first feature in add order that has a sort decides the pool's sort.
        for(Feature f: features) {
            String sort = f.getNormalized("sort");
            if(sort != null) {
                return sort;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Pool{" +
                "feature='" + feature + '\'' +
                ", version='" + version + '\'' +
                ", named=" + named +
                ", asset_info='" + asset_info + '\'' +
                ", majorVersion=" + majorVersion +
                ", minorVersion=" + minorVersion +
                '}';
    }

    class Group {
        final Pool pool;

        public Group() {
            this.pool = Pool.this;
        }

        @Override
        public String toString() {
            return "Pool{" +
                    "feature='" + feature + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Group g = (Group) o;

            if (!this.pool.feature.equals(g.pool.feature)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return Pool.this.feature.hashCode();
        }
    }

    public static void main(String[] args) {
        new Pool().parseVersion("1.000");
    }

}
