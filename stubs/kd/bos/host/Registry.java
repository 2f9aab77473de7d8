// Stand-in for the host platform: reads the registry that joins each plug-in to its host.
package kd.bos.host;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The registry file {@code er-registry.txt} holds one line a host:
 * <pre>
 * form      FORMID            class [class ...]   form, bill, list and mobile plug-ins of a form
 * convert   SOURCE TARGET     class [class ...]   convert plug-ins of a conversion rule
 * operation ENTITY OPKEY      class [class ...]   operation plug-ins and validators of an operation
 * writeback SOURCE TARGET     class [class ...]   write-back plug-ins of a write-back rule
 * print     FORMID            class [class ...]   print plug-ins of a form's print
 * import    FORMID            class [class ...]   batch import plug-ins of a form's data import
 * </pre>
 * The key has as many words as the kind takes; the rest of the line are plug-in classes.
 */
public final class Registry {

    public static final String FORM = "form";
    public static final String CONVERT = "convert";
    public static final String OPERATION = "operation";
    public static final String WRITEBACK = "writeback";
    public static final String PRINT = "print";
    public static final String IMPORT = "import";

    private static final String FILE = "er-registry.txt";
    private static Map<String, List<String>> entries;

    private Registry() {
    }

    private static int keyWords(String kind) {
        return FORM.equals(kind) || PRINT.equals(kind) || IMPORT.equals(kind) ? 1 : 2;
    }

    private static synchronized Map<String, List<String>> entries() {
        if (entries == null) {
            entries = new LinkedHashMap<>();
            for (String[] words : lines(FILE)) {
                int n = keyWords(words[0]);
                StringBuilder key = new StringBuilder(words[0]);
                for (int i = 1; i <= n && i < words.length; i++) {
                    key.append(' ').append(words[i]);
                }
                List<String> classes = entries.computeIfAbsent(key.toString(), k -> new ArrayList<>());
                for (int i = n + 1; i < words.length; i++) {
                    classes.add(words[i]);
                }
            }
        }
        return entries;
    }

    /** The words of each line of a plain resource file, leaving out blank lines and comments (#); none when it is not there. */
    static List<String[]> lines(String file) {
        List<String[]> lines = new ArrayList<>();
        InputStream in = Registry.class.getClassLoader().getResourceAsStream(file);
        if (in != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        lines.add(line.split("\\s+"));
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
        return lines;
    }

    /** The plug-in classes registered on a host, in registry order; none when the host has no line. */
    public static List<String> plugins(String kind, String... key) {
        StringBuilder k = new StringBuilder(kind);
        for (String word : key) {
            k.append(' ').append(word);
        }
        List<String> classes = entries().get(k.toString());
        return classes == null ? Collections.emptyList() : Collections.unmodifiableList(classes);
    }

    /** The keys of every host of a kind (for a form: its form id; else the words of its key). */
    public static List<String[]> hosts(String kind) {
        List<String[]> hosts = new ArrayList<>();
        for (String key : entries().keySet()) {
            String[] words = key.split(" ");
            if (words[0].equals(kind)) {
                String[] rest = new String[words.length - 1];
                System.arraycopy(words, 1, rest, 0, rest.length);
                hosts.add(rest);
            }
        }
        return hosts;
    }
}
