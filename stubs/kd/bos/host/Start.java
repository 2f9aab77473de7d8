// Stand-in for the host platform: the start; opens a form with its registered plug-ins and runs a user's actions on it.
package kd.bos.host;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.events.PreOpenFormEventArgs;
import java.util.Collections;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.MobileSearch;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractMobListPlugin;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.form.FormLayouts;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.MobileFormView;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.MobileListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Opens a form with the plug-ins the registry gives it, then reads actions from standard input,
 * one a line, and prints after each what the form holds and what it showed. The store starts with
 * the seed that ships with the application (er-seed.json); a form that a user reaches only from
 * another form (er-openers.txt) opens as that form's child, with the parameters it gives.
 *
 * <pre>
 * Start FORMID                 a new bill or form (a form of list plug-ins only opens as a list)
 * Start open FORMID PKID       the form on a record of the store
 * Start list FORMID            the list of a bill, with the form's list plug-ins
 * Start load FILE.json ...     (before any of these) records a file into the store first
 * NAME=VALUE ...               (anywhere) custom parameters the form opens with, as an opener gives them
 *                              (through JSON, as the host sends them: index=0 arrives an Integer)
 *
 * set FIELD VALUE [ROW]        addrow ENTRY          delrow ENTRY ROW       rowclick [ENTRY] ROW [FIELD]
 * click KEY                    itemclick KEY [TOOLBAR]                      op OPKEY [ENTRY]
 * f7 FIELD [ROW]               confirm CALLBACKID yes|no|ok|cancel          close ACTIONID JSON
 * pick FIELD PKID[,PKID..] [ROW]  (records picked in a base-data field's list: the field takes them, afterF7Select)
 * hyperlink FIELD ROW [ENTRY]  callback NAME         tab TABKEY PAGEKEY     search KEY TEXT
 * select ROW[,ROW..] [ENTRY]   (rows of a list, or of an entry's grid)  openrow ROW  refresh  pulldown  load FILE.json
 * listfilter FIELD V1,V2 (a list's filter panel: the values chosen for a field; none clears it)
 * mobpick itemselect|select|query|back TEXT, mobpick endselect  (a mobile list opened to pick items)
 * child [FORMID]               opens the form the view showed last (of that id) as a live child;
 * back                         closes the child (its data goes back: closedCallBack), else the form itself
 * print                        runs the form's print (its saved record, a list's selection) with the registry's
 *                              print plug-ins, and shows what they print
 * upload CONTROL FILE          the file service stores FILE; the control's upload listeners hear of it
 * customevent KEY EVENTNAME ARGS  the web page in custom control KEY raises an event (customEvent)
 * import FORMID FILE           the registry's import plug-ins of FORMID on the bills of a JSON file
 *                              ({"option": {"importtype": "new"}, "rows": [ {bill}, ... ]}); shows the rows refused
 * quit
 * </pre>
 */
public final class Start {
    private static final String SEED = "er-seed.json";

    static {
        loadSeed();
        kd.bos.host.outside.OutsideServices.start();
    }

    private final FormView view;
    private final PrintStream out;
    private int shownPrinted;
    /** The views opened as children, innermost first; each one's parent below it. */
    private final java.util.Deque<Start> parents;

    private Start(FormView view, PrintStream out, java.util.Deque<Start> parents) {
        this.view = view;
        this.out = out;
        this.parents = parents;
    }

    /** A session of actions on an open form, printing to {@code out} (tests drive a form this way). */
    public static Start on(FormView view, PrintStream out) {
        return new Start(view, out, new java.util.ArrayDeque<Start>());
    }

    /** The view the actions now go to: the form, or the child opened last and not yet closed. */
    public FormView view() {
        return current().view;
    }

    private Start current() {
        return top != null ? top : this;
    }

    private Start top;

    /** Runs one action line as a user types it, then prints what the form holds and showed. */
    public void perform(String line) {
        Start at = current();
        out.println("> " + line);
        kd.bos.context.RequestContext.beginRequest();
        try {
            // each request finds the open forms anew: their plug-ins register their listeners again
            for (Start open : parents) {
                open.view.renew();
            }
            at.view.renew();
            if (line.equals("child") || line.startsWith("child ")) {
                FormView child = at.openShownChild(line.length() > 6 ? line.substring(6).trim() : null);
                Start opened = new Start(child, out, parents);
                if (child.isRefused()) {
                    out.println("form " + child.getFormId() + " refused");
                    opened.printShown();
                } else {
                    parents.push(at);
                    top = opened;
                }
            } else if ("back".equals(line)) {
                at.view.close();
            } else {
                at.run(line);
            }
        } catch (RuntimeException e) {
            out.println("failed: " + e);
        }
        at = current();
        if (at.view.isClosed() && !parents.isEmpty()) {
            at.printShown();
            Start parent = parents.pop();
            top = parents.isEmpty() ? null : parent;
            at = current();
        }
        at.print();
    }

    public static void main(String[] args) throws IOException {
        while (args.length >= 2 && "load".equals(args[0])) {
            System.out.println("loaded " + load(args[1]) + " records from " + args[1]);
            String[] rest = new String[args.length - 2];
            System.arraycopy(args, 2, rest, 0, rest.length);
            args = rest;
        }
        if (args.length == 0) {
            System.err.println("usage: Start [load FILE.json ...] FORMID | open FORMID PKID | list FORMID");
            System.exit(2);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        List<String> words = new ArrayList<>();
        for (String a : args) {
            int eq = a.indexOf('=');
            if (eq > 0) {
                params.put(a.substring(0, eq), parseValue(a.substring(eq + 1)));
            } else {
                words.add(a);
            }
        }
        args = words.toArray(new String[0]);
        FormView view;
        try {
            if ("open".equals(args[0]) && args.length >= 3) {
                view = open(args[1], parseKey(args[2]), params);
            } else if ("list".equals(args[0]) && args.length >= 2) {
                view = openList(args[1], params);
            } else {
                view = open(args[0], null, params);
            }
        } catch (RuntimeException e) {
            System.out.println("cannot open " + String.join(" ", args) + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        Start start = on(view, System.out);
        if (view.isRefused()) {
            System.out.println("form " + view.getFormId() + " refused");
            start.printShown();
            System.exit(1);
        }
        start.print();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if ("quit".equals(line) || "exit".equals(line)) {
                break;
            }
            start.perform(line);
        }
    }

    /** Opens, as a live child view, the form this view showed last (of a form id, when given). */
    private FormView openShownChild(String formId) {
        List<FormShowParameter> shown = view.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            FormShowParameter p = shown.get(i);
            if (formId == null || formId.equals(p.getFormId()) || p instanceof ListShowParameter && formId.equals(((ListShowParameter) p).getBillFormId())) {
                return openChild(view, p);
            }
        }
        throw new IllegalArgumentException("the form showed no child form" + (formId == null ? "" : " " + formId));
    }

    /**
     * Opens a form a view showed, with its show parameter and registered plug-ins, as the view's
     * child: it sees the view as its parent, and closing it brings its data back to the view
     * (closedCallBack). A bill opens on its key, a list on the bill it lists. Its custom parameters
     * come through JSON, as the host hands them on (a set is a JSON array, a number an Integer or Long).
     */
    public static FormView openChild(FormView parent, FormShowParameter shown) {
        return openChild(parent, shown, ALL);
    }

    /**
     * Opens a form a view showed as {@link #openChild(FormView, FormShowParameter)} does, with those registered plug-ins of
     * its form (or of the bill it lists) that {@code keep} keeps: a list keeps those that run on a list, the opening checks with them.
     */
    public static FormView openChild(FormView parent, FormShowParameter shown, Predicate<IFormPlugin> keep) {
        List<IFormPlugin> plugins = plugins(shown.getFormId(), keep);
        String bill = shown instanceof ListShowParameter ? ((ListShowParameter) shown).getBillFormId() : null;
        if (bill != null && !bill.equals(shown.getFormId()) && !any(plugins, AbstractListPlugin.class)) {
            plugins = plugins(bill, keep);
        }
        shown.setCustomParams(sent(shown.getCustomParams()));
        String formId = shown.getFormId();
        FormView view;
        String modelType;
        if (shown instanceof ListShowParameter) {
            ListShowParameter p = (ListShowParameter) shown;
            List<IFormPlugin> lists = new ArrayList<>();
            for (IFormPlugin plugin : plugins) {
                if (runsOnList(plugin)) {
                    lists.add(plugin);
                }
            }
            plugins = lists;
            String entity = p.getBillFormId() != null ? p.getBillFormId() : FormLayouts.entityOf(formId);
            boolean mobile = p instanceof MobileListShowParameter;
            view = mobile ? new MobileListView(p, new AbstractFormDataModel(entity)) : new ListView(p, new AbstractFormDataModel(entity));
            modelType = mobile ? FormConfig.MOBILE_LIST_MODEL : FormConfig.LIST_MODEL;
            return start(view, formId, modelType, plugins, null);
        }
        List<IFormPlugin> formPlugins = new ArrayList<>();
        for (IFormPlugin plugin : plugins) {
            if (!(plugin instanceof AbstractListPlugin)) {
                formPlugins.add(plugin);
            }
        }
        Object pkId = null;
        if (shown instanceof BillShowParameter) {
            BillShowParameter p = (BillShowParameter) shown;
            pkId = p.getPkId();
            BillModel model = new BillModel(FormLayouts.entityOf(formId));
            boolean mobile = p instanceof MobileBillShowParameter;
            view = mobile ? new MobileBillView(p, model) : new BillView(p, model);
            modelType = mobile ? FormConfig.MOBILE_BILL_MODEL : FormConfig.BILL_MODEL;
        } else {
            AbstractFormDataModel model = new AbstractFormDataModel(FormLayouts.entityOf(formId));
            boolean mobile = shown instanceof MobileFormShowParameter;
            view = mobile ? new MobileFormView(shown, model) : new FormView(shown, model);
            modelType = mobile ? FormConfig.MOBILE_MODEL : FormConfig.DYNAMIC_MODEL;
        }
        return start(view, formId, modelType, formPlugins, pkId);
    }

    // ---- opening ----

    /** Every plug-in the registry joins to a form (a test behind a licence check opens its form with all but the check). */
    private static final Predicate<IFormPlugin> ALL = p -> true;

    /** The plug-ins the registry joins to a form, instantiated by class name. */
    public static List<IFormPlugin> plugins(String formId) {
        return plugins(formId, ALL);
    }

    private static List<IFormPlugin> plugins(String formId, Predicate<IFormPlugin> keep) {
        List<IFormPlugin> plugins = new ArrayList<>();
        for (String name : Registry.plugins(Registry.FORM, formId)) {
            IFormPlugin p = instantiate(name);
            if (keep.test(p)) {
                plugins.add(p);
            }
        }
        return plugins;
    }

    private static IFormPlugin instantiate(String className) {
        try {
            Object p = Class.forName(className).newInstance();
            if (!(p instanceof IFormPlugin)) {
                throw new IllegalStateException(className + " is no form plug-in");
            }
            return (IFormPlugin) p;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot make plug-in " + className, e);
        }
    }

    private static boolean all(List<IFormPlugin> plugins, Class<?> kind) {
        for (IFormPlugin p : plugins) {
            if (!kind.isInstance(p)) {
                return false;
            }
        }
        return true;
    }

    private static boolean any(List<IFormPlugin> plugins, Class<?> kind) {
        for (IFormPlugin p : plugins) {
            if (kind.isInstance(p)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a form (on a record when pkId is given) with its registered plug-ins: a bill form when a
     * plug-in is a bill plug-in, a list when they are all list plug-ins, else a form; mobile when
     * its plug-ins are. The list plug-ins of a form that is no list run on its list (openList). The view comes back refused (see {@link FormView#isRefused()}) when a
     * plug-in cancelled preOpenForm.
     */
    public static FormView open(String formId, Object pkId) {
        return open(formId, pkId, new LinkedHashMap<String, Object>());
    }

    /** Custom parameters as the host sends them to a form: through JSON (a small number an Integer, a set an array). */
    private static Map<String, Object> sent(Map<String, Object> params) {
        return JSON.parseObject(JSON.toJSONString(params), com.alibaba.fastjson.parser.Feature.OrderedField);
    }

    /** Opens a form as {@link #open(String, Object)} does, with the custom parameters an opener would give it (sent through JSON). */
    public static FormView open(String formId, Object pkId, Map<String, Object> customParams) {
        return open(formId, pkId, customParams, ALL);
    }

    /** Opens a form as {@link #open(String, Object, Map)} does, with those of its registered plug-ins that {@code keep} keeps. */
    public static FormView open(String formId, Object pkId, Map<String, Object> customParams, Predicate<IFormPlugin> keep) {
        Map<String, Object> given = customParams;
        customParams = new LinkedHashMap<>(Openers.params(formId));
        customParams.putAll(given);
        customParams = sent(customParams);
        List<IFormPlugin> plugins = plugins(formId, keep);
        boolean bill = any(plugins, AbstractBillPlugIn.class) || any(plugins, IBillPlugin.class);
        if (!bill && !plugins.isEmpty() && all(plugins, AbstractListPlugin.class)) {
            return openList(formId, plugins, customParams, keep);
        }
        List<IFormPlugin> formPlugins = new ArrayList<>();
        for (IFormPlugin p : plugins) {
            if (!(p instanceof AbstractListPlugin)) {
                formPlugins.add(p);
            }
        }
        plugins = formPlugins;
        FormView view;
        String modelType;
        if (bill) {
            boolean mobile = any(plugins, AbstractMobBillPlugIn.class) || any(plugins, AbstractMobFormPlugin.class);
            boolean base = any(plugins, kd.bos.base.AbstractBasePlugIn.class) || any(plugins, kd.bos.base.AbstractMobBasePlugIn.class);
            BillShowParameter p = base ? (mobile ? new kd.bos.base.MobileBaseShowParameter() : new kd.bos.base.BaseShowParameter())
                    : mobile ? new MobileBillShowParameter() : new BillShowParameter();
            p.setFormId(formId);
            p.setPkId(pkId);
            p.setBillStatus(pkId == null ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT);
            BillModel model = new BillModel(FormLayouts.entityOf(formId));
            view = mobile ? new MobileBillView(p, model) : new BillView(p, model);
            modelType = mobile ? FormConfig.MOBILE_BILL_MODEL : base ? FormConfig.BASE_MODEL : FormConfig.BILL_MODEL;
        } else {
            boolean mobile = any(plugins, AbstractMobFormPlugin.class);
            FormShowParameter p = mobile ? new MobileFormShowParameter() : new FormShowParameter();
            p.setFormId(formId);
            AbstractFormDataModel model = new AbstractFormDataModel(FormLayouts.entityOf(formId));
            view = mobile ? new MobileFormView(p, model) : new FormView(p, model);
            modelType = mobile ? FormConfig.MOBILE_MODEL : FormConfig.DYNAMIC_MODEL;
        }
        view.getFormShowParameter().setCustomParams(customParams);
        showByParent(formId, view.getFormShowParameter(), keep);
        return start(view, formId, modelType, plugins, pkId);
    }

    /**
     * A form that a user reaches only from another form (er-openers.txt) opens as that form's child: the parent opens
     * first, with the entry row the form edits current and its record saved when the form takes its key, and shows it.
     */
    private static void showByParent(String formId, FormShowParameter p, Predicate<IFormPlugin> keep) {
        String parent = Openers.parent(formId);
        if (parent != null) {
            FormView parentView = open(parent, null, new LinkedHashMap<String, Object>(), keep);
            String entry = Openers.row(formId);
            if (entry != null) {
                IDataModel model = parentView.getModel();
                if (model.getEntryRowCount(entry) == 0) {
                    model.createNewEntryRow(entry);
                }
                model.setEntryCurrentRowIndex(entry, model.getEntryRowCount(entry) - 1);
            }
            for (String name : Openers.parentKeys(formId)) {
                DynamicObject record = parentView.getModel().getDataEntity();
                SaveServiceHelper.save(new DynamicObject[] {record});
                p.setCustomParam(name, record.getPkValue());
            }
            if (Openers.callback(formId) != null) {
                p.setCloseCallBack(new kd.bos.form.CloseCallBack((Object) null, Openers.callback(formId)));
            }
            parentView.showForm(p);
        }
    }

    /** Opens the list of a bill with the form's list plug-ins. */
    public static FormView openList(String formId) {
        return openList(formId, new LinkedHashMap<String, Object>());
    }

    /** Opens the list of a bill with the form's list plug-ins and the custom parameters an opener would give it. */
    public static FormView openList(String formId, Map<String, Object> customParams) {
        return openList(formId, customParams, ALL);
    }

    /** Opens the list of a bill as {@link #openList(String, Map)} does, with those of the form's list plug-ins that {@code keep} keeps. */
    public static FormView openList(String formId, Map<String, Object> customParams, Predicate<IFormPlugin> keep) {
        List<IFormPlugin> lists = new ArrayList<>();
        for (IFormPlugin p : plugins(formId, keep)) {
            if (runsOnList(p)) {
                lists.add(p);
            }
        }
        return openList(formId, lists, customParams, keep);
    }

    /** Whether a plug-in of a form runs on its list: a list plug-in, or a check of the form's opening. */
    private static boolean runsOnList(IFormPlugin p) {
        return p instanceof AbstractListPlugin || !(p instanceof AbstractBillPlugIn) && checksOpening(p);
    }

    /** Whether a form plug-in checks the opening of its form (a licence or permission check): the list of the form runs it too. */
    private static boolean checksOpening(IFormPlugin p) {
        try {
            return p.getClass().getMethod("preOpenForm", PreOpenFormEventArgs.class).getDeclaringClass() != AbstractFormPlugin.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Opens the list of a bill with the given plug-ins (the custom parameters sent through JSON). */
    private static FormView openList(String formId, List<IFormPlugin> plugins, Map<String, Object> customParams, Predicate<IFormPlugin> keep) {
        customParams = sent(customParams);
        boolean mobile = any(plugins, AbstractMobListPlugin.class);
        ListShowParameter p = mobile ? new MobileListShowParameter() : new ListShowParameter();
        p.setFormId(mobile ? "bos_moblist" : "bos_list");
        p.setBillFormId(FormLayouts.billFormOf(formId));
        AbstractFormDataModel model = new AbstractFormDataModel(FormLayouts.entityOf(formId));
        p.setCustomParams(customParams);
        showByParent(formId, p, keep);
        AbstractListView view = mobile ? new MobileListView(p, model) : new ListView(p, model);
        return start(view, formId, mobile ? FormConfig.MOBILE_LIST_MODEL : FormConfig.LIST_MODEL, plugins, null);
    }

    private static FormView start(FormView view, String formId, String modelType, List<IFormPlugin> plugins, Object pkId) {
        // opening a form is a request of its own
        kd.bos.context.RequestContext.beginRequest();
        FormShowParameter p = view.getFormShowParameter();
        view.setLayoutId(formId);
        FormConfig config = new FormConfig(formId, FormMetadataCache.getFormConfig(formId).getCaption(), modelType);
        p.setFormConfig(config);
        FormMetadataCache.putFormConfig(config);
        for (IFormPlugin plugin : plugins) {
            view.addPlugin(plugin);
        }
        for (String extra : p.getCustPlugins()) {
            view.addPlugin(instantiate(extra));
        }
        view.open(pkId);
        return view;
    }

    // ---- loading records into the store ----

    /**
     * Records a JSON file into the store: an object whose keys are entity ids, each with an array
     * of records, in the file's order (so a record refers to those before it). A record's values go to the fields of their names; an array of objects is an
     * entry's rows (a row without "seq" takes its row number); an object {"entity": ..., "id": ...} is a
     * reference to a record of the store (a list of them, the rows of a multi-select base-data field); a value takes the type of its field in the entity's shape (a
     * number in an amount or decimal field a BigDecimal, in a text field its text; a text "yyyy-MM-dd"
     * (with " HH:mm:ss") in a date field a date); a field the shape lacks takes the value as JSON gives it
     * (a whole number a Long, a text "yyyy-MM-dd" a date).
     * Returns how many records were saved.
     */
    public static int load(String file) throws IOException {
        return loadRecords(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    /** Records the seed that ships with the application (er-seed.json: the signed-in user, its org, company and currency). */
    private static void loadSeed() {
        try (java.io.InputStream in = Start.class.getClassLoader().getResourceAsStream(SEED)) {
            if (in != null) {
                java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0;) {
                    buf.write(b, 0, n);
                }
                loadRecords(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
    }

    private static int loadRecords(String json) {
        JSONObject all = JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField);
        int n = 0;
        for (Map.Entry<String, Object> e : all.entrySet()) {
            for (Object r : (JSONArray) e.getValue()) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(e.getKey());
                fill(obj, (JSONObject) r);
                SaveServiceHelper.save(new DynamicObject[] {obj});
                n++;
            }
        }
        return n;
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> v : values.entrySet()) {
            Object value = v.getValue();
            Object first = value instanceof JSONArray && !((JSONArray) value).isEmpty() ? ((JSONArray) value).get(0) : null;
            if (first instanceof JSONObject && ((JSONObject) first).containsKey("entity")
                    && obj.getDynamicObjectType().getProperty(v.getKey()) instanceof kd.bos.entity.property.MulBasedataProp) {
                // a multi-select base-data field given its records ({"entity": ..., "id": ...}): a row refers to each
                for (Object r : (JSONArray) value) {
                    DynamicObject ref = BusinessDataServiceHelper.loadSingle(((JSONObject) r).get("id"), ((JSONObject) r).getString("entity"));
                    DynamicObject row = obj.getDynamicObjectCollection(v.getKey()).addNew();
                    row.set("fbasedataid", ref);
                    row.set("fbasedataid_id", ref == null ? null : ref.getPkValue());
                }
            } else if (value instanceof JSONArray && (first instanceof JSONObject
                    || obj.getDynamicObjectType().getProperty(v.getKey()) instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty)) {
                // an entry's rows; an entry given as [] is empty
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(v.getKey());
                for (Object row : (JSONArray) value) {
                    DynamicObject added = rows.addNew();
                    fill(added, (JSONObject) row);
                    if (!((JSONObject) row).containsKey("seq")) {
                        added.set("seq", rows.size());
                    }
                }
            } else if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                obj.set(v.getKey(), BusinessDataServiceHelper.loadSingle(ref.get("id"), ref.getString("entity")));
            } else {
                IDataEntityProperty field = obj.getDynamicObjectType().getProperties().containsKey(v.getKey())
                        ? obj.getDynamicObjectType().getProperty(v.getKey()) : null;
                obj.set(v.getKey(), typed(field == null ? null : field.getPropertyType(), value));
            }
        }
    }

    /** A value of a file as its field holds it (the type its shape gives it); as JSON gives it where the shape names no type. */
    private static Object typed(Class<?> type, Object value) {
        if (value == null || type == null || type == Object.class) {
            return plain(value);
        }
        if (type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == BigDecimal.class && (value instanceof Number || text.matches("-?\\d*\\.?\\d+"))) {
            return new BigDecimal(text);
        }
        if ((type == Integer.class || type == Long.class) && (value instanceof Number || text.matches("-?\\d+"))) {
            long n = new BigDecimal(text).longValue();
            return type == Integer.class ? (Object) (int) n : (Object) n;
        }
        if (type == String.class) {
            return text;
        }
        if (type == java.util.Date.class && value instanceof Number) {
            return new java.util.Date(((Number) value).longValue());
        }
        if (type == Boolean.class) {
            return "1".equals(text) || Boolean.parseBoolean(text);
        }
        return plain(value);
    }

    private static Object plain(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                String v = (String) value;
                return new SimpleDateFormat(v.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(v);
            } catch (ParseException e) {
                return value;
            }
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).toArray();
        }
        return value;
    }

    // ---- actions ----

    private static Object parseKey(String s) {
        return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : s;
    }

    /** A value typed by a user: null, a number, true/false, a date (yyyy-MM-dd), or text ("quoted" stays text). */
    static Object parseValue(String s) {
        if ("null".equals(s)) {
            return null;
        }
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        if (s.matches("-?\\d+")) {
            return Long.valueOf(s);
        }
        if (s.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(s);
        }
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                return s;
            }
        }
        return s;
    }

    private static int[] rows(String s) {
        String[] parts = s.split(",");
        int[] rows = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            rows[i] = Integer.parseInt(parts[i].trim());
        }
        return rows;
    }

    private void run(String line) throws RuntimeException {
        String[] w = line.split("\\s+", 3);
        String action = w[0];
        String a1 = w.length > 1 ? w[1] : null;
        String rest = w.length > 2 ? w[2] : null;
        IDataModel model = view.getModel();
        switch (action) {
            case "set": {
                String[] vr = rest == null ? new String[] {"null"} : splitValueAndRow(rest);
                int row = vr.length > 1 ? Integer.parseInt(vr[1]) : -1;
                Object value = parseValue(vr[0]);
                Object current = model.getValue(a1, row);
                if (current instanceof String && value != null && !(value instanceof String)) {
                    value = vr[0];
                }
                model.setValue(a1, value, row);
                break;
            }
            case "addrow":
                model.createNewEntryRow(a1);
                break;
            case "delrow":
                model.deleteEntryRow(a1, Integer.parseInt(rest.trim()));
                break;
            case "rowclick": {
                if (rest == null) {
                    list().rowClick(Integer.parseInt(a1));
                } else {
                    Control c = view.getControl(a1);
                    String[] rowAndField = rest.trim().split("\\s+");
                    int shown = view.getShownForms().size();
                    ((AbstractGrid) c).rowClick(Integer.parseInt(rowAndField[0]), rowAndField.length > 1 ? rowAndField[1] : "");
                    String page = Openers.rowPage(view.getFormId(), a1);
                    if (page != null && view.getShownForms().size() == shown) {
                        // the entry opens its row page (er-openers.txt) when no plug-in showed a form; the data the page returns goes into the row
                        FormShowParameter p = any(plugins(page), AbstractMobBillPlugIn.class) ? new MobileBillShowParameter() : new MobileFormShowParameter();
                        p.setFormId(page);
                        p.setCustomParams(new LinkedHashMap<>(Openers.params(page)));
                        kd.bos.form.CloseCallBack back = new kd.bos.form.CloseCallBack((Object) null, page);
                        back.setControlKey(a1);
                        p.setCloseCallBack(back);
                        view.showForm(p);
                    }
                }
                break;
            }
            case "click":
                view.click(a1);
                break;
            case "itemclick":
                if (!view.itemClick(a1, rest == null ? null : rest.trim())) {
                    out.println("the click on " + a1 + " reached no listener or was cancelled");
                }
                break;
            case "op":
                view.invokeOperation(a1, OperateOption.create(), rest);
                break;
            case "f7":
                f7(a1, rest);
                break;
            case "pick": {
                String[] w2 = rest.trim().split("\\s+");
                Control c = view.getControl(a1);
                if (!(c instanceof BasedataEdit)) {
                    throw new IllegalArgumentException(a1 + " is no base-data field");
                }
                List<Object> pks = new ArrayList<>();
                for (String pk : w2[0].split(",")) {
                    pks.add(parseKey(pk));
                }
                ((BasedataEdit) c).pick(pks, w2.length > 1 ? Integer.parseInt(w2[1]) : -1);
                break;
            }
            case "confirm":
                if (!view.answerConfirm(a1, MessageBoxResult.of(rest.trim()))) {
                    out.println("no prompt waits with call-back id " + a1);
                }
                break;
            case "close":
                closeChild(a1, rest);
                break;
            case "hyperlink":
                hyperLink(a1, rest);
                break;
            case "callback":
                if (!view.fireClientCallBack(a1)) {
                    out.println("no client call-back " + a1 + " was asked for");
                }
                break;
            case "tab": {
                Tab tab = view.getControl(a1);
                tab.selectTab(rest.trim());
                break;
            }
            case "search": {
                Control search = view.getControl(a1);
                if (search instanceof MobileSearch) {
                    ((MobileSearch) search).changeText(rest);
                }
                ((kd.bos.form.control.Search) search).enter(rest);
                break;
            }
            case "select":
                if (rest != null && view.getControl(rest.trim()) instanceof kd.bos.list.BillList) {
                    ((kd.bos.list.BillList) view.getControl(rest.trim())).select(rows(a1));
                } else if (rest != null) {
                    ((AbstractGrid) view.getControl(rest.trim())).selectRows(rows(a1));
                } else {
                    list().select(rows(a1));
                }
                break;
            case "openrow":
                list().rowDoubleClick(Integer.parseInt(a1));
                break;
            case "refresh":
                list().refresh();
                break;
            case "pulldown":
                list().pushDownRefresh();
                break;
            case "mobpick":
                list().mobilePick(a1, rest);
                break;
            case "listfilter": {
                List<Object> values = new ArrayList<>();
                if (rest != null) {
                    for (String v : rest.split(",")) {
                        values.add(parseValue(v.trim()));
                    }
                }
                list().getControlFilters().setFilter(a1, values.isEmpty() ? null : values);
                list().refresh();
                break;
            }
            case "load":
                try {
                    out.println("loaded " + load(a1 + (rest == null ? "" : " " + rest)) + " records");
                } catch (IOException e) {
                    throw new IllegalArgumentException("cannot read " + a1, e);
                }
                break;
            case "print":
                view.invokeOperation("print");
                break;
            case "upload":
                upload(a1, rest.trim());
                break;
            case "customevent": {
                String[] na = rest.trim().split("\\s+", 2);
                view.customEvent(a1, na[0], na.length > 1 ? na[1] : null);
                break;
            }
            case "import":
                importFile(a1, rest.trim());
                break;
            case "push":
                push(a1);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** Pushes the form's record, saved, to a target entity by the conversion rule between them; prints the target bills. */
    private void push(String target) {
        DynamicObject source = view.getModel().getDataEntity();
        SaveServiceHelper.save(new DynamicObject[] {source});
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(view.getEntityId());
        args.setTargetEntityNumber(target);
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(source.getPkValue())));
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        if (!result.isSuccess()) {
            out.println("push to " + target + " failed: " + result.getMessage());
            return;
        }
        for (DynamicObject bill : result.loadTargetDataObjects(null, null)) {
            out.println("target " + target + ": " + describe(bill, 0));
        }
    }

    /** The user uploads a file to a control (an image or attachment panel): the file service stores it, the control's upload listeners hear of it. */
    private void upload(String key, String file) {
        java.nio.file.Path path = Paths.get(file);
        String url;
        try {
            url = kd.bos.fileservice.FileServiceFactory.getAttachmentFileService().upload(
                    "upload/" + view.getPageId() + "/" + path.getFileName(), Files.newInputStream(path));
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
        Control c = view.getControl(key);
        if (c instanceof kd.bos.form.control.Image) {
            ((kd.bos.form.control.Image) c).upload(url);
        } else if (c instanceof kd.bos.form.control.AttachmentPanel) {
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("uid", url);
            attachment.put("name", path.getFileName().toString());
            attachment.put("url", url);
            attachment.put("size", path.toFile().length());
            ((kd.bos.form.control.AttachmentPanel) c).upload(Collections.singletonList(attachment));
        } else {
            throw new IllegalArgumentException(key + " takes no upload");
        }
    }

    /**
     * Imports the bills of a file ({"option": {"importtype": "new", ...}, "rows": [ {bill}, ... ]})
     * into a form's entity with the registry's import plug-ins of the form; prints what they refused.
     */
    private void importFile(String formId, String file) {
        JSONObject json;
        try {
            json = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8),
                    com.alibaba.fastjson.parser.Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot read " + file, e);
        }
        List<kd.bos.form.plugin.impt.ImportBillData> rows = new ArrayList<>();
        JSONArray bills = json.getJSONArray("rows");
        for (int i = 0; i < bills.size(); i++) {
            rows.add(new kd.bos.form.plugin.impt.ImportBillData(bills.getJSONObject(i), i, i));
        }
        Map<String, Object> option = json.getJSONObject("option") == null ? new LinkedHashMap<String, Object>() : json.getJSONObject("option");
        kd.bos.entity.plugin.ImportLogger logger = kd.bos.form.plugin.impt.BatchImportPlugin.importRows(FormLayouts.entityOf(formId),
                Registry.plugins(Registry.IMPORT, formId), option, rows);
        out.println("import " + formId + ": " + (bills.size() - logger.getFailed()) + " of " + bills.size() + " rows saved"
                + (logger.getMessages().isEmpty() ? "" : ", refused: " + logger.getMessages()));
    }

    private static String[] splitValueAndRow(String rest) {
        int sp = rest.lastIndexOf(' ');
        if (sp > 0 && rest.substring(sp + 1).matches("\\d+") && !(rest.startsWith("\"") && rest.endsWith("\""))) {
            return new String[] {rest.substring(0, sp).trim(), rest.substring(sp + 1)};
        }
        return new String[] {rest};
    }

    private AbstractListView list() {
        if (!(view instanceof AbstractListView)) {
            throw new IllegalStateException(view.getFormId() + " is no list");
        }
        return (AbstractListView) view;
    }

    private void f7(String field, String row) {
        ListShowParameter show = view.openF7(field, row == null ? -1 : Integer.parseInt(row.trim()));
        out.println(show == null ? "f7 of " + field + " cancelled" : "f7 of " + field + ": " + show);
    }

    private void closeChild(String actionId, String json) {
        Object data = json == null ? null : JSON.parse(json);
        for (FormShowParameter child : view.getShownForms()) {
            if (child.getCloseCallBack() != null && actionId.equals(child.getCloseCallBack().getActionId())
                    && child instanceof ListShowParameter && data instanceof JSONArray) {
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                for (Object pk : (JSONArray) data) {
                    rows.add(new ListSelectedRow(pk instanceof Integer ? ((Integer) pk).longValue() : pk));
                }
                data = rows;
            }
        }
        if (!view.closeChild(actionId, data)) {
            out.println("no child form waits with action id " + actionId);
        }
    }

    private void hyperLink(String field, String rest) {
        String[] w = rest.trim().split("\\s+");
        int row = Integer.parseInt(w[0]);
        if (view instanceof AbstractListView && w.length == 1) {
            ((AbstractListView) view).hyperLinkClick(field, row);
        } else {
            AbstractGrid grid = view.getControl(w[1]);
            grid.hyperLinkClick(field, row);
        }
    }

    // ---- printing ----

    private void print() {
        out.println("== " + view + (view instanceof BillView ? " status " + ((BillView) view).getBillStatus() : " status " + view.getStatus())
                + (view.isClosed() ? " (closed)" : ""));
        if (view instanceof AbstractListView) {
            AbstractListView list = (AbstractListView) view;
            out.println("rows: " + list.getCurrentListAllRowCollection());
            out.println("selected: " + list.getSelectedRows());
        }
        DynamicObject data = view.getModel() == null || view instanceof AbstractListView ? null : view.getModel().getDataEntity();
        if (data != null) {
            out.println("data: " + describe(data, 0));
        }
        printShown();
        if (!view.getPrompts().isEmpty()) {
            out.println("waiting prompts: " + view.getPrompts());
        }
        List<String> children = new ArrayList<>();
        for (FormShowParameter child : view.getShownForms()) {
            if (child.getCloseCallBack() != null) {
                children.add(child.getCloseCallBack().getActionId() + " -> " + child.getFormId());
            }
        }
        if (!children.isEmpty()) {
            out.println("child forms waiting: " + children);
        }
        if (!view.getVisible().isEmpty()) {
            out.println("visible: " + view.getVisible());
        }
        if (!view.getEnable().isEmpty()) {
            out.println("enabled: " + view.getEnable());
        }
        Map<String, Object> props = new LinkedHashMap<>();
        for (Control c : view.getControls().values()) {
            if (!c.getProperties().isEmpty()) {
                props.put(c.getKey(), c.getProperties());
            }
        }
        if (!props.isEmpty()) {
            out.println("controls: " + props);
        }
        if (!view.getControlMetadata().isEmpty()) {
            out.println("control metadata: " + view.getControlMetadata());
        }
        if (!view.getClientViewProxy().getActions().isEmpty()) {
            out.println("client: " + view.getClientViewProxy().getActions());
        }
        if (!view.getPageCache().getAll().isEmpty()) {
            out.println("page cache: " + view.getPageCache().getAll());
        }
        if (view.getReturnData() != null) {
            out.println("return data: " + view.getReturnData());
        }
    }

    private void printShown() {
        List<String> shown = view.getShown();
        for (int i = shownPrinted; i < shown.size(); i++) {
            out.println("shown: " + shown.get(i));
        }
        shownPrinted = shown.size();
    }

    /** A record as text: its fields, entries row by row, a reference by its key, number and name. */
    static String describe(DynamicObject obj, int depth) {
        StringBuilder s = new StringBuilder("{");
        boolean first = true;
        for (Object p : obj.getDynamicObjectType().getProperties()) {
            String name = ((IDataEntityProperty) p).getName();
            Object value = obj.get(name);
            if (!first) {
                s.append(", ");
            }
            first = false;
            s.append(name).append('=');
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                s.append('[');
                for (int i = 0; i < rows.size(); i++) {
                    s.append(i == 0 ? "" : ", ").append(depth < 3 ? describe(rows.get(i), depth + 1) : "...");
                }
                s.append(']');
            } else if (value instanceof DynamicObject) {
                s.append(reference((DynamicObject) value));
            } else if (value instanceof LocaleString || value == null || !value.getClass().isArray()) {
                s.append(value);
            } else {
                s.append(java.util.Arrays.deepToString(new Object[] {value}));
            }
        }
        return s.append('}').toString();
    }

    private static String reference(DynamicObject ref) {
        StringBuilder s = new StringBuilder("<").append(ref.getPkValue());
        for (String key : new String[] {"number", "billno", "name"}) {
            if (ref.containsProperty(key) && ref.get(key) != null) {
                s.append(' ').append(ref.get(key));
            }
        }
        return s.append('>').toString();
    }
}
