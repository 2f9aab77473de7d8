/*
 * Drives the editing form for a billing-pool record: it seeds a new record with its bill type,
 * pool type, currency and default values, then keeps the derived fields in step as the user edits.
 * Amount edits on entry rows or on the header go through refreshTaxAndNoTax or refreshNoTax, which
 * derive the tax and tax-free amounts from the total and the tax rate. Entry-row edits are then
 * totalled onto the header by sumTotalAmount. Most derived writes are wrapped in beginInit/endInit
 * on the shared data model, so they are made as initialisation writes rather than as user edits.
 * Lookup lists are narrowed by listeners registered in registerListener, and after a load or an
 * audit setFromStatus maps the stored bill status onto the view's operation status.
 */
package kd.fi.er.formplugin.billingpool;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.bean.CostDeptF7ChangePram;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceTypeEnum;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.ExpenseItemServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostCompanyF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeCostDeptF7SelectListener;
import kd.fi.er.formplugin.daily.mobile.reimburse.listener.BeforeExpenseItemF7SelectListener;
import kd.fi.er.formplugin.daily.web.util.ShowUserInfoUtils;
import kd.fi.er.formplugin.util.FormOperateUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plug-in for the billing-pool bill; it keeps no instance fields and reads and writes every
 * value through the view's data model and the page cache.
 */
public class BillingPoolPlugin extends AbstractBillPlugIn implements IBillingPoolPlugin {
    private final static Log logger = LogFactory.getLog(BillingPoolPlugin.class);
    //发票类型
    private static final String INVOICE_TYPE = "invoicetype";
    //账单类型（父类）
    private static final String BILL_TYPE = "billtype";
    /**
     * Field keys on entryentity rows; entry edits use them with a row index and are then summed
     * onto the header.
     */
    private static final String ENTRY_TAX_RATE = "invoiceitembasetaxrate";
    private static final String ENTRY_TAX_AMOUNT = "invoiceitemtaxamount";
    private static final String ENTRY_NO_TAX_AMOUNT = "excludeamount";
    /**
     * Header deduction amount; sumTotalAmount resets it to zero on every recalculation.
     */
    private static final String DEDUCT_AMOUNT = "offsetamount";

    /**
     * Header amount fields; entry edits overwrite them through sumTotalAmount, and header edits
     * recompute them in place.
     */
    private static final String TAX_AMOUNT = "taxamount_invoice";
    private static final String TOTAL_AMOUNT = "totalamount";
    private static final String TAX_RATE = "basealltaxrate";
    private static final String NO_TAX_AMOUNT = "invoicenotaxamount";
    /**
     * Amount already used; it is subtracted from the total to give oribalanceamount.
     */
    private static final String USED_AMOUNT = "oriusedamount";
    /**
     * Source of the record; isLink reads it, and every new record gets "0".
     */
    private static final String SOURCE = "invoicefrom";
    private static final String ORICURRENCY = "invoicecurrency";

    private static final String BTN_AUDIT = "bar_audit";
    private static final String ACTION = "actionType";
    private static final String DEFAULT_LAYOUT = "er_billingpool_BT_GENERIC";
    private static final String DB_BILLTYPE = "bos_billtype";
    private static final String IS_GEN_VOUCHER = "hasvoucher";
    private static final String SHOW_DETAIL = "showdetail";
    private static final String TRACKDOWN = "trackdown";
    private static final String UNAUDIT = "bar_unaudit";

    private static final String INVOICE_NO = "invoiceno";

    /**
     * Default scale of the computed tax amount when no invoice currency is set, and the fixed
     * scale of the rate fraction.
     */
    public static final int PRECISION = 4;
    /**
     * Turns a percentage tax rate into a fraction; for example, 13 becomes 0.1300.
     */
    public static final long DIVISIOR = 100;


