/*
 * Holds the configuration of one license manager port on a license server: port number, license
 * file paths, log files, vendors and the commands run against it. The per-type settings come from
 * Registry by lmType and are loaded again lazily when missing, for example after XStream restores
 * a port without them. Commands are built from those settings, keeping only the ones whose
 * conditions this port meets, plus NET START/STOP commands when the service condition holds.
 * getCommandLine then fills each command template's {$key} placeholders from a parameter map built
 * from this port's fields. License path strings are split into single files or folders and
 * rejoined in a form that copes with Windows drive letters.
 */
package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.ConstructorUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import project.lmsettings.CommandSettings;
import project.lmsettings.Conditions;
import project.lmsettings.LicenseManagerSettings;
import project.lmsettings.LogSettings;
import project.lmsettings.Registry;

import tools.SystemTools;

public class Port {

    public static final String LMUTIL_OUTPUT_PORTS_SEPERATOR = "----------------------------------------------------------------------------";
    public static final int DefaultPortStatusInterval = 30;
    private static final Logger logger = Logger.getLogger(Port.class);

    private LicenseServer licenseServer;
    private String lmType;
    private String name = null;
    /**
     * Kept as text and parsed only by getPortAsNumber; the constructor swaps a null port for "0"
     * so that parsing still succeeds.
     */
    private String portNumber = "27000";
    /**
     * Stored as a charset name and resolved on every getCharset call, so an unknown name fails
     * only when the charset is used.
     */
    private String charset = Charset.defaultCharset().name();
    private String licenseFilePath = "";
    private String manualLicenseFilePath = "";
    /**
     * Picks which of the two fields above getLicenseFilePath reads and setLicenseFilePath writes;
     * the other field keeps its value.
     */
    private boolean isLicensePathManuallyConfigured = false;
    private boolean isWatchLicenseFile;
    private int intervalWatchLicenseFile = 300;
    private boolean isActive = true;
    private boolean sortingAllowed = false;
    private ArrayList<Command> commands = new ArrayList<>();
    private ArrayList<LogFile> logFiles = new ArrayList<>();
    private ArrayList<Vendor> vendors = new ArrayList<>();
    private ArrayList<String> assetOrder = new ArrayList<>();
    /**
     * Not serialized by XStream, so a restored port starts with null here and
     * getLicenseManagerSettings reloads it from Registry on first use.
     */
    @XStreamOmitField
    private LicenseManagerSettings licenseManagerSettings;
    public boolean isDemo = false;
    public Date demoExecutionTime = Calendar.getInstance().getTime();
    private String commandPath;    // that is server-specific configuration
    private boolean useService;
    private boolean cluster;
    private String clusterName;
    private Map<String, Integer> sehUtnLayout;  //layout for the sehSentinel locks

    private Port() {}

    /**
     * The settings are loaded first, and reloadAllCommands runs last so that the service flag,
     * port number and log file are set before commands are built from this port.
     */
    public Port(LicenseServer lm, String type, String licenseFile, String serviceName, String debugLogPath, String portNumber) {
        this.licenseServer = lm;
        this.lmType = type;
        this.licenseManagerSettings = Registry.loadSettings(lmType);
        this.licenseFilePath = licenseFile;
        this.name = serviceName;
        // A Windows service is used only when a non-blank service name is given and the host runs
        // Windows; otherwise useService keeps its default false.
        if (StringUtils.isNotBlank(serviceName) && SystemTools.isWindows()) {
            this.useService = true;
        }
        if (portNumber == null) {
            this.portNumber = "0";
        } else {
            this.portNumber = portNumber;
        }

        // A non-blank debug log path becomes this port's first log file, so getDebugLogPath later
        // returns it and fills the {$log_path} placeholder.
        if (StringUtils.isNotBlank(debugLogPath)) {
            logFiles.add(new LogFile(debugLogPath, this));
        }
        reloadAllCommands();
    }

    public void addCommand(Command cmd) {
        getCommands().add(cmd);
    }

    public void addLogFile(LogFile log) {
        getLogFiles().add(log);
    }

    public void addVendor(Vendor vendor) {
        getVendors().add(vendor);
    }

    //////////////////////////// Get Method Section /////////////////

    public ArrayList<LogFile> getLogFiles() {
        // Returns the live list, so changes made by callers change this port directly; the same
        // holds for getCommands and getVendors.
        return logFiles;
    }

