/*
 * Mobile form plugin for an expense pool bill. It styles the toolbar buttons, toggles mandatory
 * fields and trip summary sections once data is bound, and opens a floating amount page whose
 * returned values are copied back into the model. When tax rate, expense amount or tax amount
 * change, it recomputes the tax and net amounts, and it fills the trip area from the destination
 * city. The amount label is reformatted whenever the expense amount or currency may have changed.
 */
package kd.fi.er.formplugin.pool.mobile;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.MenuItem;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdService;
import kd.fi.er.business.tripstd.service.imp.ErTripStdServiceImp;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.pool.BaseExpesePoolBillPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 费用池单据移动端表单插件
 */
public class ExpensePoolBillMobPlugIn extends BaseExpesePoolBillPlugin {
    /**
     * The "css" custom parameter from the caller decides which button starts highlighted. With it,
     * mbaritemap1 gets that style plus the blue look and bar_save is greyed. Without it, bar_save
     * is the blue, active button.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        MenuItem mbaritemap1 = getControl("mbaritemap1");
        if (customParams != null && customParams.get("css") != null) {
            String css = customParams.get("css").toString();
            mbaritemap1.setCustomeStyles(css);
            this.setControlColor(this.getView(), "mbaritemap1", "#5099f2", "#FFFFFF");
            this.setControlColor(this.getView(), "bar_save", "#FAFAFA", "#636466");
        } else {
            this.setControlColor(this.getView(), "bar_save", "#5099f2", "#FFFFFF");
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        // The dirty flag is captured before the company lookup and written back right after it, so
        // the lookup does not leave the bill marked as changed.
        boolean dataChanged = model.getDataChanged();
        DynamicObject company = (DynamicObject) model.getValue("company");
        if (company != null) {
            int showType = ErCommonUtils.getExpenseAssumeShowTypes((Long) company.getPkValue());
            model.setDataChanged(dataChanged);
            // A show type of 1 makes both cost department and cost company mandatory. Other values
            // leave their mandatory state as it is.
            if (showType == 1) {
                BasedataEdit costdept = (BasedataEdit) this.getControl("costdept");
                costdept.setMustInput(true);
                BasedataEdit costcompany = (BasedataEdit) this.getControl("costcompany");
                costcompany.setMustInput(true);
            }

            getModel().getDataEntity().getDataEntityState().isPushChanged();
            model.getDataEntity().getDataEntityType().getProperties().containsKey("writeoffapply");
        }
        // Trip sections are only adjusted for trip record bills. For other form ids, showTripInfo
        // returns without touching visibility.
        showTripInfo();

        // The form id of the shown page, not the model's formid field, decides whether the expense
        // item is mandatory on the mobile trip record page.
        String viewName = this.getView().getFormShowParameter().getFormId();
        if ("er_trip_recordbill_mob".equals(viewName)) {
            BasedataEdit expenseitem = (BasedataEdit) getView().getControl("expenseitem");
            if (expenseitem != null) {
                expenseitem.setMustInput(true);
            }
        }
        showInvoiceLabelAmount(getModel(), (Label) this.getControl("amount_label"));
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "mbaritemap" control is handled in beforeClick, not in click.
        this.addClickListeners(
            new String[] {"amount_label", "mbaritemap1", "bar_save",
                "mbaritemap"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            // Tapping save makes bar_save the highlighted button and greys mbaritemap1, the
            // reverse of the css-driven start in afterCreateNewData.
            case "bar_save":
                this.setControlColor(this.getView(), "bar_save", "#5099f2", "#FFFFFF");
                this.setControlColor(this.getView(), "mbaritemap1", "#FAFAFA", "#636466");
                break;
            case "amount_label":
                // The callback action id "er_expense_recordbill" is what closedCallBack matches to
                // copy the floating page's amounts back into this bill.
                OpenFormUtil.openMobileDynamicPage(this.getView(),
                    ResManager.loadKDString("金额信息", "ExpensePoolBillMobPlugIn_9", "fi-er-formplugin"),
                    "er_expense_info_mb", ShowType.Floating, null,
                    new CloseCallBack(this, "er_expense_recordbill"));
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Object source = evt.getSource();
        // Before the click is processed, tapping mbaritemap sends "showMyExpense" back to the
        // parent view.
        if ((source instanceof Control) && StringUtils.equals(((Control) source).getKey(), "mbaritemap")) {
            this.getView().returnDataToParent("showMyExpense");
        }
    }

    /**
     * A blank colour is left out of the metadata map, so only the non-blank colours are changed on
     * the control. "fc" carries the foreground colour and "bc" the background colour.
     */
    private void setControlColor(IFormView view, String key, String backColor, String foreColor) {
        Map<String, Object> map = new HashMap<>();
        if (!StringUtils.isBlank(foreColor)) {
            map.put("fc", foreColor);
        }
        if (!StringUtils.isBlank(backColor)) {
            map.put("bc", backColor);
        }
        view.updateControlMetadata(key, map);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        IDataModel dataModel = this.getModel();
        switch (actionId) {
            // Null return data, as when the page is closed without returning anything, leaves the
            // bill unchanged. Other action ids are ignored.
            case "er_expense_recordbill":
                Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
                if (returnData != null) {
                    // Each setValue here can raise its own property change, so expenseamount and
                    // taxrate trigger the tax recalculation in propertyChanged.
                    dataModel.setValue("expenseamount", returnData.get("expenseamount"));
                    dataModel.setValue("taxrate", returnData.get("taxrate"));
                    dataModel.setValue("taxamount", returnData.get("taxamount"));
                    dataModel.setValue("happendate", returnData.get("happendate"));
                    dataModel.setValue("currency", returnData.get("currency"));
                    dataModel.setValue("airportconstructionfee", returnData.get("airportconstructionfee"));
                    // Refreshed after all six values are set, so the label uses the returned
                    // currency's sign and precision.
                    showInvoiceLabelAmount(getModel(), (Label) this.getControl("amount_label"));
                }
                break;
            default:

                break;
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change in the set is read. For tripto it holds the newly chosen city.
        Object propValue = valueSet[0].getNewValue();
        IDataModel dataModel = this.getModel();

        String propName = e.getProperty().getName();
        switch (propName) {
            case "taxamount":
                whenTaxAmountChanged();
                break;
            case "expenseamount":
                // There is no break here on purpose. An expense amount change refreshes the label
                // and then falls into the taxrate case, so the tax is recomputed too.
                showInvoiceLabelAmount(getModel(), (Label) this.getControl("amount_label"));
            case "taxrate":
                whenTaxRateOrExpenseAppAmoutChanged();
                break;
            case "expenseitemedit":
                if (dataModel.getValue("expenseitemedit") == null) {
                    dataModel.setValue("expenseitemedit", null);
                }
                break;
            case "tripto":
                // 根据到达城市设置出差区域
                DynamicObject to = (DynamicObject) propValue;
                if (to == null) {
                    break;
                }
                Long toCityId = (Long) to.getPkValue();
                MainEntityType dataEntityType = dataModel.getDataEntityType();
                // The organisation used to resolve the area is read from whatever org property the
                // triparea base data field is configured with.
                String orgProp = ((BasedataProp) dataEntityType.getProperty("triparea")).getOrgProp();
                ErCommonUtils.getPk(dataModel.getValue(orgProp));
                IErTripStdService stdService = new ErTripStdServiceImp();
                DynamicObject tripArea =
                    stdService.getTripAreaByCityIdAndCompanyId(toCityId, ErCommonUtils.getPk(dataModel.getValue(orgProp)));
                // If no area is set up for the city in that organisation, the current trip area is
                // kept.
                if (tripArea != null) {
                    dataModel.setValue("triparea", tripArea.getPkValue());
                }
            default:
                break;
        }
    }

    /**
     * The net amount is the expense amount minus the tax amount, e.g. 113 - 13 = 100. Both amounts
     * must be present.
     */
    private void whenTaxAmountChanged() {
        IDataModel dataModel = getModel();
        BigDecimal expenseAmountAppOri = (BigDecimal) dataModel.getValue("expenseamount");
        BigDecimal taxAmount = (BigDecimal) dataModel.getValue("taxamount");
        BigDecimal noTaxAmount = expenseAmountAppOri.subtract(taxAmount);
        // The value is set in init mode, so the view is refreshed explicitly afterwards to show
        // it.
        dataModel.beginInit();
        dataModel.setValue("orientryamount", noTaxAmount);
        dataModel.endInit();
        this.getView().updateView("orientryamount");
    }

    /**
     * Tax is backed out of a tax-inclusive amount after removing the airport construction fee,
     * rounded to the currency's amount precision. Example: amount 163, fee 50, rate 9. The rate
     * becomes 0.0900, giving 113 × 0.09 / 1.09 = 9.3302, which rounds to 9.33 at precision 2. The
     * net amount is then 163 - 9.33 = 153.67, because the fee stays in the net amount.
     */
    private void whenTaxRateOrExpenseAppAmoutChanged() {
        IDataModel dataModel = getModel();
        BigDecimal expenseAmount = (BigDecimal) dataModel.getValue("expenseamount");
        BigDecimal expenseTaxrate = (BigDecimal) dataModel.getValue("taxrate");
        expenseTaxrate = expenseTaxrate.divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_EVEN);
        DynamicObject expenseCurrencyDO = (DynamicObject) dataModel.getValue("currency");
        // The expense amount, tax rate, currency and airport fee must all be set before this runs.
        int precision = expenseCurrencyDO.getInt("amtprecision");
        //金额需减去机建费
        BigDecimal airportConstructionAmount = (BigDecimal) dataModel.getValue("airportconstructionfee");
        BigDecimal taxAmount = expenseAmount.subtract(airportConstructionAmount).multiply(expenseTaxrate).divide(BigDecimal.ONE.add(expenseTaxrate), precision, RoundingMode.HALF_EVEN);

        BigDecimal noTaxAmount = expenseAmount.subtract(taxAmount);
        // This setValue is outside init mode, so it can fire the taxamount change. That handler
        // rewrites orientryamount to the same difference.
        dataModel.setValue("taxamount", taxAmount);
        dataModel.setValue("orientryamount", noTaxAmount);
        this.getView().updateView("taxamount");
        this.getView().updateView("orientryamount");
    }

