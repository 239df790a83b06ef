/*
 * Stand-in for the SaaS service, a sign-in service that can't be had here. It publishes the
 * service of stubs/saas/saas.wsdl on this machine at http://localhost:PORT/SaasService/service.svc
 * for the one user and password it is started with:
 *  - SaasLogIn with them answers a new token, in the LoginResponse and in a SoapHeaderToken
 *    header; a wrong password answers the login fault;
 *  - SaasOpenLMRequest2 and SaasOpenLMRUpload need the current token in the request's
 *    SoapHeaderToken header, else they answer the fault with the Relogin recovery strategy; with
 *    it, the request is kept in the folder (message-N.xml, TASKID-FILENAME) and answered with the
 *    success message.
 * Start (after mvn package): java -cp "target/classes:target/lib/*" stubs/saas/SaasStub.java PORT USER PASSWORD FOLDER
 */
package saas;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.ws.Endpoint;
import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.datacontract.schemas._2004._07.saascommon.ErrorDetails;
import org.datacontract.schemas._2004._07.saascommon.ErrorDetailsErrorRecoveryStrategy;
import org.datacontract.schemas._2004._07.saasservice.LoginResponse;
import org.datacontract.schemas._2004._07.saasservice.ObjectFactory;
import org.datacontract.schemas._2004._07.saasservice.SaasLoginRequest;
import org.datacontract.schemas._2004._07.saasservice_dtos.OpenLMRequest2Request;
import org.datacontract.schemas._2004._07.saasservice_dtos.OpenLMUploadRequest;
import org.datacontract.schemas._2004._07.serviceinfra.SaasResponseOfstring;

import saasservice.Saas;
import saasservice.SaasSaasLogInErrorDetailsFaultFaultMessage;
import saasservice.SaasSaasOpenLMRUploadErrorDetailsFaultFaultMessage;
import saasservice.SaasSaasOpenLMRequest2ErrorDetailsFaultFaultMessage;

@WebService(endpointInterface = "saasservice.Saas", serviceName = "Saas", portName = "Gzip", targetNamespace = "http://saasservice/")
public class SaasStub implements Saas {
    private static final String TOKEN_NS = "http://schema.acme.example/webservices/SAAS";
    private static final String SUCCESS = "<ULM><MESSAGE type=\"Success\" /></ULM>";

    /** The token of the request being served, and a token issued by it, on the serving thread. */
    private static final ThreadLocal<String> requestToken = new ThreadLocal<>();
    private static final ThreadLocal<String> issuedToken = new ThreadLocal<>();

    private final String user;
    private final String password;
    private final Path folder;
    private final AtomicInteger count = new AtomicInteger();
    private volatile String token;
    private Endpoint endpoint;
    private HttpServer server;

    public SaasStub(String user, String password, Path folder) throws IOException {
        this.user = user;
        this.password = password;
        this.folder = Files.createDirectories(folder);
    }

