/*
 * Loads key-value settings from config.properties in a given directory into one process-wide
 * instance, filling three defaults when the file is missing or lacks configFile, and writes them
 * back on save. getProperty and setProperty work on the in-memory Properties only; changes reach
 * disk only when save is called.
 */
package tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ConfigurationManager {

    private Properties applicationProps;
    private final String PROPERTIES_FILE = "config.properties";
    private String directory;
    private String filePath;
    private String version;
    private static Logger logger = Logger.getLogger(ConfigurationManager.class);
    /**
     * Created on the first getInstance call; later calls return this same object whatever
     * directory they pass.
     */
    private static ConfigurationManager instance;
    
    private ConfigurationManager(String dir) throws ConfigurationException {
        this.directory = dir;
        File tmp = new File(this.directory, PROPERTIES_FILE);
        filePath = tmp.getAbsolutePath();
        logger.debug("loading ConfigurationManager file from:" + filePath);
        FileInputStream in = null;
        try {
            applicationProps = new Properties();
            in = new FileInputStream (filePath);
            applicationProps.load (in);
            // configFile acts as the marker of a valid file; without it every loaded entry is
            // logged, and the defaults overwrite configFile, isFirstUse and version while other
            // loaded keys stay. This branch does not save.
            if(!applicationProps.containsKey("configFile")) {
                logger.error("configFile not found in " + PROPERTIES_FILE +". It might be corrupted. Using defaults. Properties loaded: " + applicationProps.size());
                for(Map.Entry<Object, Object> entry : applicationProps.entrySet()) {
                    logger.error(entry.getKey() + " : " + entry.getValue());
                }
                setDefaults();
            }
        }
        catch (FileNotFoundException ex) {
            logger.error("could not find ConfigurationManager file at :"+filePath,ex);
            // A missing file gets the defaults and is written at once, so the next start finds
            // configFile and takes the normal path.
            setDefaults();
            save();
        }
        catch (IOException ex) {
            throw new ConfigurationException("Error reading configuration file: " + ex.getMessage());
        } finally {
            // Closing sits in finally so the stream is released on success and after a
            // FileNotFoundException; a close failure is reported as ConfigurationException.
            try {
                if(in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                throw new ConfigurationException("Error closing configuration file: " + ex.getMessage());
            }
        }
    }

    private void setDefaults() {
        applicationProps.put("configFile", "broker.xml");
        applicationProps.put("isFirstUse", "true");
        applicationProps.put("version", "unknown");
    }

    public static ConfigurationManager getInstance(String dir) throws ConfigurationException{
        if(null == instance) {
            instance = new ConfigurationManager(dir);
        }

        return instance;
    }

    public void save() throws ConfigurationException {
        FileOutputStream out = null;
        try
        {
            out= new FileOutputStream (filePath);
            // Rewrites the whole file from the current properties; Properties.store also writes a
            // timestamp comment line, and key order follows the Properties table, not the original
            // file.
            applicationProps.store(out,"");
        }
        catch (FileNotFoundException ex)
        {
            throw new ConfigurationException("Cannot file configuration file: " + ex.getMessage());
        }
        catch (IOException ex)
        {
            throw new ConfigurationException("Error writing configuration file: " + ex.getMessage());
        } finally {
            try {
                if(out != null) {
                    out.close();
                }
            } catch (IOException ex) {
                throw new ConfigurationException("Error closing configuration file: " + ex.getMessage());
            }
        }

    }

    public String getProperty(String name) {
        return this.applicationProps.getProperty(name);
    }

    public void setProperty(String name, String value) {
        this.applicationProps.setProperty(name, value);
    }

}
