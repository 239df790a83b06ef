package tools.flexlm.licenseparser;

import java.util.Comparator;
import java.util.List;

/**
 * Named pools before floating ones, then pools by the place of their asset in the asset order;
 * assets that are not in it come last.
 */
public class PoolComparator implements Comparator<Pool> {

    private final List<String> assetOrder;

    public PoolComparator(List<String> assetOrder) {
        this.assetOrder = assetOrder;
    }

    @Override
    public int compare(Pool a, Pool b) {
        int named = a.named.compareTo(b.named);
        return named != 0 ? named : Integer.compare(place(a), place(b));
    }

    private int place(Pool pool) {
        int place = assetOrder == null ? -1 : assetOrder.indexOf(pool.getAssetInfo());
        return place < 0 ? Integer.MAX_VALUE : place;
    }
}
