/*
 * Builds Logger wrappers around java.util.logging loggers looked up by name.
 */
package im.common.logs;

public final class Log
{
    public static Logger loggerFor(String name)
    {
        return Logger.create(java.util.logging.Logger.getLogger(name));
    }

    private Log()
    {
    }
}
