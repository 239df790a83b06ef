package project.configXml;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the FlexLM license files of a folder: files ending in .lic or .dat, in any case.
 */
public class LicenseFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase();
        return file.isFile() && (name.endsWith(".lic") || name.endsWith(".dat"));
    }

    @Override
    public String toString() {
        return "*.lic, *.dat";
    }
}
