// Stand-in for the host platform: the view of a form.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.CloseCallBackWraper;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.cardentry.CardEntry;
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
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.UserEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Draw;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.MobileSearch;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * A form's view: holds its model, page cache, controls and show parameter, calls its plug-ins'
 * events in the platform's order, and records what the plug-ins show (messages, notifications,
 * child forms, prompts, visibility, enable and lock state) so a caller can read it.
 */
public class FormView implements IFormView, IDataModelListener {
    /** Every open view, by page id: how a view finds its parent and its children. */
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    /** A prompt a plug-in showed and its user has not answered yet. */
    public static final class Prompt {
        private final String message;
        private final MessageBoxOptions options;
        private final ConfirmCallBackListener callBack;
        private final String customValue;

        Prompt(String message, MessageBoxOptions options, ConfirmCallBackListener callBack, String customValue) {
            this.message = message;
            this.options = options;
            this.callBack = callBack;
            this.customValue = customValue;
        }

        public String getCustomValue() {
            return customValue;
        }

        public String getMessage() {
            return message;
        }

        public MessageBoxOptions getOptions() {
            return options;
        }

        public ConfirmCallBackListener getCallBack() {
            return callBack;
        }

        @Override
        public String toString() {
            return (callBack == null ? "" : "[" + callBack.getCallBackId() + "] ") + message + " (" + options + ")";
        }
    }

    protected FormShowParameter showParameter;
    protected AbstractFormDataModel model;
    private final PageCache pageCache;
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<Class<?>, Object> services = new HashMap<>();
    private final ClientViewProxy clientViewProxy = new ClientViewProxy();

    private final List<String> shown = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Prompt> prompts = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();
    private Object returnData;
    private Object actionResult;
    private boolean closed;
    /** The request that closed the view: the host releases a closed page only after that request. */
    private String closedIn;
    private boolean refused;
    private String layoutId;

    public FormView(FormShowParameter showParameter, AbstractFormDataModel model) {
        this.showParameter = showParameter;
        this.model = model;
        this.pageCache = new PageCache(showParameter.getPageId());
        if (model != null) {
            model.addDataModelListener(this);
            model.setFormId(showParameter.getFormId());
        }
        PAGES.put(showParameter.getPageId(), this);
    }

