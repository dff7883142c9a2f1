import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The tables, texture addressing and fallback that the shaders rest on. */
public class ShadingRulesTest
{
    @Test
    public void blendTablesMultiplyAddAndDoubleTheProduct()
    {
        Renderer r = new Renderer(null, null, null);
        r.buildSumTable();
        r.buildDoubleProductTable();
        int[][] cases = { { 0, 200 }, { 255, 200 }, { 128, 100 }, { 200, 255 }, { 64, 64 } };
        for (int[] c : cases)
        {
            // The index is the first value times 256 plus the second. Product: 128 × 100 / 255 =
            // 50 with integer division.
            int i = (c[0] << 8) + c[1];
            assertEquals(c[0] * c[1] / 255, r.productTable[i]);
            assertEquals(r.productTable[i], r.productTable[(c[1] << 8) + c[0]]);
            assertEquals(Math.min(255, c[0] + c[1]), r.sumTable[i]);
            // Doubled and capped: 200 × 255 gives 400, held at 255.
            assertEquals(Math.min(255, 2 * c[0] * c[1] / 255), r.doubleProductTable[i]);
        }
        // alpha blending through the table never passes 255
        for (int alpha = 0; alpha < 256; alpha++)
            assertEquals(255, r.productTable[(alpha << 8) + 255] + r.productTable[(255 - alpha << 8) + 255], 1);
    }

    @Test
    public void textureCoordinatesWrapAroundTheTexture()
    {
        Renderer r = DrawingRulesTest.renderer();
        Mesh mesh = new Mesh(r, null);
        mesh.textureWidth = 9;
        mesh.textureHeight = 9;
        mesh.textureMap = new int[81];
        for (int i = 0; i < 81; i++)
            mesh.textureMap[i] = i % 9 * 0x10;
        CTextureMap shader = new CTextureMap();
        shader.setBuffer(r);
        shader.mesh = mesh;
        // a triangle over the whole buffer whose u is 1.6 x - 16 at each pixel x, v 0
        float[][] rows = { { -5000, 5000, 0 }, { -100, -100, 3000 }, { -100, -100, -100 }, { -2384, 2416, 16 }, { 0, 0, 0 } };
        new TriangleClipper(shader, rows, false);
        // u wraps every width - 1 texels, and negative u from the far side of the texture
        for (int x = 0; x < 39; x++)
        {
            if (x % 5 == 0)
                continue; // u falls on a texel edge
            // Java's % keeps the sign. At x 3, u -11.2 floors to -12, % 8 gives -4, and adding 9
            // gives column 5.
            int expected = (int) Math.floor(1.6 * x - 16) % 8;
            if (expected < 0)
                expected += 9;
            // Row 20 of a buffer 40 pixels wide.
            assertEquals("pixel " + x, expected, r.colorBuffer[20 * 40 + x] / 0x10);
        }
    }

    @Test
    public void aTexturedShapeWithoutItsImageFallsBackAsItsSmartLoadSays()
    {
        Scene scene = new Scene(new Renderer(null, null, null), new ToolbarController(null, null), null);
        scene.rasterizer = new TriangleRasterizer();
        Mesh mesh = new Mesh(scene.renderer, scene);
        mesh.name = "Cube";
        mesh.shader = new CTextureMap();
        mesh.smartLoadTexture = 2;
        // SmartLoadTexture 2 falls back to the scene's plain rasterizer and says so.
        assertSame(scene.rasterizer, mesh.getShader());
        assertEquals("Shape Cube has no texture.", scene.message);
        mesh.smartLoadTexture = 1;
        // SmartLoadTexture 1 gives no shader at all.
        assertNull(mesh.getShader());
        scene.smartLoadAllTextures = 2; // SmartLoadAllTextures overrides each shape's
        assertSame(scene.rasterizer, mesh.getShader());

        // while its image is still loading it says nothing yet
        scene.message = null;
        mesh.pendingLoads = 1;
        mesh.getShader();
        assertNull(scene.message);
        // the texture arrived: its own shader
        mesh.textureMap = new int[4];
        assertSame(mesh.shader, mesh.getShader());
    }
}
