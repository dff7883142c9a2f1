/*
 * Checks the rules under the applet's scripting without a drawing page, then once on a page. It
 * covers key interpolation of positions, rotations, scales and morphs, and Euler to axis-angle
 * round trips. It also covers the conversions between a node's own frame and the view frame, and
 * the removal of a transform together with what it holds and the interpolators aimed at them. The
 * first two tests build objects and set their fields by hand. The last two save scene files into
 * the temporary folder, one loaded through a Scene and one opened in an AppletPage whose context
 * calls the test reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Interpolation, rotation round trips, removal and the not-found paths that scripting rests on. */
public class ScriptingRulesTest
{
    /**
     * Made fresh for each test and deleted after it; the removal test points the renderer's base
     * URL at it, so the bare file name is enough to load the scene.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Builds an interpolator from key times and one value array per key, with no file. The morph
     * case passes no value arrays at all and fills keyFrameData instead.
     */
    static Interpolator keys(float[] times, float[]... values)
    {
        Interpolator i = new Interpolator();
        i.keyTimes = times;
        i.keyValues = values;
        return i;
    }

    @Test
    public void valuesAreInterpolatedBetweenTheKeysAroundTheTime()
    {
        // 0.25 is halfway between the keys at 0 and 0.5, so each component is halfway from 0,0,0
        // to 10,20,30: 5,10,15. 0.875 is three quarters of the way from 0.5 to 1, so y goes from
        // 20 toward 0 and gives 5. The end times must return the end keys exactly, hence a
        // tolerance of 0.
        Interpolator position = keys(new float[] { 0, 0.5f, 1 }, new float[] { 0, 0, 0 }, new float[] { 10, 20, 30 }, new float[] { 10, 0, 30 });
        assertArrayEquals(new float[] { 5, 10, 15 }, position.interpolateValues(0.25f), 1e-5f);
        assertArrayEquals(new float[] { 10, 5, 30 }, position.interpolateValues(0.875f), 1e-5f);
        assertArrayEquals(new float[] { 10, 0, 30 }, position.interpolateValues(1), 0);
        assertArrayEquals(new float[] { 0, 0, 0 }, position.interpolateValues(0), 0);

        // a rotation turns along the shorter arc; with seven values the last three are a scale
        float[] half = keys(new float[] { 0, 1 }, new float[] { 0, 0, 1, 0 }, new float[] { 0, 0, 1, 1.5f }).interpolateValues(0.5f);
        // Same axis, angle 0 to 1.5: the halfway turn is 0.75 about the same axis.
        assertArrayEquals(new float[] { 0, 0, 1, 0.75f }, half, 1e-5f);
        // 6.0832 is 2π less 0.2, so both keys are turns about z; the check is only that the [0][1]
        // entry of the halfway matrix is 0.
        float[] back = keys(new float[] { 0, 1 }, new float[] { 0, 0, 1, 0.2f }, new float[] { 0, 0, 1, 6.0832f }).interpolateValues(0.5f);
        assertEquals(0, SceneObject.axisAngleToMatrix(back)[0][1], 1e-4);
        // The first four values interpolate as axis and angle, 0 to 1 giving 0.5; the last three
        // as plain numbers, 1,1,1 to 3,1,2 giving 2,1,1.5.
        float[] seven = keys(new float[] { 0, 1 }, new float[] { 1, 0, 0, 0, 1, 1, 1 }, new float[] { 1, 0, 0, 1, 3, 1, 2 }).interpolateValues(0.5f);
        assertArrayEquals(new float[] { 1, 0, 0, 0.5f, 2, 1, 1.5f }, seven, 1e-5f);

        // a morph moves each vertex between its key positions
        Mesh mesh = new Mesh(null, null);
        mesh.shader = new TriangleRasterizer();
        Interpolator morph = keys(new float[] { 0, 1 });
        morph.target = mesh;
        // In the first slot, key 0 holds the vertices 0,0,0 and 2,2,2 and key 1 holds 4,0,0 and
        // 2,6,2. At 0.25 they are a quarter of the way: 1,0,0 and 2,3,2.
        morph.keyFrameData = new float[][][][] { { { { 0, 0, 0 }, { 2, 2, 2 } }, { { 4, 0, 0 }, { 2, 6, 2 } } }, null, null, null };
        float[][][] state = morph.interpolateNormals(0.25f);
        assertArrayEquals(new float[] { 1, 0, 0 }, state[0][0], 1e-5f);
        assertArrayEquals(new float[] { 2, 3, 2 }, state[0][1], 1e-5f);
    }