    public ArrayList<Command> getCommands() {
        return commands;
    }

    public ArrayList<Vendor> getVendors() {
        return vendors;
    }

    public int getPortAsNumber() {
        // Throws NumberFormatException if the stored text is not an integer, for example an empty
        // string.
        return Integer.parseInt(this.portNumber);
    }

    //TODO better use getPortAsNumber
    @Deprecated
    public String getPortNumber() {
        return portNumber;
    }

    public Charset getCharset() {
        // Throws if the stored name is unknown or unsupported on this JVM.
        return Charset.forName(charset);
    }

    private LicenseManagerSettings getLicenseManagerSettings() {
        // Lazy load for ports restored without settings; if Registry knows no settings for lmType,
        // IllegalStateException is thrown instead of returning null.
        if (licenseManagerSettings == null) {
            licenseManagerSettings = Registry.loadSettings(lmType);
            if (licenseManagerSettings == null) {
                throw new IllegalStateException("No License Manager configuration found for " + lmType + " of broker.xml");
            }
        }
        return licenseManagerSettings;
    }

    public boolean isRereadWithRestart() {
        return getLicenseManagerSettings().isRereadWithRestart();
    }

    public boolean isCommandConfigured(COMMAND_KEY key) {
        return getLicenseManagerSettings().isCommandConfigured(key);
    }

    public Command getCommandByKey(COMMAND_KEY requestKey) {
        // Linear search returning the first command with the key, or null when none matches.
        for (Command command : commands) {
            if (command.getKey() == requestKey) {
                return command;
            }
        }
        return null;
    }

    public boolean hasCommand(COMMAND_KEY requestKey) {
        return getCommandByKey(requestKey) != null;
    }

    public Vendor getVendorByName(String vendortoFind) {
        Vendor returnVendor = null;
        // Matches the vendor name exactly and case-sensitively, unlike addVendorIfNotExist, which
        // ignores case; returns null when no vendor matches.
        for (Vendor vendor : vendors) {
            if (vendor.getVendor().equals(vendortoFind)) {
                returnVendor = vendor;
                break;
            }
        }
        return returnVendor;
    }

    public String getType() {
        return lmType;
    }

    public void setType(String lm) {
        // lm must not be null. Settings are reloaded only when the type really changes, and the
        // command list is left alone; reloadNewCommands(oldType) adds commands for keys the new
        // type makes configurable.
        if (!lm.equals(lmType)) {
            this.lmType = lm;
            licenseManagerSettings = Registry.loadSettings(lm);
        }
    }

    public boolean isFlexLM() {
        return Registry.isFlexLM(lmType);
    }

    public boolean isGeneric() {
        return Registry.isGeneric(lmType);
    }

    public String getDescription() {
        return name;
    }

    public void setDescription(String name) {
        this.name = name;
    }

    public void setPortNumber(String portNumber) {
        this.portNumber = portNumber;
    }

    public String getLicenseFilePath() {
        // While the manual flag is set, the manual path is returned; getDefaultLicenseFilePath
        // still gives the other one.
        return isLicensePathManuallyConfigured ? manualLicenseFilePath : licenseFilePath;
    }

    public void setLicenseFilePath(String commonLicenseFolder) {
        // Example: with the flag set, setLicenseFilePath("/lic") changes only
        // manualLicenseFilePath, and getDefaultLicenseFilePath keeps returning the earlier path.
        if (isLicensePathManuallyConfigured) {
            manualLicenseFilePath = commonLicenseFolder;
        } else {
            this.licenseFilePath = commonLicenseFolder;
        }
    }

    public String getDefaultLicenseFilePath() {
        return licenseFilePath;
    }

    public void reloadAllCommands() {
        // Clears the list first, so any command added by hand through addCommand is dropped and
        // rebuilt only if the settings define it.
        commands.clear();
        List<CommandSettings> commandsConfiguration = getLicenseManagerSettings().getCommands();
        loadCommandConfiguration(commandsConfiguration);
    }