    @Override
    public void registerListener(EventObject e) {
        // btnok gets a click listener so that click can return the record to a parent view;
        // initF7Filter runs once here, so any value it reads straight from the model is the one
        // present at this point.
        super.registerListener(e);
        this.addItemClickListeners("addnewrow");
        this.addClickListeners("btnok");
        this.initF7Filter();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // initType runs inside beginInit/endInit, so setting billtype and billpooltype here is an
        // initialisation write; initType then calls toggleBillingPoolType itself with the loaded
        // type.
        IDataModel model = this.getModel();
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        model.beginInit();
        this.initType(parameter);
        model.endInit();
        IFormView view = getView();
        model.setValue("formid", view.getEntityId());
        ShowUserInfoUtils.initUserInfo(model, view);
        // initNewData runs last because it reads company and costcompany from the model and
        // derives the currency and validateorg from them.
        initNewData(parameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The applier's localised name is copied onto the applierv label; with no applier the
        // label is left as it is.
        DynamicObject applier = (DynamicObject) getModel().getValue("applier");
        if ( null != applier ){
            String applierStr = applier.getLocaleString("name").getLocaleValue();
            Label applierv = (Label) this.getView().getControl("applierv");
            applierv.setText(applierStr);
        }
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Entry amounts are mandatory exactly when showdetail is on, matching what the showdetail
        // case of propertyChanged sets on later changes.
        entryGrid.setMustInput("entryamount",(Boolean) getModel().getValue(SHOW_DETAIL));
        if(FormOperateUtil.isCopyOperate(e)) {

        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Loaded records get their view operation status from billstatus.
        setFromStatus(this);
    }

    /**
     * 监听字段值改变
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change in the set is used, so the new value, the old value and the row
        // index all come from that one change.
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        IDataModel model = this.getModel();
        // Runs for every change before the switch; it copies validateorg only when propName is the
        // configured validation field.
        this.setValidateOrg(propName);
        switch (propName) {
            case "billpooltype":
                toggleBillingPoolType(null);
                break;
            case "costdept": {
                // 成本部门
                if (newValue == null) {
                    // Clearing the department is undone by writing the old department's id back,
                    // so costDeptChange then works with the old department.
                    newValue = valueSet[0].getOldValue();
                    model.setValue("costdept", ((DynamicObject) newValue).getPkValue());
                }
                // May rewrite costcompany from the department.
                this.costDeptChange(propName, (DynamicObject) newValue);
            }
            break;
            case "costcompany": {
                // The base currency comes from the pair of main company and new cost company; when
                // the helper returns none, the current currency stays.
                Object company = this.getModel().getValue("company");
                Long companyID = ErCommonUtils.getPk(company);
                DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(companyID, ErCommonUtils.getPk(newValue));
                if (currency != null)
                    model.setValue("currency", currency);
                break;
            }
            // Checks whether the current headexpenseitem is still allowed under the new project
            // type, and clears it when it is not.
            case "projecttype": // 项目
                Object expenseItem = this.getModel().getValue("headexpenseitem");
                if (null == expenseItem || newValue == null) {
                    break;
                }
                // Starts from the current item itself (same id, a leaf, enabled); each later and
                // narrows the check further.
                QFilter qf = QFilter.of("id=?", ErCommonUtils.getPk(expenseItem))
                        .and(QFilter.of("isleaf=?", Boolean.TRUE))
                        .and("enable", "=", Boolean.TRUE);
                // 单据类型
                QFilter relBillFilter = ExpenseItemServiceHelper.getRelBillFilter(model.getDataEntityType().getName());
                qf = qf.and(relBillFilter);
                // 费用承担部门
                Long deptID = ErCommonUtils.getPk(this.getModel().getValue("costdept"));
                if (null != deptID) {
                    QFilter relDeptFilter = ExpenseItemServiceHelper.getRelDeptFilter(deptID);
                    qf = qf.and(relDeptFilter);
                }
                // 费用承担公司
                final DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
                if (null != costCompany) {
                    qf = qf.and(BaseDataServiceHelper.getBaseDataFilter("er_expenseitemedit", (Long) costCompany.getPkValue()));
                }
                // Expense item ids listed on the project type's own entry rows; an empty list puts
                // no project restriction on the check.
                final List<Long> numbers = ((DynamicObject) newValue).getDynamicObjectCollection("entryentity")
                        .stream().map(item -> item.getLong("expenseitem.id")).collect(Collectors.toList());
                if (!numbers.isEmpty()) {
                    QFilter qFilter = new QFilter("id", "in", numbers);
                    qf = qf.and(qFilter);
                }

                // Only id and offset are loaded; whether a row is found is all that is used.
                DynamicObject basedataDOFromCache = BusinessDataServiceHelper
                        .loadSingleFromCache("er_expenseitemedit",
                                "id,offset",
                                new QFilter[]{qf});
                if (null == basedataDOFromCache) {
                    model.setValue("headexpenseitem", null);
                }
                break;
            // Entry-row edits: a changed tax amount keeps the rate and rederives only the tax-free
            // amount, and any other change rederives tax and tax-free from amount and rate. Both
            // paths then total the rows onto the header.
            case "entryamount":
            case ENTRY_TAX_RATE:
            case ENTRY_TAX_AMOUNT: {
                // Clearing a row's rate also clears that row's tax and the header rate, so the
                // refresh that follows treats the row as untaxed.
                if (ENTRY_TAX_RATE.equals(propName) && null == newValue) {
                    this.setValNoLink(ENTRY_TAX_AMOUNT, null, rowIndex);
                    this.setValUpdateView(TAX_RATE, null, -1);
                }
                if (ENTRY_TAX_AMOUNT.equals(propName)) {
                    this.refreshNoTax(rowIndex, "entryamount", ENTRY_NO_TAX_AMOUNT, ENTRY_TAX_AMOUNT, true);
                } else {
                    this.refreshTaxAndNoTax(rowIndex, "entryamount", ENTRY_TAX_RATE, ENTRY_NO_TAX_AMOUNT, ENTRY_TAX_AMOUNT, true);
                }
                this.getView().updateView();
            }
            break;
            // Header edits follow the same pattern as the entry case, but with isSum false so the
            // entry rows are not totalled over the header values.
            case TOTAL_AMOUNT:
            case TAX_AMOUNT:
            case TAX_RATE: {
                if (TAX_RATE.equals(propName) && null == newValue) {
                    this.setValNoLink(TAX_AMOUNT, null, -1);
                }
                if (TAX_AMOUNT.equals(propName)) {
                    this.refreshNoTax(rowIndex, TOTAL_AMOUNT, NO_TAX_AMOUNT, TAX_AMOUNT, false);
                } else {
                    this.refreshTaxAndNoTax(-1, TOTAL_AMOUNT, TAX_RATE, NO_TAX_AMOUNT, TAX_AMOUNT, false);
                }
                this.getView().updateView();
                // oribalanceamount is the total minus the used amount, with null read as zero; for
                // example, a total of 500 and a used amount of 120 give 380.
                if (TOTAL_AMOUNT.equals(propName)) {
                    BigDecimal totalAmount = (BigDecimal) this.getModel().getValue(TOTAL_AMOUNT);
                    if (null == totalAmount) {
                        totalAmount = BigDecimal.ZERO;
                    }
                    // 减用金额
                    BigDecimal usedAmount = (BigDecimal) this.getModel().getValue(USED_AMOUNT);
                    if (null == usedAmount) {
                        usedAmount = BigDecimal.ZERO;
                    }
                    totalAmount = totalAmount.subtract(usedAmount);
                    this.getModel().setValue("oribalanceamount", totalAmount);
                }
            }
            break;
            // The voucher number becomes mandatory only when the new value is the string "1"; the
            // control may be absent from the layout.
            case "hasvoucher":
                Control voucherno = this.getView().getControl("voucherno");
                if (null != voucherno) {
                    ((FieldEdit) voucherno).setMustInput("1".equals(newValue));
                }
                break;
            // Turning showdetail on clears the header amounts and makes entry amounts mandatory.
            // Turning it off deletes every entry row, for example indexes [0, 1, 2] for three
            // rows, and afterDeleteRow then totals the empty grid to zero.
            case "showdetail":
                boolean isTrue = (boolean) newValue;
                EntryGrid entityGrid = (EntryGrid) this.getView().getControl("entryentity");
                if (isTrue) {
                    entityGrid.setMustInput("entryamount", true);
                    model.beginInit();
                    this.getModel().setValue(TOTAL_AMOUNT, null);
                    this.getModel().setValue(TAX_RATE, null);
                    this.getModel().setValue(TAX_AMOUNT, null);
                    this.getModel().setValue(NO_TAX_AMOUNT, null);
                    model.endInit();
                    this.getView().updateView();
                } else {
                    entityGrid.setMustInput("entryamount", false);
                    DynamicObjectCollection entities = model.getEntryEntity("entryentity");
                    if (CollectionUtils.isNotEmpty(entities)) {
                        int[] indexs = IntStream.range(0, entities.size()).toArray();
                        this.getModel().deleteEntryRows("entryentity", indexs);
                    }
                }
                break;
            // invoiceno is mandatory only for the invoice type whose number equals
            // InvoiceTypeEnum.key_19; clearing the type makes it optional.
            case INVOICE_TYPE:
                boolean isTaxPaymentCert = false;
                if (newValue != null) {
                    String invoiceType = ((DynamicObject) newValue).getString("number");
                    if (StringUtils.equals(invoiceType, InvoiceTypeEnum.key_19.getValue())) {
                        isTaxPaymentCert = true;
                    }
                }
                ((FieldEdit) this.getView().getControl(INVOICE_NO)).setMustInput(isTaxPaymentCert);
                break;
            case "num":
            case "unitprice": {
            }
            break;
        }
    }

    /**
     * 单据栏点击按钮前事件
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Adding a row is refused with an error message until an invoice type is chosen.
            case "addnewrow":
                DynamicObject invoiceType = (DynamicObject) this.getModel().getValue("invoicetype");
                if (null == invoiceType) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请先选择发票类型。", "BillPoolPlugin_2", "fi-er-formplugin"));
                    evt.setCancel(true);
                }
                break;
            // Unaudit receives the full data entity and the click event, which lets it cancel the
            // click before it runs.
            case UNAUDIT:
                this.unAudit(this.getModel().getDataEntity(true), this.getView(), evt);
                break;
            default:
                break;
        }
    }

    /**
     * 单据栏点击按钮后事件
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // After an audit the view status is recomputed from the new billstatus.
            case BTN_AUDIT:
                setFromStatus(this);
                break;
            default:
                break;
        }
    }

    /**
     * 控件界面单击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Control) {
            Control ctl = (Control) source;
            String key = ctl.getKey();
            // btnok hands the whole data entity, entries included, to the parent view and closes
            // this one.
            if (StringUtils.equals(key, "btnok")) {
                DynamicObject obj = this.getModel().getDataEntity(true);
                this.getView().returnDataToParent(obj);
                this.getView().close();
            }
        }
    }

    /**
     * 增加分录行后触发事件
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryKey = e.getEntryProp().getName();
        IDataModel model = this.getModel();
        // The isentrycopy flag is read and removed here, so it applies to a single added row only.
        boolean isCopy = Boolean.valueOf(getPageCache().get("isentrycopy"));
        getPageCache().remove("isentrycopy");
        // Every new row clears the header rate, and the view is refreshed at once.
        this.setValUpdateView("basealltaxrate", null, -1);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deletions from entryentity re-total the header.
        if (StringUtils.equals("entryentity", e.getEntryProp().getName())) {
            // 汇算总金额
            this.sumTotalAmount();
            getView().updateView();
        }
    }

    /**
     * 汇算金额
     */
    private void sumTotalAmount() {
        // Amounts and taxes are summed with null read as zero, the tax-free amount is their
        // difference, and the header rate is set only when every row carries the same non-null
        // rate. For example, rows (113, tax 13, rate R) and (50, no tax, rate R) give total 163,
        // tax 13, tax-free 150 and rate R; if the second row had no rate, the set would be {R,
        // null} and the header rate would be cleared.
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntities = model.getEntryEntity("entryentity");
        // 费用总额合计
        BigDecimal totalAmount = BigDecimal.ZERO;
        // 税额合计
        BigDecimal taxAmount = BigDecimal.ZERO;
        BigDecimal deductibleTax = BigDecimal.ZERO;
        // A HashSet keeps null, so a row without a rate counts as a distinct value.
        Set<Long> taxRateSet = new HashSet<>(1);
        // All header writes below sit inside beginInit/endInit.
        model.beginInit();
        if (!CollectionUtils.isEmpty(entryEntities)) {

            for (DynamicObject item : entryEntities) {
                BigDecimal entryTax = item.getBigDecimal("invoiceitemtaxamount");
                BigDecimal entryTotal = item.getBigDecimal("entryamount");
                Long taxRate = ErCommonUtils.getPk(item.getDynamicObject("invoiceitembasetaxrate"));
                if (null == entryTax) {
                    entryTax = BigDecimal.ZERO;
                }
                if (null == entryTotal) {
                    entryTotal = BigDecimal.ZERO;
                }
                //税率
                taxRateSet.add(taxRate);
                // 费用总额合计
                totalAmount = totalAmount.add(entryTotal);
                // 税额合计
                taxAmount = taxAmount.add(entryTax);
            }
        } else {
            //清空字段值
            model.setValue("basealltaxrate", null);
        }
        this.getModel().setValue(TAX_AMOUNT, taxAmount);
        this.getModel().setValue(TOTAL_AMOUNT, totalAmount);
        this.getModel().setValue(DEDUCT_AMOUNT, deductibleTax);
        this.getModel().setValue(NO_TAX_AMOUNT, totalAmount.subtract(taxAmount));

        // Three conditions must hold: at least one rate collected, not all of them null, and one
        // distinct value; with no rows the set is empty and the rate is cleared.
        if (!CollectionUtils.isEmpty(taxRateSet) && !taxRateSet.stream().allMatch(Objects::isNull) && taxRateSet.size() <= 1) {
            //设置税率
            model.setValue("basealltaxrate", taxRateSet.stream().findFirst().orElse(null));
        } else {
            model.setValue("basealltaxrate", null);
        }
        model.endInit();
    }

    /**
     * 初始化账单（父类）类型
     *
     * @param parameter
     */
    private void initType(BillShowParameter parameter) {
        // 账单（父类）类型
        String billTypeId = parameter.getBillTypeId();
        // The caller's actionType parameter is stored in the page cache under the same key.
        String action = (String) parameter.getCustomParam(ACTION);
        this.getPageCache().put(ACTION, action);
        // With no bill type from the caller, the default is looked up among bill types of the
        // er_billingpool form that are enabled, have status C and have number
        // er_billingpool_BT_GENERIC; its id, as a string, becomes billTypeId.
        if (StringUtils.isBlank(billTypeId)) {
            QFilter qFilter = new QFilter("billformid", "=", "er_billingpool");
            // QFilter.and adds each condition to qFilter itself (and returns it), so the results
            // need no assigning.
            qFilter.and(new QFilter("enable", "=", true));
            qFilter.and(new QFilter("status", "=", "C"));
            qFilter.and(new QFilter("number", "=", DEFAULT_LAYOUT));
            final DynamicObject layout = BusinessDataServiceHelper.loadSingleFromCache(DB_BILLTYPE, new QFilter[]{qFilter});
            billTypeId = ErCommonUtils.getPk(layout).toString();
        }
        getModel().setValue(BILL_TYPE, billTypeId);
        QFilter qFilter = null;
        // An explicit billpooltype id from the caller takes precedence; otherwise the pool type is
        // found through the bill type, which Long.parseLong needs as a numeric string.
        Long typeId = (Long) parameter.getCustomParam("billpooltype");
        if (null == typeId) {
            // 按账单（父类）类型查找
            qFilter = new QFilter("billtype.id", "=", Long.parseLong(billTypeId));
        } else {
            qFilter = new QFilter("id", "=", typeId);
        }
        DynamicObject billPoolType = BusinessDataServiceHelper.loadSingleFromCache("er_bd_billingpool_type", new QFilter[]{qFilter});
        getModel().setValue("billpooltype", billPoolType);
        this.toggleBillingPoolType(billPoolType);
    }

    /**
     * 初始化新增数据
     *
     * @param parameter
     */
    private void initNewData(BillShowParameter parameter) {
        // enablecostcompanyedit is set from a system parameter of the main company; without a
        // company it is left unset.
        Object company = this.getModel().getValue("company");
        if (null != company) {
            Object costCompanyScope = SystemParamterUtil.enableCostCompanyEdit(ErCommonUtils.getPk(company));
            this.getModel().setValue("enablecostcompanyedit", costCompanyScope);
        }

        Object costCompany = this.getModel().getValue("costcompany");
        // The buyer organisation starts as the cost company, and validateorg is seeded as if
        // costcompany had just changed.
        this.getModel().setValue("buyerorg", costCompany);
        this.setValidateOrg("costcompany");
        Long companyID = ErCommonUtils.getPk(company);
        DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(companyID, ErCommonUtils.getPk(costCompany));
        if (currency != null) {
            this.getModel().setValue("currency", currency);
        }

        // The invoice currency copies currency after the update above, so both start equal.
        this.getModel().setValue(ORICURRENCY, this.getModel().getValue("currency"));

        // A new record starts with source "0", which makes isLink true and turns on automatic tax
        // derivation.
        this.getModel().setValue(SOURCE, "0");

        // The three dates are set to null on every new record.
        this.getModel().setValue("invoicedate", null);
        this.getModel().setValue("receiptdate", null);
        this.getModel().setValue("expirypaydate", null);

        // The bill type fixed by initType cannot be changed on the form.
        this.getView().setEnable(false, BILL_TYPE);

        String isModal = (String) parameter.getCustomParam("isModal");
        this.getModel().setValue("ismodal", isModal);

        // With null, the toggle rereads billpooltype from the model.
        this.toggleBillingPoolType(null);
    }

    /**
     * 根据账单类型切换发票类型的必录状态
     *
     * @param billPoolType
     */
    private void toggleBillingPoolType(DynamicObject billPoolType) {
        // A null argument means the model's current billpooltype is used; if there is none there,
        // nothing changes. A pool type flagged isinvoice makes invoicetype mandatory; any other
        // pool type clears the chosen invoice type.
        if (null == billPoolType) {
            billPoolType = (DynamicObject) this.getModel().getValue("billpooltype");
        }
        if (null == billPoolType) {
            return;
        }
        if (billPoolType.getBoolean("isinvoice")) {
            ((FieldEdit) this.getView().getControl(INVOICE_TYPE)).setMustInput(true);
        } else {
            this.getModel().setValue("invoicetype", null);
        }
    }

    /**
     * 初始化过滤
     */
    private void initF7Filter() {
        // The buyerorg and sellerorg lookups are limited to bos_org and bd_supplier base data
        // visible to the cost company; the lambda reads costcompany only when a lookup opens, so
        // later changes to it take effect.
        final BasedataEdit buyerorg = this.getControl("buyerorg");
        final BasedataEdit seller = this.getControl("sellerorg");
        final Function<String, BeforeF7SelectListener> makeFilter = (entity) -> beforeF7SelectEvent -> {
            final ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            final Long pk = ErCommonUtils.getPk(this.getModel().getValue("costcompany"));
            final QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter(entity, pk);
            listShowParameter.getListFilterParameter().getQFilters().add(baseDataFilter);
        };
        if (null != buyerorg) {
            buyerorg.addBeforeF7SelectListener(makeFilter.apply("bos_org"));
        }
        if (null != seller) {
            seller.addBeforeF7SelectListener(makeFilter.apply("bd_supplier"));
        }

        // 成本部门
        BasedataEdit costDeptF7 = this.getControl("costdept");// 成本部门
        // The department listener is given the model itself rather than values read now.
        BeforeCostDeptF7SelectListener beforeCostDeptF7SelectListener = new BeforeCostDeptF7SelectListener(this.getModel());
        if (costDeptF7 != null) {
            costDeptF7.addBeforeF7SelectListener(beforeCostDeptF7SelectListener);
        }

        // 费用承担公司
        Object company = this.getModel().getValue("company");
        Long companyID = ErCommonUtils.getPk(company);
        // Without a company, the show type defaults to 1.
        int showType = 1;
        if (companyID != null) {
            showType = ErCommonUtils.getExpenseAssumeShowTypes(companyID);// 费用承担方式
        }
        // The cost company lookup is tied to the department unless the unbinding setting is "2"
        // and the show type is 1; the department and company ids are read once here, when the
        // listener is registered.
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1;
        if (!isNotRelated) {
            Long deptID = ErCommonUtils.getPk(this.getModel().getValue("costdept")); // 成本部门
            BasedataEdit costCompanyF7 = this.getControl("costcompany"); // 费用承担公司
            if (costCompanyF7 != null && deptID != null && company != null) {
                BeforeCostCompanyF7SelectListener beforeCostCompanyF7SelectListener = new BeforeCostCompanyF7SelectListener(deptID, ErCommonUtils.getPk(company));
                costCompanyF7.addBeforeF7SelectListener(beforeCostCompanyF7SelectListener);
            }
        }

        // 单头项目
        BasedataEdit entryexpenseitemF7 = this.getControl("headexpenseitem");
        if (null != entryexpenseitemF7) {
            String number = this.getModel().getDataEntityType().getName();
            // The header expense item lookup is scoped by this form's entity name and reads the
            // department from the costdept field.
            entryexpenseitemF7.addBeforeF7SelectListener(new BeforeExpenseItemF7SelectListener(this.getView(), number, "costdept"));
        }
    }

    /**
     * 设置校验归属组织值
     */
    private void setValidateOrg(String changeField) {
        // The field that feeds validateorg comes from configuration and falls back to costcompany
        // when it is blank or not a property of this model. A blank changeField forces the copy;
        // otherwise only a change to that field copies its value. With the default, a costcompany
        // change copies the cost company, while a costdept change does nothing here.
        String field = ErStdConfig.get("billingpool.validateorg.field");
        if (StringUtils.isBlank(field) || this.getModel().getProperty(field) == null) {
            field = "costcompany"; // 默认是费用承担公司
        }
        if (StringUtils.isNotBlank(changeField) && !field.equals(changeField)) {
            return;
        }
        this.getModel().setValue("validateorg", this.getModel().getValue(field));
    }

    /**
     * 费用承担部门改变 -> 费用承担公司
     */
    protected void costDeptChange(String propName, DynamicObject costDept) {
        // No department means nothing is derived.
        if (costDept == null) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject company = (DynamicObject) model.getValue("company");
        int showType = 1;
        // Without a company, show type 1 and mode one are assumed, which allow derivation unless
        // the unbinding setting is "2".
        boolean isModeOne = true;
        if (company != null) {
            showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());// 费用承担方式
            isModeOne = "0".equals(ErCommonUtils.getCostOrgUseMode((Long) company.getPkValue())); // 应付放是否为模式一
        }
        boolean isNotRelated = "2".equals(ErStdConfig.get("Costcompany Unbinding")) && showType == 1; // 费用承担公司解绑配置
        // 费用承担公司未解绑、成本公司配置为模式一且费用承担方式不为3时，由部门带出费用承担公司
        if (!isNotRelated && isModeOne && showType != 3) {
            DynamicObject costCompany = (DynamicObject) model.getValue("costcompany");
            CostDeptF7ChangePram costDeptF7ChangePram = new CostDeptF7ChangePram(Boolean.TRUE, costDept, costCompany, company);
            // The department's accounting organisation becomes the cost company, and the result is
            // written even when it is null or zero; as a normal setValue, the write reaches the
            // costcompany case of propertyChanged.
            Long costCompanyId = CoreBaseBillServiceHelper.getAccountOrgId(costDeptF7ChangePram);
            model.setValue("costcompany", costCompanyId);
            if (costCompanyId == null || costCompanyId.compareTo(Long.valueOf(0)) == 0) {
                // 费用公司被清除
                return;
            }
        }
    }

    /**
     * 根据属性带出其它属性值
     */
    private void refreshTaxAndNoTax(int rowIndex, String totalField, String rateField, String noTaxField, String taxField, boolean isSum) {
        // When isLink allows it, tax is derived from a tax-inclusive total. The rate is divided by
        // 100 at scale 4, then tax = total × r / (1 + r) at the invoice currency's amtprecision (4
        // without a currency), and tax-free = total − tax. For example, 113 at 13% gives r 0.1300,
        // tax 13.00 at precision 2 and tax-free 100.00. With no rate, the tax is kept and only the
        // tax-free amount is set; a null or zero total clears both.
        IDataModel model = this.getModel();
        if (this.isLink()) {
            model.beginInit();
            int precision = PRECISION;
            BigDecimal totalAmount = (BigDecimal) this.getModel().getValue(totalField, rowIndex);
            BigDecimal taxAmount = (BigDecimal) this.getModel().getValue(taxField, rowIndex);
            DynamicObject taxRateObj = (DynamicObject) this.getModel().getValue(rateField, rowIndex);
            if (null != totalAmount && totalAmount.compareTo(BigDecimal.ZERO) != 0) {
                if (null == taxRateObj) {
                    if (null != taxAmount && taxAmount.compareTo(BigDecimal.ZERO) != 0) {
                        this.getModel().setValue(noTaxField, totalAmount.subtract(taxAmount), rowIndex);
                    } else {
                        this.getModel().setValue(noTaxField, totalAmount, rowIndex);
                    }
                } else {
                    BigDecimal taxRate = taxRateObj.getBigDecimal("taxrate");
                    DynamicObject oriCurrencyDo = (DynamicObject) this.getModel().getValue(ORICURRENCY);
                    if (null != oriCurrencyDo) {
                        precision = oriCurrencyDo.getInt("amtprecision");
                    }
                    // The rate fraction always uses scale PRECISION; only the tax amount uses the
                    // currency precision.
                    taxRate = taxRate.divide(BigDecimal.valueOf(DIVISIOR), PRECISION, RoundingMode.HALF_EVEN);
                    taxAmount = totalAmount.multiply(taxRate).divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_EVEN);
                    this.getModel().setValue(noTaxField, totalAmount.subtract(taxAmount), rowIndex);
                    this.getModel().setValue(taxField, taxAmount, rowIndex);
                }
            } else {
                this.getModel().setValue(noTaxField, null, rowIndex);
                this.getModel().setValue(taxField, null, rowIndex);
            }
            model.endInit();
        }
        // Summing runs even when isLink is false, so the header still reflects the rows.
        if (isSum) {
            this.sumTotalAmount();
        }
    }

