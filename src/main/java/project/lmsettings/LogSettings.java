package project.lmsettings;

/**
 * A log type that a license manager writes, with the pattern that finds the vendor in its lines.
 */
public class LogSettings {
    private String type;
    private String vendorPattern;

    public String getType() {
        return type;
    }

    public String getVendorPattern() {
        return vendorPattern;
    }
}
