/*
 * Drives the applet the way a page script would. It writes a shared scene file and opens it in an
 * AppletPage with extra parameters, then calls the applet's public methods. It checks the results
 * through the getters, scene fields, drawn pixels, the debug log and the calls made to the page's
 * events function. scene(), interpolator() and track() build the file; open() saves it and opens
 * the page into the inherited page field. waitFor() polls for states the applet reaches on its own
 * timing, and tests that read pixels call page.settle() after a change so the next frame shows it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** The page's script driving the applet through its public methods, and the events it gets back. */
public class ScriptingTest extends PageFixture
{
    /**
     * The BGColor that open passes, #000080, as an int: empty pixels compare equal to it.
     */
    static final int BG = 0x000080;

    /**
     * Groups "Mover" (red box, key states "Near" and "Far") and "Other" (green box at x 400), cameras "CamA" and
     * "CamB", and the tracks Near, Far, "Slide" (running: Mover's translation 0 to 300), "Loop" (looping: Other turns,
     * grows and its box swells) and "Smart" (slides Mover to the middle of Slide in a time of its own choosing).
     */
    static SceneWriter scene()
    {
        SceneWriter w = new SceneWriter();
        w.setting(0x18, SceneWriter.ints(0, 800));
        // The scene root holds Mover, Other, the light and both cameras, by element id.
        w.group(0, "Scene", 1, 3, 5, 6, 7);
        // The 0x0c, 0x0d and 0x0e fields come once per key state, in the same order: Near at the
        // origin and Far at z -800, neither turned.
        w.group(1, "Mover", 2).field(0x0b, SceneWriter.bytes(1)).field(0x0c, SceneWriter.string("Near")).field(0x0c, SceneWriter.string("Far"))
            .field(0x0d, SceneWriter.floats(0, 0, 1, 0)).field(0x0d, SceneWriter.floats(0, 0, 1, 0))
            .field(0x0e, SceneWriter.floats(0, 0, 0)).field(0x0e, SceneWriter.floats(0, 0, -800));
        w.mesh(2, "Red", 3, new float[] { 1, 0, 0 }, SceneWriter.boxVertices(0, 0, 0, 100), SceneWriter.BOX_FACES);
        w.group(3, "Other", 4).field(0x04, SceneWriter.floats(400, 0, 0));
        // Kept, because the morph key values below are built from these same vertices.
        float[][] box = SceneWriter.boxVertices(400, 0, 0, 100);
        w.mesh(4, "Green", 3, new float[] { 0, 1, 0 }, box, SceneWriter.BOX_FACES);
        InteractionTest.light(w, 5);
        w.element(SceneWriter.CAMERA, 6).field(0x05, SceneWriter.string("CamA")).field(0x01, SceneWriter.floats(1))
            .field(0x02, SceneWriter.floats(0, 0, 1, 0)).field(0x03, SceneWriter.floats(0, 0, 1600));
        w.element(SceneWriter.CAMERA, 7).field(0x05, SceneWriter.string("CamB")).field(0x01, SceneWriter.floats(1))
            .field(0x02, SceneWriter.floats(0, 0, 1, 0)).field(0x03, SceneWriter.floats(0, 0, 2000));
        // i10 slides Mover's x from 0 to 300. i11 turns Other about z from 0 to π/2, i12 scales it
        // from 1 to 2, and i13 morphs Green.
        interpolator(w, 10, 1, 1, SceneWriter.floats(0, 0, 0, 300, 0, 0));
        interpolator(w, 11, 2, 3, SceneWriter.floats(0, 0, 1, 0, 0, 0, 1, (float) Math.PI / 2));
        interpolator(w, 12, 3, 3, SceneWriter.floats(1, 1, 1, 2, 2, 2));
        float[] morph = new float[48];
        for (int i = 0; i < 48; i++)
            morph[i] = i < 24 ? box[i / 3][i % 3] : (i % 3 == 0 ? 400 : 0) + (box[(i - 24) / 3][i % 3] - (i % 3 == 0 ? 400 : 0)) * 1.5f;
        interpolator(w, 13, 0, 4, SceneWriter.floats(morph));
        // Slide runs from load, Loop repeats, and Smart's negative slide is written as the pair
        // -1, -1000. Smart plays i10 from 0.5 to 0.5, so it only moves Mover to x 150.
        track(w, 20, "Slide", 0, 0, 1, true, false, 10);
        track(w, 21, "Loop", 0, 0, 1, false, true, 11, 12, 13);
        track(w, 22, "Smart", -1000, 0.5f, 0.5f, false, false, 10);
        return w;
    }

