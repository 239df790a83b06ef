package project.configXml;

/**
 * The option file of a vendor. Copies kept before it is changed go to backupFolderPath, which is
 * taken relative to the option file's folder unless it is absolute.
 */
public class OptionFile {
    private String path = "";
    private boolean enabled = false;
    private String backupFolderPath = "";

    public String getPath() {
        return path;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getBackupFolderPath() {
        return backupFolderPath;
    }
}
