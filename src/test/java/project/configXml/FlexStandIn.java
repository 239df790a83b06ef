/*
 * Test helper whose start is called before a test and stop after it. Start launches
 * stubs/flexlm/lmgrd on a license file, writes a broker.xml with one FlexLM port on localhost, and
 * returns that port from ConfigFile.Instance. Stop shuts the same port down through
 * stubs/flexlm/lmutil.
 */
package project.configXml;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the lmgrd stand-in on a license file of the given port, and loads broker.xml with a
 * FlexLM port on it whose commands run the FlexLM stand-ins.
 */
public class FlexStandIn {

    public static Port start(File folder, File license, int port, String vendors) throws Exception {
        // Waits for the launch process to exit before writing the config; its exit code is not
        // checked.
        new ProcessBuilder("stubs/flexlm/lmgrd", "-c", license.getPath()).start().waitFor();
        // commandPath is the absolute stubs/flexlm folder and the commands element is empty, so
        // the port's commands are expected to come from defaults built on that folder.
        String xml = "<ulm><servers><server><host>localhost</host><ports><port><licenseServer reference=\"../../..\"/>"
                + "<lmType>FlexLM</lmType><portNumber>" + port + "</portNumber><charset>UTF-8</charset>"
                + "<licenseFilePath>" + license + "</licenseFilePath><manualLicenseFilePath></manualLicenseFilePath>"
                + "<isActive>true</isActive><commandPath>" + new File("stubs/flexlm").getAbsolutePath() + "</commandPath>"
                + "<commands/><logFiles/><vendors>" + vendors + "</vendors><assetOrder/></port></ports></server></servers><receivers/></ulm>";
        File brokerXml = new File(folder, "broker.xml");
        Files.write(brokerXml.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The port is looked up by localhost and the given number in the freshly loaded config.
        return ConfigFile.Instance(brokerXml.getPath()).getPort("localhost", port);
    }

    public static void stop(int port) throws Exception {
        // Runs lmdown quietly against port@localhost and waits for it; the exit code is not
        // checked.
        new ProcessBuilder("stubs/flexlm/lmutil", "lmdown", "-c", port + "@localhost", "-q").start().waitFor();
    }
}
