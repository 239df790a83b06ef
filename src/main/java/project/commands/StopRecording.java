/*
 * Serializable message with no fields; only its type carries meaning.
 */
package project.commands;

import java.io.Serializable;

public class StopRecording implements Serializable
{
	public StopRecording() {
	}
}
