package project.lmsettings;

import java.util.List;
import java.util.function.Consumer;

import project.configXml.Port;

/**
 * Finds the ports of one license manager type on this machine.
 */
public interface Detector {
    List<Port> detect(Consumer<String> progress);
}
