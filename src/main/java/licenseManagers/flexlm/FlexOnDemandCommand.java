/*
 * Handles the two option file keys for one vendor of the port and passes every other key to the
 * inherited execute. The vendor is named by the COMMAND element's vendor attribute, and its option
 * file's path decides both the file to write and the backup folder. Each copy in that folder is
 * named after the option file, then a dot, then the save time in milliseconds. A save copies the
 * current file and then overwrites it, and a reset restores the copy whose name sorts last.
 */
package licenseManagers.flexlm;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

import org.w3c.dom.Element;

import project.configXml.COMMAND_KEY;
import project.configXml.InvalidCommandException;
import project.configXml.OptionFile;
import project.configXml.Port;
import project.configXml.Receiver;
import project.configXml.Vendor;
import project.externalcommands.OnDemandCommand;

/**
 * Adds the FlexLM option file commands for the vendor that the COMMAND element names:
 * save_option_file writes commandData into the vendor's option file after keeping a copy
 * (NAME.TIME) in the option file's backup folder; reset_option_file puts the latest copy back.
 */
public class FlexOnDemandCommand extends OnDemandCommand {

    public FlexOnDemandCommand(Receiver responseReceiver, Port port, Element commandElement) {
        super(responseReceiver, port, commandElement);
    }

    @Override
    protected String execute(COMMAND_KEY key, String commandData) throws Exception {
        if (key != COMMAND_KEY.save_option_file && key != COMMAND_KEY.reset_option_file) {
            return super.execute(key, commandData);
        }
        String vendorName = commandElement.getAttribute("vendor");
        Vendor vendor = port.getVendorByName(vendorName);
        // An unknown vendor ends the command with an InvalidCommandException, which the inherited
        // run reports as a failed result.
        if (vendor == null) {
            throw new InvalidCommandException("No vendor " + vendorName + " on port " + port.getId());
        }
        OptionFile optionFile = vendor.getOptionFile();
        Path path = Paths.get(optionFile.getPath());
        // a relative backup folder lies beside the option file
        Path backupFolder = path.toAbsolutePath().getParent().resolve(optionFile.getBackupFolderPath());
        // The dot keeps a file whose name only starts with the option file's name, such as
        // opts.txt2.1700000000000 against opts.txt., out of the reset search.
        String prefix = path.getFileName() + ".";
        if (key == COMMAND_KEY.save_option_file) {
            Files.createDirectories(backupFolder);
            // On the first save there is no file yet, so nothing is copied and the write creates
            // it.
            if (Files.exists(path)) {
                Files.copy(path, backupFolder.resolve(prefix + System.currentTimeMillis()), StandardCopyOption.REPLACE_EXISTING);
            }
            // Files.write creates the file or truncates it before writing.
            Files.write(path, commandData.getBytes(StandardCharsets.UTF_8));
            return "Option file " + path + " saved";
        }
        // Files.list throws if the backup folder does not exist, so a reset before any save fails
        // here.
        try (Stream<Path> copies = Files.list(backupFolder)) {
            // Names are compared as strings, which follows save order while the millisecond
            // timestamps all have the same number of digits. When no name has the prefix, the
            // command fails through orElseThrow.
            Path latest = copies.filter(p -> p.getFileName().toString().startsWith(prefix))
                    .max(Comparator.comparing(p -> p.getFileName().toString()))
                    .orElseThrow(() -> new InvalidCommandException("No copy of " + path + " in " + backupFolder));
            Files.copy(latest, path, StandardCopyOption.REPLACE_EXISTING);
            return "Option file " + path + " reset from " + latest;
        }
    }
}
