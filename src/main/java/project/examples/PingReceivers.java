/*
 * Command-line check of the receivers in a broker.xml. It loads the file, skips inactive
 * receivers, and pings each of the others through its own transport, printing one line per
 * receiver.
 */
package project.examples;

import project.configXml.ConfigFile;
import project.configXml.Receiver;
import project.transport.FailureCounter;
import project.transport.OpenLmTransport;

/**
 * Example: loads a broker.xml and pings each of its active receivers.
 */
public class PingReceivers {
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("Usage: PingReceivers BROKER_XML");
            System.exit(1);
        }
        // A null result means the file could not be read, and the program exits with status 1.
        ConfigFile config = ConfigFile.Instance(args[0]);
        if (config == null) {
            System.out.println("Cannot read " + args[0]);
            System.exit(1);
        }
        for (Receiver receiver : config.getReceivers()) {
            if (!receiver.isActive()) {
                continue;
            }
            try {
                // Each receiver gets a new FailureCounter, so failures are not shared between
                // pings.
                OpenLmTransport transport = OpenLmTransport.createTransport(receiver, new FailureCounter());
                String response = transport.pingServer();
                // A valid reply prints just "answered", while any other reply is printed after it.
                System.out.println(receiver.getReceiverUrl() + (transport.isValidPingResponse(response) ? " answered" : " answered " + response));
            } catch (Exception e) {
                System.out.println(receiver.getReceiverUrl() + " did not answer: " + e.getMessage());
            }
        }
    }
}
