package project.externalcommands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.w3c.dom.Element;

import org.junit.rules.TemporaryFolder;

import licenseManagers.flexlm.FlexOnDemandCommand;
import project.configXml.COMMAND_KEY;
import project.configXml.FlexStandIn;
import project.configXml.LicenseServer;
import project.configXml.Port;
import project.configXml.Receiver;
import project.externalcommands.resultParsing.ConfigurableCommandResultParser;
import project.externalcommands.resultParsing.FlexCommandResultParser;
import project.unifiedXml.User;
import receiver.ReceiverStub;

/**
 * A FlexLM port of broker.xml on the lmgrd stand-in (port 27125) answers the receiver stand-in.
 */
public class OnDemandCommandTest {

    /**
     * Shared by every test, so the license, option file, backup folder and all received folders
     * live side by side under one root.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final String LICENSE = "SERVER this_host ANY 27125\nINCREMENT f1 demo 1.0 permanent 4 SIGN=0\n";
    private static File license;
    private static File optionFile;
    private static Port flex;
    private ReceiverStub stub;
    private File received;
    private Receiver receiver;

    @BeforeClass
    public static void load() throws Exception {
        license = folder.newFile("license.dat");
        Files.write(license.toPath(), LICENSE.getBytes());
        optionFile = folder.newFile("demo.opt");
        Files.write(optionFile.toPath(), "EXCLUDE f1 USER bob\n".getBytes());
        flex = FlexStandIn.start(folder.getRoot(), license, 27125, "<vendor><vendor>demo</vendor><optionFile><path>" + optionFile
                + "</path><enabled>true</enabled><backupFolderPath>backup</backupFolderPath></optionFile></vendor>");
    }

    @AfterClass
    public static void stopLmgrd() throws Exception {
        FlexStandIn.stop(27125);
    }

    @Before
    public void startReceiver() throws Exception {
        int port;
        // Binding to port 0 lets the system pick a free port, which is released at once so the
        // stub can take it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A folder per port keeps each test's messages apart, so every test can expect its first
        // answer as message-1.xml even though the temporary root is shared.
        received = new File(folder.getRoot(), "received" + port);
        stub = new ReceiverStub(port, received.toPath());
        receiver = new Receiver("localhost", String.valueOf(port), false);
    }

    @After
    public void stopReceiver() {
        stub.stop();
    }

    private static Element command(String name, String vendor, String commandData) throws Exception {
        // The id 12 comes back in each answer and as the prefix of uploaded file names, for
        // example 12-fetched.log.
        String xml = "<COMMAND id=\"12\" name=\"" + name + "\" vendor=\"" + vendor + "\" commandData=\"" + commandData + "\"/>";
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())).getDocumentElement();
    }

    private String run(Port port, String name, String vendor, String commandData) throws Exception {
        // The answer is read only after run returns, so this helper relies on the command sending
        // its reply before run completes.
        Runnable command = port.createOnDemandCommand(receiver, command(name, vendor, commandData));
        command.run();
        return new String(Files.readAllBytes(new File(received, "message-1.xml").toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void answersStatusToReceiver() throws Exception {
        // A status command on a FlexLM port must be built as the FlexLM-specific command class.
        assertTrue(flex.<Runnable>createOnDemandCommand(receiver, command("status", "", "")) instanceof FlexOnDemandCommand);
        String answer = run(flex, "status", "", "");
        assertTrue(answer, answer.contains("<COMMAND id=\"12\" name=\"status\" success=\"true\">"));
        assertTrue(answer, answer.contains("Users of f1:"));
    }

    @Test
    public void uploadsCopyOfFetchedFile() throws Exception {
        File log = folder.newFile("fetched.log");
        Files.write(log.toPath(), "log lines".getBytes());
        flex.<Runnable>createOnDemandCommand(receiver, command("fetch_file", "", log.getPath())).run();
        File uploaded = new File(received, "12-fetched.log");
        // The upload arrives asynchronously, so the test polls for up to about ten seconds and
        // then waits a little longer for the write to finish.
        for (int i = 0; i < 100 && !uploaded.exists(); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        assertEquals("log lines", new String(Files.readAllBytes(uploaded.toPath())));
        // Fetching uploads a copy, so the source log must still exist afterwards.
        assertTrue(log.exists());
    }

    @Test
    public void answersInvalidKeyWithItsError() throws Exception {
        Port generic = new Port(new LicenseServer("localhost"), "OpenLM Generic", "", null, null, "5000");
        // A generic port rejects this FlexLM-only command, and the error text goes into the failed
        // answer.
        String answer = run(generic, "save_option_file", "demo", "x");
        assertTrue(answer, answer.contains("success=\"false\""));
        assertTrue(answer, answer.contains("save_option_file is only supported for FlexLM"));
    }

    @Test
    public void savesAndResetsOptionFile() throws Exception {
        String answer = run(flex, "save_option_file", "demo", "INCLUDE f1 USER alice");
        assertTrue(answer, answer.contains("success=\"true\""));
        assertEquals("INCLUDE f1 USER alice", new String(Files.readAllBytes(optionFile.toPath())));
        // Saving must leave exactly one backup, holding the content the option file had before.
        File[] copies = new File(folder.getRoot(), "backup").listFiles();
        assertEquals(1, copies.length);
        assertEquals("EXCLUDE f1 USER bob\n", new String(Files.readAllBytes(copies[0].toPath())));

        flex.<Runnable>createOnDemandCommand(receiver, command("reset_option_file", "demo", "")).run();
        // Resetting restores the option file from that backup.
        assertEquals("EXCLUDE f1 USER bob\n", new String(Files.readAllBytes(optionFile.toPath())));
    }

    @Test
    public void uploadsLicenseFileThenRereadsAndResets() throws Exception {
        // In the command data, &#10; is an XML character reference, so the parser turns it into a
        // newline at the end of the new INCREMENT line.
        String answer = run(flex, "upload_license_file_reread", "", LICENSE + "INCREMENT f2 demo 1.0 permanent 2 SIGN=0&#10;");
        assertTrue(answer, answer.contains("lmreread successful"));
        assertTrue(new String(Files.readAllBytes(license.toPath())).contains("INCREMENT f2"));
        // The previous license is kept beside the license file under the .backup suffix, and the
        // reset below restores it.
        assertEquals(LICENSE, new String(Files.readAllBytes(new File(license + ".backup").toPath())));

        flex.<Runnable>createOnDemandCommand(receiver, command("reset_license_file", "", "")).run();
        assertEquals(LICENSE, new String(Files.readAllBytes(license.toPath())));
    }

    @Test
    public void runsCustomAndRemoveFewLicenses() throws Exception {
        Port generic = new Port(new LicenseServer("localhost"), "OpenLM Generic", "", null, null, "5000");
        // The template placeholder {command_data} is filled from the command data, here one run
        // per line.
        generic.getCommandByKey(COMMAND_KEY.remove_license).setCommandLine("echo removed {command_data}");
        // The data holds two lines with an empty one between them; the expected output has exactly
        // one echo per non-empty line, joined in order.
        String answer = run(generic, "remove_few_licenses", "", "f1 bob&#10;&#10;f2 ann");
        assertTrue(answer, answer.contains("success=\"true\">removed f1 bob\nremoved f2 ann\n<"));
        generic.<Runnable>createOnDemandCommand(receiver, command("custom", "", "echo custom ran")).run();
        // This is the second answer the stub received in this test, hence message-2.xml.
        answer = new String(Files.readAllBytes(new File(received, "message-2.xml").toPath()));
        assertTrue(answer, answer.contains("name=\"custom\" success=\"true\">custom ran\n<"));
    }

    @Test
    public void parsersReadUsersOfDataInquiry() {
        FlexCommandResultParser flexParser = flex.getCommandResultParser();
        List<User> users = flexParser.parse("Users of f1:  (Total of 4 licenses issued;  Total of 3 licenses in use)\n\n"
                + "    jdoe ws1 ws1 (v1.0) (localhost/27125 101), start Mon 1/5 9:30\n"
                + "    ann ws2 /dev/tty (v1.0) (localhost/27125 102), start Tue 1/6 14:05, 2 licenses (linger: 300 / 20)\n");
        assertEquals(2, users.size());
        assertEquals("jdoe", users.get(0).getName());
        assertEquals(1, users.get(0).getNumberOfLics());
        // jdoe has no license count and no linger, so one license is expected and the user is not
        // borrowed.
        assertFalse(users.get(0).isBorrowed());
        assertEquals("ws2", users.get(1).getWorkstation());
        assertEquals(2, users.get(1).getNumberOfLics());
        assertEquals(300, users.get(1).getLingerTime());
        assertTrue(users.get(1).isBorrowed());
        // The start time carries no year, so only a bound is checked: the parsed time may not lie
        // in the future.
        assertTrue(users.get(0).getStartTimeUtc() <= System.currentTimeMillis());

        Port generic = new Port(new LicenseServer("localhost"), "OpenLM Generic", "", null, null, "5000");
        ConfigurableCommandResultParser parser = generic.getCommandResultParser();
        // The first line is a header and is skipped; the remaining line has a name, a workstation
        // and an ISO instant in UTC.
        users = parser.parse("header\nbob pc7 2026-01-02T03:04:05Z\n");
        assertEquals(1, users.size());
        assertEquals("pc7", users.get(0).getWorkstation());
        // The expected value is that instant in epoch milliseconds.
        assertEquals(1767323045000L, users.get(0).getStartTimeUtc());
    }
}
