/*
 * The two modes a Command can run in; Command itself defaults to ON_DEMAND.
 */
package project.configXml;

public enum COMMAND_EXECUTION_TYPE {
	PERIODIC,
	ON_DEMAND
}