    /**
     * Runs only when the entity defines a proxytax property. It then converts the row's proxy
     * amount into curproxyamt using that row's exchange rate and quote type.
     */
    protected void proxyamtchange(int rowIndex, IDataModel dataModel) {
        boolean contains = dataModel.getDataEntity().getDataEntityType().getProperties().get("proxytax") != null;
        if (contains) {
            BigDecimal oriproxyamt = (BigDecimal) dataModel.getValue("proxyamt", rowIndex);
            AmountUtils.refreshCurrAmount(dataModel, oriproxyamt, "curproxyamt", "exchangerate", "expquotetype", rowIndex);
        }
    }

    /**
     * 加载用户基础信息并填充到单据
     *
     * @param model
     *            数据模型
     * @param view
     *            单据视图
     */
    public static void initUserInfo(IDataModel model, IFormView view) {
        // Defaults are only loaded for a bill with no applier yet. An existing applier is never
        // overwritten.
        DynamicObject applier = (DynamicObject) model.getValue("applier");
        if (applier == null) {
            RequestContext requestContext = RequestContext.get();
            Long currentUserID = Long.valueOf(requestContext.getUserId());
            // A default value map is built for the current user, passed through the extension
            // hook, and then written into the model in that order.
            Map<String, Object> billMap = CoreBaseBillServiceHelper.createNewData(currentUserID);
            CoreBaseBillServiceHelper.extService(view, billMap);
            CoreBaseBillServiceHelper.initObjByMap(model, billMap);

            // 没获取到本位币，提示
            if (model.getValue("currency") == null) {
                // Both checks run independently, so a bill missing both currency and company shows
                // two notifications.
                view.showErrorNotification(ResManager.loadKDString("请联系管理员设置本位币。", "ExpensePoolBillMobPlugIn_10", "fi-er-formplugin"));
            }
            // 没获取到公司，提示
            if (model.getValue("company") == null) {
                view.showErrorNotification(ResManager.loadKDString("申请人公司不能为空。", "ExpensePoolBillMobPlugIn_11", "fi-er-formplugin"));
            }
            applier = (DynamicObject) model.getValue("applier");
        }
    }

