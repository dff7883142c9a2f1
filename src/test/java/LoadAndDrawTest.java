import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The applet loads a .3da scene from its Source and draws it. */
public class LoadAndDrawTest extends PageFixture
{
    /** A red flat box and a blue Gouraud box, side by side under a group, lit from the viewer. */
    static SceneWriter twoBoxes()
    {
        SceneWriter w = new SceneWriter();
        w.group(0, "Scene", 1, 4);
        w.group(1, "Boxes", 2, 3);
        // Shade 3 is flat and shade 0 is Gouraud. The two boxes are at x -250 and 250, with half
        // 150.
        w.mesh(2, "RedBox", 3, new float[] { 1, 0, 0 }, SceneWriter.boxVertices(-250, 0, 0, 150), SceneWriter.BOX_FACES);
        w.mesh(3, "BlueBox", 0, new float[] { 0, 0, 1 }, SceneWriter.boxVertices(250, 0, 0, 150), SceneWriter.BOX_FACES);
        w.element(SceneWriter.LIGHT, 4).field(0x04, SceneWriter.string("Light")).field(0x01, SceneWriter.bytes(1))
            .field(0x02, SceneWriter.floats(255, 255, 255)).field(0x03, SceneWriter.floats(0, 0, -1)).field(0x05, SceneWriter.ints(1));
        return w;
    }

    AppletPage open(String source, String... params) throws Exception
    {
        String[] all = new String[params.length + 2];
        all[0] = "Source";
        all[1] = source;
        System.arraycopy(params, 0, all, 2, params.length);
        page = new AppletPage(folder.getRoot(), all);
        return page.open(320, 240);
    }

    @Test
    public void sceneLoadsAndItsMeshesAreDrawnInTheirColours() throws Exception
    {
        twoBoxes().save(folder.newFile("boxes.3da"));
        Applet3da applet = open("boxes.3da", "BGColor", "#102030").applet;

        assertEquals(2, applet.getNumberOfShapes());
        assertEquals("RedBox", applet.getShapeName(0));
        assertEquals("BlueBox", applet.getShapeName(1));
        // Only "Boxes" counts; the scene group 0 is not reported as a transform.
        assertEquals(1, applet.getNumberOfTransforms());
        assertEquals("Boxes", applet.getTransformName(0));

        // the centre of each box's front face, projected as the renderer projects it, reduced to the display
        for (int m = 0; m < 2; m++)
        {
            Mesh mesh = (Mesh) applet.scene.meshes.elementAt(m);
            float[] c = new float[3];
            // Vertices 4 and 7 are opposite corners of the +z face, so their midpoint is its
            // centre.
            for (int v : new int[] { 4, 7 })
                for (int k = 0; k < 3; k++)
                    c[k] += mesh.transformedVertices[v][k] / 2;
            float[] p = applet.engine.project(c[0], c[1], c[2]);
            // Projections are in render pixels; k render pixels make one display pixel.
            int k = applet.engine.renderWidth / applet.engine.bufferWidth;
            int color = page.pixel((int) p[0] / k, (int) p[1] / k);
            if (m == 0)
                assertEquals("flat red, fully lit", 0xff0000, color);
            else
                assertTrue("Gouraud blue: " + Integer.toHexString(color), (color & 0xffff00) == 0 && color != 0);
        }
        assertEquals(0x102030, page.pixel(5, 5));
        assertEquals(0x102030, page.pixel(160, 20));
    }

    @Test
    public void aCameraWithoutItsFieldOfViewSeesAHundredDegrees() throws Exception
    {
        SceneWriter w = twoBoxes();
        w.element(SceneWriter.CAMERA, 5).field(0x05, SceneWriter.string("Camera"))
            .field(0x02, SceneWriter.floats(0, 0, 1, 0)).field(0x03, SceneWriter.floats(0, 0, 1600));
        // Group 0 is written again, now listing the camera 5 among its children.
        w.group(0, "Scene", 1, 4, 5);
        w.save(folder.newFile("boxes.3da"));
        open("boxes.3da", "DefaultCamera", "Camera", "AntiAliasMode", "0", "BGColor", "#102030");
        // the 240 pixels of height see 100 degrees: the front faces, 1450 away, are 250 / (1450 tan 50°) of 120 pixels off the middle
        int off = Math.round(120 * 250 / (1450 * (float) Math.tan(Math.toRadians(50))));
        assertEquals(0xff0000, page.pixel(160 - off, 120));
        int blue = page.pixel(160 + off, 120);
        assertTrue(Integer.toHexString(blue), (blue & 0xffff00) == 0 && blue != 0);
    }

    /** Serves the scene to the first request on the server once the test has done what it does while the scene is on its way. */
    static void serve(ServerSocket server, byte[] scene, Runnable meanwhile) throws Exception
    {
        // Accepts once; a second request would stay in the backlog unanswered. The response has no
        // length, so the body ends when the socket closes.
        try (Socket client = server.accept())
        {
            meanwhile.run();
            OutputStream out = client.getOutputStream();
            out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes());
            out.write(scene);
        }
    }

    @Test
    public void stopReleasesTheSceneAndStartLoadsAndAnimatesItAgain() throws Exception
    {
        ScriptingTest.scene().save(folder.newFile("scene.3da"));
        Applet3da applet = open("scene.3da", "AntiAliasMode", "2").applet;
        applet.playAnimationByName("Loop");
        long end = System.currentTimeMillis() + 5000;
        // Spins until a frame is in progress, up to 5 s, so that stop lands in the middle of one.
        while (!applet.drawing && System.currentTimeMillis() < end)
            Thread.onSpinWait();
        applet.stop(); // most likely in the middle of a frame
        // Checked right after stop: stop returns with the frame ended and the scene released.
        assertFalse(applet.drawing);
        assertNull(applet.scene);
        applet.start();
        // loaded again, and the update loop plays the running track to its end
        ScriptingTest.waitFor(() -> applet.scene != null && ((SceneNode) applet.scene.groups.elementAt(0)).position[0] > 299.9f);
        page.close();

        // stopped and started again while the scene is still on its way: the one load ends, and the loop animates it
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
        {
            page = new AppletPage(folder.getRoot(), "Source", "http://127.0.0.1:" + server.getLocalPort() + "/scene.3da").show(200, 200);
            Applet3da again = page.applet;
            again.start();
            // The stop and start happen while the one request is open and unanswered; the scene
            // still has to arrive through it.
            serve(server, ScriptingTest.scene().toBytes(), () -> {
                again.stop();
                again.start();
            });
            ScriptingTest.waitFor(() -> again.scene != null && ((SceneNode) again.scene.groups.elementAt(0)).position[0] > 299.9f);
        }
    }

    @Test
    public void missingFileEndsInTheErrorMessage() throws Exception
    {
        Applet3da applet = open("missing.3da").applet;

        assertNull(applet.scene);
        assertTrue(applet.statusMessage, applet.statusMessage.startsWith("File not Found: "));
        assertTrue(applet.statusMessage.contains("missing.3da"));
        assertEquals(0, applet.getNumberOfShapes());
    }

    @Test
    public void badHeaderEndsInTheErrorMessage() throws Exception
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(folder.newFile("bad.3da"))))
        {
            zip.putNextEntry(new ZipEntry("scene"));
            // A readable zip whose "scene" entry lacks the header gives this exact message.
            zip.write("not a scene".getBytes());
        }
        Applet3da applet = open("bad.3da").applet;

        assertNull(applet.scene);
        assertEquals("Can't load file: 3da file header error", applet.statusMessage);
    }
}
