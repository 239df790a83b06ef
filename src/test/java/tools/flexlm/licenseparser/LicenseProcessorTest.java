/*
 * Checks the processor that adds sort keywords to FlexLM license lines so that the intended pool
 * of a feature is used first, and records the edit in a header line. A helper runs the processor
 * on text and splits the output into that header and the rest, and each test compares the rest
 * with the expected lines. The tests cover named-before-floating ordering, the reverse order under
 * another option, an asset order list together with existing SORT values, pools by VENDOR_STRING,
 * running on the processor's own output, and reading asset names from a license file.
 */
package tools.flexlm.licenseparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LicenseProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A header from an earlier run is included to show it is replaced rather than kept; the first
     * INCREMENT line continues onto the next with a backslash.
     */
    private static final String FILE = LicenseProcessor.SORT_EDITED_BY_OPEN + "some earlier day\n"
            + "SERVER srv ANY 27000\n"
            + "INCREMENT f1 demo 1.0 permanent 5 VENDOR_STRING=\"a b\" \\\n"
            + "\tSIGN=\"1 2\"\n"
            + "INCREMENT f1 demo 1.0 permanent 2 USER_BASED SIGN=3\n";

    private static String[] process(LicenseProcessor processor, String text, List<String> assetOrder) throws Exception {
        StringWriter out = new StringWriter();
        processor.process(new StringReader(text), out, assetOrder);
        // The split at the first newline separates the header line from everything after it.
        String[] lines = out.toString().split("\n", 2);
        assertTrue(lines[0].startsWith(LicenseProcessor.SORT_EDITED_BY_OPEN));
        // Exactly one header may remain, even when the input already had one.
        assertFalse(lines[1].contains(LicenseProcessor.SORT_EDITED_BY_OPEN));
        return lines;
    }

    @Test
    public void sortsNamedPoolBeforeFloatingAndKeepsOtherLines() throws Exception {
        LicenseProcessor processor = new LicenseProcessor();
        String[] out = process(processor, FILE, null);
        // The plain floating line gets sort=92 and the USER_BASED one sort=91, placed after the
        // continuation line's SIGN; the SERVER line is kept as it is.
        assertEquals("SERVER srv ANY 27000\n"
                + "INCREMENT f1 demo 1.0 permanent 5 VENDOR_STRING=\"a b\" \\\n"
                + "\tSIGN=\"1 2\" sort=92\n"
                + "INCREMENT f1 demo 1.0 permanent 2 USER_BASED SIGN=3 sort=91\n", out[1]);
        assertTrue(processor.isLicenseChanged());
        assertTrue(processor.isNamedBeforeFloating());

        LicenseProcessor again = new LicenseProcessor();
        // Processing the output again yields the same lines and reports no change, so the
        // processor's own output is left as it is.
        assertEquals(out[1], process(again, out[0] + "\n" + out[1], null)[1]);
        assertFalse(again.isLicenseChanged());
    }

    @Test
    public void reversesOrderWithoutNamedBeforeFloating() throws Exception {
        // With only the vendor-string pool option, named-before-floating is off and the two values
        // swap.
        LicenseProcessor processor = new LicenseProcessor(LicenseProcessor.VENDOR_STRING_POOL);
        String[] out = process(processor, FILE, null);
        assertTrue(out[1].contains("SIGN=\"1 2\" sort=91\n"));
        assertTrue(out[1].contains("SIGN=3 sort=92\n"));
        assertFalse(processor.isNamedBeforeFloating());
    }

    @Test
    public void followsAssetOrderAndKeepsExistingSorts() throws Exception {
        String text = "INCREMENT f1 demo 1.0 permanent 5 asset_info=\"A2\" SIGN=1\n"
                + "INCREMENT f1 demo 1.0 permanent 5 asset_info=\"A1\" SIGN=2\n"
                + "INCREMENT f1 demo 1.0 permanent 5 asset_info=\"A3\" SORT=91 SIGN=3\n"
                + "INCREMENT f1 demo 1.0 permanent 5 asset_info=\"A1\" USER_BASED SIGN=4\n";
        // A3 is not in the order list and already has SORT=91, so its line is left unchanged.
        String[] out = process(new LicenseProcessor(), text, Arrays.asList("A1", "A2")); // A3 comes last
        // A1 gets 92 and A2 gets 93, following the list; the USER_BASED A1 line shares 92 with its
        // asset, so asset order wins over named-before-floating here.
        assertEquals("INCREMENT f1 demo 1.0 permanent 5 asset_info=\"A2\" SIGN=1 sort=93\n"
                + "INCREMENT f1 demo 1.0 permanent 5 asset_info=\"A1\" SIGN=2 sort=92\n"
                + "INCREMENT f1 demo 1.0 permanent 5 asset_info=\"A3\" SORT=91 SIGN=3\n"
                + "INCREMENT f1 demo 1.0 permanent 5 asset_info=\"A1\" USER_BASED SIGN=4 sort=92\n", out[1]);
    }

    @Test
    public void vendorStringMakesPoolsOnlyWithItsOption() throws Exception {
        String text = "FEATURE f3 demo 1.0 permanent 1 VENDOR_STRING=x SIGN=1\n"
                + "FEATURE f3 demo 1.0 permanent 1 VENDOR_STRING=y SIGN=2\n";
        // The default options treat different VENDOR_STRING values as separate pools, so each line
        // gets a sort value.
        String[] pooled = process(new LicenseProcessor(), text, null);
        assertTrue(pooled[1].contains("VENDOR_STRING=x SIGN=1 sort=9"));
        assertTrue(pooled[1].contains("VENDOR_STRING=y SIGN=2 sort=9"));
        LicenseProcessor plain = new LicenseProcessor(LicenseProcessor.NAMED_BEFORE_FLOATING);
        // Without the vendor-string pool option there is only one pool, so the lines stay
        // unchanged and no change is reported.
        assertEquals(text, process(plain, text, null)[1]);
        assertFalse(plain.isLicenseChanged());
    }

    @Test
    public void extractsAssets() throws Exception {
        File file = folder.newFile("license.dat");
        Files.write(file.toPath(), ("INCREMENT f1 demo 1.0 permanent 5 asset_info=\"A2\" SIGN=1\n"
                + "INCREMENT f2 demo 1.0 permanent 5 asset_info=A1 SIGN=2\n").getBytes());
        // Both quoted and unquoted asset_info values are read from the file.
        List<String> assets = LicenseProcessor.extractAssets(file.getPath());
        assertEquals(2, assets.size());
        assertTrue(assets.containsAll(Arrays.asList("A1", "A2")));
    }
}
