/*
 * Checks two host-name helpers: one pulls server host names from lmutil status output, the other
 * keeps only names that refer to this machine. The second test needs a non-loopback,
 * non-link-local address of a local interface and is skipped when none exists.
 */
package project.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Assume;
import org.junit.Test;

public class HostSynonymsTest {

    @Test
    public void extractsHostsOfStatusLines() {
        assertEquals(Arrays.asList("win10", "win10b", "win10c"),
                HostSynonyms.extractLmUtilHost("lmutil\r\n10:00:00 License server status: win10,500@win10b,500@win10c\r\nlicense server status: other\n"));
        assertTrue(HostSynonyms.extractLmUtilHost("no status here").isEmpty());
    }

    @Test
    public void matchesThisMachineOnly() throws Exception {
        // an address of this machine's own network interfaces (its name may resolve to loopback)
        String own = Collections.list(NetworkInterface.getNetworkInterfaces()).stream()
                .flatMap(n -> Collections.list(n.getInetAddresses()).stream())
                .filter(a -> !a.isLoopbackAddress() && !a.isLinkLocalAddress())
                .map(InetAddress::getHostAddress).findFirst().orElse(null);
        // Without such an address the test cannot prove a positive match, so it is skipped rather
        // than failed.
        Assume.assumeNotNull(own);
        assertFalse(HostSynonyms.addMatchedHostnames(Collections.singletonList("no-such-host.invalid")).contains("no-such-host.invalid"));
        assertTrue(HostSynonyms.addMatchedHostnames(Collections.singletonList(own)).contains(own));
    }
}
