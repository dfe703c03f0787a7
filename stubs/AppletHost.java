/*
 * Stand-in for the applet host, the browser with its Java plug-in. Run as
 *   java AppletHost AppletClass name=value ...
 * it creates the applet, hands it the parameters and a status line (printed as "Status: ..."),
 * shows it in a window and calls init() then start(). Closing the window calls stop() and
 * destroy() and ends the program.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class AppletHost {

    public static void main(String[] args) throws Exception {
        String[] parameters = new String[args.length - 1];
        System.arraycopy(args, 1, parameters, 0, parameters.length);
        open(args[0], parameters);
    }

    /**
     * Creates the applet, shows it in a window, calls init() then start() on the calling thread
     * and returns the applet.
     */
    public static Applet open(String className, String[] parameters) throws Exception {
        final Map values = new HashMap();
        for (int i = 0; i < parameters.length; i++) {
            int separator = parameters[i].indexOf('=');
            values.put(parameters[i].substring(0, separator), parameters[i].substring(separator + 1));
        }
        final Applet applet = (Applet) Class.forName(className).getDeclaredConstructor().newInstance();
        // One object is both the applet's stub and its context; it answers only what the applets call.
        applet.setStub((AppletStub) Proxy.newProxyInstance(AppletHost.class.getClassLoader(),
                new Class[] {AppletStub.class, AppletContext.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getParameter")) {
                    return values.get(args[0]);
                } else if (method.getName().equals("getAppletContext")) {
                    return proxy;
                } else if (method.getName().equals("showStatus")) {
                    System.out.println("Status: " + args[0]);
                }
                return null;
            }
        }));

        Frame frame = new Frame(className);
        frame.add(applet);
        frame.setSize(300, 100);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                applet.stop();
                applet.destroy();
                System.exit(0);
            }
        });
        frame.setVisible(true);
        applet.init();
        applet.start();
        return applet;
    }
}
