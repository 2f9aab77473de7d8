// Stand-in for the host platform: the controls a form's layout declares.
package kd.bos.mvc.form;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.list.OrgList;

/**
 * A form may ship its layout as the resource {@code form/FORMID.json}:
 * <pre>
 * { "entity": "er_dailyreimbursebill",
 *   "controls": { "btnok": "button", "choosedateyear": "combo", "tbmain": "toolbar", "tabap": "tab", ... },
 *   "items": { "tabap": [ "todotab", "donetab" ], "flexpanelap": [ "btnok" ] } }
 * </pre>
 * Kinds: button, label, image, html, iframe, vector, menuitem, toolbar, container, advcontainer, tab,
 * tabpage, entrygrid, cardentry, billlist, orglist, attachmentpanel, treeview, filtergrid, chart,
 * search, mobilesearch, progressbar, field, text, combo, date, datetime, daterange, basedata,
 * mulbasedata, org, user. A form has the controls its layout declares, and the editors of its entity's
 * fields and entries: asked for another key, the view answers null, as for a control the form lacks.
 * "items" names the controls a container (a tab: its pages, the first shown) holds.
 * "operations" names the form's operations with their kind: save, submit, audit, unaudit, delete,
 * deleteentry and newentry ("entry": the entry whose rows they take), donothing, draw ("source": the
 * bill drawn from), push ("target": the bill pushed to), print; a plain kind stands alone
 * ({@code "save": "save"}), else {@code {"kind": "deleteentry", "entry": "expenseentryentity"}}. A
 * control of kind {@code baritem:OPKEY} is a toolbar item that runs operation OPKEY when clicked, one of kind
 * {@code button:OPKEY} a button that runs it when clicked (after its click listeners, unless one cancelled).
 * A grid of kind {@code billlist:FORMID} lists the bills of form FORMID (the entity that form holds) and opens
 * its rows in it: a mobile list's grid names its mobile bill, a form that is no list the bill it lists.
 * "entity" names the entity whose data the form holds (or a list lists), when it
 * is not the form's own id (a mobile page of a bill, a list form). "app" names the application of the
 * form's metadata (its number), which the form opens in when its opener names none.
 */
public final class FormLayouts {
    private static final Map<String, Map<String, String>> LAYOUTS = new HashMap<>();
    private static final Map<String, String> ENTITIES = new HashMap<>();
    private static final Map<String, String> APPS = new HashMap<>();
    private static final Map<String, Map<String, java.util.List<String>>> ITEMS = new HashMap<>();
    private static final Map<String, Map<String, Map<String, String>>> OPERATIONS = new HashMap<>();

    private FormLayouts() {
    }

