/*
 * Command-line tool that takes a target file path and, if a file already exists there, moves it to
 * a sibling ".backup" file before anything else runs. It then creates a ConfigFile for that path,
 * runs Detect with detection messages printed to stdout, and lists each server host with the type
 * and number of every port found. A second argument, when given, is added as a Receiver host on
 * Receiver.defaultPort, and the configuration is then saved with SaveToFile.
 */
package project.cli;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import project.configXml.ConfigFile;
import project.configXml.LicenseServer;
import project.configXml.Port;
import project.configXml.Receiver;

public class DetectPorts {
	public static void main(String[] args) throws IOException {
		if (args.length == 0){
			System.out.println("Please specify file name as the command argument");
			System.exit(1);
		}
		// Turning the log4j root logger off keeps the console limited to this tool's println
		// output.
		Logger.getRootLogger().setLevel(Level.OFF);


		String filename = args[0];
		Path file = Paths.get(filename).toAbsolutePath();
		if (Files.exists(file)) {
			Path back = Paths.get(filename + ".backup").toAbsolutePath();
			System.out.println("File already exists. Backing up to " + back.toString());
			// REPLACE_EXISTING overwrites a backup left from an earlier run; the move happens
			// before ConfigFile.Instance, so the old file is no longer at the path when the
			// configuration is created.
			Files.move(file, back, StandardCopyOption.REPLACE_EXISTING);
		}

		ConfigFile cf = ConfigFile.Instance(filename);
		cf.Detect(System.out::println);

		boolean noPortsFound = true;
		List<LicenseServer> servers = cf.getServers();
		for (LicenseServer server: servers) {
			System.out.println("Host:\t" + server.getHost());
			for (Port port: server.getPorts()) {
				// The flag is cleared only inside the port loop, so servers without ports are
				// still printed but do not count as a find.
				noPortsFound = false;
				System.out.println(port.getType() + " port found :" + port.getPortNumber());
			}
		}

		if (noPortsFound)
		{
			System.out.println("No ports found");
		}

		if (args.length > 1)
		{
			String coreHost = args[1];
			System.out.println(String.format("Applying %s as Acme Core host", coreHost));
			cf.add(new Receiver(coreHost, String.valueOf(Receiver.defaultPort),false));
			cf.SaveToFile();
		}
	}
}
