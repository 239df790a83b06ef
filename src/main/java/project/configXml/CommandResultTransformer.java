/*
 * Turns a command's text output into another string, or throws.
 */
package project.configXml;

public interface CommandResultTransformer {
    String transform(String output) throws Exception;
}
