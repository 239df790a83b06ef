/*
 * Runs an external program, types further lines into its standard input and returns everything it
 * printed. Run splits each entry on spaces outside double quotes; the first entry becomes the
 * program and its arguments, and each later entry is written as one input line. A StreamParser
 * thread drains the merged stdout and stderr into a shared StringBuilder while input is written,
 * so a full output pipe does not stall the child.
 */
package project.configXml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class PromptExec {
	private static final Logger logger = Logger.getLogger(PromptExec.class);

	public String Run(String[] splitedCmds, Charset charset) throws CommandExecutionException {
		List<List<String>> cmds = new ArrayList<>();

		for(String s : splitedCmds) {
			// The lookahead splits only at a space followed by an even number of quotes, so a "b
			// c" d gives [a, "b c", d], with the quotes kept.
			String[] t = s.split(" (?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)"); // keep quoted string together
			cmds.add(Arrays.asList(t));
		}
		StringBuilder output = new StringBuilder();

		try {
			ProcessBuilder cmd = new ProcessBuilder(cmds.get(0));
			logger.debug("Running command : " + cmds.get(0));
			// Merging stderr into stdout lets one reader thread collect both.
			cmd.redirectErrorStream(true);
			Process process = cmd.start();
			StreamParser sp = new StreamParser(output, process.getInputStream(), charset);
			sp.start();
			OutputStream out = process.getOutputStream();
			for(int i=1; i < cmds.size(); i++) {
				logger.debug("Running prompt command : " + cmds.get(i));
				String c = StringUtils.join(cmds.get(i), " ") + "\n";
				out.write(c.getBytes(charset));
				out.flush();
			}
			// end of input lets a program that reads to the end finish
			out.close();
			process.waitFor();
			
			// Waits at most 60 seconds for the reader to reach end of stream.
			sp.join(60000);

			return sp.getOutput();
		} catch (final Exception ex) {
			output.append('\n').append(ex.getMessage());
			throw new CommandExecutionException(ex, output.toString());
		}
	}
	
	private class StreamParser extends Thread {
		private final BufferedReader reader;
		private final StringBuilder output;

		StreamParser(StringBuilder output, InputStream is, Charset charset) {
			this.reader = new BufferedReader(new InputStreamReader(is, charset));
			this.output = output;
		}
		

		@Override
		public void run() {
			try {
				String s;
				while ((s = reader.readLine()) != null) {
					output.append(s).append(System.lineSeparator());
				}
			} catch (IOException e) {
				output.append(e.getMessage());
				Logger.getLogger(PromptExec.class).error(e.getMessage(), e);
			}
		}

		public String getOutput() {
			return output.toString();
		}
	}

	
}
