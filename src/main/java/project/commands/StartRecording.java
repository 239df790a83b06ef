/*
 * Serializable message holding a Recording configuration, reachable through the public final field
 * or getConfig.
 */
package project.commands;

import java.io.Serializable;

import project.configXml.Recording;

public class StartRecording implements Serializable
{
	public final Recording config;

	public StartRecording(Recording config) {
		this.config = config;
	}

	public Recording getConfig() {
		return config;
	}
}
