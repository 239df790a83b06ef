/*
 * Runs one command requested by a server and reports back. run reads the id, name and commandData
 * from the COMMAND element, checks that the port supports the key, and then either copies the
 * named file for upload (fetch_file) or dispatches through execute. Subclasses override execute
 * for their own keys. A result message is built and sent to the receiver over a new transport in
 * every case. A failure to send is only logged. The methods share nothing but the three final
 * fields.
 */
package project.externalcommands;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import project.configXml.COMMAND_EXECUTION_TYPE;
import project.configXml.COMMAND_KEY;
import project.configXml.Command;
import project.configXml.CommandExecutionException;
import project.configXml.InvalidCommandException;
import project.configXml.Port;
import project.configXml.Receiver;
import project.transport.FailureCounter;
import project.transport.OpenLmTransport;

/**
 * Runs the command that a server's COMMAND element asks for on a port, and answers the receiver
 * with a BrokerCommandResult message: the command's id and name, whether it succeeded, and its
 * output or error. fetch_file answers with the file itself.
 */
public class OnDemandCommand implements Runnable {
    private static final Logger logger = Logger.getLogger(OnDemandCommand.class);

    protected final Receiver responseReceiver;
    protected final Port port;
    protected final Element commandElement;

    public OnDemandCommand(Receiver responseReceiver, Port port, Element commandElement) {
        this.responseReceiver = responseReceiver;
        this.port = port;
        this.commandElement = commandElement;
    }

    @Override
    public void run() {
        String id = commandElement.getAttribute("id");
        String commandData = commandElement.getAttribute("commandData");
        File upload = null;
        boolean success = false;
        String output;
        try {
            // A name that is not a COMMAND_KEY makes valueOf throw IllegalArgumentException, which
            // the generic catch reports as a failure with e.toString() as its output.
            COMMAND_KEY key = COMMAND_KEY.valueOf(commandElement.getAttribute("name"));
            key.validateSupportByPort(port);
            // For fetch_file the text output is just the requested path, and the file itself goes
            // as the multipart attachment.
            if (key == COMMAND_KEY.fetch_file) {
                upload = copyToTemporaryFile(commandData);
                output = commandData;
            } else {
                output = execute(key, commandData);
            }
            // success is set only after the chosen branch has returned, so any exception leaves it
            // false.
            success = true;
        } catch (CommandExecutionException e) {
            // The command's own output goes on a new line after the error message.
            output = e.getMessage() + System.lineSeparator() + e.getOutput();
        } catch (Exception e) {
            output = e.toString();
        }
        try {
            String message = resultMessage(success, output);
            OpenLmTransport transport = OpenLmTransport.createTransport(responseReceiver, new FailureCounter());
            // upload is non-null only when fetch_file reached its copy without an exception.
            if (upload != null) {
                transport.sendMultipart(message, upload, id);
            } else {
                transport.send(message);
            }
        } catch (Exception e) {
            logger.error("Failed to answer command " + id + " to " + responseReceiver.getReceiverUrl(), e);
        }
    }

    /**
     * The transport deletes the file it uploads, so it gets a copy.
     */
    private File copyToTemporaryFile(String path) throws Exception {
        Path folder = Files.createTempDirectory("fetch_file");
        // deleteOnExit removes the folder only if it is empty when the JVM exits.
        folder.toFile().deleteOnExit();
        Path source = Paths.get(path);
        // The copy keeps the source's file name. A missing source makes Files.copy throw, and the
        // command is reported as failed.
        return Files.copy(source, folder.resolve(source.getFileName())).toFile();
    }

    protected String execute(COMMAND_KEY key, String commandData) throws Exception {
        switch (key) {
            case reread:
                return reread();
            case restart:
                return restart();
            case upload_license_file:
            case upload_license_file_reread:
            case upload_license_file_restart:
            case reset_license_file:
                return updateLicenseFile(key, commandData);
            case custom:
                // no custom command stands in broker.xml: the request carries its command line
                return new Command(key, COMMAND_EXECUTION_TYPE.ON_DEMAND, commandData).executeCommandLine(null, port.getCharset());
            case remove_few_licenses:
                return removeFewLicenses(commandData);
            default:
                // Every key not listed above runs the port's configured command for that key.
                return run(key, commandData);
        }
    }

