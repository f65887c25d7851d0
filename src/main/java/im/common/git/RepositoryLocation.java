/*
 * Immutable pair of fetch and push URLs for a git repository; the github factory passes one URL
 * for both, so fetchUrl and pushUrl are then equal.
 */
package im.common.git;

public final class RepositoryLocation
{
    public static RepositoryLocation github(String url)
    {
        return new RepositoryLocation(url, url);
    }

    public final String fetchUrl;
    public final String pushUrl;

    private RepositoryLocation(String fetchUrl, String pushUrl)
    {
        this.fetchUrl = fetchUrl;
        this.pushUrl = pushUrl;
    }
}
