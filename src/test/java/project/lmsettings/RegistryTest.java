/*
 * Checks which license manager types the settings registry knows and how a port builds its
 * commands from them. The class-wide setup points the configuration file at a temporary folder
 * before any port is created, and the expected status command line depends on that folder. One
 * test builds a FlexLM port, then switches it to a Windows service and reloads, which adds two
 * commands.
 */
package project.lmsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import project.configXml.COMMAND_KEY;
import project.configXml.ConfigFile;
import project.configXml.LicenseServer;
import project.configXml.Port;

public class RegistryTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void loadConfig() {
        // Runs once before every test; the command paths asserted below are built from this
        // configuration file's folder.
        ConfigFile.Instance(new File(folder.getRoot(), "broker.xml").getPath());
    }

    @Test
    public void knowsTheShippedTypesOnly() {
        assertTrue(Registry.isConfigurable("FlexLM", COMMAND_KEY.remove_license));
        assertFalse(Registry.isConfigurable("FlexLM", COMMAND_KEY.denial));
        assertTrue(Registry.isConfigurable("OpenLM Generic", COMMAND_KEY.status));
        // LUM is a type the registry does not know, so no command of it is configurable and
        // loadSettings returns null.
        assertFalse(Registry.isConfigurable("LUM", COMMAND_KEY.status));
        assertNull(Registry.loadSettings("LUM"));
        assertTrue(Registry.isFlexLM("FlexLM"));
        assertTrue(Registry.isGeneric("OpenLM Generic"));
    }

    @Test
    public void portOfUnknownTypeFails() {
        try {
            // A port of an unknown type must fail at construction with an IllegalStateException
            // naming that type.
            new Port(new LicenseServer("localhost"), "Unknown", "", null, null, "1");
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage().contains("Unknown"));
            return;
        }
        throw new AssertionError("no exception");
    }

    @Test
    public void commandsFollowTheirConditions() {
        Port port = new Port(new LicenseServer("localhost"), "FlexLM", "/lic.dat", null, null, "27000");
        assertEquals(6, port.getCommands().size());
        // The expected path is a tools folder suffixed with the JVM's data model (32 or 64) under
        // the configuration folder, followed by lmutil with port@host.
        assertEquals(new File(folder.getRoot(), "tools" + System.getProperty("sun.arch.data.model")) + File.separator + "lmutil lmstat -c 27000@localhost",
                port.getCommandByKey(COMMAND_KEY.status).getCommandLine());
        // Data inquiry runs periodically on its own, unlike commands run on demand.
        assertTrue(port.isPeriodic(port.getCommandByKey(COMMAND_KEY.data_inquiry)));
        assertTrue(port.isLogTypeSupported("debug"));
        assertFalse(port.isLogTypeSupported("trace"));

        // the Windows service branch: the configured start stays first, NET START follows
        port.setUseService(true);
        // The reload is needed for the changed service flag to reach the command list.
        port.reloadAllCommands();
        assertEquals(8, port.getCommands().size());
        assertTrue(port.getCommands().get(7).getCommandLine().startsWith("NET "));
        assertTrue(port.getCommandByKey(COMMAND_KEY.start).getCommandLine().contains("lmgrd -c /lic.dat"));
    }
}
