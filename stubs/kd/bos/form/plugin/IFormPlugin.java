// Stand-in for the host platform: what a view calls on its form plug-ins.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

/** The events of a form plug-in, in the order a view calls them as it opens and as its user works. */
public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();

    void setPluginName(String name);

    String getPluginName();

    void preOpenForm(PreOpenFormEventArgs e);

    void initialize();

    void registerListener(EventObject e);

    void createNewData(BizDataEventArgs e);

    void afterCreateNewData(EventObject e);

    void loadData(LoadDataEventArgs e);

    void afterLoadData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);

    void propertyChanged(PropertyChangedArgs e);

    void afterAddRow(AfterAddRowEventArgs e);

    void beforeDeleteRow(BeforeDeleteRowEventArgs e);

    void afterDeleteRow(AfterDeleteRowEventArgs e);

    void beforeDeleteEntry(BeforeDeleteEntryEventArgs e);

    void afterDeleteEntry(AfterDeleteEntryEventArgs e);

    void beforeClick(BeforeClickEvent e);

    void click(EventObject e);

    void beforeItemClick(BeforeItemClickEvent e);

    void itemClick(ItemClickEvent e);

    void beforeDoOperation(BeforeDoOperationEventArgs e);

    void afterDoOperation(AfterDoOperationEventArgs e);

    void closedCallBack(ClosedCallBackEvent e);

    void confirmCallBack(MessageBoxClosedEvent e);

    void beforeClosed(BeforeClosedEvent e);

    void clientCallBack(ClientCallBackEvent e);

    void customEvent(CustomEventArgs e);

    void onGetControl(OnGetControlArgs e);
}
