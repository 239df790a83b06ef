/*
 * Tests Port on two ports: a FlexLM port that FlexStandIn loads once on 27124, and a generic port
 * built in code. The tests cover reading the license path back from status output, finding license
 * files in a colon-separated path, checking which command keys each port supports, and merging,
 * reloading and repathing commands. The lmgrd process lives for the whole class and is shut down
 * after the last test.
 */
package project.configXml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A FlexLM port loaded from broker.xml, its commands pointing at the stand-ins, with the lmgrd
 * stand-in serving port 27124.
 */
public class PortTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static File license;
    private static Port flex;

    @BeforeClass
    public static void load() throws Exception {
        license = folder.newFile("license.dat");
        Files.write(license.toPath(), "SERVER this_host ANY 27124\nINCREMENT f1 demo 1.0 permanent 4 SIGN=0\n".getBytes());
        // Empty vendors; the returned port comes from the broker.xml that FlexStandIn wrote.
        flex = FlexStandIn.start(folder.getRoot(), license, 27124, "");
    }

    @AfterClass
    public static void stopLmgrd() throws Exception {
        FlexStandIn.stop(27124);
    }

    @Test
    public void rereadsLicensePathFromStatus() {
        // Runs the status command, which must list the users of feature f1, before asking the port
        // for its license path.
        assertTrue(flex.getCommandByKey(COMMAND_KEY.status).executeCommandLine(null, flex.getCharset()).contains("Users of f1:"));
        // The path read back is expected to be the license file lmgrd was started with.
        assertEquals(license.getPath(), flex.rereadLicensePath());
    }

    @Test
    public void findsLicenseFilesOfFilesAndFolders() throws Exception {
        File dir = folder.newFolder("licenses");
        new File(dir, "a.lic").createNewFile();
        new File(dir, "b.DAT").createNewFile();
        new File(dir, "notes.txt").createNewFile();
        // The path joins a file, a folder, a blank entry and a missing file with ':'; the blank
        // entry and the missing file give no files.
        Port port = new Port(new LicenseServer("localhost"), "FlexLM", license + ":" + dir + ": :/missing.lic", null, null, "27000");
        File[] files = port.getLicenseFiles().toArray(new File[0]);
        // The license file stays first; only the folder's files, from index 1 on, are sorted
        // because their order is not fixed.
        Arrays.sort(files, 1, files.length);
        // Only .lic and .DAT files are taken, with the case of the extension ignored, so notes.txt
        // is left out.
        assertEquals(Arrays.asList(license, new File(dir, "a.lic"), new File(dir, "b.DAT")), Arrays.asList(files));
        // Entries are trimmed and empty ones dropped: " /a.lic :: /b.lic" gives two paths.
        assertEquals(Arrays.asList("/a.lic", "/b.lic"), Port.splitLicensePath(" /a.lic :: /b.lic"));
        // Blank entries are dropped and the rest are joined again with ':'.
        assertEquals("/a.lic:/b.lic", port.normalizePaths("/a.lic: :/b.lic"));
        port.setLicenseFilePath("");
        // An empty license path gives no files.
        assertTrue(port.getLicenseFiles().isEmpty());
    }

    @Test
    public void validatesEachKeyByItsRule() throws Exception {
        // Generic port with no license path, used for the failing cases.
        Port generic = new Port(new LicenseServer("localhost"), "OpenLM Generic", "", null, null, "5000");
        COMMAND_KEY.reread.validateSupportByPort(flex);
        COMMAND_KEY.restart.validateSupportByPort(flex);
        COMMAND_KEY.save_option_file.validateSupportByPort(flex);
        COMMAND_KEY.upload_license_file_reread.validateSupportByPort(flex);
        COMMAND_KEY.remove_few_licenses.validateSupportByPort(flex);
        COMMAND_KEY.fetch_file.validateSupportByPort(generic);
        // Each failure is matched by a fragment of its exception message.
        assertInvalid(COMMAND_KEY.save_option_file, generic, "only supported for FlexLM");
        assertInvalid(COMMAND_KEY.upload_license_file, generic, "No license files configured");
        assertInvalid(COMMAND_KEY.denial, flex, "not supported");
        // The generic port's status and restart commands are not set up, so both keys fail as
        // uninitialized.
        assertInvalid(COMMAND_KEY.status, generic, "Command is not initialized");
        assertInvalid(COMMAND_KEY.restart, generic, "Command is not initialized");
    }

    private static void assertInvalid(COMMAND_KEY key, Port port, String text) {
        try {
            key.validateSupportByPort(port);
            fail(key + " valid");
        } catch (InvalidCommandException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(text));
        }
    }

    @Test
    public void reloadsAndMergesCommands() {
        Port port = new Port(new LicenseServer("localhost"), "OpenLM Generic", "", null, null, "5000");
        // A custom status line, a removed stop command and an added denial command set up what
        // merging and reloading must handle.
        port.getCommandByKey(COMMAND_KEY.status).setCommandLine("my status");
        port.getCommands().remove(port.getCommandByKey(COMMAND_KEY.stop));
        port.addCommand(new Command(COMMAND_KEY.denial, COMMAND_EXECUTION_TYPE.PERIODIC, "my denial"));

        // Merging keeps the existing lines and restores missing commands: stop comes back with an
        // empty line.
        port.mergeDefaultSettings();
        assertEquals("my status", port.getCommandByKey(COMMAND_KEY.status).getCommandLine());
        assertEquals("", port.getCommandByKey(COMMAND_KEY.stop).getCommandLine());

        // Reloading a key with no default for this type removes the command; reloading status
        // resets it to the default empty line.
        port.reloadCommand(COMMAND_KEY.denial);
        assertNull(port.getCommandByKey(COMMAND_KEY.denial));
        port.reloadCommand(COMMAND_KEY.status);
        assertEquals("", port.getCommandByKey(COMMAND_KEY.status).getCommandLine());

        port.setType("FlexLM");
        port.getCommands().remove(port.getCommandByKey(COMMAND_KEY.status));
        // With the type changed and the old type name given, the removed status command is not
        // brought back.
        port.reloadNewCommands("OpenLM Generic");
        assertNull(port.getCommandByKey(COMMAND_KEY.status));

        // Rebuilds the commands for the current type on the new folder: status becomes lmutil
        // lmstat for 5000@localhost, and remove_license gets a line too.
        port.updateCommandPath("/opt/flex");
        assertEquals("/opt/flex/lmutil lmstat -c 5000@localhost", port.getCommandByKey(COMMAND_KEY.status).getCommandLine());
        assertFalse(port.getCommandByKey(COMMAND_KEY.remove_license).getCommandLine().isEmpty());
    }
}
