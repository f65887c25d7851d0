/*
 * Immutable holder of the Result a handler sent, returned by sendResult and handle.
 */
package im.common.rest;

import im.common.Result;

public final class RestResult
{
    public static RestResult create(Result result)
    {
        return new RestResult(result);
    }

    public final Result result;

    private RestResult(Result result)
    {
        this.result = result;
    }
}
