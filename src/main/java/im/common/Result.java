/*
 * Outcome value built only through success; every instance prints as "success".
 */
package im.common;

public final class Result
{
    public static Result success()
    {
        return new Result();
    }

    private Result()
    {
    }

    @Override
    public String toString()
    {
        return "success";
    }
}
