/*
 * Turns data inquiry output into User objects, using a regular expression taken from the license
 * manager settings of the port's type. Each line is searched, and a line that matches becomes one
 * user. Groups the pattern may lack get defaults.
 */
package project.externalcommands.resultParsing;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import project.configXml.Port;
import project.lmsettings.Registry;
import project.unifiedXml.User;

/**
 * Reads users from a data inquiry's output with the user pattern of the port's license manager
 * settings: each matching line is a user.
 */
public class ConfigurableCommandResultParser {

    private final Pattern userPattern;

    public ConfigurableCommandResultParser(Port port) {
        // An unknown port type gives null settings, and a type without a user pattern gives a null
        // pattern. Either one makes construction throw.
        this.userPattern = Pattern.compile(Registry.loadSettings(port.getType()).getUserPattern());
    }

    public List<User> parse(String output) {
        List<User> users = new ArrayList<>();
        for (String line : output.split("\r?\n")) {
            Matcher m = userPattern.matcher(line);
            // find lets the pattern match anywhere in the line, and lines that do not match are
            // skipped.
            if (!m.find()) {
                continue;
            }
            User user = new User();
            // The name, workstation and start groups are required. If the pattern lacks one,
            // IllegalArgumentException escapes and the whole parse fails.
            user.setName(m.group("name"));
            user.setWorkstation(m.group("workstation"));
            // Instant.parse expects ISO-8601 UTC text, and any other form throws and aborts the
            // parse.
            user.setStartTimeUtc(Instant.parse(m.group("start")).toEpochMilli());
            String count = optionalGroup(m, "count");
            // A missing count group means one license, and a missing linger group means zero.
            user.setNumberOfLics(count == null ? 1 : Integer.parseInt(count));
            String linger = optionalGroup(m, "linger");
            user.setLingerTime(linger == null ? 0 : Integer.parseInt(linger));
            // parseBoolean gives true only for "true" in any case, and gives false for null.
            user.setBorrowed(Boolean.parseBoolean(optionalGroup(m, "borrowed")));
            users.add(user);
        }
        return users;
    }

    private static String optionalGroup(Matcher m, String name) {
        try {
            return m.group(name);
        } catch (IllegalArgumentException e) { // the pattern has no such group
            return null;
        }
    }
}
