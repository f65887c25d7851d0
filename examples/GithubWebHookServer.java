// An example host for GithubWebHookCommand, not part of the app: a JDK HTTP server on 127.0.0.1 that
// hands each POST to /notify to the command and prints one line a notified commit.
// Run: java -cp "target/classes:<maven classpath>" examples/GithubWebHookServer.java PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import im.apps.cycles.ui.GithubWebHookCommand;
import im.common.Result;
import im.common.rest.RestConnection;
import im.common.rest.RestHandler;
import im.common.rest.RestPost;
import im.common.rest.RestResult;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class GithubWebHookServer
{
    public static void main(String[] args) throws IOException
    {
        RestHandler command = GithubWebHookCommand.create(
            (repositoryUrl, branch, headCommitRef) -> System.out.println(headCommitRef + " " + branch + " " + repositoryUrl.fetchUrl));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // The JDK server matches contexts by path prefix, so /notify/anything also reaches this
        // handler.
        server.createContext("/notify", exchange -> serve(command, exchange));
        server.start();
    }

    private static void serve(RestHandler handler, HttpExchange exchange) throws IOException
    {
        // try-with-resources closes the exchange on every exit, including the 405 return and the
        // 500 path.
        try (exchange)
        {
            if (!"POST".equals(exchange.getRequestMethod()))
            {
                // A length of -1 tells the server no response body follows.
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            // The whole body is read as UTF-8 first, so RestPost keeps the raw form-encoded text
            // for the handler to decode.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try
            {
                handler.handle(connection(exchange, RestPost.create(body)));
            }
            catch (RuntimeException e)
            {
                // Any RuntimeException from the handler, including UncheckedIOException raised in
                // sendResult, turns into a bodiless 500.
                exchange.sendResponseHeaders(500, -1);
            }
        }
    }

    private static RestConnection connection(HttpExchange exchange, RestPost post)
    {
        // Adapts the exchange to RestConnection so the handler sees only url, post and sendResult.
        return new RestConnection()
        {
            @Override
            public String url()
            {
                // Only the path is returned; any query string is dropped.
                return exchange.getRequestURI().getPath();
            }

            @Override
            public RestPost post()
            {
                return post;
            }

            @Override
            public RestResult sendResult(Result result)
            {
                byte[] bytes = result.toString().getBytes(StandardCharsets.UTF_8);
                try
                {
                    // The length is the encoded byte count, so a "success" result sends exactly 7
                    // bytes.
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                catch (IOException e)
                {
                    // Wrapped because sendResult declares no checked exceptions.
                    throw new UncheckedIOException(e);
                }
                return RestResult.create(result);
            }
        };
    }
}
