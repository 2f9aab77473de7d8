/*
 * Edits the trip segments of a parent travel-request bill on a mobile sub-form. On creation it
 * copies header values such as currency, status, flags and business date from the parent model. It
 * then either loads one existing parent trip row, when the caller passes "entryedit" and "index",
 * or creates a new row prefilled from the parent and from the optional "to" and "enddate"
 * parameters. Field changes recompute exchange rates, converted amounts and trip days. The save
 * button validates each row, checks date order against neighbouring segments, may ask for
 * confirmation, and then clickOk merges the rows into the parent's tripentry, refreshes the parent
 * and closes this form.
 */
package kd.fi.er.formplugin.mobile;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripBillTravelerUtils;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.budget.BudgetCommonUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

public class TripReqSection extends AbstractMobBillPlugIn implements ClickListener {

    /**
     * Registers both buttons so that click() receives them, and limits the travelers picker by the
     * parent bill's company and org; a parent view must exist when this runs.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btn_save", "btn_addsection");
        IFormView view = this.getView();
        MulBasedataEdit travelersF7 = this.getControl("travelers");
        DynamicObject company = (DynamicObject) view.getParentView().getModel().getValue("company");
        DynamicObject org = (DynamicObject) view.getParentView().getModel().getValue("org");
        TripBillTravelerUtils.getF7FilterInfo(company, org, travelersF7);
    }

    /**
     * Two modes, chosen by whether the "entryedit" custom parameter is present at all; its value
     * is never read.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter param = this.getView().getFormShowParameter();

        IDataModel model = this.getModel();
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        model.setValue("currency",
                ErCommonUtils.getPk(parentModel.getValue("currency")));
        model.setValue("billstatus", parentModel.getValue("billstatus"));
        // The iscurrency flag is computed by CoreBaseBillEdit from the parent model, not from this
        // form.
        CoreBaseBillEdit coreBaseBillEdit = new CoreBaseBillEdit();
        Boolean isCurrency = coreBaseBillEdit.refreshIsCurrency(parentModel);
        model.setValue("iscurrency", isCurrency);
        model.setValue("istravelers", parentModel.getValue("istravelers"));
        model.setValue("isloan", parentModel.getValue("isloan"));
        model.setValue("ismulwayto", parentModel.getValue("ismulwayto"));
        model.setValue("bizdate", parentModel.getValue("bizdate"));
        CommonServiceHelper.setMulWayToVisible(parentModel, this.getView());
        if (param.getCustomParam("entryedit") != null) {
            // Edit mode works on one existing segment, so the add-segment button is hidden.
            this.getView().setVisible(false, new String[] {"btn_addsection"});
            int index = (int) param.getCustomParam("index");
            // The parent's row at the given position becomes this form's entry row; the code then
            // treats it as row 0.
            DynamicObject dobject = parentModel.getEntryRowEntity("tripentry", index);
            DynamicObjectCollection dc = model.getEntryEntity("tripentry");
            dc.add(dobject);
            // Segment numbers are 1-based: parent row position 2 gets index 3.
            model.setValue("index", index + 1, 0);
        } else {
            // The default origin is the device's current city, which requires a mobile view; a
            // "to" parameter from the previous segment replaces it.
            Long cityId = ((IMobileView) this.getView()).getCurrentCityId();
            int rowIndex = model.createNewEntryRow("tripentry");
            Object to = param.getCustomParam("to");
            Object date = param.getCustomParam("enddate");
            if (null != to) {
                cityId = Long.valueOf(to.toString());
            }
            if (null != date) {
                // The previous segment's end date, when passed, becomes this segment's start date.
                model.setValue("startdate", date, 0);
            }
            model.setValue("from", cityId, 0);
            // New segments are numbered after the parent's rows: with 2 parent rows the new row
            // gets index 3.
            int count = parentModel.getEntryRowCount("tripentry");
            model.setValue("index", count + 1, rowIndex);
            initTripEntryDefaultData(model, rowIndex);
            Object currencyId = ErCommonUtils.getPk(parentModel.getValue("currency"));
            model.setValue("rcurrency", currencyId, rowIndex);
            model.setValue("tripcurrency", currencyId, rowIndex);
            // The travelers list starts with only the bill's applier.
            Long[] applierIds = {ErCommonUtils.getPk(parentModel.getValue("applier"))};
            model.setValue("travelers", applierIds, rowIndex);
            model.setValue("entrycostdept", parentModel.getValue("costdept"), rowIndex);
            model.setValue("entrycostcompany", parentModel.getValue("costcompany"),
                    rowIndex);
            model.setValue("std_entrycostcenter", parentModel.getValue("std_costcenter"),
                    rowIndex);
            model.setValue("company", parentModel.getValue("company"),
                    rowIndex);
        }
    }

    /**
     * Applies caller flags and per-company display rules after the data is bound; visibility here
     * is set for row 0 only.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // The caller must pass "isquerybudget"; unboxing a missing value fails. It is kept in the
        // page cache because propertyChanged, click and setTripExpenseItemShow read it from there
        // later.
        boolean isQueryBudget = (boolean) customParams.get("isquerybudget");
        BudgetCommonUtil.setIsQueryBudgetFlag(getPageCache(), isQueryBudget);
        Long companyId =
                ErCommonUtils.getPk(this.getView().getParentView().getModel().getValue("company"));// 公司
        setTripExpenseItemShow(companyId, 0);
        setBudgetShow(0);
        setVehicleVisible();
        // costorgusemode is copied from the parent only when this form's entity defines that
        // property.
        if (Objects.nonNull(getModel().getDataEntityType().getProperty("costorgusemode"))) {
            getModel().setValue("costorgusemode",
                    getView().getParentView().getModel().getValue("costorgusemode"));
        }
        // 设置页面显示状态
        ShowPageUtils.setMobilePageFormStatus(this.getView());

        // When the company's trip-date range setting equals "1", both date pickers refuse dates
        // before today.
        if (StringUtils.equals("1", ErCommonUtils.getTripDateSelectRange(companyId))) {
            DateTimeEdit tripDate = (DateTimeEdit) this.getControl("startdate");
            tripDate.setMinDate(ErCommonUtils.getDateFromLocalDate(LocalDate.now()));
            tripDate = (DateTimeEdit) this.getControl("enddate");
            tripDate.setMinDate(ErCommonUtils.getDateFromLocalDate(LocalDate.now()));
        }
    }

    /**
     * Hides one of the two vehicle fields on every row. The multi-select "vehicles" is hidden only
     * when the form is editable and the standard config "notMultiVehicles" is "true"; in every
     * other case the single "vehicle" field is hidden.
     */
    private void setVehicleVisible() {
        String vihicleKey = null;
        if (!this.readOnly() && this.getVihicleFromStdConfig()) {
            vihicleKey = "vehicles";
        } else {
            vihicleKey = "vehicle";
        }
        CardEntry tripentry = this.getControl("tripentry");
        int tripentryLen = getModel().getEntryRowCount("tripentry");
        for (int i = 0; i < tripentryLen; i++) {
            tripentry.setChildVisible(false, i, new String[] {vihicleKey});
        }
    }

