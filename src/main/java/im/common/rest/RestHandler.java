/*
 * Processes one REST connection and returns a RestResult.
 */
package im.common.rest;

public interface RestHandler
{
    RestResult handle(RestConnection connection);
}
