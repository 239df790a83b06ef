package project.transport;

import java.io.File;
import java.io.IOException;

import project.configXml.Receiver;
import project.transport.http.HttpTransportImpl;
import project.transport.soap.SOAPTransportImpl;

/**
 * Base class for client transport implementation for different kinds of data transfer protocols.
 */
public abstract class OpenLmTransport {

    protected Receiver receiver;

    /**
     * Constructor
     *
     * @param receiver the receiver containing the used endpoint.
     */
    public OpenLmTransport(Receiver receiver) {
        this.receiver = receiver;
    }

    /**
     * Returns the client receiver.
     *
     * @return the associated receiver.
     */
    public Receiver getReceiver() {
        return receiver;
    }

    /**
     * method to send ULM message to receiver and return its response
     *
     * @param xml the message
     * @return String contains response
     * @throws OpenLmTransportException
     */
    abstract public String send(String xml) throws OpenLmTransportException;

    /**
     * The HTTP implementation returns "" at once and uploads in the background, so a return does
     * not mean the file was delivered.
     */
    abstract public String sendMultipart(String xml, File file, String taskId) throws OpenLmTransportException;

    /**
     * create transport object according to receiver settings
     *
     * @param receiver the receiver settings
     * @param failureCounter counter of failed transmissions
     * @return an HTTP transport when no SaaS is configured, a SOAP transport otherwise
     * @throws OpenLmTransportException
     * @throws IOException
     */
    public static OpenLmTransport createTransport(Receiver receiver, FailureCounter failureCounter) throws IOException, OpenLmTransportException {
        // A null SaaS setting selects HTTP. Only the HTTP transport receives the failure counter.
        return (receiver.getSaas() == null) ?
                new HttpTransportImpl(receiver, failureCounter) :
                new SOAPTransportImpl(receiver);
    }

    public String pingServer() throws OpenLmTransportException {
        return send("<ULM>OpenLM Connection Check</ULM>");
    }

    /**
     * Validate the response
     * @param responseXml - the response
     * @return Whether the response is valid
     */
    public boolean isValidPingResponse(final String responseXml) {
        // Exact string equality: any extra whitespace, attribute change or other text makes the
        // response invalid. A null response throws.
        return responseXml.equals("<ULM><MESSAGE type=\"Success\" /></ULM>") ||
                responseXml.equals("<ULM><MESSAGE type=\"Success\" />BrokersListener</ULM>");
    }
}
