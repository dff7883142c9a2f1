/*
 * Checks three kinds of input handling. First, layout expressions that Renderer.parseCoordinate
 * resolves against a 300 x 200 buffer, and a sprite that keeps its origin when its expression
 * cannot be parsed. Second, sprite hit tests against the off or alternate image with a transparent
 * key. Third, the error messages a ToolbarController leaves when a toolbar archive is out of
 * order, missing, holds a picture of the wrong class, or has a cut-off layout.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Point;
import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Layout expressions, hit tests and the toolbar reader's failures. */
public class InteractionRulesTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void layoutExpressionsAddAndSubtractEdgesAndNumbers()
    {
        Renderer r = new Renderer(null, null, null);
        r.canvasWidth = 300;
        r.canvasHeight = 200;
        // relayout sets bufferWidth to 300 and bufferHeight to 200, the values that Right and
        // Bottom stand for, so "Right - Bottom" gives 300 - 200 = 100.
        r.relayout();
        assertEquals(277, r.parseCoordinate("Right - 23"));
        assertEquals(179, r.parseCoordinate("Bottom-21"));
        assertEquals(12, r.parseCoordinate(" 12 "));
        assertEquals(8, r.parseCoordinate("Left + 3 + 5"));
        assertEquals(-2, r.parseCoordinate("Top - 2"));
        assertEquals(100, r.parseCoordinate("Right - Bottom"));
        try
        {
            // An unknown word falls through to Integer.parseInt, which throws
            // NumberFormatException.
            r.parseCoordinate("Middle");
            fail();
        }
        catch (NumberFormatException expected)
        {
        }
        // a button that cannot be placed stays where it was
        Sprite s = new Sprite(null, null, null, null, new Point(4, 4), r, "b", 0);
        s.xExpr = "Middle";
        s.yExpr = "2";
        s.resolveOrigin();
        assertEquals(new Point(4, 4), s.origin);
    }

    @Test
    public void hitTestsSkipTransparentPixelsAndUseTheShownImage()
    {
        // Row 0 reads 7, 1, 1 and row 1 reads 1, 1, 7, so with colour 7 keyed out, (10, 20) and
        // (12, 21) miss while (11, 20) hits.
        int[] off = { 7, 1, 1, 1, 1, 7 }; // 3 x 2, transparent corners
        int[] on = { 1, 1, 1, 1 }; // 2 x 2
        Sprite s = new Sprite(off, on, new Point(3, 2), new Point(2, 2), new Point(10, 20), null, "b", 0);
        assertTrue("opaque and not transparent-keyed", s.hitTest(10, 20));
        s.transparent = true;
        s.transparentColor = 7;
        assertFalse(s.hitTest(10, 20));
        assertTrue(s.hitTest(11, 20));
        assertFalse(s.hitTest(12, 21));
        assertFalse("outside", s.hitTest(13, 20));
        assertFalse(s.hitTest(10, 19));
        s.useAlternate = true;
        assertTrue(s.hitTest(10, 20));
        // The alternate image is only 2 wide, so local x = 2 at (12, 20) lies outside it.
        assertFalse(s.hitTest(12, 20));
    }

    ToolbarController read(File file) throws Exception
    {
        // The document base is the temporary folder that each test writes its archives into.
        Renderer r = new Renderer(null, null, folder.getRoot().toURI().toURL());
        ToolbarController c = new ToolbarController(r, null);
        c.startLoad(file.getName(), false);
        return c;
    }

    @Test(timeout = 10000)
    public void aToolbarFileThatCannotBeReadLeavesAnErrorAndNoButtons() throws Exception
    {
        File wrongOrder = folder.newFile("wrong.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(wrongOrder)))
        {
            // Both entries are empty; only their order matters for this case.
            zip.putNextEntry(new ZipEntry("picture"));
            zip.putNextEntry(new ZipEntry("layout.txt"));
        }
        ToolbarController c = read(wrongOrder);
        assertEquals("Can't load toolbar: \"layout.txt\" is not the first entry in the toolbar file", c.errorMessage);
        assertNull(c.buttons);
        assertNull(c.pendingUrl);

        c = read(new File(folder.getRoot(), "missing.zip"));
        assertTrue(c.errorMessage, c.errorMessage.startsWith("Can't load toolbar: ") && c.errorMessage.contains("missing.zip"));

        // a picture that is not an int array is refused
        String layout = "NumOfButtons = 1\n" + SceneWriter.button("b", 0, null, "0", "0", 1, "off", "on") + "EndOfFile\n";
        // The off picture is an Integer rather than an int array.
        c = read(SceneWriter.toolbar(folder.newFile("bad.zip"), layout, "off", Integer.valueOf(5), "on", new int[1]));
        assertTrue(c.errorMessage, c.errorMessage.contains("Unexpected class in toolbar image"));
        assertNull(c.buttons);

        // a layout that ends before its last line does
        c = read(SceneWriter.toolbar(folder.newFile("cut.zip"), layout.substring(0, layout.length() - 1), "off", new int[1], "on", new int[1]));
        assertEquals("Can't load toolbar: \"layout.txt\" ends before \"EndOfFile\"", c.errorMessage);
    }
}
