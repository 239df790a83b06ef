/*
 * Holds one external command line with its key, schedule and execution options, and runs it
 * through Apache Commons Exec. execute splits the line on commandSeparator. A single part runs
 * directly; several parts go either to PromptExec as one batch or run in parallel on a private
 * ForkJoinPool, with their outputs concatenated. Each part gets its date placeholders filled and
 * is recorded for getLastExecuted, and an optional transformer then rewrites the output. Helpers
 * omitted from XML are created by readResolve, which every constructor also calls, so they exist
 * whether an instance was built in code or read from XML.
 */
package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.exec.ShutdownHookProcessDestroyer;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import project.lmsettings.CommandSettings;

public class Command {
	private static final Logger logger = Logger.getLogger(Command.class);

	/**
	 * Fallback timeout in seconds, used by getCommandTimeout whenever commandTimeout is zero or
	 * negative.
	 */
	public static final int COMMAND_TIMEOUT = 60; //seconds

	private static final String _dateTimeVariableFormat = "@date@format:%s@";
	private static final String _dateTimeVariableRegex = String.format(_dateTimeVariableFormat, "(.*?)");

	//================================================= config parameters =================================================

	private String format = "Raw";

	private COMMAND_KEY key=COMMAND_KEY.status;

	private String commandLine = "";

	private COMMAND_EXECUTION_TYPE type = COMMAND_EXECUTION_TYPE.ON_DEMAND;

	/**
	 * Seconds, as handleDateParams uses it; the default 55 gives a capture period of 110 seconds.
	 */
	private int timeInterval = 55;

	private boolean enabled = true;

	//================================================= settings from CommandSettings =================================================
	private boolean needPromptExec = false;
	/**
	 * String.split treats this as a regular expression, so a separator such as "|" would need
	 * escaping; ";" matches literally.
	 */
	private String commandSeparator = ";";
	private boolean suppressTimeoutErrorOutput = false;
	private boolean suppressExitCodeValidation = false;
	/**
	 * Zero or negative values make getCommandTimeout return COMMAND_TIMEOUT.
	 */
	private int commandTimeout = COMMAND_TIMEOUT;
	
	//================================================= control parameters =================================================
	private transient CommandResultTransformer resultTransformer;
	@XStreamOmitField
	private ForkJoinPool forkJoinPool;
	
	@XStreamOmitField
	private CommandOutputFilterFactory filterFactory;
	
	@XStreamOmitField
	private Queue<String> lastExecutedCommands;

	
	/**
	 * Required for xml parser.
	 */
	private Command() {
		// Creates the helper objects, which are not set by field initializers.
		readResolve();
	}

	public Command(final CommandSettings commandSettings, Port port) {
		// The command line comes from the port for these settings; overrideSettings then applies
		// the prompt, separator and suppression flags, and enabled is taken from the settings.
		this(commandSettings.getKey(), commandSettings.getType(), port.getCommandLine(commandSettings));
		overrideSettings(commandSettings);
		enabled = commandSettings.isEnabled();
		readResolve();
	}

	public Command(COMMAND_KEY key, COMMAND_EXECUTION_TYPE type, String commandLine) {
		this.key = key;
		this.type = type;
		this.commandLine = commandLine;
		readResolve();
	}

	/**
	 * Copies configuration fields only; readResolve then gives the copy its own pool, a
	 * pass-through filter and empty history, and no result transformer.
	 */
	public Command(Command original) {
		key = original.key;
		type = original.type;
		commandLine = original.commandLine;
		format = original.format;
		timeInterval = original.timeInterval;
		enabled = original.enabled;
		commandSeparator = original.commandSeparator;
		needPromptExec = original.needPromptExec;
		suppressExitCodeValidation = original.suppressExitCodeValidation;
		suppressTimeoutErrorOutput = original.suppressTimeoutErrorOutput;
		commandTimeout = original.commandTimeout;
		readResolve();
	}

	/**
	 * Each null check restores one helper that XML reading leaves unset; returning this keeps the
	 * same instance as the result.
	 */
	private Object readResolve() {
		if (lastExecutedCommands == null) {
			lastExecutedCommands = new ConcurrentLinkedQueue<>();
		}
		if (forkJoinPool == null) {
			forkJoinPool = new ForkJoinPool(10);
		}
		if (commandSeparator == null) {
			// a command of a file older than the separator setting
			commandSeparator = ";";
		}
		if (filterFactory == null) {
			filterFactory = new CommandOutputFilterFactory() {
				@Override
				public OutputStream wrap(OutputStream out) {
					return out;
				}
			};
		}
		return this;
	}