    /**
     * Adds a command for each given command configuration whose conditions are met,
     * plus the Windows service commands if the service condition is met.
     *
     * @param commandsConfiguration the command configurations to load
     */
    protected void loadCommandConfiguration(List<CommandSettings> commandsConfiguration) {
        for (CommandSettings commandSettings : commandsConfiguration) {
            addNewCommandIfSupported(commandSettings);
        }

        // Service commands are appended after the configured ones; if a configured command has the
        // same key, both stay and getCommandByKey returns the configured one because it comes
        // first.
        if (Conditions.use_service.isMet(this)) {
            // A blank port name falls back to the service name from the license manager settings.
            String serviceName = StringUtils.isNotBlank(name) ? name : getLicenseManagerSettings().getServiceName();
            Map<COMMAND_KEY, Command> windowsServiceCommands = createWindowsServiceCommands(serviceName);
            commands.addAll(windowsServiceCommands.values());
        }
    }

    /**
     * Add a new command after checking the conditions
     *
     * @param commandSettings the settings of the command to add
     */
    private void addNewCommandIfSupported(CommandSettings commandSettings) {
        if (commandSettings.conditionsMet(this)) {
            Command command = createCommand(commandSettings);
            commands.add(command);
        }
    }

    private Command createCommand(CommandSettings commandSettings) {
        return new Command(commandSettings, this);
    }

    /**
     * Create windows command for "start","stop","reread"
     *
     * @param serviceName the name of the Windows service
     * @return the service commands by key
     */
    private Map<COMMAND_KEY, Command> createWindowsServiceCommands(String serviceName) {
        HashMap<COMMAND_KEY, Command> map = new HashMap<>();
        // The name is quoted so that a service name with spaces stays one argument, for example
        // NET START "My Service".
        String quotedService = "\"" + serviceName + "\"";

        String startCommand = "NET START " + quotedService;
        map.put(COMMAND_KEY.start, new Command(COMMAND_KEY.start, COMMAND_EXECUTION_TYPE.ON_DEMAND, startCommand));
        String stopCommand = "NET STOP " + quotedService;
        map.put(COMMAND_KEY.stop, new Command(COMMAND_KEY.stop, COMMAND_EXECUTION_TYPE.ON_DEMAND, stopCommand));
        // Reread is offered only when the type rereads by restarting, and it runs the stop command
        // and then the start command joined by ";".
        if (getLicenseManagerSettings().isRereadWithRestart()) {
            map.put(COMMAND_KEY.reread, new Command(COMMAND_KEY.reread, COMMAND_EXECUTION_TYPE.ON_DEMAND, stopCommand + ";" + startCommand));
        }
        return map;
    }

    public void reloadCommand(COMMAND_KEY cmdKey) {
        // Settings defined for the key take priority; the Windows service command is used only
        // when there are none.
        CommandSettings settings = getLicenseManagerSettings().getCommand(cmdKey, this);
        Command newCommand = null;
        if (settings != null) {
            newCommand = createCommand(settings);
        } else if (Conditions.use_service.isMet(this)) {
            Map<COMMAND_KEY, Command> windowsServiceCommands = createWindowsServiceCommands(StringUtils.isBlank(name) ? getLicenseManagerSettings().getServiceName() : name);
            newCommand = windowsServiceCommands.get(cmdKey);
        }
        // With no command for the key, any old one is removed; otherwise it replaces the old
        // command in place, or is appended if none had that key.
        if (newCommand == null) {
            remove(cmdKey);
        } else if (!update(cmdKey, newCommand)) {
            commands.add(newCommand);
        }
    }

