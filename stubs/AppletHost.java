// Stand-in for the applet host (a browser's Java plug-in or appletviewer),
// which no longer runs on this JDK. Like appletviewer, "AppletHost page.html"
// reads the page's first <applet> tag and its <param> tags and shows the
// applet in a window of the tag's size; closing the window stops and
// destroys it. It also stands in for the page's script: each line on
// standard input, "methodName arg ...", calls that public method of the
// applet and prints what it returns.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as both the applet's stub and its context, so the applet's calls for URLs, parameters and
 * context are answered from the fields that show fills in from the page.
 */
public class AppletHost implements AppletStub, AppletContext
{
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    final Map<String, String> params = new HashMap<>();
    URL documentBase;
    URL codeBase;
    Applet applet;
    String status = "";

    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            System.err.println("usage: AppletHost page.html");
            System.exit(2);
        }
        new AppletHost().show(Paths.get(args[0]).toAbsolutePath().toUri().toURL());
    }

    static Map<String, String> attributes(String tag)
    {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(tag);
        while (m.find())
            map.put(m.group(1).toLowerCase(), m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5));
        return map;
    }

    void show(URL page) throws Exception
    {
        String html = new String(Files.readAllBytes(Paths.get(page.toURI())), "UTF-8");
        Matcher tag = Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(html);
        if (!tag.find())
            throw new Exception("no <applet> tag in " + page);
        Map<String, String> attrs = attributes(tag.group(1));
        Matcher param = Pattern.compile("(?is)<param\\b([^>]*)>").matcher(tag.group(2));
        while (param.find())
        {
            Map<String, String> p = attributes(param.group(1));
            if (p.containsKey("name"))
                params.put(p.get("name").toLowerCase(), p.get("value"));
        }
        params.putAll(attrs);
        documentBase = page;
        codeBase = new URL(page, attrs.containsKey("codebase") ? attrs.get("codebase") : ".");
        if (!codeBase.toString().endsWith("/"))
            codeBase = new URL(codeBase + "/");
        String code = attrs.get("code").replaceAll("\\.class$", "");
        int width = Integer.parseInt(attrs.get("width"));
        int height = Integer.parseInt(attrs.get("height"));

        applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        applet.setStub(this);
        applet.setSize(width, height);
        applet.setPreferredSize(new Dimension(width, height));
        Frame frame = new Frame(code);
        frame.add(applet);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.pack();
        frame.setVisible(true);
        applet.init();
        applet.validate();
        applet.start();
        applet.requestFocus();
        script(System.in);
    }

    /** Calls the applet's public methods, one line "methodName arg ..." at a time. */
    void script(InputStream in) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = reader.readLine()) != null)
        {
            List<String> words = new ArrayList<>();
            Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
            while (m.find())
                words.add(m.group(1) != null ? m.group(1) : m.group(2));
            if (words.isEmpty())
                continue;
            try
            {
                System.out.println(call(words.get(0), words.subList(1, words.size())));
            }
            catch (Exception e)
            {
                System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
            }
        }
    }

    Object call(String name, List<String> args) throws Exception
    {
        for (Method method : applet.getClass().getMethods())
        {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.size())
                continue;
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++)
                values[i] = convert(args.get(i), types[i]);
            Object result = method.invoke(applet, values);
            return method.getReturnType() == void.class ? "ok" : result;
        }
        throw new NoSuchMethodException(name + " with " + args.size() + " arguments");
    }

    static Object convert(String s, Class<?> type)
    {
        if (type == int.class)
            return Integer.valueOf(s);
        if (type == long.class)
            return Long.valueOf(s);
        if (type == float.class)
            return Float.valueOf(s);
        if (type == double.class)
            return Double.valueOf(s);
        if (type == boolean.class)
            return Boolean.valueOf(s);
        return s;
    }

    // -- AppletStub --

    public boolean isActive()
    {
        // Always true here, even before start and after stop, whereas an applet host reports an
        // applet as active only between start and stop.
        return true;
    }

    public URL getDocumentBase()
    {
        return documentBase;
    }

    public URL getCodeBase()
    {
        return codeBase;
    }

    public String getParameter(String name)
    {
        return params.get(name.toLowerCase());
    }

    public AppletContext getAppletContext()
    {
        return this;
    }

    /**
     * Resize requests are ignored, while appletviewer resizes the applet's window.
     */
    public void appletResize(int width, int height)
    {
    }

    // -- AppletContext --

    public AudioClip getAudioClip(URL url)
    {
        // No clip is ever loaded, whereas appletviewer returns a playable clip for the URL.
        return null;
    }

    public Image getImage(URL url)
    {
        return java.awt.Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name)
    {
        // Always null, even for this applet's own name, whereas appletviewer finds applets on the
        // page by name.
        return null;
    }

    public Enumeration<Applet> getApplets()
    {
        return Collections.enumeration(Collections.singletonList(applet));
    }

    public void showDocument(URL url)
    {
        showDocument(url, "_self");
    }

    public void showDocument(URL url, String target)
    {
        System.out.println("showDocument: " + url + " " + target);
    }

    public void showStatus(String text)
    {
        if (text != null && !text.equals(status))
            System.out.println("status: " + text);
        status = text;
    }

    /**
     * Streams are dropped and getStream always gives null, while appletviewer keeps each stream
     * under its key for later lookup.
     */
    public void setStream(String key, InputStream stream)
    {
    }

    public InputStream getStream(String key)
    {
        return null;
    }

    public Iterator<String> getStreamKeys()
    {
        return Collections.emptyIterator();
    }
}
