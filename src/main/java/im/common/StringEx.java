/*
 * Strips a leading prefix if present, e.g. ("payload=x", "payload=") gives "x".
 */
package im.common;

public final class StringEx
{
    public static String removePrefix(String s, String prefix)
    {
        return s.startsWith(prefix) ? s.substring(prefix.length()) : s;
    }

    private StringEx()
    {
    }
}
