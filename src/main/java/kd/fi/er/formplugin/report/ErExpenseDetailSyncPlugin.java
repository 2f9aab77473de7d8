/*
 * Dialog plugin that starts a reimbursement-expense sync. After data binding it sets the form's
 * lastsynctime field to the earliest sync time stored in er_expensedata_sync_time for the bill
 * types in SyncReimburseExpense.billSyncDataMap. Clicking btnok then runs a full sync if that
 * field is empty, or an incremental sync from that time otherwise. After the sync it returns
 * Boolean.TRUE to the parent form and closes.
 */
package kd.fi.er.formplugin.report;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.task.report.SyncReimburseExpense;

public class ErExpenseDetailSyncPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(ErExpenseDetailSyncPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addItemClickListeners("toolbarap");
        addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "btnok":
                Date lastsynctime = (Date) this.getModel().getValue("lastsynctime");
                if(null == lastsynctime){
                    // An empty field means no stored sync time was found or it was cleared, so all
                    // data is synced.
                    SyncReimburseExpense.syncAll();
                }else{
                    SyncReimburseExpense.syncUpdated(lastsynctime);
                }
                try {
                    Thread.sleep(10L);
                } catch (Exception e) {
                }
                // Boolean.TRUE goes to the opening form's close callback before this view closes.
                this.getView().returnDataToParent(Boolean.TRUE);
                this.getView().close();

                break;
        }
    }

    /**
     * Overrides the event without calling super, so the base class's handling of new-data creation
     * is skipped.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        initLastsynctime();
    }

    private void initLastsynctime(){
        // Only runs when the form's data entity defines lastsynctime, so forms without that field
        // are left unchanged.
        if(this.getModel().getDataEntityType().getProperties().containsKey("lastsynctime")){
            // Copies the map's keys into a new set before they are used as the filter's "in"
            // values.
            Set<String> billtype = Sets.newHashSet(SyncReimburseExpense.billSyncDataMap.keySet());
            // min() aggregates over all matching rows, giving one row that holds the oldest sync
            // time among the listed bill types.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_expensedata_sync_time", "min(lastsynctime) as lastsynctime", new QFilter[]{new QFilter("billtype", "in", billtype)});
            if(null != dynamicObject){
                this.getModel().setValue("lastsynctime", dynamicObject.getDate("lastsynctime"));
                this.getView().updateView("lastsynctime");
            }
        }
    }
}
