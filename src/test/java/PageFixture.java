import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A folder for the page and its files, and the page, closed after each test. */
public abstract class PageFixture
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    AppletPage page;

    @After
    public void close()
    {
        // Tests that replace page close the earlier one themselves.
        if (page != null)
            page.close();
    }
}
