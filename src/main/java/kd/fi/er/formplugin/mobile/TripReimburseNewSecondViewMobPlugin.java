/*
 * Drives a mobile child page that edits one row of a trip reimbursement's expense entries. It is
 * opened from a parent bill view whose custom parameter "index" names an existing row of the
 * parent's first tripentry's entryentity, or is -1 or absent for a new row. On creation the page
 * copies header fields from the parent, then either loads that parent row into its own entryentity
 * or initialises a fresh row from header defaults. Outside view status, it also borrows trip route
 * and date fields from an earlier completed parent row. While the user edits, propertyChanged
 * keeps amounts, tax, deductible tax, day counts and exchange rates in step. The save button
 * validates the row, writes it back into the parent (replacing the indexed row or appending),
 * returns the row index to the parent and closes the page.
 */
package kd.fi.er.formplugin.mobile;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.reimamountctl.utils.QuotaCtrlUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.business.utils.TripHighSeasonStandardUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.constant.ErTripExpenseItemConstant;
import kd.fi.er.common.enums.CreateAssignOtherNoEnum;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCenterF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.util.MobileEntryUtil;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.formplugin.util.EntryCopyUtil;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 移动行程第二次页码界面
 *
 */
public class TripReimburseNewSecondViewMobPlugin extends AbstractMobFormPlugin {

    /**
     * Used to log the row index and the computed invoice offset flag when an invoice-sourced
     * expense item changes.
     */
    private static Log logger = LogFactory.getLog(TripReimburseNewSecondViewMobPlugin.class);
    /**
     * Key of the save button; registerListener subscribes to its clicks and click acts only on
     * this key.
     */
    private static final String BAR_SAVE = "bar_save";
    /**
     * The seven trip route, date and day fields handled as one group: fillTripValue treats a row
     * as unfilled only when all of them are empty, and then copies all of them from a parent row.
     */
    private static String[] fields = new String[]{"trip2from","trip2to","trip2startdate","trip2enddate","triparea","daycount","caldaycount"};

    /**
     * Registers the save click listener and the F7 selection filters for travellers, cost company
     * and cost centre; the cost company filter depends on model values present at the time this
     * runs.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BAR_SAVE);
        setTravelsF7Filter();
        setCostCompanyF7Filter();
        setCostCentorF7Filter();
    }


    /**
     * Attaches the cost centre selection listener, built from this view, only when the page has a
     * travelcostcenter control.
     */
    private void setCostCentorF7Filter() {


        BasedataEdit costCenterF7 =  this.getControl("travelcostcenter");

        if (costCenterF7 != null){
            BeforeCostCenterF7SelectListener beforeCostCenterF7SelectListener = new BeforeCostCenterF7SelectListener(this.getView());

            costCenterF7.addBeforeF7SelectListener(beforeCostCenterF7SelectListener);
        }

    }

    /**
     * Reads travelcostdept and company once and passes their primary keys into the listener, so
     * the cost company filter uses the values held at registration; when the control is absent or
     * no cost department is set, no filter is added.
     */
    protected void setCostCompanyF7Filter() {

        BasedataEdit costCompanyF7 = this.getControl("travelcostcompany");

        Object costDept = this.getModel().getValue("travelcostdept");

        Object company = this.getModel().getValue("company");

        if (costCompanyF7 == null || costDept == null){
            return;
        }

        BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(ErCommonUtils.getPk(costDept), ErCommonUtils.getPk(company));

        costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
    }

    /**
     * Builds the travellers selection filter from the parent bill's company and org rather than
     * from this page's own header copies.
     */
    protected void setTravelsF7Filter() {
        MulBasedataEdit travelersF7 = this.getControl("trip2travelers");
        DynamicObject company = (DynamicObject) getView().getParentView().getModel().getValue("company");
        DynamicObject org = (DynamicObject) getView().getParentView().getModel().getValue("org");
        TripBillTravelerUtils.getF7FilterInfo(company, org, travelersF7);
    }

