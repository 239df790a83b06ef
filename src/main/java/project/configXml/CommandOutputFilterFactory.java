/*
 * Gives, for an output stream, another stream to write to in its place.
 */
package project.configXml;

import java.io.OutputStream;

public interface CommandOutputFilterFactory {
    OutputStream wrap(OutputStream out);
}
