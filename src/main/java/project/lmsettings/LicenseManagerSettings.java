package project.lmsettings;

import java.util.Collections;
import java.util.List;

import project.configXml.COMMAND_KEY;
import project.configXml.Port;

/**
 * The settings of one license manager type, read from lmsettings.xml.
 */
public class LicenseManagerSettings {
    private String name;
    private String serviceName;
    private String receiverProtocolName;
    private boolean licenseFileSupported;
    private boolean rereadWithRestart;
    private boolean useBrokerTools;
    private String resultTransformerClass;
    /**
     * For ConfigurableCommandResultParser: a pattern matched against each line of a data
     * inquiry's output, with the named groups name, workstation and start (an ISO instant), and
     * optionally count, linger and borrowed.
     */
    private String userPattern;
    private List<LogSettings> logTypes;
    private List<CommandSettings> commands;

    public String getName() {
        return name;
    }

    public List<CommandSettings> getCommands() {
        return commands == null ? Collections.emptyList() : commands;
    }

    /**
     * @return the first settings of the key whose conditions the port meets, else null
     */
    public CommandSettings getCommand(COMMAND_KEY key, Port port) {
        for (CommandSettings command : getCommands()) {
            if (command.getKey() == key && command.conditionsMet(port)) {
                return command;
            }
        }
        return null;
    }

    public boolean isCommandConfigured(COMMAND_KEY key) {
        return getCommands().stream().anyMatch(c -> c.getKey() == key);
    }

    public boolean isRereadWithRestart() {
        return rereadWithRestart;
    }

    public String getServiceName() {
        return serviceName;
    }

    public boolean isLicenseFileSupported() {
        return licenseFileSupported;
    }

    public List<LogSettings> getLogTypes() {
        return logTypes == null ? Collections.emptyList() : logTypes;
    }

    public boolean isLogTypeSupported(String type) {
        return getLogTypes().stream().anyMatch(l -> l.getType().equalsIgnoreCase(type));
    }

    public String getLogVendorPattern(String type) {
        return getLogTypes().stream().filter(l -> l.getType().equalsIgnoreCase(type))
                .map(LogSettings::getVendorPattern).findFirst().orElse(null);
    }

    public String getReceiverProtocolName() {
        return receiverProtocolName;
    }

    public String getResultTransformerClass() {
        return resultTransformerClass;
    }

    public boolean hasClusterCommands() {
        return getCommands().stream().anyMatch(c -> c.getCommandTemplate().contains("{$cluster}"));
    }

    public boolean isUseBrokerTools() {
        return useBrokerTools;
    }

    public String getUserPattern() {
        return userPattern;
    }
}