    /**
     * Replaces only the first command with the key, keeping its position in the list, and returns
     * false if none matched.
     */
    private boolean update(COMMAND_KEY cmdKey, Command newCommand) {
        int i = 0;
        for (Command command : commands) {
            if (command.getKey() == cmdKey) {
                commands.set(i, newCommand);
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Removes the first match and returns right away, so the for-each iterator never moves on
     * after the list changed, which would throw ConcurrentModificationException.
     */
    private boolean remove(COMMAND_KEY cmdKey) {
        int i = 0;
        for (Command command : commands) {
            if (command.getKey() == cmdKey) {
                commands.remove(i);
                return true;
            }
            i++;
        }
        return false;
    }

    /**
     * Reloads only keys that the old type could not configure but the current one can; keys the
     * new type no longer supports are not removed here.
     */
    public void reloadNewCommands(String oldType) {
        for (COMMAND_KEY key : COMMAND_KEY.values()) {
            boolean supportedByOldType = Registry.isConfigurable(oldType, key);
            boolean supportedByNewType = Registry.isConfigurable(lmType, key);
            if (!supportedByOldType && supportedByNewType) {
                reloadCommand(key);
            }
        }
    }

    ////////////// Command Create section /////////////

    public Map<String, String> getCommandParameterMap() {
        // Values here may be null, for example cluster when no cluster name is set; getCommandLine
        // turns null into an empty string.
        HashMap<String, String> map = new HashMap<>();
        map.put("path", getCommandPath());
        map.put("host", this.licenseServer.getHost());
        map.put("port", this.portNumber);
        map.put("service", getLicenseManagerSettings().getServiceName());
        map.put("license_path", getLicenseFilePath());
        map.put("log_path", getDebugLogPath());
        map.put("cluster", getClusterName());
        Locale locale = Locale.getDefault();
        // Language and country joined with "_", for example "en_US" for an English US default
        // locale.
        map.put("locale", locale.getLanguage() + "_" + locale.getCountry());
        return map;
    }

    /**
     * Each {$key} in the template is replaced by the value for key. Example: "{$path}lmutil lmstat
     * -c {$port}@{$host}" with path "/opt/tools/", port "27000" and host "srv" becomes
     * "/opt/tools/lmutil lmstat -c 27000@srv". A placeholder with no entry in the map stays as it
     * is.
     */
    public String getCommandLine(CommandSettings commandSettings) {
        String commandLine = commandSettings.getCommandTemplate();
        Map<String, String> paramMap;
        // For LUM, the denial and data inquiry commands take their parameters from a transformer
        // loaded by class name rather than from the common map.
        if (Registry.isLUM(lmType) && commandSettings.anyOf(COMMAND_KEY.denial, COMMAND_KEY.data_inquiry)) {
            CommandParamTransformer paramTransformer = newInstance("project.configXml.detectSettings.Lum.LumSetting");
            paramMap = paramTransformer.transform(this);
        } else {
            paramMap = getCommandParameterMap();
        }
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            String value = entry.getValue();
            if (value == null) {
                value = "";
            }
            commandLine = commandLine.replace("{$" + entry.getKey() + "}", value);
        }
        return commandLine;
    }

    /**
     * @return the debug log file path from the all the log files or first log file else "" (empty string) if no log file is available.
     */
    String getDebugLogPath() {
        // A debug log wins; otherwise the first log file is used, and "" when there are none.
        Optional<LogFile> debug = logFiles.stream().filter(LogFile::isDebug).findFirst();
        if (debug.isPresent()) {
            return debug.get().getFilePath();
        }
        Optional<LogFile> other = logFiles.stream().findFirst();
        if (other.isPresent()) {
            return other.get().getFilePath();
        }
        return "";
    }

    ////////////////// Is Method Section //////////////

    public boolean isIsActive() {
        return this.isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    public String getServerName() {
        // With no license server set, a fixed placeholder text stands in for the host, and getId
        // uses it too.
        String server = "[Unknown Server]";
        if (this.licenseServer != null) {
            server = this.licenseServer.getHost();
        }
        return server;
    }

    void setLicenseServer(LicenseServer licenseServer) {
        this.licenseServer = licenseServer;
    }

    public void setUseService(boolean useService) {
        this.useService = useService;
    }

    public boolean getUseService() {
        return this.useService;
    }

    void removeLogFiles() {
        logFiles.clear();
    }

    public void updateCommandPath(String newPath) {
        // A null path is ignored; any other value is stored as given, not normalized, and all
        // commands are rebuilt so templates get the new {$path}.
        if (newPath != null) {
            this.commandPath = newPath;
            reloadAllCommands();
        }
    }

    public String getCommandPath() {
        return normalizeCommandPath(this.commandPath);
    }

    private String normalizeCommandPath(String commandPath) {
        // Only a null path falls back to the broker tools folder, and only if the settings ask for
        // it. A separator is added when missing, for example "/opt/flex" becomes "/opt/flex/" on
        // Unix, and null becomes "".
        String path = commandPath == null && getLicenseManagerSettings().isUseBrokerTools() ? ConfigFile.Instance().getTools().getAbsolutePath() : commandPath;
        if (!StringUtils.isBlank(path) && !path.endsWith(File.separator)) {
            path += File.separator;
        }
        return path == null ? "" : path;
    }

    public boolean getIsWatchLicense() {
        // Watching is reported only when it is switched on and the license manager type supports
        // license files at all.
        return isWatchLicenseFile && isLicenseFileSupported();
    }

    public int getWatchLicInterval() {
        return this.intervalWatchLicenseFile;
    }

    public void setIsWatchLicense(boolean selected) {
        this.isWatchLicenseFile = selected;
    }

    public void setWatchLicenseInterval(Integer value) {
        this.intervalWatchLicenseFile = value;
    }

    public List<File> getLicenseFiles() {
        ArrayList<File> fileList = new ArrayList<>();
        String licenseFile = getLicenseFilePath();
        // An empty path yields an empty list, and it is logged as an error only for types that use
        // license files and are not generic.
        if (licenseFile.isEmpty()) {
            if (getLicenseManagerSettings().isLicenseFileSupported() && !isGeneric()) {
                logger.error(String.format("license file is empty for server:%s port:%s. please configure.", licenseServer.getHost(), portNumber));
            }
            return fileList;
        }

        List<String> tmplicFileList = splitLicensePath(licenseFile);
        for (String file : tmplicFileList) {
            File licFileFolder = new File(file);
            // A directory adds every file the LicenseFileFilter accepts; a path that is neither a
            // folder nor an existing file is logged and skipped.
            if (licFileFolder.isDirectory()) {
                logger.debug("file [" + file + "] is a directory, try to add all files that match the folowing filter:");
                LicenseFileFilter filter = new LicenseFileFilter();
                logger.debug("LicenseFileFilter is [" + filter.toString() + "] ");
                fileList.addAll(Arrays.asList(licFileFolder.listFiles(filter)));
            } else if (licFileFolder.isFile() && licFileFolder.exists()) {
                fileList.add(licFileFolder);
                logger.debug("adding file [" + licFileFolder.getPath() + "] to filelist ");
            } else {
                logger.error(String.format("Could not find license file [%s]", licFileFolder.getPath()));
            }
        }
        return fileList;
    }

    public static List<String> splitLicensePath(String licenseFile) {
        // On Windows both ':' and ';' split the string, so drive letters come apart and are
        // rejoined below; elsewhere only ':' splits.
        String separator = SystemTools.isWindows() ? "[:;]" : ":";
        String[] potentialFiles = licenseFile.split(separator);
        String folder = "";
        ArrayList<String> tmplicFileList = new ArrayList<>();
        logger.debug(String.format("licenseFilePath [%s] was split to [%s] parts", licenseFile, potentialFiles.length));

        for (int fileIndex = 0; fileIndex < potentialFiles.length; fileIndex++) {
            String file = potentialFiles[fileIndex].trim();
            logger.debug(String.format("file name at index [%s] is [%s]", fileIndex, file));
            // file can be folder then filename or the fullpath with filename
            if (file.length() == 1 && fileIndex + 1 < potentialFiles.length) {       //partial folder path
                folder = file;
                file = potentialFiles[fileIndex + 1];
                if (file.startsWith(String.valueOf(File.separatorChar))) {
                    String filename = String.format("%s:%s", folder, file);
                    logger.debug("found (concatenated) license file named [" + filename + "]");
                    if (StringUtils.isNotBlank(filename)) {
                        tmplicFileList.add(filename);
                    }
                    fileIndex++; // ignore next potentialFiles entry since it is alrady processed
                } else {
                    // A single letter not followed by a rooted path is dropped, and the next part
                    // is handled as a normal entry in the next pass.
                    logger.warn("will not use [" + folder + "] since the following entry do not starts with separatorChar [" + File.separatorChar + "]");
                }
            } else if (StringUtils.isNotBlank(file)) {
                logger.debug("found license file\\folder named [" + file + "]");
                tmplicFileList.add(file);
            }
        }
        return tmplicFileList;
    }

    /**
     * Runs the status command and needs a command with key status to exist on this port.
     */
    public String rereadLicensePath() throws CommandExecutionException {
        String licPath = "";
        // Read the license path - send Status and find it!
        // example: license file(s) on \\fileserver\licenses\flexlm\node-locked.lic
        Command status = getCommandByKey(COMMAND_KEY.status);
        String statusOutput = status.executeCommandLine(null, getCharset());
        if (isLicenseFileSupported()) {
            Pattern licPattern = Pattern.compile("License file");
            Matcher licMatcher = licPattern.matcher(statusOutput);
            if (licMatcher.find()) {
                // Skips "(s) on " and then the next ':', so the path starts after the server
                // label. Example: "License file(s) on srv: C:\lic\a.lic\n" gives " C:\lic\a.lic",
                // which normalizePaths trims and rejoins to "C:\lic\a.lic" on Windows.
                int startIndex = licMatcher.end() + "(s) on ".length();
                startIndex = statusOutput.indexOf(":", startIndex) + 1;
                int endIndex = statusOutput.indexOf("\n", startIndex + 3); //+3 to start after possible ":" in the path like c:\
                licPath = statusOutput.substring(startIndex, endIndex);
                return normalizePaths(licPath);
            }
        }
        // Reached when no "License file" line is found or the type uses no license files; the
        // result is then "".
        return licPath.trim();
    }

    String normalizePaths(String licPath) {
        // Splits and rejoins with the platform path separator, so on Windows "C:\a.lic;;D:\b.lic"
        // becomes "C:\a.lic;D:\b.lic" and blank parts are dropped.
        List<String> strings = splitLicensePath(licPath);
        return String.join(File.pathSeparator, strings);
    }

    public boolean isIsLicensePathManuallyConfigured() {
        return isLicensePathManuallyConfigured;
    }

    public void setIsLicensePathManuallyConfigured(boolean isLicensePathManuallyConfigured) {
        this.isLicensePathManuallyConfigured = isLicensePathManuallyConfigured;
    }

    public boolean isCluster() {
        return cluster;
    }

    public void setIsCluster(boolean isCluser) {
        this.cluster = isCluser;
    }

    public String getClusterName() {
        return this.clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public List<String> getAssetOrder() {
        return assetOrder;
    }

    public void setAssetOrder(List<String> assetOrder) {
        // Stores a copy, so later changes to the caller's list do not affect this port.
        this.assetOrder = new ArrayList<String>(assetOrder);
    }

    public boolean isSortingAllowed() {
        return sortingAllowed;
    }

    public void setSortingAllowed(boolean sortingAllowed) {
        this.sortingAllowed = sortingAllowed;
    }

    @Override
    public String toString() {
        return "Port{" +
                "name='" + name + '\'' +
                ", portNumber='" + portNumber + '\'' +
                ", lmType=" + lmType +
                ", host=" + licenseServer.getHost() +
                '}';
    }

    public boolean isLicenseFileSupported() {
        return getLicenseManagerSettings().isLicenseFileSupported();
    }

    public boolean isLogTypeSupported(String type) {
        return getLicenseManagerSettings().isLogTypeSupported(type);
    }

    public List<LogSettings> getSupportedLogTypes() {
        return getLicenseManagerSettings().getLogTypes();
    }

    public String getLMType() {
        return getLicenseManagerSettings().getName();
    }

    public String getReceiverProtocolName() {
        return getLicenseManagerSettings().getReceiverProtocolName();
    }

    /**
     * The result type T is unchecked; a caller assigning it to the wrong type gets a
     * ClassCastException at its own assignment.
     */
    public <T> T createOnDemandCommand(Receiver responseReceiver, Element commandElement) {
        if (isFlexLM()) {
            return newInstance("licenseManagers.flexlm.FlexOnDemandCommand", responseReceiver, this, commandElement);
        }
        return newInstance("project.externalcommands.OnDemandCommand", responseReceiver, this, commandElement);
    }

    public <T> T getCommandResultParser() {
        if (isFlexLM()) {
            return newInstance("project.externalcommands.resultParsing.FlexCommandResultParser", this);
        }
        return newInstance("project.externalcommands.resultParsing.ConfigurableCommandResultParser", this);
    }

    /**
     * A blank name gives null. ConstructorUtils picks a constructor compatible with the argument
     * types; if none exists, the public no-argument constructor is used and the arguments are
     * dropped. Any other failure, such as an unknown class, is wrapped in a RuntimeException.
     */
    private <T> T newInstance(String className, Object... args) {
        if (StringUtils.isBlank(className)) {
            return null;
        }
        try {
            Class<T> clazz = (Class<T>) Class.forName(className);
            try {
                return ConstructorUtils.invokeConstructor(clazz, args);
            } catch (NoSuchMethodException e) {
                Constructor<T> constructor = clazz.getConstructor();
                return constructor.newInstance();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Class[] toElementTypes(Object[] args) {
        Class[] classes = new Class[args.length];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = args[i].getClass();
        }
        return classes;
    }

    public boolean hasResultTransformer() {
        return getLicenseManagerSettings().getResultTransformerClass() != null;
    }

    public boolean hasOutputFilter(COMMAND_KEY command) {
        // The settings must define the key here; a null from getCommand throws
        // NullPointerException.
        return getLicenseManagerSettings().getCommand(command, this).hasFilteringClass();
    }

    public CommandResultTransformer createResultTransformer() {
        // With no transformer class configured, newInstance returns null for the blank name.
        String className = getLicenseManagerSettings().getResultTransformerClass();
        return newInstance(className, this);
    }

    public List<Command> getConfigurableCommands() {
        // Keeps only the commands whose key the current type marks as configurable, in list order.
        ArrayList<Command> commands = new ArrayList<>();
        for (Command command : this.commands) {
            if (getLicenseManagerSettings().isCommandConfigured(command.getKey())) {
                commands.add(command);
            }
        }
        return commands;
    }

    public boolean isClusterSupported() {
        return getLicenseManagerSettings().hasClusterCommands();
    }

    public void setCommandPath(String commandPath) {
        // Unlike updateCommandPath, this stores the normalized path and does not rebuild the
        // commands; a null here is resolved to the tools folder or "" once, at this point.
        this.commandPath = normalizeCommandPath(commandPath);
    }

    public boolean hasServiceName() {
        return StringUtils.isNotBlank(this.name);
    }

    public String getDefaultServiceName() {
        return getLicenseManagerSettings().getServiceName();
    }

    public CommandSettings getCommandSettings(COMMAND_KEY commandKey) {
        return getLicenseManagerSettings().getCommand(commandKey, this);
    }

    public String getLogVendorPattern(String type) {
        return getLicenseManagerSettings().getLogVendorPattern(type);
    }

    public void addVendorIfNotExist(String newVendor) {
        for (Vendor vendor : vendors) {
            // The name comparison ignores case, so "ABC" is not added if "abc" already exists.
            if (vendor.getVendor().equalsIgnoreCase(newVendor)) {
                return;
            }
        }
        Vendor v = new Vendor();
        v.setVendor(newVendor);
        vendors.add(v);
    }

    public boolean isPeriodic(Command command) {
        // The settings must define the command's key, or settings.getType() throws
        // NullPointerException.
        CommandSettings settings = getLicenseManagerSettings().getCommand(command.getKey(), this);
        return COMMAND_EXECUTION_TYPE.PERIODIC.equals(settings.getType());
    }

    public boolean isSamePortNumber(Port port) {
        // Compares the stored text, so "027000" and "27000" count as different ports here.
        return Objects.equals(this.portNumber, port.portNumber);
    }

    public boolean hasVendors() {
        // Only the first vendor is checked; a list that starts with the default placeholder vendor
        // counts as having no vendors.
        return this.vendors != null && !this.vendors.isEmpty() && !Vendor.DEFAULT_NAME.equals(this.vendors.get(0).getVendor());
    }

    void normalizeLicensePaths() {
        // Rewrites both stored paths with the platform path separator and drops blank parts; null
        // paths stay null.
        this.licenseFilePath = normalizePathsIfNeeded(this.licenseFilePath);
        this.manualLicenseFilePath = normalizePathsIfNeeded(this.manualLicenseFilePath);
    }

    private String normalizePathsIfNeeded(String paths) {
        if (paths != null) {
            paths = normalizePaths(paths);
        }
        return paths;
    }

    public String getId() {
        // The port goes through parseInt, so "027000" on host "srv" gives "srv:27000".
        return getServerName() + ":" + getPortAsNumber();
    }

    public Map<String, Integer> getSehUtnLayout() {
        return sehUtnLayout;
    }

    public void mergeDefaultSettings() {
        // Existing commands keep their place in the list and only take over the current default
        // settings for their key.
        for (Command command : commands) {
            CommandSettings settings = getCommandSettings(command.getKey());
            command.overrideSettings(settings);
        }

        // Then adds commands for keys the settings define but the list lacks, as long as their
        // conditions are met.
        for (CommandSettings commandSettings : getLicenseManagerSettings().getCommands()) {
            if (!hasCommand(commandSettings.getKey())) {
                addNewCommandIfSupported(commandSettings);
            }
        }
    }
}
