/*
 * Loads the license manager settings from lmsettings.xml, found next to this class, into a static
 * list when the class initializes. XStream maps the file's elements onto the settings classes. The
 * static methods look types up by exact name and answer questions about them. getDetectors returns
 * a FlexLM detector only.
 */
package project.lmsettings;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import project.configXml.COMMAND_KEY;

/**
 * The license manager types, read once from lmsettings.xml beside this class.
 */
public class Registry {
    static final String FLEXLM = "FlexLM";
    private static final String GENERIC = "OpenLM Generic";
    private static final String LUM = "LUM";

    /**
     * A missing or malformed settings file throws during class initialization, so the first use of
     * Registry fails.
     */
    private static final List<LicenseManagerSettings> settings = load();

    private static List<LicenseManagerSettings> load() {
        XStream xstream = new XStream(new DomDriver());
        // XStream refuses types it has not been allowed, and this allows every class in the
        // project packages.
        xstream.allowTypesByWildcard(new String[]{"project.**"});
        // The root element is read as an ArrayList whose elements are licenseManager entries.
        xstream.alias("licenseManagers", ArrayList.class);
        xstream.alias("licenseManager", LicenseManagerSettings.class);
        xstream.alias("command", CommandSettings.class);
        xstream.alias("log", LogSettings.class);
        xstream.alias("condition", Conditions.class);
        return (List<LicenseManagerSettings>) xstream.fromXML(Registry.class.getResource("lmsettings.xml"));
    }

    /**
     * @return the settings of the type, null for an unknown type
     */
    public static LicenseManagerSettings loadSettings(String type) {
        // Names are compared exactly, including case.
        for (LicenseManagerSettings s : settings) {
            if (s.getName().equals(type)) {
                return s;
            }
        }
        return null;
    }

    public static boolean isConfigurable(String type, COMMAND_KEY key) {
        LicenseManagerSettings s = loadSettings(type);
        // An unknown type counts as not configurable.
        return s != null && s.isCommandConfigured(key);
    }

    public static boolean isFlexLM(String type) {
        return FLEXLM.equals(type);
    }

    public static boolean isGeneric(String type) {
        return GENERIC.equals(type);
    }

    public static boolean isLUM(String type) {
        return LUM.equals(type);
    }

    public static List<Detector> getDetectors() {
        return Collections.singletonList(new FlexLMDetector());
    }
}
