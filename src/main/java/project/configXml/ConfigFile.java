/*
 * Holds the broker configuration read from an XML file and keeps one process-wide instance in a
 * static field. Instance loads it once: it runs the upgrade step, parses the file through
 * BrokerXmlParser (writing a default file when none exists), writes it back, then repairs ports
 * and receivers in memory. Several instance methods work on the static instance rather than on
 * this, so they assume Instance has already run. Warnings found while reading go into a list that
 * is not serialized and is rendered by getWarnings. updateInFile offers a locked read-modify-write
 * of the file itself.
 */
package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import project.lmsettings.Registry;

public class ConfigFile {

    private static final String DEFAULT_CONFIG_FILE_NAME = "broker.xml";
    private static final Logger logger = Logger.getLogger(ConfigFile.class);

    /**
     * The shared instance. It is null until the first Instance call, and readFromFile sets it back
     * to null when the file cannot be parsed.
     */
    private static volatile ConfigFile _configFile;

    private ArrayList<LicenseServer> servers  = new ArrayList<LicenseServer>();
    private ArrayList<Receiver> receivers = new ArrayList<Receiver>();

    private String fileName = DEFAULT_CONFIG_FILE_NAME;
    /**
     * Rebuilt by checkForWarnings on each read and left out of the XML, so it may be null after
     * parsing; that is why the code null-checks it.
     */
    @XStreamOmitField
    private ArrayList<String> configurationWarnings = new ArrayList<String>();


    //General Settings
    private AdvanceSettings advanceSetting = new AdvanceSettings();
    /**
     * Receivers added through add during this run. It is transient, so it is null in any freshly
     * parsed instance.
     */
    private transient Collection<Receiver> newReceivers;

    /**
     * Called only on the static instance while it is still the empty object created by Instance,
     * before a default file is written.
     */
    private void defaultConfig(String installPath) {
        logger.debug(" creating default config ");
        _configFile.advanceSetting.updateDefaultPath(installPath);
    }

