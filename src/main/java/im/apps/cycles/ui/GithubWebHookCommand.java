/*
 * Receives a GitHub push webhook over REST and decodes the form field named payload into a small
 * JSON model. It then passes the repository URL, branch and head commit id to a
 * RepositoryNotificationHandler. handle is the only entry point: it logs the request, parses the
 * body, stops on an unparseable body through Ensure.notNull, notifies only when a head commit is
 * present, and replies with a success result. Instances are built through create, and the nested
 * Tests class drives parsing, ref handling and failure paths through a fake connection.
 */
package im.apps.cycles.ui;

import im.apps.cycles.business.RepositoryNotificationHandler;
import im.common.Ensure;
import im.common.Result;
import im.common.StringEx;
import im.common.git.RepositoryLocation;
import im.common.json.Json;
import im.common.logs.Log;
import im.common.logs.Logger;
import im.common.rest.RestConnection;
import im.common.rest.RestConnectionFake;
import im.common.rest.RestHandler;
import im.common.rest.RestResult;
import im.common.testing.TestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class GithubWebHookCommand implements RestHandler
{
    /**
     * Models only the three push fields the command reads; the tests show decoding still succeeds
     * when the webhook JSON also carries commits, pusher, before and other keys.
     */
    private static class PostData
    {
        public static class Commit { public String id = ""; }
        public static class Repository { public String url = ""; }

        /**
         * Full ref such as refs/heads/sam; handle strips the refs/heads/ prefix before notifying.
         */
        public String ref;
        /**
         * Null when the push carries no head commit, as in the branch-deletion payload in the
         * tests; handle then skips the notification.
         */
        public Commit head_commit;
        public Repository repository;

        private PostData(String ref, Commit head_commit, Repository repository)
        {
            this.ref = ref;
            this.head_commit = head_commit;
            this.repository = repository;
        }

        /**
         * Guards head_commit against null so the deletion case still logs, printing commit null.
         */
        @Override
        public String toString()
        {
            return "PostData {url " + repository.url + ", ref " + ref + ", commit " + (head_commit == null ? null : head_commit.id) + "}";
        }
    }

    public static class Tests extends TestBase
    {
        /**
         * Sample push for branch refs/heads/sam; the tests read ref, head_commit.id and
         * repository.url from it, and every other key is extra data the decoder must tolerate.
         */
        private final String payload =
"{\r\n" +
"   \"ref\":\"refs/heads/sam\",\r\n" +
"   \"after\":\"7fa80a2387f64469d8c44640fa8704d460436800\",\r\n" +
"   \"before\":\"3f0a7c7f78b0209415d88daaedb9cb002a2a4a03\",\r\n" +
"   \"created\":false,\r\n" +
"   \"deleted\":false,\r\n" +
"   \"forced\":false,\r\n" +
"   \"compare\":\"https://github.com/ExampleOrg/java/compare/3f0a7c7f78b0...7fa80a2387f6\",\r\n" +
"   \"commits\":[\r\n" +
"      {\r\n" +
"         \"id\":\"7fa80a2387f64469d8c44640fa8704d460436800\",\r\n" +
"         \"distinct\":true,\r\n" +
"         \"message\":\"Set autocrlf false on new and cloned repositories.\",\r\n" +
"         \"timestamp\":\"2013-07-08T21:41:07-07:00\",\r\n" +
"         \"url\":\"https://github.com/ExampleOrg/java/commit/7fa80a2387f64469d8c44640fa8704d460436800\",\r\n" +
"         \"author\":{\r\n" +
"            \"name\":\"Sam\",\r\n" +
"            \"email\":\"sam.rivers@exampleorg.example\",\r\n" +
"            \"username\":\"samrivers\"\r\n" +
"         },\r\n" +
"         \"committer\":{\r\n" +
"            \"name\":\"Sam\",\r\n" +
"            \"email\":\"sam.rivers@exampleorg.example\",\r\n" +
"            \"username\":\"samrivers\"\r\n" +
"         },\r\n" +
"         \"added\":[\r\n" +
"\r\n" +
"         ],\r\n" +
"         \"removed\":[\r\n" +
"\r\n" +
"         ],\r\n" +
"         \"modified\":[\r\n" +
"            \"src/im/common/git/Git.java\"\r\n" +
"         ]\r\n" +
"      }\r\n" +
"   ],\r\n" +
"   \"head_commit\":{\r\n" +
"      \"id\":\"7fa80a2387f64469d8c44640fa8704d460436800\",\r\n" +
"      \"distinct\":true,\r\n" +
"      \"message\":\"Set autocrlf false on new and cloned repositories.\",\r\n" +
"      \"timestamp\":\"2013-07-08T21:41:07-07:00\",\r\n" +
"      \"url\":\"https://github.com/ExampleOrg/java/commit/7fa80a2387f64469d8c44640fa8704d460436800\",\r\n" +
"      \"author\":{\r\n" +
"         \"name\":\"Sam\",\r\n" +
"         \"email\":\"sam.rivers@exampleorg.example\",\r\n" +
"         \"username\":\"samrivers\"\r\n" +
"      },\r\n" +
"      \"committer\":{\r\n" +
"         \"name\":\"Sam\",\r\n" +
"         \"email\":\"sam.rivers@exampleorg.example\",\r\n" +
"         \"username\":\"samrivers\"\r\n" +
"      },\r\n" +
"      \"added\":[\r\n" +
"\r\n" +
"      ],\r\n" +
"      \"removed\":[\r\n" +
"\r\n" +
"      ],\r\n" +
"      \"modified\":[\r\n" +
"         \"src/im/common/git/Git.java\"\r\n" +
"      ]\r\n" +
"   },\r\n" +
"   \"repository\":{\r\n" +
"      \"id\":10750029,\r\n" +
"      \"name\":\"java\",\r\n" +
"      \"url\":\"https://github.com/ExampleOrg/java\",\r\n" +
"      \"description\":\"Our Java software\",\r\n" +
"      \"watchers\":0,\r\n" +
"      \"stargazers\":0,\r\n" +
"      \"forks\":0,\r\n" +
"      \"fork\":false,\r\n" +
"      \"size\":18760,\r\n" +
"      \"owner\":{\r\n" +
"         \"name\":\"ExampleOrg\",\r\n" +
"         \"email\":\"github@exampleorg.example\"\r\n" +
"      },\r\n" +
"      \"private\":true,\r\n" +
"      \"open_issues\":0,\r\n" +
"      \"has_issues\":true,\r\n" +
"      \"has_downloads\":true,\r\n" +
"      \"has_wiki\":true,\r\n" +
"      \"language\":\"Java\",\r\n" +
"      \"created_at\":1371513356,\r\n" +
"      \"pushed_at\":1373344870,\r\n" +
"      \"master_branch\":\"master\"\r\n" +
"   },\r\n" +
"   \"pusher\":{\r\n" +
"      \"name\":\"ExampleOrg\",\r\n" +
"      \"email\":\"github@exampleorg.example\"\r\n" +
"   }\r\n" +
"}";

        @Test
        public void testCommand()
        {
            // Set inside the callback so the test proves the handler actually ran, not just that
            // handle returned.
            final AtomicBoolean fired = new AtomicBoolean();
            GithubWebHookCommand command = new GithubWebHookCommand(new RepositoryNotificationHandler()
            {
                @Override
                public void nofityCommit(RepositoryLocation repositoryUrl, String branch, String headCommitRef)
                {
                    assertEquals("https://github.com/ExampleOrg/java", repositoryUrl.fetchUrl);
                    assertEquals("https://github.com/ExampleOrg/java", repositoryUrl.pushUrl);
                    assertEquals("sam", branch);
                    assertEquals("7fa80a2387f64469d8c44640fa8704d460436800", headCommitRef);
                    fired.set(true);
                }
            });
            // Here the payload is sent without URL encoding, unlike post below; both forms reach
            // the decoder and parse.
            command.handle(RestConnectionFake.create("http://cycles/notify", "payload=" + payload));
            assertTrue(fired.get());
        }

        @Test
        public void testReadJson()
        {
            PostData postData = Json.decode(payload, PostData.class);
            assertEquals("refs/heads/sam", postData.ref);
            assertEquals("7fa80a2387f64469d8c44640fa8704d460436800", postData.head_commit.id);
            assertEquals("https://github.com/ExampleOrg/java", postData.repository.url);
            assertEquals("PostData {url https://github.com/ExampleOrg/java, ref refs/heads/sam, commit 7fa80a2387f64469d8c44640fa8704d460436800}", postData.toString());
        }

        /**
         * JUnit 4 builds a fresh Tests instance for each test method, so this list starts empty in
         * every test.
         */
        private final List<String> _notified = new ArrayList<>();
        private final GithubWebHookCommand _command = create(
            (repositoryUrl, branch, headCommitRef) -> _notified.add(repositoryUrl.fetchUrl + " " + branch + " " + headCommitRef));

        /**
         * URL-encodes the JSON as a form body would, then prefixes payload= so decodeJson finds
         * the field.
         */
        private RestResult post(String json)
        {
            return _command.handle(RestConnectionFake.create("http://cycles/notify", "payload=" + URLEncoder.encode(json, StandardCharsets.UTF_8)));
        }

        @Test
        public void testFormEncodedPayload()
        {
            assertEquals("success", post(payload).result.toString());
            // A tag ref has no refs/heads/ prefix, so it reaches the handler unchanged as
            // refs/tags/v1.
            post(payload.replace("refs/heads/sam", "refs/tags/v1"));
            // A deleted branch has a null head_commit: the reply is still success but nothing is
            // recorded, which is why the list below holds only two entries.
            assertEquals("success", post("{\"ref\":\"refs/heads/gone\",\"deleted\":true,\"head_commit\":null,"
                + "\"repository\":{\"url\":\"https://github.com/ExampleOrg/java\"}}").result.toString());
            assertEquals("[https://github.com/ExampleOrg/java sam 7fa80a2387f64469d8c44640fa8704d460436800, "
                + "https://github.com/ExampleOrg/java refs/tags/v1 7fa80a2387f64469d8c44640fa8704d460436800]", _notified.toString());
        }

        @Test
        public void testBadPayloadFails()
        {
            // Neither body decodes, and the resulting null must surface as a RuntimeException
            // before any notification is recorded.
            assertThrows(RuntimeException.class, () -> post("not json"));
            assertThrows(RuntimeException.class, () -> post(""));
            assertTrue(_notified.isEmpty());
        }

    }

    /**
     * Only way to build the command, since the constructor is private.
     */
    public static GithubWebHookCommand create(RepositoryNotificationHandler repositoryNotificationHandler)
    {
        return new GithubWebHookCommand(repositoryNotificationHandler);
    }

    /**
     * Written by handle with the raw request, the parsed model and any parse failure.
     */
    private final Logger _log = Log.loggerFor("rest");
    private final RepositoryNotificationHandler _repositoryNotificationHandler;

    private GithubWebHookCommand(RepositoryNotificationHandler repositoryNotificationHandler)
    {
        _repositoryNotificationHandler = repositoryNotificationHandler;
    }

    @Override
    public RestResult handle(RestConnection connection)
    {
        // Logs the whole POST body before parsing, so a malformed payload is still visible in the
        // log.
        _log.info("Got " + connection.url() + " with " + connection.post());

        PostData postData_ = null;
        // Any Throwable from decoding is logged rather than propagated, leaving postData_ null.
        try
        {
            postData_ = connection.post().decodeJson("payload=", PostData.class);
        }
        catch (Throwable t)
        {
            _log.error(t, "failed to parse POST data");
        }
        // A failed parse arrives here as null; the tests expect this to end the request with a
        // RuntimeException, so there is neither a notification nor a success reply.
        PostData postData = Ensure.notNull(postData_);

        _log.info("Github webhook for: " + postData);
        // Pushes without a head commit, such as a deleted branch, are acknowledged but not
        // forwarded.
        if (postData.head_commit != null)
        {
            // The repository URL serves as both fetch and push location, as testCommand checks;
            // the ref loses refs/heads/, so refs/heads/sam becomes sam, while refs/tags/v1 passes
            // through whole.
            _repositoryNotificationHandler.nofityCommit(
                RepositoryLocation.github(postData.repository.url),
                StringEx.removePrefix(postData.ref, "refs/heads/"),
                postData.head_commit.id);
        }

        // Success is sent whenever parsing succeeded, whether or not a notification was made.
        return connection.sendResult(Result.success());
    }
}