    /**
     * Header values are filled first because initEntryData and initEntryRow read currency, cost
     * company, cost department and expense item from the header; then the entry row, then the page
     * status. In view status, rows with a blank comment have that field hidden.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initHeadFieldValue();
        initEntryData();
        ShowPageUtils.setMobilePageFormStatus(getView());
        if(OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            hideField("comment");
        }
    }

    /**
     * After binding, recalculates the standard amount for the first row in certain cases, applies
     * date limits, cost centre visibility and cost company editability, and finally hands the
     * custom parameters to the workflow edit helper for the trip expense page.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        Integer index = (Integer) getView().getFormShowParameter().getCustomParam("index");
        String billStatus = (String) getView().getParentView().getModel().getValue("billstatus");
        DynamicObject tripExpenseItem = (DynamicObject) getModel().getValue("expenseitem", 0, 0);
        // Recalculation applies only when the parent bill status is "A" or "D", the first row's
        // expense item has attribute "1" and ctrltype "1", an index was passed, and the row is new
        // (index -1) or the parent row at that index has no trip2to yet.
        if (StringUtils.equalsAny(billStatus, "A", "D") && tripExpenseItem != null
                && StringUtils.equals("1", tripExpenseItem.getString("attribute"))
                && StringUtils.equals("1", tripExpenseItem.getString("ctrltype"))
                && index != null && (index == -1 || getView().getParentView().getModel().getValue("trip2to", index != -1 ? index : 0, 0) == null)) {
            // With an amount present, the first row's orientryamount is replaced by the standard
            // total; the high season flag passed is true only when isopentripstd, tripstandcon and
            // isopenhighseasontripstd are all true, so a bill with tripstandcon false passes
            // false. The local amount, tax amount and deductible tax are then derived from it in
            // turn.
            if (getModel().getValue("orientryamount") != null) {
                // The updates run between beginInit and endInit, and the entry is redrawn with
                // updateView afterwards.
                getModel().beginInit();
                DynamicObject dataEntity = getModel().getDataEntity(true);
                Boolean isOpenHighSeasonStd = dataEntity.getBoolean("isopentripstd") &&
                        dataEntity.getBoolean("tripstandcon") && dataEntity.getBoolean("isopenhighseasontripstd");
                BigDecimal oriMaxStdAmount = TripHighSeasonStandardUtil.getStandardamountTotal(isOpenHighSeasonStd, getModel().getDataEntity(true).getDynamicObjectCollection("entryentity").get(0));
                getModel().setValue("orientryamount", oriMaxStdAmount , 0);
                refreshEntryAmount(getModel(), "orientryamount", "entryamount", "exchangerate", 0);

                AmountChangeUtil.updateTaxAmount(getView(), 0, -1, false);
                BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", 0, -1);
                // Deductible tax is recalculated with its flag set when the first row's tax rate
                // is non-zero.
                OffsetUtils.updateDeductibleTax(getView(), 0, -1, BigDecimal.ZERO.compareTo(taxRate) != 0, "orientryappamount");

                getModel().endInit();
                getView().updateView("entryentity");
            }
        }

        Object company = getView().getParentView().getModel().getValue("company");
        // Cost company editability is adjusted only while the parent bill status is "A", and it is
        // applied to row 0.
        if (billStatus != null && StringUtils.equals(billStatus, "A")) {
            this.setCostCompanyEnable(company, 0);
        }
        // When the company's trip reimbursement date range parameter is "0", both trip dates are
        // capped at today's date.
        if (StringUtils.equals("0", SystemParamterUtil.getTripReimDateSelectRange(ErCommonUtils.getPk(getView().getParentView().getModel().getValue("company"))))) {
            DateEdit tripStartDate = this.getControl("trip2startdate");
            DateEdit tripEndDate = this.getControl("trip2enddate");
            LocalDate now = LocalDate.now();
            tripStartDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
            tripEndDate.setMaxDate(ErCommonUtils.getDateFromLocalDate(now));
        }

        // The cost centre in row 0 is hidden when the company's expense assume show type is 1 or 3
        // and costorgusemode is "1" or "2"; a costorgusemode that is not a String leaves it
        // visible.
        final Object costorgusemodeObj = getModel().getValue("costorgusemode");
        if (costorgusemodeObj instanceof String) {
            final String costOrgUseMode = (String) costorgusemodeObj;
            int costCompanyshowType = ErCommonUtils.getExpenseAssumeShowTypes(ErCommonUtils.getPk(company));
            if ((costCompanyshowType == 1 || costCompanyshowType == 3)
                    && (StringUtils.equals(costOrgUseMode, "1") || StringUtils.equals(costOrgUseMode, "2"))) {
                CardEntry entry = this.getControl("entryentity");
                if (entry != null) {
                    entry.setChildVisible(false, 0, "travelcostcenter");
                }
            }
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        IDataModel model = getModel();
        ErMobWorkFlowOtherViewEditUtils.setWorkFlowEditView(this.getView(), mapCustomParam, model,ErMobWorkFlowOtherViewEditUtils.PAGE_TRIP_EXPENSE);

    }

    /**
     * Enables travelcostcompany on the given row unless the company parameter
     * enablecostcompanyedit is exactly "0"; a null parameter value therefore leaves the field
     * editable.
     */
    private void setCostCompanyEnable(Object company, int index) {
        String enableCostCompanyEdit = (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(company), "enablecostcompanyedit");
        if (!StringUtils.equals("0", enableCostCompanyEdit)) {
            this.getView().setEnable(Boolean.TRUE, index, "travelcostcompany");
        } else {
            this.getView().setEnable(Boolean.FALSE, index, "travelcostcompany");
        }
    }

