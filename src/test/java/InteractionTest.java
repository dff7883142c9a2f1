/*
 * Drives the applet through posted AWT events and its public setters, then checks the selected
 * transform's pose, screen pixels, the events passed to the page and the calls made on the applet
 * context. Most tests open the page through open(), which writes the scene file into the temporary
 * folder and puts shared parameters ahead of the test's own. The helpers drag, target, screen and
 * restore all work on the page field and its selected transform. Within a test, restore() sits
 * between the steps so that each drag starts from the pose saved as original.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Event;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Mouse, keys, selection, toolbar, logo and progress bar, with events posted to the applet. */
public class InteractionTest extends PageFixture
{
    /**
     * Same colour as the BGColor parameter "#000080" that open passes, so a pixel equal to BG
     * shows that nothing was drawn at that spot.
     */
    static final int BG = 0x000080;

    /**
     * Shared by scene() and overlapping(), so both scenes carry the same single light with the
     * given element id.
     */
    static SceneWriter light(SceneWriter w, int id)
    {
        return w.element(SceneWriter.LIGHT, id).field(0x01, SceneWriter.bytes(1)).field(0x02, SceneWriter.floats(255, 255, 255))
            .field(0x03, SceneWriter.floats(0, 0, -1)).field(0x05, SceneWriter.ints(1));
    }

    /** A white flat box in the selectable group "Group"; a camera in the group "Rig"; a group "Axes" turned a quarter about z. */
    static SceneWriter scene()
    {
        // Element ids: 0 is the root with children 1, 3, 4 and 6. The box (2) sits under "Group"
        // (1), the light is 3, the camera (5) sits under "Rig" (4), and "Axes" (6) has no
        // children.
        SceneWriter w = new SceneWriter();
        w.group(0, "Scene", 1, 3, 4, 6);
        w.group(1, "Group", 2).field(0x0b, SceneWriter.bytes(1));
        w.mesh(2, "Box", 3, new float[] { 1, 1, 1 }, SceneWriter.boxVertices(0, 0, 0, 200), SceneWriter.BOX_FACES);
        light(w, 3);
        w.group(4, "Rig", 5);
        w.element(SceneWriter.CAMERA, 5).field(0x05, SceneWriter.string("Camera")).field(0x01, SceneWriter.floats(1))
            .field(0x02, SceneWriter.floats(0, 0, 1, 0)).field(0x03, SceneWriter.floats(0, 0, 1600));
        // Target of setUserAxisTransformByName in the camera test, where its quarter turn is what
        // sends a horizontal drag off the horizontal.
        w.group(6, "Axes").field(0x05, SceneWriter.floats(0, 0, 1, (float) Math.PI / 2));
        return w;
    }

    AppletPage open(SceneWriter scene, String... params) throws Exception
    {
        // A fresh applet; the overload below lets a test pass a subclass that overrides SendEvent.
        return open(new Applet3da(), scene, params);
    }

    AppletPage open(Applet3da applet, SceneWriter scene, String... params) throws Exception
    {
        // Every open overwrites scene.3da, and the "Source" parameter below points at it.
        scene.save(new File(folder.getRoot(), "scene.3da"));
        // Five default name and value pairs fill entries 0 to 9, and copyOf pads the array with
        // nulls for the caller's pairs. For example, "OnDragMode", "1" gives 12 entries, with
        // entries 10 and 11 filled in by the arraycopy. "DefaultSelectedTransform" makes "Group"
        // the selection that target() returns, and "EventsFunction" is what makes events show up
        // as "page(...)" strings.
        String[] all = Arrays.copyOf(new String[] { "Source", "scene.3da", "BGColor", "#000080", "AntiAliasMode", "0",
            "DefaultSelectedTransform", "Group", "EventsFunction", "page" }, 10 + params.length);
        System.arraycopy(params, 0, all, 10, params.length);
        page = new AppletPage(folder.getRoot(), all);
        // The applet is set before open so that the page runs this instance, including any
        // overridden SendEvent.
        page.applet = applet;
        return page.open(200, 200);
    }

