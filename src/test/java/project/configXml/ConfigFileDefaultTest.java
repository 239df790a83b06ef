package project.configXml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigFileDefaultTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void createsSavesAndReadsDefaultFile() {
        File file = new File(folder.getRoot(), "broker.xml");
        ConfigFile config = ConfigFile.Instance(file.getPath());
        assertTrue(file.exists());
        assertEquals(file, config.getFile());
        assertEquals(0, config.getPortsTotal());
        assertEquals(0, config.getReceiverCount());
        assertEquals(new File(folder.getRoot(), "tools" + System.getProperty("sun.arch.data.model")), config.getTools());
        assertTrue(config.getWarnings().toString().contains(CONFIGURATION_WARNINGS.RECEIVER_IS_NOT_DEFINED.getWarningText()));
    }
}
