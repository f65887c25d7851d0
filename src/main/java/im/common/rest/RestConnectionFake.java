/*
 * In-memory RestConnection holding a fixed URL and post body, for driving a RestHandler without a
 * network; sendResult transmits nothing and only wraps the result, so the RestResult a handler
 * returns is what the caller inspects.
 */
package im.common.rest;

import im.common.Result;

public final class RestConnectionFake implements RestConnection
{
    public static RestConnectionFake create(String url, String post)
    {
        return new RestConnectionFake(url, RestPost.create(post));
    }

    private final String _url;
    private final RestPost _post;

    private RestConnectionFake(String url, RestPost post)
    {
        _url = url;
        _post = post;
    }

    @Override
    public String url()
    {
        return _url;
    }

    @Override
    public RestPost post()
    {
        return _post;
    }

    @Override
    public RestResult sendResult(Result result)
    {
        return RestResult.create(result);
    }
}
