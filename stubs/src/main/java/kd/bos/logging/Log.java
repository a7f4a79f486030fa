// Stand-in for the platform: logger interface.
package kd.bos.logging;

/**
 * Logger; "{}" in a format is filled with the next argument.
 */
public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(String message, Throwable t);

    void error(Throwable t);
}