    /**
     * The drag is split into four MOUSE_DRAG steps at quarter distances using integer division.
     * drag(100, 100, 120, 100, 0) posts drags at x 105, 110, 115 and 120. A 30-pixel drag
     * truncates its first step to 7. The modifiers are held on every event, and settle lets the
     * last redraw finish before anything is checked.
     */
    void drag(int x0, int y0, int x1, int y1, int modifiers) throws Exception
    {
        page.post(Event.MOUSE_DOWN, x0, y0, 0, modifiers);
        for (int i = 1; i <= 4; i++)
            page.post(Event.MOUSE_DRAG, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0, modifiers);
        page.post(Event.MOUSE_UP, x1, y1, 0, modifiers);
        page.settle();
    }

    SceneNode target()
    {
        // After open this is the "Group" transform named by DefaultSelectedTransform, unless a
        // test selects another one.
        return page.applet.controller.selectedTransform;
    }

    /** Where the origin of the selected transform is drawn on the display. */
    float[] screen()
    {
        // Putting the zero vector through the world matrix gives the transform's world origin,
        // which the engine then projects. Only the two screen coordinates are kept, so screen()
        // reads (100, 100) for the untouched box in the 200 by 200 display.
        float[] c = Renderer.transformVector(new float[3], target().worldMatrix);
        float[] p = page.applet.engine.project(c[0], c[1], c[2]);
        return new float[] { p[0], p[1] };
    }

    /** Puts the selected transform back where the scene had it. */
    void restore() throws Exception
    {
        // Returns to the state saved at load or by the last setOriginalTransformState, so a later
        // step starts from that saved pose.
        page.applet.restoreOriginalTransformState();
        page.settle();
    }

    @Test
    public void dragTurnsOrMovesByMouseModeWithSwapsAndLocks() throws Exception
    {
        // Mouse mode 0 needs no setter because it is what the applet starts in; the toolbar test
        // also sees mode 0 pressed at start.
        Applet3da applet = open(scene()).applet;
        drag(100, 100, 120, 100, 0); // mode 0 turns about the vertical
        // 20 pixels across gives an angle of 20 / 70 ≈ 0.286 radians, so a horizontal drag turns
        // by one radian every 70 pixels.
        assertEquals(20 / 70f, target().rotation[3], 1e-3);
        // The axis is ±y, and the sign is not checked.
        assertEquals(1, Math.abs(target().rotation[1]), 1e-3);
        assertEquals(0, target().position[0], 0);

        restore();
        applet.setMouseAction(1); // mode 1 moves with the pointer
        drag(100, 100, 120, 90, 0);
        // Within 0.6 pixel the origin ends exactly under the pointer, which moved from (100, 100)
        // to (120, 90).
        assertArrayEquals(new float[] { 120, 90 }, screen());
        assertEquals(0, target().rotation[3], 0);

        restore();
        drag(100, 100, 120, 100, Event.SHIFT_MASK); // shift: turns instead
        assertEquals(0, target().position[0], 0);
        assertNotEquals(0, target().rotation[3], 1e-3);

        restore();
        drag(100, 100, 100, 120, Event.CTRL_MASK); // ctrl: moves in depth instead of up and down
        assertEquals(0, target().position[1], 0);
        assertTrue(target().position[2] > 0);

        restore();
        // With the vertical locked, the diagonal drag to (120, 120) keeps only its 20 pixels
        // across, so the origin ends at (120, 100).
        applet.setMouseDisable(1); // the vertical locked
        drag(100, 100, 120, 120, 0);
        assertArrayEquals(new float[] { 120, 100 }, screen());
        // The lock is changed before restore; restore only resets the transform, so this order
        // makes no difference.
        applet.setMouseDisable(2); // the horizontal locked
        restore();
        drag(100, 100, 120, 120, 0);
        assertArrayEquals(new float[] { 100, 120 }, screen());

        // Cleared first, because the vertical lock left from above would otherwise block the meta
        // case.
        applet.setMouseDisable(0);
        restore();
        // meta: held to the first direction the pointer takes, here down
        page.post(Event.MOUSE_DOWN, 100, 100, 0, Event.META_MASK);
        // This first step goes 1 across and 5 down, so down is the first direction. The later 30
        // across are then dropped, and only the 20 down remain.
        page.post(Event.MOUSE_DRAG, 101, 105, 0, Event.META_MASK);
        page.post(Event.MOUSE_DRAG, 130, 120, 0, Event.META_MASK);
        page.post(Event.MOUSE_UP, 130, 120, 0, Event.META_MASK);
        page.settle();
        assertArrayEquals(new float[] { 100, 120 }, screen());
    }

