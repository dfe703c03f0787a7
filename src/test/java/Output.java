import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Collects what the program prints, so that a test sees which page scripts the applets ran
 * (the JavaScript bridge prints each one as "JavaScript: ...").
 */
class Output {
    private static final PrintStream original = System.out;
    private static ByteArrayOutputStream buffer;

    static void capture() {
        buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
    }

    static void release() {
        System.setOut(original);
    }

    static String text() {
        return buffer.toString();
    }

    /** Waits up to the given time for the text to be printed; true when it was. */
    static boolean waitFor(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!text().contains(text) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return text().contains(text);
    }

    static int count(String text) {
        return text().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }
}
