import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The maths and clipping that every shader's drawing rests on. */
public class DrawingRulesTest
{
    static void assertMatrix(float[][] expected, float[][] actual)
    {
        for (int i = 0; i < 4; i++)
            assertArrayEquals(expected[i], actual[i], 1e-4f);
    }

    @Test
    public void axisAngleCompositionMatchesTheMatrixProductAndInverts()
    {
        float[] a = { 1, 2, 0.5f, 0.7f };
        float[] b = { -0.3f, 1, 0.2f, 2.1f };
        // Copies, because normalize changes its argument.
        float[][] ma = SceneObject.axisAngleToMatrix(Renderer.normalize(a.clone()));
        float[][] mb = SceneObject.axisAngleToMatrix(Renderer.normalize(b.clone()));

        // a, then b: the same as the row-vector matrix product, which SceneNode uses for local, then parent
        assertMatrix(Renderer.multiplyMatrices(ma, mb), SceneObject.axisAngleToMatrix(Renderer.composeRotations(a, b)));
        assertMatrix(Renderer.multiplyMatrices(ma, mb),
            SceneObject.axisAngleToMatrix(Renderer.toAxisAngle(Renderer.multiplyQuaternions(Renderer.toQuaternion(a), Renderer.toQuaternion(b)))));

        // the angle negated is the inverse rotation, as SceneNode.computeMatrix uses it
        float[] inverse = a.clone();
        inverse[3] = -inverse[3];
        float[] none = Renderer.composeRotations(a, inverse);
        assertEquals(0, none[3], 1e-5f);
        float[][] identity = Renderer.multiplyMatrices(ma, Renderer.invertMatrix(ma));
        assertMatrix(SceneObject.axisAngleToMatrix(new float[] { 0, 0, 1, 0 }), identity);

        // a zero axis is no rotation, as selfRotation {0,0,0,0} means
        assertMatrix(ma, SceneObject.axisAngleToMatrix(Renderer.composeRotations(a, new float[4])));

        // the inverse of an affine transform undoes it, translation included
        float[][] m = Renderer.multiplyMatrices(ma, mb);
        m[3][0] = 5;
        m[3][1] = -7;
        m[3][2] = 11;
        float[] p = { 1, 2, 3 };
        assertArrayEquals(p, Renderer.transformVector(Renderer.transformVector(p, m), Renderer.invertMatrix(m)), 1e-4f);
    }

    @Test
    public void fixedPointRoundsUpToTheNextPixelAndStepsAgree()
    {
        assertEquals(1, Renderer.ceilFixed(0x10000));
        assertEquals(2, Renderer.ceilFixed(0x10001));
        // -0x8000 is -0.5, which rounds up to 0; -0x10000 is exactly -1.
        assertEquals(0, Renderer.ceilFixed(-0x8000));
        assertEquals(-1, Renderer.ceilFixed(-0x10000));
        for (int y : new int[] { -0x18000, -1, 0, 1, 0x7fff, 0x10000, 0x123456 })
        {
            // The distance from y to the first pixel row it covers: never negative and always
            // under one pixel.
            int prestep = (Renderer.ceilFixed(y) << 16) - y;
            assertTrue("edge prestep of " + y, prestep >= 0 && prestep < 0x10000);
        }
        // 3.5 / 2, 3.5 * 2, and the short-edge path through 2^30 / d, all in 16.16
        assertEquals(0x1c000, Renderer.divideFixed(0x38000, 0x20000));
        assertEquals(0x70000, Renderer.multiplyFixed(0x38000, 0x20000));
        // The reciprocal of 2.0 is 0x40000000 / 0x20000 = 0x2000; both paths must give -1.75.
        assertEquals(Renderer.divideFixed(-0x38000, 0x20000), Renderer.fixedMulByReciprocal(-0x38000, 0x40000000 / 0x20000));
        // large depths do not overflow the products
        assertEquals(-1600 << 16, Renderer.multiplyFixed(-1600 << 16, 0x10000));
    }

    /** A renderer of 40 x 30 with the default view. */
    static Renderer renderer()
    {
        // A null handler keeps log() quiet.
        Renderer r = new Renderer(null, null, null);
        r.canvasWidth = 40;
        r.canvasHeight = 30;
        r.relayout();
        r.resetFocal();
        // Black, so every white or green pixel counted below was drawn.
        r.backgroundColor = 0x000000;
        r.prepareBuffer();
        return r;
    }

    @Test
    public void trianglesAndLinesAreClippedAtTheScreenEdges()
    {
        Renderer r = renderer();
        TriangleRasterizer flat = new TriangleRasterizer();
        flat.setBuffer(r);
        flat.mesh = new Mesh(r, null);
        flat.pixelColor = 0xffffff;
        // rows x, y, z of a view-space triangle reaching far past the left, right and bottom edges
        new TriangleClipper(flat, new float[][] { { -5000, 5000, 0 }, { -100, -100, 3000 }, { -100, -100, -100 } }, false);
        int drawn = 0;
        for (int i = 0; i < r.colorBuffer.length; i++)
            if (r.colorBuffer[i] == 0xffffff)
                drawn++;
        // clipped to the last pixel edge of the buffer, width - 1 and height - 1, and no further
        assertEquals(39 * 29, drawn);
        assertEquals(0xffffff, r.colorBuffer[0]);
        assertEquals(0xffffff, r.colorBuffer[28 * 40 + 38]);

        // a line from off the left edge to off the bottom edge stays in the buffer
        r.prepareBuffer();
        Rasterizer.rasterizeTriangle(new float[][] { { -3000, 50, 0 }, { 0, -3000, 0 }, { -100, -100, -100 } }, 0x00ff00, r);
        boolean any = false;
        for (int c : r.colorBuffer)
            any |= c == 0x00ff00;
        assertTrue(any);

        // along a diagonal the depth runs from one end's to the other's: 18 steps from (11, 21) to (29, 3), the last one not drawn
        r.prepareBuffer();
        Rasterizer.rasterizeEdge(new float[] { -30, -20, -100 }, new float[] { 60, 80, -200 }, 0x00ff00, r);
        // Depths are negative in front of the view, so the minimum found is the farthest pixel
        // drawn.
        float far = 0;
        for (int i = 0; i < r.colorBuffer.length; i++)
            if (r.colorBuffer[i] == 0x00ff00)
                far = Math.min(far, r.depthBuffer[i] / 65536f);
        // Half a unit of slack for the 16.16 rounding along the line.
        assertEquals(-200 + 100 / 18f, far, 0.5f);
    }
}