    protected String run(COMMAND_KEY key, String commandData) throws InvalidCommandException {
        Command original = port.getCommandByKey(key);
        if (original == null) {
            throw new InvalidCommandException("No " + key + " command for port " + port.getId());
        }
        // A new Command is built from the stored one, and the command data and result transformer
        // are set on this new command.
        Command command = new Command(original);
        command.handleCommandData(commandData);
        if (port.hasResultTransformer()) {
            command.setResultTransformer(port.createResultTransformer());
        }
        return command.executeCommandLine(null, port.getCharset());
    }

    /**
     * Runs the remove_license command once for each non-blank line of commandData.
     */
    private String removeFewLicenses(String commandData) throws InvalidCommandException {
        StringBuilder output = new StringBuilder();
        // \R splits on any line break (\n, \r\n or \r), and blank lines are skipped. For example,
        // "lic1\n\nlic2" runs remove_license twice and joins both outputs with no separator. A
        // failing line throws, so the lines after it are not run and the earlier outputs are lost.
        for (String line : commandData.split("\\R")) {
            if (!line.isBlank()) {
                output.append(run(COMMAND_KEY.remove_license, line));
            }
        }
        return output.toString();
    }

    /**
     * A port without a restart command is stopped, then started.
     */
    private String restart() throws InvalidCommandException {
        Command restart = port.getCommandByKey(COMMAND_KEY.restart);
        // The restart command is used only when it exists and is enabled. If stop throws, start
        // never runs.
        if (restart != null && restart.isEnabled()) {
            return run(COMMAND_KEY.restart, null);
        }
        return run(COMMAND_KEY.stop, null) + run(COMMAND_KEY.start, null);
    }

    /**
     * A license manager that rereads by restarting has no reread command.
     */
    private String reread() throws InvalidCommandException {
        // hasCommand decides here, while restart checks getCommandByKey and isEnabled.
        return port.hasCommand(COMMAND_KEY.reread) ? run(COMMAND_KEY.reread, null) : restart();
    }

    /**
     * The upload keys write commandData into the port's first license file after keeping a copy
     * beside it (FILE.backup); reset_license_file puts that copy back.
     */
    private String updateLicenseFile(COMMAND_KEY key, String commandData) throws Exception {
        // Only the first license file is touched. A port with an empty list fails here with an
        // IndexOutOfBoundsException.
        Path licenseFile = port.getLicenseFiles().get(0).toPath();
        // For /opt/lic/license.dat the backup is /opt/lic/license.dat.backup. Each upload
        // overwrites it, so a reset goes back only one upload.
        Path backup = Paths.get(licenseFile + ".backup");
        if (key == COMMAND_KEY.reset_license_file) {
            // A reset before any upload fails because the backup does not exist.
            Files.copy(backup, licenseFile, StandardCopyOption.REPLACE_EXISTING);
            return "License file " + licenseFile + " reset";
        }
        // The copy comes before the write, so a missing license file throws before anything is
        // written.
        Files.copy(licenseFile, backup, StandardCopyOption.REPLACE_EXISTING);
        Files.write(licenseFile, commandData.getBytes(StandardCharsets.UTF_8));
        String output = "License file " + licenseFile + " updated" + System.lineSeparator();
        // The reread or restart output is appended after the update line.
        if (key == COMMAND_KEY.upload_license_file_reread) {
            output += reread();
        } else if (key == COMMAND_KEY.upload_license_file_restart) {
            output += restart();
        }
        return output;
    }

    private String resultMessage(boolean success, String output) throws Exception {
        // Builds <ULM><MESSAGE type serverName port><COMMAND id name
        // success>output</COMMAND></MESSAGE></ULM>. The id and name are echoed from the request
        // even when the name was invalid.
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element ulm = document.createElement("ULM");
        document.appendChild(ulm);
        Element message = document.createElement("MESSAGE");
        message.setAttribute("type", "BrokerCommandResult");
        message.setAttribute("serverName", port.getServerName());
        message.setAttribute("port", port.getPortNumber());
        ulm.appendChild(message);
        Element command = document.createElement("COMMAND");
        command.setAttribute("id", commandElement.getAttribute("id"));
        command.setAttribute("name", commandElement.getAttribute("name"));
        command.setAttribute("success", String.valueOf(success));
        // Text content is escaped when serialized, so output holding < or & keeps the XML well
        // formed.
        command.setTextContent(output);
        message.appendChild(command);

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Only the element tree is sent, without an <?xml ...?> declaration.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }
}
