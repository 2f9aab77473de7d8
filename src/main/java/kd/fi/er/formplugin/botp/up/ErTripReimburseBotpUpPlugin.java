/*
 * Fills the loan-clearing entry of a travel reimbursement bill from trip requests and daily loans,
 * on top of the shared upstream-draw flow. It builds the selection filter from the rows already
 * present and picks a conversion rule per source entity. It merges the converted bills, dropping
 * duplicate request-entry and loan-bill pairs, then recalculates clearing and payment amounts. It
 * also opens linked bills from hyperlinks in the clearing and apply grids. On SSC pages it blocks
 * deleting submitted clearing rows, and it may clear the entry when the cost company changes.
 */
package kd.fi.er.formplugin.botp.up;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

public class ErTripReimburseBotpUpPlugin extends ErAbstractBotpUpPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 添加超链接
        AbstractGrid clearLoanEntry = getControl("clearloanentry");
        AbstractGrid writeOffApplyEntry = getControl("writeoffapply");
        // The grids may be missing from a layout, so each is null-checked before the listener is
        // added.
        if(clearLoanEntry != null){
            clearLoanEntry.addHyperClickListener(this);
        }
        if(writeOffApplyEntry != null){
            writeOffApplyEntry.addHyperClickListener(this);
        }
    }

    @Override
    protected Map<Long, List<Long>> getFilterBill() {
        // Groups the existing clearing rows by loan bill: rows (loan 10, entry 1), (10, 2) and
        // (20, 3) give {10:[1,2], 20:[3]}, which the selection form uses to leave out what is
        // already bound.
        Map<Long, List<Long>> result = new HashMap<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("clearloanentry");
        for (DynamicObject row : entryEntity) {
            long sourcebillid = row.getLong("loanbillid");
            List<Long> entryIds = result.get(sourcebillid);
            if (entryIds == null) {
                entryIds = new ArrayList<>();
                result.put(sourcebillid, entryIds);
            }
            entryIds.add(row.getLong("reqaccountentryid"));
        }
        return result;
    }

    @Override
    protected String getDetailType() {
        return "";
    }

    @Override
    protected void handleDeleteEvt(BeforeDoOperationEventArgs args, Object source) {
        DeleteEntry deleteEntry = (DeleteEntry)source;
        String operateKey = deleteEntry.getOperateKey();
        // The check runs only for this plugin's delete key, and only on pages whose entity id
        // contains "_ssc".
        if(getDelelteOperateKey().equalsIgnoreCase(operateKey) && getView().getEntityId().contains("_ssc")){
            String entryId = (String) deleteEntry.getParameter().get("entryId");
            EntryGrid entryGrid = getControl(entryId);
            // Any selected row with a positive snapshot clearing amount shows a message and
            // cancels the whole delete; rows with a null or zero amount pass.
            int[] rowIndexs = entryGrid.getSelectRows();
            if(rowIndexs != null){
                for (int index : rowIndexs) {
                    Object value = getModel().getValue("snaploanclearoriamount", index);
                    if (value != null && ((BigDecimal) value).compareTo(BigDecimal.ZERO) > 0) {
                        getView().showMessage(
                            ResManager.loadKDString("删除失败", "ErTripReimburseBotpUpPlugin_0", "fi-er-formplugin"),
                            ResManager.loadKDString("冲借款已提交，不可删除。", "ErTripReimburseBotpUpPlugin_1", "fi-er-formplugin"),
                            MessageTypes.Default);
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    @Override
    protected String getOperateKey() {
        return "newclearloanentry";
    }

    @Override
    protected void recalculateAmount() {
        IDataModel dataModel = getModel();
        boolean modify = true;
        String loanType = (String)getModel().getValue("loanchecktype");
        // Order matters here: clearing rows are updated for the loan check type first. The payment
        // amount and its label are refreshed next, and checkloanamount is then set to the sum of
        // loanclearamount over all clearing rows.
        AmountChangeUtil.loanClearEntryChange(getView(), getModel(), loanType);
        if (modify) {
            AmountChangeUtil.refreshPayAmount(getView(), dataModel, loanType);
            AmountChangeUtil.showPayAmountLable(dataModel, getControl("totalencashamountlabel"), "encashamount");

            BigDecimal totalClearLoanAmount =
                AmountUtils.getEntryAmount(dataModel, "clearloanentry", "loanclearamount");
            dataModel.setValue("checkloanamount", totalClearLoanAmount);
        }
        IBillView billView = (IBillView)getView();
        billView.updateView("advconap1");
        billView.updateView("advconap2");
    }

    @Override
    protected String getRuleId(String entityName) {
        // Daily loans use their own rule; every other source entity, such as trip requests, falls
        // back to the second rule.
        if ("er_dailyloanbill".equals(entityName)) {
            return "514160845400318976";
        }
        return "514155471423153152";
    }

    @Override
    protected boolean getWriteType() {
        String loanType = (String)getModel().getValue("loanchecktype");
        // True only when loanchecktype equals the current write-off value.
        return WriteOffTypeEnum.CURR_WO.getValue().equals(loanType);
    }

    @Override
    protected Long getCostCompany() {
        DynamicObject costCompany = (DynamicObject)getModel().getValue("costcompany");
        // These id getters return 0 when the field is empty rather than null.
        return costCompany == null ? 0L : costCompany.getLong("id");
    }

    @Override
    protected Long getCompany() {
        DynamicObject company = (DynamicObject)getModel().getValue("company");
        return company == null ? 0L : company.getLong("id");
    }

    @Override
    protected Long getDept() {
        DynamicObject dept = (DynamicObject)getModel().getValue("org");
        return dept == null ? 0L : dept.getLong("id");
    }

    @Override
    protected Object getApplier() {
        DynamicObject applier = (DynamicObject)getModel().getValue("applier");
        // Returns the applier's primary key, or null when no applier is set.
        return applier == null ? null : applier.getPkValue();
    }

    @Override
    protected DynamicObject mergeResult(List<DynamicObject> dataEntitysDyn) {
        // The first converted bill becomes the merge target, so the list must not be empty. Its
        // existing clearing rows are keyed by request-entry id joined with loan-bill id.
        DynamicObject result = dataEntitysDyn.get(0);

        // Keys of the rows already in the result
        Set<String> contains = new HashSet<>();
        DynamicObjectCollection clearLoanEntry = result.getDynamicObjectCollection("clearloanentry");
        for (DynamicObject clearRow : clearLoanEntry) {
            contains.add(clearRow.getString("reqaccountentryid") + clearRow.getString("loanbillid"));
        }

        // Only clearloanentry rows from later bills are copied into the target; their other fields
        // and entries are dropped.
        for (int i = 1; i < dataEntitysDyn.size(); i++) {
            DynamicObject temp = dataEntitysDyn.get(i);
            DynamicObjectCollection tempClearLoanEntry = temp.getDynamicObjectCollection("clearloanentry");

            for (DynamicObject tempClearRow : tempClearLoanEntry) {
                String conStr = tempClearRow.getString("reqaccountentryid") + tempClearRow.getString("loanbillid");
                // Keys of rows added from later bills are also put into the set, so duplicates
                // between those later bills are skipped.
                if (contains.add(conStr)) {
                    clearLoanEntry.add(tempClearRow);
                }
            }

        }
        return result;
    }

    @Override
    protected String getDelelteOperateKey() {
        return "deleteClearLoanEntry";
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        Object openBillId = null;
        String openBillType = null;
        String srcbilltype = null;

        int rowIndex = hyperLinkClickEvent.getRowIndex();
        //打开关联的借款单据
        if ("loanbillno".equals(hyperLinkClickEvent.getFieldName())) {
            // A loan link takes the row's loan id and source type; which form opens is decided
            // after the branches.
            openBillId = getModel().getValue("loanbillid", rowIndex);
            srcbilltype = (String)getModel().getValue("srcbilltype", rowIndex);
        }
        //单据编号打开申请单据
        else if ("applybillno".equals(hyperLinkClickEvent.getFieldName())) {
            String billNumber = (String)getModel().getValue("applybillno", rowIndex);
            String srcBillIdStr = (String)getModel().getValue("sourceapplybillid", rowIndex);
            Long srcBillId = null;
            String billType = null;
            // A numeric id found among the tracked source bills opens with the tracked type.
            // Otherwise the trip request is looked up by its bill number.
            if (StringUtils.isNumeric(srcBillIdStr) && (billType = getOpenBillType(srcBillIdStr)) != null) {
                srcBillId = Long.valueOf(srcBillIdStr);
                openLinkedForm(srcBillId, billType);
                return;
            }
            billType = "er_tripreqbill";
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billType, "id",
                new QFilter[] {new QFilter("billno", "=", billNumber)});
            srcBillId = bill.getLong("id");
            openLinkedForm(srcBillId, billType);
            return;
        } else if ("applyamount".equals(hyperLinkClickEvent.getFieldName())) {
            // Opens the route form in a modal. The bill number comes from the current row of
            // writeoffapply and the id from the clicked row.
            int currentRowIndex = getModel().getEntryCurrentRowIndex("writeoffapply");
            String applybillNo = (String)getModel().getValue("applybillno", currentRowIndex);
            String srcBillIdStr = (String)getModel().getValue("sourceapplybillid", rowIndex);

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("er_tripreqbilltravelroute");
            formShowParameter.setCustomParam("billno", applybillNo);
            formShowParameter.setCustomParam("id", srcBillIdStr);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(formShowParameter);
            return;
        }
        // For loan links the tracked source type is preferred, then the row's srcbilltype; if both
        // are null nothing opens.
        if (openBillId != null) {
            openBillType = getOpenBillType(openBillId.toString());
        }

        if (openBillType != null) {
            openLinkedForm(openBillId, openBillType);
        } else if (srcbilltype != null) {
            openLinkedForm(openBillId, srcbilltype);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only a cost-company change is handled; other properties are ignored.
        switch (propName) {
            case "costcompany":
                clearLoanEntry();
                break;
            default:
                break;
        }
    }

    private void clearLoanEntry() {
        // The draw-range setting is read for the company field, not the cost company; when it is
        // "1", every clearing row is deleted.
        Long companyId = getCompany();
        String loaRangeType = SystemParamterUtil.getLoanDrawRange(companyId);
        //借款申请单维度
        if (StringUtils.equals(loaRangeType, "1")) {
            getModel().deleteEntryData("clearloanentry");
        }
    }

    @Override
    protected void updateEntriesView() {
        // Bill kind "1" refreshes entryentity; any other kind refreshes tripentry.
        String billKind = getModel().getDataEntity().getString("billkind");
        String entryName = "tripentry";
        if ("1".equals(billKind)) {
            entryName = "entryentity";
        }
        getView().updateView(entryName);
        //差旅人员联动触发向下单据推送差旅明细初始化，起补给作用
        getView().updateView("istravelers");
    }
}
