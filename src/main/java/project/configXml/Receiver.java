/*
 * Holds the settings for one destination server, stored with XStream and Java serialization. Host,
 * port and ssl are kept in step with receiverUrl: setReceiverUrl(String) and the no-argument
 * constructor parse them out of the URL, while the three-argument forms build the URL from them.
 * Buffering, compression and timeout are plain values with defaults, and getEntryId and getUILink
 * derive text from host, port and ssl.
 */
package project.configXml;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class Receiver implements Serializable {
	public static final String DEFAULT_URL = "http://localhost:7016/OpenLMServer";
	public static final int defaultPort = 7016;
	public static final int DEFAULT_MESSAGE_PER_BUFFER = 1000;
	/**
	 * Default for maxBufferFileSizeKB, so it is in kilobytes.
	 */
	public static final int DEFAULT_BUFFER_FILE_SIZE = 3072;
	/**
	 * Relevant only for SAAS
	 */
	private SaasSettings saas;
	private String receiverUrl = DEFAULT_URL;
	private int sendingTimeOut = 45;
	private boolean isActive = true;
	private String port = String.valueOf(defaultPort);
	private String host;
	private boolean ssl;
	private boolean activateBuffering = true;
	private int maxNumberOfMessagesInBuffer = DEFAULT_MESSAGE_PER_BUFFER;
	private int maxBufferFileSizeKB = DEFAULT_BUFFER_FILE_SIZE;
	private boolean compressed = true;
	private String entryId;
	/**
	 * Skipped by XStream and by Java serialization, so a deserialized receiver reads false until
	 * setTestNeeded is called.
	 */
	@XStreamOmitField
	private transient boolean testHost = false;


	/**
	 * this() runs first so host and port come from DEFAULT_URL; saas stays null unless the flag is
	 * true.
	 */
	public Receiver(boolean saas) {
		this();
		if (saas){
			this.saas = new SaasSettings();
		}
	}

	public Receiver() {
		port = ""+defaultPort;
		// host is still null here, so with the default URL parseUrl sets host localhost, port 7016
		// and ssl false, replacing the port set above.
		if( (host == null || host.isEmpty()) && receiverUrl != null && !receiverUrl.isEmpty() ){
			try {
				parseUrl(receiverUrl);
			} catch (MalformedURLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Does not call this(), so receiverUrl is built here and saas stays null.
	 */
	public Receiver(String serverName, String portValue, boolean ssl) {
		setReceiverUrl(serverName, portValue, ssl);
	}

	public String getReceiverUrl() {
		return receiverUrl;
	}

	public void setReceiverUrl(String url) {
		this.receiverUrl = url;
		//handle host & port
		try {
			// A malformed URL still replaces receiverUrl, but host, port and ssl keep their old
			// values and the exception is only printed.
			new URL(url);
			parseUrl(this.receiverUrl);
		} catch (MalformedURLException ex) {
			ex.printStackTrace();
		}
	}

	public void setSendingTimeOut(int sendingTimeOut) {
		this.sendingTimeOut = sendingTimeOut;
	}

	public int getSendingTimeOut() {
		return sendingTimeOut;
	}

	public void setReceiverUrl(String serverName, String portValue, boolean ssl) {
		this.receiverUrl = (ssl ? "https" : "http") + "://" + serverName + ":" + portValue + "/OpenLMServer";
		this.port = portValue;
		this.host = serverName;
		this.ssl = ssl;
	}

	public boolean isActive() {
		return isActive;
	}

	public void setActive(boolean selected) {
		this.isActive = selected;
	}

	public boolean isSsl() {
		return ssl;
	}

	public static Receiver defaultReceiver() {
		return new Receiver();
	}

	public String getHostPortString(){
		return host.concat("_").concat(port);
	}

	public SaasSettings getSaas() {
		return saas;
	}

	public void setTestNeeded(boolean test) {	//after deserialization, test reachability to this server
		this.testHost = test;
	}

	public boolean isToBeTested(){
		return testHost;
	}

	private void parseUrl(String url) throws MalformedURLException {
		URL urlObj = new URL(url);
		host = urlObj.getHost();
		// A URL that names no port has its scheme's default port.
		port = String.valueOf(urlObj.getPort() != -1 ? urlObj.getPort() : urlObj.getDefaultPort());
		// ssl is true only for the https scheme; for example an https URL to host srv with no port
		// gives host srv and port 443.
		ssl = "https".equalsIgnoreCase(urlObj.getProtocol());
		}

	public boolean isActivateBuffering() {
		return activateBuffering;
	}

	public void setActivateBuffering(boolean activateBuffering) {
		this.activateBuffering = activateBuffering;
	}

	public int getMaxNumberOfMessagesInBuffer() {
		return maxNumberOfMessagesInBuffer;
	}

	public void setMaxNumberOfMessagesInBuffer(int maxNumberOfMessagesInBuffer) {
		this.maxNumberOfMessagesInBuffer = maxNumberOfMessagesInBuffer;
	}

	public int getMaxBufferFileSizeKB() {
		return maxBufferFileSizeKB;
	}

	public void setMaxBufferFileSizeKB(int maxBufferFileSizeKB) {
		this.maxBufferFileSizeKB = maxBufferFileSizeKB;
	}

	public boolean isCompressed() {
		return compressed;
	}

	public void setCompressed(boolean compressed) {
		this.compressed = compressed;
	}

	public void setEntryId(String entryId) {
		this.entryId = entryId;
	}

	public String getEntryId() {
		if (entryId == null) { //has to have some id, if null set to default receiver name - host_port
			// Computed once and cached, so later host or port changes do not alter an id already
			// returned.
			entryId = getHostPortString();
		}
		return entryId;
	}

	public String getUILink() {
		String uriScheme = (ssl ? "https" : "http");
		return uriScheme + "://" + host + ":" + "7019" + "/EasyAdmin2";
	}

	@Override
	public String toString() {
		return "Receiver{" +
				"saas=" + saas +
				", receiverUrl='" + receiverUrl + '\'' +
				", port='" + port + '\'' +
				", host='" + host + '\'' +
				", ssl=" + ssl +
				", entryId='" + entryId + '\'' +
				'}';
	}
	
}
