/*
 * Drives the HTTP transport against a local receiver stub that stores each message it accepts as a
 * numbered file and each upload under its task id. A fresh temporary folder and stub on a free
 * port are set up before every test and the stub is stopped after. The tests cover a ping and a
 * send, status and connection failures counted by a FailureCounter, and multipart uploads that run
 * in the background and delete the sent file.
 */
package project.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import project.configXml.Receiver;
import project.transport.http.HttpTransportImpl;
import receiver.ReceiverStub;

public class HttpTransportTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ReceiverStub stub;
    private File received;
    private Receiver receiver;

    @Before
    public void startReceiver() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // @Rule gives every test a fresh folder, so message numbering in received starts anew per
        // test.
        received = folder.newFolder("received");
        stub = new ReceiverStub(port, received.toPath());
        receiver = new Receiver("localhost", String.valueOf(port), false);
    }

    @After
    public void stopReceiver() {
        stub.stop();
    }

    @Test
    public void pingsAndSendsWithAndWithoutCompression() throws Exception {
        OpenLmTransport transport = OpenLmTransport.createTransport(receiver, new FailureCounter());
        // A receiver without SaaS settings yields the HTTP implementation.
        assertTrue(transport instanceof HttpTransportImpl);
        assertTrue(transport.isValidPingResponse(transport.pingServer()));
        receiver.setCompressed(false);
        // Compression is switched off after the ping, so this send goes uncompressed.
        assertEquals(ReceiverStub.SUCCESS, transport.send("<ULM><MESSAGE type=\"x\">caf\u00e9</MESSAGE></ULM>"));
        // The ping was the stub's first message, so the sent one is message-2; reading it as
        // ISO-8859-1 shows the é arrived as that single byte.
        assertEquals("<ULM><MESSAGE type=\"x\">caf\u00e9</MESSAGE></ULM>",
                new String(Files.readAllBytes(new File(received, "message-2.xml").toPath()), "ISO-8859-1"));
        // A reply of type Error is not a valid ping response.
        assertFalse(transport.isValidPingResponse("<ULM><MESSAGE type=\"Error\" /></ULM>"));
    }

    @Test
    public void countsAndThrowsFailedStatus() throws Exception {
        FailureCounter counter = new FailureCounter();
        OpenLmTransport transport = OpenLmTransport.createTransport(receiver, counter);
        try {
            transport.send("not a message");
            fail();
        } catch (OpenLmTransportException e) {
            // The stub answers non-XML with status 400; the transport throws with that code and
            // counts one failure.
            assertEquals("HTTP Status code: 400", e.getMessage());
        }
        assertEquals(1, counter.getFailures());
        stub.stop();
        try {
            // With the stub stopped, the connection itself fails, which gives a different message
            // prefix.
            transport.pingServer();
            fail();
        } catch (OpenLmTransportException e) {
            assertTrue(e.getMessage().startsWith("Communication failure"));
        }
    }

    @Test
    public void uploadsInBackgroundAndDeletesFile() throws Exception {
        File file = folder.newFile("report.txt");
        Files.write(file.toPath(), "report body".getBytes());
        FailureCounter counter = new FailureCounter();
        OpenLmTransport transport = OpenLmTransport.createTransport(receiver, counter);
        // sendMultipart returns an empty string at once, so the upload result is checked only
        // through its effects.
        assertEquals("", transport.sendMultipart("<ULM/>", file, "42"));
        File uploaded = new File(received, "42-report.txt");
        // The local file is deleted once the upload finishes, so its disappearance, polled for up
        // to about ten seconds, marks completion.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(100);
        }
        assertFalse(file.exists());
        assertEquals("report body", new String(Files.readAllBytes(uploaded.toPath())));
        // an upload that the receiver refuses is counted
        transport.sendMultipart("not a message", folder.newFile("refused.txt"), "43");
        // The refused upload happens in the background too, so the failure count is polled until
        // it changes.
        for (int i = 0; i < 100 && counter.getFailures() == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, counter.getFailures());
    }
}