    // ---- plug-ins and opening ----

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return Collections.unmodifiableList(plugins);
    }

    /**
     * Opens the form: preOpenForm (a plug-in may refuse: then nothing more happens and false comes
     * back), initialize, registerListener, createNewData or loadData, afterCreateNewData or
     * afterLoadData, beforeBindData, afterBindData.
     */
    public boolean open(Object pkId) {
        if (showParameter.getAppId() == null) {
            // the host opens a form in the application of its metadata when its opener names none
            showParameter.setAppId(FormLayouts.appOf(getLayoutId()));
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter);
        for (IFormPlugin p : plugins) {
            p.preOpenForm(pre);
            if (pre.isCancel()) {
                refused = true;
                if (pre.getCancelMessage() != null) {
                    record("refused: " + pre.getCancelMessage());
                }
                if (pre.getCancelFormShowParameter() != null) {
                    record("form in its place: " + pre.getCancelFormShowParameter());
                }
                PAGES.remove(getPageId());
                return false;
            }
        }
        for (IFormPlugin p : plugins) {
            p.initialize();
        }
        registerListeners();
        if (model != null) {
            takeEntityType();
            if (pkId == null) {
                createNewData();
            } else {
                loadData(pkId);
            }
        }
        bindData();
        return true;
    }

    /** getEntityType to each plug-in: the form's data takes the entity type a plug-in builds on its shape's. */
    protected void takeEntityType() {
        GetEntityTypeEventArgs args = new GetEntityTypeEventArgs(this, model.getDataEntityType());
        for (IFormPlugin p : plugins) {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).getEntityType(args);
            }
        }
        if (args.getNewEntityType() != null) {
            model.setDataEntityType(args.getNewEntityType());
        }
    }

    /** registerListener to each plug-in: they listen to the form's controls. */
    protected void registerListeners() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : plugins) {
            p.registerListener(e);
        }
    }

    /**
     * A later request to the open form: as the host makes each request anew, the listeners the
     * controls had are dropped and the plug-ins are initialised and register their listeners again,
     * on the data the form holds now.
     */
    public void renew() {
        if (refused || closed) {
            return;
        }
        for (Control c : controls.values()) {
            for (Class<?> k = c.getClass(); k != Object.class; k = k.getSuperclass()) {
                for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                    if (List.class.isAssignableFrom(f.getType()) && f.getName().toLowerCase().endsWith("listeners")) {
                        f.setAccessible(true);
                        try {
                            ((List<?>) f.get(c)).clear();
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                }
            }
        }
        for (IFormPlugin p : plugins) {
            p.initialize();
        }
        registerListeners();
    }

    /** Creates the form's data: a plug-in may give it in createNewData; then afterCreateNewData. */
    protected void createNewData() {
        BizDataEventArgs biz = new BizDataEventArgs(this);
        for (IFormPlugin p : plugins) {
            p.createNewData(biz);
        }
        if (biz.getDataEntity() instanceof DynamicObject) {
            model.setDataEntity((DynamicObject) biz.getDataEntity());
        } else {
            model.createNewData();
        }
        EventObject e = new EventObject(this);
        for (IFormPlugin p : plugins) {
            p.afterCreateNewData(e);
        }
        model.setDataChanged(false);
    }

    /** Loads the form's data by key (unless a plug-in cancels loadData and loads it itself); then afterLoadData. */
    protected void loadData(Object pkId) {
        LoadDataEventArgs load = new LoadDataEventArgs(this, pkId);
        for (IFormPlugin p : plugins) {
            p.loadData(load);
        }
        if (!load.isCancel()) {
            model.load(pkId);
        }
        EventObject e = new EventObject(this);
        for (IFormPlugin p : plugins) {
            p.afterLoadData(e);
        }
        model.setDataChanged(false);
    }

    protected void bindData() {
        EventObject e = new EventObject(this);
        for (IFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (IFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    /** The form whose layout names this view's controls: the form the host opened (a list's own form, not bos_list). */
    public String getLayoutId() {
        return layoutId != null ? layoutId : getFormId();
    }

    public void setLayoutId(String layoutId) {
        this.layoutId = layoutId;
        if (model != null) {
            model.setFormId(layoutId);
        }
    }

    public boolean isRefused() {
        return refused;
    }

    // ---- the model's events go to the plug-ins ----

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(e);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        Control grid = controls.get(e.getEntryKey());
        if (grid instanceof kd.bos.form.control.AbstractGrid && e.getRowDataEntities().length > 0) {
            int last = e.getRowDataEntities()[e.getRowDataEntities().length - 1].getRowIndex();
            ((kd.bos.form.control.AbstractGrid) grid).selectRows(last);
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterAddRow(e);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDeleteRow(e);
            if (e.isCancel()) {
                return;
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        Control grid = controls.get(e.getEntryKey());
        if (grid instanceof kd.bos.form.control.AbstractGrid) {
            ((kd.bos.form.control.AbstractGrid) grid).clearEntryState();
        }
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDeleteRow(e);
        }
    }

    @Override
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDeleteEntry(e);
            if (e.isCancel()) {
                return;
            }
        }
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDeleteEntry(e);
        }
    }

    // ---- what the view holds ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) showParameter;
    }

    /** The show parameter lives in the view itself: there is no separate cache to write it to. */
    @Override
    public void cacheFormShowParameter() {
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return model != null ? model.getEntityId() : showParameter.getFormId();
    }

    @Override
    public String getFormId() {
        return showParameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return findView(showParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return findView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    /** Finds an open view by its page id; one closed in this request is still found, as the client closes it after. */
    public static FormView findView(String pageId) {
        FormView view = pageId == null ? null : PAGES.get(pageId);
        if (view != null && view.closed && !view.closedIn.equals(kd.bos.context.RequestContext.get().getRequestId())) {
            PAGES.remove(pageId);
            return null;
        }
        return view;
    }

    // ---- controls ----

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        String indexedRequest = indexedIn.get(key);
        if (c != null && indexedRequest != null && !indexedRequest.equals(kd.bos.context.RequestContext.get().getRequestId())) {
            // a control indexed at run time lives for its request; a later one asks the plug-ins again
            controls.remove(key);
            indexedIn.remove(key);
            c = null;
        }
        if (c == null) {
            OnGetControlArgs args = new OnGetControlArgs(this, key);
            for (IFormPlugin p : new ArrayList<>(plugins)) {
                p.onGetControl(args);
            }
            c = args.getControl() != null ? args.getControl() : createControl(key);
            if (c == null) {
                // the form has no such control
                return null;
            }
            putControl(key, c);
        }
        return (T) c;
    }

    /** Puts a control into the view under its key; a container gets the controls the layout says it holds. */
    public void putControl(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
        if (c instanceof Container && ((Container) c).getItems().isEmpty()) {
            List<Control> items = new ArrayList<>();
            for (String item : FormLayouts.itemsOf(getLayoutId(), key)) {
                if (c instanceof Tab && !controls.containsKey(item) && FormLayouts.controlOf(getLayoutId(), item) == null) {
                    // the items of a tab are its pages
                    putControl(item, new kd.bos.form.container.TabPage());
                }
                Control child = getControl(item);
                if (child != null) {
                    items.add(child);
                }
            }
            if (!items.isEmpty()) {
                ((Container) c).getItems().addAll(items);
                if (c instanceof Tab && ((Tab) c).getCurrentTab() == null) {
                    ((Tab) c).activeTab(items.get(0).getKey());
                }
            }
        }
    }

    /** The request in which each control indexed at run time (createControlIndex) was indexed. */
    private final Map<String, String> indexedIn = new HashMap<>();

    @Override
    public void createControlIndex(List<Control> list) {
        for (Control c : list) {
            if (c.getKey() != null && !controls.containsKey(c.getKey())) {
                putControl(c.getKey(), c);
                indexedIn.put(c.getKey(), kd.bos.context.RequestContext.get().getRequestId());
            }
            if (c instanceof Container) {
                createControlIndex(((Container) c).getItems());
            }
        }
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    /**
     * Makes the control of a key: the one the form's layout declares (see FormLayouts), else a grid for
     * an entry of the form's shape, else the editor of a field of its shape; null for any other key.
     */
    protected Control createControl(String key) {
        Control declared = FormLayouts.controlOf(getLayoutId(), key);
        if (declared != null) {
            return placed(declared, key);
        }
        Object prop = model == null ? null : model.getProperty(key);
        if (prop == null) {
            return null;
        }
        if (prop instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
                && !"MulBasedataProp".equals(prop.getClass().getSimpleName())) {
            return placed(new CardEntry(key), key);
        }
        return placed(editorOf(key, prop), key);
    }

    /** A control takes its place: a grid shows its own entry, a field's editor knows the entry it stands in. */
    private Control placed(Control c, String key) {
        if (c instanceof kd.bos.form.control.AbstractGrid) {
            c.setEntryKey(key);
        } else if (c instanceof FieldEdit) {
            c.setEntryKey(entryOf(key));
        }
        return c;
    }

    /** The editor of a field by its property. */
    private Control editorOf(String key, Object prop) {
        String type = prop.getClass().getSimpleName();
        if ("OrgProp".equals(type)) {
            return new OrgEdit();
        }
        if ("UserProp".equals(type)) {
            return new UserEdit();
        }
        if ("MulBasedataProp".equals(type)) {
            return new MulBasedataEdit();
        }
        if (prop instanceof kd.bos.entity.property.BasedataProp) {
            return new BasedataEdit(key);
        }
        if ("ComboProp".equals(type) || "ItemClassTypeProp".equals(type)) {
            return new ComboEdit();
        }
        if ("TextProp".equals(type) || "TextAreaProp".equals(type)) {
            return new kd.bos.form.field.TextEdit();
        }
        if ("FieldProp".equals(type)
                && java.util.Date.class.equals(((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) prop).getPropertyType())) {
            return new DateEdit();
        }
        return new FieldEdit(key);
    }

    /** The entry a field stands in, when the form's data or shape tells; null on the header. */
    private String entryOf(String key) {
        if (model == null) {
            return null;
        }
        Object p = model.getProperty(key);
        if (p instanceof kd.bos.dataentity.metadata.IDataEntityProperty) {
            Object parent = ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getParent();
            if (parent instanceof kd.bos.dataentity.metadata.IDataEntityType) {
                String name = ((kd.bos.dataentity.metadata.IDataEntityType) parent).getName();
                return name == null || name.equals(model.getEntityId()) ? null : name;
            }
        }
        return null;
    }

    // ---- what a user does ----

    /** The user clicks a control. */
    public void click(String key) {
        Control c = getControl(key);
        if (c == null) {
            throw new IllegalArgumentException(getFormId() + " has no control " + key);
        }
        c.click();
    }

    /**
     * The user clicks a toolbar item: on the toolbar named, else the one the layout puts it in, else
     * the first toolbar the plug-ins listen to; then an item the layout binds to an operation
     * ({@code baritem:OPKEY}) runs it. False when no plug-in listens to a toolbar and no operation
     * is bound, or one cancelled the click.
     */
    public boolean itemClick(String itemKey, String toolbarKey) {
        String operateKey = FormLayouts.itemOperation(getLayoutId(), itemKey);
        String barKey = toolbarKey != null ? toolbarKey : FormLayouts.holderOf(getLayoutId(), itemKey);
        Control holder = barKey == null ? null : getControl(barKey);
        Toolbar bar = holder instanceof Toolbar ? (Toolbar) holder : null;
        if (bar == null) {
            for (Control c : controls.values()) {
                if (c instanceof Toolbar && !((Toolbar) c).getItemClickListeners().isEmpty()) {
                    bar = (Toolbar) c;
                    break;
                }
            }
        }
        if (bar != null && !bar.itemClick(itemKey, operateKey != null ? operateKey : itemKey)) {
            return false;
        }
        if (operateKey != null) {
            invokeOperation(operateKey);
        }
        return bar != null || operateKey != null;
    }

    /** A web page in the form (its custom control KEY) raises an event: customEvent to the plug-ins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        Control c = controls.get(key);
        kd.bos.form.events.CustomEventArgs e = new kd.bos.form.events.CustomEventArgs(c != null ? c : this, key, eventName, eventArgs);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.customEvent(e);
        }
    }

    /**
     * The user opens a base-data field's list (F7) for a row: beforeF7Select to its listeners; the
     * show parameter the list would open with (its filters), or null when a listener cancelled.
     */
    public kd.bos.list.ListShowParameter openF7(String field, int row) {
        Control c = getControl(field);
        if (!(c instanceof BasedataEdit)) {
            throw new IllegalArgumentException(field + " is no base-data field");
        }
        BasedataEdit edit = (BasedataEdit) c;
        if (row >= 0 && edit.getEntryKey() != null) {
            model.setEntryCurrentRowIndex(edit.getEntryKey(), row);
        }
        return edit.openF7(row);
    }

    // ---- services ----

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        Object s = services.get(type);
        if (s != null) {
            return (T) s;
        }
        if (type == IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IFormController.class) {
            return (T) controller;
        }
        if (type == kd.bos.service.ITimeService.class) {
            return (T) new kd.bos.service.TimeService();
        }
        return null;
    }

    @Override
    public <T> void addService(Class<T> type, T service) {
        services.put(type, service);
    }

    private final IFormController controller = new IFormController() {
        @Override
        public void loadData() {
            DynamicObject data = model == null ? null : model.getDataEntity();
            Object pk = data == null ? null : data.getPkValue();
            if (pk != null && !"0".equals(String.valueOf(pk))) {
                FormView.this.loadData(pk);
                bindData();
            }
        }

        @Override
        public void formClosedCallBack(CloseCallBackWraper wraper) {
            CloseCallBack cb = wraper.getCloseCallBack();
            ClosedCallBackEvent e = new ClosedCallBackEvent(FormView.this, cb.getActionId(), wraper.getReturnData(), wraper.getPageId());
            for (IFormPlugin p : targets(cb.getPlugin(), cb.getClassName(), false)) {
                p.closedCallBack(e);
            }
        }
    };

    // ---- what the plug-ins show ----

    private void record(String line) {
        shown.add(line);
    }

    /** Everything shown, in order: messages, notifications, forms, prompts, urls, tips. */
    public List<String> getShown() {
        return shown;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<Prompt> getPrompts() {
        return prompts;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getEnable() {
        return enable;
    }

    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    public List<String> getClientCallBacks() {
        return clientCallBacks;
    }

    public IClientViewProxy getClientViewProxy() {
        return clientViewProxy;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void setVisible(Boolean visibleValue, String... keys) {
        for (String key : keys) {
            visible.put(key, Boolean.TRUE.equals(visibleValue));
        }
    }

    @Override
    public void setEnable(Boolean enableValue, String... keys) {
        for (String key : keys) {
            enable.put(key, Boolean.TRUE.equals(enableValue));
        }
    }

    @Override
    public void setEnable(Boolean enableValue, int rowIndex, String... keys) {
        for (String key : keys) {
            enable.put(key + "[" + rowIndex + "]", Boolean.TRUE.equals(enableValue));
        }
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    @Override
    public OperationStatus getStatus() {
        return showParameter.getStatus();
    }

    /** The client redraws from the model; in this host the model is read directly, so nothing waits to be sent. */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void updateView(String key, int rowIndex, int parentRowIndex) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> m = controlMetadata.get(key);
        if (m == null) {
            m = new LinkedHashMap<>();
            controlMetadata.put(key, m);
        }
        m.putAll(metadata);
    }

    @Override
    public void showMessage(String message) {
        record("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showMessage(message, detail, type);
        if (callBack != null) {
            prompt(message, options, callBack);
        }
    }

    @Override
    public void showMessage(String message, MessageTypes type, ConfirmCallBackListener callBack) {
        showMessage(message);
        if (callBack != null) {
            prompt(message, MessageBoxOptions.OK, callBack);
        }
    }

    @Override
    public void showErrMessage(String message, String detail) {
        record("error message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showTipNotification(String message) {
        record("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        // The duration is ignored in this stub, unlike the platform, where it sets how long the
        // tip stays on screen.
        showTipNotification(message);
    }

    @Override
    public void showTipNotification(String message, List<MessageBoxLink> links, ConfirmCallBackListener callBack) {
        // The links and the call-back are ignored in this stub, unlike the platform, which shows
        // the links with the tip.
        showTipNotification(message);
    }

    @Override
    public void showTipNotification(String message, Integer duration, List<MessageBoxLink> links, ConfirmCallBackListener callBack) {
        // The duration, the links and the call-back are all ignored in this stub, unlike the
        // platform, which uses them for the tip it shows.
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error: " + message);
    }

    @Override
    public void showErrorNotification(String message, List<MessageBoxLink> links, ConfirmCallBackListener callBack) {
        // The links and the call-back are ignored in this stub, unlike the platform, which shows
        // the links with the error notification.
        showErrorNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        // The duration is ignored in this stub, unlike the platform, where it sets how long the
        // notification stays on screen.
        showSuccessNotification(message);
    }

    private void prompt(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        prompt(message, options, callBack, null);
    }

    private void prompt(String message, MessageBoxOptions options, ConfirmCallBackListener callBack, String customValue) {
        Prompt p = new Prompt(message, options, callBack, customValue);
        prompts.add(p);
        record("prompt: " + p);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        prompt(message, options, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        prompt(message, options, callBack);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        prompt(message, options, callBack);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames) {
        // The button names are ignored in this stub, unlike the platform, which labels the
        // prompt's buttons with them.
        prompt(message, options, callBack);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
        prompt(message + (detail == null || detail.isEmpty() ? "" : " | " + detail), options, callBack);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames) {
        // The button names are dropped here as well, so the prompt recorded carries only its
        // message, detail, options and call-back.
        showConfirm(message, detail, options, type, callBack);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack,
            Map<Integer, String> buttonNames, String customValue) {
        prompt(message + (detail == null || detail.isEmpty() ? "" : " | " + detail), options, callBack, customValue);
    }

    @Override
    public void showFieldTip(FieldTip tip) {
        record("field tip: " + tip);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentPageId(getPageId());
        if (parameter.getParentFormId() == null) {
            parameter.setParentFormId(getFormId());
        }
        shownForms.add(parameter);
        record("form: " + parameter);
    }

    @Override
    public void openUrl(String url) {
        record("url: " + url);
    }

    @Override
    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        // The delay is ignored in this stub: the call-back runs only when fireClientCallBack is
        // called. On the platform, the client calls back by itself once that many milliseconds
        // have passed.
        clientCallBacks.add(name);
        record("client call-back: " + name);
    }

    /** The client calls back as a plug-in asked: clientCallBack to the plug-ins. */
    public boolean fireClientCallBack(String name) {
        if (!clientCallBacks.remove(name)) {
            return false;
        }
        ClientCallBackEvent e = new ClientCallBackEvent(this, name, null);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.clientCallBack(e);
        }
        return true;
    }

    // ---- prompts answered, child forms closed ----

    /** The plug-ins a call-back goes to: the one named, else those of the class named, else all. */
    private List<IFormPlugin> targets(Object plugin, String className, boolean allWhenNone) {
        List<IFormPlugin> found = new ArrayList<>();
        if (plugin instanceof IFormPlugin && plugins.contains(plugin)) {
            found.add((IFormPlugin) plugin);
            return found;
        }
        if (className != null) {
            for (IFormPlugin p : plugins) {
                if (p.getClass().getName().equals(className)) {
                    found.add(p);
                }
            }
            if (!found.isEmpty() || !allWhenNone) {
                return found;
            }
        }
        found.addAll(plugins);
        return found;
    }

    /** The user answers a prompt: confirmCallBack to the plug-in that asked; false when no such prompt waits. */
    public boolean answerConfirm(String callBackId, MessageBoxResult result) {
        for (int i = prompts.size() - 1; i >= 0; i--) {
            Prompt p = prompts.get(i);
            if (p.getCallBack() != null && callBackId.equals(p.getCallBack().getCallBackId())) {
                prompts.remove(i);
                MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result, p.getCustomValue());
                for (IFormPlugin plugin : targets(p.getCallBack().getPlugin(), p.getCallBack().getClassName(), true)) {
                    plugin.confirmCallBack(e);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A child form this view showed closes with its data: closedCallBack to the plug-in its close
     * call-back names; false when no child form waits with that action id.
     */
    public boolean closeChild(String actionId, Object data) {
        for (int i = shownForms.size() - 1; i >= 0; i--) {
            FormShowParameter child = shownForms.get(i);
            CloseCallBack cb = child.getCloseCallBack();
            if (cb != null && actionId.equals(cb.getActionId())) {
                shownForms.remove(i);
                if (cb.getPlugin() == this) {
                    // the list of a draw closes with the source rows picked
                    if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
                        draw(((kd.bos.list.ListShowParameter) child).getBillFormId(), (ListSelectedRowCollection) data);
                    }
                    return true;
                }
                if (cb.getClassName() == null && cb.getControlKey() != null) {
                    Control c = getControl(cb.getControlKey());
                    if (c instanceof BasedataEdit && data instanceof ListSelectedRowCollection) {
                        List<Object> picked = new ArrayList<>();
                        for (kd.bos.entity.datamodel.ListSelectedRow row : (ListSelectedRowCollection) data) {
                            picked.add(row.getPrimaryKeyValue());
                        }
                        String entry = c.getEntryKey();
                        ((BasedataEdit) c).pick(picked, entry == null ? -1 : model.getEntryCurrentRowIndex(entry));
                    } else if (c instanceof kd.bos.form.control.EntryGrid && data instanceof Map) {
                        // a row page returns the values of the entry's current row (which keeps its key and number)
                        int row = model.getEntryCurrentRowIndex(c.getEntryKey());
                        for (Map.Entry<?, ?> v : ((Map<?, ?>) data).entrySet()) {
                            if (!"id".equals(v.getKey()) && !"seq".equals(v.getKey())) {
                                model.setValue((String) v.getKey(), v.getValue(), row);
                            }
                        }
                    }
                    return true;
                }
                ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data, child.getPageId());
                for (IFormPlugin p : targets(cb.getPlugin(), cb.getClassName(), false)) {
                    p.closedCallBack(e);
                }
                return true;
            }
        }
        return false;
    }

    // ---- operations ----

    /** The rows an operation runs on: none on a form; a list gives its selection. */
    protected ListSelectedRowCollection operationRows() {
        return new ListSelectedRowCollection();
    }

    /** The bills an operation of the store runs on: the form's own data. */
    protected DynamicObject[] operationData(ListSelectedRowCollection rows) {
        return model == null || model.getDataEntity() == null ? new DynamicObject[0] : new DynamicObject[] {model.getDataEntity()};
    }

    /**
     * The operation object of a key, of the kind the form's layout names for it (see FormLayouts:
     * with the entry, source or target the kind takes); a key the layout does not name is of the
     * kind its key names (save, newentry, deleteentry, donothing_..., draw, push, print ...).
     */
    protected FormOperate createOperate(String operateKey) {
        Map<String, String> declared = FormLayouts.operationOf(getLayoutId(), operateKey);
        String kind = declared != null ? declared.get("kind").toLowerCase() : kindOfKey(operateKey.toLowerCase());
        FormOperate op;
        switch (kind) {
            case "newentry": op = new NewEntry(); break;
            case "deleteentry": op = new DeleteEntry(); break;
            case "copyentryrow": op = new CopyEntryRow(); break;
            case "push": op = new Push(); break;
            case "draw": op = new Draw(); break;
            case "copy": op = new kd.bos.form.operate.Copy(); break;
            case "save": op = new kd.bos.entity.operate.Save(); break;
            case "submit": op = new kd.bos.entity.operate.Submit(); break;
            case "submitandnew": op = new kd.bos.entity.operate.SubmitAndNew(); break;
            case "audit": op = new kd.bos.entity.operate.Audit(); break;
            case "donothing": op = new kd.bos.entity.operate.Donothing(); break;
            default: op = new FormOperate();
        }
        op.setType(kind);
        if (declared != null) {
            if (declared.get("entry") != null) {
                op.getParameter().put("entryId", declared.get("entry"));
            }
            for (String taken : new String[] {"source", "target"}) {
                if (declared.get(taken) != null) {
                    op.getParameter().put(taken, declared.get(taken));
                }
            }
        }
        return op;
    }

    /** The kind of an operation whose key the form's layout does not name: what the key says. */
    private static String kindOfKey(String k) {
        if (k.equals("insertentry") || k.equals("addrow")) {
            return "newentry";
        }
        if (k.equals("delrow")) {
            return "deleteentry";
        }
        return k.startsWith("donothing") ? "donothing" : k;
    }

    /**
     * Operations the form runs itself; every other hands on to the store's operation service (a donothing
     * operation too: it changes no data, and succeeds with a result unless a validator or plug-in refuses it).
     */
    protected boolean isFormOperation(FormOperate op) {
        String k = op.getOperateKey().toLowerCase();
        return op instanceof NewEntry || op instanceof DeleteEntry || op instanceof CopyEntryRow || op instanceof Push
                || op instanceof Draw || op instanceof kd.bos.form.operate.Copy
                || "print".equals(op.getType()) || k.equals("new") || k.equals("close") || k.equals("refresh");
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return invokeOperation(operateKey, option, null);
    }

    /**
     * Runs an operation: beforeDoOperation to each plug-in (any may cancel: then null), the
     * operation itself, then afterDoOperation with its result. An entry operation takes its entry's
     * key as {@code entryKey}.
     */
    public OperationResult invokeOperation(String operateKey, OperateOption option, String entryKey) {
        FormOperate op = createOperate(operateKey);
        op.setOperateKey(operateKey);
        op.setEntityId(getEntityId());
        op.setView(this);
        op.setOption(option == null ? OperateOption.create() : option);
        ListSelectedRowCollection rows = operationRows();
        op.setListSelectedData(rows);
        if (entryKey != null) {
            op.getParameter().put("entryId", entryKey);
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, rows);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                record("operation " + operateKey + " cancelled");
                return null;
            }
        }
        OperationResult result = null;
        if (isFormOperation(op)) {
            runFormOperation(op);
            record("operation " + operateKey + " done");
        } else {
            result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), operationData(rows), op.getOption());
            record("operation " + operateKey + ": " + (result == null ? "no result"
                    : (result.isSuccess() ? "success" : "failed") + (result.getMessage() == null || result.getMessage().isEmpty() ? "" : " " + result.getMessage())));
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result, rows);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(after);
        }
        return result;
    }

    /** What the form itself does for an operation of its own. */
    protected void runFormOperation(FormOperate op) {
        String k = op.getOperateKey().toLowerCase();
        Object entry = op.getParameter().get("entryId");
        String entryKey = entry == null ? null : entry.toString();
        if (op instanceof NewEntry && entryKey != null) {
            if (k.equals("insertentry")) {
                int at = model.getEntryCurrentRowIndex(entryKey);
                model.insertEntryRow(entryKey, at < 0 ? 0 : at + 1);
            } else {
                model.createNewEntryRow(entryKey);
            }
        } else if (op instanceof DeleteEntry && entryKey != null) {
            Control c = getControl(entryKey);
            int[] rows = c instanceof kd.bos.form.control.AbstractGrid ? ((kd.bos.form.control.AbstractGrid) c).getSelectRows() : new int[0];
            if (rows.length == 0 && model.getEntryCurrentRowIndex(entryKey) >= 0) {
                rows = new int[] {model.getEntryCurrentRowIndex(entryKey)};
            }
            model.deleteEntryRows(entryKey, rows);
        } else if (op instanceof CopyEntryRow && entryKey != null) {
            int from = model.getEntryCurrentRowIndex(entryKey);
            if (from >= 0) {
                DynamicObject source = model.getEntryRowEntity(entryKey, from);
                int row = model.createNewEntryRow(entryKey);
                DynamicObject target = model.getEntryRowEntity(entryKey, row);
                for (Object p : source.getDynamicObjectType().getProperties()) {
                    String name = ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getName();
                    if (!"id".equals(name) && !"seq".equals(name)) {
                        target.set(name, source.get(name));
                    }
                }
            }
        } else if (op instanceof Push && op.getParameter().get("target") != null) {
            push(String.valueOf(op.getParameter().get("target")), op.getListSelectedData(), op.getOperateKey());
        } else if (op instanceof Draw && op.getParameter().get("source") != null) {
            kd.bos.list.ListShowParameter list = new kd.bos.list.ListShowParameter();
            list.setFormId("bos_listf7");
            list.setBillFormId(String.valueOf(op.getParameter().get("source")));
            list.setLookUp(true);
            list.setMultiSelect(true);
            list.setCloseCallBack(new CloseCallBack(this, op.getOperateKey()));
            showForm(list);
        } else if ("print".equals(op.getType())) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject bill : operationData(op.getListSelectedData())) {
                pks.add(bill.getPkValue());
            }
            List<kd.bos.print.PrintRunner.PrintJob> jobs = kd.bos.print.PrintRunner.print(getEntityId(), pks);
            record(jobs.isEmpty() ? "printed nothing: no saved bill" : "printed: " + jobs);
        } else if (op instanceof kd.bos.form.operate.Copy && model != null) {
            copyData();
        } else if (k.equals("new") && model != null) {
            createNewData();
            bindData();
        } else if (k.equals("refresh")) {
            controller.loadData();
        } else if (k.equals("close")) {
            close();
        }
    }

    /**
     * Pushes the operation's bills to a target bill (through the rule's fields of the operation) and shows what the
     * push made: the target bill, their list, or the report.
     */
    private void push(String target, ListSelectedRowCollection rows, String operateKey) {
        kd.bos.entity.botp.runtime.PushArgs args = new kd.bos.entity.botp.runtime.PushArgs();
        args.setSourceEntityNumber(getEntityId());
        args.setTargetEntityNumber(target);
        List<kd.bos.entity.datamodel.ListSelectedRow> selected = new ArrayList<>();
        for (DynamicObject bill : operationData(rows)) {
            selected.add(new kd.bos.entity.datamodel.ListSelectedRow(bill.getPkValue()));
        }
        args.setSelectedRows(selected);
        kd.bos.entity.botp.runtime.ConvertOperationResult result = kd.bos.entity.botp.runtime.ConvertRunner.push(args, operateKey);
        if (!result.isSuccess()) {
            Push.showReport(this, args, result);
        } else if (result.getCachePageIds().size() == 1) {
            Push.showTargetBill(this, args, result, false);
        } else {
            Push.showMultiTargetBills(this, args, result, false);
        }
    }

    /** Draws the source rows picked in a draw's list into the form's bill (cached under its page for the draw); a failed draw is shown. */
    private void draw(String source, ListSelectedRowCollection picked) {
        kd.bos.entity.cache.RedisModelCache.put(getPageId(), model.getDataEntity());
        kd.bos.entity.botp.runtime.DrawArgs args = new kd.bos.entity.botp.runtime.DrawArgs(source, getEntityId(), null, picked, getPageId());
        kd.bos.entity.botp.runtime.ConvertOperationResult result = kd.bos.servicehelper.botp.ConvertServiceHelper.draw(args);
        if (!result.isSuccess()) {
            showErrorNotification(result.getMessage());
            return;
        }
        for (DynamicObject target : result.loadTargetDataObjects(null, null)) {
            ((kd.bos.entity.datamodel.IBillModel) model).push(target);
        }
    }

    /** Fields a copy of a bill does not take over: they belong to the bill copied. */
    private static final java.util.Set<String> NOT_COPIED = new java.util.HashSet<>(java.util.Arrays.asList(
            "id", "billno", "billstatus", "creator", "createtime", "modifier", "modifytime", "auditor", "auditdate"));

    private static void copyValues(DynamicObject from, DynamicObject to) {
        for (Object p : from.getDynamicObjectType().getProperties()) {
            String name = ((kd.bos.dataentity.metadata.IDataEntityProperty) p).getName();
            if (NOT_COPIED.contains(name)) {
                continue;
            }
            Object value = from.get(name);
            if (value instanceof kd.bos.dataentity.entity.DynamicObjectCollection) {
                kd.bos.dataentity.entity.DynamicObjectCollection rows = to.getDynamicObjectCollection(name);
                for (DynamicObject row : (kd.bos.dataentity.entity.DynamicObjectCollection) value) {
                    copyValues(row, rows.addNew());
                }
            } else {
                to.set(name, value);
            }
        }
    }

    /** Copies the form's bill into a new one (a new key, no number or status of its own), then afterCopyData. */
    protected void copyData() {
        DynamicObject source = model.getDataEntity();
        DynamicObject copy = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject(model.getEntityId());
        copyValues(source, copy);
        model.setDataEntity(copy);
        EventObject e = new EventObject(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            if (p instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) p).afterCopyData(e);
            } else if (p instanceof kd.bos.bill.IBillPlugin) {
                ((kd.bos.bill.IBillPlugin) p).afterCopyData(e);
            }
        }
        model.setDataChanged(true);
        bindData();
    }

    // ---- returning and closing ----

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
        record("returned: " + data);
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public Object getReturnData() {
        return returnData;
    }

    public void setActionResult(Object actionResult) {
        this.actionResult = actionResult;
    }

    @Override
    public Object getActionResult() {
        return actionResult;
    }

    /** Another view's actions go to the client with this view's: both live here, so nothing waits. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * Closes the form: beforeClosed to the plug-ins (any may cancel); a parent view that showed it
     * hears closedCallBack with the data returned.
     */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(e);
            if (e.isCancel()) {
                record("close cancelled");
                return;
            }
        }
        closed = true;
        closedIn = kd.bos.context.RequestContext.get().getRequestId();
        record("closed");
        FormView parent = (FormView) getParentView();
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (parent != null && cb != null) {
            parent.closeChild(cb.getActionId(), returnData);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getFormId() + ", page " + getPageId() + ")";
    }
}
