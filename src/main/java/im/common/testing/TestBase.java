/*
 * Base for tests, giving subclasses JUnit's Assert methods without static imports.
 */
package im.common.testing;

import org.junit.Assert;

public abstract class TestBase extends Assert
{
}
