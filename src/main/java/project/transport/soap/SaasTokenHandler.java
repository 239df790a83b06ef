/*
 * Carries the SaaS session token in SOAP headers. On inbound messages it reads the token from a
 * SoapHeaderToken header and runs a callback. On outbound messages it writes the stored token into
 * a new header of the same name. The token lives in one field, so every message through the same
 * handler instance shares it. The first outbound message goes out before any token has been
 * received.
 */
package project.transport.soap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.Node;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPHeaderElement;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

public class SaasTokenHandler implements SOAPHandler<SOAPMessageContext> {

	private static final Logger logger = Logger.getLogger(SaasTokenHandler.class.getName());
	
	private final Runnable updateCallback;
	
	private String token;
	
	public SaasTokenHandler(Runnable updateCallback) {
		this.updateCallback = updateCallback;
	}
	
	@Override
	public Set<QName> getHeaders() {
		// No header names are declared, so this handler claims no headers as understood.
		return Collections.emptySet();
	}

	@Override
	public boolean handleMessage(SOAPMessageContext messageContext) {
		Boolean outboundProperty = (Boolean)
				messageContext.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY);

				try {
					SOAPEnvelope msgEnv = messageContext.getMessage().getSOAPPart().getEnvelope();
					SOAPHeader msgHead = msgEnv.getHeader();

					// The outbound flag is unboxed directly, so the runtime must set
					// MESSAGE_OUTBOUND_PROPERTY.
					if (outboundProperty) {
						final String TOKENURL = "http://schema.acme.example/webservices/SAAS";
						final String PREFIX_XMLNS = "xmlns";
						
						// if no header, add one
						if (msgHead == null){
							// Messages without a header get one, so the token element always has a
							// parent.
							msgHead = msgEnv.addHeader();
						}

						// Add a Token element with namespace
						Name headTokenName = msgEnv.createName("SoapHeaderToken", "", TOKENURL);
						SOAPHeaderElement headToken = msgHead.addHeaderElement(headTokenName);
						Node innerToken = headToken.addChildElement("token");
						innerToken.setTextContent(token);
						System.out.println("\nOutbound message:" +
								new SimpleDateFormat ("H:mm:ss").format(new Date()));
					}
					else{
						// pick up a token returned by the service
						if (msgHead  != null ){
							NodeList elems = msgHead.getElementsByTagName("SoapHeaderToken");
							if (elems.getLength() > 0){
								// The value is taken from the first matching element's first
								// child, then that child's first child. A header with a different
								// shape throws a runtime exception rather than a SOAPException.
								token = elems.item(0).getFirstChild().getFirstChild().getNodeValue();
								// The callback runs only after a token arrives, so session timing
								// is refreshed only by replies that carry one.
								updateCallback.run();
							}
						}
						System.out.println("\nInbound message:" +
								new SimpleDateFormat ("H:mm:ss").format(new Date()));
					}
				} catch (SOAPException ex) {
					// Header errors are only logged. The message still goes on, because the method
					// returns true.
					logger.error("error creating SOAP Message Header",ex);

				}
				return  true;
	}

	@Override
	public boolean handleFault(SOAPMessageContext messageContext) {
		// Faults pass through without reading any token.
		return true;
	}

	@Override
	public void close(MessageContext messageContext) { }

	/**
	 * Serializes the message with the platform's default charset. It returns an empty string if
	 * writing fails.
	 */
	private String tstMsg(SOAPMessageContext ctxt){
		try{
			SOAPMessage msg = ctxt.getMessage();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			msg.writeTo(out);
			return new String(out.toByteArray());
		} catch (IOException ex) {

		} catch (SOAPException e) {
		}
		return "";
	}
}
