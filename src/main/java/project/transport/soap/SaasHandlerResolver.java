package project.transport.soap;

import java.util.Collections;
import java.util.List;

import javax.xml.ws.handler.Handler;
import javax.xml.ws.handler.HandlerResolver;
import javax.xml.ws.handler.PortInfo;

/**
 * Gives every port of the SaaS service the token handler, which calls updateCallback when the
 * service returns a new token.
 */
public class SaasHandlerResolver implements HandlerResolver {
    private final SaasTokenHandler handler;

    public SaasHandlerResolver(Runnable updateCallback) {
        this.handler = new SaasTokenHandler(updateCallback);
    }

    @Override
    public List<Handler> getHandlerChain(PortInfo portInfo) {
        return Collections.singletonList(handler);
    }
}
