/*
 * Loads, once for the whole class, a broker.xml that keeps port settings in a nested setting
 * element, and checks how ConfigFile upgrades and resaves it. It also checks the warnings raised,
 * how receivers are added, validated and removed, and how updateInFile rewrites the file. All
 * tests share the static config, so a test that adds a receiver to it removes that receiver again.
 */
package project.configXml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ConfigFile keeps one instance a JVM: this class works on a pre-3.4 file loaded once.
 */
public class ConfigFileTest {

    /**
     * Class-level folder, because the file and the loaded config live for all tests of the class.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File brokerXml;
    private static ConfigFile config;

    /**
     * Template for one port element. It takes type, number, a setting element, commands, log files
     * and vendors in that order; the licenseServer reference points back up to the enclosing
     * server element.
     */
    private static final String PORT = "<port><licenseServer reference=\"../../..\"/><lmType>%s</lmType><portNumber>%s</portNumber><charset>UTF-8</charset>"
            + "<licenseFilePath></licenseFilePath><manualLicenseFilePath></manualLicenseFilePath><isActive>true</isActive>%s"
            + "<commands>%s</commands><logFiles>%s</logFiles><vendors>%s</vendors><assetOrder/></port>";

    @BeforeClass
    public static void loadOldFile() throws Exception {
        // Service name, cluster flag and name, and an lmutil path inside the setting element. The
        // upgrade is expected to move them onto the port as description, cluster settings and the
        // command path /opt/tools/.
        String setting = "<setting><useService>false</useService><serviceName>Licence Service</serviceName>"
                + "<IsCluster>true</IsCluster><ClusterName>c1</ClusterName><lmutilPath>/opt/tools/lmutil</lmutilPath></setting>";
        // fetch_file is expected to be dropped from this port on load, while status keeps its
        // "echo up" line.
        String commands = "<command><key>status</key><commandLine>echo up</commandLine><type>ON_DEMAND</type></command>"
                + "<command><key>fetch_file</key><commandLine>x</commandLine><type>ON_DEMAND</type></command>";
        String vendor = "<vendor><vendor>demo</vendor><optionFile><path></path><enabled>true</enabled>"
                + "<backupFolderPath>optionFileBackup</backupFolderPath></optionFile></vendor>";
        // A log file that does not exist, placed on the first 27000 port so the debug-log warning
        // is raised.
        String log = "<log><filePath>" + folder.getRoot() + "/missing.log</filePath><enabled>true</enabled><type>other</type></log>";
        // Three ports: the generic 5000 and two on 27000, so the duplicate-port warning appears;
        // the receivers list is empty.
        String xml = "<ulm><servers><server><host>srv1</host><ports>"
                + String.format(PORT, "OpenLM_Generic", "5000", setting, commands, "", vendor)
                + String.format(PORT, "FlexLM", "27000", "", "", log, "")
                + String.format(PORT, "FlexLM", "27000", "", "", "", "")
                + "</ports></server></servers><receivers/>"
                + "<advanceSetting><ServiceLogLevel>INFO</ServiceLogLevel><lmUtilPath>x</lmUtilPath></advanceSetting></ulm>";
        brokerXml = folder.newFile("broker.xml");
        Files.write(brokerXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // Loading is expected to upgrade the file and also write it back in its current form.
        config = ConfigFile.Instance(brokerXml.getPath());
    }

    @Test
    public void upgradesOldFileAndSavesCurrentForm() throws Exception {
        assertNotNull(config);
        // getPort matches the host without regard to case: SRV1 finds the port of srv1.
        Port generic = config.getPort("SRV1", 5000);
        assertEquals("OpenLM Generic", generic.getType());
        assertEquals("Licence Service", generic.getDescription());
        assertTrue(generic.isCluster());
        assertEquals("c1", generic.getClusterName());
        assertEquals("/opt/tools/", generic.getCommandPath());
        assertEquals("echo up", generic.getCommandByKey(COMMAND_KEY.status).getCommandLine());
        assertNull(generic.getCommandByKey(COMMAND_KEY.fetch_file));
        // data_inquiry is not in the file, so it must come from the default commands of the type.
        assertTrue(generic.hasCommand(COMMAND_KEY.data_inquiry));
        assertNotEquals("optionFileBackup", generic.getVendorByName("demo").getOptionFile().getBackupFolderPath());
        assertTrue(config.getPort("srv1", 27000).hasCommand(COMMAND_KEY.remove_license));
        // Identity, not equality: getCommands must return the port's own command list.
        assertSame(generic, config.getPort("srv1", 5000).getCommands(), config.getCommands("srv1", 5000));
        // Unlike getPort, getCommands matches the host with case, so SRV1 gives null.
        assertNull(config.getCommands("SRV1", 5000));
        // Both 27000 ports are counted; duplicates are warned about but not merged.
        assertEquals(3, config.getPortsTotal());

        String saved = new String(Files.readAllBytes(brokerXml.toPath()), StandardCharsets.UTF_8);
        // The saved file drops the setting element, and the service name now sits in the port's
        // description.
        assertFalse(saved.contains("<setting>"));
        assertTrue(saved.contains("<description>Licence Service</description>"));
        ConfigFile reread = BrokerXmlParser.fromXML(saved);
        assertEquals("Licence Service", reread.getServers().get(0).getPorts().get(0).getDescription());
    }

    /**
     * Compares references, and names the port in the failure message.
     */
    private static void assertSame(Port port, Object expected, Object actual) {
        assertTrue(port + " commands", expected == actual);
    }

    @Test
    public void warnsOfMissingReceiverDuplicatePortsAndMissingFiles() {
        String warnings = config.getWarnings().toString();
        assertTrue(warnings, warnings.contains(CONFIGURATION_WARNINGS.RECEIVER_IS_NOT_DEFINED.getWarningText()));
        // Each warning text is a format string filled with the port number and details.
        assertTrue(warnings, warnings.contains(String.format(CONFIGURATION_WARNINGS.DUPLICATE_PORTS.getWarningText(), "27000")));
        assertTrue(warnings, warnings.contains(String.format(CONFIGURATION_WARNINGS.DEBUG_LOG_FILE_PROBLEM.getWarningText(),
                "27000", folder.getRoot() + "/missing.log", "file does not exist.")));
        assertTrue(warnings, warnings.contains(String.format(CONFIGURATION_WARNINGS.OPTION_FILE_PROBLEM.getWarningText(),
                "5000", "", "file path is blank or null. ")));
        assertFalse(warnings, warnings.contains("Log file type"));
        // Exactly the four warnings above, one per line.
        assertEquals(4, warnings.split(System.lineSeparator()).length);
    }

    @Test
    public void addsValidatesAndRemovesReceivers() {
        Receiver first = new Receiver("core1", "7016", false);
        // Same host and port as first; only the third argument differs.
        Receiver same = new Receiver("core1", "7016", true);
        int count = config.getReceiverCount();
        assertTrue(config.add(first));
        assertTrue(config.isNew(first));
        assertTrue(config.valid(first));
        // While first is present, a receiver with the same host and port is rejected.
        assertFalse(config.valid(same));
        // notNew returns true and clears the new mark, so isNew is then false.
        assertTrue(config.notNew(first));
        assertFalse(config.isNew(first));
        config.remove(first);
        assertEquals(count, config.getReceiverCount());
        // Once first is removed, the count is back to its earlier value and the duplicate becomes
        // valid.
        assertTrue(config.valid(same));
    }

    @Test
    public void parsesReceiverUrl() {
        Receiver receiver = new Receiver();
        // The URL's host and port join as core2_8443, and the https scheme sets isSsl.
        receiver.setReceiverUrl("https://core2:8443/x");
        assertEquals("core2_8443", receiver.getHostPortString());
        assertTrue(receiver.isSsl());
        receiver.setReceiverUrl("not a url");
        // A string that is not a URL leaves the earlier host and port in place.
        assertEquals("core2_8443", receiver.getHostPortString());
    }

    @Test
    public void updatesFileUnderLock() throws Exception {
        // The function adds a receiver and returns the configuration to save; the test expects
        // updateInFile to report true.
        assertTrue(config.updateInFile(c -> {
            c.add(new Receiver("c\u0153ur3", "7016", false));
            return c;
        }));
        // The file is read back from disk; a count of 1 relies on the other receiver test having
        // removed its own receiver.
        ConfigFile updated = BrokerXmlParser.fromXML(new String(Files.readAllBytes(brokerXml.toPath()), StandardCharsets.UTF_8).trim());
        assertEquals(1, updated.getReceiverCount());
        // The host name with a non-ASCII character must survive the UTF-8 write and read.
        assertEquals("c\u0153ur3_7016", updated.getReceivers().iterator().next().getHostPortString());
    }
}
