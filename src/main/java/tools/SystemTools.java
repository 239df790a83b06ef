/*
 * Reports whether the JVM's os.name property begins with Windows.
 */
package tools;

public class SystemTools {
    public static boolean isWindows() {
        return System.getProperty("os.name").startsWith("Windows");
    }
}