    /**
     * Declared in this class, so unqualified calls here take float arrays with a tolerance of 0.6
     * pixel and put the actual values in the failure message.
     */
    static void assertArrayEquals(float[] expected, float[] actual)
    {
        org.junit.Assert.assertArrayEquals(Arrays.toString(actual), expected, actual, 0.6f);
    }

    @Test
    public void rotateTypeBalanceUserAxesAndCameraChangeHowDragsTurnAndMove() throws Exception
    {
        Applet3da applet = open(scene()).applet;
        // Saving this tilt as the original state makes each later restore() return to it rather
        // than to the loaded pose.
        applet.setRotAng(0.5f, 0.3f, 0);
        applet.setOriginalTransformState();
        // A diagonal of 20 across and 15 down, so that the order in which the two directions are
        // applied can matter.
        drag(100, 100, 120, 115, 0);
        float[][] plain = SceneObject.axisAngleToMatrix(target().rotation);
        restore();
        applet.setBalancedObjectController(true); // the two directions composed one after the other
        drag(100, 100, 120, 115, 0);
        // Balanced mode composes the two turns one after the other, which changes entry [0][2] of
        // the resulting matrix.
        assertNotEquals(plain[0][2], SceneObject.axisAngleToMatrix(target().rotation)[0][2], 1e-3);
        applet.setBalancedObjectController(false);

        restore();
        applet.setRotateType(true); // the drag sets a spin that goes on
        drag(100, 100, 130, 100, 0);
        // A 30-pixel drag sets a spin of 30 / 1500 = 0.02 radian.
        assertEquals(30 / 1500f, target().selfRotation[3], 1e-4);
        float spin = target().rotation[3];
        // Waits 300 ms; the changed angle afterwards shows the spin keeps turning the transform
        // with no further input.
        Thread.sleep(300);
        assertNotEquals(spin, target().rotation[3], 1e-4);
        applet.setRotateType(false);

        restore();
        // The spin set above is zeroed here so that it cannot keep turning the box during the
        // following drags.
        target().selfRotation = new float[4];
        applet.setMouseAction(1);
        applet.setSelectedCameraByName("Camera");
        applet.setUserDefinedAxisEnabled(true); // with a camera, moves go along the user axes
        applet.setUserAxisTransformByName("Axes");
        drag(100, 100, 120, 100, 0);
        float[] p = screen();
        // The 20-pixel horizontal drag, along the quarter-turned user axes, leaves x at 100 and
        // moves y by more than 5 pixels.
        assertEquals(100, p[0], 0.6);
        assertNotEquals(100, p[1], 5);
        applet.setUserDefinedAxisEnabled(false);

        // a camera under the selected transform: moving it moves the view the other way, unless CameraControllerType is 2
        applet.setSelectedTransformByName("Rig");
        // Still in mouse mode 1, so this drag moves "Rig" rather than turning it.
        drag(100, 100, 120, 100, 0);
        assertTrue(target().position[0] < 0);
        for (int type = 1; type <= 2; type++)
        {
            restore();
            applet.setCameraControllerType(type);
            drag(100, 100, 120, 100, 0);
            // Type 1 keeps the same sign as the default, negative for a drag to the right, and
            // type 2 flips it to positive.
            assertEquals("type " + type, type == 1 ? -1 : 1, Math.signum(target().position[0]), 0);
        }
    }

