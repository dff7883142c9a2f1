/*
 * Draws small scenes in a 200 by 200 applet page and checks pixels. It covers shade types and
 * texture blending, textures loaded from TexturesBase and replaced at run time with fallbacks when
 * loading fails, and transparency. It also covers per-shape drawing flags, background images, and
 * anti-aliasing together with mouse picking and dragging. image() writes test images and box()
 * builds the usual lit box scene. open() writes the two standard textures and the scene, opens the
 * page and selects shape 0. assertColor and assertLeftRight compare each channel within 3 at two
 * points on the box's front face.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Shade types, textures, transparency, drawing flags, background and anti-aliasing, on frames the applet draws. */
public class ShadingTest extends PageFixture
{
    static final int BG = 0x000080;
    /** Four vertical stripes, 16 texels each. */
    static final int[] STRIPES = { 0xff0000, 0x00ff00, 0x0000ff, 0xffff00 };
    /** On the 200 x 200 display the box's front face spans x 34 to 166: 1/8 and 7/8 across it. */
    static final int LEFT = 50, RIGHT = 150, MIDDLE = 100;

    static File image(File file, int width, int height, IntBinaryOperator color) throws Exception
    {
        // Makes missing folders first, so files such as maps/tex.png can be written; every file is
        // written in PNG format whatever its name says.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                image.setRGB(x, y, color.applyAsInt(x, y));
        ImageIO.write(image, "png", file);
        return file;
    }

    /** A white box of the given shade type facing the viewer, textured, in a group, lit from the viewer. */
    static SceneWriter box(int shadeType, String texture)
    {
        SceneWriter w = new SceneWriter();
        w.group(0, "Scene", 1, 4);
        w.group(1, "Group", 2, 3);
        w.mesh(2, "Box", shadeType, new float[] { 1, 1, 1 }, SceneWriter.boxVertices(0, 0, 0, 400), SceneWriter.BOX_FACES)
            .textured(texture, "env.png");
        // A small box far out at x 5000, drawn flat; the shade type test uses it as shape 1, which
        // has no texture coordinates.
        w.mesh(3, "Plain", 3, new float[] { 1, 1, 1 }, SceneWriter.boxVertices(5000, 0, 0, 10), SceneWriter.BOX_FACES);
        w.element(SceneWriter.LIGHT, 4).field(0x01, SceneWriter.bytes(1)).field(0x02, SceneWriter.floats(255, 255, 255))
            .field(0x03, SceneWriter.floats(0, 0, -1)).field(0x05, SceneWriter.ints(1));
        return w;
    }

    AppletPage open(SceneWriter scene, String... params) throws Exception
    {
        // tex.png holds the four stripes across its width; env.png is 0x40 grey on its left half
        // and 0xc0 grey on its right.
        image(new File(folder.getRoot(), "tex.png"), 64, 64, (x, y) -> STRIPES[x / 16]);
        image(new File(folder.getRoot(), "env.png"), 64, 64, (x, y) -> x < 32 ? 0x404040 : 0xc0c0c0);
        scene.save(new File(folder.getRoot(), "scene.3da"));
        String[] all = new String[params.length + 4];
        System.arraycopy(new String[] { "Source", "scene.3da", "BGColor", "#000080" }, 0, all, 0, 4);
        System.arraycopy(params, 0, all, 4, params.length);
        page = new AppletPage(folder.getRoot(), all).open(200, 200);
        // Shape 0 is the box, so later setters act on it.
        page.applet.setSelectedShape(0);
        return page;
    }

