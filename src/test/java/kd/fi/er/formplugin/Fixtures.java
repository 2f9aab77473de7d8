package kd.fi.er.formplugin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Start;
import kd.bos.mvc.form.FormLayouts;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Records the test data files (src/test/resources/kd/fi/er/formplugin/...) into the store. */
public final class Fixtures {

    private Fixtures() {
    }

    /** The given files, beside the seed the start records (the signed-in user 100001 in department 100002 of company 100001, base currency CNY 1). */
    public static void load(String... files) {
        try {
            // Initialising Start puts the start records in place, even when no file is given.
            Class.forName(Start.class.getName(), true, Start.class.getClassLoader());
            for (String f : files) {
                // The path is relative to the working directory, so tests must run from the
                // project root.
                Start.load("src/test/resources/kd/fi/er/formplugin/" + f);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Records a file whose records are of one entity under the entity a form is bound to (a mobile
     * bill keeps the records of its PC bill), as the host knows it.
     */
    public static void loadFor(String formId, String file, String entity) {
        try {
            String text = new String(Files.readAllBytes(Paths.get("src/test/resources/kd/fi/er/formplugin/" + file)),
                    StandardCharsets.UTF_8);
            Path tmp = Files.createTempFile("fixture", ".json");
            // Every occurrence of "entity": in the text is renamed, not only the top-level key.
            Files.write(tmp, text.replace("\"" + entity + "\":", "\"" + FormLayouts.entityOf(formId) + "\":")
                    .getBytes(StandardCharsets.UTF_8));
            // With no files this only makes sure the start records are there.
            load();
            Start.load(tmp.toString());
            Files.delete(tmp);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Sets an expense parameter of a company (a field of the parameter form's record of the company, as text); returns the record, to set back. */
    public static DynamicObject parameter(long companyId, String name, String value) {
        // The parameter record is the one with app em for the company; if there is none, a new one
        // is made for that org.
        DynamicObject param = BusinessDataServiceHelper.loadSingle("er_appparameter",
            new QFilter[] {new QFilter("app", "=", "em").and(new QFilter("org", "=", companyId))});
        if (param == null) {
            param = BusinessDataServiceHelper.newDynamicObject("er_appparameter");
            param.set("org", BusinessDataServiceHelper.loadSingle(companyId, "bos_org"));
        }
        param.set(name, value);
        SaveServiceHelper.save(new DynamicObject[] {param});
        // Returned so the caller can pass it to unset, usually in a finally block.
        return param;
    }

    /** Takes a parameter set by {@link #parameter} away again: the company has its default back. */
    public static void unset(DynamicObject param) {
        // The whole record is deleted, so every parameter on it returns to the default, not only
        // the one set.
        OperationServiceHelper.executeOperate("delete", "er_appparameter", new Object[] {param.getPkValue()}, OperateOption.create());
    }

    /** Runs a user's action lines on a form (as the start reads them); an action that throws fails the test. */
    public static String act(FormView view, String... lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Start start = Start.on(view, new PrintStream(out, true));
        for (String line : lines) {
            start.perform(line);
        }
        String printed = new String(out.toByteArray(), StandardCharsets.UTF_8);
        // A refused operation is printed as "operation x: failed <message>", with no colon after
        // failed. It is returned rather than thrown, so tests can assert on it.
        if (printed.contains("\nfailed: ")) {
            throw new AssertionError(printed);
        }
        return printed;
    }
}