    @Test
    public void onDragModeDrawsDraftsWhileDragging() throws Exception
    {
        // Mode 1 is chosen below so that a drag moves the box.
        Applet3da applet = open(scene(), "OnDragMode", "1").applet;
        assertEquals(1, applet.getOnDragMode());
        applet.setMouseAction(1);
        page.post(Event.MOUSE_DOWN, 100, 100, 0, 0);
        // The pointer has moved only 4 pixels with the button still down, so the drag is in
        // progress when the frame is read.
        page.post(Event.MOUSE_DRAG, 104, 100, 0, 0);
        page.settle();
        // inside the front face, off its diagonal edge
        assertEquals("wireframe draft", BG, page.pixel(119, 100));
        page.post(Event.MOUSE_UP, 104, 100, 0, 0);
        page.settle();
        // After release the full render returns and fills the same spot with the lit white face.
        assertEquals(0xffffff, page.pixel(119, 100));
    }

    @Test
    public void arrowKeysMoveWhileHeldUnlessTheUIIsOffOrTheFocusGone() throws Exception
    {
        // With ActiveOnlyOnFocus, keys take effect only after GOT_FOCUS, so that event is posted
        // first.
        Applet3da applet = open(scene(), "DefaultMouseAction", "1", "ActiveOnlyOnFocus", "true").applet;
        page.post(Event.GOT_FOCUS, 0, 0, 0, 0);
        page.post(Event.KEY_ACTION, 0, 0, Event.RIGHT, 0);
        // Holds Right for 500 ms; the origin must pass x 105 from its start at 100.
        Thread.sleep(500);
        page.post(Event.KEY_ACTION_RELEASE, 0, 0, Event.RIGHT, 0);
        page.settle();
        float moved = screen()[0];
        assertTrue("10 pixels a frame while held", moved > 105);
        // Waits 200 ms after the release; any further movement would fail the equality with no
        // tolerance.
        Thread.sleep(200);
        assertEquals("stops when let go", moved, screen()[0], 0);

        page.post(Event.LOST_FOCUS, 0, 0, 0, 0); // paused without the focus
        page.post(Event.KEY_ACTION, 0, 0, Event.UP, 0);
        Thread.sleep(300);
        page.post(Event.KEY_ACTION_RELEASE, 0, 0, Event.UP, 0);
        // y is checked against 100, its value before the press, because no move happens while the
        // focus is lost.
        assertEquals(100, screen()[1], 0.6);

        // Focus comes back so that the UI switch alone is what blocks the keys and the drag that
        // follow.
        page.post(Event.GOT_FOCUS, 0, 0, 0, 0);
        applet.enableUI(false);
        assertFalse(applet.getUIEnabled());
        page.post(Event.KEY_ACTION, 0, 0, Event.UP, 0);
        Thread.sleep(300);
        page.post(Event.KEY_ACTION_RELEASE, 0, 0, Event.UP, 0);
        drag(100, 100, 100, 150, 0);
        // Both checks compare against the position left by the first key press, so neither input
        // moved the box.
        assertEquals(moved, screen()[0], 0);
        assertEquals(100, screen()[1], 0.6);
    }

    /** Two boxes, one in front of the other and both in selectable groups: "Front" at the middle, "Back" behind and to the right. */
    static SceneWriter overlapping()
    {
        // Root 0 holds the two groups (1 and 3) and the light (5). Front is a white cube of
        // half-size 100 centred at z 300, and Back is a red cube of half-size 400 centred at (300,
        // 0, -300).
        SceneWriter w = new SceneWriter();
        w.group(0, "Scene", 1, 3, 5);
        w.group(1, "FrontGroup", 2).field(0x0b, SceneWriter.bytes(1));
        w.mesh(2, "Front", 3, new float[] { 1, 1, 1 }, SceneWriter.boxVertices(0, 0, 300, 100), SceneWriter.BOX_FACES);
        w.group(3, "BackGroup", 4).field(0x0b, SceneWriter.bytes(1));
        w.mesh(4, "Back", 3, new float[] { 1, 0, 0 }, SceneWriter.boxVertices(300, 0, -300, 400), SceneWriter.BOX_FACES);
        return light(w, 5);
    }