    /**
     * Adds the ports found by every registered detector to the first license server, creating that
     * server if the list is null or empty. mergeDetectedPort skips ports whose number already
     * exists there, so local settings win. The result is then saved, and a save failure is only
     * logged.
     */
    public void Detect(Consumer<String> progress) {
        if (servers == null) {
            servers = new ArrayList<>();
        }
        if (servers.isEmpty()) {
            servers.add(new LicenseServer());
        }
        LicenseServer licenseServer = servers.get(0);
        Registry.getDetectors().stream()
                .flatMap(d -> d.detect(progress).stream())
                .peek(Port::reloadAllCommands)
                .forEach(licenseServer::mergeDetectedPort);

        try {
            _configFile.SaveToFile();
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }


    /**
     * Serializes the static instance, not this. The XML is first parsed back and the result
     * discarded, so that step runs before FileOutputStream truncates the file. Only then is the
     * file rewritten in UTF-8, and write failures are logged and rethrown.
     */
    public void SaveToFile() throws IOException {
        String newXml = BrokerXmlParser.toXML(_configFile);
        BrokerXmlParser.fromXML(newXml);
        logger.debug("saving config to file: " + _configFile.fileName);

        //Write Xml to File
        try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(_configFile.fileName), Charset.forName("UTF-8"))) {
            BrokerXmlParser.toXML(_configFile, writer);
        } catch (IOException ex) {
            logger.error(ex, ex);
            throw ex;
        }
    }

    public static ConfigFile Instance() {
        return Instance(DEFAULT_CONFIG_FILE_NAME);
    }


    /**
     * Only the first call reads a file. Later calls return the same instance and ignore srcfile.
     * A file that cannot be read gives null.
     */
    public static ConfigFile Instance(String srcfile) {
        if (_configFile == null) {
            //Upgrade XML file from old version to the new one
            upgradeTo_3_4(srcfile);

            _configFile = new ConfigFile();
            // readFromFile replaces the static field with the parsed object, so the check below
            // tests that result, not the object just created.
            _configFile.readFromFile(srcfile);
            if (_configFile == null) {
                // the file could not be read: it is left as it is
                return null;
            }
            try {
                // re-write all fields in the current format
                _configFile.SaveToFile();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
            // The repairs from here on change only memory and reach disk only through a later
            // save. In order they ensure FlexLM ports have a remove_license command, adjust buffer
            // sizes, set each port's back-reference to its server, merge default commands and
            // normalize license paths.
            _configFile.validate_version_2_0();
            _configFile.convertBufferSize();
            _configFile.validateLicenseServerPortReferences();
            _configFile.updateCommandsFromSettings();
            _configFile.normalizeLicensePaths();
        }
        return _configFile;
    }

    private void normalizeLicensePaths() {
        for (LicenseServer server : servers) {
            for (Port port : server.getPorts()) {
                port.normalizeLicensePaths();
            }
        }
    }

    private void updateCommandsFromSettings() {
        for (LicenseServer server : servers) {
            for (Port port : server.getPorts()) {
                port.mergeDefaultSettings();
            }
        }
    }

    private void validateLicenseServerPortReferences() {
        for (LicenseServer licenseServer : servers) {
            for (Port port : licenseServer.getPorts()) {
                port.setLicenseServer(licenseServer);
            }
        }
    }

    /**
     * Tries the upgrade at most twice. The first failure is logged and retried after a one-second
     * pause; the second is logged and rethrown wrapped in a RuntimeException. An
     * InterruptedException from the sleep takes the same path.
     */
    private static void upgradeTo_3_4(String srcfile) {
        for (boolean retry = true;;) {
            try {
                if (!retry) {
                    Thread.sleep(1000);
                }
                new UpgradeTo_3_4().upgrade(srcfile);
                return;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                if (retry) {
                    retry = false;
                } else {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * The size changes only when the message count differs from its default and the file size is
     * still at its default; it then becomes three times the count, so 500 messages give 1500 KB.
     * Because it goes through receivers(), a null list first gets the default receiver.
     */
    private void convertBufferSize() {
        for (Receiver receiver: receivers()) {
            boolean defaultMaxMessaged = receiver.getMaxNumberOfMessagesInBuffer() == Receiver.DEFAULT_MESSAGE_PER_BUFFER;
            boolean defaultBufferFileSize = receiver.getMaxBufferFileSizeKB() == Receiver.DEFAULT_BUFFER_FILE_SIZE;
            if (!defaultMaxMessaged && defaultBufferFileSize) {
                receiver.setMaxBufferFileSizeKB(receiver.getMaxNumberOfMessagesInBuffer() * 3);
            }
        }
    }

    private void validate_version_2_0() {
        for (LicenseServer server : servers) {
            for (Port port : server.getPorts()) {
                if (port.isFlexLM()) {
                    createIfMissing(port, COMMAND_KEY.remove_license);
                }
            }
        }
    }

    /**
     * reloadCommand runs only when the port has no command for the key, so existing commands are
     * kept.
     */
    private void createIfMissing(Port port, COMMAND_KEY commandKey) {
        Command command = port.getCommandByKey(commandKey);
        if (command == null) {
            port.reloadCommand(commandKey);
        }
    }

    private void readFromFile(String srcfile) {
        //Read Xml from File
        _configFile.fileName = srcfile;
        logger.debug("readFromFile config  file name : " + _configFile.fileName);

        logger.debug("Finished initialized Xstream");
        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(_configFile.fileName), Charset.forName("UTF-8"))) {
            _configFile = BrokerXmlParser.fromXML(reader);
            // Set again after parsing so the instance points at the file it was read from,
            // whatever path the XML holds.
            _configFile.fileName = srcfile;
            if (_configFile.configurationWarnings != null) {
                _configFile.configurationWarnings.clear();
            }
        } catch (FileNotFoundException e) {
            String error = String.format("Config File not found at : [%s]", srcfile);
            logger.error(error, e);
            System.out.println(error);

            String message;
            try {
                message = "Will try to create default config file... ";
                logger.debug(message);
                System.out.println(message);

                _configFile.defaultConfig(new File(srcfile).getParent());
                _configFile.SaveToFile();

                logger.debug("Try to read the new created default Config File from " + srcfile);
                _configFile.readFromFile(srcfile);

            } catch (FileNotFoundException ex) {
                message = "Failed to create default log file";
                logger.error(message, ex);
            } catch (IOException ex) {
                message = " IOException on creating default config file: " + srcfile;
                logger.error(message, ex);
            }
        } catch (Exception ex) {
            _configFile = null;
            logger.error("Failed to read configuration from file ", ex);
        }

        // Runs on whichever object is now the instance. After the recursive read it runs twice,
        // which adds nothing twice because the list is cleared first.
        if (_configFile != null) {
            logger.debug("Prepare to check warnigns in config file");
            _configFile.checkForWarnings();
        }

    }

    /**
     * Rebuilds the warning list from scratch. It reads the receivers field directly, so a null
     * list gives the missing-receiver warning even though receivers() would later add a default
     * one.
     */
    public void checkForWarnings() {
        if (configurationWarnings == null) {
            configurationWarnings = new ArrayList<String>();
        }
        configurationWarnings.clear();

        if (receivers == null || receivers.size() == 0) {
            configurationWarnings.add(CONFIGURATION_WARNINGS.RECEIVER_IS_NOT_DEFINED.getWarningText());
        }

        for (LicenseServer server : this.getServers()) {
            // Port numbers already seen on this server. Only active ports take part, and the check
            // is per server, so the same number on two servers gives no warning.
            LinkedList<String> portsList = new LinkedList<String>();
            for (Port port : server.getPorts()) {
                if (!port.isIsActive()) {
                    continue;
                }

                String portNumber = port.getPortNumber();
                // Every repeat after the first adds a warning, so three active ports numbered
                // 27000 give two.
                if (portsList.contains(portNumber)) {
                    configurationWarnings.add(String.format(CONFIGURATION_WARNINGS.DUPLICATE_PORTS.getWarningText(), portNumber));
                } else {
                    portsList.add(portNumber);
                }


                for (LogFile log : port.getLogFiles()) {
                    if (log.getIsEnabled()) {
                        logger.info("Verifying existence of debug log file: " + log.getFilePath() + " for log description: " + log.getDescription());
                        checkFile(log.getFilePath(), configurationWarnings, CONFIGURATION_WARNINGS.DEBUG_LOG_FILE_PROBLEM, port);

                        if (! port.isLogTypeSupported(log.getType())) {
                            configurationWarnings.add(
                                    String.format("Log file type [%s] is not supported by %s (Port %s)",
                                         log.getType(), port.getType(), portNumber));
                        }
                    }
                }
                for (Vendor vendor : port.getVendors()) {
                    if (vendor.getOptionFile().isEnabled()) {
                        logger.info("Verifying existence of option file: " + vendor.getOptionFile().getPath()
                                + " for vendor: " + vendor.getVendor());
                        checkFile(vendor.getOptionFile().getPath(), configurationWarnings, CONFIGURATION_WARNINGS.OPTION_FILE_PROBLEM, port);
                    }
                }
            }
        }
        logger.debug("checkForWarnings finished");
    }

    /**
     * Adds at most one warning per path, formatted with the port number, the path and a reason. A
     * blank or null path is reported without touching the file system, and an existing regular
     * file adds nothing.
     */
    private void checkFile(String filePath, ArrayList<String> warns, CONFIGURATION_WARNINGS warningKey, Port port) {
        if (StringUtils.isBlank(filePath)) {
            logger.error("File path is blank or null");
            warns.add(String.format(warningKey.getWarningText(), port.getPortNumber(), filePath, "file path is blank or null. "));
            return;
        }

        try {
            File file = new File(filePath);
            if (file.isDirectory()) {
                logger.error("check file: " + filePath + " is a directory. ");
                warns.add(String.format(warningKey.getWarningText(), port.getPortNumber(), filePath, "file is a directory."));
            } else if (!file.exists()) {
                warns.add(String.format(warningKey.getWarningText(), port.getPortNumber(), filePath, "file does not exist."));
                logger.error("check file: " + filePath + " does not exist.");
            }
        } catch (Exception e) {
            logger.error("error check file " + filePath, e);
            warns.add(String.format(warningKey.getWarningText(), port.getPortNumber(), filePath, e.getMessage()));
        }
    }

    public void addLicenseServer(LicenseServer server) {
        servers.add(server);
    }

    /**
     * Replaces a null list with one holding the default receiver. Every receiver accessor below
     * goes through here.
     */
    private List<Receiver> receivers(){
        if (receivers == null) {
            receivers = new ArrayList<>();
            receivers.add(Receiver.defaultReceiver());
        }
        return receivers;
    }

    public Iterable<Receiver> getReceivers() {
        // Read-only view backed by the live list, so later adds and removes show through it.
        return Collections.unmodifiableList(receivers());
    }

    public int getReceiverCount() {
        return receivers().size();
    }

    /**
     * Appends the receiver and marks it as new for this run; isNew and notNew query and clear that
     * mark.
     */
    public boolean add(Receiver r) {
        if (newReceivers == null) {
            newReceivers = new ArrayList<>();
        }
        newReceivers.add(r);
        return receivers().add(r);
    }

    public boolean isNew(Receiver r){
        return newReceivers != null && newReceivers.contains(r);
    }

    public boolean notNew(Receiver r) {
        // Clears the mark and reports whether it was present.
        return newReceivers != null && newReceivers.remove(r);
    }

    /**
     * Compares by identity to skip r itself, so a receiver already in the list does not clash with
     * itself. Returns false when any other receiver has the same host and port string.
     */
    public boolean valid(Receiver r) {
        for (Receiver old : getReceivers()) {
            if (old != r && old.getHostPortString().equals(r.getHostPortString())) {
                return false;
            }
        }
        return true;
    }

    public void remove(Receiver r) {
        receivers().remove(r);
    }

    public ArrayList<LicenseServer> getServers() {
        return servers;
    }

    /**
     * The host match ignores case. break leaves only the port loop, so when several servers share
     * a host, the match from the last one wins. Returns null when nothing matches.
     */
    public Port getPort(String serverHost, int port) {
        Port result = null;
        for (LicenseServer server : servers) {
            if (server.getHost().toLowerCase().equals(serverHost.toLowerCase())) {
                for (Port prt : server.getPorts()) {
                    if (prt.getPortAsNumber() == port) {
                        result = prt;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unlike getPort, the host must match exactly, including case. Each port number goes through
     * Integer.parseInt, which throws NumberFormatException for a non-numeric value. Returns the
     * port's own command list, or null when nothing matches.
     */
    public ArrayList<Command> getCommands(String serverHost, int port) {
        ArrayList<Command> result = null;
        for (LicenseServer server : servers) {
            if (server.getHost().equals(serverHost)) {
                for (Port prt : server.getPorts()) {
                    if (Integer.parseInt(prt.getPortNumber()) == port) {
                        result = prt.getCommands();
                        break;
                    }
                }

            }
        }
        return result;
    }

    public void setFileName(String xmlConfigFilePath) {
        this.fileName = xmlConfigFilePath;

    }

    /**
     * Adds the text only when an equal one is not already present.
     */
    private void addWarning(String warning) {
        if (!configurationWarnings.contains(warning)) {
            configurationWarnings.add(warning);
        }
    }

    /**
     * Returns null, not an empty builder, when there are no warnings. Otherwise it gives one line
     * per warning, prefixed with "- " and ended by the platform line separator.
     */
    public StringBuilder getWarnings() {
        StringBuilder warns = null;
        if (configurationWarnings.size() > 0) {
            warns = new StringBuilder();

            String newLine = System.getProperty("line.separator");

            for (String warn : configurationWarnings) {
                warns.append("- ").append(warn).append(newLine);
            }
        }

        return warns;
    }

    public AdvanceSettings getAdvanceSetting() {
        return advanceSetting;
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        BrokerXmlParser.toXML(this, writer);
        return writer.getBuffer().toString();
    }

    public File getFile() {
        return new File(fileName);
    }

    /**
     * Directory beside the config file named "tools" followed by the JVM data model property, for
     * example "tools64".
     */
    public File getTools() {
        String tools = "tools";
        tools += System.getProperty("sun.arch.data.model");
        return new File(getFile().getParent(), tools);
    }

    /**
     * Receives the config parsed from disk and returns the object to write back.
     */
    public static interface Updater {
        ConfigFile update(ConfigFile config);
    }

    /**
     * synchronized guards this object within the process, and the FileLock guards the file against
     * other processes for the whole read and write. The result goes to disk only; neither this
     * instance nor the static one is changed. Returns false when the file is missing or on an
     * IOException.
     */
    public synchronized boolean updateInFile(Updater updater) {
        File file = getFile();
        if (!file.exists()) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw");
                FileChannel channel = raf.getChannel();
                FileLock lock = channel.lock()) {
            // keep the channel open when the reader is closed
            Reader reader = new InputStreamReader(Channels.newInputStream(channel), Charset.forName("UTF-8")) {
                @Override
                public void close() throws IOException {
                }
            };
            ConfigFile c = BrokerXmlParser.fromXML(reader);
            c = updater.update(c);
            // Rewinds the shared channel position so the new XML overwrites from the start.
            raf.seek(0);
            OutputStream out = Channels.newOutputStream(channel);
            BrokerXmlParser.toXML(c, new OutputStreamWriter(out, Charset.forName("UTF-8")));
            // pad the rest of the old content with spaces
            while (raf.getFilePointer() < raf.length()) {
                out.write(' ');
            }
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Counts every port on every server, active or not.
     */
    public int getPortsTotal() {
        int total = 0;
        for (LicenseServer server : servers) {
            total += server.getPorts().size();
        }
        return total;
    }
}
