package kd.fi.er.formplugin;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.host.Start;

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
}