    /**
     * 根据属性带出其它属性值
     */
    private void refreshNoTax(int rowIndex, String totalField, String noTaxField, String taxField, boolean isSum) {
        // Rederives only the tax-free amount as total minus tax, leaving the tax and rate as
        // entered; for example, a total of 113 with tax 10 gives 103. Nothing is written when the
        // total is null, zero or negative.
        IDataModel model = this.getModel();
        if (this.isLink()) {
            model.beginInit();
            BigDecimal totalAmount = (BigDecimal) this.getModel().getValue(totalField, rowIndex);
            BigDecimal taxAmount = (BigDecimal) this.getModel().getValue(taxField, rowIndex);
            if (null != totalAmount && totalAmount.compareTo(BigDecimal.ZERO) > 0) {
                // equals also compares scale, so a tax of 0.00 takes the subtraction branch, which
                // yields the same value as the total.
                if (null != taxAmount && !taxAmount.equals(BigDecimal.ZERO)) {
                    this.getModel().setValue(noTaxField, totalAmount.subtract(taxAmount), rowIndex);
                } else {
                    this.getModel().setValue(noTaxField, totalAmount, rowIndex);
                }
            }
            model.endInit();
        }
        if (isSum) {
            this.sumTotalAmount();
        }
    }

    /**
     * 设置字段值
     */
    private void setValNoLink(String field, Object val, int index) {
        // Writes one value as an initialisation write without refreshing the view; callers pass -1
        // for header fields.
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue(field, val, index);
        model.endInit();
    }

