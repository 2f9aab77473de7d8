/*
 * Handles linking applications and loans to a mobile reimbursement bill, and edit mode for the
 * linked entries. An add click calls openUpBillList, which opens a selection list with a close
 * callback keyed by the list form id. closedCallBack turns the selected rows into entry rows
 * through the BOTP draw service, shows a convert report if any draw failed, then refreshes
 * write-off money, totals and entry visibility. The delete and done labels switch the apply or
 * loan card entry between edit mode and normal mode through hiddenOrShow. Deleting an apply row
 * through the entry delete operation also removes write-off rows from loans pushed from that
 * application.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.MobileFormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.Pair;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEnhancedConvertReportUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.Recorder;
import kd.fi.er.formplugin.botp.up.service.BotpDrawServiceStdImpl;
import kd.fi.er.formplugin.botp.up.service.IBotpDrawService;
import kd.fi.er.formplugin.daily.mobile.common.ExpenseEntryMobPlugin;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

/**
 * 报销单 关联申请 关联借款插件
 */
public class ErReimburseUpRequestMobPlugin extends AbstractMobFormPlugin implements IBillPlugin {

    /**
     * Button-group markers passed to openUpBillList and mapped to upstream entities by
     * getSourceEntity.
     */
    private static final String LOAN = "loan";
    private static final String APPLY = "apply";

