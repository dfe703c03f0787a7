/*
 * Stand-in for the browser's JavaScript bridge, which comes with the browser's Java plug-in.
 * eval prints the script it is given on one line of standard output, prefixed "JavaScript: ".
 */
package netscape.javascript;

import java.applet.Applet;

public class JSObject {

    public static JSObject getWindow(Applet applet) {
        return new JSObject();
    }

    public Object eval(String script) {
        System.out.println("JavaScript: " + script);
        return null;
    }
}
