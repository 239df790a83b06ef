/*
 * Checks that ConfigurationManager writes its default properties file as soon as it is created,
 * and that later changes reach the file only when save is called. The file is read back directly
 * with java.util.Properties.
 */
package tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigurationManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesDefaultsThenSavesChanges() throws Exception {
        ConfigurationManager manager = ConfigurationManager.getInstance(folder.getRoot().getPath());
        File file = new File(folder.getRoot(), "config.properties");
        // Creating the manager alone wrote config.properties with its defaults, such as
        // configFile=broker.xml.
        assertEquals("broker.xml", read(file).getProperty("configFile"));
        assertEquals("true", manager.getProperty("isFirstUse"));

        manager.setProperty("isFirstUse", "false");
        // setProperty changes only the in-memory value; the file still holds the default until
        // save.
        assertEquals("true", read(file).getProperty("isFirstUse"));
        manager.save();
        assertEquals("false", read(file).getProperty("isFirstUse"));
    }

    private static Properties read(File file) throws Exception {
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }
}
