/*
 * One incoming REST request: its URL, posted body, and a way to send back a result.
 */
package im.common.rest;

import im.common.Result;

public interface RestConnection
{
    String url();

    RestPost post();

    RestResult sendResult(Result result);
}
