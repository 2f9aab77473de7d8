/*
 * Drives a mobile expense-item form that imports invoices through the invoice cloud and shows a
 * summary of the imported invoices. The invoice cloud configuration is looked up by the cost
 * company's primary key and decides whether the import and summary areas are shown. When no
 * configuration exists, the areas are hidden and every invoice entry row is deleted. Taps on the
 * import image or the summary area either start an import or open the invoice list in the mini
 * program. Results returned under the mobile import action are parsed and applied. After binding,
 * row deletion and process loading, the count and amount labels are recalculated, and for trip
 * record bills the trip labels are filled in according to the vehicle code.
 */
package kd.fi.er.formplugin.invoicecloud.v2.expensepool;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService.MappingItemWithOrgInvoiceServiceImp;
import kd.fi.er.business.log.InvoiceLogUtils;
import kd.fi.er.business.servicehelper.InvoiceServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.xh.SimpleXhInvoiceVO;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;
import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoiceForReimMobInOneExpenseItem;
import kd.fi.er.formplugin.invoicecloud.v2.service.utils.InvoicePluginUtils;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForPoolPCInOneExpenseItemMob extends AbstractImportInvoiceForReimMobInOneExpenseItem {
    /**
     * 导入发票所在的flex
     */
    private static final String IMPORT_INVOICE_FLEX = "importinvoice_flex";

    /**
     * 发票总结所在的flex
     */
    private static final String INVOICE_SUMMARY_FLEX = "invoicesummary_flex";

    /**
     * 显示发票张数的标签
     */
    private static final String INVOICE_COUNT_LAB = "lbl_invoicecount";

    /**
     * 显示发票金额的标签
     */
    private static final String INVOICE_AMOUNT_LAB = "lbl_totalamount";

    private static final String IMPORT_INVOICE_IMG = "imageap_photo";
    /**
     * Each plugin instance has its own logger; only closedCallBack and dayForWeek write to it.
     */
    private Log logger = LogFactory.getLog(ImportInvoiceForPoolPCInOneExpenseItemMob.class);
    /**
     * Holds localized weekday names starting at Monday, so index 0 is Monday and index 6 is
     * Sunday; dayForWeek returns a number from 1 to 7 and is used with an offset of one into this
     * array.
     */
    private String[] week =  {ResManager.loadKDString("周一","ImportInvoiceForPoolPCInOneExpenseItemMob_2","fi-er-formplugin", new Object[0]),
                              ResManager.loadKDString("周二","ImportInvoiceForPoolPCInOneExpenseItemMob_3","fi-er-formplugin", new Object[0]),
                              ResManager.loadKDString("周三","ImportInvoiceForPoolPCInOneExpenseItemMob_4","fi-er-formplugin", new Object[0]),
                              ResManager.loadKDString("周四","ImportInvoiceForPoolPCInOneExpenseItemMob_5","fi-er-formplugin", new Object[0]),
                              ResManager.loadKDString("周五","ImportInvoiceForPoolPCInOneExpenseItemMob_6","fi-er-formplugin", new Object[0]),
                              ResManager.loadKDString("周六","ImportInvoiceForPoolPCInOneExpenseItemMob_7","fi-er-formplugin", new Object[0]),
                              ResManager.loadKDString("周日","ImportInvoiceForPoolPCInOneExpenseItemMob_8","fi-er-formplugin", new Object[0])};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two keys are registered here, and click routes them to importInvoiceMob and
        // showAllInvoice.
        addClickListeners(new String[]{IMPORT_INVOICE_IMG, INVOICE_SUMMARY_FLEX});
    }

    @Override
    public MappingItemWithOrgInvoiceServiceImp.BillType getBillType() {
        return MappingItemWithOrgInvoiceServiceImp.BillType.ExpenseItem;
    }

    @Override
    public String getTaxRegNum() {
        // Because this returns null, showInvoiceList stops at the configuration tip unless a
        // subclass overrides this method.
        return null;
    }

    @Override
    public String getCustomeEventName() {
        // Returns the event name the parent class uses for the callback from the invoice cloud.
        return "alreadyBackFromInvoiceCloud";
    }

    @Override
    public void showInvoiceList(List<String> serialNos) {
        // Blank serial numbers are removed in place, so the caller must pass a mutable list;
        // removeIf on an immutable list throws UnsupportedOperationException.
        serialNos.removeIf(StringUtils::isBlank);
        String taxRegNum = getTaxRegNum();
        if (StringUtils.isBlank(taxRegNum)) {
            getView().showTipNotification(ResManager.loadKDString("请先维护组织的发票云配置。", "ImportInvoiceForPoolPCInOneExpenseItem_4", "fi-er-formplugin", new Object[0]));
            return;
        }
        // 发票云参数查询，按费用承担公司取配置
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
        // Uses the same cost-company lookup as showAllInvoice and
        // updateImportInvoiceAfterEnableOrDisable.
        ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
    }


    /**
     * 更新发票总结信息
     */
    private void updateInvoiceSummaryLabel() {
        // Sums the count field and the totalamount field over all invoiceentry rows; an empty
        // entry gives "0" and a zero amount. For example, rows with count 1 and 2 and amounts
        // 100.00 and 50.50 give "3" and 150.50.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        int invoiceCount = invoiceEntryDOs.stream().mapToInt((invoiceHead) ->
                invoiceHead.getInt("count")).sum();
        BigDecimal invoiceTotalAmount = invoiceEntryDOs.stream().map((invoiceEntryDO) ->
                invoiceEntryDO.getBigDecimal("totalamount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        Label countLab = this.getControl("lbl_invoicecount");
        Label amountLab = this.getControl("lbl_totalamount");
        countLab.setText(String.valueOf(invoiceCount));
        // Precision 4 and the yuan sign are used only when the invoice currency parameter differs
        // from the bill currency and that currency cannot be loaded; both branches below otherwise
        // replace them.
        Integer amtprecision = 4;
        String sign = "￥";  // 默认货币符号，下面会替换为实际币别的符号
        DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
        DynamicObject company = (DynamicObject)this.getModel().getValue("company");
        // The model must hold both company and currency, because both are dereferenced here;
        // company's primary key is cast to Long.
        Long invoiceEntryCurrency = SystemParamterUtil.getInvoiceEntryCurrency((Long)company.getPkValue());
        // When the invoice entry currency set for the company differs from the bill currency, the
        // amount is shown with that currency's sign and precision; when it is null or equal, the
        // bill currency's settings are used.
        if (invoiceEntryCurrency != null && !currency.getPkValue().equals(invoiceEntryCurrency)) {
            String selectPropties = "id,createorg,number,name,enable,sign,amtprecision";
            DynamicObject invoiceCurrency = BusinessDataServiceHelper.loadSingle(invoiceEntryCurrency, "bd_currency", selectPropties);
            if (invoiceCurrency != null) {
                sign = invoiceCurrency.getString("sign");
                amtprecision = invoiceCurrency.getInt("amtprecision");
            }
        } else {
            sign = currency.getString("sign");
            amtprecision = currency.getInt("amtprecision");
        }

        // The amount text is formatted according to the current user's settings, with the chosen
        // sign and precision.
        String formatMoneyByUser = AmountUtils.formatMoneyByUser(RequestContext.get().getCurrUserId(), sign, amtprecision, invoiceTotalAmount);
        amountLab.setText(formatMoneyByUser);
    }


    /**
     * Has an empty body and does not call the parent, so nothing runs on entry deletion; the
     * summary is refreshed in afterDeleteRow instead.
     */
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Recounts after the parent's handling, so the labels reflect only the rows that remain.
        this.updateInvoiceSummaryLabel();
    }

    @Override
    public void click(EventObject evt) {
        // The parent handles the click first; the key checks below then add this form's actions.
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            if (StringUtils.equals(ctl.getKey(), IMPORT_INVOICE_IMG)) {
                importInvoiceMob(ctl.getKey());
            } else if (StringUtils.equals(ctl.getKey(), INVOICE_SUMMARY_FLEX)) {
                showAllInvoice();
            }
            // This check is separate from the branches above; either of these two keys passes the
            // view to setVector.
            String key = ctl.getKey();
            if ("vectorap111".equals(key) ||"flex_arow111".equals(key)){
                setVector(this.getView());
            }
        }
    }

    private void showAllInvoice() {
        // Unlike showInvoiceList, this path neither filters blank serial numbers nor checks the
        // tax registration number, and it does nothing when the bill has no serial numbers.
        List<String> serialNos = InvoiceServiceHelper.getAllSerialNos(this.getModel());
        if (serialNos != null && !serialNos.isEmpty()) {
            InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
            ShowInvoiceCloudPageUtil.showAllInvoiceListInMiniProgram(this, config, serialNos);
        } else {
            return;
        }
    }


    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // Only results from the mobile import page are handled; every other action id is ignored,
        // and the parent is not called.
        if (Objects.equals(actionId, "IMPORT_INVOICE_IN_MOB")) {
            Object returnData = event.getReturnData();
            if (returnData instanceof JSONObject) {
                JSONObject importInvoiceReturnData = (JSONObject)returnData;
                this.logger.info("【发票云】发票云移动端返回过来的数据为:" + importInvoiceReturnData.toJSONString());
                InvoiceLogUtils.insertLog(InvoiceLogUtils.InvoiceOpType.WEB_REQUEST, "", ResManager.loadKDString("【发票云】发票云移动端返回", "ImportInvoice_2", "fi-er-formplugin", new Object[0]), String.format(ResManager.loadKDString("【发票云】发票云移动端返回过来的数据为:%s", "ImportInvoice_3", "fi-er-formplugin", new Object[0]), importInvoiceReturnData.toJSONString()));
                // The JSON is serialized and parsed again to map it onto SimpleXhInvoiceVO; it is
                // also written to the application log and to the invoice log first.
                SimpleXhInvoiceVO simpleXhInvoiceVO = JSONObject.parseObject(importInvoiceReturnData.toJSONString(), SimpleXhInvoiceVO.class);
                // If invoice data is present and handleXhInvoice reports failure, the delete-page
                // rule is applied and attachments are not saved. When invoice data is empty,
                // processing goes straight to saving attachments.
                if (simpleXhInvoiceVO.getInvoiceData() != null && !simpleXhInvoiceVO.getInvoiceData().isEmpty() && !this.handleXhInvoice(this, simpleXhInvoiceVO, this.getView().getModel())) {
                    this.invoiceDeletePageRule(this.isDeleting());
                    return;
                }

                InvoicePluginUtils.saveAttachment(this, this.getView(), simpleXhInvoiceVO.getAttachData());
            } else if (ErStdConfig.getBoolean("intranet") && ErStdConfig.getShowImportInvoiceDataSimulatorMOB()) {
                InvoicePluginUtils.mobTest(this, returnData);
            }

            // Every path through this action, including the early return above, ends by applying
            // the delete-page rule with the current deleting state.
            this.invoiceDeletePageRule(this.isDeleting());
        }

    }

    protected boolean isUseExpenseDate() {
        // Returns false to the parent class, which reads this flag.
        return false;
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 向发票云注册回调
        ShowInvoiceCloudPageUtil.registCheckback(this);
        this.updateInvoiceSummaryLabel();
        this.updateImportInvoiceAfterEnableOrDisable();
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill only gets its visibility set here; the summary labels are filled in
        // afterBindData and afterDeleteRow.
        this.updateImportInvoiceAfterEnableOrDisable();
    }

    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData changeData;
        Object newCostCompanyDO;
        // Only a cost company change is handled, using the first change set entry. Clearing the
        // cost company leaves visibility and the invoice rows as they are, and the parent is not
        // called.
        if (StringUtils.equals(property.getName(), "costcompany")) {
            changeData = e.getChangeSet()[0];
            newCostCompanyDO = changeData.getNewValue();
            if (newCostCompanyDO != null) {
                this.updateImportInvoiceAfterEnableOrDisable();
            }
        }
    }

    protected void loadAfterProcessUpdateView() {
        super.loadAfterProcessUpdateView();
        this.updateInvoiceSummaryLabel();
        // Trip labels are refreshed only after process loading, and showTripInfo returns at once
        // for forms other than trip record bills.
        showTripInfo();
    }

    /**
     * Three outcomes are possible. With a configuration, the import and summary areas are hidden
     * when the invoice cloud is enabled but not enabled for mobile, and shown otherwise. Without a
     * configuration, the areas are hidden and all invoice entry rows are deleted.
     */
    private void updateImportInvoiceAfterEnableOrDisable() {
        // 发票云参数查询，按费用承担公司取配置
        InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getCostCompanyDO()));
        if (config != null) {
            if (KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloud() && !KingdeeInvoiceCloudConfig.isEnableXhInvoiceCloudInMob()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"importinvoice_flex", "invoicesummary_flex"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"importinvoice_flex", "invoicesummary_flex"});
            }
        } else {
            // 未配置发票云时隐藏导入入口并清空发票分录
            this.getView().setVisible(Boolean.FALSE, new String[]{"importinvoice_flex", "invoicesummary_flex"});
            int invoiceCount = this.getModel().getEntryRowCount("invoiceentry");
            if (invoiceCount > 0) {
                // Builds the index array of all rows; for example, 3 rows give [0, 1, 2].
                this.getModel().deleteEntryRows("invoiceentry", IntStream.range(0, invoiceCount).toArray());
            }
        }
    }

    private void showTripInfo(){
        IDataModel model =this.getModel();
        String formid = (String)model.getValue("formid");
        // Only the form id er_trip_recordbill continues; every other form leaves the trip controls
        // as they are.
        Boolean isTrip = StringUtils.equals(formid,"er_trip_recordbill");
        if(!isTrip){
            return;
        }
        // Visibility is set first and refreshLbl runs last, so refreshLbl's own visibility change
        // to tripmulseatgrade_labe overrides what showAreaLbl set.
        this.showTripInfoLbl();
        this.showVehicleLbl();
        this.showFromToLbl();
        this.showDateLbl();
        this.showAreaLbl();
        this.refreshLbl();
    }

    private void showTripInfoLbl(){
        Set<String> checkKeySet = Sets.newHashSet(new String[]{"tripcityfield","tripfrom", "tripto", "trippassenger", "startdate", "tripcheckindate", "tripdeparturedate","triparea","tripmulseatgrade"});
        // The trip card is shown when at least one of these fields has a value under the rules in
        // isNotNull.
        this.getView().setVisible(this.isNotNull(this.getModel(),checkKeySet), new String[]{"trip_info_card_flex"});
    }

    private void showVehicleLbl(){
        Set<String> checkKeySet = Sets.newHashSet(new String[]{"vehicle"});
        // Under isNotNull, a vehicle value of "0" counts as empty, so the control stays hidden.
        this.getView().setVisible(this.isNotNull(this.getModel(),checkKeySet), new String[]{"vehicle"});
    }

    private void showFromToLbl(){
        Set<String> checkKeySet = Sets.newHashSet(new String[]{"tripcityfield","tripfrom", "tripto"});
        this.getView().setVisible(this.isNotNull(this.getModel(),checkKeySet), new String[]{"fromto_labe"});
    }

    private void showDateLbl(){
        Set<String> checkKeySet = Sets.newHashSet(new String[]{"trippassenger", "startdate", "tripcheckindate", "tripdeparturedate"});
        this.getView().setVisible(this.isNotNull(this.getModel(),checkKeySet), new String[]{"trip_datetime_labe"});
    }

    private void showAreaLbl(){
        Set<String> checkKeySet = Sets.newHashSet(new String[]{"triparea", "tripmulseatgrade"});
        this.getView().setVisible(this.isNotNull(this.getModel(),checkKeySet), new String[]{"tripmulseatgrade_labe"});
    }

    /**
     * Returns TRUE when at least one key holds a value. A collection counts when it is non-empty,
     * a string counts when it is not blank, and any other non-null object always counts. The one
     * exception is the string "0" under the key vehicle, which counts as empty. For example,
     * {"vehicle"} with "0" gives FALSE and with "3" gives TRUE. Null values are skipped.
     */
    private Boolean isNotNull(IDataModel model,Set<String> checkKeySet){
        Boolean isNotNull = Boolean.FALSE;
        for (String key : checkKeySet) {
            Object value = model.getValue(key);
            //空值
            if (null == value) {
                continue;
            }
            //子表
            if (value instanceof DynamicObjectCollection) {
                if (!((DynamicObjectCollection) value).isEmpty()){
                    isNotNull = Boolean.TRUE;
                }
            }else if(value instanceof String){
                if (!StringUtils.isBlank((String) value) && !(StringUtils.equals(key, "vehicle") && StringUtils.equals((String) value,"0"))){
                    isNotNull = Boolean.TRUE;
                }
                continue;
            }else {
                isNotNull = Boolean.TRUE;
            }
        }
        return isNotNull;
    }

    /**
     * Vehicle codes "1" to "4" share one layout, and codes "5" and "6" share another that is
     * identical between them. Any other code leaves the labels unchanged.
     */
    private void refreshLbl(){
        IDataModel dataModel =this.getModel();
        String vehicle = (String) dataModel.getValue("vehicle");
        if(StringUtils.equals("1",vehicle)||StringUtils.equals("2",vehicle)||StringUtils.equals("3",vehicle)||StringUtils.equals("4",vehicle)){
            DynamicObject tripfrom = (DynamicObject) dataModel.getValue("tripfrom");
            DynamicObject tripto = (DynamicObject) dataModel.getValue("tripto");
            Date startdate = (Date) dataModel.getValue("startdate");
            String trippassenger = dataModel.getValue("trippassenger").toString();
            DynamicObjectCollection tripmulseatgrade = (DynamicObjectCollection) dataModel.getValue("tripmulseatgrade");
            StringBuilder mulseatgrade = new StringBuilder();
            // Takes the name of the object at property index 1 of each row and joins the names
            // with no separator.
            tripmulseatgrade.forEach(dynamicObject -> {
                mulseatgrade.append(dynamicObject.getDynamicObject(1).get("name").toString());
            });
            Label fromToLabe = this.getControl("fromto_labe");
            Label tripDatetimeLabe = this.getControl("trip_datetime_labe");
            Label tripMulseatgradeLabe = this.getControl("tripmulseatgrade_labe");
            // 201 - 嘉兴  | 嘉兴-南京 | 南京
            StringBuilder fromToLabeStr = new StringBuilder();
            // The departure name alone, the destination name alone, or both joined with " — " are
            // shown; an empty string is set when both are null.
            if (tripfrom != null) {
                fromToLabeStr.append(tripfrom.getString("name"));
            }
            if (tripto != null && tripfrom != null) {
                fromToLabeStr.append(" — ").append(tripto.getString("name"));
            }else if(tripto != null && tripfrom == null){
                fromToLabeStr.append(tripto.getString("name"));
            }
            fromToLabe.setText(fromToLabeStr.toString());
            // 2019/12/10 周二 | User1
            StringBuilder dateStr = new StringBuilder();
            // The date is written as yyyy/MM/dd followed by the weekday name from dayForWeek, each
            // followed by a space.
            if (startdate != null) {
                java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy/MM/dd");
                String dateString = formatter.format(startdate);
                dateStr.append(dateString).append(" ");
                dateStr.append(dayForWeek(startdate)).append(" ");
            }
            if(StringUtils.isNotBlank(trippassenger)){
                // The "| " separator is added only when a date was written first, so a passenger
                // with no date shows the passenger alone.
                if(!StringUtils.isBlank(dateStr.toString())){
                    dateStr.append("| ").append(trippassenger);
                }else {
                    dateStr.append(trippassenger);
                }

            }

            tripDatetimeLabe.setText(dateStr.toString());
            // 免费早餐|特价房
            if(StringUtils.isBlank(mulseatgrade.toString())){
                this.getView().setVisible(Boolean.FALSE,new String[]{"tripmulseatgrade_labe"});
            }else {
                tripMulseatgradeLabe.setText(mulseatgrade.toString());
                this.getView().setVisible(Boolean.TRUE,new String[]{"tripmulseatgrade_labe"});
            }
        }else if(StringUtils.equals("6",vehicle)){
            Label fromToLabe = this.getControl("fromto_labe");
            Label tripDatetimeLabe = this.getControl("trip_datetime_labe");
            Label tripMulseatgradeLabe = this.getControl("tripmulseatgrade_labe");
            Date tripCheckinDate = (Date) dataModel.getValue("tripcheckindate");
            Date tripDepartureDate = (Date) dataModel.getValue("tripdeparturedate");
            DynamicObject tripcityfield = (DynamicObject) dataModel.getValue("tripcityfield");
            DynamicObject triparea = (DynamicObject) dataModel.getValue("triparea");
            // 2019/12/10 周二 - 周三 | User1
            StringBuilder tripCheckinDateStr = new StringBuilder();
            // The check-in part and the departure part are each optional, and the departure part
            // is prefixed with "- ". A departure with no check-in therefore starts with "- ".
            if (tripCheckinDate != null) {
                java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy/MM/dd");
                String dateString = formatter.format(tripCheckinDate);
                tripCheckinDateStr.append(dateString).append(" ");
                tripCheckinDateStr.append(dayForWeek(tripCheckinDate)).append(" ");
            }
            if (tripDepartureDate != null) {
                java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy/MM/dd");
                String dateString = formatter.format(tripDepartureDate);
                tripCheckinDateStr.append("- ").append(dateString).append(" ");
                tripCheckinDateStr.append(dayForWeek(tripDepartureDate)).append(" ");
            }
            tripDatetimeLabe.setText(tripCheckinDateStr.toString());

            // 嘉兴
            if(tripcityfield != null){
                fromToLabe.setText(tripcityfield.getString("name"));
            }
            // 上县东欣镇
            if(triparea!=null){
                tripMulseatgradeLabe.setText(triparea.getString("name"));
                this.getView().setVisible(Boolean.TRUE, new String[]{"tripmulseatgrade_labe"});
            }else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"tripmulseatgrade_labe"});
            }

        }else if(StringUtils.equals("5",vehicle)) {
            Label fromToLabe = this.getControl("fromto_labe");
            Label tripDatetimeLabe = this.getControl("trip_datetime_labe");
            Label tripMulseatgradeLabe = this.getControl("tripmulseatgrade_labe");
            Date tripCheckinDate = (Date) dataModel.getValue("tripcheckindate");
            Date tripDepartureDate = (Date) dataModel.getValue("tripdeparturedate");
            DynamicObject tripcityfield = (DynamicObject) dataModel.getValue("tripcityfield");
            DynamicObject triparea = (DynamicObject) dataModel.getValue("triparea");
            // 2019/12/10 周二 - 周三 | User1
            StringBuilder tripCheckinDateStr = new StringBuilder();
            if (tripCheckinDate != null) {
                java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy/MM/dd");
                String dateString = formatter.format(tripCheckinDate);
                tripCheckinDateStr.append(dateString).append(" ");
                tripCheckinDateStr.append(dayForWeek(tripCheckinDate)).append(" ");
            }
            if (tripDepartureDate != null) {
                java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy/MM/dd");
                String dateString = formatter.format(tripDepartureDate);
                tripCheckinDateStr.append("- ").append(dateString).append(" ");
                tripCheckinDateStr.append(dayForWeek(tripDepartureDate)).append(" ");
            }
            tripDatetimeLabe.setText(tripCheckinDateStr.toString());

            // 嘉兴
            if (tripcityfield != null) {
                fromToLabe.setText(tripcityfield.getString("name"));
            }
            // 上县东欣镇
            if (triparea != null) {
                tripMulseatgradeLabe.setText(triparea.getString("name"));
                this.getView().setVisible(Boolean.TRUE, new String[]{"tripmulseatgrade_labe"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"tripmulseatgrade_labe"});
            }
        }
    }

    /**
     * Calendar numbers Sunday as 1 through Saturday as 7. Sunday is mapped to 7 and the other days
     * are reduced by one, giving Monday 1 to Sunday 7. For example, Wednesday is 4, becomes 3, and
     * reads week[2]. Callers pass only non-null dates.
     */
    private String dayForWeek(Date pTime) {
        int dayForWeek = 0;
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(pTime);
            if(c.get(Calendar.DAY_OF_WEEK) == 1){
                dayForWeek = 7;
            }else {
                dayForWeek = c.get(Calendar.DAY_OF_WEEK) - 1;
            }
        }catch (Exception e){
            logger.error("dayForWeek----> error",e);
        }

        return week[dayForWeek-1];
    }
}