    /**
     * The form is read-only only when a parent view exists and its bill status is neither "A" nor
     * "D"; without a parent it counts as editable.
     */
    protected boolean readOnly() {
        IFormView parentView = this.getView().getParentView();
        return parentView != null && !"A".equals(parentView.getModel().getValue("billstatus"))
                && !"D".equals(parentView.getModel().getValue("billstatus"));
    }

    /**
     * True only when the standard config value equals the string "true"; a missing value gives
     * false.
     */
    protected boolean getVihicleFromStdConfig() {
        return StringUtils.equals(ErStdConfig.get("notMultiVehicles"), "true");
    }

    /**
     * Only the first entry of the change set is used, so its row index drives every branch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        int rowIndex = valueSet[0].getRowIndex();
        Object propValue = valueSet[0].getNewValue();
        switch (propName) {
            // Converts the original trip amount with the row's rate and quote type, rounded to the
            // header currency's precision. A missing rate counts as 1 and a missing quote type as
            // "0", so a row with no rate yet converts 1:1.
            case "triporiamount": {
                BigDecimal tripOriAmount = (BigDecimal) propValue;
                BigDecimal exchangeRate = (BigDecimal) ObjectUtils
                        .defaultIfNull(model.getValue("tripexchangerate", rowIndex), BigDecimal.ONE);
                String tripQuoteType = (String) ObjectUtils
                        .defaultIfNull(model.getValue("tripquotetype", rowIndex), "0");
                BigDecimal tripAmount = AmountUtils.getCurrencyAmount(tripOriAmount, exchangeRate,
                        AmountUtils.getCurrencyPrecision(model, "currency"), tripQuoteType);
                model.setValue("tripamount", tripAmount, rowIndex);
                break;
            }
            // Looks up the rate from the trip currency to the parent's currency using the parent's
            // company, cost company and business date, then writes the rate and, where the field
            // exists, the quote type onto the row.
            case "tripcurrency":// 这里监听的是行程页的币别
                IDataModel parentModel = this.getView().getParentView().getModel();
                DynamicObject tripCurrency = (DynamicObject) propValue;
                DynamicObject currency = (DynamicObject) parentModel.getValue("currency");// 主界面的币别
                if (tripCurrency != null && currency != null) {
                    long sourceCurrencyId = tripCurrency.getLong("id");
                    long targetCurrencyId = currency.getLong("id");
                    // The unboxing cast requires the parent to have a company set.
                    long companyId = (long) parentModel.getValue("company_Id");// 主界面的公司
                    Object costCompany = parentModel.getValue("costcompany");// 主界面的成本公司
                    Object bizdate = parentModel.getValue("bizdate");// 主界面的业务日期
                    Map<String, Object> exchangeMap =
                            CommonServiceHelper.getExchangeRateFromSysParams(companyId, costCompany, sourceCurrencyId,
                                    targetCurrencyId, bizdate);
                    String quoteType = (String) ObjectUtils.defaultIfNull(exchangeMap.get("quoteType"), "0");
                    BigDecimal exchangeRate =
                            (BigDecimal) ObjectUtils.defaultIfNull(exchangeMap.get("exchangeRate"), BigDecimal.ONE);
                    if (this.getModel().getProperty("tripquotetype") != null) {// 该字段可能不存在
                        this.getModel().setValue("tripquotetype", quoteType, rowIndex);
                    }
                    this.getModel().setValue("tripexchangerate", exchangeRate, rowIndex);
                }
                // 如果新值为空，不能赋null，需使用原值重新赋值，否则原币别找不到对应的汇率，会清空原币
                if (tripCurrency == null && valueSet[0].getOldValue() != null) {
                    DynamicObject oldValue = (DynamicObject) valueSet[0].getOldValue();
                    model.setValue("tripcurrency", ErCommonUtils.getPk(oldValue), rowIndex);
                }
                break;
            case "tripexchangerate":
                // A null new rate counts as 1. The original amount is read from the current row,
                // and a zero amount leaves tripamount as it is.
                BigDecimal tripExchangeRate =
                        ObjectUtils.defaultIfNull((BigDecimal) propValue, BigDecimal.ONE);
                BigDecimal tripOriAmount2 = (BigDecimal) model.getValue("triporiamount");
                if (tripOriAmount2.compareTo(BigDecimal.ZERO) != 0) {
                    String tripQuoteType2 = (String) ObjectUtils
                            .defaultIfNull(model.getValue("tripquotetype", rowIndex), "0");
                    BigDecimal tripAmount2 = AmountUtils.getCurrencyAmount(tripOriAmount2, tripExchangeRate,
                            AmountUtils.getCurrencyPrecision(model, "currency"), tripQuoteType2);
                    model.setValue("tripamount", tripAmount2, rowIndex);
                }
                break;
            // tripday is recalculated by calcDays from both dates whenever either one changes; the
            // enddate branch below mirrors this.
            case "startdate":
                Date startDate = (Date) propValue;
                Date endDate = (Date) model.getValue("enddate");
                Long tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays, rowIndex);
                break;
            case "enddate":
                endDate = (Date) propValue;
                startDate = (Date) model.getValue("startdate");
                tripDays = CommonServiceHelper.calcDays(startDate, endDate);
                model.setValue("tripday", tripDays, rowIndex);
                break;
            case "tripexpenseitem":// 费用项目
                // The budget amount is rebuilt only when budget querying is on and an expense item
                // is chosen; clearing the item leaves the old figure.
                if (BudgetCommonUtil.getIsQueryBudgetFlag(getPageCache()) && propValue != null) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), rowIndex);
                }
                break;
            case "std_project":// 立项项目
                // Unlike the expense item, a project change rebuilds the budget amount even when
                // the project is cleared.
                if (BudgetCommonUtil.getIsQueryBudgetFlag(getPageCache())) {
                    BudgetCommonUtil.buildBudgetAmountField(this.getView(), rowIndex);
                }
                break;
            case "vehicle":
                // In single-vehicle mode the chosen vehicle is mirrored into "vehicles", the field
                // that save checks.
                if (getVihicleFromStdConfig()) {
                    getModel().setValue("vehicles", propValue);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles save and add-segment; the parent's company is resolved once for both branches.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = getModel();
        IDataModel parentModel = this.getView().getParentView().getModel();
        Long companyId = ErCommonUtils.getPk(parentModel.getValue("company"));
        switch (key) {
            case "btn_save":
                StringBuilder requireds = new StringBuilder();
                String errorMessage = null;
                // Required fields are kept as a comma-separated list and split again before
                // validation.
                requireds.append("from,to,startdate,enddate,vehicles");

                Boolean isLoan = (Boolean) model.getValue("isloan");
                // The expense item becomes required under exactly the conditions that make
                // setTripExpenseItemShow display it, so a visible item field is never optional.
                if (isLoan || BudgetCommonUtil.getIsQueryBudgetFlag(getPageCache())
                        || BudgetCommonUtil.getIsQueryEASBudgetFlag(getPageCache())
                        || BudgetCommonUtil.getIsTripReqShowExpenseitemFlag(getPageCache())
                        || getModel().getDataEntity(true).getBoolean("istravelers")
                        || SystemParamterUtil.getTripexpenseitemMustInput(companyId)) {
                    requireds.append(",tripexpenseitem");
                }

                DynamicObject dataEntity = model.getDataEntity(true);
                DynamicObjectCollection tripentry = dataEntity.getDynamicObjectCollection("tripentry");
                Boolean confirm = Boolean.FALSE;

                // 是否必须填写出差人
                Boolean istravelers = (Boolean) getModel().getValue("istravelers");

                // Each row is checked in turn, and the first failure shows a message and stops the
                // whole save.
                for (DynamicObject dobjet : tripentry) {
                    String vehicles = (String) model.getValue("vehicles");
                    if (vehicles == null) {
                        errorMessage = String.format(ResManager.loadKDString("请填写“交通工具”。",
                            "CommonServiceHelper_1", "fi-er-business", new Object[0]));
                        this.getView().showTipNotification(errorMessage);
                        return;
                    }
                    String[] split = vehicles.split(",");
                    // 交通工具控制是否必填
                    if (split == null || split.length == 0) {
                        errorMessage = String.format(ResManager.loadKDString("请填写“交通工具”。",
                            "CommonServiceHelper_1", "fi-er-business", new Object[0]));
                        this.getView().showTipNotification(errorMessage);
                        return;
                    }
                    // Travelers are required only when the form's istravelers flag is set.
                    DynamicObjectCollection travelers = dobjet.getDynamicObjectCollection("travelers");
                    if (istravelers && (travelers == null || travelers.size() == 0)) {
                        errorMessage = String.format(ResManager.loadKDString("请填写“出差人”。",
                            "TripReqSection_7", "fi-er-formplugin", new Object[0]));
                        this.getView().showTipNotification(errorMessage);
                        return;
                    }
                    // A false result from requireValidate ends the save.
                    if (!CommonServiceHelper.requireValidate(dobjet, requireds.toString().split(","), this)) {
                        return;
                    }

                    // 出发地与目的地相同时需用户确认
                    Object from = dobjet.get("from");
                    Object to = dobjet.get("to");
                    // Equal origin and destination do not block saving; they only set the flag
                    // that asks the user to confirm.
                    if (from.equals(to)) {
                        confirm = Boolean.TRUE;
                    }
                    // The accumulated-application and balance amounts start equal to the entered
                    // original and converted amounts.
                    dobjet.set("triporiaccappamount", dobjet.get("triporiamount"));
                    dobjet.set("tripaccappamount", dobjet.get("tripamount"));
                    dobjet.set("oriaccbalanceamount",
                        dobjet.get("triporiamount"));
                    dobjet.set("accbalanceamount", dobjet.get("tripamount"));
                }
                // Date order is checked only when the parent's istravelers value is present and
                // false.
                if (parentModel.getValue("istravelers") != null
                    && !(Boolean)parentModel.getValue("istravelers")) {
                    String error = validateTripDate(parentModel);
                    if (StringUtils.isNotBlank(error)){
                        this.getView().showErrorNotification(error);
                        return;
                    }
                }
                // With confirmation, merging waits for confirmCallBack; otherwise the rows are
                // merged at once.
                if (confirm) {
                    this.getView().showConfirm(
                        ResManager.loadKDString("出发地与目的地相同，是否继续？", "TripReqSection_0",
                            "fi-er-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ok", this));
                } else {
                    clickOk(model, parentModel, dataEntity, tripentry);
                }
                break;
            case "btn_addsection":// 新增行程
                // Applies parent defaults to the current row and reapplies the row-level
                // visibility rules, as afterBindData does for row 0.
                int tripentryCurIndex = model.getEntryCurrentRowIndex("tripentry");
                model.setValue("tripcurrency",
                        ErCommonUtils.getPk(parentModel.getValue("currency")), tripentryCurIndex);
                Long[] applierIds = {ErCommonUtils.getPk(parentModel.getValue("applier"))};
                model.setValue("travelers", applierIds, tripentryCurIndex);
                setTripExpenseItemShow(companyId, tripentryCurIndex);// 费用项目是否展示
                setBudgetShow(tripentryCurIndex);// 查询预算，预占费用的字段是否显示
                setVehicleVisible();
                break;
            default:
                break;
        }
    }

    /**
     * Merges this form's rows into the parent and closes. Nothing is merged when the parent has no
     * trip rows and the two forms' currencies differ; the parent is only refreshed. In edit mode
     * the parent row at "index" is replaced by this form's rows at the same position; otherwise
     * they are appended. This form's data is then stored in RedisModelCache under the parent's
     * page id before the parent is refreshed and the action is sent to it.
     */
    private void clickOk(IDataModel model, IDataModel parentModel, DynamicObject dataEntity,
        DynamicObjectCollection tripentry) {
        // 模态框行程必填时 添加行程否则提示
        if (tripentry == null || tripentry.size() < 1) {
            // An empty entry never reaches the parent; the user is told to fill in a trip.
            getView().showTipNotification(ResManager.loadKDString("请填写行程信息。", "TripReqSection_5",
                "fi-er-formplugin", new Object[0]));
            return;
        }
        // 如果主界面行程分录为空 且主界面币别和第二界面(模态框)币别不相等 直接刷新主界面并关闭
        long firstPageCurrencyId = ErCommonUtils.getPk(parentModel.getValue("currency"));
        long secondPageCurrencyId = ErCommonUtils.getPk(model.getValue("currency"));
        IFormView parentView = this.getView().getParentView();
        DynamicObject parentDataEntity = parentModel.getDataEntity(true);
        DynamicObjectCollection partripentry =
            parentDataEntity.getDynamicObjectCollection("tripentry");
        if (partripentry.isEmpty() && firstPageCurrencyId != secondPageCurrencyId) {
            parentView.updateView();
            this.getView().sendFormAction(parentView);
            this.getView().close();
            return;
        }
        FormShowParameter param = this.getView().getFormShowParameter();
        String pageId = parentView.getPageId();
        if (param.getCustomParam("entryedit") != null) {
            int index = (int) param.getCustomParam("index");
            partripentry.remove(index);
            partripentry.addAll(index, tripentry);
        } else {
            partripentry.addAll(tripentry);
        }
        RedisModelCache redisModelCache =
            new RedisModelCache(null, model.getDataEntityType(), pageId);
        redisModelCache.storeAll(dataEntity);
        parentView.updateView();
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * Returns a message for the first segment whose dates overlap a neighbour, or null when none
     * do. Segments are keyed by number: this form's rows by "index" first, then the parent's rows
     * by "seq" only where that number is still free. An edited segment therefore replaces the
     * parent's stored copy.
     */
    private String validateTripDate(IDataModel parentModel) {
        // 主界面行程分录
        DynamicObjectCollection parentTripEntry = parentModel.getEntryEntity("tripentry");
        int parentSize = parentTripEntry.size();
        // 当前页面行程分录
        DynamicObjectCollection curEntryEntity = this.getModel()
            .getEntryEntity("tripentry");
        int curSize = curEntryEntity.size();
        // 把行程分录按序号放入treemap 自动按key排序
        Map<Integer, Object> sortMap = new TreeMap<>();
        if (curSize > 0) {
            curEntryEntity.forEach(entity -> {
                sortMap.put(entity.getInt("index"), entity);
            });
        }
        if (parentSize > 0) {
            parentTripEntry.forEach(entity -> {
                if ( !sortMap.containsKey(entity.getInt("seq"))){
                    sortMap.put(entity.getInt("seq"), entity);
                }
            });
        }

        Date startDate = null;
        Date endDate = null;
        String tip = null;
        // Example: if segment 3 starts on the 5th and segment 2 ends on the 6th, the first check
        // returns the message with 3 and 2. Equal dates pass because before() is strict.
        for (int i = 0;i < curEntryEntity.size(); i++) {
            DynamicObject curTripEntry = curEntryEntity.get(i);
            int index = curTripEntry.getInt("index");
            // 当前行程序号-1的行程分录
            DynamicObject lastTripEntry = (DynamicObject)sortMap.get(index - 1);
            if (lastTripEntry != null){
                startDate = curTripEntry.getDate("startdate");
                endDate = lastTripEntry.getDate("enddate");
                if (startDate.before(endDate)){
                    tip = ResManager.loadKDString("第%1$s程行程期间不能早于第%2$s程行程期间。","TripReqSection_2", "fi-er-formplugin", new Object[0]);
                    return String.format(tip, index, index - 1);
                }
            }

            // 当前行程序号+1的行程分录
            DynamicObject nextTripEntry = (DynamicObject)sortMap.get(index + 1);
            if (nextTripEntry != null){
                endDate = curTripEntry.getDate("enddate");
                startDate = nextTripEntry.getDate("startdate");
                if (startDate.before(endDate)){
                    tip = ResManager.loadKDString("第%1$s程行程期间不能晚于第%2$s程行程期间。","TripReqSection_4", "fi-er-formplugin", new Object[0]);
                    return String.format(tip, index, index + 1);
                }
            }
        }
        return null;
    }

    /**
     * Shows the expense item card and field on the given row and makes the editor mandatory when
     * the loan, budget, traveler or company setting conditions hold; otherwise it hides both.
     */
    private void setTripExpenseItemShow(Long companyId, int rowIndex) {
        Boolean isLoan = (Boolean) this.getModel().getValue("isloan");
        CardEntry tripCardEntry = (CardEntry) this.getControl("tripentry");
        if (isLoan || BudgetCommonUtil.getIsQueryBudgetFlag(getPageCache())
                || BudgetCommonUtil.getIsQueryEASBudgetFlag(getPageCache())
                || BudgetCommonUtil.getIsTripReqShowExpenseitemFlag(getPageCache())
                || getModel().getDataEntity(true).getBoolean("istravelers")
                || SystemParamterUtil.getTripexpenseitemMustInput(companyId)) {
            tripCardEntry.setChildVisible(true, rowIndex, new String[] {"cardtripexpenseitem", "tripexpenseitem"});
            FieldEdit editor = (FieldEdit) this.getView().getControl("tripexpenseitem");
            editor.setMustInput(true);
        } else {
            tripCardEntry.setChildVisible(false, rowIndex, new String[] {"cardtripexpenseitem", "tripexpenseitem"});
        }
    }

    /**
     * With neither budget flag set, both budget pairs are hidden. Otherwise the parent company's
     * "budgeMsgControl" parameter decides: "0" shows the amount, "1" shows the message, and empty
     * hides both. Any other non-empty value leaves visibility unchanged. Nothing happens when the
     * card entry control is missing.
     */
    private void setBudgetShow(int rowIndex) {
        CardEntry tripCardEntry = (CardEntry) this.getControl("tripentry");
        if (tripCardEntry != null) {
            if (!BudgetCommonUtil.getIsQueryBudgetFlag(getPageCache())
                    && !BudgetCommonUtil.getIsQueryEASBudgetFlag(getPageCache())) {
                tripCardEntry.setChildVisible(false, rowIndex, new String[] {"cardbudget", "budgetamount"});
                tripCardEntry.setChildVisible(false, rowIndex, new String[] {"cardbudget1", "budgetmsg"});
            } else {
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    // 参数决定显示预算金额还是预算信息
                    String budgeMsgValue =
                            (String) ErCommonUtils.getEMParameter(ErCommonUtils.getPk(parentView.getModel().getValue("company")), "budgeMsgControl");
                    if (StringUtils.isNotEmpty(budgeMsgValue)) {
                        if ("0".equals(budgeMsgValue)) {
                            tripCardEntry.setChildVisible(true, rowIndex, new String[] {"cardbudget", "budgetamount"});
                            tripCardEntry.setChildVisible(false, rowIndex, new String[] {"cardbudget1", "budgetmsg"});
                        } else if ("1".equals(budgeMsgValue)) {
                            tripCardEntry.setChildVisible(false, rowIndex, new String[] {"cardbudget", "budgetamount"});
                            tripCardEntry.setChildVisible(true, rowIndex, new String[] {"cardbudget1", "budgetmsg"});
                        }
                    } else {
                        tripCardEntry.setChildVisible(false, rowIndex, new String[] {"cardbudget", "budgetamount"});
                        tripCardEntry.setChildVisible(false, rowIndex, new String[] {"cardbudget1", "budgetmsg"});
                    }
                } else {
                    tripCardEntry.setChildVisible(false, rowIndex, new String[] {"cardbudget", "budgetamount"});
                    tripCardEntry.setChildVisible(false, rowIndex, new String[] {"cardbudget1", "budgetmsg"});
                }
            }
        }
    }