    /**
     * 显示格式化后的金额标签
     */
    private void showInvoiceLabelAmount(IDataModel dataModel, Label totalencashamountlabel) {
        // Without a currency, the amount is formatted with no sign and 4 decimal places.
        String currencySign = "";
        int amountPrecition = 4;
        DynamicObject currency = (DynamicObject) dataModel.getValue("currency");
        if (currency != null) {
            currencySign = currency.getString("sign");
            amountPrecition = currency.getInt("amtprecision");
        }
        String amountStr = AmountFormatsUtil.getLabelAmountAfterFormat(currencySign,
                dataModel.getDataEntity().getBigDecimal("expenseamount"), amountPrecition);
        totalencashamountlabel.setText(amountStr);
    }

    /**
     * 更新文本控件的值
     *
     * @param propName 控件的key
     * @param propValue 值
     */
    protected void refreshBaseInfoLabel(String propName, Object propValue) {
        // A base data value shows its localized name and a string shows as is. Any other type,
        // including null, clears the label text.
        String propStr = null;
        if (propValue instanceof DynamicObject) {
            ILocaleString name = ((DynamicObject) propValue).getLocaleString("name");
            propStr = name.getLocaleValue();
        } else if (propValue instanceof String) {
            propStr = (String) propValue;
        }
        // The label's key is the property name with "V" appended, e.g. "tripto" maps to "triptoV".
        // A missing label is skipped.
        Label propControl = (Label) getControl(propName + "V");
        if (propControl != null) {
            propControl.setText(propStr);
        }
    }

