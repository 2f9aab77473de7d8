// Stand-in for the host platform: the AI assistant; the stand-in records each page that calls it up.
package kd.bos.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class AIPlatformUtil {

    private static final List<String> INVOKED = new ArrayList<>();

    /** Calls up the AI assistant over the page. */
    public static void invokeAIRobot(IFormView view) {
        synchronized (INVOKED) {
            INVOKED.add(view.getPageId());
        }
    }

    /** The page ids that called up the assistant, in order. */
    public static List<String> getInvokedPages() {
        synchronized (INVOKED) {
            return new ArrayList<>(INVOKED);
        }
    }
}
