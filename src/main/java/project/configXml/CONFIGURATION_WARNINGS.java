package project.configXml;

/**
 * Warnings found by ConfigFile.checkForWarnings. DUPLICATE_PORTS is formatted with the port
 * number; the file problems with the port number, the path and the reason.
 */
public enum CONFIGURATION_WARNINGS {
    RECEIVER_IS_NOT_DEFINED("No receiver is defined"),
    DUPLICATE_PORTS("Port %s is defined more than once"),
    DEBUG_LOG_FILE_PROBLEM("Port %s: debug log file [%s]: %s"),
    OPTION_FILE_PROBLEM("Port %s: option file [%s]: %s");

    private final String warningText;

    CONFIGURATION_WARNINGS(String warningText) {
        this.warningText = warningText;
    }

    public String getWarningText() {
        return warningText;
    }
}
