package project.transport.soap;

import java.net.MalformedURLException;

import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

/**
 * Client for SaaS locations other than "service.svc": the same service as SaasService2, sent
 * without the gzip headers.
 */
public class SaasService extends SaasService2 {

	public SaasService(String wsdlLocation, SaasHandlerResolver handler) throws MalformedURLException {
		super(wsdlLocation, handler);
		((BindingProvider) port).getRequestContext().remove(MessageContext.HTTP_REQUEST_HEADERS);
	}
}
