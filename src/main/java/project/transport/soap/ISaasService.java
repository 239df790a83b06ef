/*
 * Calls offered by a SaaS service. logIn fills two holders, one with its result and one with
 * whether the password must change. openLMRequest2 sends a string payload and returns the answer.
 * sendFile uploads a file with a message and a task id. The last two can throw
 * LoginRequiredException.
 */
package project.transport.soap;

import java.io.File;
import java.io.IOException;

import javax.xml.ws.Holder;

import project.transport.OpenLmTransportException;

import saasservice.SaasSaasOpenLMRUploadErrorDetailsFaultFaultMessage;
import saasservice.SaasSaasOpenLMRequest2ErrorDetailsFaultFaultMessage;

public interface ISaasService {
    void logIn(String xiSUser, String xiSPassword, Holder<String> logInResult, Holder<Boolean> requirePasswordChange) throws OpenLmTransportException;

    String openLMRequest2(String payload) throws SaasSaasOpenLMRequest2ErrorDetailsFaultFaultMessage, LoginRequiredException;

    String sendFile(String message, File file, String taskId) throws LoginRequiredException, SaasSaasOpenLMRUploadErrorDetailsFaultFaultMessage, IOException;
}
