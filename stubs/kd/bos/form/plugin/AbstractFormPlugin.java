// Stand-in for the host platform: the base of form plug-ins.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.datamodel.events.QueryImportBasedataEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.ContextMenuClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FlexBeforeClosedEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Hands a plug-in its view, the view's model, controls and page cache; every event does nothing
 * until a plug-in overrides it.
 */
public class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;
    private String pluginName;

    @Override
    public void setView(IFormView view) {
        this.view = view;
    }

    @Override
    public IFormView getView() {
        return view;
    }

    @Override
    public void setPluginName(String name) {
        this.pluginName = name;
    }

    @Override
    public String getPluginName() {
        return pluginName != null ? pluginName : getClass().getName();
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    /** Listens to clicks on the controls with these keys. */
    public void addClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c != null) {
                c.addClickListener(this);
            }
        }
    }

    /** Listens to item clicks on the toolbars with these keys. */
    public void addItemClickListeners(String... keys) {
        for (String key : keys) {
            Control c = getControl(key);
            if (c instanceof Toolbar) {
                ((Toolbar) c).addItemClickListener(this);
            } else if (c != null && getView() instanceof kd.bos.mvc.form.FormView) {
                // a toolbar item: its clicks come through the toolbar the form's layout puts it in
                String holder = kd.bos.mvc.form.FormLayouts.holderOf(((kd.bos.mvc.form.FormView) getView()).getLayoutId(), key);
                Control bar = holder == null ? null : getControl(holder);
                if (bar instanceof Toolbar) {
                    ((Toolbar) bar).addItemClickListener(this);
                }
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void registerListener(EventObject e) {
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
    }

    @Override
    public void afterLoadData(EventObject e) {
    }

    @Override
    public void beforeBindData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    @Override
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
    }

    @Override
    public void click(EventObject e) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
    }

    @Override
    public void itemClick(ItemClickEvent e) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
    }

    @Override
    public void customEvent(CustomEventArgs e) {
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
    }

    public void contextMenuClick(ContextMenuClickEvent e) {
    }

    public void flexBeforeClosed(FlexBeforeClosedEvent e) {
    }

    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
    }

    public void afterImportData(ImportDataEventArgs e) {
    }

    public void queryImportBasedata(QueryImportBasedataEventArgs e) {
    }

    public void afterCopyData(EventObject e) {
    }

    public void pageRelease(EventObject e) {
    }
}