	/**
	 * Replaces every "{command_data}", e.g. "lmstat -f {command_data}" with "F1" gives "lmstat -f
	 * F1". The change is stored, so later calls find no placeholder left; null leaves the line as
	 * it is.
	 */
	public void handleCommandData(String commandData) {
		if (commandData != null) {
			String cmd = commandLine.replace("{command_data}", commandData);
			setCommandLine(cmd);
		}
	}

	public String getFormat() {
		return format;
	}
	
	public COMMAND_KEY getKey() {
		return key;
	}
	
	public String getCommandLine() {
		return commandLine;
	}
	
	public COMMAND_EXECUTION_TYPE getType() {
		return type;
	}	
	
	public int getTimeInterval() {
		return timeInterval;		
	}
	
	/**
	 * A transformer failure is rethrown wrapped, carrying the untransformed output; execution
	 * failures arrive from execute as unchecked CommandExecutionException.
	 */
	public String executeCommandLine(String workingDirectory, Charset charset) throws CommandExecutionException {
		logger.debug("executeCommandLine : " + commandLine);

		String output = execute(workingDirectory, charset);
		if (logger.isTraceEnabled()) {
			logger.trace(String.format("Command output is: %s ", output));
		}

		if (resultTransformer != null){
			try {
				output = resultTransformer.transform(output);
				if (logger.isTraceEnabled()) {
					logger.trace(String.format("Transformed output is: %s ", output));
				}
			} catch (Exception e) {
				logger.error("Command result transformation failed", e);
				throw new CommandExecutionException(e, output);
			}			
		}		
		
		return output;
	}

	private String execute(String workingDirectory, Charset charset) {
		// Clearing first makes getLastExecuted reflect only this run.
		lastExecutedCommands.clear();
		// "a;b;c" gives three parts. Trailing empty strings are dropped, so "a;" runs as one part;
		// an empty line gives [""] and returns "" through the blank check.
		String[] commandArray = commandLine.split(commandSeparator);
		if (commandArray.length == 1) {
			logger.debug("Execute as single command");
			final String cmd = commandArray[0];
			return runSingleCommand(workingDirectory, charset, cmd);
		} else if (needPromptExec) {
			logger.debug("Execute as prompt command");
			// runSingleCommand is not used on this path, so date substitution and recording happen
			// here for each part.
			for (int i = 0; i < commandArray.length; i++) {
				commandArray[i] = handleDateParams(commandArray[i]);
				lastExecutedCommands.add(commandArray[i]);
			}
			try {
				return new PromptExec().Run(commandArray, charset);
			} catch (Exception ex) {
				logger.error(String.format("Exception. error when execute command (by PromptExec). command: [%s]", commandLine), ex);
				// An existing CommandExecutionException is rethrown unchanged to keep its output;
				// anything else is wrapped with its message as output.
				if(ex instanceof CommandExecutionException){
					throw ex;
				}
				throw new CommandExecutionException(ex, ex.getMessage());
			}
		} else {
			logger.debug("Execute multiple command in parallel");
			try {
				// Running the stream inside this pool keeps it on the pool's threads.
				// exceptionToOutput turns a failing part into its output text, so one failure does
				// not abort the others. joining keeps the parts' order and adds nothing between
				// them.
				return  forkJoinPool.submit(() -> (Arrays.stream(commandArray).parallel()).map(cmd -> exceptionToOutput(() -> runSingleCommand(workingDirectory, charset, cmd))).collect(Collectors.joining())).get();
			} catch (InterruptedException e) {
				throw new CommandExecutionException(e, e.getMessage());
			} catch (ExecutionException e) {
				Throwable ex = e;
				// Unwraps nested CommandExecutionException causes so the innermost one, with its
				// own output, is rethrown.
				while (ex.getCause() instanceof CommandExecutionException){
					ex = ex.getCause();
				}
				if(ex instanceof CommandExecutionException){
					throw (CommandExecutionException)ex;
				}
				throw new CommandExecutionException(ex, ex.getMessage());
			}
		}
	}

