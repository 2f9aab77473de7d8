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

    /** The given files, beside the seed the start records (the signed-in user 100001 in department 100002 of company 100001, base currency CNY 1). */
    public static void load(String... files) {
        try {
            Class.forName(Start.class.getName(), true, Start.class.getClassLoader());
            for (String f : files) {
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
            String text = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/test/resources/kd/fi/er/formplugin/" + file)),
                    java.nio.charset.StandardCharsets.UTF_8);
            java.nio.file.Path tmp = java.nio.file.Files.createTempFile("fixture", ".json");
            java.nio.file.Files.write(tmp, text.replace("\"" + entity + "\":", "\"" + kd.bos.mvc.form.FormLayouts.entityOf(formId) + "\":")
                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
            load();
            Start.load(tmp.toString());
            java.nio.file.Files.delete(tmp);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A bill on a record of the store with the given plug-ins only: a form behind a licence check
     * is built from its other plug-ins, as the registry joins them, without the check.
     */
    public static FormView openBill(String formId, Object pkId, kd.bos.form.plugin.IFormPlugin... plugins) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setBillStatus(kd.bos.bill.BillOperationStatus.EDIT);
        kd.bos.mvc.bill.BillView view = new kd.bos.mvc.bill.BillView(p, new kd.bos.mvc.bill.BillModel(kd.bos.mvc.form.FormLayouts.entityOf(formId)));
        view.setLayoutId(formId);
        for (kd.bos.form.plugin.IFormPlugin plugin : plugins) {
            view.addPlugin(plugin);
        }
        view.open(pkId);
        return view;
    }

    /** Sets an expense parameter of a company (as the parameter form keeps it: text); returns its record, to set back. */
    public static kd.bos.dataentity.entity.DynamicObject parameter(long companyId, String name, String value) {
        kd.bos.dataentity.entity.DynamicObject param = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("er_appparameter");
        param.set("app", "em");
        param.set("org", companyId);
        param.set("name", name);
        param.set("value", value);
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {param});
        return param;
    }

    /** Takes a parameter set by {@link #parameter} back to the default. */
    public static void unset(kd.bos.dataentity.entity.DynamicObject param) {
        param.set("value", "");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {param});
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