    /**
     * @return the WSDL's URL
     */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        HttpContext context = server.createContext("/SaasService/service.svc");
        context.getFilters().add(new GzipFilter());
        endpoint = Endpoint.create(this);
        endpoint.getBinding().setHandlerChain(Collections.<Handler>singletonList(new TokenHandler()));
        endpoint.publish(context);
        server.start();
        return "http://localhost:" + port + "/SaasService/service.svc?wsdl";
    }

    public void stop() {
        endpoint.stop();
        server.stop(0);
    }

    /**
     * The current token no longer serves: the next request is asked to log in again.
     */
    public void expireToken() {
        token = null;
    }

    @Override
    public LoginResponse saasLogIn(SaasLoginRequest request) throws SaasSaasLogInErrorDetailsFaultFaultMessage {
        if (!user.equals(value(request.getUsername())) || !password.equals(value(request.getPassword()))) {
            System.out.println("login refused for " + value(request.getUsername()));
            throw new SaasSaasLogInErrorDetailsFaultFaultMessage("Wrong user name or password", errorDetails(ErrorDetailsErrorRecoveryStrategy.NONE));
        }
        token = UUID.randomUUID().toString();
        issuedToken.set(token);
        System.out.println("login of " + user);
        LoginResponse response = new LoginResponse();
        response.setRequirePasswordChange(false);
        response.setSaasToken(new ObjectFactory().createLoginResponseSaasToken(token));
        return response;
    }

    @Override
    public SaasResponseOfstring saasOpenLMRequest2(OpenLMRequest2Request request) throws SaasSaasOpenLMRequest2ErrorDetailsFaultFaultMessage {
        if (!loggedIn()) {
            throw new SaasSaasOpenLMRequest2ErrorDetailsFaultFaultMessage("Login required", errorDetails(ErrorDetailsErrorRecoveryStrategy.RELOGIN));
        }
        String message = value(request.getRequest());
        keep("message-" + count.incrementAndGet() + ".xml", message.getBytes(StandardCharsets.UTF_8));
        return success();
    }

    @Override
    public SaasResponseOfstring saasOpenLMRUpload(OpenLMUploadRequest request) throws SaasSaasOpenLMRUploadErrorDetailsFaultFaultMessage {
        if (!loggedIn()) {
            throw new SaasSaasOpenLMRUploadErrorDetailsFaultFaultMessage("Login required", errorDetails(ErrorDetailsErrorRecoveryStrategy.RELOGIN));
        }
        keep(request.getTaskId() + "-" + Paths.get(value(request.getFilename())).getFileName(), value(request.getFileContent()));
        return success();
    }

    private boolean loggedIn() {
        return token != null && token.equals(requestToken.get());
    }

    private void keep(String name, byte[] content) {
        try {
            Path file = folder.resolve(name);
            Files.write(file, content);
            System.out.println("received " + file + ": " + new String(content, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T> T value(JAXBElement<T> element) {
        return element == null ? null : element.getValue();
    }

    private static ErrorDetails errorDetails(ErrorDetailsErrorRecoveryStrategy strategy) {
        ErrorDetails details = new ErrorDetails();
        details.setRecoveryStrategy(strategy);
        return details;
    }

    private static SaasResponseOfstring success() {
        SaasResponseOfstring response = new SaasResponseOfstring();
        response.setData(new org.datacontract.schemas._2004._07.serviceinfra.ObjectFactory().createSaasResponseOfstringData(SUCCESS));
        return response;
    }

    /**
     * Requests come gzipped, as SaasService2 sends them; answers go plain.
     */
    private static class GzipFilter extends Filter {
        @Override
        public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                exchange.setStreams(new GZIPInputStream(exchange.getRequestBody()), null);
            }
            chain.doFilter(exchange);
        }

        @Override
        public String description() {
            return "gunzips requests";
        }
    }

    /**
     * Reads the token of each request, and writes a token issued by a login into the answer's
     * header, in the shape that the client's SaasTokenHandler reads.
     */
    private static class TokenHandler implements SOAPHandler<SOAPMessageContext> {
        @Override
        public boolean handleMessage(SOAPMessageContext context) {
            try {
                SOAPEnvelope envelope = context.getMessage().getSOAPPart().getEnvelope();
                if ((Boolean) context.get(MessageContext.MESSAGE_OUTBOUND_PROPERTY)) {
                    String issued = issuedToken.get();
                    issuedToken.remove();
                    if (issued != null) {
                        SOAPHeader header = envelope.getHeader() == null ? envelope.addHeader() : envelope.getHeader();
                        header.addHeaderElement(envelope.createName("SoapHeaderToken", "", TOKEN_NS))
                                .addChildElement("token").setTextContent(issued);
                    }
                } else {
                    requestToken.remove();
                    SOAPHeader header = envelope.getHeader();
                    Iterator<?> elements = header == null ? Collections.emptyIterator() : header.examineAllHeaderElements();
                    while (elements.hasNext()) {
                        SOAPHeaderElement element = (SOAPHeaderElement) elements.next();
                        if (element.getElementName().getLocalName().equals("SoapHeaderToken")) {
                            requestToken.set(element.getTextContent().trim());
                        }
                    }
                }
            } catch (SOAPException e) {
                throw new IllegalStateException(e);
            }
            return true;
        }

        @Override
        public boolean handleFault(SOAPMessageContext context) {
            issuedToken.remove();
            return true;
        }

        @Override
        public void close(MessageContext context) {
        }

        @Override
        public Set<QName> getHeaders() {
            return Collections.emptySet();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("Usage: java -cp \"target/classes:target/lib/*\" stubs/saas/SaasStub.java PORT USER PASSWORD FOLDER");
            System.exit(1);
        }
        String wsdl = new SaasStub(args[1], args[2], Paths.get(args[3])).start(Integer.parseInt(args[0]));
        System.out.println("SaaS stand-in at " + wsdl + ", keeping requests in " + args[3]);
    }
}
