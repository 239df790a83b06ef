/*
 * Calls the SaaS service through its gzip SOAP port, with request objects built from JAXB object
 * factories. The constructor attaches the caller's handler resolver and sets gzip HTTP headers.
 * After that, logIn, openLMRequest2 and sendFile each build a request, call the port and unwrap
 * the string result. Service faults whose recovery strategy is RELOGIN become
 * LoginRequiredException, so the caller can log in again and retry. A main method runs a login
 * plus a probe request against an address given on the command line.
 */
package project.transport.soap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.io.IOUtils;
import org.datacontract.schemas._2004._07.saascommon.ErrorDetailsErrorRecoveryStrategy;
import org.datacontract.schemas._2004._07.saasservice.LoginResponse;
import org.datacontract.schemas._2004._07.saasservice.ObjectFactory;
import org.datacontract.schemas._2004._07.saasservice.SaasLoginRequest;
import org.datacontract.schemas._2004._07.saasservice_dtos.OpenLMRequest2Request;
import org.datacontract.schemas._2004._07.saasservice_dtos.OpenLMUploadRequest;
import org.datacontract.schemas._2004._07.serviceinfra.SaasResponseOfstring;

import project.transport.OpenLmTransportException;

import saasservice.Saas;
import saasservice.SaasSaasLogInErrorDetailsFaultFaultMessage;
import saasservice.SaasSaasOpenLMRUploadErrorDetailsFaultFaultMessage;
import saasservice.SaasSaasOpenLMRequest2ErrorDetailsFaultFaultMessage;
import saasservice.Saas_Service;

public class SaasService2 implements ISaasService {

	/**
	 * Both factories wrap values in the JAXB elements that the generated request setters need. The
	 * first serves the login request and the second the request DTOs.
	 */
	private static final ObjectFactory of = new ObjectFactory();
	private static final org.datacontract.schemas._2004._07.saasservice_dtos.ObjectFactory dtoOf = new org.datacontract.schemas._2004._07.saasservice_dtos.ObjectFactory();
	protected final Saas port;

	public SaasService2(String wsdlLocation, SaasHandlerResolver handler) throws MalformedURLException {
		// A null location uses the service class's built-in WSDL. Any other value must parse as a
		// URL or a MalformedURLException is thrown.
		Saas_Service service = wsdlLocation == null ? new Saas_Service() : new Saas_Service(new URL(wsdlLocation));
		// The resolver is set before getGzip, so the port is created with the resolver's handler
		// chain.
		service.setHandlerResolver(handler);
		port = service.getGzip();
		
		HashMap<String, List<String>> headers = new HashMap<String, List<String>>();
        headers.put("Accept-Encoding", Collections.singletonList("gzip"));
        // The map goes into the port's request context, so these gzip headers go out with every
        // call on this port.
        headers.put("Content-Encoding", Collections.singletonList("gzip"));
        ((BindingProvider) port).getRequestContext().put(MessageContext.HTTP_REQUEST_HEADERS, headers);
	}
	
	@Override
	public void logIn(String xiSUser, String xiSPassword, Holder<String> logInResult, Holder<Boolean> requirePasswordChange) throws OpenLmTransportException {
		try {
			SaasLoginRequest request = new SaasLoginRequest();
			request.setUsername(of.createSaasLoginRequestUsername(xiSUser));
			request.setPassword(of.createSaasLoginRequestPassword(xiSPassword));
			
			LoginResponse response = port.saasLogIn(request);
			// Both holders are filled only on success. A login fault leaves them unchanged and is
			// wrapped in OpenLmTransportException.
			requirePasswordChange.value = response.isRequirePasswordChange();
			logInResult.value = response.getSaasToken().getValue();
		}
		catch (SaasSaasLogInErrorDetailsFaultFaultMessage fault) {
			throw new OpenLmTransportException(fault.getMessage(), fault);
		}
	}

	@Override
	public String openLMRequest2(String payload) throws SaasSaasOpenLMRequest2ErrorDetailsFaultFaultMessage, LoginRequiredException {
		try {
			OpenLMRequest2Request request = new OpenLMRequest2Request();
			request.setRequest(dtoOf.createOpenLMRequest2RequestRequest(payload));
			SaasResponseOfstring response = port.saasOpenLMRequest2(request);
			
			return response.getData().getValue();
		}
		catch (SaasSaasOpenLMRequest2ErrorDetailsFaultFaultMessage fault) {
			// Only the RELOGIN strategy is turned into LoginRequiredException. Every other fault
			// is rethrown unchanged, so the transport reports it without retrying.
			ErrorDetailsErrorRecoveryStrategy recoveryStrategy = fault.getFaultInfo().getRecoveryStrategy();
			if (ErrorDetailsErrorRecoveryStrategy.RELOGIN.equals(recoveryStrategy)) {
				throw new LoginRequiredException(fault);
			}
			throw fault;
		}
	}

	@Override
	public String sendFile(String message, File file, String taskId) throws LoginRequiredException, SaasSaasOpenLMRUploadErrorDetailsFaultFaultMessage, IOException {
		// The whole file is read into memory before the request is built. The stream is closed by
		// try-with-resources, whether the call succeeds or fails.
		try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
			byte[] fileContent = IOUtils.toByteArray(input);

			try {
				OpenLMUploadRequest request = new OpenLMUploadRequest();
				// taskId must be a decimal integer, or parseInt throws an unchecked
				// NumberFormatException. For example, "42" becomes 42.
				request.setTaskId(Integer.parseInt(taskId));
				request.setFilename(dtoOf.createOpenLMUploadRequestFilename(file.getName()));
				request.setFileContent(dtoOf.createOpenLMUploadRequestFileContent(fileContent));

				SaasResponseOfstring response = port.saasOpenLMRUpload(request);
				return response.getData().getValue();
			}
			catch (SaasSaasOpenLMRUploadErrorDetailsFaultFaultMessage fault) {
				ErrorDetailsErrorRecoveryStrategy recoveryStrategy = fault.getFaultInfo().getRecoveryStrategy();
				if (ErrorDetailsErrorRecoveryStrategy.RELOGIN.equals(recoveryStrategy)) {
					throw new LoginRequiredException(fault);
				}
				throw fault;
			}
		}
	}
	
	public static void main(String[] args) throws MalformedURLException {
		// Three arguments are needed: the WSDL location, the user name and the password.
		if (args.length < 3) {
			System.err.println("Usage: java -cp Shared.jar project.transport.soap.SaasService2 https://saas.acme.example/SaasService/service.asmx?wsdl user password");
			System.exit(1);
		}
		
		System.setProperty("com.sun.xml.ws.transport.http.client.HttpTransportPipe.dump", "true");
		System.setProperty("com.sun.xml.internal.ws.transport.http.client.HttpTransportPipe.dump", "true");
		System.setProperty("com.sun.xml.ws.transport.http.HttpAdapter.dump", "true");
		System.setProperty("com.sun.xml.internal.ws.transport.http.HttpAdapter.dump", "true");
		
		try {
			// The callback does nothing here because no session timing is tracked.
			SaasService2 service = new SaasService2(args[0], new SaasHandlerResolver(() -> {}));
			service.logIn(args[1], args[2], new Holder<String>(), new Holder<Boolean>());
			service.openLMRequest2("<ULM>Acme Connection Check</ULM>");
			
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
