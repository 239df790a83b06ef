package project.externalcommands.resultParsing;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import project.configXml.Port;
import project.unifiedXml.User;

/**
 * Reads the user lines of lmutil lmstat -a, such as
 * "    jdoe ws1 ws1 (v1.0) (srv/27000 101), start Wed 12/16 9:30, 2 licenses (linger: 300)".
 * The start has no year: it is taken in this year, or the year before when it would lie ahead.
 * A linger with a second value ("(linger: 86400 / 1200)") is a borrowed license.
 */
public class FlexCommandResultParser {

    private static final Pattern USER_LINE = Pattern.compile(
            "^\\s+(\\S+)\\s+(\\S+)\\s+.*\\), start \\w+ (\\d{1,2})/(\\d{1,2}) (\\d{1,2}):(\\d{2})(?:, (\\d+) licenses)?(?: \\(linger: (\\d+)( / \\d+)?\\))?");

    /**
     * The constructor Port calls; lmstat's user lines need nothing of the port.
     */
    public FlexCommandResultParser(Port port) {
    }

    public List<User> parse(String output) {
        List<User> users = new ArrayList<>();
        LocalDateTime now = LocalDateTime.now();
        for (String line : output.split("\r?\n")) {
            Matcher m = USER_LINE.matcher(line);
            if (!m.find()) {
                continue;
            }
            LocalDateTime start = LocalDateTime.of(now.getYear(), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)),
                    Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
            if (start.isAfter(now)) {
                start = start.minusYears(1);
            }
            User user = new User();
            user.setName(m.group(1));
            user.setWorkstation(m.group(2));
            user.setStartTimeUtc(start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            user.setNumberOfLics(m.group(7) == null ? 1 : Integer.parseInt(m.group(7)));
            user.setLingerTime(m.group(8) == null ? 0 : Integer.parseInt(m.group(8)));
            user.setBorrowed(m.group(9) != null);
            users.add(user);
        }
        return users;
    }
}