    private static synchronized Map<String, String> layout(String formId) {
        Map<String, String> controls = LAYOUTS.get(formId);
        if (controls == null) {
            controls = new HashMap<>();
            InputStream in = FormLayouts.class.getClassLoader().getResourceAsStream("form/" + formId + ".json");
            if (in != null) {
                try {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] b = new byte[8192];
                    int n;
                    while ((n = in.read(b)) > 0) {
                        buf.write(b, 0, n);
                    }
                    in.close();
                    JSONObject json = JSON.parseObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
                    if (json.getString("entity") != null) {
                        ENTITIES.put(formId, json.getString("entity"));
                    }
                    APPS.put(formId, json.getString("app"));
                    JSONObject items = json.getJSONObject("items");
                    Map<String, java.util.List<String>> held = new HashMap<>();
                    if (items != null) {
                        for (String key : items.keySet()) {
                            held.put(key, items.getJSONArray(key).toJavaList(String.class));
                        }
                    }
                    ITEMS.put(formId, held);
                    JSONObject operations = json.getJSONObject("operations");
                    Map<String, Map<String, String>> ops = new HashMap<>();
                    if (operations != null) {
                        for (String key : operations.keySet()) {
                            Object op = operations.get(key);
                            Map<String, String> named = new HashMap<>();
                            if (op instanceof JSONObject) {
                                for (String attr : ((JSONObject) op).keySet()) {
                                    named.put(attr, ((JSONObject) op).getString(attr));
                                }
                            } else {
                                named.put("kind", String.valueOf(op));
                            }
                            ops.put(key, named);
                        }
                    }
                    OPERATIONS.put(formId, ops);
                    JSONObject declared = json.getJSONObject("controls");
                    if (declared != null) {
                        for (String key : declared.keySet()) {
                            controls.put(key, declared.getString(key));
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException("cannot read the layout of " + formId, e);
                }
            }
            LAYOUTS.put(formId, Collections.unmodifiableMap(controls));
        }
        return controls;
    }

    /** The keys of the controls a container holds, as the form's layout names them (none when it names none). */
    public static java.util.List<String> itemsOf(String formId, String key) {
        layout(formId);
        Map<String, java.util.List<String>> held = ITEMS.get(formId);
        java.util.List<String> items = held == null ? null : held.get(key);
        return items == null ? java.util.Collections.<String>emptyList() : items;
    }

    /** An operation the form's layout names: its kind and what the kind takes (entry, source, target); null when it names none. */
    public static Map<String, String> operationOf(String formId, String operateKey) {
        layout(formId);
        Map<String, Map<String, String>> ops = OPERATIONS.get(formId);
        return ops == null || operateKey == null ? null : ops.get(operateKey);
    }

    /** The kind of a form's operation: the one its layout names, else the key itself. */
    public static String kindOf(String formId, String operateKey) {
        Map<String, String> op = operationOf(formId, operateKey);
        return op == null ? operateKey : op.get("kind");
    }

    /** The operation a toolbar item of the form's layout runs ({@code baritem:OPKEY}); null for no such item. */
    public static String itemOperation(String formId, String itemKey) {
        String kind = formId == null ? null : layout(formId).get(itemKey);
        return kind != null && kind.startsWith("baritem:") ? kind.substring("baritem:".length()) : null;
    }

    /** The toolbar (or other container) whose items the layout lists a control among; null when none does. */
    public static String holderOf(String formId, String key) {
        layout(formId);
        Map<String, java.util.List<String>> held = ITEMS.get(formId);
        for (Map.Entry<String, java.util.List<String>> e : held == null ? java.util.Collections.<String, java.util.List<String>>emptyMap().entrySet() : held.entrySet()) {
            if (e.getValue().contains(key)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The entity whose data a form holds: the one its layout names, else the form's own id. */
    public static String entityOf(String formId) {
        layout(formId);
        String entity = ENTITIES.get(formId);
        return entity != null ? entity : formId;
    }

    /** The bill form a list form's bill list opens its rows in ({@code billlist:FORMID}), else the entity the form holds. */
    public static String billFormOf(String formId) {
        for (String kind : layout(formId).values()) {
            if (kind.startsWith("billlist:")) {
                return kind.substring("billlist:".length());
            }
        }
        return entityOf(formId);
    }

    /** The application of the form's metadata, as its layout names it; null when it names none. */
    public static String appOf(String formId) {
        layout(formId);
        return APPS.get(formId);
    }

    /** A new control of the kind the form's layout declares for a key; null when it declares none. */
    public static Control controlOf(String formId, String key) {
        String kind = formId == null ? null : layout(formId).get(key);
        if (kind == null) {
            return null;
        }
        Control c = newControl(kind, key);
        if (c == null) {
            throw new IllegalStateException("form " + formId + " declares " + key + " of unknown kind " + kind);
        }
        return c;
    }

    /** A new control of a kind (see above); null for a kind the host has not. */
    static Control newControl(String kind, String key) {
        if (kind.startsWith("baritem:")) {
            return new Button(key);
        }
        if (kind.startsWith("button:")) {
            Button button = new Button(key);
            button.setOperationKey(kind.substring("button:".length()));
            return button;
        }
        if (kind.startsWith("billlist:")) {
            // the grid of a list on a form that is no list, of the entity it names
            BillList list = new BillList();
            list.setBillFormId(kind.substring("billlist:".length()));
            return list;
        }
        switch (kind.toLowerCase()) {
            case "button": return new Button(key);
            case "label": return new Label(key);
            case "image": return new Image();
            case "html": return new Html();
            case "iframe": return new IFrame();
            case "vector": return new Vector();
            case "menuitem": return new MenuItem();
            case "toolbar": return new Toolbar(key);
            case "container": return new Container(key);
            case "advcontainer": return new AdvContainer();
            case "tab": return new Tab();
            case "tabpage": return new TabPage();
            case "entrygrid": return new CardEntry(key);
            case "cardentry": return new CardEntry(key);
            case "billlist": return new BillList();
            case "orglist": return new OrgList();
            case "attachmentpanel": return new AttachmentPanel();
            case "treeview": return new TreeView();
            case "filtergrid": return new FilterGrid();
            case "chart": return new HistogramChart();
            case "search": return new MobileSearch();
            case "mobilesearch": return new MobileSearch();
            case "progressbar": return new ProgressBar();
            case "field": return new FieldEdit(key);
            case "text": return new TextEdit();
            case "combo": return new ComboEdit();
            case "date": return new DateEdit();
            case "datetime": return new DateTimeEdit();
            case "daterange": return new DateRangeEdit();
            case "basedata": return new BasedataEdit(key);
            case "mulbasedata": return new MulBasedataEdit();
            case "org": return new OrgEdit();
            case "user": return new UserEdit();
            default:
                return null;
        }
    }
}