    /**
     * 设置字段值
     */
    private void setValUpdateView(String field, Object val, int index) {
        // Makes the same write as setValNoLink, then refreshes the whole view so the change shows
        // at once.
        IDataModel model = this.getModel();
        model.beginInit();
        model.setValue(field, val, index);
        model.endInit();
        this.getView().updateView();
    }

    /**
     * 是否需要同步
     */
    private boolean isLink() {
        // Automatic derivation is on when the source is "0", when the source is not blank and
        // isexpensesync is true, or when the source is "1" and the main company allows editing tax
        // and rate. A blank source turns it off whatever else is set.
        String source = (String) this.getModel().getValue(SOURCE);
        final Object isExpenseSync = this.getModel().getValue("isexpensesync");

        // isexpensesync is parsed from its string form, so only "true", in any letter case,
        // counts.
        boolean isBillSync =  isExpenseSync == null ? false : Boolean.parseBoolean(isExpenseSync.toString());
        boolean isProcessLinked = false;
        if (StringUtils.isNotBlank(source) && source.equals("1")) {
            Object company = this.getModel().getValue("company");
            Long companyId = ErCommonUtils.getPk(company);
            if (null != companyId) {
                isProcessLinked = ErCommonUtils.isAllowEditTaxAndTaxrate(ErCommonUtils.getPk(company));
            }
        }
        return StringUtils.isNotBlank(source) && (source.equals("0") || isBillSync || isProcessLinked);
    }