    /**
     * Every interpolator gets key times 0 and 1, so its values must hold exactly two keys; the
     * target id is written as a short.
     */
    static void interpolator(SceneWriter w, int id, int type, int target, byte[] values)
    {
        w.element(SceneWriter.INTERPOLATOR, id).field(0x01, SceneWriter.string("i" + id)).field(0x02, SceneWriter.ints(type))
            .field(0x03, SceneWriter.shorts(target)).field(0x04, SceneWriter.floats(0, 1)).field(0x05, values);
    }

    /**
     * items are interpolator ids. The slide pair starts with -1 only when slide is negative, and
     * field 0x08 is always -1, -1.
     */
    static void track(SceneWriter w, int id, String name, int slide, float from, float to, boolean running, boolean loop, int... items)
    {
        w.element(SceneWriter.TRANSITION, id).field(0x01, SceneWriter.string(name)).field(0x02, SceneWriter.shorts(items))
            .field(0x03, SceneWriter.ints(slide < 0 ? -1 : 0, slide)).field(0x04, SceneWriter.floats(from)).field(0x05, SceneWriter.floats(to))
            .field(0x06, SceneWriter.bytes(running ? 1 : 0)).field(0x07, SceneWriter.bytes(loop ? 1 : 0)).field(0x08, SceneWriter.ints(-1, -1));
    }

    AppletPage open(String... params) throws Exception
    {
        scene().save(new File(folder.getRoot(), "scene.3da"));
        // Arrays.copyOf pads the six fixed parameters with nulls, which arraycopy then fills with
        // the caller's name and value pairs.
        String[] all = Arrays.copyOf(new String[] { "Source", "scene.3da", "BGColor", "#000080", "AntiAliasMode", "0" }, 6 + params.length);
        System.arraycopy(params, 0, all, 6, params.length);
        page = new AppletPage(folder.getRoot(), all).open(200, 200);
        return page;
    }

