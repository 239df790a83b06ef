/*
 * Sends request strings and file uploads to a SaaS web service and keeps the login session alive.
 * The constructor picks one of two ISaasService implementations from the WSDL address. It hands
 * tokenUpdated to the handler resolver as a callback, and that callback refreshes lastTokenUpdate.
 * Before each call, send and sendMultipart log in again when no token time is recorded or the last
 * one is more than 20 minutes old. When the service asks for a new login, they clear the time and
 * retry once.
 */
package project.transport.soap;

import java.io.File;
import java.time.LocalDateTime;

import javax.xml.ws.Holder;

import org.apache.log4j.Logger;

import project.configXml.Receiver;
import project.configXml.SaasSettings;
import project.transport.OpenLmTransport;
import project.transport.OpenLmTransportException;

public class SOAPTransportImpl extends OpenLmTransport {

	private static final int LOGIN_SESSION_MINUTES = 20;

	private static final Logger logger = Logger.getLogger(SOAPTransportImpl.class.getName());
	
	static {
		if (logger.isTraceEnabled()) {
			System.setProperty("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump", "true");
			System.setProperty("com.sun.xml.internal.ws.transport.http.client.HttpTransportPipe.dump", "true");
			System.setProperty("com.sun.xml.ws.transport.http.HttpAdapter.dump", "true");
			System.setProperty("com.sun.xml.internal.ws.transport.http.HttpAdapter.dump", "true");
			System.setProperty("com.sun.xml.internal.ws.transport.http.HttpAdapter.dumpTreshold", String.valueOf(999999));
		}
	}
	
	/**
	 * This is null until the handler callback first runs, and a null value forces a login. It is
	 * volatile because it is written from the SOAP handler callback and read on the sending
	 * thread.
	 */
	volatile LocalDateTime lastTokenUpdate = null;

	ISaasService service;

	public SOAPTransportImpl(Receiver receiver) throws OpenLmTransportException {
		super(receiver);

		// fill WSDL from SaaS settings
		SaasSettings saas = receiver.getSaas();

		SaasHandlerResolver handler = new SaasHandlerResolver(this::tokenUpdated);
		try {
			String wsdlLocation = saas.getWsdlLocation(receiver.isSsl());
			// Addresses containing "service.svc" get the SaasService2 client, which uses the gzip
			// port. Every other address gets SaasService.
			if (wsdlLocation.contains("service.svc")) {
				service = new SaasService2(wsdlLocation, handler);
			}
			else {
				service = new SaasService(wsdlLocation, handler);
			}
		}
		catch (Exception e) {
			// Every failure while building the client, including a malformed URL, comes out as
			// OpenLmTransportException.
			throw new OpenLmTransportException(e.getMessage(), e);
		}
	}

	private void tokenUpdated() {
		lastTokenUpdate = LocalDateTime.now();
	}
	
	/**
	 * The returned token is not read here. The session token reaches the transport through the
	 * SOAP handler, which fires tokenUpdated.
	 */
	void login(SaasSettings saas) throws OpenLmTransportException {
		Holder<String> token = new Holder<String>();
		Holder<Boolean> changePwd = new Holder<Boolean>();
		service.logIn(saas.getLogin(), saas.getPassword(), token, changePwd);
	}
	
	@Override
	public String send(String s) throws OpenLmTransportException {
		return send(s, false);
	}
	
	private String send(String s, boolean repeated) throws OpenLmTransportException {
		try {
			if (tokenUpdateRequired()) {
				login(receiver.getSaas());
			}
			return service.openLMRequest2(s);
		}
		catch (LoginRequiredException e) {
			// A retry only helps if a token had been recorded and this is the first attempt.
			// Clearing lastTokenUpdate makes the recursive call log in first. The repeated flag
			// stops a second retry.
			if ((lastTokenUpdate != null) && !repeated) {
				// just an old token passed: try again
				lastTokenUpdate = null;
				return send(s, true);
			}
			throw new OpenLmTransportException(e.getMessage(), e);
		}
		catch (Exception e) {
			throw new OpenLmTransportException(e.getMessage(), e);
		}
	}

	private boolean tokenUpdateRequired() {
		// Returns true once more than 20 minutes have passed. For a token recorded at 10:00, a
		// call at 10:20 gets false, because 10:00 is not after 10:00, while a call at 10:21 gets
		// true, because 10:01 is after 10:00.
		return (lastTokenUpdate == null) || (LocalDateTime.now().minusMinutes(LOGIN_SESSION_MINUTES).isAfter(lastTokenUpdate));
	}
	
	@Override
	public String sendMultipart(String message, File file, String taskId) throws OpenLmTransportException {
		try {
			if (tokenUpdateRequired()) {
				login(receiver.getSaas());
			}
			return service.sendFile(message, file, taskId);
		}
		catch (LoginRequiredException e) {
			// As in send: clearing lastTokenUpdate forces a login before the retry.
			if (lastTokenUpdate != null) {
				// just an old token passed: try again
				lastTokenUpdate = null;
				return sendMultipart(message, file, taskId);
			}
			throw new OpenLmTransportException(e.getMessage(), e);
		}
		catch (Exception e) {
			throw new OpenLmTransportException(e.getMessage(), e);
		}
	}
}
