package kd.fi.er.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;

import kd.bos.host.Start;
import kd.bos.mvc.form.FormView;

/** Records the test data files (src/test/resources/kd/fi/er/formplugin/...) into the store. */
public final class Fixtures {

    private Fixtures() {
    }

    /** The signed-in user (100001) in department 100002 of company 100001, base currency CNY (1); then the given files. */
    public static void load(String... files) {
        try {
            Start.load("src/test/resources/kd/fi/er/formplugin/applier.json");
            for (String f : files) {
                Start.load("src/test/resources/kd/fi/er/formplugin/" + f);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs a user's action lines on a form (as the start reads them); an action that throws fails the test. */
    public static String act(FormView view, String... lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start start = Start.on(view, new PrintStream(out, true));
        for (String line : lines) {
            start.perform(line);
        }
        String printed = new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
        if (printed.contains("\nfailed: ")) {
            throw new AssertionError(printed);
        }
        return printed;
    }
}
