/*
 * Runs a mobile page for one expense detail, opened from a trip-entry view whose own parent is the
 * reimbursement bill. afterCreateNewData copies head fields down from the parent. It then fills
 * the page from one row of entryentity under the first tripentry row: the row named by index when
 * viewing, or the last row when adding. Last, it fixes an expense id that keys this record's
 * cached invoice data. propertyChanged keeps currency, exchange rate, local amount and the tax
 * fields in step while the user edits. Saving must pass beforeClick's expense-item check; click
 * then validates amounts, turns cached invoices into parent invoice entries, copies fields back
 * into the parent row, totals triporiamount and closes the page.
 */
package kd.fi.er.formplugin.mobile;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.service.IInvoiceService;
import kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService.CreateInvoiceEntryServiceImpl;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.utils.ActionLocalCache;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.model.ChangeField;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.common.model.invoice.InvoiceConfig;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.formplugin.daily.web.workflow.ErMobWorkFlowOtherViewEditUtils;
import kd.fi.er.formplugin.util.OffsetUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Acts as its own F7 listener for the expenseitem field. Most handlers walk up with
 * getParentView() to the trip-entry view and once more to the reimbursement bill, so the page
 * expects to be opened two levels below the bill.
 */
public class ExpenseRecordPlugin extends AbstractMobFormPlugin implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(ExpenseRecordPlugin.class);

    /**
     * Fields that save requires for a record that is not tax exempt; click checks them through
     * CommonServiceHelper.requireValidate.
     */
    private static final String[] requiredProps = new String[]{"orientryamount"};
    /**
     * Used instead when isvactax is true, so notaxamount is demanded as well as orientryamount.
     */
    private static final String[] requiredIsvactaxProps = new String[]{"notaxamount", "orientryamount"};

    @Override
    public void initialize() {
        super.initialize();
        // btn_save is the only control given a click listener, which is why click handles just
        // that key.
        addClickListeners("btn_save");

        // The plugin registers itself, so beforeF7Select runs each time the expenseitem picker
        // opens.
        BasedataEdit expenseSelsect = this.getView().getControl("expenseitem");
        expenseSelsect.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        String key = ((Control) arg0.getSource()).getKey();
        if (StringUtils.equalsIgnoreCase(key, "expenseitem")) {
            MobileListShowParameter listShowParameter = (MobileListShowParameter) arg0.getFormShowParameter();
            List<QFilter> listQFilter = listShowParameter.getListFilterParameter().getQFilters();
            listQFilter.add(new QFilter("enable", "=", Boolean.TRUE));//过滤启用的费用类型
            IFormView parenView = this.getView().getParentView();
            // Without a parent view the list keeps only the enable filter added above, because the
            // company restriction needs the parent's company.
            if (parenView == null) {
                return;
            }
            Object company = parenView.getModel().getValue("company");
            if (company != null) {
                // The base-data filter for er_tripexpenseitem under the parent's company narrows
                // the list to items that company may use.
                Long companyId = (Long) ((DynamicObject) company).getPkValue();
                QFilter bdFilter = BaseDataServiceHelper.getBaseDataFilter("er_tripexpenseitem", companyId);
                listQFilter.add(bdFilter);
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // With the data-change check off, closing this page never asks about unsaved edits;
        // changes reach the parent only through btn_save.
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IFormView parentView = this.getView().getParentView();
        // Everything below reads the parent, and the exchange and company logic also reads the
        // grandparent bill, so a page shown without a parent stays blank.
        if (parentView == null) {
            return;
        }
        
        // Head fields are copied first because the billstatus check right after reads the value
        // taken from the parent.
        initHeadFieldValueByParentView();

        String billStatus = (String) model.getValue("billstatus");
        // Any of these seven bill statuses opens the page read-only; any other status, or a null
        // one, leaves it editable.
        if (ErBillStatusEnum.B.toString().equals(billStatus) ||
                ErBillStatusEnum.C.toString().equals(billStatus) ||
                ErBillStatusEnum.E.toString().equals(billStatus) ||
                ErBillStatusEnum.F.toString().equals(billStatus) ||
                ErBillStatusEnum.G.toString().equals(billStatus) ||
                ErBillStatusEnum.H.toString().equals(billStatus) ||
                ErBillStatusEnum.I.toString().equals(billStatus)) {
            view.setStatus(OperationStatus.VIEW);
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        // True only when DailyBillServiceHelper.isNewTripReim is false for the grandparent bill
        // and the system parameter for that bill's company is true.
        boolean iscurrencyshowintripentry = !DailyBillServiceHelper.isNewTripReim(parentView.getParentView().getModel())
                && SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(parentView.getParentView().getModel().getValue("company")));
        model.setValue("iscurrencyshowintripentry", iscurrencyshowintripentry); //设置外币栏目是否显示
        // Both conditions are needed: the company id arrives as a String custom parameter and is
        // parsed to Long, and the form may lack itemamountedit.
        if (mapCustomParam.containsKey("company") && model.getProperty("itemamountedit") != null) {
            boolean itemAmountEdit = SystemParamterUtil.isEnableItemAmountEdit(Long.valueOf((String) mapCustomParam.get("company")));
            model.setValue("itemamountedit", itemAmountEdit);
        }
        // iscurrency, entrycurrency, exchangerate, detailquotetype and status are read without
        // checks, so the caller must pass all of them.
        boolean iscurrency = (boolean) mapCustomParam.get("iscurrency");
        model.setValue("iscurrency", iscurrency); //设置币别相关字段是否可见
        model.setValue("entrycurrency", mapCustomParam.get("entrycurrency")); //设置单据其他类型币别
        // The rate is parsed from its string form, so any numeric type works; a zero rate is
        // stored as 1. For example, "0.000" gives 1 while "6.5" stays 6.5.
        BigDecimal exchangeRate = new BigDecimal(String.valueOf(mapCustomParam.get("exchangerate")));
        model.setValue("exchangerate", BigDecimal.ZERO.compareTo(exchangeRate) == 0 ? BigDecimal.ONE : exchangeRate); //汇率
        model.setValue("detailquotetype", mapCustomParam.get("detailquotetype"));
        if (getModel().getProperty("automapinvoice") != null) { // 自动关联发票
            model.setValue("automapinvoice", parentView.getModel().getValue("automapinvoice"));
        }
        // Status "0" fills a new record from the last parent row and needs the expenseitem
        // parameter, while "1" fills from row index. Any other value fills nothing.
        String pageStatus = mapCustomParam.get("status").toString();

        if ("0".equals(pageStatus)) { //新增
            Long expenseitemId = Long.valueOf(String.valueOf(mapCustomParam.get("expenseitem")));
            initNewTripReimbuserEntry(model, view, expenseitemId);
        } else if ("1".equals(pageStatus)) {//查看
            initViewTripReimbuserEntry(model, view, mapCustomParam);
        }

        // Runs last, so its enpenseid wins over any value the fill may have copied from the parent
        // row.
        initExpenseId();
    }

    protected void initHeadFieldValueByParentView() {
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            IDataModel pModel = parentView.getModel();
            setValue(pModel, "currency", "iscurrency",
                    "company", "costcompany", "billstatus", "isopentripstd", "tripstandcon","isnoctrltripvhcctrlv","istravelers","bizdate");

        }

    }

    /**
     * Copies each named field only when the parent model declares it, so one list serves parents
     * whose field sets differ.
     */
    private void setValue(IDataModel pModel, String... fields) {
        for (String field : fields) {
            if (pModel.getProperty(field) != null) {
                this.getModel().setValue(field, pModel.getValue(field));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initInvoiceExt();

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        IDataModel model = getModel();
        ErMobWorkFlowOtherViewEditUtils.setWorkFlowEditView(getView(), mapCustomParam, model, ErMobWorkFlowOtherViewEditUtils.PAGE_EXPENSE_RECORD);
    }

    private void initInvoiceExt() {
        FormShowParameter param = this.getView().getFormShowParameter();
        Object invoiceNo = param.getCustomParam("invoiceno");
        // Only records whose itemfrom is "0" take the invoice number passed in the invoiceno
        // custom parameter; itemfrom must be non-null here.
        String itemForm = (String) getModel().getValue("itemfrom");
        if (itemForm.equals("0")){
            getModel().setValue("invoiceno_ext",invoiceNo);
            getView().updateView("invoiceno_ext");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change entry is read, and each case below acts on that single row and
        // parent row.
        Object propValue = valueSet[0].getNewValue();
        Object oldPropValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        int parentIndex = valueSet[0].getParentRowIndex();
        IDataModel model = getModel();
        // The grandparent is the reimbursement bill. Its company and currency are the reference
        // for the record's entry currency.
        IDataModel reimburseBillModel = this.getView().getParentView().getParentView().getModel();
        Long companyId = (Long) reimburseBillModel.getValue("company_id");
        Long currencyId = (Long) reimburseBillModel.getValue("currency_Id");
        switch (propName) {
            case "entrycurrency":
                DynamicObject currency = (DynamicObject) propValue;
                if (currency == null) {
                    model.setValue("entrycurrency", valueSet[0].getOldValue());// 若币别为空，.则选回原币别
                    return;
                }
                Long orcCurrencyId = (Long) currency.getPkValue();
                // isentrycurrency is true only when the chosen currency differs from the bill
                // currency, and false when the two ids compare equal.
                if (orcCurrencyId.compareTo(currencyId) == 0) {
                    model.setValue("isentrycurrency", Boolean.FALSE);
                } else {
                    model.setValue("isentrycurrency", Boolean.TRUE);
                }
                //设置汇率
                Object costCompany = reimburseBillModel.getValue("costcompany");
                // The rate and quote type come from system parameters for the company and cost
                // company; when either is missing, the rate falls back to 1 and the quote type to
                // "0".
                Map<String, Object> exchangeMap = CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompany, orcCurrencyId, currencyId, model);
                String detailQuoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                if (model.getProperty("detailquotetype") != null) {
                    model.setValue("detailquotetype", detailQuoteType);
                }
                // Writing exchangerate fires the exchangerate case below, which recomputes
                // entryamount, so no amount update is needed here.
                model.setValue("exchangerate", exchangeRate);
                break;
            case "exchangerate":
                refreshEntryAmount(model, "orientryamount", "entryamount", "exchangerate", "detailquotetype");
                break;
            case "taxamount":
                // approvetax is reset to the new tax before deductible tax and the in/out amounts
                // are recomputed; a direct tax edit passes false to updateTaxAmount.
                AmountChangeUtil.updateTaxAmount(this.getView(), e.getChangeSet()[0].getRowIndex(),
                        e.getChangeSet()[0].getParentRowIndex(), false);
                setDefaultApproveTax(e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex());
                OffsetUtils.updateDeductibleTax(this.getView(),
                        e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex(), false, propName);
                AmountChangeUtil.updateInOutAmount(getModel(), e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex(), ChangeField.TAX_AMOUNT);
                break;
            case "taxrate":
            case "airportconstructionfee":
                // A new rate or airport fee recomputes the tax with the flag set to true, unlike
                // the direct taxamount edit above.
                AmountChangeUtil.updateTaxAmount(this.getView(), e.getChangeSet()[0].getRowIndex(),
                        e.getChangeSet()[0].getParentRowIndex(), true);
                break;
            case "expenseitem":
                if (propValue == null) {
                    // Clearing the expense item is undone by restoring the old value, so the field
                    // does not stay empty; that write re-enters this case with a non-null value.
                    this.getModel().setValue("expenseitem", valueSet[0].getOldValue(), valueSet[0].getRowIndex());
                    return;
                }
                // Seat grade depends on the item, so it is cleared, and the tax is recomputed from
                // the new item's default taxrate.
                this.getModel().setValue("mulseatgrade", null, valueSet[0].getRowIndex());
                InvoiceUtils.updateTaxWhenItemChange(this.getView(), this.getModel(), ((DynamicObject) propValue).getBigDecimal("taxrate"), rowIndex, parentIndex);
                break;
            case "offset":
                // The last flag tells OffsetUtils whether a nonzero tax rate applies; taxrate must
                // be non-null on the row.
                BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex());
                OffsetUtils.updateDeductibleTax(this.getView(),
                        e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex(), taxRate.compareTo(BigDecimal.ZERO) != 0, propName);
                break;
            case "orientryamount":
                // The local amount is refreshed first, then tax, approval info and deductible tax.
                // Each of these is flagged by whether taxrate is nonzero: 0.06 gives true and 0
                // gives false.
                taxRate = (BigDecimal) this.getModel().getValue("taxrate", e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex());
                refreshEntryAmount(model, "orientryamount", "entryamount", "exchangerate", "detailquotetype");
                AmountChangeUtil.updateTaxAmount(this.getView(), e.getChangeSet()[0].getRowIndex(),
                        e.getChangeSet()[0].getParentRowIndex(), taxRate.compareTo(BigDecimal.ZERO) != 0);
                AmountChangeUtil.updateTripApproveInfo(getModel(), getView(), e.getChangeSet()[0].getRowIndex(),
                        e.getChangeSet()[0].getParentRowIndex(), BigDecimal.ZERO.compareTo(taxRate) != 0);
                OffsetUtils.updateDeductibleTax(this.getView(), e.getChangeSet()[0].getRowIndex(),
                        e.getChangeSet()[0].getParentRowIndex(), taxRate.compareTo(BigDecimal.ZERO) != 0, propName);
                break;
            case "invoiceno_ext":
                setInvoiceNo(valueSet);
                break;
            case "deductibletax":
                BigDecimal taxAmount = (BigDecimal) this.getModel().getValue("taxamount", rowIndex, parentIndex);
                // A deductible tax that OffsetUtils.checkDeductibletax rejects against the row's
                // taxamount is reverted to the old value, and the in/out amounts are left as they
                // were.
                if (!OffsetUtils.checkDeductibletax(taxAmount, (BigDecimal) propValue)) {
                    this.getModel().setValue("deductibletax", oldPropValue, rowIndex, parentIndex);
                    return;
                }
                AmountChangeUtil.updateInOutAmount(getModel(), e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex(), ChangeField.DEDUCTIBLE_TAX);
                break;
            case "approvetax":
                AmountChangeUtil.updateInOutAmount(getModel(), e.getChangeSet()[0].getRowIndex(), e.getChangeSet()[0].getParentRowIndex(), ChangeField.APPROVE_TAX);
                break;
            default:
        }
    }

    private void setInvoiceNo(ChangeData[] valueSet){
        String itemForm = (String) getModel().getValue("itemfrom");
        // Mirrors invoiceno_ext into invoiceno_entry only for itemfrom "0", the same condition
        // initInvoiceExt uses.
        if (itemForm.equals("0")){
            getModel().setValue("invoiceno_entry",valueSet[0].getNewValue());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();

        // status and index are required custom parameters; index names the row in the parent's
        // entryentity that this record maps to.
        String pageStatus = mapCustomParam.get("status").toString();

        int index = (int) mapCustomParam.get("index");
        switch (key) {

            case "btn_save":
                IDataModel model = getModel();
                DynamicObject dynObj = model.getDataEntity();
                //保存时，如有免税额度，如果分录分摊金额或者原币金额未录入，提示
                boolean isvactax = (boolean) model.getValue("isvactax");
                if (isvactax) {// 免税
                    // A false result from requireValidate stops the save and leaves the page open.
                    if (!CommonServiceHelper.requireValidate(dynObj, requiredIsvactaxProps, this)) {
                        return;
                    }
                } else {// 非免税
                    if (!CommonServiceHelper.requireValidate(dynObj, requiredProps, this)) {
                        return;
                    }
                }

                IFormView parentView = this.getView().getParentView();
                // The parent view's model holds tripentry. The expense rows live in entryentity
                // under it, and their property set is taken from the collection type of row 0.
                IDataModel tripEntryModel = parentView.getModel();
                // 获取旅行单据的费用分录
                DynamicObjectCollection tripEntry = tripEntryModel.getEntryEntity("tripentry");
                DataEntityPropertyCollection pentryProps =
                        tripEntry.get(0).getDynamicObjectCollection("entryentity").getDynamicObjectType().getProperties();
                DynamicObject dataEntity = model.getDataEntity();
                DataEntityPropertyCollection entryProps = dataEntity.getDynamicObjectType().getProperties();
                // cou counts how many of taxamount, orientryamount and entrycurrency have been met
                // so far, in whichever branch runs below.
                int cou = 0;
                // parentIndex is the current tripentry row, and it goes with index into every
                // write back to the parent.
                int parentIndex = tripEntryModel.getEntryCurrentRowIndex("tripentry");
                // Cached invoices become parent invoice entries before any field is copied back;
                // this does nothing when either cache entry is blank.
                cacheToEntry();
                // 标识不删除旅行单据所选费用分录明细
                ActionLocalCache.get().put("isDeleteEntryEntity", true);
                if (!tripEntry.isEmpty()) {
                    // When this record has cached invoices, tripcurrency on tripentry row 0
                    // follows the record's entry currency.
                    if (haveInvoice()){
                        tripEntryModel.setValue("tripcurrency",ErCommonUtils.getObjectValue(model.getValue("entrycurrency")),0);
                    }
                    if ("0".equals(pageStatus)) {  //新增
                        String formId = (String) tripEntryModel.getValue("formid");
                        // Without a formid on the parent, nothing is copied back in add mode, yet
                        // the total, return and close below still run.
                        if (StringUtils.isNotEmpty(formId)) {
                            // The row id is fixed before copying so that it matches enpenseid, the
                            // key of this record's invoice cache.
                            setItemId(index, tripEntryModel);
                            for (IDataEntityProperty property : entryProps) {
                                String propertyName = property.getName();
                                // 先判断新费用分录中各个字段是否在旅行费用分录中出现
                                if (pentryProps.get(propertyName) != null && !"id".equalsIgnoreCase(propertyName)
                                        && !"seq".equalsIgnoreCase(propertyName))
                                {
                                    // 在作详细判断哪些可以被赋值
                                    IDataEntityProperty pProName = pentryProps.get(propertyName);
                                    //把页面上字段的值存到旅行单据费用分录对应属性上
                                    if (pProName == null) {
                                        continue;
                                    } else {
                                        if (!"taxamount".equals(propertyName) && !"orientryamount".equals(propertyName)
                                                && !"entrycurrency".equals(propertyName)) {
                                            /**
                                             * offset差旅借款反冲值和费用明细是否一致
                                             */
                                            if ("offset".equals(propertyName)) {
                                                tripEntryModel.setValue(propertyName, !(Boolean) model.getValue(propertyName), index, parentIndex);
                                            }
                                        } else {
                                            // The three amount-related names are counted as they
                                            // are met and passed to relacePropertyName, which
                                            // reorders their writes.
                                            cou++;
                                            propertyName = relacePropertyName(propertyName, cou);
                                        }
                                        tripEntryModel.setValue(propertyName, ErCommonUtils.getObjectValue(model.getValue(propertyName)), index, parentIndex);
                                    }
                                }
                            }
                        }
                    } else if ("1".equals(pageStatus)) {
                        // View mode recomputes entryamount from the current amount and rate before
                        // copying, so the parent receives a matching local amount.
                        index = Integer.parseInt(mapCustomParam.get("index").toString());
                        refreshEntryAmount(model, "orientryamount", "entryamount", "exchangerate",
                                "detailquotetype");
                        for (IDataEntityProperty property : entryProps) {
                            String propertyName = property.getName();
                            //过滤不需要的字段/////图形附件属性attribute
                            if ("id".equalsIgnoreCase(propertyName)
                                    || "seq".equalsIgnoreCase(propertyName)
                                    || "attribute".equalsIgnoreCase(propertyName))
                                continue;
                            IDataEntityProperty pProName = pentryProps.get(propertyName);
                            if (pProName == null) {
                                continue;
                            }
                            if ("taxamount".equals(propertyName) || "orientryamount".equals(propertyName)
                                    || "entrycurrency".equals(propertyName)) {
                                cou++;
                                propertyName = relacePropertyName(propertyName, cou);
                            }
                            // 差旅人员和是否超标字段不回写
                            if ("trip2travelers".equals(propertyName)
                                    || "isover".equals(propertyName))
                                continue;
                            tripEntryModel.setValue(propertyName,
                                    ErCommonUtils.getObjectValue(model.getValue(propertyName)), index, parentIndex);
                        }
                        // In view mode the id is filled after the copy, and only if the row has
                        // none.
                        setItemId(index, tripEntryModel);
                    }
                }
                // Runs after the copy, so the total includes this record's new original amount.
                refreshTripEntryAmount(tripEntryModel);
                // The index goes back to the parent as return data, then the parent view is
                // refreshed through sendFormAction before this page closes.
                this.getView().returnDataToParent(index);
                this.getView().sendFormAction(parentView);
                this.getView().close();
                break;
            default:
                break;
        }

    }

    /**
     * Whatever order the properties arrive in, the first of taxamount, orientryamount and
     * entrycurrency becomes entrycurrency, the second orientryamount and the third taxamount, so
     * the writes go currency, amount, tax. Example: the order taxamount, orientryamount,
     * entrycurrency maps to entrycurrency (cou 1), orientryamount unchanged (cou 2) and taxamount
     * (cou 3). All three values are still copied. This holds when all three names are shared with
     * the parent.
     */
    private String relacePropertyName(String propertyName, int cou) {
        if (cou == 1 && ("taxamount".equals(propertyName) || "orientryamount".equals(propertyName))) {
            propertyName = "entrycurrency";
        } else if (cou == 2 && ("taxamount".equals(propertyName) || "entrycurrency".equals(propertyName))) {
            propertyName = "orientryamount";
        } else if (cou == 3 && ("entrycurrency".equals(propertyName) || "orientryamount".equals(propertyName))) {
            propertyName = "taxamount";
        }
        return propertyName;
    }

    /**
     * Sums orientryamount over the entryentity rows the parent model currently exposes and stores
     * the result in triporiamount of the current tripentry row. Rows of 100.00 and 50.50 give
     * 150.50, and an empty collection gives zero.
     */
    private void refreshTripEntryAmount(IDataModel model) {
        DynamicObjectCollection entryDatas = model.getEntryEntity("entryentity");
        BigDecimal tripAmount = BigDecimal.ZERO;
        for (DynamicObject entryData : entryDatas) {
            BigDecimal entryAmount = entryData.getBigDecimal("orientryamount");
            tripAmount = entryAmount.add(tripAmount);
        }
        int tripEntryIndex = model.getEntryCurrentRowIndex("tripentry");
        model.setValue("triporiamount", tripAmount, tripEntryIndex);
    }

    /**
     * Reads the original amount, rate and quote type with defaults 0, 1 and "0", takes the decimal
     * places of the currency field, and lets AmountUtils.getCurrencyAmount apply the quote type,
     * so a blank amount is computed as zero rather than failing.
     */
    private void refreshEntryAmount(IDataModel model, String oriAmountField, String amountField, String exchangeRateField, String quoteTypeField) {
        BigDecimal oriAmount = (BigDecimal) ObjectUtils.defaultIfNull(model.getValue(oriAmountField), BigDecimal.ZERO);
        BigDecimal exchangeRate = (BigDecimal) ObjectUtils.defaultIfNull(model.getValue(exchangeRateField), BigDecimal.ONE);
        String detailQuoteType = (String) ObjectUtils.defaultIfNull(model.getValue(quoteTypeField), "0");
        int currencyPrecision = AmountUtils.getCurrencyPrecision(model, "currency");
        //计算本币金额，根据报销标准中的【本币计算方式】
        BigDecimal currencyAmount = AmountUtils.getCurrencyAmount(oriAmount, exchangeRate, currencyPrecision, detailQuoteType);
        model.setValue(amountField, currencyAmount);
    }

    /**
     * 差旅报销单查看时的差旅明细赋值
     *
     * @param model
     * @param view
     * @param mapCustomParam
     */
    private void initViewTripReimbuserEntry(IDataModel model, IFormView view, Map<String, Object> mapCustomParam) {
        // index must parse as an int; it selects the parent expense row to show.
        int index = Integer.parseInt(mapCustomParam.get("index").toString());
        fillEntryDynamicObject(model, view, index);
    }

    /**
     * 新增差旅明细赋值
     *
     * @param model        新增di流水明细Model
     * @param view         新增差旅流水明细View
     * @param expenseitemId
     */
    private void initNewTripReimbuserEntry(IDataModel model, IFormView view, Long expenseitemId) {
        // Copies from the last expense row under the first tripentry row of the parent's full data
        // entity. When either collection is empty, nothing is filled, not even the icon.
        DynamicObjectCollection tripEntry = (DynamicObjectCollection) view.getParentView().getModel().getDataEntity(true).get("tripentry");
        if (!tripEntry.isEmpty()) {
            DynamicObject tripDetail = tripEntry.get(0);
            DynamicObjectCollection pentryentity = (DynamicObjectCollection) tripDetail.get("entryentity");
            if (!pentryentity.isEmpty()) {
                fillEntryDynamicObject(model, view, pentryentity.size() - 1);
                // The item is loaded through the cache with only the listed fields, and its icon
                // becomes pic.
                DynamicObject expenseItemIdInfo = queryExpenseItemInfomation(expenseitemId);
                String expenseitemIcon = expenseItemIdInfo.getString("expenseitemicon");
                model.setValue("pic", expenseitemIcon);
            }
        }
    }

    private DynamicObject queryExpenseItemInfomation(long pk) {
        return BusinessDataServiceHelper.loadSingleFromCache(pk, "er_tripexpenseitem", "id,number,name,expenseitemicon,isvactax");
    }

    private void fillEntryDynamicObject(IDataModel model, IFormView view, int index) {
        IFormView parentView = this.getView().getParentView();
        IDataModel tripEntryModel = parentView.getModel();
        // Reads only under tripentry row 0, as the add path, initExpenseId and setItemId also do.
        DynamicObjectCollection tripEntry = tripEntryModel.getEntryEntity("tripentry");
        DynamicObject tripDetail = tripEntry.get(0);
        DynamicObjectCollection expenseEntry = (DynamicObjectCollection) tripDetail.get("entryentity");
        DynamicObject pentryentity = expenseEntry.get(index);
        DataEntityPropertyCollection pentryProps = expenseEntry.getDynamicObjectType().getProperties();
        DynamicObject dataEntity = model.getDataEntity();
        DataEntityPropertyCollection props = dataEntity.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : props) {
            String propertyName = property.getName();
            //过滤一些不需要的字段
            if (pentryProps.get(propertyName) == null) continue;
            else {
                //类型为entry的字段直接赋值
                Object parentProperty = pentryentity.get(propertyName);
                // Sub-collections are set as the collection object itself; scalar and reference
                // values go through ErCommonUtils.getObjectValue first.
                if (parentProperty instanceof DynamicObjectCollection) {
                    model.setValue(propertyName, parentProperty);
                } else {
                    model.setValue(propertyName, ErCommonUtils.getObjectValue(pentryentity.get(propertyName)));
                }
            }
        }

        // This flag is copied from the parent model separately, after the loop.
        getModel().setValue("isopenhighseasontripstd",parentView.getModel().getValue("isopenhighseasontripstd"));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = getModel();
        if (StringUtils.equals(key, "btn_save")) {
            //费用项目必填
            String[] requiredProps = new String[]{"expenseitem"};
            DynamicObject dataEntity = model.getDataEntity();
            if (!CommonServiceHelper.requireValidate(dataEntity, requiredProps, this)) {
                // Cancelling the event keeps click from running, so the amount checks there happen
                // only once an expense item is chosen.
                evt.setCancel(true);
                return;
            }
        }

    }

    /**
     * A two-step lookup on the parent's full data entity. invoiceentry rows whose invoiceno is in
     * invoiceNos and whose invoicecode is in invoiceCodes yield key serial numbers; the two sets
     * are checked separately, not as pairs. invoicemerge rows whose keyserialno is among those
     * keys then yield their serialno_merge values. Empty input, an empty collection or no key
     * match returns an empty set and logs why.
     */
    protected Set<String> getSerialNosByInvoiceNoAndCode(Set<String> invoiceNos, Set<String> invoiceCodes) {
        Set<String> serialNos = Sets.newHashSet();
        if (invoiceNos.isEmpty() || invoiceCodes.isEmpty()) {
            logger.info("发票号码或发票代码为空, 不需要查询发票序列号.");
            return serialNos;
        }
        DynamicObject dataEntity = getView().getParentView().getModel().getDataEntity(true);
        DynamicObjectCollection invoiceHeadEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        DynamicObjectCollection invoiceMergeEntryDOs = dataEntity.getDynamicObjectCollection("invoicemerge");

        if (invoiceHeadEntryDOs.isEmpty() || invoiceMergeEntryDOs.isEmpty()) {
            logger.info("发票信息分录或发票合并信息分录为空, 不需要查询发票序列号.");
            return serialNos;
        }

        // 根据发票号码/发票代码定关键字段序列号
        Set<String> keySerialNos = invoiceHeadEntryDOs.stream()
                .filter(invoiceHead -> invoiceNos.contains(invoiceHead.getString("invoiceno")) && invoiceCodes.contains(invoiceHead.getString("invoicecode")))
                .map(invoiceHead -> invoiceHead.getString("serialno"))
                .collect(Collectors.toSet());
        if (keySerialNos.isEmpty()) {
            logger.info("根据发票号码,发票代码未查询到对应发票." + "发票号码:" + invoiceNos + ",发票代码:" + invoiceCodes);
            return serialNos;
        }
        // 根据关键字段序列号过滤关联发票序列号字段
        serialNos = invoiceMergeEntryDOs.stream()
                .filter(invoiceMerge -> keySerialNos.contains(invoiceMerge.getString("keyserialno")))
                .map(invoiceMerge -> invoiceMerge.getString("serialno_merge"))
                .collect(Collectors.toSet());

        return serialNos;
    }

    private void initExpenseId() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> mapCustomParam = showParameter.getCustomParams();
        String pageStatus = mapCustomParam.get("status").toString();
        // Starts at 0, so a status other than "0" or "1" leaves 0 in enpenseid.
        Long enpenseid = 0L;
        if ("0".equals(pageStatus)) {
            // A new record gets a fresh id from the ORM for this view's entity.
            enpenseid = (Long) ORM.create().genLongId(this.getView().getEntityId());
        } else if ("1".equals(pageStatus)) {
            int index = Integer.parseInt(mapCustomParam.get("index").toString());
            DynamicObject tipItemEntry = parentModel.getDataEntity(true).getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").get(index);
            enpenseid = (Long) tipItemEntry.getPkValue();
            // A view-mode row with no id gets a new one, written to the parent's id field at this
            // index under tripentry row 0, so the row and the page share it.
            if (enpenseid == null || enpenseid == 0) {
                enpenseid = (Long) ORM.create().genLongId(this.getView().getEntityId());
                parentModel.setValue("id", enpenseid, index, 0);
            }
        }
        // enpenseid keys the invoiceentry and invoiceitementry page-cache entries read by
        // cacheToEntry and haveInvoice.
        getModel().setValue("enpenseid", enpenseid);
    }

    private void cacheToEntry() {
        Long expenseId = (Long) getModel().getValue("enpenseid");
        //查看发票分录、发票明细分录
        IPageCache pageCache = this.getPageCache();
        // The keys add the expense id to a fixed prefix: id 123 reads invoiceentry123 and then
        // invoiceitementry123, and both must be non-blank.
        String invoiceEntry = pageCache.get("invoiceentry" + expenseId);
        if (StringUtils.isBlank(invoiceEntry)) {
            return;
        }
        String invoiceItemEntry = pageCache.get("invoiceitementry" + expenseId);
        if (StringUtils.isBlank(invoiceItemEntry)) {
            return;
        }
        // Both JSON arrays are parsed into BO lists and handed, with a config built from company
        // settings, to CreateInvoiceEntryServiceImpl, which works on the parent model.
        List<InvoiceEntryBO> invoiceEntryBOs = JSONArray.parseArray(invoiceEntry, InvoiceEntryBO.class);
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = JSONArray.parseArray(invoiceItemEntry, InvoiceItemEntryBO.class);
        InvoiceContext invoiceContext = new InvoiceContext();
        buildInvoiceConfig(invoiceContext);
        invoiceContext.setInvoiceEntryBOs(invoiceEntryBOs);
        invoiceContext.setInvoiceItemEntryBOs(invoiceItemEntryBOs);
        IInvoiceService createInvoiceEntryServiceImpl = new CreateInvoiceEntryServiceImpl(invoiceContext, this.getView().getParentView().getModel());
        createInvoiceEntryServiceImpl.process();
    }

    protected void buildInvoiceConfig(InvoiceContext invoiceContext) {
        // The view and the ext view both point to the parent, so created entries land there and
        // not on this page.
        invoiceContext.setView(this.getView().getParentView());
        invoiceContext.setExtView(this.getView().getParentView());
        InvoiceConfig invoiceConfig = invoiceContext.getInvoiceConfig();
        invoiceConfig.setOrgOffset(isOrgOffset());
        invoiceConfig.setImportNonDeductionTaxAmout(isNonOffsetImportTaxAmout());
        invoiceConfig.setInvoicesCredits(ErStdConfig.getInvoicesCredits());
        invoiceConfig.setExpenseDateValue(ErStdConfig.getExpenseDateValue());
        // Expense-date use is switched off, although the expense date value from ErStdConfig is
        // still passed.
        invoiceConfig.setUseExpenseDate(false);
        invoiceConfig.setInvoiceCurrencyId(getInvoiceCurrency());
        invoiceConfig.setMustRelateExpenseItem(ErStdConfig.getInvoiceMustWithExpense());
        invoiceConfig.setPreciseMatch(ErStdConfig.getInvoiceAutoMappingItem());
        invoiceConfig.setOutLog(ErStdConfig.getImportInvoiceOutLog());
    }

    protected Long getInvoiceCurrency() {
        DynamicObject bill = getModel().getDataEntity(true);
        // Returns 1L when there is no data entity or no company id; otherwise returns the
        // company's invoice-entry currency parameter.
        if (bill == null) {
            return 1L;
        }
        Long companyId = ErCommonUtils.getPk(getCompany());
        if (companyId == null) {
            return 1L;
        }
        return SystemParamterUtil.getInvoiceEntryCurrency(companyId);
    }

    protected boolean isOrgOffset() {
        // Either pk may be null when the company or cost company is not found; the utility decides
        // from the two ids.
        return InvoiceOffsetUtils.deductibleOfTaxPayer(ErCommonUtils.getPk(getCompany()), ErCommonUtils.getPk(getCostCompanyDO()));
    }

    protected boolean isNonOffsetImportTaxAmout() {
        return KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout(ErCommonUtils.getPk(getCostCompanyDO()));
    }

    protected DynamicObject getCompany() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        return getCompany(dataEntity);
    }

    /**
     * Prefers the grandparent bill's company when that model declares the field, and falls back to
     * the record's own company field.
     */
    protected DynamicObject getCompany(DynamicObject dataEntity) {
        IFormView view = this.getView();
        IFormView pView = view.getParentView();
        if (pView != null) {
            IFormView headView = pView.getParentView();
            if (headView != null) {
                IDataModel model = headView.getModel();
                if (model.getDataEntityType().getProperty("company") != null) {
                    return (DynamicObject) model.getValue("company");
                }
            }
        }
        return dataEntity.getDynamicObject("company");
    }

    private DynamicObject getCostCompanyDO() {
        // Stays null unless the view has both a parent and a grandparent; the cost company is read
        // only from the grandparent.
        DynamicObject costCompanyDO = null;
        IFormView view = this.getView();
        if (view != null) {
            IFormView pView = view.getParentView();
            if (pView != null) {
                IFormView billHeadView = pView.getParentView();
                if (billHeadView != null) {
                    costCompanyDO = (DynamicObject) billHeadView.getModel().getValue("costcompany");
                }
            }
        }
        return costCompanyDO;
    }

    private Long currentItemId() {
        return (Long) getModel().getValue("enpenseid");
    }

    protected void setItemId(int index, IDataModel tripEntryModel) {
        DynamicObject tipItemEntry = tripEntryModel.getDataEntity(true).getDynamicObjectCollection("tripentry")
                .get(0).getDynamicObjectCollection("entryentity").get(index);
        // An id is written only when the row has none or 0, so an existing row id is kept; the
        // value goes straight onto the data entity rather than through the model.
        if (tipItemEntry.getPkValue() == null || Long.valueOf(0L).compareTo((Long) tipItemEntry.getPkValue()) == 0) {
            tipItemEntry.set("id", ErCommonUtils.getObjectValue(getModel().getValue("enpenseid")));
        }
    }


    private boolean isExpensePoolBill(String entityId) {
        // A blank entity id returns false; otherwise either the expense-record or the trip-record
        // check must pass.
        if (org.apache.commons.lang3.StringUtils.isBlank(entityId)) {
            return false;
        }
        return ErEntityTypeUtils.isExpenseRecordBill(entityId) || ErEntityTypeUtils.isTripRecordBill(entityId);
    }

    private boolean haveInvoice() {
        Long expenseId = (Long) getModel().getValue("enpenseid");
        //查看发票分录、发票明细分录
        IPageCache pageCache = this.getPageCache();
        String invoiceEntry = pageCache.get("invoiceentry" + expenseId);
        String invoiceItemEntry = pageCache.get("invoiceitementry" + expenseId);
        // Both cache entries must be non-empty, the same pair that cacheToEntry needs.
        return StringUtils.isNotEmpty(invoiceEntry) && StringUtils.isNotEmpty(invoiceItemEntry);
    }

    private void setDefaultApproveTax(int rowIndex, int parentIndex) {
        // Skipped when the form lacks approvetax; otherwise approvetax takes the row's current
        // taxamount, which the taxamount case runs before the deductible-tax update.
        if (getModel().getProperty("approvetax") != null) {
            BigDecimal taxAmount = (BigDecimal) getModel().getValue("taxamount", rowIndex, parentIndex);
            getModel().setValue("approvetax", taxAmount, rowIndex, parentIndex);
        }
    }
}
