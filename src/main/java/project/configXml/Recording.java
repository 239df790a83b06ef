/*
 * Holds recording settings: a duration in minutes, an output path and, per license-server host,
 * the set of chosen port numbers. The constructor fills that map from every server's ports;
 * receiver is transient, so it is not part of the serialized state.
 */
package project.configXml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Recording implements Serializable {
	private float recordingMinutes = 1;
	private String path = "";
	private Map<String,Set<String>> ports;		//maps between hosts and chosen ports
	private transient Receiver receiver;

	public Recording(ArrayList<LicenseServer> servers) {
		ports = new HashMap<>();
		for (LicenseServer server : servers) {
			// Port order is kept and repeated port numbers collapse; a later server with the same
			// host replaces the earlier set.
			LinkedHashSet<String> ports = new LinkedHashSet<>();
			this.ports.put(server.getHost(), ports);
			for (Port port : server.getPorts()) {
				ports.add(port.getPortNumber());
			}
		}
	}

	public long getRecordingMs(){
		// For example 1.5 minutes gives 90000 ms; the cast drops any fraction of a millisecond.
		return (long) (recordingMinutes * 60 * 1000);
	}

	public float getRecordingMinutes() {
		return recordingMinutes;
	}

	public String getPath() {
		return path;
	}

	public Map<String, Set<String>> getPorts() {
		return ports;
	}

	public Receiver getReceiver() {
		return receiver;
	}

	public void setRecordingMinutes(float recordingMinutes) {
		this.recordingMinutes = recordingMinutes;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPorts(Map<String, Set<String>> ports) {
		this.ports = ports;
	}

	public void setReceiver(Receiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public String toString() {
		return "Recording{" +
				"recordingMinutes=" + recordingMinutes +
				", path='" + path + '\'' +
				", ports=" + ports +
				", receiver=" + receiver +
				'}';
	}
}
