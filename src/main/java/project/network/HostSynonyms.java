/*
 * Keeps the set of names and addresses by which the local machine is known and matches lmutil
 * lmstat host names against it. The set is built once at class load from the local host and from
 * each non-loopback, non-link-local interface address. extractLmUtilHost pulls candidate hosts
 * from status text, and addMatchedHostnames adds each candidate whose DNS-resolved forms are
 * already in the set, so the shared set grows across calls.
 */
package project.network;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class HostSynonyms {
    final static Logger logger = Logger.getLogger(HostSynonyms.class);

    /**
     * Matches one comma- or whitespace-separated entry with an optional digits-and-@ prefix, e.g.
     * "500@win10b" as a whole or "win10" alone.
     */
    final static Pattern STATUS_PATTERN = Pattern.compile("(?>\\d+@)?[^,\\s]+", Pattern.CASE_INSENSITIVE);
    final static String LICENSE_STATUS_MARKER = "License server status:";

    /**
     * Computed during class initialisation, so the first use of the class waits on the lookups
     * below; the CopyOnWriteArraySet ignores duplicates and lets addMatchedHostnames add while
     * other threads read.
     */
    final static Set<String> hostSynonyms = getHostSynonyms();

    private static Set<String> getHostSynonyms() {
        Set<String> synonyms = new CopyOnWriteArraySet<>();

        try {
            InetAddress localhost = InetAddress.getLocalHost();
            if (!localhost.isLoopbackAddress()) {
                synonyms.add(localhost.getHostName());
                synonyms.add(localhost.getHostAddress());
                synonyms.add(localhost.getCanonicalHostName());
            }
        } catch (UnknownHostException e) {
            // Each stage fails on its own: this error is logged and the interface scan still runs,
            // so the set can be partial or, if both stages fail, empty.
            logger.error(e.getMessage(), e);
        }

        try {

            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
                NetworkInterface networkInterface = interfaces.nextElement();


                for (Enumeration<InetAddress> addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements(); ) {
                    InetAddress address = addresses.nextElement();

                    if (address.isLoopbackAddress()) {
                        continue;
                    }

                    if (address.isLinkLocalAddress()) {
                        continue;
                    }

                    synonyms.add(address.getHostName());
                    synonyms.add(address.getHostAddress());
                    synonyms.add(address.getCanonicalHostName());
                }
            }
        } catch (SocketException e) {
            logger.error(e.getMessage(), e);
        }

        logger.info("Host Synonyms: " + synonyms);

        return synonyms;
    }

    /**
     * @param statusOutput a lmutil lmstat response in the shape
     *                     TIMESTAMP license server status: [<id>@]<host><,[<id>@]<host>>+
     * @return a list of unvalidated host names that are the value of the "License server status"
     */
    public static List<String> extractLmUtilHost(final String statusOutput) {
        final ArrayList<String> matches = new ArrayList<>();

        Scanner scanner = new Scanner(statusOutput);
        // Splitting on "\n" alone leaves "\r" at the end of CRLF lines; the trim below strips it
        // along with the surrounding spaces.
        scanner.useDelimiter("\n");


        while (scanner.hasNext()) {
            String line = scanner.next();
            // The marker search is case-sensitive, unlike the host pattern; only text after its
            // first occurrence is scanned, and lines without it are skipped.
            int pos = line.indexOf(LICENSE_STATUS_MARKER);
            if (pos < 0) {
                continue;
            }

            pos += LICENSE_STATUS_MARKER.length();

            line = line.substring(pos).trim();

            // For "License server status: win10,500@win10b" the remainder "win10,500@win10b"
            // yields matches "win10" and "500@win10b", giving hosts win10 and win10b.
            Matcher matcher = STATUS_PATTERN.matcher(line);
            while (matcher.find()) {
                String match = matcher.group();
                // A leading "@" is kept because index 0 fails the test below; duplicates are kept,
                // and input with no marker line gives an empty list.
                int atIndex = match.indexOf('@');
                if (atIndex > 0) { // remove the "<id>@" prefix
                    match = match.substring(atIndex + 1);
                }
                matches.add(match);
            }
        }

        return matches;
    }

    /**
     * Resolves actualHost to all its addresses and returns true as soon as one address's name,
     * textual address or canonical name is in the set; an unresolvable host is logged and counts
     * as no match.
     */
    private static boolean hasMatches(final String actualHost, final Set<String> synonymsPredicate) {
        try {
            InetAddress[] allByName = InetAddress.getAllByName(actualHost);

            for (InetAddress inetAddress : allByName) {
                boolean matches = synonymsPredicate.contains(inetAddress.getHostName()) ||
                        synonymsPredicate.contains(inetAddress.getHostAddress()) ||
                        synonymsPredicate.contains(inetAddress.getCanonicalHostName());

                if (matches) return true;
            }

            logger.info("No matching synonyms found for the actual host " + actualHost);
            for (InetAddress inetAddress : allByName) {
                logger.info(String.format("Name: %s, Address: %s, Canonical: %s", inetAddress.getHostName(), inetAddress.getHostAddress(), inetAddress.getCanonicalHostName()));
            }
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
        }

        return false;
    }

    public static void main(String[] args) {
        System.out.println(extractLmUtilHost("License server status: win10"));
        System.out.println(extractLmUtilHost("00:00:00 License server status: 500@win10b"));
        System.out.println(extractLmUtilHost("License server status: win10,500@win10b,500@win10c"));
        System.out.println(extractLmUtilHost("License server status: 500@win10,500@win10b,500@win10c"));
    }

    /**
     * @param actualHosts candidates to be matching the host
     * @return the set of the current host synonyms, including the hosts from the list that matched
     */
    public static Collection<String> addMatchedHostnames(final List<String> actualHosts) {

        boolean hostMatches = false;

        for (String host : actualHosts) {

            if (!hostSynonyms.contains(host)) {

                if (hasMatches(host, hostSynonyms)) {
                    hostSynonyms.add(host);
                    logger.info(host + " added to host synonyms");
                    hostMatches = true;
                }
            } else {
                logger.debug(host + " is already in host synonyms");
                hostMatches = true;
            }
        }

        if (!hostMatches && !actualHosts.isEmpty()) { // log the hosts mismatched the synonyms
            logger.error("No host " + actualHosts + " matched synonyms" + hostSynonyms);
        }

        return hostSynonyms;
    }
}