    /**
     * Polls every 20 ms for up to 5 seconds. A timeout then fails the test instead of hanging, and
     * the last check also passes a condition that turned true at the deadline.
     */
    static void waitFor(java.util.function.BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void queriesAndSelectionByIndexAndName() throws Exception
    {
        Applet3da a = open("DefaultCamera", "CamB", "DefaultSelectedObject", "Green", "DefaultSelectedTransform", "Mover",
            "DefaultSelectedShape", "Red", "UserAxisTransform", "Other").applet;
        // The test expects camera 1, CamB, and shape 0, Red, with Green also named as the default
        // object.
        assertEquals(1, a.getSelectedCamera());
        assertEquals(0, a.getSelectedShape());
        assertEquals(0, a.getSelectedTransform());
        assertEquals(1, a.getUserAxisTransform());

        assertEquals(2, a.getNumberOfShapes());
        assertEquals("Green", a.getShapeName(1));
        assertNull(a.getShapeName(2));
        assertEquals(2, a.getNumberOfObjects());
        assertEquals("Red", a.getObjectName(0));
        assertEquals(2, a.getNumberOfTransforms());
        assertEquals("Other", a.getTransformName(1));
        assertEquals(2, a.getNumberOfCameras());
        assertEquals("CamA", a.getCameraName(0));
        // An out-of-range camera index gives "None", where the other name getters give null.
        assertEquals("None", a.getCameraName(5));
        assertEquals(5, a.getNumberOfAnimations());
        assertEquals(Arrays.asList("Near", "Far", "Slide", "Loop", "Smart"),
            Arrays.asList(a.getAnimationName(0), a.getAnimationName(1), a.getAnimationName(2), a.getAnimationName(3), a.getAnimationName(4)));
        assertNull(a.getAnimationName(-1));

        // Selecting object 1 also selects shape 1, Green, and transform 1, Other, which holds it.
        a.setSelectedObject(1); // a shape and the transform it is in
        assertEquals(1, a.getSelectedObject());
        assertEquals(1, a.getSelectedShape());
        assertEquals(1, a.getSelectedTransform());
        a.setSelectedShapeByName("Red");
        // Choosing a shape by name clears the object selection to -1, while choosing the transform
        // Mover sets it to 0.
        assertEquals(-1, a.getSelectedObject());
        a.setSelectedTransformByName("Mover");
        assertEquals(0, a.getSelectedObject());
        a.setSelectedCameraByName("CamA");
        assertEquals(0, a.getSelectedCamera());
        a.setUserAxisTransform(0);
        assertEquals(0, a.getUserAxisTransform());

        // names and indexes that are not there select nothing
        a.setSelectedShapeByName("Nope");
        a.setSelectedTransformByName("Nope");
        a.setSelectedCameraByName("Nope");
        a.setUserAxisTransformByName("Nope");
        assertEquals(-1, a.getSelectedShape());
        assertEquals(-1, a.getSelectedTransform());
        assertEquals(-1, a.getSelectedCamera());
        assertEquals(-1, a.getUserAxisTransform());
        a.setSelectedObjectByName("Green");
        // Object index 7 is out of range and clears both the object and the transform selections.
        a.setSelectedObject(7);
        assertEquals(-1, a.getSelectedObject());
        assertEquals(-1, a.getSelectedTransform());
    }

    float[] screenOf(SceneNode node)
    {
        // The node's origin, the zero vector through its world matrix, projected by the engine
        // onto the display.
        float[] c = Renderer.transformVector(new float[3], node.worldMatrix);
        return page.applet.engine.project(c[0], c[1], c[2]);
    }

    @Test
    public void gettersGiveBackWhatTheSelectedTransformsSettersTook() throws Exception
    {
        Applet3da a = open("DefaultSelectedTransform", "Mover", "DefaultCamera", "CamA").applet;
        // Stopping first keeps Slide from moving Mover. Restoring and then saving both states
        // makes this pose the one the restore calls below return to.
        a.stopAllAnimations();
        a.restoreAllTransformsState();
        a.setOriginalTransformState();
        a.setAllTransformsState();
        a.setSelectedTransformByName("Other");
        a.setRotAng(0.2f, 0.7f, -0.4f); // turned, for restoreAllTransformsState to put back
        a.setSelectedTransformByName("Mover");
        float x0 = screenOf(a.controller.selectedTransform)[0];

        a.setPos(40, 20, 30);
        assertArrayEquals(new float[] { 40, 20, 30 }, new float[] { a.getPos(0), a.getPos(1), a.getPos(2) }, 1e-3f);
        page.settle();
        // Moving to x 40 must show as more than 4 pixels to the right once the frame settles.
        assertTrue("drawn further right", screenOf(a.controller.selectedTransform)[0] > x0 + 4);
        a.addPos(5, -5, 0);
        // addPos adds to the current position: 40 + 5, 20 - 5 and 30 + 0.
        assertArrayEquals(new float[] { 45, 15, 30 }, new float[] { a.getPos(0), a.getPos(1), a.getPos(2) }, 1e-3f);

        a.setRotAng(0.3f, -0.4f, 0.5f);
        assertArrayEquals(new float[] { 0.3f, -0.4f, 0.5f }, new float[] { a.getRotAng(0), a.getRotAng(1), a.getRotAng(2) }, 1e-4f);
        a.setRotAng(0.3f, 0, 0);
        a.addRotAng(0.25f, 0, 0);
        // 0.3 set, then 0.25 added, gives 0.55.
        assertEquals(0.55f, a.getRotAng(0), 1e-4f);

        // Self rotation is switched on only for the setSelfRotAng calls, then switched off again
        // for the rest of the test.
        a.setRotateType(true);
        a.setSelfRotAng(-0.1f, 0.2f, 0.05f);
        assertArrayEquals(new float[] { -0.1f, 0.2f, 0.05f }, new float[] { a.getSelfRotAng(0), a.getSelfRotAng(1), a.getSelfRotAng(2) }, 1e-4f);
        a.setSelfRotAng(0, 0.2f, 0);
        a.addSelfRotAng(0, 0.1f, 0);
        // 0.2 set, then 0.1 added, gives 0.3.
        assertEquals(0.3f, a.getSelfRotAng(1), 1e-4f);
        a.setRotateType(false);

        a.setScale(2, 3, 4);
        page.settle();
        assertEquals(3, a.getScale(1), 0);
        // An axis index of 3, past the three axes, gives -1.
        assertEquals(-1, a.getScale(3), 0);
        a.setSelectable(false);
        assertFalse(a.getSelectable());

        a.restoreOriginalTransformState();
        page.settle();
        assertEquals(0, a.getPos(0), 1e-3f);
        assertEquals(1, a.getScale(0), 0);
        // Back at the saved pose, the drawn origin returns to within half a pixel of x0.
        assertEquals(x0, screenOf(a.controller.selectedTransform)[0], 0.5f);
        a.setPos(50, 0, 0);
        a.setSelectedTransformByName("Other");
        // Called with Other selected, it must undo Other's turn and also Mover's move to x 50.
        a.restoreAllTransformsState();
        assertEquals(0, a.getRotAng(1), 1e-4f);
        a.setSelectedTransformByName("Mover");
        assertEquals(0, a.getPos(0), 1e-3f);
    }

    @Test
    public void theSelectedShapesColourAndVisibility() throws Exception
    {
        Applet3da a = open("DefaultSelectedShape", "Red").applet;
        a.stopAllAnimations();
        a.restoreAllTransformsState();
        page.settle();
        // Flat, fully lit red at the box's centre.
        assertEquals(0xff0000, page.pixel(100, 100));
        a.setDiffuseColor(40, 200, 90);
        assertArrayEquals(new int[] { 40, 200, 90 }, new int[] { a.getDiffuseColor(0), a.getDiffuseColor(1), a.getDiffuseColor(2) });
        page.settle();
        // 40, 200, 90 is 0x28, 0xc8, 0x5a.
        assertEquals(0x28c85a, page.pixel(100, 100));
        a.setDiffuseColorFloat(0.5f, 0.25f, 1);
        assertEquals(0.25f, a.getDiffuseColorFloat(1), 0);
        page.settle();
        // 0.5 and 0.25 of 255 are 127.5 and 63.75, drawn as 0x7f and 0x3f, so the fractions are
        // cut down, not rounded.
        assertEquals(0x7f3fff, page.pixel(100, 100));
        a.setVisible(false);
        assertFalse(a.getVisible());
        page.settle();
        assertEquals(BG, page.pixel(100, 100));
    }

    @Test
    public void animationsPlayStopLoopSlideAndGoToStates() throws Exception
    {
        // EventsFunction names the page function, page, that events are sent to; Debug turns on
        // the log Smart writes to.
        Applet3da a = open("EventsFunction", "page", "Debug", "true").applet;
        SceneNode mover = (SceneNode) a.scene.groups.elementAt(0), other = (SceneNode) a.scene.groups.elementAt(1);
        assertTrue("running tracks start with the scene", a.isAnimationPlayingByName("Slide"));
        waitFor(() -> !a.isAnimationPlaying(2));
        assertEquals(300, mover.position[0], 1e-3);
        // After Slide, track 2, ends, the test expects the event page(7, 2, null, null).
        assertTrue(page.events().contains("page(7, 2, null, null)"));

        a.playAnimationByName("Loop");
        assertTrue(a.isAnimationPlaying(3));
        Mesh green = (Mesh) a.scene.meshes.elementAt(1);
        // on the way: turned, grown and swollen part of the way
        waitFor(() -> other.rotation[3] > 0.1 && other.rotation[3] < 1.4 && other.scale[0] > 1.1 && other.scale[0] < 1.9
            && green.sourceVertices != null && green.sourceVertices[7][1] > 105 && green.sourceVertices[7][1] < 145);
        waitFor(() -> page.events().contains("page(7, 3, null, null)"));
        assertTrue("loops", a.isAnimationPlayingByName("Loop"));
        a.stopAnimationByName("Loop");
        assertFalse(a.isAnimationPlaying(3));

        // Cleared, so that the slide time parsed below can only be the one Smart writes.
        a.delDebugOut();
        a.playAnimation(4); // a negative slide time: chosen from how far the motion goes
        waitFor(() -> !a.isAnimationPlaying(4));
        // Smart holds i10 at 0.5, half of 300.
        assertEquals(150, mover.position[0], 1e-2);
        String log = a.getDebugOut();
        // (?s) lets .* cross line breaks, so the digits are found anywhere in the log.
        int chosen = Integer.parseInt(log.replaceAll("(?s).*Smart Slide Time chosen: (\\d+)ms.*", "$1"));
        assertTrue(log, chosen > 0 && chosen < 1000);

        a.goToState("Far", 600);
        // Mover must pass between the two states on the way to Far before settling at Far's z of
        // -800.
        waitFor(() -> mover.position[2] < -100 && mover.position[2] > -700);
        waitFor(() -> a.scene.playingAnimations.isEmpty());
        assertArrayEquals(new float[] { 0, 0, -800 }, mover.position, 1e-2f);

        a.playAnimation(3);
        a.playAnimation(2);
        a.stopAllAnimations();
        assertFalse(a.isAnimationPlaying(2) || a.isAnimationPlaying(3));
    }

    @Test
    public void scenesAreReplacedAndObjectsInsertedAndDeleted() throws Exception
    {
        SceneWriter other = new SceneWriter();
        // The second file: BlueGroup holding Blue, and Yellow directly under the scene root.
        other.group(0, "Scene", 1, 3);
        other.group(1, "BlueGroup", 2);
        other.mesh(2, "Blue", 3, new float[] { 0, 0, 1 }, SceneWriter.boxVertices(0, 0, 0, 50), SceneWriter.BOX_FACES);
        other.mesh(3, "Yellow", 3, new float[] { 1, 1, 0 }, SceneWriter.boxVertices(0, 0, 0, 50), SceneWriter.BOX_FACES);
        other.save(folder.newFile("other.3da"));
        Applet3da a = open("DefaultSelectedTransform", "Mover").applet;

        // Inserting a group brings its shape with it, both under the selected Mover. Inserting a
        // shape adds only that shape, and an unknown name shows a status line and adds nothing.
        a.insertObject("other.3da", "BlueGroup");
        assertEquals(3, a.getNumberOfTransforms());
        assertEquals(3, a.getNumberOfShapes());
        SceneNode inserted = (SceneNode) a.scene.groups.elementAt(2);
        assertSame(a.controller.selectedTransform, inserted.parent);
        a.insertObject("other.3da", "Yellow");
        assertEquals(4, a.getNumberOfShapes());
        assertSame(a.controller.selectedTransform, ((Mesh) a.scene.meshes.elementAt(3)).parent);
        a.insertObject("other.3da", "Nope");
        assertTrue(page.contextCalls.contains("showStatus [Can't find object: Nope]"));
        assertEquals(4, a.getNumberOfShapes());

        a.setSelectedTransformByName("BlueGroup");
        // Deleting BlueGroup takes Blue with it. Yellow stays, since it was inserted under Mover.
        a.deleteTransform();
        assertEquals(2, a.getNumberOfTransforms());
        assertEquals(Arrays.asList("Red", "Green", "Yellow"), Arrays.asList(a.getShapeName(0), a.getShapeName(1), a.getShapeName(2)));
        a.setSelectedShapeByName("Red");
        a.deleteShape();
        assertEquals(Arrays.asList("Green", "Yellow"), Arrays.asList(a.getShapeName(0), a.getShapeName(1)));
        // The deleted shape must also be gone from Mover's children, not only from the shape list.
        assertFalse(((SceneNode) a.scene.groups.elementAt(0)).children.contains(a.controller.selectedShape));

        // Loading replaces the whole scene: only the new file's shapes, and none of the old
        // tracks.
        a.loadScene("other.3da");
        assertTrue(a.isSceneLoaded());
        assertEquals(Arrays.asList("Blue", "Yellow"), Arrays.asList(a.getShapeName(0), a.getShapeName(1)));
        assertEquals(0, a.getNumberOfAnimations());
    }

    @Test
    public void eventsReachThePageFunctionOnlyWhenOneIsSet() throws Exception
    {
        ShadingTest.image(new File(folder.getRoot(), "tex.png"), 4, 4, (x, y) -> 0xffffff);
        SceneWriter w = scene();
        // A small textured box far behind, so that loading its image sends events; the root is
        // then rewritten to include it.
        w.mesh(8, "Textured", 2, new float[] { 1, 1, 1 }, SceneWriter.boxVertices(0, 0, -3000, 10), SceneWriter.BOX_FACES).textured("tex.png", "tex.png");
        w.group(0, "Scene", 1, 3, 5, 6, 7, 8);
        w.save(new File(folder.getRoot(), "scene.3da"));
        page = new AppletPage(folder.getRoot(), "Source", "scene.3da", "EventsFunction", "page").open(200, 200);
        waitFor(() -> page.events().contains("page(7, 2, null, null)"));
        // Waiting for the loads to end, so the texture's event has been sent before the checks.
        waitFor(() -> page.applet.engine.pendingLoads == 0);
        assertTrue(page.events().contains("page(4, null, null, null)"));
        assertTrue(page.events().toString(), page.events().contains("page(5, 2, " + new File(folder.getRoot(), "tex.png").toURI().toURL() + ", 0)"));
        page.close();

        // Without EventsFunction, no event is sent even after Slide ends.
        page = new AppletPage(folder.getRoot(), "Source", "scene.3da").open(200, 200);
        waitFor(() -> !page.applet.isAnimationPlaying(2));
        assertEquals(Collections.emptyList(), page.events());
    }

    @Test
    public void debugLogAndRedrawSwitches() throws Exception
    {
        Applet3da a = open("Debug", "true", "DefaultSelectedShape", "Red").applet;
        assertTrue(a.getDebugMode());
        // Loading writes this line to the log while Debug is on. With the log cleared and debug
        // off, loading again must add nothing.
        assertTrue(a.getDebugOut(), a.getDebugOut().contains("3da file loaded: "));
        a.delDebugOut();
        assertEquals("", a.getDebugOut());
        a.setDebugMode(false);
        a.loadScene("scene.3da");
        assertEquals("", a.getDebugOut());

        a.stopAllAnimations();
        // loadScene reset the scene, so animations are stopped, states restored and Red chosen
        // again.
        a.restoreAllTransformsState();
        a.setSelectedShapeByName("Red");
        page.settle();
        // While NoRedraw is on, the colour changes but the frame keeps the old red; turning it off
        // draws the blue.
        a.setNoRedraw(true);
        assertTrue(a.getNoRedraw());
        a.setDiffuseColor(0, 0, 255);
        page.settle();
        assertEquals("not redrawn", 0xff0000, page.pixel(100, 100));
        a.setNoRedraw(false);
        page.settle();
        assertEquals(0x0000ff, page.pixel(100, 100));
        assertNotEquals(0, a.getNumberOfShapes());
    }
}