    //如果没有值，隐藏字段
    private void hideField(String fieldName) {
        // Runs over every entry row and hides the field only on rows whose value is null, empty or
        // whitespace-only; the value is read as a String.
        CardEntry accountCard = this.getControl("entryentity");
        int accountEntrySize = getModel().getEntryRowCount("entryentity");
        for(int rowIndex = 0; rowIndex < accountEntrySize; rowIndex++) {
            if (StringUtils.isBlank((String) getModel().getValue(fieldName,rowIndex))){
                accountCard.setChildVisible(false, rowIndex, fieldName);
            }
        }
    }

    /**
     * Copies header fields from the parent bill when there is a parent view; with no parent view
     * nothing is copied.
     */
    protected void initHeadFieldValue() {
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            setValue(pModel, "currency", "iscurrency", "company", "org", "billstatus"
                    , "isopentripstd", "isopenhighseasontripstd", "tripstandcon", "isnoctrltripvhcctrlv"
                    , "istravelers", "ismulwayto", "travelerssamestd"
                    , "ismultiexpitem", "costdept", "costcompany"
                    , "headhappendate", "headexpenseitem", "itemamountedit", "bizdate", "costorgusemode","automapinvoice");
        }
    }

    /**
     * Copies each named field from the parent model into this model's header, skipping any field
     * the parent model does not define, so such a field keeps this page's own value.
     */
    private void setValue(IDataModel pModel, String... fields) {
        for (String field : fields) {
            if (pModel.getProperty(field) != null) {
                getModel().setValue(field, pModel.getValue(field));
            }
        }
    }

    /**
     * For an existing row (index neither null nor -1) loads the parent row at that index into this
     * page's entryentity and fills only empty cost company, cost department, happen date and
     * expense item from the header; otherwise a fresh row 0 is initialised.
     */
    protected void initEntryData() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Integer index = (Integer) formShowParameter.getCustomParam("index");
        if (index != null && index != -1) {
            IFormView parentView = getView().getParentView();
            if (parentView != null) {
                getModel().beginInit();
                // The source rows are the entryentity of the parent's first tripentry; the index
                // must lie within that collection.
                DynamicObjectCollection entryColl = parentView.getModel().getDataEntity(true).getDynamicObjectCollection(
                        "tripentry").get(0).getDynamicObjectCollection("entryentity");
                // The returned index is the row that the header fallbacks below are written to.
                int newRowIndex = MobileEntryUtil.addEntryToModel(getModel(), "entryentity", entryColl.get(index), true);

                // 表头承担时entry.travelcostcompany尝试兼容
                if (getModel().getValue("travelcostcompany") == null){
                    // Each fallback writes the header value only when the current value is null,
                    // so values already carried over from the parent row are kept.
                    getModel().setValue("travelcostcompany", getModel().getValue("costcompany"),newRowIndex);
                }

                if (getModel().getValue("travelcostdept") == null){
                    getModel().setValue("travelcostdept", getModel().getValue("costdept"),newRowIndex);
                }

                if (getModel().getValue("travelhappendate") == null){
                    getModel().setValue("travelhappendate",getModel().getValue("headhappendate"),newRowIndex);
                }

                // The header expense item is copied only when the bill is not multi-item, and an
                // undefined ismultiexpitem property counts as not multi-item. The quota control
                // department is set whenever there was no travel expense item, even in the
                // multi-item case.
                if (getModel().getValue("travelexpenseitem") == null){
                    Boolean ismultiexpite = false;
                    if (getModel().getProperty("ismultiexpitem") != null) {
                        ismultiexpite = (Boolean) getModel().getValue("ismultiexpitem");
                    }
                    if(! ismultiexpite){
                        getModel().setValue("travelexpenseitem", getModel().getValue("headexpenseitem"),newRowIndex );
                    }
                    Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) getModel().getValue("headexpenseitem"), (DynamicObject) getModel().getValue("costdept"), getModel());
                    getModel().setValue("travelquotactldept", quotaCtrlDeptId, newRowIndex);
                }

                getModel().endInit();
                // Redraws the loaded row.
                getView().updateView("entryentity", newRowIndex);
            }
        } else {
            initEntryRow(0);
        }

        // View status skips the autofill, so a displayed row is not altered by it.
        if(!OperationStatus.VIEW.equals(getView().getFormShowParameter().getStatus())) {
            fillTripValue();
        }
    }

    /**
     * For each row on this page whose trip fields are all empty, copies those fields from the
     * nearest completed parent row found by getHadValueEntry. Rows whose expense item belongs to
     * the other attribute group are left empty, and nothing is copied if no parent row qualifies.
     */
    private void fillTripValue() {
        //自动填充当前录入第二行分录的的行程信息
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            DynamicObjectCollection entryColl = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for(DynamicObject entry : entryColl) {
                //其他类费用项目不自动填充行程信息
                if(bothnull(entry, fields)) {
                    DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
                    if(expenseitem != null && ErTripExpenseItemConstant.Attribute.getOtherLst().contains(expenseitem.get("attribute"))){
                        continue;
                    }

                    DynamicObject hadValueEntry = getHadValueEntry(parentView);
                    if(hadValueEntry != null) {
                        copyvalue(entry, hadValueEntry, fields);
                    }
                }
            }
        }
    }

    //是否多个字段同时为空
    private boolean bothnull(DynamicObject entry, String... fields) {
        // Returns true only when every listed field is empty, where empty means null, a zero
        // Integer, Long or BigDecimal, or an empty String; a non-null value of any other type,
        // such as a date or base data object, counts as filled. For example trip2from null and
        // daycount 0 but trip2startdate set gives false. With no fields listed the result is true.
        boolean bothnull = true;
        for (String field : fields) {
            boolean isnull = false;
            Object value = entry.get(field);
            if (value == null) {
                isnull = true;
            } else if (value instanceof Integer && Integer.compare((Integer)value, 0) == 0) {
                isnull = true;
            } else if (value instanceof Long && ((Long)value).compareTo(0L) == 0) {
                isnull = true;
            } else if (value instanceof BigDecimal && ((BigDecimal)value).compareTo(BigDecimal.ZERO) == 0) {
                isnull = true;
            } else if (value instanceof String && StringUtils.isEmpty((String)value)) {
                isnull = true;
            }
            bothnull = bothnull && isnull;
        }

        return bothnull;
    }

    //复制行程字段值
    private void copyvalue(DynamicObject entry, DynamicObject hadValueEntry, String... fields) {

        // Overwrites each listed field on the target row with the source row's value, including
        // null or zero values.
        for (String field : fields) {
            entry.set(field, hadValueEntry.get(field));
        }
    }

    /**
     * Searches the parent rows backwards, starting at the index parameter or at the last row when
     * the index is null or -1, and returns the first row with a positive orientryamount and both
     * trip2enddate and trip2to set. With three parent rows and index -1 it checks rows 2, 1, 0;
     * with index 1 it starts at row 1 itself. An empty parent collection starts at -1 and returns
     * null.
     */
    protected DynamicObject getHadValueEntry(IFormView parentView) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Integer index = (Integer) formShowParameter.getCustomParam("index");
        DynamicObjectCollection parentColl = parentView.getModel().getDataEntity(true).getDynamicObjectCollection(
                "tripentry").get(0).getDynamicObjectCollection("entryentity");
        if(index == null || index == -1) {
            index = parentColl.size() - 1;
        }

        for (int i = index; i >= 0; i--) {
            DynamicObject entry = parentColl.get(i);
            //包含金额，结束时间和返回地点即可
            if (entry.getBigDecimal("orientryamount").compareTo(BigDecimal.ZERO) > 0
            && entry.get("trip2enddate")!=null && entry.get("trip2to")!=null) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Initialises a new row from the header: currency with exchange rate 1, the expense item
     * passed in the tripexpenseitem custom parameter, the header cost company, department, happen
     * date and expense item, the quota control department, tax settings from the expense item, a
     * manual item source and the applicant as traveller.
     */
    private void initEntryRow(int i) {
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        getModel().setValue("entrycurrency", currency == null ? null : currency.getPkValue(), i);
        getModel().setValue("exchangerate", BigDecimal.ONE, i);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        getModel().setValue("expenseitem", formShowParameter.getCustomParam("tripexpenseitem"), i);

        getModel().setValue("travelcostcompany", getModel().getValue("costcompany"), i);
        getModel().setValue("travelcostdept", getModel().getValue("costdept"), i);
        getModel().setValue("travelhappendate", getModel().getValue("headhappendate"), i);
        getModel().setValue("travelexpenseitem", getModel().getValue("headexpenseitem"), i);
        Long quotaCtrlDeptId = QuotaCtrlUtil.getQuotaCtrlDeptId((DynamicObject) getModel().getValue("headexpenseitem"), (DynamicObject) getModel().getValue("costdept"), getModel());
        getModel().setValue("travelquotactldept", quotaCtrlDeptId, i);

        // The tax rate and offset are taken from the expense item just set on the row.
        DynamicObject expenseItem = (DynamicObject) getModel().getValue("expenseitem", i);
        refreshTaxOfItem(i, expenseItem);
        //手工新增的费用项目默认非自动匹配
        getModel().setValue("itemfrom", ItemFrom.Manual.getValue());
        initTravels(i);
    }

    /**
     * Sets the parent bill's applier as the only traveller on the row, passing its primary key as
     * a one-element array.
     */
    protected void initTravels(int rowIndex) {
        Object applier = getView().getParentView().getModel().getValue("applier");
        getModel().setValue("trip2travelers",new Long[]{ErCommonUtils.getPk(applier)},rowIndex);
    }
    /**
     * On the save button, validates the page's rows and stops on the first missing value;
     * otherwise writes row 0 back into the parent, re-sets the parent row's exchange rate, returns
     * the row index to the parent and closes this page.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(BAR_SAVE.equals(key)) {
            //校验
            DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if(requiredProps(entryEntity)) {
                return;
            }
            //赋值
            IFormView parentView = getView().getParentView();
            DynamicObject parentDataEntity = parentView.getModel().getDataEntity(true);
            DynamicObjectCollection   parentEntry = parentDataEntity.getDynamicObjectCollection(
                    "tripentry").get(0).getDynamicObjectCollection("entryentity");
            FormShowParameter param = getView().getFormShowParameter();
            Integer rowIndex = (Integer) param.getCustomParam("index");
            int rowNum = 0;
            // Existing row: expense item, dates and day counts go through the parent model's
            // setValue, then copyDynamicObject copies the row, given seq and those already set
            // fields as its field set.
            if (rowIndex !=null && rowIndex!=-1){
                int index = (int) param.getCustomParam("index");
                rowNum = index;
                parentView.getModel().setValue("expenseitem", getModel().getValue("expenseitem", 0), index, 0);
                parentView.getModel().setValue("trip2startdate", getModel().getValue("trip2startdate", 0), index, 0);
                parentView.getModel().setValue("trip2enddate", getModel().getValue("trip2enddate", 0), index, 0);
                parentView.getModel().setValue("caldaycount",getModel().getValue("caldaycount",0),index,0);
                parentView.getModel().setValue("highseasondaycount",getModel().getValue("highseasondaycount",0),index,0);
                // For the first parent row, the row's travel expense item is also written into the
                // header expense item, between beginInit and endInit.
                if (index == 0) {
                    parentView.getModel().beginInit();
                    parentView.getModel().setValue("headexpenseitem", getModel().getValue("travelexpenseitem", 0), index, 0);
                    parentView.getModel().endInit();
                }
                EntryCopyUtil.copyDynamicObject(entryEntity.get(0),
                        parentEntry.get(index),
                        Sets.newHashSet("seq", "expenseitem", "trip2startdate", "trip2enddate", "highseasondaycount", "caldaycount"));
            }else{
                // New row: this page's rows are copied into the parent collection and the last
                // parent row is treated as the added one; its seq is set to the new size, so with
                // two earlier rows the added row has index 2 and seq 3.
                EntryCopyUtil.copyColl2TargetColl(parentEntry, entryEntity);
                rowIndex = parentEntry.size() - 1;
                parentEntry.get(rowIndex).set("seq", parentEntry.size());
                parentView.getModel().setValue("expenseitem", getModel().getValue("expenseitem", 0), rowIndex, 0);
                parentView.getModel().setValue("highseasondaycount",getModel().getValue("highseasondaycount",0),rowIndex,0);
                if (rowIndex == 0) {
                    parentView.getModel().beginInit();
                    parentView.getModel().setValue("headexpenseitem", getModel().getValue("travelexpenseitem", 0), rowIndex, 0);
                    parentView.getModel().endInit();
                }
                rowNum = rowIndex;
            }
            // Setting the parent exchange rate to the value plus 0.01 and then back makes the
            // parent model see a change on that row even when the rate is the same as before; the
            // final value is this page's rate, so a rate of 1 goes to 1.01 and then to 1.
            BigDecimal val = (BigDecimal) getModel().getValue("exchangerate",0);
            parentView.getModel().setValue("exchangerate",val.add(new BigDecimal("0.01")),rowNum, 0);
            parentView.getModel().setValue("exchangerate",val,rowNum, 0);

            // The parent receives the saved row index under the key index; the cache flag is set
            // before the parent view is refreshed and this page is closed.
            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            map.put("index", rowIndex);
            getView().returnDataToParent(map);
            getView().sendFormAction(parentView);

            ActionLocalCache.get().put(CreateAssignOtherNoEnum.TRIPSTD_GRID_MOB.getVal(),true);
            parentView.updateView();
            getView().close();
        }
    }

    /**
     * Checks each row in order and on the first gap shows a tip and returns true: expense item
     * always; departure for vehicle items; destination unless the item is in the other group; trip
     * period unless other; travellers when both dates are set and the item is not other. An
     * other-group item with no destination, dates or travellers passes. Returns false when all
     * rows pass, including when there are none.
     */
    private boolean requiredProps(DynamicObjectCollection entrys) {
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject expenseitem = entry.getDynamicObject("expenseitem");
            if (expenseitem == null) {
                getView().showTipNotification(ResManager.loadKDString("请录入“差旅项目”。", "TripReimburseNewSecondViewMobPlugin_0", "fi-er-formplugin", new Object[0]));
                return true;
            }

            DynamicObject bill = this.getModel().getDataEntity();
            Long companyId =  (Long) bill.getDynamicObject("company").getPkValue();
            SystemParamterUtil.isEnableTripStandard(companyId);

            boolean isVehicle = vehicleAttibute(expenseitem);
            boolean isOther = otherAttibute(expenseitem);
            if (entry.get("trip2from") == null  && isVehicle){
                getView().showTipNotification(ResManager.loadKDString("请录入“出发地”。", "TripReimburseNewSecondViewMobPlugin_1", "fi-er-formplugin", new Object[0]));
                return true;
            }
            if (entry.get("trip2to") == null && ! isOther){
                getView().showTipNotification(ResManager.loadKDString("请录入“目的地”。", "TripReimburseNewSecondViewMobPlugin_2", "fi-er-formplugin", new Object[0]));
                return true;
            }
            // A row with only one of the two dates fails with the trip period message before
            // travellers are checked.
            if ((entry.get("trip2startdate") != null && entry.get("trip2enddate") != null) || isOther){
                if ((entry.get("trip2travelers") == null || ((MulBasedataDynamicObjectCollection)entry.get("trip2travelers")).size() == 0)
                        && ! isOther){
                    getView().showTipNotification(ResManager.loadKDString("请录入“出差人”。", "TripReimburseNewSecondViewMobPlugin_4", "fi-er-formplugin", new Object[0]));
                    return true;
                }
            }else{
                getView().showTipNotification(ResManager.loadKDString("请录入“行程期间”。", "TripReimburseNewSecondViewMobPlugin_3", "fi-er-formplugin", new Object[0]));
                return true;
            }
        }

        return false;
    }

    /**
     * Works from the first entry of the change set only, using its row and parent row indexes, and
     * keeps the dependent amounts and flags of that row consistent.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentRowIndex = valueSet[0].getParentRowIndex();
        IDataModel model = getModel();
        switch (propName) {
            case "orientryamount":
                // The new original amount is converted to the local entryamount by the row's quote
                // type, then tax and deductible tax follow, each told whether the row's tax rate
                // is non-zero.
                AmountUtils.refreshCurrAmount(getModel(), (BigDecimal) newValue, "entryamount", "exchangerate", "detailquotetype", rowIndex, parentRowIndex);
                BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", rowIndex, parentRowIndex);
                AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, taxRate.compareTo(BigDecimal.ZERO) != 0);
                OffsetUtils.updateDeductibleTax(getView(), rowIndex, parentRowIndex, BigDecimal.ZERO.compareTo(taxRate) != 0, "orientryappamount");
                break;
            case "exchangerate":
                refreshEntryAmount(model, "orientryamount", "entryamount", "exchangerate", rowIndex);
                break;
            case "taxrate":
            case "airportconstructionfee":
                AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, true);
                break;
            case "taxamount":
                // Unlike the taxrate case, false is passed here, and deductible tax is also
                // updated with the changed property name.
                AmountChangeUtil.updateTaxAmount(getView(), rowIndex, parentRowIndex, false);
                OffsetUtils.updateDeductibleTax(getView(), rowIndex, parentRowIndex, false, propName);
                break;
            case "deductibletax":
                // A deductible tax that fails the check against the row's tax amount is set back
                // to its previous value.
                BigDecimal taxAmount = (BigDecimal) getModel().getValue("taxamount", rowIndex);
                if (!OffsetUtils.checkDeductibletax(taxAmount, (BigDecimal) newValue)) {
                    getModel().setValue("deductibletax", oldValue, rowIndex);
                }
                break;
            // Either date change recomputes daycount for the row from the current start and end
            // dates.
            case "trip2startdate":
                Date startDate = (Date) valueSet[0].getNewValue();
                Date endDate = (Date) getModel().getValue("trip2enddate", rowIndex);

                setTripDays(startDate, endDate, rowIndex);
                break;
            case "trip2enddate":
                endDate = (Date) valueSet[0].getNewValue();
                startDate = (Date) getModel().getValue("trip2startdate", rowIndex);

                setTripDays(startDate, endDate, rowIndex);
                break;
            case "trip2travelers":
                DynamicObjectCollection travelers = (DynamicObjectCollection) valueSet[0].getNewValue();
                // Stores the number of selected travellers; a null selection gives 0.
                model.setValue("trip2travelerscount", travelers == null ? 0 : travelers.size(), rowIndex);
                break;
            case "offset":
                BigDecimal taxRate2 = (BigDecimal) getModel().getValue("taxrate", rowIndex, parentRowIndex);
                OffsetUtils.updateDeductibleTax(getView(), rowIndex, parentRowIndex, BigDecimal.ZERO.compareTo(taxRate2) != 0, propName);
                break;
            case "entrycurrency":
                DynamicObject currency = (DynamicObject) valueSet[0].getNewValue();
                // Clearing the currency is undone by restoring the old value, and the method
                // returns without further work.
                if (currency == null) {
                    model.setValue("entrycurrency", valueSet[0].getOldValue());
                    return;
                }
                Long orcCurrencyId = (Long)currency.getPkValue();
                Object company = this.getView().getParentView().getModel().getValue("company");
                Object costcompany = this.getView().getParentView().getModel().getValue("costcompany");
                Object bizdate = this.getView().getParentView().getModel().getValue("bizdate");
                // The rate from the row's currency to this page's header currency is looked up
                // with the parent's company, cost company and business date; a missing quote type
                // defaults to "0", which multiplies in refreshEntryAmount, and a missing rate to
                // 1. Both are written without a row index.
                Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(company, costcompany, orcCurrencyId, (Long) getModel().getValue("currency_Id"), bizdate);
                String detailQuoteType = ObjectUtils.defaultIfNull((String)exchangeMap.get("quoteType"), "0");
                BigDecimal exchangeRate = ObjectUtils.defaultIfNull((BigDecimal)exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                model.setValue("detailquotetype", detailQuoteType);
                model.setValue("exchangerate", exchangeRate);
                break;
            case "expenseitem":

                // A cleared expense item is restored to its old value on the same row.
                if (valueSet[0].getNewValue() == null) {
                    model.setValue("expenseitem", valueSet[0].getOldValue(), valueSet[0].getRowIndex());
                    break;
                }
                DynamicObject expenseItemDO = (DynamicObject) valueSet[0].getNewValue();

                IFormView parentView = getView().getParentView();
                IDataModel parentModel = parentView.getModel();

                DynamicObject parentDataEntity = parentModel.getDataEntity(true);
                DynamicObjectCollection   parentEntry = parentDataEntity.getDynamicObjectCollection(
                        "tripentry").get(0).getDynamicObjectCollection("entryentity");
                FormShowParameter param = getView().getFormShowParameter();
                // The parent row is the index parameter, or the last parent row for a new entry.
                Integer pRowIndex = (Integer) param.getCustomParam("index");
                if (pRowIndex ==null || pRowIndex==-1){
                    pRowIndex = parentEntry.size() - 1;
                }
                String itemFrom = valueSet[0].getDataEntity().getString("itemfrom");
                // A manually added item takes tax rate and offset from the item; an invoice cloud
                // item gets offset only when the item, its invoices and the organisation all allow
                // it; any other source leaves tax and offset unchanged.
                if (StringUtils.equals(itemFrom, ItemFrom.Manual.getValue())) {
                    refreshTaxOfItem(rowIndex, expenseItemDO);
                } else if (StringUtils.equals(itemFrom, ItemFrom.InvoiceCloud.getValue())) {

                    IDataModel pModel = this.getView().getParentView().getModel();
                    boolean itemOffset = expenseItemDO.getBoolean("isoffset");
                    boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(parentView.getModel());
                    boolean invoiceOffset;
                    // pRowIndex can be -1 here only when the parent has no rows, in which case the
                    // method returns without setting offset.
                    if (pRowIndex == null || pRowIndex == -1) {
                        return;
                    }

                    DynamicObject itemEntry =  parentEntry.get(pRowIndex);
                    Long entryId = ErCommonUtils.getPk(itemEntry);
                    // The parent's automapinvoice flag decides which invoice lookup is used for
                    // the parent row's primary key.
                    if ((boolean) pModel.getValue("automapinvoice")) {
                        List<DynamicObject> invoiceEntry = InvoiceUtils.getAutoInvoiceItemByItemId(pModel, entryId);
                        invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(invoiceEntry);
                    } else {
                        List<DynamicObject> invoiceEntry = InvoiceUtils.getNonAutoInvoiceItemByItemId(pModel, entryId);
                        invoiceOffset = InvoiceOffsetUtils.isInvoiceOffset(invoiceEntry);
                    }
                    invoiceOffset = invoiceOffset && isOrgOffset;
                    logger.info("rowIndex:" + rowIndex + ", invoiceOffset:" + invoiceOffset);

                    boolean isOffset = itemOffset && invoiceOffset;
                    getModel().setValue("offset", isOffset, rowIndex);
                }

                break;
        }
    }

    /**
     * Sets the row's tax rate from the expense item and its offset flag to the item's isoffset,
     * but only when manual expense offset is enabled for the company and deductibleOfTaxPayer
     * holds for the parent model; otherwise offset is false. An item with isoffset true under a
     * company with the parameter off therefore yields false.
     */
    private void refreshTaxOfItem(int rowIndex, DynamicObject expenseItemDO) {
        IDataModel model = getModel();
        if (getView() == null) {
            return;
        }
        IFormView parentView = getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        boolean isOrgOffset = InvoiceOffsetUtils.deductibleOfTaxPayer(parentModel);
        Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));

        BigDecimal taxRate = expenseItemDO.getBigDecimal("taxrate");
        boolean itemOffset = expenseItemDO.getBoolean("isoffset");
        model.setValue("taxrate", taxRate, rowIndex);
        Boolean offsetOfExpense = SystemParamterUtil.manuallyaddexpenseoffset(companyId);
        offsetOfExpense = offsetOfExpense && isOrgOffset;
        // 开关关闭 也要把 offfset 值置为false
        if(offsetOfExpense){
            model.setValue("offset",  itemOffset,rowIndex);
        }else{
            model.setValue("offset",  Boolean.FALSE,rowIndex);
        }
    }

    /**
     * Writes the day count from calcDays into the given row with parent row index 0; either date
     * may be null when only one has been entered.
     */
    protected void setTripDays(Date startDate,Date endDate,int rowIndex){
        this.getModel().setValue("daycount", CommonServiceHelper.calcDays(startDate, endDate), rowIndex, 0);
    }

    /**
     * Converts the original amount to the local amount at the currency precision with BigDecimal
     * HALF_DOWN rounding (mode 5): quote type "0" multiplies by the rate, any other value, null
     * included, divides. A null or zero rate counts as 1. Amount and rate are read without a row
     * index, quote type and result use index. For example 12.345 at rate 1 and precision 2 gives
     * 12.34, a tie rounding toward zero; 100 divided by 8 gives 12.50.
     */
    private void refreshEntryAmount(IDataModel model, String oriAmountField, String amountField, String exchangeRateField, int index) {
        BigDecimal oriAmount = (BigDecimal) model.getValue(oriAmountField);
        BigDecimal exchangeRate = (BigDecimal) model.getValue(exchangeRateField);
        if (exchangeRate == null || exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
            exchangeRate = BigDecimal.ONE;
        }
        String detailquotetype = (String) model.getValue("detailquotetype", index);
        BigDecimal amount = BigDecimal.ZERO;
        if ("0".equals(detailquotetype)) {
            amount = oriAmount.multiply(exchangeRate).setScale(AmountUtils.getCurrencyPrecision(model, "currency"), 5);
        } else {
            amount = oriAmount.divide(exchangeRate, AmountUtils.getCurrencyPrecision(model, "currency"), 5);
        }
        model.setValue(amountField, amount, index);
    }

    //交通类
    private boolean vehicleAttibute(DynamicObject expenseitem){
        // True when the item's attribute is in the vehicle attribute list; requiredProps then
        // requires a departure.
        return ErTripExpenseItemConstant.Attribute.getVehicleLst().contains(expenseitem.get("attribute"));
    }

    //其他类
    protected boolean otherAttibute(DynamicObject expenseitem) {
        // True when the item's attribute is in the other attribute list; such items skip the
        // destination, period and traveller checks in requiredProps.
        return ErTripExpenseItemConstant.Attribute.getOtherLst().contains(expenseitem.get("attribute"));
    }


    //补助类
    protected boolean subsidyAttribute(DynamicObject expenseitem) {
        // True when the item's attribute is in the subsidy attribute list.
        return ErTripExpenseItemConstant.Attribute.getSubsidyLst().contains(expenseitem.get("attribute"));
    }
}