	/**
	 * A CommandExecutionException yields the output it carries, any other exception its message.
	 */
	private String exceptionToOutput(Callable<String> command) {
		try {
			return command.call();
		} catch (Exception e) {
			if(e instanceof CommandExecutionException){
				return ((CommandExecutionException) e).getOutput();
			}
			return e.getMessage();
		}
	}

	private String runSingleCommand(String workingDirectory, Charset charset, String currentCommand) {
		// Blank parts, e.g. spaces between two separators, contribute an empty string and are not
		// recorded.
		if (StringUtils.isBlank(currentCommand)) {
			logger.warn("Command is blank");
			return "";
		}

		logger.debug("Handle command date parameter");
		StringBuilder output = new StringBuilder();
		currentCommand = handleDateParams(currentCommand);
		lastExecutedCommands.add(currentCommand);

		logger.debug("Setup Watchdog");
		// The watchdog takes milliseconds, so the default 60 seconds becomes 60000.
		ExecuteWatchdog watchDog = new ExecuteWatchdog(getCommandTimeout() * 1000);

		logger.debug("Setup IO streams");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteArrayOutputStream err = new ByteArrayOutputStream();

		// Only stdout passes through the filter; stderr is captured raw.
		OutputStream filteringOut = filterFactory.wrap(out);

		PumpStreamHandler streamHandler = new PumpStreamHandler(filteringOut, err);

		logger.debug("Setup shutdown hook");
		// run() in the finally block destroys any process still registered with this destroyer,
		// such as one that outlived the wait.
		ShutdownHookProcessDestroyer processDestroyer = new ShutdownHookProcessDestroyer();

		logger.debug("Setup command executor");
		DefaultExecutor executor = new DefaultExecutor();
		DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
		executor.setStreamHandler(streamHandler);
		executor.setWatchdog(watchDog);
		if (logger.isDebugEnabled()) {
			logger.debug("working directory of command is " + workingDirectory);
		}
		if (workingDirectory != null && !workingDirectory.equals("")) {
			executor.setWorkingDirectory(new File(workingDirectory));
		}
		executor.setProcessDestroyer(processDestroyer);

		int exitValue;
		try
		{
			logger.debug("Parse command line");
			CommandLine command = CommandLine.parse(currentCommand);

			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Executing command [%s]", currentCommand));
			}
			// Execution is asynchronous; waitFor then blocks for at most the timeout, and no
			// result afterwards is treated as a timeout.
			executor.execute(command, resultHandler);

			logger.debug("Wait for timeout");
			resultHandler.waitFor(getCommandTimeout() * 1000);

			if (resultHandler.hasResult()) {
				logger.debug("Handle results");
				exitValue = resultHandler.getExitValue();
				output.append(out.toString(charset.name()));
				// stderr is appended after stdout only on a nonzero exit.
				if (exitValue != 0) {
					output.append(err.toString(charset.name()));
				}
			} else {
				logger.debug("Timed out");
				throw new TimeoutException("Command execution timed out: " + commandLine);
			}
		}
    catch (Exception ex) {
    		logger.warn(ex.getMessage(), ex);
    		// Only a timeout's message can be held back, when suppressTimeoutErrorOutput is set;
    		// any other error's message is always added to the output carried by the thrown
    		// exception.
    		if (!(ex instanceof TimeoutException) || !suppressTimeoutErrorOutput) {
    			output.append(ex.getMessage());
    		}
    		throw new CommandExecutionException(ex, output.toString());
		}
		finally {
			logger.debug("Run process destroyer");
			processDestroyer.run();
		}

