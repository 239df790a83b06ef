/*
 * Holds two log level strings, both defaulting to "ERROR", which BrokerXmlParser maps to the
 * advanceSettings XML element.
 */
package project.configXml;

import java.io.File;

import org.apache.log4j.Logger;

public class AdvanceSettings {
    private static Logger logger = Logger.getLogger(AdvanceSettings.class);

    public String ServiceLogLevel = "ERROR";
    public String ConfiguratorLogLevel = "ERROR";

    public void updateDefaultPath(String installPath){
        // The JVM property "sun.arch.data.model" reports the data model, e.g. "64", giving the
        // directory name "tools64" under the install path.
        String tools = "tools" + System.getProperty("sun.arch.data.model");
        File toolsPath = new File(installPath,tools);
        logger.info(String.format("updating default path to [%s] ", toolsPath.getAbsolutePath()));
    }
}