    /**
     * 根据单据状态设置账单（发票数据池）界面状态
     */
    private void setFromStatus(AbstractFormPlugin formPlugin) {
        // Does nothing for records opened as new or for viewing, or when the model has no
        // billstatus. A maps to EDIT and B to SUBMIT. C, E, F, G, H, I, or any value contained in
        // the string JKL such as J, K or L, map to VIEW when the form was in EDIT and the status
        // is not E, and to AUDIT otherwise.
        IFormView view = formPlugin.getView();
        BillShowParameter showParameter = (BillShowParameter) view.getFormShowParameter();
        IDataModel model = view.getModel();
        IDataEntityProperty property = model.getProperty("billstatus");
        if (property != null && !BillOperationStatus.ADDNEW.equals(showParameter.getBillStatus()) && !BillOperationStatus.VIEW.equals(showParameter.getBillStatus())) {
            String billStatus = (String) model.getValue("billstatus");
            // A is compared ignoring case; the other statuses must match exactly.
            if (ErBillStatusEnum.A.toString().equalsIgnoreCase(billStatus)) {
                ((IBillView) view).setBillStatus(BillOperationStatus.EDIT);
                showParameter.setBillStatus(BillOperationStatus.EDIT);
                // The changed show parameter is cached so the page keeps the new status.
                view.cacheFormShowParameter();
            } else if (ErBillStatusEnum.B.toString().equals(billStatus)) {
                ((IBillView) view).setBillStatus(BillOperationStatus.SUBMIT);
                showParameter.setBillStatus(BillOperationStatus.SUBMIT);
                view.cacheFormShowParameter();
            } else if (ErBillStatusEnum.C.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus) || ErBillStatusEnum.F.toString().equals(billStatus) || ErBillStatusEnum.G.toString().equals(billStatus) || ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.I.toString().equals(billStatus) || "JKL".contains(billStatus)) {
                if (BillOperationStatus.EDIT.equals(showParameter.getBillStatus()) && !ErBillStatusEnum.E.toString().equals(billStatus)) {
                    ((IBillView) view).setBillStatus(BillOperationStatus.VIEW);
                    showParameter.setBillStatus(BillOperationStatus.VIEW);
                } else {
                    ((IBillView) view).setBillStatus(BillOperationStatus.AUDIT);
                    showParameter.setBillStatus(BillOperationStatus.AUDIT);
                }
                view.cacheFormShowParameter();
            }
            // Records in status H or E hide the trackdown control.
            if (ErBillStatusEnum.H.toString().equals(billStatus) || ErBillStatusEnum.E.toString().equals(billStatus)) {
                this.getView().setVisible(false, TRACKDOWN);
            }
        }
    }


}