		// exitValue is always assigned here because the catch block always throws. With the
		// executor's default accepted exit value 0, any nonzero exit fails unless
		// suppressExitCodeValidation is set.
		if (executor.isFailure(exitValue) && !suppressExitCodeValidation)
		{
			String message =   String.format("Command execution failed: [%s] exitValue [%s] output:\n %s", currentCommand, exitValue, output);
			logger.error(message);
			throw new CommandExecutionException("Exit code: " + exitValue, output.toString());
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("Command execution succeed: [%s] exitValue: [%s]", currentCommand, exitValue));
		}
		return output.toString();
	}

	public void setResultTransformer(CommandResultTransformer resultTransformer) {
		this.resultTransformer = resultTransformer;
	}

	public void setFilterFactory(CommandOutputFilterFactory filterFactory) {
		if (filterFactory == null) {
			throw new NullPointerException();
		}
		this.filterFactory = filterFactory;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public void setCommandLine(String commandLine) {
		if (StringUtils.isNotBlank(this.commandLine)) {
			logger.debug(String.format("Command line update: %s -> %s", this.commandLine, commandLine));
		}
		this.commandLine = commandLine;
	}

	public void setType(COMMAND_EXECUTION_TYPE type) {
		this.type = type;
	}

	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Handles date parameters encapsulated by @ symbols in the command line.
	 * Each date parameter is replaced with a date formatted by the dateFormat given in the command line.
	 * The first parameter gets the current time minus twice the time interval, each following one
	 * is shifted forward by that period.
	 * The date parameter format must be: @date@format:"dateFormat"@
	 * For example : @date@format:MM/dd/yyyy@
	 */
	private String handleDateParams(String cmdLine) {
		String result = cmdLine;

		Pattern re = Pattern.compile(_dateTimeVariableRegex);
		Matcher datematch = re.matcher(cmdLine);

		StringBuffer s = new StringBuffer();
		boolean dateParamExists = false;
		// With timeInterval 55 the period is 110 s: the first placeholder gets now minus 110 s and
		// the second gets now. In main's sample, -from and -to therefore span the last 110
		// seconds.
		int capturePeriod = timeInterval * 2;
		LocalDateTime ldt = LocalDateTime.now().minusSeconds(capturePeriod);

		while (datematch.find()) {
			dateParamExists = true;
			String dateFormat = datematch.group(1);

			// A fresh formatter per match; an invalid pattern makes the SimpleDateFormat
			// constructor throw IllegalArgumentException.
			SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
			Date date = Date.from(ldt.atZone(ZoneId.systemDefault()).toInstant());
			ldt = ldt.plusSeconds(capturePeriod); //move on by one capture period for the next parameter
			String commandDateStr = formatter.format(date);
			datematch.appendReplacement(s, commandDateStr);
		}

		// Without any match the input string is returned unchanged.
		if (dateParamExists) {
			datematch.appendTail(s);
			result = s.toString();
		}

		return result;
	}

	private boolean sleep(long millis) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (Exception ex) {
			logger.debug("sleep error", ex);
			return false;
		}
	}

	public int getCommandTimeout() {
		// For example, 0 or -5 yields 60.
		return commandTimeout > 0 ? commandTimeout : COMMAND_TIMEOUT;
	}

	public void setCommandTimeout(int commandTimeout) {
		this.commandTimeout = commandTimeout;
	}

	public boolean isNeedPromptExec() {
		return needPromptExec;
	}

	/**
	 * Only a blank command line is rejected; the key and type are not checked.
	 */
	public void validate() throws InvalidCommandException {
		if (StringUtils.isBlank(commandLine)) {
			String message = "Command is not initialized for " + key;
			logger.error(message);
			throw new InvalidCommandException(message);
		}
	}

	@Override
	public String toString() {
		return key + ":" + commandLine;
	}
	
	/**
	 * Null settings change nothing. The separator is replaced only when the settings define one,
	 * and commandTimeout is left as it is.
	 */
	void overrideSettings(CommandSettings settings) {
		if (settings != null) {
			needPromptExec = settings.isNeedPromptExec();
			if (settings.hasCommandSeparator()) {
				commandSeparator = settings.getCommandSeparator();
			}			
			suppressTimeoutErrorOutput = settings.isSuppressTimeoutErrorOutput();
			suppressExitCodeValidation = settings.isSuppressExitCodeValidation();
		}
	}

	/**
	 * Runs date substitution on a sample prompt-style line; the returned string is not used.
	 */
	public static void main(String [] args){
		String cmd = "DSLicSrv -admin ;connect localhost 18550 -r ;showLog -from  @date@format:yyyy/MM/dd HH:mm:ss@ -to @date@format:yyyy/MM/dd HH:mm:ss@;disconnect ;quit";
		Command command = new Command(COMMAND_KEY.denial, COMMAND_EXECUTION_TYPE.PERIODIC, cmd);
		command.handleDateParams(cmd);
	}

	/**
	 * In parallel mode the queue holds the parts in the order their threads reached
	 * runSingleCommand, which can differ from their order in the line.
	 */
	public String getLastExecuted() {
		return String.join(commandSeparator, lastExecutedCommands);
	}
}
