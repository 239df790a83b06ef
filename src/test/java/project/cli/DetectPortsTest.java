/*
 * Drives DetectPorts.main from start to end against the stubs/flexlm/lmgrd script. Before each
 * test, the script is started on a freshly written license file and log path. The test then
 * captures standard output and checks four things: the old output file was backed up, the found
 * port was printed, and the saved broker XML holds the port's license, log and commands, plus a
 * receiver built from the host argument. After each test, FlexStandIn.stop shuts port 27123 down.
 */
package project.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import project.configXml.BrokerXmlParser;
import project.configXml.COMMAND_KEY;
import project.configXml.ConfigFile;
import project.configXml.FlexStandIn;
import project.configXml.Port;
import project.configXml.Receiver;

/**
 * Runs DetectPorts with the lmgrd stand-in serving port 27123.
 */
public class DetectPortsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Absolute path, so it can be compared with the command line that DetectPorts writes for the
     * status command.
     */
    private final File lmutil = new File("stubs/flexlm/lmutil").getAbsoluteFile();
    private File license;
    private File log;

    @Before
    public void startLmgrd() throws Exception {
        license = folder.newFile("license.dat");
        Files.write(license.toPath(), "SERVER this_host ANY 27123\nVENDOR demo\nINCREMENT f1 demo 1.0 permanent 4 SIGN=0\n".getBytes());
        log = new File(folder.getRoot(), "lmgrd.log");
        // The launch process must exit with 0; the port itself may still be starting when this
        // returns.
        assertEquals(0, new ProcessBuilder("stubs/flexlm/lmgrd", "-c", license.getPath(), "-l", log.getPath()).start().waitFor());
        // Polls up to 50 times with 100 ms between polls, about five seconds in all. The loop ends
        // as soon as the log file exists and does not fail if it never appears.
        for (int i = 0; i < 50 && !log.exists(); i++) {
            Thread.sleep(100);
        }
    }

    @After
    public void stopLmgrd() throws Exception {
        // Runs after every test, even a failed one, so the next test can start lmgrd on the same
        // port.
        FlexStandIn.stop(27123);
    }

    @Test
    public void detectsLmgrdAndAddsCoreHost() throws Exception {
        File out = new File(folder.getRoot(), "out.xml");
        // Prefilled so the test can check that DetectPorts copies the existing file to
        // out.xml.backup before it writes the new one.
        Files.write(out.toPath(), "old".getBytes());
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Captures output with autoflush so the printed port message can be read; the finally
        // block restores the old stream even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            DetectPorts.main(new String[]{out.getPath(), "core1"});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("old", new String(Files.readAllBytes(new File(out.getPath() + ".backup").toPath())));
        assertTrue(printed.toString(), printed.toString().contains("FlexLM port found :27123"));

        ConfigFile saved = BrokerXmlParser.fromXML(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        // Picks port 27123 among the first server's ports; get() throws if DetectPorts did not add
        // it.
        Port port = saved.getServers().get(0).getPorts().stream().filter(p -> p.getPortAsNumber() == 27123).findFirst().get();
        assertEquals(license.getPath(), port.getLicenseFilePath());
        assertEquals(log.getPath(), port.getLogFiles().get(0).getFilePath());
        // The status command is expected to be the absolute lmutil path followed by lmstat and
        // port@server.
        assertEquals(lmutil.getPath() + " lmstat -c 27123@" + port.getServerName(), port.getCommandByKey(COMMAND_KEY.status).getCommandLine());
        assertNotNull(port.getCommandByKey(COMMAND_KEY.remove_license));
        Receiver receiver = saved.getReceivers().iterator().next();
        // The second argument, core1, becomes a receiver whose host-port string joins the host and
        // port 7016 with an underscore.
        assertEquals("core1_7016", receiver.getHostPortString());
    }
}
