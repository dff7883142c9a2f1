import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A page that embeds Applet3da in a window, with the test's own AppletStub and a context that records its calls. */
public class AppletPage implements AppletStub
{
    /**
     * Keys are kept in lower case, as getParameter looks them up, so names match in any case.
     */
    final Map<String, String> params = new HashMap<>();
    final List<String> contextCalls = new ArrayList<>();
    Applet3da applet = new Applet3da();
    final URL documentBase;
    Frame frame;
    /** What the page-script stand-in prints while the page is open. */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    final PrintStream console = System.out;

    AppletPage(File folder, String... nameValues) throws Exception
    {
        documentBase = new File(folder, "page.html").toURI().toURL();
        // Arguments come in name, value pairs.
        for (int i = 0; i < nameValues.length; i += 2)
            params.put(nameValues[i].toLowerCase(), nameValues[i + 1]);
    }

    /** Shows the applet at the given size, starts it and waits until its scene is loaded and drawn. */
    AppletPage open(int width, int height) throws Exception
    {
        show(width, height);
        applet.start();
        // Up to 10 seconds for the scene, then the frame it started is waited for.
        long end = System.currentTimeMillis() + 10000;
        while (!applet.isSceneLoaded() && System.currentTimeMillis() < end)
            Thread.sleep(20);
        settle();
        return this;
    }

    /** Shows the applet at the given size and initializes it. */
    AppletPage show(int width, int height) throws Exception
    {
        params.put("width", Integer.toString(width));
        params.put("height", Integer.toString(height));
        // Redirected before init so every line the applet prints, event lines included, is
        // captured; close() restores it.
        System.setOut(new PrintStream(out, true));
        applet.setStub(this);
        applet.setPreferredSize(new Dimension(width, height));
        frame = new Frame();
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        applet.init();
        return this;
    }

    /** Waits for the frame being drawn to be done. */
    void settle() throws InterruptedException
    {
        long end = System.currentTimeMillis() + 5000;
        // Sleeps at least once, since a frame may not have started drawing yet; gives up after 5
        // seconds.
        do
            Thread.sleep(100);
        while (applet.drawing && System.currentTimeMillis() < end);
    }

    /** The page function calls the applet made, as the JSObject stand-in printed them. */
    List<String> events()
    {
        List<String> events = new ArrayList<>();
        for (String line : out.toString().split("\n"))
            if (line.startsWith("event: "))
                events.add(line.substring(7));
        return events;
    }

    int pixel(int x, int y)
    {
        // Reads the current target and drops the top byte.
        return applet.engine.colorBuffer[y * applet.engine.width + x] & 0xffffff;
    }

    /** Posts an event to the applet, as its window does. */
    void post(int id, int x, int y, int key, int modifiers)
    {
        applet.postEvent(new Event(applet, System.currentTimeMillis(), id, x, y, key, modifiers));
    }

    void close()
    {
        applet.stop();
        applet.destroy();
        frame.dispose();
        System.setOut(console);
    }

    public boolean isActive()
    {
        return true;
    }

    public URL getDocumentBase()
    {
        return documentBase;
    }

    public URL getCodeBase()
    {
        // The code base is the page's folder too, so files the test writes there are found either
        // way.
        return documentBase;
    }

    public String getParameter(String name)
    {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext()
    {
        // Every AppletContext method returns an object or nothing, so null answers each of them;
        // every call is recorded with its arguments.
        return (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { AppletContext.class },
            (proxy, method, args) -> {
                contextCalls.add(method.getName() + (args == null ? "" : " " + Arrays.asList(args)));
                return null;
            });
    }

    /**
     * The window size is set by show(), so resize requests are ignored.
     */
    public void appletResize(int width, int height)
    {
    }
}