    /**
     * Used both as the list form id and as the close-callback action id that closedCallBack
     * matches on.
     */
    private static final String fromId = "er_reimbursebill_upreq_mb";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册点击事件监听
        this.addClickListeners(new String[]{
                "flex_add_apply", "vectorap_add_apply", "lab_delete_offapply", "lab_done_offapply"
        });
        // Second group: loan write-off controls; the first group drives the apply entry.
        this.addClickListeners(new String[]{
                "flex_arow11", "vectorap11", "lab_delete_writeoff", "lab_done_writeoff", "lab_draw_loan"
        });
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("vectorap_add_apply".equals(key) || "flex_add_apply".equals(key)) {
            openUpBillList(APPLY);
        } else if ("flex_arow11".equals(key) || "vectorap11".equals(key) || "lab_draw_loan".equals(key)) {
            // Loan list gate: for a public reimbursement bill with this config set to "2" and
            // detail type "biztype_project", the list opens only if PublicBillUtil.checkProjectNo
            // returns true; in every other case it opens at once.
            String applyprojectbillRelated = ErStdConfig.getApplyprojectbillRelated();
            boolean isOpen = true;
            if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId()) && "2".equals(applyprojectbillRelated)) {
                String detailtype = (String) getModel().getValue("detailtype");
                if ("biztype_project".equals(detailtype)) {
                    isOpen = PublicBillUtil.checkProjectNo(getView());
                }
            }
            if (isOpen) {
                openUpBillList(LOAN);
            }

        } else if ("lab_delete_offapply".equals(key)) {
            hiddenOrShowApply(getModel(), getView(), true);
        } else if ("lab_done_offapply".equals(key)) {
            hiddenOrShowApply(getModel(), getView(), false);
        } else if ("lab_delete_writeoff".equals(key)) {
            hiddenOrShowWriteOff(getModel(), getView(), true);
        } else if ("lab_done_writeoff".equals(key)) {
            hiddenOrShowWriteOff(getModel(), getView(), false);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new apply row starts with its delete image hidden, matching normal mode.
        if (e.getEntryProp().getName().equals("writeoffapply")) {
            int insertRow = e.getInsertRow();
            CardEntry accountCard = this.getControl("writeoffapply");
            accountCard.setChildVisible(false, insertRow, new String[]{"image_delete_apply"});
        }
    }

    /**
     * Ignores any close callback whose action id is not the selection list's.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (fromId.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            Map<String, ListSelectedRowCollection> resultMap = null;
            // The list returns either a map from form id to selected rows, or one collection; a
            // single collection is keyed by its first row's form id, and a null or empty one ends
            // the callback.
            if (returnData instanceof Map) {
                resultMap = (Map<String, ListSelectedRowCollection>) closedCallBackEvent.getReturnData();
            } else {
                ListSelectedRowCollection collection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (collection == null || collection.size() == 0) {
                    return;
                }
                resultMap = new HashMap<String, ListSelectedRowCollection>();
                resultMap.put(collection.get(0).getFormID(), collection);
            }

            IBotpDrawService drawService = new BotpDrawServiceStdImpl(getModel(), getView());
            List<DynamicObject> dataEntitysDyn = new ArrayList<>();
            List<ConvertOperationResult> convertResults = new ArrayList<>(10);
            // The recorder starts as (false, empty DrawArgs) and is passed to each draw; when its
            // key is true afterwards, the collected convert results and its args are shown as one
            // report.
            Recorder<Pair<Boolean, DrawArgs>> existFail = new Recorder<>(new Pair<>(false, new DrawArgs()));
            for (Map.Entry<String, ListSelectedRowCollection> bill : resultMap.entrySet()) {
                List<DynamicObject> drawResult = drawService.draw(bill,
                        convertResults, existFail);

                dataEntitysDyn.addAll(drawResult);
            }

            if (existFail.getRecord().getKey()) {
                ErEnhancedConvertReportUtil.showEnhancedConvertReport(convertResults,existFail.getRecord().getValue(), this.getView());
            }

            // These refreshes run only when some rows were drawn; edit mode is switched off on
            // apply, loan and fee entries so new rows show no delete icons.
            if (!dataEntitysDyn.isEmpty()) {
                drawService.paintWriteOffMoney(dataEntitysDyn);
                hiddenOrShowApply(getModel(), getView(), false);
                hiddenOrShowWriteOff(getModel(), getView(), false);
                hiddenOrShowFee(false);

                //刷新申请单合计金额
                calculateTotalApplyAmount();

                //刷新申请金额、借款金额
                ExpenseEntryMobPlugin.refreshAmount(getModel(), getView());

                //刷新公务卡核销金额
                if (ErEntityTypeUtils.isPublicReimburseBill(getView().getEntityId())) {
                    PublicBillUtil.refreshWriteOffInfo(getModel());
                }

                //关联查看申请单、借款单的界面刷新
                getView().updateView("writeoffmoney");
            }

            // Expense page rules run whenever the expense entry has rows, even if nothing was
            // drawn.
            int rowCount = getModel().getEntryRowCount("expenseentryentity");
            if (rowCount > 0) {
                CommonViewControlUtil.expensePageRules(getModel(), getView());
            }
        }
    }

    /**
     * Sums expebalanceamount over all apply rows and writes it, formatted with the currency's sign
     * and amount precision, into the total label; for example rows of 100.00 and 50.50 give
     * 150.50.
     */
    private void calculateTotalApplyAmount() {
        DynamicObjectCollection writeoffapplys = getModel().getDataEntity().getDynamicObjectCollection("writeoffapply");
        BigDecimal bigDecimal = BigDecimal.ZERO;
        for (DynamicObject d : writeoffapplys) {
            bigDecimal = bigDecimal.add(d.getBigDecimal("expebalanceamount"));
        }
        Label label = (Label) this.getView().getControl("label_offapply_amount");

        DynamicObject currency = (DynamicObject) getModel().getDataEntity().get("currency");
        // Without a currency the label is left as is.
        if (currency == null) {
            return;
        }
        String sign = currency.getString("sign");

        int amtprecision = currency.getInt("amtprecision");
        if (label != null) {
            label.setText(AmountFormatsUtil.getLabelAmountAfterFormat(sign, bigDecimal, amtprecision));
        }
    }

    /**
     * After data binding, both linked entries start in normal mode and the apply total is shown.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        hiddenOrShowApply(getModel(), getView(), false);
        hiddenOrShowWriteOff(getModel(), getView(), false);
        calculateTotalApplyAmount();
    }

    /**
     * After an apply row is deleted, approve amount and apply total are recalculated, and the
     * reimbursed amount fields of every remaining row are redrawn.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (e.getEntryProp().getName().equals("writeoffapply")) {
            WriteOffMoneyUtils.changeApproveAmount(getModel());
            calculateTotalApplyAmount();

            // 刷新合计-已报销币种金额
            int writeoffapplyEntrySize = getModel().getEntryRowCount("writeoffapply");
            for (int i = 0; i < writeoffapplyEntrySize; i++) {
                getView().updateView("reimbursedamount", i);
                getView().updateView("reimbursedcurramount", i);
            }
        }

    }

    /**
     * Removing the whole apply entry only needs the total recalculated.
     */
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        if (e.getEntryProp().getName().equals("writeoffapply")) {
            calculateTotalApplyAmount();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        Object source = args.getSource();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();

        // When the apply-entry delete operation has a current row, the standard operation is
        // cancelled and the row is deleted here; with no current row the operation goes on
        // unchanged.
        if (source instanceof DeleteEntry && "deleteentryoffapply".equalsIgnoreCase(operateKey)) {
            // 特殊处理申请单“删除分录”， 可以删除源、目标单（移动端不控制，直接删除）

            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("writeoffapply");
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("writeoffapply", entryCurrentRowIndex);

            if (entryRowEntity != null) {
                args.setCancel(true);

                // The source id is read before the row is deleted, since the row is gone
                // afterwards.
                Object sourceApplyBillId = entryRowEntity.get("sourceapplybillid");
                // 删除申请分录行
                getModel().deleteEntryRow("writeoffapply", entryCurrentRowIndex);

                // 查找申请单下推的借款单
                Map<String, HashSet<Long>> findTargetBills = BFTrackerServiceHelper.findTargetBills("er_dailyapplybill", new Long[]{Long.valueOf((String) sourceApplyBillId)});
                HashSet<Long> hashSet = findTargetBills.get("er_dailyloanbill");

                if (hashSet != null) {
                    Iterator<Long> iterator = hashSet.iterator();
                    while (iterator.hasNext()) {
                        // The variable is reused to hold each pushed loan bill id.
                        sourceApplyBillId = iterator.next();
                        // 删除带回核销行
                        deleteEntryBySourceBillId("writeoffmoney", "sourcebillid", sourceApplyBillId);
                    }
                }

                // Approve amount is recalculated once after all linked rows are removed.
                WriteOffMoneyUtils.changeApproveAmount(getModel());
            }
        }
    }

    /**
     * 通过sourcebillid删除核销行
     */
    private void deleteEntryBySourceBillId(String entryName, String sourcebillName, Object sourcebillid) {
        // Deletes every row of the entry whose source field equals the id's string form, for
        // example Long 123 matches a stored "123".
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);

        // Indexes are collected first and deleted in one call, so deleting cannot shift indexes
        // still being scanned.
        List<Integer> deleteIndex = Lists.newArrayList();
        for (int i = 0; i < entryEntity.size(); i++) {
            if (sourcebillid.toString().equals(entryEntity.get(i).get(sourcebillName))) {
                deleteIndex.add(i);
            }
        }

        if (!deleteIndex.isEmpty()) {
            this.getModel().deleteEntryRows(entryName, deleteIndex.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    //-------------------------------------------private方法start---------------------------------------------------
    // 校验完成后，跳出列表页面选择需要关联的上游
    private void openUpBillList(String drawSourceType) {
        // 弹出列表页面的参数
        MobileFormShowParameter showParameter = new MobileFormShowParameter();
        // The close callback uses this form id as action id, which is what closedCallBack checks.
        showParameter.setFormId(fromId);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);

        Map<String, Object> customParams = new HashMap<>();
        // The list is filtered by applier, org, currency, company and write-off type taken from
        // the current bill.
        Long companyId = ErCommonUtils.getPk(getModel().getValue("company"));
        customParams.put("applierId", ErCommonUtils.getPk(getModel().getValue("applier")));
        customParams.put("orgId", ErCommonUtils.getPk(getModel().getValue("org")));

        // 币别
        customParams.put("currency", ErCommonUtils.getPk(getModel().getValue("currency")));

        // 公司
        customParams.put("companyId", companyId);

        customParams.put("writeofftype", getModel().getValue("writeofftype"));


        // 来源单据实体
        String sourceEntity = getSourceEntity(drawSourceType);
        customParams.put("drawSourceEntity", sourceEntity);

        // 已选过的上游单据行，避免再次选择时重复带回
        customParams.put("ids", this.getExistIds(sourceEntity));

        showParameter.setCustomParams(customParams);
        showParameter.setCloseCallBack(new CloseCallBack(this, showParameter.getFormId()));

        getView().showForm(showParameter);
    }

    /**
     * 获取当前已选上游单据的id
     */
    private List<Long> getExistIds(String drawSourceType) {

        // 来源申请单
        if ("er_dailyapplybill".equals(drawSourceType)) {
            DynamicObjectCollection writeoffapplys = getModel().getEntryEntity("writeoffapply");
            return writeoffapplys.stream().map(e -> e.getLong("sourceapplyentryid")).collect(Collectors.toList());
        }

        // 来源借款单
        if ("er_dailyloanbill".equals(drawSourceType)) {
            DynamicObjectCollection writeoffapplys = getModel().getEntryEntity("writeoffmoney");
            return writeoffapplys.stream().map(e -> e.getLong("sourceentryid")).collect(Collectors.toList());
        }

        // 来源借款单+事前申请，取核销行
        if ("er_dailyloanbill,er_tripreqbill".equals(drawSourceType)) {
            DynamicObjectCollection writeoffapplys = getModel().getEntryEntity("writeoffmoney");
            return writeoffapplys.stream().map(e -> e.getLong("sourceentryid")).collect(Collectors.toList());
        }

        return null;
    }

    /**
     * 根据返回的按钮标识，获取上游单据的实体
     */
    private String getSourceEntity(String drawSourceType) {
        // APPLY maps to the daily apply bill, LOAN to loans only on a public reimbursement bill
        // and to loans plus trip requests otherwise; any other marker gives null.
        String sourceEntity = null;
        // 来源申请单
        if (APPLY.equals(drawSourceType)) {
            sourceEntity = "er_dailyapplybill";
        }
        // 来源借款单，需同时兼顾事前申请
        if (LOAN.equals(drawSourceType)) {
            // The bill type is the name of the data entity's type, not the view's entity id used
            // elsewhere.
            String billType = getModel().getDataEntity(true).getDynamicObjectType().getName();
            if (ErEntityTypeUtils.isPublicReimburseBill(billType)) {
                sourceEntity = "er_dailyloanbill";
            } else {
                sourceEntity = "er_dailyloanbill,er_tripreqbill";
            }
        }
        return sourceEntity;
    }

    /**
     * 申请单的核销单隐藏方法
     */
    public static void hiddenOrShowApply(IDataModel model, IFormView view, boolean show) {
        hiddenOrShow(model, view, show, "writeoffapply", "lab_done_offapply", "lab_delete_offapply", "image_delete_apply");
    }

    /**
     * 核销借款分录的删除按钮显示/隐藏
     */
    public static void hiddenOrShowWriteOff(IDataModel model, IFormView view, boolean show) {
        hiddenOrShow(model, view, show, "writeoffmoney", "lab_done_writeoff", "lab_delete_writeoff", "image_delete_writeoff");
    }

    /**
     * With show true the entry enters edit mode: done label visible, delete label hidden, each
     * row's delete image shown; false does the reverse. Returns at once if the model has no such
     * entry property.
     */
    public static void hiddenOrShow(IDataModel model, IFormView view, boolean show, String entryName, String labDoneName
            , String labDeleteName, String imageDelName) {
        if (model.getProperty(entryName) == null) {
            return;
        }

        int accountEntrySize = model.getEntryRowCount(entryName);
        CardEntry accountCard = view.getControl(entryName);
        if (show) {
            view.setVisible(Boolean.TRUE, new String[]{labDoneName});
            view.setVisible(Boolean.FALSE, new String[]{labDeleteName});

        } else {
            view.setVisible(Boolean.FALSE, new String[]{labDoneName});
            view.setVisible(Boolean.TRUE, new String[]{labDeleteName});
        }
        for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            accountCard.setChildVisible(show, rowIndex, new String[]{imageDelName});
        }
    }

    /**
     * Shows or hides the delete image on each row of the account entry, with no labels involved.
     */
    private void hiddenOrShowFee(boolean show) {
        int accountEntrySize = getModel().getEntryRowCount("accountentry");
        CardEntry accountCard = this.getControl("accountentry");
        for (int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            accountCard.setChildVisible(show, rowIndex, new String[]{"imageaccount_delete"});
        }
    }
}
