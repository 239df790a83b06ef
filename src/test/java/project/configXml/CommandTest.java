/*
 * Runs Command.executeCommandLine on echo lines and on small scripts written to a temporary
 * folder. The cases are one command, commands joined by a separator, feeding later parts to the
 * first program's input, copies that keep their settings, date parameters and working directory,
 * time-outs, exit-code checks and result transformers. Commands come either from the constructor
 * or from a command element parsed by BrokerXmlParser; the parsed form carries settings such as
 * needPromptExec, the suppress flags and the separator.
 */
package project.configXml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Year;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The file is made executable so that its path alone can serve as a command line; the tests
     * pass the returned path straight into commands.
     */
    private String script(String name, String body) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes());
        file.setExecutable(true);
        return file.getPath();
    }

    /** A command as broker.xml holds it, with the settings that Port takes from CommandSettings. */
    private static Command fromXml(String commandLine, String settings) {
        // Wraps the line and any extra settings in a full command element with ';' as the
        // separator, so "a;b" splits into two parts.
        return BrokerXmlParser.fromXML("<command><key>custom</key><commandLine>" + commandLine + "</commandLine><type>ON_DEMAND</type>"
                + "<enabled>true</enabled><commandSeparator>;</commandSeparator>" + settings + "</command>");
    }

    @Test
    public void runsOneCommand() {
        Command command = new Command(COMMAND_KEY.status, COMMAND_EXECUTION_TYPE.ON_DEMAND, "echo hello");
        // The trailing newline from echo is kept, and getLastExecuted records the line that ran.
        assertEquals("hello\n", command.executeCommandLine(null, StandardCharsets.UTF_8));
        assertEquals("echo hello", command.getLastExecuted());
    }

    @Test
    public void runsSeveralCommandsInParallelAndJoinsOutputs() {
        Command command = new Command(COMMAND_KEY.status, COMMAND_EXECUTION_TYPE.ON_DEMAND, "echo first;echo second");
        String output = command.executeCommandLine(null, StandardCharsets.UTF_8);
        // The parts run in parallel, so their order in the output is not fixed; the test compares
        // the length and checks that each part is present.
        assertEquals(("first\nsecond\n").length(), output.length());
        assertTrue(output.contains("first\n") && output.contains("second\n"));
    }

    @Test(timeout = 30000)
    public void promptFormWritesTheRestToTheFirstCommandsInput() throws Exception {
        // Echoes each input line as "got <line>" and exits on quit, so the output shows which
        // lines reached the program.
        String reader = script("reader.sh", "while read line; do [ \"$line\" = quit ] && exit 0; echo \"got $line\"; done");
        // With needPromptExec, only the first part runs and one, two and quit are sent to its
        // input. Quit ends the script, so exactly two echoed lines come back.
        Command command = fromXml(reader + ";one;two;quit", "<needPromptExec>true</needPromptExec>");
        assertEquals("got one" + System.lineSeparator() + "got two" + System.lineSeparator(),
                command.executeCommandLine(null, StandardCharsets.UTF_8));
        // a program that reads to the end of its input
        assertEquals("one" + System.lineSeparator(),
                fromXml("cat;one", "<needPromptExec>true</needPromptExec>").executeCommandLine(null, StandardCharsets.UTF_8));
    }

    @Test
    public void copyForAnOnDemandRunKeepsTheSettings() {
        // Here the separator is ',', so "echo a,echo b" is two commands. Disabled state, an
        // interval of 3600 and the format Xml are the settings the copy must keep.
        Command original = BrokerXmlParser.fromXML("<command><key>custom</key><commandLine>echo a,echo b</commandLine><type>ON_DEMAND</type>"
                + "<timeInterval>3600</timeInterval><enabled>false</enabled><commandSeparator>,</commandSeparator><format>Xml</format></command>");
        // Copy constructor; the copy must still split and run both parts and keep the other
        // settings.
        Command copy = new Command(original);
        assertEquals("a\nb\n".length(), copy.executeCommandLine(null, StandardCharsets.UTF_8).length());
        assertFalse(copy.isEnabled());
        assertEquals(3600, copy.getTimeInterval());
        assertEquals("Xml", copy.getFormat());
        // a command of a file that has no separator setting
        Command upgraded = BrokerXmlParser.fromXML("<command><key>status</key><commandLine>echo up</commandLine><type>ON_DEMAND</type></command>");
        // A command element with no commandSeparator still runs once copied and gives "up\n".
        assertEquals("up\n", new Command(upgraded).executeCommandLine(null, StandardCharsets.UTF_8));
    }

    @Test
    public void fillsDateParametersAndWorkingDirectory() throws Exception {
        // The @date@format:yyyy@ part is replaced by the current year, so the line runs as "ls
        // <year>x".
        Command command = new Command(COMMAND_KEY.status, COMMAND_EXECUTION_TYPE.ON_DEMAND, "ls @date@format:yyyy@x");
        folder.newFile(Year.now() + "x");
        // The temporary folder is the working directory, so ls finds the file created just before.
        assertEquals(Year.now() + "x\n", command.executeCommandLine(folder.getRoot().getPath(), StandardCharsets.UTF_8));
        assertEquals("ls " + Year.now() + "x", command.getLastExecuted());
    }

    @Test
    public void timesOut() throws Exception {
        String sleeper = script("sleeper.sh", "echo started; sleep 5");
        Command command = new Command(COMMAND_KEY.status, COMMAND_EXECUTION_TYPE.ON_DEMAND, sleeper);
        // A timeout of 1 against a script that sleeps 5. The command must throw, and the exception
        // output must mention "timed out".
        command.setCommandTimeout(1);
        try {
            command.executeCommandLine(null, StandardCharsets.UTF_8);
            fail();
        } catch (CommandExecutionException e) {
            assertTrue(e.getOutput(), e.getOutput().contains("timed out"));
        }
        // The same script, set up from XML with suppressTimeoutErrorOutput: it still throws, but
        // "timed out" is left out of the output.
        Command quiet = fromXml(sleeper, "<suppressTimeoutErrorOutput>true</suppressTimeoutErrorOutput><commandTimeout>1</commandTimeout>");
        try {
            quiet.executeCommandLine(null, StandardCharsets.UTF_8);
            fail();
        } catch (CommandExecutionException e) {
            assertFalse(e.getOutput(), e.getOutput().contains("timed out"));
        }
    }

    @Test
    public void checksExitCodeUnlessSuppressed() throws Exception {
        // Writes to both stdout and stderr and exits with 3; the expected "out\nerr\n" shows that
        // both streams are collected, in that order.
        String failing = script("failing.sh", "echo out; echo err >&2; exit 3");
        try {
            new Command(COMMAND_KEY.status, COMMAND_EXECUTION_TYPE.ON_DEMAND, failing).executeCommandLine(null, StandardCharsets.UTF_8);
            fail();
        } catch (CommandExecutionException e) {
            assertEquals("Exit code: 3", e.getMessage());
            assertEquals("out\nerr\n", e.getOutput());
        }
        // suppressExitCodeValidation turns exit code 3 into a normal return of the same combined
        // output.
        Command suppressed = fromXml(failing, "<suppressExitCodeValidation>true</suppressExitCodeValidation>");
        assertEquals("out\nerr\n", suppressed.executeCommandLine(null, StandardCharsets.UTF_8));
    }

    @Test
    public void transformsTheResult() {
        Command command = new Command(COMMAND_KEY.status, COMMAND_EXECUTION_TYPE.ON_DEMAND, "echo hello");
        // The transformer receives the raw output "hello\n", and its result, "HELLO", is what
        // executeCommandLine returns.
        command.setResultTransformer(output -> output.trim().toUpperCase());
        assertEquals("HELLO", command.executeCommandLine(null, StandardCharsets.UTF_8));
        command.setResultTransformer(output -> {
            throw new IllegalStateException("bad output");
        });
        try {
            command.executeCommandLine(null, StandardCharsets.UTF_8);
            fail();
        } catch (CommandExecutionException e) {
            // When the transformer throws, the exception still carries the untransformed output.
            assertEquals("hello\n", e.getOutput());
        }
    }
}