    @Test
    public void aClickSelectsTheFrontShapeUnderThePointerAndItsTransform() throws Exception
    {
        // Shape indices follow mesh order (Front 0, Back 1), and transform indices follow group
        // order (FrontGroup 0, BackGroup 1).
        Applet3da applet = open(overlapping(), "SelectShapeByClick", "true", "SelectTransformByClick", "true").applet;
        page.post(Event.MOUSE_DOWN, 100, 100, 0, 0);
        assertEquals(0, applet.getSelectedShape());
        assertEquals("FrontGroup", applet.getTransformName(applet.getSelectedTransform()));
        page.post(Event.MOUSE_DOWN, 160, 100, 0, 0);
        assertEquals(1, applet.getSelectedShape());
        assertEquals("BackGroup", applet.getTransformName(applet.getSelectedTransform()));
        // The corner hits nothing, so both selections return to -1.
        page.post(Event.MOUSE_DOWN, 5, 5, 0, 0);
        assertEquals(-1, applet.getSelectedShape());
        assertEquals(-1, applet.getSelectedTransform());
        // The first event is 4; then each click sends 1 for the shape and 2 for the transform,
        // each as (new, previous). The first pair has previous -1 because this scene has no
        // "Group" for DefaultSelectedTransform to select. The clicks run 0 then 1 then -1, which
        // gives (0, -1), (1, 0) and (-1, 1).
        assertEquals(Arrays.asList("page(4, null, null, null)", "page(1, 0, -1, null)", "page(2, 0, -1, null)", "page(1, 1, 0, null)", "page(2, 1, 0, null)",
            "page(1, -1, 1, null)", "page(2, -1, 1, null)"), page.events());
    }

    @Test
    public void thePageMayRefuseASelection() throws Exception
    {
        Applet3da applet = open(new Applet3da()
        {
            // Returns true only for event 1, the shape selection, and false for every other event.
            public Object SendEvent(int e, Object p1, Object p2, Object p3)
            {
                return e == 1;
            }
        }, overlapping(), "SelectShapeByClick", "true", "SelectTransformByClick", "true").applet;
        page.post(Event.MOUSE_DOWN, 100, 100, 0, 0);
        // The shape stays unselected because the page returned true for event 1, while the
        // transform change (event 2) still goes through.
        assertEquals(-1, applet.getSelectedShape());
        assertEquals("FrontGroup", applet.getTransformName(applet.getSelectedTransform()));
    }

    @Test
    public void movingOverAnotherShapeSendsEvent6() throws Exception
    {
        open(overlapping(), "MouseOverEventEnabled", "true");
        page.post(Event.MOUSE_MOVE, 100, 100, 0, 0);
        // The second move stays over the same shape and sends nothing, which is why only three 6
        // events follow the 4.
        page.post(Event.MOUSE_MOVE, 101, 100, 0, 0);
        page.post(Event.MOUSE_MOVE, 160, 100, 0, 0);
        page.post(Event.MOUSE_MOVE, 5, 5, 0, 0);
        assertEquals(Arrays.asList("page(4, null, null, null)", "page(6, 0, -1, null)", "page(6, 1, 0, null)", "page(6, -1, 1, null)"), page.events());
    }

