/*
 * Rewrites a configuration XML file in place for the newer layout. upgrade parses the file,
 * reworks every port element under every server element, keeps only the LogLevel-suffixed children
 * of the first advanceSetting element, then writes the tree back indented and without an XML
 * declaration. The parsed Document is held in a field that moveNodeValue uses to create elements,
 * and upgrade refuses to run twice, so each instance serves one file. A missing file is left
 * alone.
 */
package project.configXml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import project.lmsettings.Registry;

/**
 * This class upgrades configuration to 3.4
 */
public class UpgradeTo_3_4 {
	private static final Logger log = Logger.getLogger(UpgradeTo_3_4.class);
	/**
	 * Order matters: updatePort turns only the first of these found in a port's setting into
	 * commandPath.
	 */
	static final String[] pathNames = new String[]{"BetaLMCommandPath", "lmutilPath", "cmuPath", "DSLicSrvPath", "licFindLicensesUtilPath", "lstcQRunPath",
			"licman20_applPath", "lmxendutilPath", "i4bltPath", "MonitorLmPath", "olixtoolPath", "RlmUtilPath", "RmsLsmonPath", "utnmPath",
			"SPLMPath", "selicUtilPath"
	};
	/**
	 * Commands with these keys are removed for every lm type; other keys are checked against
	 * Registry per type.
	 */
	static final Set<String> notConfigurableCommands = Collections.unmodifiableSet(new HashSet<String>() {{
		add("save_option_file");
		add("reset_license_file");
		add("fetch_file");
		add("remove_few_licenses");
		add("upload_license_file");
		add("upload_license_file_reread");
		add("upload_license_file_restart");
		add("custom");
		add("unknown");
	}});
	private Document document;

	/**
	 * Servers are reworked before advanced settings, and normalize merges adjacent text nodes
	 * before the tree replaces the file's contents.
	 */
	void upgrade(String brokerXmlPath) throws IOException, SAXException, ParserConfigurationException, TransformerException {
		if (document != null)
			throw new IllegalStateException("Object was already used. A new instance is needed");
		File file = new File(brokerXmlPath);
		if (!file.exists()) {
			return;
		}
		this.document = parseConfig(file);
		updateServerNodes(document);
		updateAdvancedSettings(document);
		document.normalize();
		saveUpdatedDOM(file, document);
	}

