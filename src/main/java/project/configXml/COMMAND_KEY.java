/*
 * Names the kinds of command a port can run, and each constant can check whether a given Port
 * supports it. validateSupportByPort is the entry point. It first runs the constant's own validate
 * hook, then rejects FlexLM-only keys on non-FlexLM ports. License-file keys must have license
 * file support and at least one configured file, and keys outside an exempt set must be configured
 * on the port. A configured Command is finally checked for a non-blank line. Composite keys such
 * as upload_license_file_restart validate by calling validateSupportByPort on the keys they
 * combine.
 */
package project.configXml;

import java.io.File;
import java.util.List;

public enum COMMAND_KEY {
    unknown,
    status,
    data_inquiry,
    start,
    stop,
    reread {
        @Override protected void validate(Port port) throws InvalidCommandException {
            // reread passes when the port has a reread command configured or isRereadWithRestart
            // is true; otherwise it throws.
            if (!port.isCommandConfigured(reread) && !port.isRereadWithRestart()) {
                throw new InvalidCommandException("Reread is not supported for " + port.getLMType());
            }
        }
    },
    save_option_file {
        @Override boolean isFlexLMCommand() {
            return true;
        }
    },
    reset_license_file {
        @Override boolean isLicenseFileCommand() {
            return true;
        }
    },
    reset_option_file {
        @Override boolean isFlexLMCommand() {
            return true;
        }
    },
    fetch_file,
    remove_license,
    denial,
    remove_few_licenses {
        @Override protected void validate(Port port) throws InvalidCommandException {
            // remove_few_licenses is accepted exactly when remove_license would be.
            remove_license.validateSupportByPort(port);
        }
    },
    upload_license_file {
        @Override boolean isLicenseFileCommand() {
            return true;
        }
    },
    upload_license_file_reread {
        @Override boolean isLicenseFileCommand() {
            return true;
        }

        @Override public void validate(Port port) throws InvalidCommandException {
            upload_license_file.validateSupportByPort(port);
            reread.validateSupportByPort(port);
        }
    },
    upload_license_file_restart {
        @Override boolean isLicenseFileCommand() {
            return true;
        }

        @Override public void validate(Port port) throws InvalidCommandException {
            upload_license_file.validateSupportByPort(port);
            stop.validateSupportByPort(port);
            start.validateSupportByPort(port);
        }
    },
    restart {
        @Override public void validate(Port port) throws InvalidCommandException {
            Command command = port.getCommandByKey(this);

            // A missing or disabled restart command counts as supported when both stop and start
            // are supported; an enabled one only needs a non-blank command line.
            if (command == null || !command.isEnabled()) {
                stop.validateSupportByPort(port);
                start.validateSupportByPort(port);
            } else {
                command.validate();
            }
        }
    },
    custom;

    private static void validateLicenseFileCommand(Port port) throws InvalidCommandException {
        boolean licenseFileSupported = port.isLicenseFileSupported();
        if (!licenseFileSupported) {
        		throw new InvalidCommandException("License file is not supported for " + port.getLMType());	
        }

        List<File> licenseFiles = port.getLicenseFiles();
        // A null list and an empty list are both rejected.
        if (licenseFiles == null || licenseFiles.isEmpty()) {
            throw new InvalidCommandException(String.format("No license files configured for %s:%s", port.getServerName(), port.getPortAsNumber()));
        }
    }

    protected void validate(Port port) throws InvalidCommandException {
    }




    /**
     * The hook runs first, so a composite key fails on its parts before its own FlexLM,
     * license-file and configuration checks.
     */
    public final void validateSupportByPort(Port port) throws InvalidCommandException {
        validate(port);

        boolean flexLMCommand = isFlexLMCommand();
        if (flexLMCommand && !port.isFlexLM()) {
            throw new InvalidCommandException(this + " is only supported for FlexLM");
        }

        boolean licenseFileCommand = isLicenseFileCommand();
        if (licenseFileCommand) {
            validateLicenseFileCommand(port);
        }

        boolean configured = port.isCommandConfigured(this);

        // Exempt keys need not be configured on the port: custom, fetch_file, restart, reread,
        // remove_few_licenses, and any FlexLM or license-file key. For example, status on a port
        // without a status command throws here, while fetch_file without one passes.
        if (this != custom
                && this != fetch_file
                && this != restart
                && this != reread
                && this != remove_few_licenses
                && !flexLMCommand && !licenseFileCommand && !configured) {
            throw new InvalidCommandException(String.format("%s command is not supported for port %s:%s ", this, port.getServerName(), port.getPortAsNumber()));
        }

        // Only a configured command is checked further; Command.validate fails when its line is
        // blank.
        if (configured) {
            Command command = port.getCommandByKey(this);
            command.validate();
        }
    }

    /**
     * Only save_option_file and reset_option_file override this to true.
     */
    boolean isFlexLMCommand() {
        return false;
    }

    /**
     * Only reset_license_file and the three upload_license_file keys override this to true.
     */
    boolean isLicenseFileCommand() {
        return false;
    }
}
