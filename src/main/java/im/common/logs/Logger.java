/*
 * Thin wrapper over a java.util.logging logger that writes info messages and SEVERE errors with
 * their throwable; instances are built through the package-private create, which Log.loggerFor
 * calls.
 */
package im.common.logs;

import java.util.logging.Level;

public final class Logger
{
    static Logger create(java.util.logging.Logger logger)
    {
        return new Logger(logger);
    }

    private final java.util.logging.Logger _logger;

    private Logger(java.util.logging.Logger logger)
    {
        _logger = logger;
    }

    public void info(String message)
    {
        _logger.info(message);
    }

    public void error(Throwable t, String message)
    {
        _logger.log(Level.SEVERE, message, t);
    }
}