    @Test
    public void anglesSurviveTheRoundTripThroughAxisAngleAndTheParentsFrame()
    {
        // Each set of angles goes Euler to axis-angle to rows and back to Euler, and must return
        // within 1e-4. The sets include angles beyond ±π/2 and a turn about one axis alone.
        for (float[] e : new float[][] { { 0.3f, -0.4f, 0.5f }, { -2.5f, 1.2f, 3 }, { 0, 0, -1 }, { 1.4f, -1.5f, 0.1f } })
            assertArrayEquals(e, Renderer.matrixToEuler(Renderer.axisAngleToRows(Renderer.eulerToAxisAngle(e))), 1e-4f);

        // setRotAng and getRotAng turn the angles into the parent's frame and back, also about user axes under a camera
        Scene scene = new Scene(new Renderer(null, null, null), new ToolbarController(null, null), null);
        scene.camera = new SceneObject(null, null);
        scene.camera.rotationMatrix = SceneObject.axisAngleToMatrix(new float[] { 0, 1, 0, 0.7f });
        SceneNode parent = new SceneNode(null);
        // The parent is turned 1.1 about the unit axis 0.6, 0, 0.8, so the child's frame differs
        // from the view frame.
        parent.localMatrix = SceneObject.axisAngleToMatrix(new float[] { 0.6f, 0, 0.8f, 1.1f });
        SceneNode child = new SceneNode(parent);
        ToolbarController c = new ToolbarController(null, null);
        c.config = scene;
        float[] r = Renderer.eulerToAxisAngle(new float[] { 0.3f, -0.4f, 0.5f });
        for (boolean userAxes : new boolean[] { false, true })
        {
            scene.userDefinedAxisEnabled = userAxes;
            // The x component must change, showing that a turn took place, and toLocalVector must
            // undo it. toScreenVector and toWorldVector must likewise undo each other for a plain
            // vector, in both axis modes.
            float[] turned = c.toViewVector(child, r);
            assertFalse(Math.abs(turned[0] - r[0]) < 1e-3);
            assertArrayEquals(r, c.toLocalVector(child, turned), 1e-5f);
            assertArrayEquals(new float[] { 1, -2, 3 }, c.toWorldVector(child, c.toScreenVector(child, new float[] { 1, -2, 3 })), 1e-5f);
        }
    }

    @Test
    public void removingATransformRemovesItsChildrenAndTheirInterpolators() throws Exception
    {
        // Scene holds Parent and Keep. Parent holds Child and M1, Child holds M2 and has one key
        // state named State, and Keep holds M3.
        SceneWriter w = new SceneWriter();
        w.group(0, "Scene", 1, 5);
        w.group(1, "Parent", 2, 3);
        w.group(2, "Child", 4).field(0x0c, SceneWriter.string("State")).field(0x0d, SceneWriter.floats(0, 0, 1, 0))
            .field(0x0e, SceneWriter.floats(0, 0, 0));
        w.mesh(3, "M1", 3, new float[] { 1, 1, 1 }, SceneWriter.boxVertices(0, 0, 0, 1), SceneWriter.BOX_FACES);
        w.mesh(4, "M2", 3, new float[] { 1, 1, 1 }, SceneWriter.boxVertices(0, 0, 0, 1), SceneWriter.BOX_FACES);
        w.group(5, "Keep", 6);
        w.mesh(6, "M3", 3, new float[] { 1, 1, 1 }, SceneWriter.boxVertices(0, 0, 0, 1), SceneWriter.BOX_FACES);
        ScriptingTest.interpolator(w, 10, 1, 2, SceneWriter.floats(0, 0, 0, 1, 1, 1));
        // i10 and i12 are type 1 and aim at Child and Keep. i11 is type 0 and aims at M2, with 192
        // zero bytes: 2 keys times 8 vertices times three 4-byte floats.
        ScriptingTest.interpolator(w, 11, 0, 4, new byte[2 * 8 * 12]);
        ScriptingTest.interpolator(w, 12, 1, 5, SceneWriter.floats(0, 0, 0, 1, 1, 1));
        ScriptingTest.track(w, 20, "Track", 0, 0, 1, false, false, 10, 11, 12);
        Renderer renderer = new Renderer(null, null, folder.getRoot().toURI().toURL());
        Scene scene = new Scene(renderer, new ToolbarController(renderer, null), w.save(new File(folder.getRoot(), "s.3da")).getName());
        assertTrue(scene.loaded);
        // Five, not the three written; after removal animation 0 keeps none of them.
        assertEquals(5, scene.interpolators.size());

        // Removing Parent must take Child, M1 and M2 out of the scene's lists, and i10 and i11 out
        // of the scene and the track. Only i12, on Keep, survives, and Keep is left as the scene's
        // one child.
        scene.removeObject(scene.groups.elementAt(0), true);
        assertEquals("[Keep]", scene.groups.toString());
        assertEquals("[M3]", scene.meshes.toString());
        assertEquals("[i12]", scene.interpolators.toString());
        Transition track = (Transition) scene.animations.elementAt(1);
        assertEquals("[i12]", track.interpolators.toString());
        assertEquals("[]", ((Transition) scene.animations.elementAt(0)).interpolators.toString());
        assertEquals(Arrays.asList(scene.groups.elementAt(0)), scene.children.subList(0, 1));
        assertEquals(1, scene.children.size());
    }

    @Test
    public void namesThatAreNotThereChangeNothing() throws Exception
    {
        ScriptingTest.scene().save(new File(folder.getRoot(), "scene.3da"));
        // The shared scene from ScriptingTest, at 100 by 100 with Mover selected.
        AppletPage page = new AppletPage(folder.getRoot(), "Source", "scene.3da", "DefaultSelectedTransform", "Mover").open(100, 100);
        try
        {
            Applet3da a = page.applet;
            // The scene starts with Slide running, so everything is stopped first. The unknown
            // name, the unknown state and index 9 of five animations must then leave nothing
            // playing.
            a.stopAllAnimations();
            a.playAnimationByName("Nope");
            a.goToState("Nope", 100);
            a.playAnimation(9);
            assertTrue(a.scene.playingAnimations.isEmpty());
            assertFalse(a.isAnimationPlayingByName("Nope"));
            // The file cannot be loaded: the shape count stays at the scene's two, and the last
            // context call is a status line naming the file.
            a.insertObject("missing.3da", "Red");
            assertEquals(2, a.getNumberOfShapes());
            String status = page.contextCalls.get(page.contextCalls.size() - 1);
            assertTrue(status, status.startsWith("showStatus [File not Found: ") && status.contains("missing.3da"));
        }
        finally
        {
            // In finally, so the page is closed even when an assertion fails.
            page.close();
        }
    }
}
