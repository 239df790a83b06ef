/*
 * Derives a map of string names to values from a port.
 */
package project.configXml;

import java.util.Map;

public interface CommandParamTransformer {
    Map<String, String> transform(Port port);
}
