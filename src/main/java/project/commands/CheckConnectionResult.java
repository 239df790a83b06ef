/*
 * Serializable reply that pairs the checked Receiver with a FAIL or SUCCESS outcome and a
 * free-text message, all final.
 */
package project.commands;

import java.io.Serializable;

import project.configXml.Receiver;

public class CheckConnectionResult implements Serializable
{
	public enum Result{
		FAIL,
		SUCCESS
	}
	public final Receiver data;
	public final Result result;
	public final String text;


	public CheckConnectionResult(Receiver data, Result result, String text) {
		this.data = data;
		this.result = result;
		this.text = text;
	}
}
