package project.configXml;

import java.io.Serializable;

/**
 * The SaaS service a receiver sends to: the login and the service's address, such as
 * "host:port/SaasService/service.svc", without its scheme.
 */
public class SaasSettings implements Serializable {
    private String login = "";
    private String password = "";
    private String address = "";

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public String getWsdlLocation(boolean ssl) {
        return (ssl ? "https" : "http") + "://" + address + "?wsdl";
    }
}
