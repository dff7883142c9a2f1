// Stand-in for the page's JavaScript window (LiveConnect), which no browser
// provides to this JDK: the applet's SendEvent reaches it by reflection, and
// each call is printed as "event: name(args...)". The JDK's own jdk.jsobject
// module shadows this class, so it is compiled and run with
// --limit-modules java.desktop (see stubs/run).
package netscape.javascript;

import java.applet.Applet;

public class JSObject
{
    public static JSObject getWindow(Applet applet)
    {
        return new JSObject();
    }

    public Object call(String name, Object[] args)
    {
        StringBuilder line = new StringBuilder("event: " + name + "(");
        for (int i = 0; args != null && i < args.length; i++)
            line.append(i == 0 ? "" : ", ").append(args[i]);
        System.out.println(line.append(")"));
        return null;
    }
}