    static void assertColor(int expected, int actual)
    {
        // Shifts 0, 8 and 16 pick the blue, green and red bytes; the message shows both colours in
        // hex.
        for (int shift = 0; shift <= 16; shift += 8)
            assertEquals(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual), expected >> shift & 0xff, actual >> shift & 0xff, 3);
    }

    void assertLeftRight(int left, int right) throws Exception
    {
        // Settles first, so the pixels read belong to a frame drawn after the last change.
        page.settle();
        assertColor(left, page.pixel(LEFT, MIDDLE));
        assertColor(right, page.pixel(RIGHT, MIDDLE));
    }

    @Test
    public void everyShadeTypeDrawsTheWayItsShaderSays() throws Exception
    {
        Applet3da applet = open(box(0, "tex.png"), "AntiAliasMode", "0", "SmartLoadAllTextures", "0").applet;
        // Gouraud: each corner's normal averages its faces', so the face is a grey that varies across it
        int left = page.pixel(LEFT, MIDDLE), right = page.pixel(RIGHT, MIDDLE);
        // Each pixel must be a grey, with equal channels, of middling level, and the two sides
        // must differ.
        assertTrue(left == (left & 0xff) * 0x010101 && right == (right & 0xff) * 0x010101);
        assertTrue((left & 0xff) > 40 && (left & 0xff) < 200 && left != right);
        applet.setShadeType(1); // environment: the texture looked up by the normals, the middle two stripes
        assertLeftRight(STRIPES[1], STRIPES[2]);
        applet.setShadeType(2); // texture map: all four stripes across the face
        assertLeftRight(STRIPES[0], STRIPES[3]);
        applet.setShadeType(3); // flat: the face's own normal, fully lit
        assertLeftRight(0xffffff, 0xffffff);
        applet.setShadeType(5); // texture times the Gouraud light
        // The stripes red and yellow times the Gouraud greys keep only the grey's red byte on the
        // left, and its red and green bytes on the right.
        assertLeftRight(left & 0xff0000, right & 0xffff00);
        applet.setShadeType(6); // texture times the second texture, looked up by the normals
        // Red times 0x40 grey gives 0x40 red; yellow times 0xc0 grey gives 0xc0 red and green.
        assertLeftRight(0x400000, 0xc0c000);
        applet.setTextureEnvBlendType(1); // added
        // Added: 0xff + 0x40 is cut to 0xff and 0 + 0x40 is 0x40, giving 0xff4040 and 0xffffc0.
        assertLeftRight(0xff4040, 0xffffc0);
        applet.setTextureEnvBlendType(2); // times twice
        // Twice the product: 2 × 0x40 is 0x80, and 2 × 0xc0 is cut to 0xff; the blend type leaves
        // the shade type at 6.
        assertLeftRight(0x800000, 0xffff00);
        assertEquals(6, applet.getShadeType());
        applet.setShadeType(4); // wireframe: the edges only
        page.settle();
        assertEquals(4, applet.getShadeType());
        assertEquals(BG, page.pixel(MIDDLE, MIDDLE));
        // The top edge may fall on row 33 or 34; OR-ing the two gives white if either is white.
        assertEquals(0xffffff, page.pixel(MIDDLE, 33) | page.pixel(MIDDLE, 34));

        // a shape without texture coordinates refuses the texture types
        applet.setSelectedShape(1);
        applet.setShadeType(2);
        applet.setShadeType(5);
        applet.setShadeType(6);
        // All three texture types are refused and the flat type 3 it was written with stays, while
        // Gouraud is still accepted.
        assertEquals(3, applet.getShadeType());
        applet.setShadeType(0);
        assertEquals(0, applet.getShadeType());
    }

    @Test
    public void texturesLoadFromTexturesBaseAndAreReplaced() throws Exception
    {
        // In maps the stripes run the other way and the environment is white, so with shade type 6
        // the face shows only the reversed stripes.
        image(new File(folder.getRoot(), "maps/tex.png"), 64, 64, (x, y) -> STRIPES[3 - x / 16]);
        image(new File(folder.getRoot(), "maps/env.png"), 64, 64, (x, y) -> 0xffffff);
        image(new File(folder.getRoot(), "maps/grey.png"), 64, 64, (x, y) -> 0x808080);
        Applet3da applet = open(box(6, "tex.png"), "AntiAliasMode", "0", "TexturesBase", "maps/").applet;
        // loaded in the background by default: wait for the pending loads, which redraw when they end
        long end = System.currentTimeMillis() + 5000;
        while (applet.engine.pendingLoads > 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(0, applet.engine.pendingLoads);
        assertLeftRight(STRIPES[3], STRIPES[0]);

        applet.setSmartLoadTexture(0);
        applet.replaceTexture("grey.png");
        assertEquals("grey.png", applet.getTexture());
        // Grey times the white environment stays 0x80 grey.
        assertLeftRight(0x808080, 0x808080);
        applet.replaceSecondTexture("grey.png");
        assertEquals("grey.png", applet.getSecondTexture());
        // 0x80 times 0x80 over 255 is 64.25, drawn as 0x40.
        assertLeftRight(0x404040, 0x404040);

        // an image that cannot be loaded: flat, or with SmartLoadTexture 1 the wireframe
        applet.replaceTexture("missing.png");
        assertLeftRight(0xffffff, 0xffffff);
        // nor is one whose data breaks off partway, asked for again once its size is known
        File jpg = new File(folder.getRoot(), "maps/broken.jpg");
        ImageIO.write(ImageIO.read(image(new File(folder.getRoot(), "maps/noise.png"), 64, 64, (x, y) -> x * 7919 ^ y * 104729)), "jpg", jpg);
        byte[] bytes = Files.readAllBytes(jpg.toPath());
        // Overwrites the bytes from a third of the file to half of it with 0xff.
        Arrays.fill(bytes, bytes.length / 3, bytes.length / 2, (byte) 0xff);
        Files.write(jpg.toPath(), bytes);
        applet.replaceTexture("broken.jpg");
        applet.replaceTexture("broken.jpg");
        assertLeftRight(0xffffff, 0xffffff);
        applet.setSmartLoadTexture(1);
        applet.RedrawAfterAct();
        // With SmartLoadTexture 1 the box is drawn as wireframe, so both sample points inside the
        // face show the background.
        assertLeftRight(BG, BG);
    }

    @Test
    public void translucentShapesBlendOverWhatIsBehind() throws Exception
    {
        SceneWriter w = new SceneWriter();
        w.group(0, "Scene", 1, 2, 3);
        w.mesh(1, "Front", 3, new float[] { 0, 0, 1 }, SceneWriter.boxVertices(0, 0, 400, 100), SceneWriter.BOX_FACES)
            .field(0x16, SceneWriter.ints(255));
        w.mesh(2, "Back", 3, new float[] { 1, 0, 0 }, SceneWriter.boxVertices(0, 0, -200, 300), SceneWriter.BOX_FACES);
        w.element(SceneWriter.LIGHT, 3).field(0x01, SceneWriter.bytes(1)).field(0x02, SceneWriter.floats(255, 255, 255))
            .field(0x03, SceneWriter.floats(0, 0, -1)).field(0x05, SceneWriter.ints(1));
        Applet3da applet = open(w, "AntiAliasMode", "0").applet;
        // Without transparency, the nearer blue box hides the red one at the centre.
        assertEquals(0x0000ff, page.pixel(MIDDLE, MIDDLE));

        applet.setTransparency(50);
        // The percentage set is given back as it was set.
        assertEquals(50, applet.getTransparency());
        page.settle();
        // opacity 128: 127 / 255 of the red behind, 128 / 255 of the blue
        assertEquals(0x7f0080, page.pixel(MIDDLE, MIDDLE));
    }

    @Test
    public void drawingFlagsShowInTheNextFrame() throws Exception
    {
        SceneWriter w = box(0, "tex.png");
        // a triangle turned away from the viewer, beside the box
        w.element(SceneWriter.MESH, 5).field(0x05, SceneWriter.string("Away"))
            .field(0x01, SceneWriter.floats(600, -100, 0, 700, 100, 0, 800, -100, 0)).field(0x02, SceneWriter.ints(0, 1, 2))
            .field(0x0A, SceneWriter.floats(0, 1, 0)).field(0x15, SceneWriter.ints(3));
        // The root is rewritten to include the triangle.
        w.group(0, "Scene", 1, 4, 5);
        Applet3da applet = open(w, "AntiAliasMode", "0").applet;

        applet.setFSD(true); // each corner takes its own face's normal: fully lit
        assertLeftRight(0xffffff, 0xffffff);
        applet.setVisible(false);
        // Hidden, the box leaves both sample points at the background colour.
        assertLeftRight(BG, BG);

        applet.setSelectedShape(2);
        // The triangle is shape 2; x, y is the display point the test takes as lying inside it.
        float[] p = applet.engine.project(700, -33, -1600);
        int x = (int) p[0], y = (int) p[1];
        page.settle();
        assertEquals("hidden face removed", BG, page.pixel(x, y));
        applet.setHFR(false);
        page.settle();
        // With hidden face removal off, the turned-away face is drawn green.
        assertEquals("double-sided: lit from behind", 0x00ff00, page.pixel(x, y));
        applet.setDoubleSided(false);
        page.settle();
        // One-sided again, the same face is drawn black.
        assertEquals("one-sided back face: unlit", 0x000000, page.pixel(x, y));
    }

    @Test
    public void backgroundImageFromTheParamAndAtRunTime() throws Exception
    {
        // A 2 by 2 image: the top row is one colour and the bottom row another, so 10,10 and
        // 10,190 fall in different rows.
        image(new File(folder.getRoot(), "bg.png"), 2, 2, (x, y) -> y == 0 ? 0x112233 : 0x445566);
        image(new File(folder.getRoot(), "bg2.png"), 2, 2, (x, y) -> 0x778899);
        // The box is flat, and neither sample point falls on it.
        Applet3da applet = open(box(3, "tex.png"), "Background", "bg.png").applet;
        applet.RedrawAfterAct();
        page.settle();
        assertEquals(0x112233, page.pixel(10, 10));
        assertEquals(0x445566, page.pixel(10, 190));

        // Loaded in the background, so the test polls pendingLoads before reading pixels.
        applet.setSmartLoadBackground(true);
        applet.loadBackground("bg2.png");
        long end = System.currentTimeMillis() + 5000;
        while (applet.engine.pendingLoads > 0 && System.currentTimeMillis() < end)
            Thread.sleep(20);
        page.settle();
        assertEquals(0x778899, page.pixel(10, 10));
    }

    int colours()
    {
        java.util.Set<Integer> colours = new java.util.HashSet<>();
        // Counts the distinct colours in the first 170 rows, across all 200 columns.
        for (int y = 0; y < 170; y++)
            for (int x = 0; x < 200; x++)
                colours.add(page.pixel(x, y));
        return colours.size();
    }

    void mouse(int id, int x, int y)
    {
        // A press, drag or release with button 1, a click count of 1 and no modifiers, sent
        // straight to the applet.
        page.applet.dispatchEvent(new MouseEvent(page.applet, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
    }

    @Test
    public void antiAliasingSmoothsEdgesAndPointerStillHits() throws Exception
    {
        // SelectShapeByClick lets a press pick a shape, and Group is the transform the drag moves.
        Applet3da applet = open(box(3, "tex.png"), "AntiAliasMode", "0", "SelectShapeByClick", "true",
            "DefaultSelectedTransform", "Group", "DefaultMouseAction", "1").applet;
        // Turned so that three faces of the box show.
        applet.setRotAng(0.3f, 0.4f, 0);
        page.settle();
        assertTrue("the background and three flat faces", colours() <= 4);
        applet.setAntiAliasMode(2);
        page.settle();
        assertTrue("smoothed edges", colours() > 20);

        // a click on the box selects it
        applet.setSelectedShape(-1);
        mouse(MouseEvent.MOUSE_PRESSED, MIDDLE, MIDDLE);
        // The press at the centre selects shape 0 again with anti-aliasing on.
        assertEquals(0, applet.getSelectedShape());
        // dragging 20 pixels to the right moves the box's centre 20 pixels on the display
        float before = Renderer.transformVector(new float[3], applet.controller.selectedTransform.worldMatrix)[0];
        mouse(MouseEvent.MOUSE_DRAGGED, MIDDLE + 20, MIDDLE);
        mouse(MouseEvent.MOUSE_RELEASED, MIDDLE + 20, MIDDLE);
        page.settle();
        float[] centre = Renderer.transformVector(new float[3], applet.controller.selectedTransform.worldMatrix);
        assertNotEquals(before, centre[0], 1);
        float[] p = applet.engine.project(centre[0], centre[1], centre[2]);
        // project gives render-buffer coordinates; dividing by renderWidth / bufferWidth brings
        // them to display pixels, which must match the drag's end within half a pixel.
        assertEquals(MIDDLE + 20, p[0] / (applet.engine.renderWidth / applet.engine.bufferWidth), 0.5);
    }
}