    static File toolbar(File file) throws Exception
    {
        // On the 200 by 200 display, Move's "Right - 15" puts it at x 185 to 194 and Home's
        // "Bottom - 15" puts it at y 185 to 194. That is why the test reads (190, 10) and (10,
        // 190), while Turn covers (10, 10).
        String layout = "NumOfButtons = 3\n"
            + SceneWriter.button("Turn", 0, null, "5", "5", 10, "turn", "turn_on")
            + SceneWriter.button("Move", 1, null, "Right - 15", "5", 10, "move", "move_on")
            + SceneWriter.button("Home", -1, "http://example.com/home", "5", "Bottom - 15", 10, "home", "home_on")
            + "EndOfFile\n";
        // Turn and Move have green off images and yellow on images, and Home is cyan either way,
        // so pixel colours show which button is pressed.
        return SceneWriter.toolbar(file, layout, "turn", SceneWriter.square(10, 0x00ff00), "turn_on", SceneWriter.square(10, 0xffff00),
            "move", SceneWriter.square(10, 0x00ff00), "move_on", SceneWriter.square(10, 0xffff00), "home", SceneWriter.square(10, 0x00ffff), "home_on", SceneWriter.square(10, 0x00ffff));
    }

    void waitForToolbar() throws Exception
    {
        // Polls every 20 ms until the buttons appear, for at most five seconds. It does not fail
        // on timeout, so the pixel checks that follow catch a toolbar that never loaded. The
        // redraw then paints the frame with the buttons.
        long end = System.currentTimeMillis() + 5000;
        while (page.applet.controller.buttons == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        page.applet.RedrawAfterAct();
        page.settle();
    }

    @Test
    public void toolbarButtonsSwitchModesOpenLinksAndShowTheirNames() throws Exception
    {
        toolbar(folder.newFile("bar.zip"));
        Applet3da applet = open(scene(), "Toolbar", "bar.zip").applet;
        waitForToolbar();
        assertEquals("pressed: the mouse mode is 0", 0xffff00, page.pixel(10, 10));
        assertEquals(0x00ff00, page.pixel(190, 10));
        assertEquals(0x00ffff, page.pixel(10, 190));
        // (5, 5) is the top-left corner of Turn's 10-pixel square, which square() paints magenta;
        // it shows the background through the transparency.
        assertEquals("transparent corner", BG, page.pixel(5, 5));

        // The move comes before the press; the status check below expects "Move" to have been
        // shown.
        page.post(Event.MOUSE_MOVE, 190, 10, 0, 0);
        page.post(Event.MOUSE_DOWN, 190, 10, 0, 0);
        page.settle();
        assertEquals(1, applet.getMouseAction());
        assertEquals(0xffff00, page.pixel(190, 10));
        assertEquals(0x00ff00, page.pixel(10, 10));
        // Home's action is -1, so the mode stays 1 and the button only opens its link in a new
        // window.
        page.post(Event.MOUSE_DOWN, 10, 190, 0, 0);
        assertEquals(1, applet.getMouseAction());
        assertTrue(page.contextCalls.toString(), page.contextCalls.contains("showStatus [Move]"));
        assertTrue(page.contextCalls.contains("showDocument [http://example.com/home, _blank]"));
        List<String> events = page.events();
        // Event 3 carries the button index and its name; only the last two events are compared.
        assertEquals(Arrays.asList("page(3, 1, Move, null)", "page(3, 2, Home, null)"), events.subList(events.size() - 2, events.size()));

        applet.setToolbarVisible(false);
        page.settle();
        assertFalse(applet.getToolbarVisible());
        assertEquals(0xffffff, page.pixel(100, 100) | page.pixel(190, 10));
        // (10, 10) is where Turn would be.
        page.post(Event.MOUSE_DOWN, 10, 10, 0, 0);
        assertEquals("hidden buttons take no clicks", 1, applet.getMouseAction());
    }

    @Test
    public void aToolbarLoadedAtRunTimeOrHiddenByItsParam() throws Exception
    {
        toolbar(folder.newFile("bar.zip"));
        Applet3da applet = open(scene(), "Toolbar", "bar.zip", "HideToolbar", "true").applet;
        waitForToolbar();
        assertFalse(applet.getToolbarVisible());
        assertEquals(BG, page.pixel(10, 190));

        // Clearing buttons makes waitForToolbar wait for the reload rather than return at once on
        // the old buttons.
        applet.controller.buttons = null;
        applet.loadToolbar("bar.zip");
        waitForToolbar();
        applet.setToolbarVisible(true);
        page.settle();
        assertEquals(0x00ffff, page.pixel(10, 190));
    }

    @Test
    public void theLogoIsRedAndLinksToTheVendorAsUnlicensed() throws Exception
    {
        open(scene());
        // the logo's first opaque pixel, its red raised to 200 in the unlicensed image
        assertEquals(0xc88387, page.pixel(200 - 23 + 9, 200 - 21));
        page.post(Event.MOUSE_MOVE, 200 - 23 + 9, 200 - 21, 0, 0);
        assertTrue(page.contextCalls.toString(), page.contextCalls.contains("showStatus [http://www.toolbar-vendor.example/ (Unlicensed)]"));
        // Clicks the same pixel; only the first showDocument call recorded is checked.
        page.post(Event.MOUSE_DOWN, 200 - 23 + 9, 200 - 21, 0, 0);
        String shown = page.contextCalls.stream().filter(c -> c.startsWith("showDocument")).findFirst().get();
        assertTrue(shown, shown.startsWith("showDocument [http://www.toolbar-vendor.example/cgi-bin/log.plx?peg=-1&refer="));
        assertTrue(shown.endsWith(", _blank]"));
    }

    @Test
    public void progressBarAndLoadingLogo() throws Exception
    {
        scene().save(new File(folder.getRoot(), "scene.3da"));
        // Built with show rather than open, so the frames below are drawn by calling drawFrame
        // directly while progressValue is set by hand.
        page = new AppletPage(folder.getRoot(), "Source", "scene.3da", "BGColor", "#000080", "ProgressForeCol", "#ff0000").show(200, 100);
        page.applet.progressValue = 500;
        page.applet.drawFrame();
        assertEquals("loading logo in the middle", 0x838387, page.pixel(90 + 9, 39));
        // along the bottom: x 5 to 97, y 90 to 95, half filled
        assertEquals(0xff0000, page.pixel(6, 92));
        // A value of 500 fills half of the 92-pixel span, up to about x 51, so x 50 is red and x
        // 52 is the grey remainder.
        assertEquals(0xff0000, page.pixel(50, 94));
        assertEquals(0x808080, page.pixel(52, 90));
        assertEquals(BG, page.pixel(98, 92));
        page.close();

        // "Right - 10" on a 200-wide display puts the right edge at x 190, so pixel 189 is inside
        // and 190 is background. With progressValue left untouched, the bar shows only its green
        // back colour.
        page = new AppletPage(folder.getRoot(), "Source", "scene.3da", "BGColor", "#000080", "ProgressLocation", "10,10,Right - 10,20",
            "ProgressBackCol", "#00ff00", "DisableLoadingLogo", "true").show(200, 100);
        page.applet.drawFrame();
        assertEquals(0x00ff00, page.pixel(189, 19));
        assertEquals(BG, page.pixel(190, 19));
        // DisableLoadingLogo leaves (99, 39), the middle spot checked for the logo earlier, at the
        // background colour.
        assertEquals(BG, page.pixel(99, 39));
        page.close();

        page = new AppletPage(folder.getRoot(), "Source", "scene.3da", "BGColor", "#000080", "DisableProgressBar", "true").show(200, 100);
        page.applet.drawFrame();
        assertEquals(BG, page.pixel(6, 92));
        page.close();

        // smart loads pending after the scene is up: the bar again
        open(scene());
        // Faking one pending load brings the bar back along the bottom of a 200-tall display once
        // the frame is redrawn, checked at y 192.
        page.applet.engine.pendingLoads = 1;
        page.applet.RedrawAfterAct();
        page.settle();
        assertEquals(0xffffff, page.pixel(6, 192));
        // Reset so that the engine no longer reports a pending load for the rest of the test.
        page.applet.engine.pendingLoads = 0;
    }
}
