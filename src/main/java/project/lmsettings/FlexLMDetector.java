/*
 * Finds FlexLM license servers by scanning every process visible to this JVM for an lmgrd
 * executable. For each one found, it reads the -c and -l options that follow, takes the port
 * number from the license file, and builds a Port whose command path is lmgrd's folder. Progress
 * text is passed to the caller's consumer once per port.
 */
package project.lmsettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

import project.configXml.LicenseServer;
import project.configXml.Port;

/**
 * Finds the running lmgrd processes and makes a FlexLM port of each, from its license file (-c)
 * and debug log (-l). The port is read from the license file's SERVER line.
 */
public class FlexLMDetector implements Detector {
    private static final Logger logger = Logger.getLogger(FlexLMDetector.class);
    private static final String DEFAULT_PORT = "27000";

    @Override
    public List<Port> detect(Consumer<String> progress) {
        List<Port> ports = new ArrayList<>();
        ProcessHandle.allProcesses().forEach(process -> {
            List<String> commandLine = new ArrayList<>();
            // Either part of a process's info can be empty, for example for processes the OS does
            // not describe to this user, and the list is then shorter or empty.
            process.info().command().ifPresent(commandLine::add);
            process.info().arguments().ifPresent(args -> commandLine.addAll(Arrays.asList(args)));
            // lmgrd is looked for in every token, not just the command, so it is also found when a
            // launcher starts it. The break limits each process to one port.
            for (int i = 0; i < commandLine.size(); i++) {
                String name = new File(commandLine.get(i)).getName();
                if (name.equalsIgnoreCase("lmgrd") || name.equalsIgnoreCase("lmgrd.exe")) {
                    ports.add(createPort(commandLine.get(i), commandLine.subList(i + 1, commandLine.size()), progress));
                    break;
                }
            }
        });
        return ports;
    }

    private Port createPort(String lmgrd, List<String> options, Consumer<String> progress) {
        String licenseFile = option(options, "-c");
        String debugLog = option(options, "-l");
        // For example, "-l +/var/log/lmgrd.log" becomes "/var/log/lmgrd.log".
        if (debugLog != null && debugLog.startsWith("+")) { // -l +file appends to the log
            debugLog = debugLog.substring(1);
        }
        String portNumber = readServerPort(licenseFile);
        Port port = new Port(new LicenseServer(), Registry.FLEXLM, licenseFile, null, debugLog, portNumber);
        // A relative lmgrd path is resolved against this JVM's working directory, not lmgrd's.
        port.setCommandPath(new File(lmgrd).getAbsoluteFile().getParent());
        progress.accept(String.format("lmgrd found: license file %s, debug log %s, port %s", licenseFile, debugLog, portNumber));
        return port;
    }

    private static String option(List<String> options, String name) {
        int i = options.indexOf(name);
        // Only the first occurrence counts, and an option given last with no value returns null.
        return i >= 0 && i + 1 < options.size() ? options.get(i + 1) : null;
    }

    /**
     * SERVER host hostid [port] ...: the port of the first SERVER line, else the default port.
     */
    private static String readServerPort(String licenseFile) {
        if (licenseFile == null) {
            return DEFAULT_PORT;
        }
        for (String file : Port.splitLicensePath(licenseFile)) {
            try {
                for (String line : Files.readAllLines(Paths.get(file))) {
                    // A blank line splits to a single empty token, so tokens[0] always exists.
                    String[] tokens = line.trim().split("\\s+");
                    if (tokens[0].equalsIgnoreCase("SERVER")) {
                        // For "SERVER myhost 0123abcd 27001" this returns 27001. For "SERVER
                        // myhost ANY" it returns 27000. The first SERVER line decides even when it
                        // has no port.
                        return tokens.length > 3 && tokens[3].matches("\\d+") ? tokens[3] : DEFAULT_PORT;
                    }
                }
            } catch (IOException e) {
                // An unreadable file is logged, and the next path is tried.
                logger.error(e.getMessage(), e);
            }
        }
        return DEFAULT_PORT;
    }
}
