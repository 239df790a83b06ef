/*
 * Describes one log file watched for a port: its path, type, vendor and limits, and whether it is
 * enabled. The public constructor derives the description and the enabled flag from whether the
 * path exists at creation time. Vendor patterns are looked up through the parent port, keyed by
 * this entry's type.
 */
package project.configXml;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class LogFile {
    private Port parentPort = null;
    private String filePath = null;
    private int sizeLimit = 100;
    private int timeInterval = 10;
    private String description = "log";
    private boolean enabled = true;
    private boolean fileNamePattern = false;
    private String type  ="other";

    private String vendor = "";

    private static Logger logger = Logger.getLogger(LogFile.class);
    /**
     * Leaves every field at its default.
     */
    private LogFile() {

    }

    /**
     * A null path leaves the file path null and the entry enabled, while a blank path disables it.
     * An existing path gives the file's name as the description, so "/var/log/lm.log" gives
     * "lm.log". A path that does not exist, or whose check throws, disables the entry.
     */
    public LogFile(String path, Port parent) {
        parentPort = parent;
        if (path != null) {
            filePath = path;
            if (StringUtils.isNotBlank(path)) {
                try {
                    File tmp = new File(filePath);
                    if (tmp.exists()) {
                        description = tmp.getName();
                    } else {
                        description = "log";
                        enabled = false;
                    }
                } catch (Exception ex) {
                    logger.error("Log file path problems", ex);
                    enabled = false;
                }
            } else {
                enabled = false;
            }
        }
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public String getFilePath() {
        return filePath;
    }

    public int getSizeLimit() {
        return sizeLimit;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the same flag as isEnabled.
     */
    public boolean getIsEnabled() {
        return enabled;
    }

    public String getType() {
        return type;
    }

    /**
     * Compares ignoring case.
     */
    public boolean isOfType(String type) {
        return this.type.equalsIgnoreCase(type);
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setSizeLimit(int sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public Port getParentPort() {
        return parentPort;
    }

    public void setParentPort(Port parent) {
        this.parentPort = parent;
    }

    public boolean getIsFileNamePattern() {
        return fileNamePattern;
    }

    public void setFileNamePattern(boolean isFileNamePattern) {
        this.fileNamePattern = isFileNamePattern;
    }

    /**
     * Needs a parent port, which looks up the pattern by this entry's type.
     */
    public String getVendorPattern() {
        return parentPort.getLogVendorPattern(type);
    }

    /**
     * True for "debug" in any case, and false when the type is null.
     */
    public boolean isDebug() {
        return "debug".equalsIgnoreCase(type);
    }
}