    /**
     * 行程摘要展示
     */
    private void showTripInfo() {
        IDataModel model = this.getModel();
        String formid = (String) model.getValue("formid");
        // Only bills whose formid field is er_trip_recordbill get their trip sections shown or
        // hidden.
        Boolean isTrip = StringUtils.equals(formid, "er_trip_recordbill");
        if (!isTrip) {
            return;
        }
        showTripInfoLbl();
        showVehicleLbl();
        showFromToLbl();
        showDateLbl();
        showAreaLbl();
    }

    /**
     * 行程摘要
     */
    private void showTripInfoLbl() {
        // The summary card is shown if any trip field, across all four detail sections, has
        // content.
        Set<String> checkKeySet = Sets.newHashSet("tripcityfield", "tripfrom", "tripto", "trippassenger"
                , "startdate", "tripcheckindate", "tripdeparturedate", "triparea", "tripmulseatgrade");
        getView().setVisible(isNotNull(getModel(), checkKeySet), "trip_info_card_flex");
    }

    /**
     * 交通工具
     */
    private void showVehicleLbl() {
        // A vehicle value of "0" counts as empty in isNotNull, so that value hides this line.
        Set<String> checkKeySet = Sets.newHashSet("vehicle");
        getView().setVisible(isNotNull(getModel(), checkKeySet), "vehicle");
    }

    /**
     * 出发到达
     */
    private void showFromToLbl() {
        Set<String> checkKeySet = Sets.newHashSet("tripcityfield", "tripfrom", "tripto");
        getView().setVisible(isNotNull(getModel(), checkKeySet), "fromto_labe");
    }

    /**
     * 乘车人和时间
     */
    private void showDateLbl() {
        Set<String> checkKeySet = Sets.newHashSet("trippassenger", "startdate"
                , "tripcheckindate", "tripdeparturedate");
        getView().setVisible(isNotNull(getModel(), checkKeySet), "trip_datetime_labe");
    }

    /**
     * 其他
     */
    private void showAreaLbl() {
        Set<String> checkKeySet = Sets.newHashSet("triparea", "tripmulseatgrade");
        getView().setVisible(isNotNull(getModel(), checkKeySet), "tripmulseatgrade_labe");
    }

    /**
     * 判断有字段不为空
     *
     */
    private Boolean isNotNull(IDataModel model, Set<String> checkKeySet) {
        // The flag is only ever switched to true, so the result is true as soon as any key has
        // content, whatever the set's iteration order.
        Boolean isNotNull = Boolean.FALSE;
        for (String key : checkKeySet) {
            Object value = model.getValue(key);
            if (value != null) {
                // A collection, such as multi-select base data, counts only when it has at least
                // one entry.
                if (value instanceof DynamicObjectCollection) {
                    if (!((DynamicObjectCollection) value).isEmpty()) {
                        isNotNull = Boolean.TRUE;
                    }
                } else if (value instanceof String) {
                    // Strings count only when non-blank. For the vehicle key, the string "0" is
                    // also treated as empty.
                    if (!StringUtils.isBlank((String) value) &&
                            !(StringUtils.equals(key, "vehicle") && StringUtils.equals((String) value, "0"))) {
                        isNotNull = Boolean.TRUE;
                    }
                } else {
                    // Any other non-null value, such as a date or base data object, counts as
                    // filled.
                    isNotNull = Boolean.TRUE;
                }
            }
        }
        return isNotNull;
    }
}
