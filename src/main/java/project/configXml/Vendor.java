package project.configXml;

/**
 * A vendor daemon of a port with its option file.
 */
public class Vendor {
    static final String DEFAULT_NAME = "Vendor Name to Be filled";

    private String vendor = DEFAULT_NAME;
    private OptionFile optionFile = new OptionFile();

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    /**
     * A vendor read from a file without an optionFile element gets a disabled one.
     */
    public OptionFile getOptionFile() {
        if (optionFile == null) {
            optionFile = new OptionFile();
        }
        return optionFile;
    }
}
