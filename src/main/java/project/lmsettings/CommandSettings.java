/*
 * Holds one command entry of a license manager's settings, with getters that turn missing values
 * into defaults. conditionsMet lets the settings skip an entry for a port that fails its
 * conditions, and anyOf tests the key against a set of keys.
 */
package project.lmsettings;

import java.util.Arrays;
import java.util.List;

import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Port;

/**
 * The settings of one command of a license manager, read from lmsettings.xml. Fields that the
 * file leaves out read as null or false.
 */
public class CommandSettings {
    private COMMAND_KEY key;
    private COMMAND_EXECUTION_TYPE type;
    private boolean disabled;
    private String commandTemplate;
    private boolean needPromptExec;
    private String commandSeparator;
    private boolean suppressTimeoutErrorOutput;
    private boolean suppressExitCodeValidation;
    private String filteringClass;
    private List<Conditions> conditions;

    public COMMAND_KEY getKey() {
        return key;
    }

    public COMMAND_EXECUTION_TYPE getType() {
        // A missing execution type counts as ON_DEMAND.
        return type == null ? COMMAND_EXECUTION_TYPE.ON_DEMAND : type;
    }

    /**
     * The file stores a disabled flag, so a missing flag means enabled.
     */
    public boolean isEnabled() {
        return !disabled;
    }

    public String getCommandTemplate() {
        // A missing template reads as an empty string, so callers can use contains without a null
        // check.
        return commandTemplate == null ? "" : commandTemplate;
    }

    public boolean isNeedPromptExec() {
        return needPromptExec;
    }

    public boolean hasCommandSeparator() {
        return commandSeparator != null;
    }

    public String getCommandSeparator() {
        return commandSeparator;
    }

    public boolean isSuppressTimeoutErrorOutput() {
        return suppressTimeoutErrorOutput;
    }

    public boolean isSuppressExitCodeValidation() {
        return suppressExitCodeValidation;
    }

    public boolean hasFilteringClass() {
        return filteringClass != null;
    }

    public boolean conditionsMet(Port port) {
        // A missing list and an empty list are both met, and otherwise every condition must hold
        // for the port.
        return conditions == null || conditions.stream().allMatch(c -> c.isMet(port));
    }

    public boolean anyOf(COMMAND_KEY... keys) {
        // The result is false when no keys are given.
        return Arrays.asList(keys).contains(key);
    }
}
