package project.lmsettings;

import project.configXml.Port;

/**
 * A condition a port must meet for a command of its license manager to be loaded.
 */
public enum Conditions {
    use_service {
        @Override
        public boolean isMet(Port port) {
            return port.getUseService();
        }
    };

    public abstract boolean isMet(Port port);
}
