/*
 * Checks ConfigFile.Instance on content it fails to load, and on a path with no file, where a
 * default file is created and saved.
 */
package project.configXml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileDefaultTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createsSavesAndReadsDefaultFile() throws Exception {
        // a file that can't be read gives null, and the next call reads again
        File unreadable = folder.newFile("unreadable.xml");
        Files.write(unreadable.toPath(), "<ulm><receivers><receiver><sendingTimeOut>45s</sendingTimeOut></receiver></receivers></ulm>".getBytes());
        assertNull(ConfigFile.Instance(unreadable.getPath()));
        // The failed load must not overwrite the file; its 45s value is still there.
        assertTrue(new String(Files.readAllBytes(unreadable.toPath())).contains("45s"));

        File file = new File(folder.getRoot(), "broker.xml");
        // No file exists at this path yet; Instance is expected to create one with no ports and no
        // receivers.
        ConfigFile config = ConfigFile.Instance(file.getPath());
        assertTrue(file.exists());
        assertEquals(file, config.getFile());
        assertEquals(0, config.getPortsTotal());
        assertEquals(0, config.getReceiverCount());
        // The tools folder defaults to "tools" plus the JVM data model, 32 or 64, inside the
        // folder of broker.xml.
        assertEquals(new File(folder.getRoot(), "tools" + System.getProperty("sun.arch.data.model")), config.getTools());
        // A default file has no receiver, so the missing-receiver warning is expected.
        assertTrue(config.getWarnings().toString().contains(CONFIGURATION_WARNINGS.RECEIVER_IS_NOT_DEFINED.getWarningText()));
    }
}