    private void initTripEntryDefaultData(IDataModel model, int rowIndex) {
        // A new row's rate starts at 1, so amounts convert 1:1 until a currency is chosen.
        model.setValue("tripexchangerate", BigDecimal.ONE, rowIndex);
    }

    /**
     * Each row from the first deleted position onward is shifted down by exactly one. Example:
     * indexes 3, 4, 5 with position 0 deleted leave 4, 5, which become 3, 4.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        int rowIndex = rowIndexs[0];
        int tripEntrySize = getModel().getEntryRowCount("tripentry");
        for (; rowIndex < tripEntrySize; rowIndex++) {
            int index = (int) getModel().getValue("index", rowIndex);
            getModel().setValue("index", index - 1, rowIndex);
        }
    }

    /**
     * Runs after the entry operations. For "newtripentry" it prefills the new row from the
     * previous one and numbers it after all segments. For "deletetripentry" it renumbers every row
     * from the parent's count plus one.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        IDataModel model = this.getModel();
        IDataModel paremodel = this.getView().getParentView().getModel();
        // The current row position is read before any value is set and is the target of the
        // currency and rate defaults below.
        int rowIndex = model.getEntryCurrentRowIndex("tripentry");
        int thisCount = model.getEntryRowCount("tripentry");
        DynamicObjectCollection tripentryCol = model.getEntryEntity("tripentry");
        int tripenytryCount = tripentryCol.size();
        // An empty entry needs no numbering or defaults.
        if (thisCount == 0) {
            return;
        }
        if ("newtripentry".equalsIgnoreCase(afterDoOperationEventArgs.getOperateKey())) {
            if (tripenytryCount > 1) {
                // With at least two rows, the new last row starts where and when the one before it
                // ends.
                Object lastCity = tripentryCol.get(tripenytryCount - 2).get("to_Id");
                Object nextStartDate = tripentryCol.get(tripenytryCount - 2).get("enddate");
                if (lastCity != null) {
                    model.setValue("from", lastCity, tripenytryCount - 1);
                }
                if (nextStartDate != null) {
                    model.setValue("startdate", nextStartDate, tripenytryCount - 1);
                }
            }
            // The new row's number counts both forms: 2 rows here and 3 in the parent give 5.
            int totalEntryCount = model.getEntryRowCount("tripentry")
                    + paremodel.getEntryRowCount("tripentry");
            model.setValue("index", totalEntryCount,
                    model.getEntryRowCount("tripentry") - 1);
            Object currencyId = ErCommonUtils.getPk(paremodel.getValue("currency"));
            model.setValue("rcurrency", currencyId, rowIndex);
            model.setValue("tripcurrency", currencyId, rowIndex);
            initTripEntryDefaultData(model, rowIndex);
        }
        int tripEntryRowCount = model.getEntryRowCount("tripentry");
        int parentTripEntryRowCount = paremodel.getEntryRowCount("tripentry");
        // 删除行程后，序号接着主界面的行程数重新编排
        if (Objects.equals(afterDoOperationEventArgs.getOperateKey(), "deletetripentry")) {
            for (int i = 0; i < tripEntryRowCount; i++) {
                model.setValue("index", parentTripEntryRowCount + i + 1, i);
            }
        }
    }

    /**
     * On a Yes answer, merges the current data exactly as save does without confirmation; amounts
     * were already copied in click.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection tripentry =
                    dataEntity.getDynamicObjectCollection("tripentry");
            clickOk(this.getModel(), parentModel, dataEntity, tripentry);
        }
    }

    /**
     * For "people_choose", the selected rows' primary keys replace the travelers of the current
     * row; a null result clears the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("people_choose".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection rowCollection =
                    (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            int index = getModel().getEntryCurrentRowIndex("tripentry");
            Object[] users = null;
            if (rowCollection != null) {
                users = rowCollection.stream().map(v -> v.getPrimaryKeyValue()).toArray();
            } else {
                users = new Object[0];
            }
            getModel().setValue("travelers", users, index);
        }
    }

    /**
     * Turns off the unsaved-change check for this form, so closing it, including from clickOk,
     * does not prompt.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
        super.beforeClosed(e);
    }
}
