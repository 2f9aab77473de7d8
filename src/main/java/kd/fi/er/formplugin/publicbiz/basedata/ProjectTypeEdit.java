/*
 * Edits a project type base record and manages which expense bill types are linked to it. After
 * binding, billtypeentry is rebuilt to list every enabled er_billtype, with setrelate ticked for
 * ids already stored in the relbill multi-select field. Ticking or unticking a row rewrites
 * relbill. The editbilltype control opens the bill type list in a new tab, and closing that tab
 * rebuilds the entry. On save, when a configuration switch is on, the save is cancelled if another
 * project type already uses one of this record's expense items.
 */
package kd.fi.er.formplugin.publicbiz.basedata;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.utils.ErStdConfig;

public class ProjectTypeEdit extends AbstractBasePlugIn implements ItemClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Click events of the editbilltype control are routed to the click handler below.
        addClickListeners("editbilltype");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initErBillType();
    }

    /**
     * 加载报销类型
     */
    private void initErBillType() {
        // Only enabled bill types are listed, each loaded with just its id and application id.
        DynamicObject[] billTypes = BusinessDataServiceHelper.load("er_billtype", "id,bizappid.id", new QFilter("enable", "=", Boolean.TRUE).toArray());
        // 清空原有报销类型
        this.getModel().deleteEntryData("billtypeentry");
        // Ids already stored in relbill decide which rows start ticked; the entry was cleared
        // first, so repeated calls do not duplicate rows.
        DynamicObjectCollection relbills = (DynamicObjectCollection)this.getModel().getValue("relbill");
        List<Long> relbillids = (List)relbills.stream().map((e) -> {
            return (Long)e.getDynamicObject("fbasedataid").getPkValue();
        }).collect(Collectors.toList());
        // Rows are filled in init mode, so ticking setrelate here is not handled as a user edit
        // that would rewrite relbill.
        this.getModel().beginInit();

        for (DynamicObject billType : billTypes) {
            int rowIndex = this.getModel().createNewEntryRow("billtypeentry");
            // Both the number and the name columns receive the bill type's primary key.
            this.getModel().setValue("billtypenumber", billType.getPkValue(), rowIndex);
            this.getModel().setValue("billtypename", billType.getPkValue(), rowIndex);
            this.getModel().setValue("bizappid", billType.get("bizappid.id"), rowIndex);
            if (relbillids.contains(billType.getPkValue())) {
                this.getModel().setValue("setrelate", Boolean.valueOf(true), rowIndex);
            }
        }

        this.getModel().endInit();
        EntryGrid entry = (EntryGrid)this.getControl("billtypeentry");
        // The grid is sent back to its first page and redrawn to show the rows written in init
        // mode.
        entry.setPageIndex(1);
        this.getView().updateView("billtypeentry");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (propName) {
            case "setrelate":
                // The row is taken from the entry's current row rather than from the change data.
                int billtypeentryindex = model.getEntryCurrentRowIndex("billtypeentry");
                DynamicObject billtypeentry = model.getEntryRowEntity("billtypeentry", billtypeentryindex);
                DynamicObjectCollection relbills = (DynamicObjectCollection)this.getModel().getValue("relbill");
                // relbill is rebuilt as a set of ids, so ticking an id already present or
                // unticking an absent one changes nothing; e.g. relbill {1, 2} with id 3 ticked
                // becomes {1, 2, 3}, and unticking 2 then gives {1, 3}.
                Set<Long> relbillids = (Set)relbills.stream().map((a) -> {
                    return (Long)a.getDynamicObject("fbasedataid").getPkValue();
                }).collect(Collectors.toSet());
                Long currbilltypeid = (Long)billtypeentry.get("billtypenumber.id");
                if (Boolean.TRUE.equals(newValue)) {
                    relbillids.add(currbilltypeid);
                } else {
                    relbillids.remove(currbilltypeid);
                }
                // The whole id array replaces the field's value.
                model.setValue("relbill", relbillids.toArray());
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "editbilltype":
                this.openEditBillType();
                break;
        }

    }

    private void openEditBillType() {
        // Opens the bill type list in a new tab of the main page, not as a lookup and with no
        // filter; the close callback id er_billtype is what closedCallBack matches on.
        FormShowParameter formShowParameter = new ListShowParameter();
        ((ListShowParameter)formShowParameter).setBillFormId("er_billtype");
        formShowParameter.setFormId("bos_list");
        ((ListShowParameter)formShowParameter).setLookUp(false);
        ((ListShowParameter)formShowParameter).setListFilterParameter(null);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setCaption(ResManager.loadKDString("费用单据类型", "ProjectTypeEdit_0", "fi-er-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "er_billtype"));
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("er_billtype".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            // Rebuilding after the list closes picks up bill types that were added, enabled or
            // disabled there.
            this.initErBillType();
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing never asks about unsaved changes, including those made by rebuilding
        // billtypeentry on each bind.
        e.setCheckDataChange(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        args.getSource();
        switch (operateKey) {
            case "save":
                // The duplicate expense item check runs only when the projecttype.expensetemset
                // setting is on.
                if(ErStdConfig.getBoolean("projecttype.expensetemset")){
                    DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    // Collects the primary keys of this record's expense items; a row without an
                    // item contributes null.
                    Set itemset = (Set)entrys.stream().map(v -> {
                        return v.get("expenseitem") != null? ((DynamicObject)v.get("expenseitem")).getPkValue() : null;
                    }).collect(Collectors.toSet());
                    QFilter qFilter = new QFilter("entryentity.expenseitem","in",itemset);
                    // Excludes the record being saved, so only other project types are matched.
                    qFilter.and("id", "not in", this.getModel().getValue("id"));
                    DynamicObject[] expenseitemcount = BusinessDataServiceHelper.load("er_projecttype", "id,entryentity,entryentity.expenseitem", new QFilter[]{qFilter});
                    Set expenseitem = new HashSet(expenseitemcount.length);
                    // Any match cancels the save; e.g. if this type has items A and B and another
                    // has B and C, only B's number is listed, once even when several types share
                    // it.
                    if(expenseitemcount.length > 0){
                        args.setCancel(true);
                        Arrays.stream(expenseitemcount).forEach( k-> {
                            k.getDynamicObjectCollection("entryentity").forEach(b->{
                                if(b.get("expenseitem") != null &&itemset.contains(((DynamicObject)b.get("expenseitem")).getPkValue())){
                                    expenseitem.add(b.get("expenseitem") != null ? ((DynamicObject)b.get("expenseitem")).get("number") : null);
                                }
                            });
                        });
                        // The set's toString puts the collected numbers in bracketed,
                        // comma-separated form inside the message.
                        String infostr = String.format(ResManager.loadKDString("费用项目编码“%s”已存在，请输入其他值。", "ProjectTypeEdit_1", "fi-er-formplugin", new Object[0]),expenseitem.toString());
                        this.getView().showTipNotification(infostr);

                    }
                }
                break;
        }

    }
}