	private void saveUpdatedDOM(File file, Document document) throws IOException, TransformerException {
		TransformerFactory tFactory = TransformerFactory.newInstance();
		Transformer transformer = tFactory.newTransformer();
		DOMSource source = new DOMSource(document);
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(source, new StreamResult(out));
		}
	}

	private void updateAdvancedSettings(Document document) {
		NodeList advanceSettings = document.getElementsByTagName("advanceSetting");
		// Only the first advanceSetting element is trimmed.
		if (advanceSettings.getLength() > 0) {
			Node advanceSetting = advanceSettings.item(0);
			NodeList childNodes = advanceSetting.getChildNodes();
			for (int i = 0; i < childNodes.getLength(); i++) {
				Node node = childNodes.item(i);
				if (node instanceof Element) {
					Element setting = (Element) node;
					// For example a child named fileLogLevel is kept and any other element child
					// is removed.
					if (!setting.getNodeName().endsWith("LogLevel")) {
						advanceSetting.removeChild(setting);
						i--; // the child list is live, so the next node moved into this index
					}
				}
			}
		}
	}

	private void updateServerNodes(Document document) {
		// getElementsByTagName matches descendants at any depth in document order.
		NodeList servers = document.getElementsByTagName("server");
		for (int i = 0; i < servers.getLength(); i++) {
			Node server = servers.item(i);
			updateServer((Element) server);
		}

	}

	private Document parseConfig(File file) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
		// These three features stop the parser from loading external entities or an external DTD,
		// so only the file itself is read.
		domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = domFactory.newDocumentBuilder();
		return builder.parse(file);
	}

	private void updateServer(Element server) {
		NodeList ports = server.getElementsByTagName("port");
		for (int i = 0; i < ports.getLength(); i++) {
			Node port = ports.item(i);
			updatePort((Element) port);
		}
	}

	/**
	 * Moves values out of the port's first setting element: useService stays useService,
	 * serviceName becomes description, IsCluster becomes cluster and ClusterName becomes
	 * clusterName, each appended as a new child of the port, after which setting is removed.
	 */
	private void updatePort(Element port) {
		NodeList settings = port.getElementsByTagName("setting");
		if (settings.getLength() > 0) {
			Element setting = (Element) settings.item(0);
			moveNodeValue(setting, "useService", port, "useService");
			moveNodeValue(setting, "serviceName", port, "description");
			moveNodeValue(setting, "IsCluster", port, "cluster");
			moveNodeValue(setting, "ClusterName", port, "clusterName");
			// Only the first path name present is copied, and its value is cut down to the folder
			// that holds the tool.
			for (String path : pathNames) {
				Element newElement = moveNodeValue(setting, path, port, "commandPath");
				if (newElement != null) {
					convertCommandFilePathToDirectory(newElement);
					break;
				}
			}
			port.removeChild(setting);
		}
		// These three steps run whether or not a setting element existed.
		updateGenericType(port);
		updateOptionsFileBackupPath(port);
		removeNotConfigurableCommands(port);
	}

	private void removeNotConfigurableCommands(Element port) {
		// Requires an lmType element under the port; its text is the type passed to Registry.
		Node typeNode = port.getElementsByTagName("lmType").item(0);
		String portType = typeNode.getTextContent();

		Element commands = (Element) port.getElementsByTagName("commands").item(0);
		if (commands != null) {
			NodeList commandList = commands.getElementsByTagName("command");

			// Matches are collected and removed after the loop because commandList is live, and
			// removing inside it would shift the remaining indices.
			List<Element> toRemove = new ArrayList<>();
			for (int i = 0; i < commandList.getLength(); i++) {
				Element command = (Element) commandList.item(i);
				Element key = (Element) command.getElementsByTagName("key").item(0);
				if (key != null) {
					String commandType = key.getTextContent();
					if (isNotConfigurable(commandType)) {
						toRemove.add(command);
					} else {
						try {
							// valueOf throws IllegalArgumentException for a key with no matching
							// constant; such a command is logged and kept.
							COMMAND_KEY command_key = COMMAND_KEY.valueOf(commandType);
							if (!Registry.isConfigurable(portType, command_key)) {
								toRemove.add(command);
							}
						} catch (IllegalArgumentException e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}
			for (Element element : toRemove) {
				commands.removeChild(element);
			}
		}
	}

	private boolean isNotConfigurable(String commandType) {
		return notConfigurableCommands.contains(commandType);
	}

	private void updateOptionsFileBackupPath(Element port) {
		Element vendors = (Element) port.getElementsByTagName("vendors").item(0);
		if (vendors != null) {
			Element vendor = (Element) vendors.getElementsByTagName("vendor").item(0);
			if (vendor != null) {
				Element optionFile = (Element) vendor.getElementsByTagName("optionFile").item(0);
				if (optionFile != null) {
					Element backupFolderPath = (Element) optionFile.getElementsByTagName("backupFolderPath").item(0);
					if (backupFolderPath != null) {
						String backupPath = backupFolderPath.getTextContent();
						// Only the first vendor's first optionFile is looked at; the value
						// optionFileBackup or a blank path is replaced by the new default folder.
						if ("optionFileBackup".equals(backupPath) || StringUtils.isBlank(backupPath)) {
							backupFolderPath.setTextContent("OpenLM Backup/Options Files");
						}
					}
				}
			}
		}
	}

	private void updateGenericType(Element port) {
		Element typeElement = (Element) port.getElementsByTagName("lmType").item(0);
		// Replaces only the exact underscore form of the generic type name with its spaced form;
		// any other type is untouched.
		if ("OpenLM_Generic".equals(typeElement.getTextContent())) {
			typeElement.setTextContent("OpenLM Generic");
		}
	}

	private void convertCommandFilePathToDirectory(Element newElement) {
		String utilPath = newElement.getTextContent();
		if (StringUtils.isNotBlank(utilPath)) {
			// For example C:\tools\lmutil.exe becomes C:\tools; a blank value is left as it is.
			newElement.setTextContent(new File(utilPath).getParent());
		}
	}

	/**
	 * Copies the text of the first descendant of setting named settingTagName into a new
	 * portTagName element appended to port and returns it, or returns null when no such descendant
	 * exists; the source element is not removed here. Needs the document field set by upgrade.
	 */
	private Element moveNodeValue(Element setting, String settingTagName, Element port, String portTagName) {
		NodeList elements = setting.getElementsByTagName(settingTagName);
		if (elements.getLength() > 0) {
			Element element = (Element) elements.item(0);
			Element newElement = document.createElement(portTagName);
			newElement.setTextContent(element.getTextContent());
			port.appendChild(newElement);
			return newElement;
		}
		return null;
	}

	public static void main(String[] args) throws Exception {
		new UpgradeTo_3_4().upgrade("D:\\Program Files (x86)\\OpenLM\\OpenLM Broker\\broker.xml1");
	}
}
