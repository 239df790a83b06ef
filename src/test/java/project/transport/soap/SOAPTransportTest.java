/*
 * Drives the SOAP transport against a local SaaS stub that checks a login and password, hands out
 * a token and stores uploads under task id and file name. One stub and one free port serve all
 * tests; the receiver is built from broker.xml-style XML whose saas element selects this
 * transport. The tests cover the normal login, send and upload path, logging in again after the
 * stub expires the token, a refused login, and the plain service class that needs a token before
 * any request.
 */
package project.transport.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.xml.ws.Holder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import project.configXml.BrokerXmlParser;
import project.configXml.Receiver;
import project.transport.FailureCounter;
import project.transport.OpenLmTransport;
import project.transport.OpenLmTransportException;
import saas.SaasStub;

public class SOAPTransportTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static final String SUCCESS = "<ULM><MESSAGE type=\"Success\" /></ULM>";
    private static SaasStub stub;
    private static File received;
    private static String wsdl;
    private static int port;

    @BeforeClass
    public static void startService() throws Exception {
        // Binding to port 0 picks a free port, released at once for the stub to use.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        received = folder.newFolder("saas");
        stub = new SaasStub("alice", "secret", received.toPath());
        // start returns the WSDL location that the plain-service test passes to SaasService.
        wsdl = stub.start(port);
    }

    @AfterClass
    public static void stopService() {
        stub.stop();
    }

    /** A receiver with SaaS settings, as broker.xml holds it. */
    private static Receiver receiver(String password) {
        // The saas address has no scheme; the receiverUrl and ssl elements are also part of the
        // parsed receiver.
        return BrokerXmlParser.fromXML("<receiver><saas><login>alice</login><password>" + password + "</password>"
                + "<address>localhost:" + port + "/SaasService/service.svc</address></saas>"
                + "<receiverUrl>http://localhost:7016/x</receiverUrl><ssl>false</ssl></receiver>");
    }

    @Test
    public void logsInUploadsAndSends() throws Exception {
        OpenLmTransport transport = OpenLmTransport.createTransport(receiver("secret"), new FailureCounter());
        // With SaaS settings the transport is the SOAP implementation, backed by the SaasService2
        // service.
        assertTrue(((SOAPTransportImpl) transport).service instanceof SaasService2);
        assertUploaded(transport, "7");
        assertEquals(SUCCESS, transport.send("<ULM>after upload</ULM>"));
    }

    @Test
    public void logsInAgainWhenServiceAsks() throws Exception {
        OpenLmTransport transport = OpenLmTransport.createTransport(receiver("secret"), new FailureCounter());
        transport.send("<ULM>before</ULM>");
        // After the token expires, the next send must log in again on its own and still succeed.
        stub.expireToken();
        assertEquals(SUCCESS, transport.send("<ULM>after relogin</ULM>"));
        // Expiring once more checks that uploads also recover by logging in again.
        stub.expireToken();
        assertUploaded(transport, "8");
    }

    private static void assertUploaded(OpenLmTransport transport, String taskId) throws Exception {
        File file = folder.newFile("report" + taskId + ".txt");
        Files.write(file.toPath(), "report body".getBytes());
        assertEquals(SUCCESS, transport.sendMultipart("<ULM/>", file, taskId));
        // The stub stores each upload as taskId-fileName in the received folder.
        assertEquals("report body", new String(Files.readAllBytes(new File(received, taskId + "-" + file.getName()).toPath())));
    }

    @Test
    public void refusedLoginFails() throws Exception {
        OpenLmTransport transport = OpenLmTransport.createTransport(receiver("wrong"), new FailureCounter());
        try {
            transport.send("<ULM/>");
            fail();
        } catch (OpenLmTransportException e) {
            // The service's refusal text is passed on unchanged as the exception message.
            assertEquals("Wrong user name or password", e.getMessage());
        }
    }

    @Test
    public void plainServiceAsksForTokenToo() throws Exception {
        // The resolver gets a no-op callback, so nothing logs in for this service automatically.
        SaasService service = new SaasService(wsdl, new SaasHandlerResolver(() -> { }));
        try {
            service.openLMRequest2("<ULM/>");
            fail();
        } catch (LoginRequiredException expected) {
        }
        Holder<String> token = new Holder<>();
        // The token Holder is filled by logIn, and later requests of the same service succeed with
        // it.
        service.logIn("alice", "secret", token, new Holder<>());
        assertEquals(SUCCESS, service.openLMRequest2("<ULM>plain</ULM>"));
    }
}
