package kd.bos.host;

import static org.junit.Assert.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class EveryFormOpensTest {

    @Test
    public void everyRegisteredFormOpensNew() {
        List<String> failed = new ArrayList<>();
        for (String[] key : Registry.hosts(Registry.FORM)) {
            try {
                Start.open(key[0], null);
            } catch (RuntimeException | LinkageError e) {
                StringWriter trace = new StringWriter();
                e.printStackTrace(new PrintWriter(trace));
                failed.add(key[0] + ": " + trace.toString().split("\n\tat kd.bos.host")[0]);
            }
        }
        assertTrue(failed.size() + " forms fail:\n" + String.join("\n", failed), failed.isEmpty());
    }
}
