/*
 * Narrows the drawing list for a contract parent. setFilter replaces the inherited filter with the
 * selected-entry and business filters that PublicUpBillUtil builds from the parent model. Unless
 * the related-bill setting is "2", the data provider is replaced so that bills which already have
 * downstream prepayment, public reimbursement or loan bills are dropped before a page is cut out.
 */
package kd.fi.er.formplugin.publicbiz.botp.up;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.pub.PublicUpBillUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.model.EntityInfo;

public class UpDrawProjectToContract extends UpDrawProjectList {

    /**
     * Does not call the inherited setFilter; the two shared filters are joined with and, and the
     * special data-permission filter is cleared.
     */
    @Override
    public void setFilter(SetFilterEvent e) {


        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        QFilter selectQFilter = PublicUpBillUtil.getSelectedFilter(parentModel);
        QFilter bizFilter = PublicUpBillUtil.getBusinessFilter(parentModel);
        selectQFilter.and(bizFilter);

        e.setSpecialDataPermQFilter(null);
        e.addCustomQFilter(selectQFilter);

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The inherited hook still runs first, caching the bound entity id and setting column
        // visibility.
        super.beforeCreateListDataProvider(args);


        if ("2".equals(ErStdConfig.getApplyprojectbillRelated())) {
            return;
        }
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Load ahead, drop projects that already have downstream bills in progress, then page by hand
                DynamicObjectCollection collection = super.getData(0, start + 1000);
                // The ids of the loaded bills form the candidate set checked against the three
                // downstream bill types.
                Long[] billsId = collection.stream().map(b -> (Long) b.getPkValue()).toArray(Long[]::new);

                List<Long> ids = new ArrayList<>();

                EntityInfo prepayInfo = new EntityInfo.Builder().entityName("er_prepaybill").entryName("expenseentryentity").sourceName("wbsrcbillid").build();
                ids.addAll(PublicUpBillUtil.getProjectHasOnWayBills(billsId, prepayInfo));

                EntityInfo reimburseInfo = new EntityInfo.Builder().entityName("er_publicreimbursebill").entryName("expenseentryentity").sourceName("wbsrcbillid").build();
                ids.addAll(PublicUpBillUtil.getProjectHasOnWayBills(billsId, reimburseInfo));

                EntityInfo loanInfo = new EntityInfo.Builder().entityName("er_dailyloanbill").entryName("expenseentryentity").sourceName("sourcebillid").build();
                ids.addAll(PublicUpBillUtil.getProjectHasOnWayBills(billsId, loanInfo));

                // Removal happens before paging, so positions count only kept rows. For example,
                // start 20 and limit 10 load up to 1020 rows, drop the matched ones, then return
                // kept rows 20 to 29.
                collection.removeIf(bill -> ids.contains((Long) bill.get("id")));

                // Cloning and then clearing yields an empty collection of the same type to hold
                // the page.
                DynamicObjectCollection res = (DynamicObjectCollection) collection.clone();
                res.clear();
                for (int index = start; index < (start + limit); index++) {
                    // Pages that run past the kept rows come back short or empty.
                    if (index < collection.size()) {
                        res.add(collection.get(index));
                    }
                }
                return res;

            }
        });

    }

    /**
     * Runs the inherited checks first, which skip contract parents; the parent's headUnit page
     * cache value is read only when the click was not cancelled.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if (!evt.isCancel()) {
            IListView view = (IListView) this.getView();
            IFormView pView = view.getParentView();
            String unitId = pView.getPageCache().get("headUnit");
            if (unitId == null) {
                return;
            }
        }

    }


}
