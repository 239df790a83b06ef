/*
 * Serializable message whose only content is one final Receiver.
 */
package project.commands;

import java.io.Serializable;

import project.configXml.Receiver;

public class CleanBuffer implements Serializable
{
	public final Receiver data;

	public CleanBuffer(Receiver data) {
		this.data = data;
	}
}
