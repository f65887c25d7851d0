/*
 * Wraps a raw request body and decodes it as form-encoded JSON: the prefix is stripped first, then
 * the rest is URL-decoded as UTF-8 and Gson maps it onto the requested class. Because stripping
 * comes before decoding, the prefix is matched against the encoded text, e.g. body
 * "payload=%7B%7D" with prefix "payload=" yields "{}".
 */
package im.common.rest;

import im.common.StringEx;
import im.common.json.Json;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class RestPost
{
    public static RestPost create(String body)
    {
        return new RestPost(body);
    }

    private final String _body;

    private RestPost(String body)
    {
        _body = body;
    }

    // The body is application/x-www-form-urlencoded: the prefix, then the URL-encoded JSON.
    public <T> T decodeJson(String prefix, Class<T> type)
    {
        return Json.decode(URLDecoder.decode(StringEx.removePrefix(_body, prefix), StandardCharsets.UTF_8), type);
    }

    @Override
    public String toString()
    {
        return _body;
    }
}
