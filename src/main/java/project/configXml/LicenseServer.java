/*
 * Represents one license server host and the ports configured on it, and gives each port it adds a
 * back-reference to itself. Host names default to the local machine's name, with "localhost" as
 * the fallback whenever lookup fails.
 */
package project.configXml;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class LicenseServer {
    private static final Logger logger = Logger.getLogger(LicenseServer.class);

    private String host = "localhost";
    private ArrayList<Port> ports = new ArrayList<Port>();

    public LicenseServer() {
        host = getDefaultAddress();
        logger.debug(String.format("New License Server named [%s] Created.", host));
    }

    /**
     * Prefers the canonical name. When it equals the textual IP, the plain host name is used
     * instead.
     */
    public static String getDefaultAddress() {
        try {
            InetAddress localMachine = InetAddress.getLocalHost();
            String canonicalHostName = localMachine.getCanonicalHostName();
            if (canonicalHostName.equals(localMachine.getHostAddress())) {
                // If the provider doesn't support canonical names, it will
                // just return a textual representation of the address instead.
                return localMachine.getHostName();
            } else {
                return canonicalHostName;
            }
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
        }
        return "localhost";
    }

    public LicenseServer(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            this.host = address.isAnyLocalAddress() ? getDefaultAddress(): host;
            logger.debug(String.format("New License Server named [%s] Created.", this.host));
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
            this.host = "localhost";
        }
    }

    /**
     * Sets the back-reference before the port joins the list.
     */
    public void addPort(Port port) {
        port.setLicenseServer(this);
        ports.add(port);
    }

    public ArrayList<Port> getPorts() {
        return ports;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Adds the port only when no existing port has the same number.
     */
    public void mergeDetectedPort(Port p) {
        for (Port existing: ports) {
            if (existing.isSamePortNumber(p)) {
                return; // do NOT override local setup
            }
        }
        addPort(p);
    }
}
