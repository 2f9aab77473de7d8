/*
 * Fills a selection dialog with approved bills that still carry a positive balance (daily loans,
 * trip requests and prepayments) and returns the user's picks to the parent view, grouped by
 * entity. afterCreateNewData loads the three kinds through getBillMap and writes one entryentity
 * grid row per bill. Each row is labelled with a localized type from getBillType. When btn_ok is
 * clicked, click reads the selected rows and sorts them into lists by that label. It rejects a mix
 * of types or an empty selection, and otherwise hands a map keyed by entity number back to the
 * parent and closes the dialog.
 */
package kd.fi.er.formplugin.botp.push;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class loanBillToRepayBillSelectBillPlugin extends AbstractFormPlugin implements RowClickEventListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterBindData(e);

        // Rows are appended in a fixed order: loans first, then trip requests, then prepayments.
        // Grid row i is filled from element i of this list, and click relies on that link.
        List<DynamicObject> allBillList = new ArrayList<>();

        // 加载单据
        DynamicObject[] loanBills = getBillMap("exp", "er_dailyloanbill");
        DynamicObject[] applyBills = getBillMap("tra", "er_tripreqbill");
        DynamicObject[] perpayBills = getBillMap("cexp", "er_prepaybill");


        Collections.addAll(allBillList, loanBills);
        Collections.addAll(allBillList, applyBills);
        Collections.addAll(allBillList, perpayBills);

        // Row creation is skipped when nothing qualifies, which leaves the grid empty, and the
        // loop below then runs zero times.
        if(allBillList.size() > 0){
            getModel().batchCreateNewEntryRow("entryentity", allBillList.size());
        }

        for(int i = 0; i < allBillList.size(); i++) {
            DynamicObject item = allBillList.get(i);
            getModel().setValue("id", item.get("id"), i);
            getModel().setValue("billno", item.get("billno"), i);
            getModel().setValue("description", item.get("description"), i);
            getModel().setValue("currency", item.get("currency"), i);
            getModel().setValue("balanceamount", item.get("balanceamount"), i);
            getModel().setValue("payamount", item.get("payamount"), i);
            getModel().setValue("loanamount", item.get("loanamount"), i);
            // The label comes from the loaded object's entity name. It is the only thing click
            // later uses to tell the bill kinds apart, so it must match the strings click compares
            // against.
            getModel().setValue("billtype", getBillType(item.getDataEntityType().getName()), i);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btn_ok is registered, so click acts on no other key.
        this.addClickListeners("btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key){
            case "btn_ok":
                // 获取选中行
                EntryGrid entryGrid = (EntryGrid)getView().getControl("entryentity");
                // The selected grid row indexes index straight into the entryentity collection,
                // because afterCreateNewData filled both in the same order.
                int[] rowIndexs = entryGrid.getSelectRows();

                // 记录返回的单据id
                List<ListSelectedRow> loanBills = new ArrayList<>();
                List<ListSelectedRow> applyBills = new ArrayList<>();
                List<ListSelectedRow> prepayBills = new ArrayList<>();

                DynamicObjectCollection entryentity =  this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                for (int i = 0;i<rowIndexs.length;i++){
                    DynamicObject row = entryentity.get(rowIndexs[i]);
                    String billType = row.getString("billtype");
                    // The id is read back as text and parsed to a Long, so the id column must hold
                    // a numeric value for the parse to succeed.
                    Long billId = Long.valueOf(row.getString("id"));
                    ListSelectedRow listSelectedRow = new ListSelectedRow(billId);
                    if(StringUtils.equals(ResManager.loadKDString("借款单","loanBillToRepayBillSelectBillPlugin_0", "fi-er-formplugin"), billType)) {
                        loanBills.add(listSelectedRow);
                    }else  if(StringUtils.equals(ResManager.loadKDString("出差申请单（借）","loanBillToRepayBillSelectBillPlugin_1", "fi-er-formplugin"), billType)) {
                        applyBills.add(listSelectedRow);
                    } else {
                        // Any label other than the loan or trip-request label, including an empty
                        // one, is counted as a prepayment.
                        prepayBills.add(listSelectedRow);
                    }
                }

                // 判断选择单据是否合法
                Map<String, List<ListSelectedRow>> returnData = new HashMap<>();
                // Any two non-empty lists mean a mixed selection. For example, two loan rows plus
                // one prepayment row give sizes 2, 0 and 1, which fail the second test; the
                // warning is shown and the method returns with the dialog still open.
                if((loanBills.size() > 0 && applyBills.size() > 0)
                        || (loanBills.size() > 0 && prepayBills.size() > 0)
                        || (applyBills.size() > 0 && prepayBills.size() > 0)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "您选择了两种单据，只能选择一种类型的单据进行下推。",
                                    "loanBillToRepayBillSelectBillPlugin_2",
                                    "fi-er-formplugin"));
                    return;
                }else if(loanBills.size() == 0 && applyBills.size() == 0 && prepayBills.size() == 0){
                    this.getView().showTipNotification(
                            ResManager.loadKDString(
                                    "请选择至少一条单据进行下推。",
                                    "loanBillToRepayBillSelectBillPlugin_3",
                                    "fi-er-formplugin"));
                    return;
                }
                // All three keys are always put, so the parent receives two empty lists alongside
                // the one that holds the selection.
                returnData.put("er_dailyloanbill", loanBills);
                returnData.put("er_tripreqbill", applyBills);
                returnData.put("er_prepaybill", prepayBills);

                this.getView().returnDataToParent(returnData);
                getView().close();
                break;
        }
    }

    /**
     * Loads bills of one entity that are in status G, have balanceamount above zero and pass a
     * visibility filter. It returns an empty array instead of null when the load yields nothing.
     */
    private DynamicObject[] getBillMap(String appId, String entityNumber) {
        String selectFieds =  "id, billno, description, currency, balanceamount, payamount, loanamount";

        Set<String> appSet = Stream.of( "exp", "tra", "cexp").collect(Collectors.toSet());

        long userId = RequestContext.get().getCurrUserId();
        QFilter specialDataPermissionFilter = null;

        // App ids in appSet use the platform's special data permission filter for view rights; any
        // other id falls back to bills the current user created or applied for.
        if(appSet.contains(appId)) {
            specialDataPermissionFilter = PermissionFilterUtil.getSpecialDataPermissionFilter(
                    appId, entityNumber, "view",
                    this.getView().getService(ITimeService.class),
                    this.getView().getService(IUserService.class));
        } else {
            specialDataPermissionFilter = new QFilter("creator", "=", userId);
            specialDataPermissionFilter.or(new QFilter("applier", "=", userId));
        }

        // Bills whose projectower field includes the current user are ORed in, which widens
        // whichever visibility filter was chosen. The widening applies only when that filter is
        // non-null.
        QFilter qFilter = new QFilter("projectower.fbasedataid.id", QCP.in, userId);
        if(specialDataPermissionFilter != null) {
            specialDataPermissionFilter.or(qFilter);
        }

        QFilter[] qFilters = new QFilter[]{
                new QFilter("billstatus", QCP.equals, "G"),
                new QFilter("balanceamount", QCP.greater_than, 0),
                specialDataPermissionFilter
        };

        DynamicObject[] load = BusinessDataServiceHelper.load(entityNumber, selectFieds, qFilters);

        return load != null ? load : new DynamicObject[]{};
    }

    /**
     * Maps an entity number to the localized label shown in the billtype column. An unknown number
     * yields an empty string, which click would file under prepayments.
     */
    private String getBillType(String entityNumber) {
        String billType = "";
        switch (entityNumber) {
            case "er_dailyloanbill":
                billType = ResManager.loadKDString("借款单","loanBillToRepayBillSelectBillPlugin_0", "fi-er-formplugin");
                break;
            case "er_tripreqbill":
                billType = ResManager.loadKDString("出差申请单（借）","loanBillToRepayBillSelectBillPlugin_1", "fi-er-formplugin");
                break;
            case "er_prepaybill":
                billType = ResManager.loadKDString("预付单","loanBillToRepayBillSelectBillPlugin_4", "fi-er-formplugin");
                break;
        }
        return billType;
    }
}
