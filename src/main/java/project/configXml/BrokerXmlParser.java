/*
 * Converts the configuration object graph to and from XML through one shared XStream instance. The
 * static block maps element names such as ulm, server and port to their classes and renames two
 * fields. It permits deserializing types under project.** and turns on annotation detection, so
 * markers such as XStreamOmitField on Command take effect. Every public method delegates to that
 * instance.
 */
package project.configXml;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.io.Reader;
import java.io.Writer;

public class BrokerXmlParser {
    private static final XStream xstream = new XStream(new DomDriver()) {
        protected MapperWrapper wrapMapper(MapperWrapper next) {
            return new MapperWrapper(next) {
                @Override
                public boolean shouldSerializeMember(Class definedIn, String fieldName) {
                    // Members declared on Object are never written; every other member follows the
                    // wrapped mapper's decision.
                    if (definedIn == Object.class) {
                        return false;
                    }
                    return super.shouldSerializeMember(definedIn, fieldName);
                }
            };
        }
    };

    static {
        xstream.alias("ulm", ConfigFile.class);
        xstream.alias("server", LicenseServer.class);
        xstream.alias("port", Port.class);
        xstream.alias("command", Command.class);
        xstream.alias("log", LogFile.class);
        xstream.alias("vendor", Vendor.class);
        xstream.alias("optionFile", OptionFile.class);
        xstream.alias("advanceSettings", AdvanceSettings.class);
        xstream.alias("receiver", Receiver.class);
        // The XML element lMUtilPath is bound to the field lmUtilPath of AdvanceSettings.
        xstream.aliasField("lMUtilPath", AdvanceSettings.class, "lmUtilPath");
        // Port's name field appears in XML as description.
        xstream.aliasField("description", Port.class, "name");
        // Only classes matching the wildcard, i.e. any class in project or its subpackages, are
        // allowed when reading XML.
        xstream.allowTypesByWildcard(new String[]{"project.**"});

        xstream.autodetectAnnotations(true);
    }

    public static <T> String toXML(T t) {
        return xstream.toXML(t);
    }

    public static <T> void toXML(T t, Writer writer) {
        xstream.toXML(t, writer);
    }

    public static <T> T fromXML(Reader reader) {
        // The cast to T is unchecked, so a root element of another type surfaces as a
        // ClassCastException at the caller's assignment, not here.
        return (T) xstream.fromXML(reader);
    }

    public static <T> T fromXML(String xml) {
        return (T) xstream.fromXML(xml);
    }
}
