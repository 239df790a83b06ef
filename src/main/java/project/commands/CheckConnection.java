package project.commands;

import java.io.Serializable;

import project.configXml.Receiver;

/**
 * Check that receiver may be connected
 *
 */
public class CheckConnection implements Serializable
{
	public final Receiver data; 
	public CheckConnection(Receiver data)
	{
		this.data = data;
	}
}
