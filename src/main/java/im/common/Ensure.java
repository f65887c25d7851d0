/*
 * Returns its argument unchanged, throwing NullPointerException when it is null.
 */
package im.common;

import java.util.Objects;

public final class Ensure
{
    public static <T> T notNull(T value)
    {
        return Objects.requireNonNull(value);
    }

    private Ensure()
    {
    }
}
