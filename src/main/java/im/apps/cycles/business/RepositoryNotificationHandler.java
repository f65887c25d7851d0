/*
 * Callback receiving a repository location, branch and head commit reference.
 */
package im.apps.cycles.business;

import im.common.git.RepositoryLocation;

public interface RepositoryNotificationHandler
{
    void nofityCommit(RepositoryLocation repositoryUrl, String branch, String headCommitRef);
}
